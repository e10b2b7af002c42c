/*
 * Collects DataSpaceMapEntry objects in a caller-filled list. It writes them after the header
 * length and the count, buffering the whole stream before one write.
 */
package document;

import app.io.OleStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The DataSpaceMap stream of the 0x06 DataSpaces storage: which data space each protected
 * stream uses.
 */
public class DataSpaceMap {
	private List<DataSpaceMapEntry> m_entries = new ArrayList<DataSpaceMapEntry>();

	public List<DataSpaceMapEntry> getMapEntries() {
		return m_entries;
	}

	public void Serialize(OleStream stream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// header length, then the number of entries
		StreamUtil.WriteInt32(out, 8);
		StreamUtil.WriteInt32(out, m_entries.size());
		// An empty list writes only the two 32-bit header fields, 8 bytes in all.
		for (DataSpaceMapEntry e : m_entries)
			e.write(out);
		stream.write(out.toByteArray(), 0, out.size());
	}
}
