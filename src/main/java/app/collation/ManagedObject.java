/*
 * Tracks, per property position, whether a property has been used and whether it is defined, in
 * two bit sets plus two all-properties flags. setDefineProp, setAllDefined and useAll change them
 * and the is-methods read them. Copies take over the flags and map the owner to its copy in the
 * context. compare looks only at the defined state, and clear and init reset everything.
 */
package app.collation;

import java.util.BitSet;

/**
 * A part of a format (protection, border, number format, ...) that belongs to an owner and keeps
 * two flags per property. A property is used once it has been set; it is defined while it holds
 * one value. Merging the formats of a range keeps a used property defined only while every
 * format added has the same value for it.
 */
public abstract class ManagedObject
		extends ApiBase
{
	protected ManagedObject (
			ObjectOwner owner )
	{
		this.owner = owner;
	}

	/**
	 * The copy belongs to the copy of the original's owner when one is recorded, else to the same
	 * owner.
	 */
	protected ManagedObject (
			ManagedObject original,
			CopyContext context )
	{
		super( original, context );

		ObjectOwner newOwner = original.owner;

		if (newOwner instanceof CopyClient && context != null) {
			CopyClient dst = CopyUtil.getDstCopy( (CopyClient) newOwner, context );

			if (dst instanceof ObjectOwner)
				newOwner = (ObjectOwner) dst;
		}
		owner = newOwner;
	}

	/**
	 * Back to the start state, with no property used or defined.
	 */
	public void init ()
	{
		defined.clear();
		used.clear();
		allUsed = false;
		allDefined = false;
	}

	/**
	 * Throws when prop is not one of this object's properties. The base accepts any property.
	 */
	public void validateProperty (
			PropertyHolder.EProperty prop )
			throws ErrorCode
	{
		if (prop == null) throw new ErrorCode();
	}

	//-----------------------------------------------------------------------
	// flags

	/**
	 * Defines or undefines prop; either way it counts as used from now on.
	 */
	public void setDefineProp (
			PropertyHolder.EProperty prop,
			boolean value )
	{
		// The stored bit is value XOR allDefined. Example: after setAllDefined(true),
		// setDefineProp(p, false) stores true, so isDefineProp(p) gives true != true, which is
		// false; p alone is undefined while the rest stay defined.
		defined.set( prop.getPosition(), value != allDefined );
		used.set( prop.getPosition() );
	}

	public boolean isDefineProp (
			PropertyHolder.EProperty prop )
	{
		return defined.get( prop.getPosition() ) != allDefined;
	}

	public boolean isUseProp (
			PropertyHolder.EProperty prop )
	{
		// allUsed covers every property without touching the bit set; only init, and clear through
		// it, or copy turn it off again.
		return allUsed || used.get( prop.getPosition() );
	}

	public void setDefined (
			PropertyHolder.EProperty prop,
			boolean value )
	{
		setDefineProp( prop, value );
	}

	public boolean isDefined (
			PropertyHolder.EProperty prop )
	{
		return isDefineProp( prop );
	}

	/**
	 * Defines or undefines every property at once.
	 */
	public void setAllDefined (
			boolean value )
	{
		// Clearing the bits first makes every property follow the new flag; the used flags are
		// left as they were.
		defined.clear();
		allDefined = value;
	}

	/**
	 * Marks every property as used.
	 */
	public void useAll ()
	{
		allUsed = true;
	}

	/**
	 * True while any property is defined.
	 */
	public boolean isDefined ()
	{
		// With allDefined set this is true even when the bits mark every property as undefined.
		return allDefined || !defined.isEmpty();
	}

	/**
	 * True once any property is used.
	 */
	public boolean isUsed ()
	{
		return allUsed || !used.isEmpty();
	}

	//-----------------------------------------------------------------------
	// copying

	@Override
	public void copy (
			CopyTarget from,
			CopyContext context )
	{
		ManagedObject src = (ManagedObject) from;

		// The bit sets are final, so they are cleared and ORed rather than assigned; the flags are
		// taken over before the base copy runs.
		defined.clear();
		defined.or( src.defined );
		used.clear();
		used.or( src.used );
		allUsed = src.allUsed;
		allDefined = src.allDefined;
		super.copy( from, context );
	}

	/**
	 * Same class and the same properties defined give 0.
	 */
	@Override
	public int compare (
			CopyTarget other,
			CopyContext context )
	{
		int ret = super.compare( other, context );

		if (ret != 0) return ret;
		ManagedObject rhs = (ManagedObject) other;
		// The used flags take no part; the stored bits and the allDefined flag are compared as
		// they are.
		return allDefined == rhs.allDefined && defined.equals( rhs.defined ) ? 0 : 1;
	}

	@Override
	public void clear ()
	{
		init();
	}

	protected final ObjectOwner owner;
	private final BitSet defined = new BitSet();
	private final BitSet used = new BitSet();
	private boolean allUsed;
	/** While set, the bits of defined mark the properties that are not defined. */
	private boolean allDefined;
}
