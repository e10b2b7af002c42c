/*
 * Ties a book's drawings to the book through a DrawingGroupClient, from which getGroup takes the
 * engine context. When the group is copied, the copy points at the book's copy if the copy context
 * holds one, so drawings copied with a book follow the new book.
 */
package app.shapes;

import app.collation.AbstractFilterRecord;
import app.collation.ContextInstance;
import app.collation.CopyClient;
import app.collation.CopyUtil;
import app.collation.CopyContext;
import app.collation.EngineContext;

/**
 * What the drawings of one book share: the book as their client, which gives them its lock group.
 */
public class DrawingGroup extends AbstractFilterRecord
{
	/** The copy subset under which a copy takes only the drawing parts of a book. */
	public static final Object COPY_SUBSET = new Object();

	private DrawingGroupClient m_client;

	public DrawingGroup(DrawingGroupClient client)
	{
		m_client = client;
	}

	/** Called by sharedNewInstance: the copy keeps the client of its book. */
	protected DrawingGroup(DrawingGroup source, CopyContext copyInfo)
	{
		super(source, copyInfo);
		// The client is swapped for its copy only when it is a CopyClient and the copy found is a
		// DrawingGroupClient; in every other case the copy shares the source's client.
		Object client = source.m_client instanceof CopyClient
				? CopyUtil.getDstCopy((CopyClient) source.m_client, copyInfo) : null;
		m_client = client instanceof DrawingGroupClient ? (DrawingGroupClient) client : source.m_client;
	}

	@Override
	protected ContextInstance sharedNewInstance(CopyContext copyInfo)
	{
		return new DrawingGroup(this, copyInfo);
	}

	public EngineContext getGroup()
	{
		// A group with no client has no engine context and gives null.
		return m_client != null ? m_client.getGroup() : null;
	}
}
