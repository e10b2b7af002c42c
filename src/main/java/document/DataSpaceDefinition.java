/*
 * Collects transform names in a caller-filled list. It writes them as one stream: a header field,
 * the count, then each name in list order.
 */
package document;

import app.io.OleStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A data space definition stream of the DataSpaceInfo storage (under 0x06 DataSpaces): the
 * transforms, by name, that make up the data space.
 */
public class DataSpaceDefinition {
	private List<String> m_transformRefs = new ArrayList<String>();

	public List<String> getTransformRefs() {
		return m_transformRefs;
	}

	public void Serialize(OleStream stream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The leading 8 is the same header-length value that DataSpaceMap writes.
		StreamUtil.WriteInt32(out, 8);
		StreamUtil.WriteInt32(out, m_transformRefs.size());
		for (String ref : m_transformRefs)
			StreamUtil.WriteUnicodeLP4(out, ref);
		// Everything is buffered first, so the stream receives a single write of the whole
		// content.
		stream.write(out.toByteArray(), 0, out.size());
	}
}
