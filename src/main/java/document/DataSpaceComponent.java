/*
 * Holds the type and name of one component. It writes the type as a 32-bit int, then the name,
 * into a map entry's buffer.
 */
package document;

import java.io.ByteArrayOutputStream;

/**
 * One reference component of a data space map entry: a stream (type 0) or a storage (type 1) of
 * the compound file, by name.
 */
public class DataSpaceComponent {
	private int m_iType;
	private String m_strName;

	public DataSpaceComponent(int type, String name) {
		m_iType = type;
		m_strName = name;
	}

	/**
	 * Package-private; DataSpaceMapEntry.write calls it for each component in list order.
	 */
	void write(ByteArrayOutputStream out) {
		StreamUtil.WriteInt32(out, m_iType);
		StreamUtil.WriteUnicodeLP4(out, m_strName);
	}
}
