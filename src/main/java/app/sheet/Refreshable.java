/*
 * A copyable object that can be refreshed against a cache-writing context and is told when reading
 * has finished.
 */
package app.sheet;

import app.collation.CopyClient;
import app.collation.XmlParseException;

public interface Refreshable extends CopyClient
{
    /**
     * @param context
     *            The current context.
     */
    void refresh(CacheWriter context) throws XmlParseException;

    void finishRead();
}
