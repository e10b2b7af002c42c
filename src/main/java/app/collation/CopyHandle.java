package app.collation;

/**
 * A copy client that owns its copy record: it is created, copied and disposed through its
 * DstCopyManager.
 */
public interface CopyHandle
		extends CopyClient
{
}
