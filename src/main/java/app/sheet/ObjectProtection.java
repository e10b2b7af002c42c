/*
 * Holds hidden, locked and lock-text protection flags for a drawing object, and marks each flag as
 * defined when it is set. get pushes defined flags onto a Shape, put reads them back from a Shape,
 * and add folds in another shape by keeping a flag defined only while every shape seen so far
 * agrees on it. None of these three does anything while the owning sheet is protected. Whether the
 * object has a client textbox decides which of hidden or lock text may be set.
 */
package app.sheet;

import app.collation.ObjectOwner;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.ErrorCode;
import app.collation.ManagedObject;
import app.collation.PropertyHolder;

import app.shapes.Shape;

public class ObjectProtection extends ManagedObject implements ProtectionProperty {

    protected ObjectProtection(ObjectProtection fe, CopyContext cc) {
        super(fe, cc);
    }

    //************ instance handling
    public ObjectProtection(ObjectOwner in, boolean hasClientTextbox) {
        super(in);
        this.hasClientTextbox = hasClientTextbox;
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public ContextInstance newInstance(CopyContext cc) {
        return new ObjectProtection(this, cc);
    }

    //*****ASSORTED METHODS
    private boolean hidden, locked, lockText, hasClientTextbox;

    public boolean isHidden() {
        return hidden;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isLockText() {
        return lockText;
    }

    /**
     * Hidden may only be set on objects without a client textbox; otherwise ErrorCode is thrown
     * and nothing changes.
     */
    public void setHidden(boolean c) throws ErrorCode {
        if (hasClientTextbox) {
            throw new ErrorCode();
        }

        hidden = c;
        setDefineProp(eHidden, true);
    }

    public void setLocked(boolean alocked) {
        locked = alocked;
        setDefineProp(eLocked, true);
    }

    /**
     * The reverse rule of setHidden: lock text requires a client textbox.
     */
    public void setLockText(boolean c) throws ErrorCode {
        if (!hasClientTextbox) {
            throw new ErrorCode();
        }
        lockText = c;
        setDefineProp(eLockText, true);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public void validateProperty(PropertyHolder.EProperty prop) throws ErrorCode {
        // Accepts only LockableObject properties; any other kind throws ErrorCode.
        if (!(prop instanceof LockableObject.EProperty)) {
            throw new ErrorCode();
        }

    }

    Worksheet getSheet() {
        return getDrawing().sheet;
    }

    SheetDrawing getDrawing() {
        // Assumes the owner is a SheetDrawing; otherwise the cast throws ClassCastException.
        return (SheetDrawing) owner;
    }

    boolean isSheetProtected() {
        return this.getSheet().isProtected();
    }

    public void get(Shape shape) {
        if (isSheetProtected()) {
            return;
        }
        if (this.isDefineProp(eLocked)) {
            shape.m_cd.locked = locked;
        }
        if (
                isDefineProp(eLockText) &&
                        shape.hasClientTextbox()
                ) {
            shape.m_ct.lockText = lockText;
        }
    }

    public void put(Shape shape) {
        if (isSheetProtected()) {
            return;
        }
        // Marks locked as defined before reading it, so a later get applies the shape's value.
        setDefineProp(eLocked, true);
        locked = shape.m_cd.locked;
        if (shape.hasClientTextbox()) {
            setDefineProp(eLockText, true);
            lockText = shape.m_ct.lockText;
        }
    }

    public void add(Shape shape) {
        if (isSheetProtected()) {
            return;
        }
        if (isDefineProp(eLocked)) {
            // Once a flag becomes undefined it stays that way: locked true against a shape with
            // false clears eLocked, and later shapes are no longer compared.
            setDefineProp(eLocked, locked == shape.m_cd.locked);
        }
        if (shape.hasClientTextbox()) {
            if (isDefineProp(eLockText)) {
                setDefineProp(eLockText, lockText == shape.m_ct.lockText);
            }
        }
    }

    @Override
    public void copy(CopyTarget target, CopyContext cc) {
        // Copies from target into this object, then lets the superclass copy its own state.
        ObjectProtection fe = (ObjectProtection)target;
        this.hidden = fe.hidden;
        this.locked = fe.locked;
        this.lockText = fe.lockText;
        this.hasClientTextbox = fe.hasClientTextbox;
        super.copy(target, cc);
    }

    @Override
    public int compare(CopyTarget target, CopyContext cc) {
        int n = super.compare(target, cc);
        if (n != 0) {
            return n;
        }
        ObjectProtection fe = (ObjectProtection)target;
        // Only tests equality: returns 1 if any of the four flags differ and 0 if all match, so it
        // gives no ordering.
        return !(this.locked == fe.locked &&
                this.hidden == fe.hidden &&
                this.lockText == fe.lockText &&
                this.hasClientTextbox == fe.hasClientTextbox) ? 1 : 0;
    }
}
