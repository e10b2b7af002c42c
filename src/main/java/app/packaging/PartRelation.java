package app.packaging;

/**
 * One relationship of a package part: the id it is known by, its type URI and the target it
 * points to, which lies outside the package when the relationship is external.
 */
public class PartRelation {
	String m_id;
	private final String m_target;
	private final String m_type;
	private final boolean m_bExternal;

	public PartRelation(String target, String type) {
		this(target, type, null, false);
	}

	public PartRelation(String target, String type, String id) {
		this(target, type, id, false);
	}

	public PartRelation(String target, String type, String id, boolean external) {
		m_target = target;
		m_type = type;
		m_id = id;
		m_bExternal = external;
	}

	/**
	 * A copy of relation.
	 */
	public PartRelation(PartRelation relation) {
		this(relation.m_target, relation.m_type, relation.m_id, relation.m_bExternal);
	}

	public String getTarget() {
		return m_target;
	}

	public String getType() {
		return m_type;
	}

	public String getID() {
		return m_id;
	}

	public boolean IsExternal() {
		return m_bExternal;
	}
}
