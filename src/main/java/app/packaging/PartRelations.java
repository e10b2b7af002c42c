package app.packaging;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The relationships of one package part, keyed by their ids. The order they were added in is
 * kept for the searches by type.
 */
public class PartRelations {
	private final Hashtable m_relations = new Hashtable();
	private final ArrayList<String> m_order = new ArrayList<String>();

	/**
	 * Adds relation under id, replacing one of the same id. A relation made without an id takes
	 * this one.
	 */
	public void Add(String id, PartRelation relation) {
		if (relation.m_id == null)
			relation.m_id = id;
		if (m_relations.put(id, relation) == null)
			m_order.add(id);
	}

	public void Clear() {
		m_relations.clear();
		m_order.clear();
	}

	public int getCount() {
		return m_relations.size();
	}

	/**
	 * The relations keyed by id. Changes to the table are changes to this set.
	 */
	public Hashtable getRelations() {
		return m_relations;
	}

	/**
	 * The relation of id, or null.
	 */
	public PartRelation getRelation(String id) {
		return id == null ? null : (PartRelation) m_relations.get(id);
	}

	/**
	 * The target of the relation of id, or null.
	 */
	public String getTarget(String id) {
		PartRelation relation = getRelation(id);
		return relation == null ? null : relation.getTarget();
	}

	/**
	 * An id not used yet in this set: rId followed by the lowest free number above the count.
	 * The id is not reserved until a relation is added under it.
	 */
	public String GenerateRelationId() {
		int n = m_relations.size() + 1;
		while (m_relations.containsKey("rId" + n))
			n++;
		return "rId" + n;
	}

	/**
	 * The target of the first relation of type, or null.
	 */
	public String FindRelationByContentType(String type) {
		for (String id : orderedIds()) {
			PartRelation relation = (PartRelation) m_relations.get(id);
			if (relation != null && type.equals(relation.getType()))
				return relation.getTarget();
		}
		return null;
	}

	/**
	 * The targets of all relations of type, in the order they were added.
	 */
	public ArrayList<String> FindRelationByContentTypes(String type) {
		ArrayList<String> targets = new ArrayList<String>();
		for (PartRelation relation : FindRelationsByContentTypes(type))
			targets.add(relation.getTarget());
		return targets;
	}

	/**
	 * All relations of type, in the order they were added.
	 */
	public ArrayList<PartRelation> FindRelationsByContentTypes(String type) {
		ArrayList<PartRelation> found = new ArrayList<PartRelation>();
		for (String id : orderedIds()) {
			PartRelation relation = (PartRelation) m_relations.get(id);
			if (relation != null && type.equals(relation.getType()))
				found.add(relation);
		}
		return found;
	}

	/**
	 * The ids in the order they were added. Entries put into or taken out of the table directly
	 * are brought into the order here.
	 */
	private ArrayList<String> orderedIds() {
		if (m_order.size() != m_relations.size() || !m_relations.keySet().containsAll(m_order)) {
			m_order.retainAll(m_relations.keySet());
			for (Object id : m_relations.keySet()) {
				if (!m_order.contains(id))
					m_order.add((String) id);
			}
		}
		return m_order;
	}
}
