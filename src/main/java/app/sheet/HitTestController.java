/*
 * Decides which part of a view a hit falls on. The constructor builds three testers (a wrapper, a
 * shape and a text tester), each tied back to this controller. findHitTarget asks them in that
 * fixed order once the base class search fails, so an earlier tester wins when several report a
 * hit. The shared copy hooks are not supported and throw UnsupportedOperationException.
 */
package app.sheet;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.model.BaseController;
import app.model.HitTarget;

public class HitTestController extends BaseController {
    
    @Override
    protected ContextInstance sharedNewInstance(CopyContext xxi) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void sharedCopy(CopyTarget in, CopyContext xxi) {
        throw new UnsupportedOperationException();
    }

    public HitTestController( HitTestOwner owner) {
        super( owner);
        this.owner = owner;
        
        hitTestWrapper = new WrapperHitTester( this);
        shapeHitTester = new ShapeHitTester( this);
        textHitTester = new TextHitTester( this);
    }

    // when the base class finds nothing, stores the first own hit target that reports a hit
    @Override
    protected boolean findHitTarget( HitTarget [] ctrlInfo) {
        boolean result = super.findHitTarget( ctrlInfo);
        if ( result == false) {
            // result starts as true and goes back to false only when none of the three testers
            // hits; in that case ctrlInfo[0] is left untouched.
            result = true;

            if ( hitTestWrapper.hit()) {
                ctrlInfo[0] = hitTestWrapper;
            }
            else if ( shapeHitTester.hit()) {
                ctrlInfo[0] = shapeHitTester;
            }
            else if ( textHitTester.hit()) {
                ctrlInfo[0] = textHitTester;
            }
            else
                result = false;
        }
        
        return result;
    }
    
    final transient HitTestOwner owner;

    transient HitTarget hitTestWrapper;
    transient HitTarget shapeHitTester;
    transient HitTarget textHitTester;
}
