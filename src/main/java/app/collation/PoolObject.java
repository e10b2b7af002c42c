package app.collation;

/**
 * An object a LazyObjectHolder creates on first use and copies with its owner.
 */
public interface PoolObject
		extends CopyHandle
{
}
