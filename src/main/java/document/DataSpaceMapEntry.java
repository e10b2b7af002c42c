/*
 * Holds a data space name and its components. It writes them into the map stream as a
 * length-prefixed record: the component count, each component, then the name.
 */
package document;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the DataSpaceMap stream: the streams or storages a data space applies to, and
 * the data space's name.
 */
public class DataSpaceMapEntry {
	private List<DataSpaceComponent> m_components = new ArrayList<DataSpaceComponent>();
	private String m_strDataSpaceName = "";

	public List<DataSpaceComponent> getComponents() {
		return m_components;
	}

	public void setDataSpaceName(String name) {
		m_strDataSpaceName = name;
	}

	/**
	 * The entry starts with its own length in bytes, the length field included.
	 */
	void write(ByteArrayOutputStream out) {
		// The body gets its own buffer because its size must be written before it.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		StreamUtil.WriteInt32(body, m_components.size());
		for (DataSpaceComponent c : m_components)
			c.write(body);
		StreamUtil.WriteUnicodeLP4(body, m_strDataSpaceName);
		// The extra 4 counts the length field itself: a 20-byte body is preceded by the value 24.
		StreamUtil.WriteInt32(out, body.size() + 4);
		out.write(body.toByteArray(), 0, body.size());
	}
}
