/*
 * Keeps the properties twice: a Hashtable keyed by name for lookup and an ArrayList for index
 * order. Add and Parse fill both. Serialize hands only the Hashtable to
 * DocumentProperties.WriteProperties.
 */
package document;

import app.collation.Guid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The custom document properties of a workbook, kept by name in the order they were added. In an
 * OLE file they are the user-defined section of the DocumentSummaryInformation stream.
 */
public class CustomDocumentProperties {
	public Guid GuidCustom;

	/**
	 * Hashtable rejects null keys, so Add and get(String) throw NullPointerException for a null
	 * name.
	 */
	private Hashtable properties = new Hashtable();
	private ArrayList list = new ArrayList();

	public CustomDocumentProperties() {
		GuidCustom = new Guid("D5CDD505-2E9C-101B-9397-08002B2CF9AE");
	}

	/**
	 * The property called name; it is made, with no value, when there is none yet.
	 */
	public Property Add(String name) {
		// A duplicate name returns the existing property and does not grow the list.
		Property p = (Property) properties.get(name);
		if (p == null) {
			p = new Property(name);
			properties.put(name, p);
			list.add(p);
		}
		return p;
	}

	public int getCount() {
		return list.size();
	}

	public Property get(int index) {
		return (Property) list.get(index);
	}

	/**
	 * The property called name, or null.
	 */
	public Property get(String name) {
		return (Property) properties.get(name);
	}

	/**
	 * Reads the properties of a user-defined section, by name.
	 */
	public void Parse(PropertySection section) throws IOException {
		// Both containers go to ReadProperties, so lookup and order are filled together.
		DocumentProperties.ReadProperties(section, properties, list, false, false);
	}

	/**
	 * Writes the properties into a user-defined section, named through its dictionary.
	 */
	public void Serialize(PropertySection section) throws IOException {
		DocumentProperties.WriteProperties(section, properties);
	}
}
