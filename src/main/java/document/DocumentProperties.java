/*
 * Keeps a document's built-in properties in two Hashtables, one per property-set section, plus a
 * list of Property objects in the order first added. Parse fills the tables from a
 * PropertySetStream by matching each section's GUID. The typed getters and setters read and write
 * single entries through getWithExcelBuiltInProperty. Serialize appends the table contents to two
 * PropertySections as PropertyRecords. Getters call Contains first, because looking up a missing
 * id through getWithExcelBuiltInProperty creates and stores an empty Property.
 */
package document;

import app.collation.Guid;

import com.selnotia.DocumentBuiltInProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class DocumentProperties implements DocumentBuiltInProperties {
	/**
	 * GUIDs that Parse compares with each section's id to pick the target table.
	 */
	public Guid GuidDocument;
	public Guid GuidSummary;
	/**
	 * Property tables keyed by numeric id; propertiesFor decides which one an id belongs to.
	 */
	private Hashtable documentProperties;
	private Hashtable summaryProperties;

	/**
	 * Shared list that ReadProperties appends to only for a new key, and
	 * getWithExcelBuiltInProperty only on creation, so a replaced table entry leaves its earlier
	 * Property here.
	 */
	private ArrayList properties = new ArrayList();
	
	public Integer DocSecurity;
	public Boolean ScaleCrop;
	public Boolean LinksUpToDate;
	public Boolean SharedDoc;
	public Boolean HyperlinksChanged;
	public String HeadingPairs;
	public String TitlesOfParts;
	public String AppVersion;

	public DocumentProperties() {
		documentProperties = new Hashtable();
		summaryProperties = new Hashtable();
		// A GUID string that fails to parse is only printed, leaving the field null while
		// construction still completes.
		try {
			GuidDocument = new Guid("D5CDD502-2E9C-101B-9397-08002B2CF9AE");
			GuidSummary = new Guid("F29F85E0-4FF9-1068-AB91-08002B27B3D9");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Also true once a setter or getWithExcelBuiltInProperty has created an entry, even one with a
	 * null value.
	 */
	public boolean hasProppeties() {
		return documentProperties.size() > 0 || summaryProperties.size() > 0;
	}

	/**
	 * Checks the table chosen by propertiesFor for the mapped BuiltInProperty value, without
	 * creating anything.
	 */
	public boolean Contains(ExcelBuiltInProperty id) {
		BuiltInProperty bip = BuiltInProperty
				.getBuiltInProperty(id.v);
		Hashtable coll = propertiesFor(id);
		return coll.containsKey(bip.v);
	}

	// Built in property IDs from 1000 upwards belong to the document summary section.
	private Hashtable propertiesFor(ExcelBuiltInProperty id) {
		// Example: a mapped value of 1002 selects documentProperties (bip becomes 4 locally),
		// while 2 selects summaryProperties; only the table choice leaves this method.
		boolean isDocument = true;

		int bip = BuiltInProperty
				.getBuiltInProperty(id.v).v;

		if (bip >= 1000)
			bip -= 998;
		else
			isDocument = false;

		if (isDocument )
			return this.documentProperties;
		else
			return this.summaryProperties;
	}

	/**
	 * Files p under the ExcelBuiltInProperty value mapped back from its own property id, in the
	 * table propertiesFor picks; an existing entry under that key is replaced.
	 */
	protected void storeProperty(int oid, Property p) {
		ExcelBuiltInProperty excelPropertyId = ExcelBuiltInProperty.getExcelBuiltInProperty(p.getPropertyId().v);

		Hashtable coll = propertiesFor(excelPropertyId);
		coll.put(excelPropertyId.v, p);
	}

	/**
	 * Gets a property value using an Excel binary format built in property ID.
	 * 
	 * @param id
	 *            An Excel binary format built in property ID.
	 * @return The requested property.
	 */
	public Property getWithExcelBuiltInProperty(ExcelBuiltInProperty id) {
		BuiltInProperty bip = BuiltInProperty
				.getBuiltInProperty(id.v);
		Hashtable coll = propertiesFor(id);

		if (coll.containsKey(bip.v))
			return (Property) coll.get(bip.v);

		// On a miss a Property with a null value is created, added to the list and stored, so the
		// entry exists afterwards even if the caller never sets it.
		Property p = new Property(BuiltInProperty
				.getBuiltInProperty(id.v), null);
		properties.add(p);

		storeProperty(0, p);
		return p;
	}

	public String getApplicationName() {
		// Absent text properties return null instead of creating an entry.
		if (!Contains(ExcelBuiltInProperty.ApplicationName))
			return null;
		return getWithExcelBuiltInProperty(ExcelBuiltInProperty.ApplicationName)
				.getText();
	}

	public void setApplicationName(String value) {
	  	// Setters create the entry on first use, then overwrite its value.
	  	getWithExcelBuiltInProperty(ExcelBuiltInProperty.ApplicationName)
			.setText(value);
	}

	public String getAuthor() {
		if (!Contains(ExcelBuiltInProperty.Author))
			return null;
		return getWithExcelBuiltInProperty(ExcelBuiltInProperty.Author)
				.getText();
	}

	public void setAuthor(String value) {
		getWithExcelBuiltInProperty(ExcelBuiltInProperty.Author).setText(value);
	}

	public int getByteCount() {
		// Absent integer properties return Integer.MIN_VALUE, so a stored value equal to it cannot
		// be told apart from absence.
		if (!Contains(ExcelBuiltInProperty.ByteCount))
			return Integer.MIN_VALUE;
		return getWithExcelBuiltInProperty(ExcelBuiltInProperty.ByteCount)
				.getInt32();
	}

	public void setByteCount(int value) {
	  	getWithExcelBuiltInProperty(ExcelBuiltInProperty.ByteCount).setInt32(
				value);
	}

	public String getCategory() {
		if (!Contains(ExcelBuiltInProperty.Category))
			return null;
		return getWithExcelBuiltInProperty(ExcelBuiltInProperty.Category)
				.getText();
	}

	public void setCategory(String value) {
		getWithExcelBuiltInProperty(ExcelBuiltInProperty.Category).setText(
				value);
	}

	public int getCharCount() {
		if (!Contains(ExcelBuiltInProperty.CharCount))
			return Integer.MIN_VALUE;
		return getWithExcelBuiltInProperty(ExcelBuiltInProperty.CharCount)
				.getInt32();
	}

	public void setCharCount(int value) {
		getWithExcelBuiltInProperty(ExcelBuiltInProperty.CharCount).setInt32(
				value);
	}

	public String getComments() {
		if (!Contains(ExcelBuiltInProperty.Comments))
			return null;
		return getWithExcelBuiltInProperty(ExcelBuiltInProperty.Comments)
				.getText();
	}

	public void setComments(String value) {
		getWithExcelBuiltInProperty(ExcelBuiltInProperty.Comments).setText(
				value);
	}

	public String getCompany() {
		if (!Contains(ExcelBuiltInProperty.Company))
			return null;
		return getWithExcelBuiltInProperty(ExcelBuiltInProperty.Company)
				.getText();
	}

	public void setCompany(String value) {
		getWithExcelBuiltInProperty(ExcelBuiltInProperty.Company).setText(value);
	}

	public Date getCreationDate() {
		// An absent date yields a new Date, the current time, rather than null, so callers cannot
		// detect absence from the result.
		if (!Contains(ExcelBuiltInProperty.CreationDate))
			return new Date();
		return getWithExcelBuiltInProperty(ExcelBuiltInProperty.CreationDate)
				.getDateTime();
	}

	public void setCreationDate(Date value) {
		getWithExcelBuiltInProperty(ExcelBuiltInProperty.CreationDate)
				.setDateTime(value);
	}

	public int getEditTime() {
		if (!Contains(ExcelBuiltInProperty.EditTime))
			return Integer.MIN_VALUE;
		return getWithExcelBuiltInProperty(ExcelBuiltInProperty.EditTime)
				.getInt32();
	}

	public void setEditTime(int value) {
	  getWithExcelBuiltInProperty(ExcelBuiltInProperty.EditTime).setInt32(value);
	}

	public int getHiddenCount() {
	  if (!Contains(ExcelBuiltInProperty.HiddenCount))
			return Integer.MIN_VALUE;
		return getWithExcelBuiltInProperty(ExcelBuiltInProperty.HiddenCount)
			.getInt32();
	}

	public void setHiddenCount(int value) {
	  	getWithExcelBuiltInProperty(ExcelBuiltInProperty.HiddenCount).setInt32(
				value);
	}

	public String getKeywords() {
	  if (!Contains(ExcelBuiltInProperty.Keywords))
			return null;
		return getWithExcelBuiltInProperty(ExcelBuiltInProperty.Keywords)
				.getText();
	}

	public void setKeywords(String value) {
		getWithExcelBuiltInProperty(ExcelBuiltInProperty.Keywords)
				.setText(value);
	}

	public String getLastAuthor() {
	  if (!Contains(ExcelBuiltInProperty.LastAuthor))
			return null;
		return getWithExcelBuiltInProperty(ExcelBuiltInProperty.LastAuthor)
				.getText();
	}

	public void setLastAuthor(String value) {
		getWithExcelBuiltInProperty(ExcelBuiltInProperty.LastAuthor).setText(
				value);
	}

	public Date getLastPrinted() {
	  // Same current-time fallback as getCreationDate.
	  if (!Contains(ExcelBuiltInProperty.LastPrinted))
			return new Date();
		return getWithExcelBuiltInProperty(ExcelBuiltInProperty.LastPrinted)
				.getDateTime();
	}

	public void setLastPrinted(Date value) {
	  	getWithExcelBuiltInProperty(ExcelBuiltInProperty.LastPrinted)
				.setDateTime(value);
	}

	public Date getLastSaveDate() {
	  if (!Contains(ExcelBuiltInProperty.LastSaveDate))
			return new Date();
		return getWithExcelBuiltInProperty(ExcelBuiltInProperty.LastSaveDate)
				.getDateTime();
	}

	public void setLastSaveDate(Date value) {
	  getWithExcelBuiltInProperty(ExcelBuiltInProperty.LastSaveDate)
				.setDateTime(value);
	}

	public int getLineCount() {
	  if (!Contains(ExcelBuiltInProperty.LineCount))
			return Integer.MIN_VALUE;
		return getWithExcelBuiltInProperty(ExcelBuiltInProperty.LineCount)
				.getInt32();
	}

	public void setLineCount(int value) {
	  getWithExcelBuiltInProperty(ExcelBuiltInProperty.LineCount)
				.setInt32(value);
	}

	public String getManager() {
		if (!Contains(ExcelBuiltInProperty.Manager))
			return null;
		return getWithExcelBuiltInProperty(ExcelBuiltInProperty.Manager)
				.getText();
	}

	public void setManager(String value) {
		getWithExcelBuiltInProperty(ExcelBuiltInProperty.Manager).setText(value);
	}

	public int getMultimediaClipCount() {
	  if (!Contains(ExcelBuiltInProperty.MultimediaClipCount))
			return Integer.MIN_VALUE;
		return getWithExcelBuiltInProperty(
				ExcelBuiltInProperty.MultimediaClipCount)
				.getInt32();
	}

	public void setMultimediaClipCount(int value) {
	  	getWithExcelBuiltInProperty(
				ExcelBuiltInProperty.MultimediaClipCount).setInt32(value);
	}

	public int getPageCount() {
	  if (!Contains(ExcelBuiltInProperty.PageCount))
			return Integer.MIN_VALUE;
		return getWithExcelBuiltInProperty(ExcelBuiltInProperty.PageCount)
				.getInt32();
	}

	public void setPageCount(int value) {
		getWithExcelBuiltInProperty(ExcelBuiltInProperty.PageCount).setInt32(
				value);
	}

	public int getParagraphCount() {
	  if (!Contains(ExcelBuiltInProperty.ParagraphCount))
			return Integer.MIN_VALUE;
		return getWithExcelBuiltInProperty(ExcelBuiltInProperty.ParagraphCount)
				.getInt32();
	}

	public void setParagraphCount(int value) {
	  	getWithExcelBuiltInProperty(ExcelBuiltInProperty.ParagraphCount)
				.setInt32(value);
	}

	public String getPresentationTarget() {
	  if (!Contains(ExcelBuiltInProperty.PresentationTarget))
			return null;
		return getWithExcelBuiltInProperty(
				ExcelBuiltInProperty.PresentationTarget).getText();
	}

	public void setPresentationTarget(String value) {
	  	getWithExcelBuiltInProperty(ExcelBuiltInProperty.PresentationTarget)
				.setText(value);
	}

	public int getSlideCount() {
	  if (!Contains(ExcelBuiltInProperty.SlideCount))
			return Integer.MIN_VALUE;
		return getWithExcelBuiltInProperty(ExcelBuiltInProperty.SlideCount)
				.getInt32();
	}

	public void setSlideCount(int value) {
	  	getWithExcelBuiltInProperty(ExcelBuiltInProperty.SlideCount)
				.setInt32(value);
	}

	public String getSubject() {
	  if (!Contains(ExcelBuiltInProperty.Subject))
			return null;
		return getWithExcelBuiltInProperty(ExcelBuiltInProperty.Subject)
				.getText();
	}

	public void setSubject(String value) {
		getWithExcelBuiltInProperty(ExcelBuiltInProperty.Subject)
				.setText(value);
	}

	public String getTemplate() {
	  if (!Contains(ExcelBuiltInProperty.Template))
			return null;
		return getWithExcelBuiltInProperty(ExcelBuiltInProperty.Template)
				.getText();
	}

	public void setTemplate(String value) {
	  	getWithExcelBuiltInProperty(ExcelBuiltInProperty.Template)
				.setText(value);
	}

	public String getTitle() {
	  if (!Contains(ExcelBuiltInProperty.Title))
			return null;
		return getWithExcelBuiltInProperty(ExcelBuiltInProperty.Title).getText();
	}

	public void setTitle(String value) {
		getWithExcelBuiltInProperty(ExcelBuiltInProperty.Title).setText(value);
	}

	public int getWordCount() {
	  if (!Contains(ExcelBuiltInProperty.WordCount))
			return Integer.MIN_VALUE;
		return getWithExcelBuiltInProperty(ExcelBuiltInProperty.WordCount)
				.getInt32();
	}

	public void setWordCount(int value) {
	  getWithExcelBuiltInProperty(ExcelBuiltInProperty.WordCount)
				.setInt32(value);
	}

	/**
	 * Copies each record of ps into properties, keyed by numeric property id when keepById is true
	 * or by name otherwise, and appends only the first Property seen for a key to collection.
	 * Example: keys A, B, A leave the table holding the third record for A and the list holding
	 * the first two.
	 */
	public static void ReadProperties(PropertySection ps,
			Hashtable properties, List collection, boolean isSummary,
			boolean keepById) {
		// The record-id-to-Property table used to attach link records is built only when keying by
		// name.
		HashMap linkTable = null;
		if (!keepById)
			linkTable = new HashMap();

		int i = 0;

		List rp = ps.getProperties();

		int n = rp.size();
		for (; i < n; i++) {
			PropertyRecord record = (PropertyRecord) rp.get(i);

			// A link record adds no entry of its own; it goes to the Property whose record id
			// matches its parent id, so that parent must come earlier in this list.
			if (record.IsLinkToSource()) {
				Property linkProp = (Property) linkTable.get(record.getParentId());
				linkProp.SetLinkSource(record);
				continue;
			}

			Property p = new Property(record, isSummary);

			// Records with neither an id nor a name have nothing to key on and are dropped.
			boolean nullKey = p.getPropertyId() == null && p.getName() == null;
			if (nullKey)
				continue;

			Object key = keepById ? (Object) p.getPropertyId().v : p.getName();

			if (!keepById) {
				linkTable.put(record.getId(), p);
			}

			// Checked before put, because put replaces the old entry and would hide that the key
			// already existed.
			boolean containsKey = properties.containsKey(key);
			properties.put(key, p);

			if (!containsKey)
				collection.add(p);
		}
	}

	/**
	 * Sections matching neither GUID are ignored. Both calls key by property id and share
	 * this.properties, and the two tables are checked separately, so an id present in both
	 * sections is listed once per section.
	 */
	public void Parse(PropertySetStream stream) throws IOException {
		int s = 0;
		List sections = stream.getSections();
		int ns = sections.size();
		for (; s < ns; s++) {
			PropertySection section = (PropertySection) sections.get(s);
			if (section.getId().equals(GuidSummary)) {
				DocumentProperties.ReadProperties(section, summaryProperties,
						properties, true, true);
			} else if (section.getId().equals(GuidDocument)) {
				DocumentProperties.ReadProperties(section, documentProperties,
						this.properties, false, true);
			}
		}
	}

	/**
	 * Writes the summary table before the document table, appending to whatever records each
	 * section already holds.
	 */
	public void Serialize(PropertySection summary, PropertySection documentProp) throws IOException {
		DocumentProperties.WriteProperties(summary, summaryProperties);
		DocumentProperties.WriteProperties(documentProp, documentProperties);
	}

	public static void WriteProperties(PropertySection ps, Hashtable prop)
			throws IOException {
		Collection ppcoll = prop.values();
		Iterator i = ppcoll.iterator();
		// The index passed to FillPropVariant starts at 2 and rises by one per property in
		// Hashtable iteration order, which is not sorted by id; three properties get 2, 3 and 4.
		int index = 2;
		while (i.hasNext()) {
			Property p = (Property) i.next();

			PropertyRecord pr = DocumentProperties.toPropertyRecord(p, index);
			ps.getProperties().add(pr);
			index++;
		}
	}

	private static PropertyRecord toPropertyRecord(Property p, int index)
			throws IOException {
		PropertyRecord pr = new PropertyRecord();
		p.FillPropVariant(pr, index);
		// A record is named only when the Property has an internal name.
		if (p.getInternalName() != null)
			pr.setName(p.getInternalName());
		return pr;
	}
}
