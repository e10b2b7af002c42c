/*
 * Links a cache field to the field whose items it groups and maps records and base items to group
 * labels. A record goes to a base item through getSource, then to a label through getLabelFor,
 * which each kind supplies; findDerivedItem first turns a cell value into a base item. Groupings
 * form a chain: groupField and sourceField link to other fields in it, childFields lists the
 * fields grouping this one, and resetEntries2 walks that list downward. derivedItems holds the
 * labels of kinds that compute them in buildLabels.
 */
package app.pivot;

import app.sheet.Workbook;

import app.collation.CellValue;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.CopyUtil;
import app.collation.CopyableNode;
import app.collation.EngineContext;
import app.collation.ValueFormat;

/**
 * The grouping of a pivot cache field: which field it groups (the base field, or the field itself
 * for a base group), the group labels it derives, and how each record and base item maps to a
 * label. RangeGroup, DateGroup, NumberGroup, DiscreteGroup and BaseFieldGroup are its kinds.
 */
public abstract class FieldGroup extends CopyableNode
{
	private PivotField2 field;
	private PivotField2 baseField;
	private PivotField2 groupField;
	private PivotField2 sourceField;
	private final PivotField2.Array childFields = new PivotField2.Array ();
	private int level;
	protected final Item.Array derivedItems = new Item.Array ();

	protected FieldGroup (PivotField2 field, PivotField2 baseField)
	{
		this.field = field;
		this.baseField = baseField;
	}

	protected FieldGroup (FieldGroup other, CopyContext context)
	{
		super (other, context);
	}

	@Override
	protected void sharedCopy (CopyTarget from, CopyContext context)
	{
		FieldGroup other = (FieldGroup) from;
		// Each field reference is swapped for its copy in the same context, so the copied grouping
		// points at copied fields.
		field = (PivotField2) CopyUtil.getDstCopy (other.field, context);
		baseField = (PivotField2) CopyUtil.getDstCopy (other.baseField, context);
		groupField = (PivotField2) CopyUtil.getDstCopy (other.groupField, context);
		sourceField = (PivotField2) CopyUtil.getDstCopy (other.sourceField, context);
		childFields.shallowCopy (other.childFields, context);
		level = other.level;
		derivedItems.copy (other.derivedItems, context);
		super.sharedCopy (from, context);
	}

	// The field this grouping belongs to.
	public PivotField2 getField ()
	{
		return field;
	}

	// The field whose items are grouped; null for a base group, which groups its own items.
	public PivotField2 getBaseField ()
	{
		return baseField;
	}

	protected PivotField2 getSource ()
	{
		// A base group groups its own field, so every lookup through the source falls back to
		// field when baseField is null.
		return baseField != null ? baseField : field;
	}

	/**
	 * A refresh keeps a field with this grouping when the grouping can be built again from the
	 * new values: a base group, whose labels come from the field's own values.
	 */
	public boolean isReusable ()
	{
		return isBaseGroup ();
	}

	public boolean isBaseGroup ()
	{
		return baseField == null;
	}

	// The field that groups this one further, if any.
	public PivotField2 getParentField ()
	{
		return sourceField;
	}

	public void setSourceField (PivotField2 sourceField)
	{
		this.sourceField = sourceField;
	}

	public PivotField2 getGroupField ()
	{
		return groupField;
	}

	public void setGroupField (PivotField2 groupField)
	{
		this.groupField = groupField;
	}

	public void addChildField (PivotField2 child)
	{
		// Adding a field already listed does nothing, so the list holds no duplicates.
		if (childFields.find (child) < 0) childFields.add (child);
	}

	public PivotField2 getChildField ()
	{
		return childFields.getSize () > 0 ? (PivotField2) childFields.getObject (0) : null;
	}

	/**
	 * The first of the fields that group the same base field, in the order they were added.
	 */
	public PivotField2 getFirstSibling ()
	{
		// Siblings are the child fields listed by the base field's grouping. Without a base
		// grouping, this grouping's own first child is returned.
		if (baseField == null || !baseField.hasData ()) return getChildField ();
		return baseField.getDataObject ().getChildField ();
	}

	// The field after this one among the fields grouping the same base field.
	public PivotField2 getNextSibling ()
	{
		if (baseField == null || !baseField.hasData ()) return null;
		PivotField2.Array siblings = baseField.getDataObject ().childFields;
		// A field that is not in the list, or that is last in it, has no next sibling.
		int index = siblings.find (field);
		return index >= 0 && index + 1 < siblings.getSize () ?
			(PivotField2) siblings.getObject (index + 1) : null;
	}

	public int getLevel ()
	{
		return level;
	}

	public void setLevel (int level)
	{
		this.level = level;
	}

	// Group labels

	public void addLabel (Item label)
	{
		derivedItems.add (label);
	}

	public int getNumDerivedItems ()
	{
		return derivedItems.getSize ();
	}

	public Item getDerivedItem (int index)
	{
		return index < 0 || index >= derivedItems.getSize () ? null : (Item) derivedItems.getObject (index);
	}

	public void setDerivedItem (Item item, int index)
	{
		// Slots up to index are filled with null first: setting index 5 on a list of 2 leaves
		// slots 2 to 4 null.
		while (derivedItems.getSize () <= index)
			derivedItems.add (null);
		derivedItems.setObject (index, item);
	}

	public void insertDerivedItem (Item item, int index)
	{
		// Appended, then moved down to index.
		derivedItems.add (item);
		// Example: with labels a, b, c, inserting x at 1 gives a, b, c, x. The loop shifts that to
		// a, b, b, c, and slot 1 then takes x, giving a, x, b, c.
		for (int i = derivedItems.getSize () - 1; i > index; --i)
			derivedItems.setObject (i, derivedItems.getObject (i - 1));
		derivedItems.setObject (index, item);
	}

	public int findDerivedItem (Item item)
	{
		return derivedItems.find (item);
	}

	/**
	 * The label a cell value falls in: the base item holding the value (or an item made for a
	 * number the base field does not hold), then its label. Null when the value takes no label.
	 */
	public Item findDerivedItem (CellValue value, EngineContext context)
	{
		PivotField2 source = getSource ();
		Item item = null;

		if (value.isNumber ())
		{
			// For a date field the number is read with dateSystem 0, with no 1904 shift, and made
			// into a DateItem so its key matches the cache's date keys.
			if (source.hasDates ())
			{
				long bits = DateItem.toBits (0, value.m_nNumber);
				item = new DateItem (DateItem.getYear (bits), DateItem.getMonth (bits),
					DateItem.getDay (bits), DateItem.getHour (bits), DateItem.getMinute (bits),
					DateItem.getSecond (bits));
				Item known = source.findItem (item.getKey ());
				// The field's own item replaces the new one when its key matches, since labels
				// such as DiscreteGroup's match base items by identity.
				if (known != null) item = known;
			}
			else
			{
				Item known = source.findItem (Double.valueOf (value.m_nNumber));
				// A number the field lacks still gets a NumberItem, which is not added to the
				// field, so kinds that label by value can place it.
				item = known != null ? known : new NumberItem (value.m_nNumber);
			}
		}
		else if (value.isText ())
			item = source.findItem (value.getCharBuffer (context));
		else if (value.isLogical ())
			item = source.findItem (Boolean.valueOf (value.m_nNumber != 0.0));
		else if (value.isEmpty ())
			item = source.findItem (null);

		// Errors and other value kinds reach here with no item and take no label.
		return item != null ? getLabelFor (item) : null;
	}

	// Base items and records

	public Item getBaseItem (int index)
	{
		return getSource ().itemAt (index);
	}

	public int getNumBaseItems ()
	{
		return getSource ().getItemCountInternal ();
	}

	public Item getBaseRecord (int record)
	{
		return getSource ().baseItemFromRecord (record);
	}

	/**
	 * The group label of a record: the label its base item falls in, or the base item itself when
	 * no label takes it.
	 */
	public Item getDerivedRecord (int record)
	{
		Item item = getBaseRecord (record);
		Item label = item != null ? getLabelFor (item) : null;
		return label != null ? label : item;
	}

	// The label a base item falls in, or null.
	protected abstract Item getLabelFor (Item item);

	public void resetIndexes ()
	{
		derivedItems.setNewIndexToIdentity ();
	}

	/**
	 * Rebuilds the labels from the grouping settings.
	 */
	protected void resetEntries (boolean recursive) throws PivotException
	{
		resetEntries2 (recursive);
	}

	/**
	 * Rebuilds the labels; with recursive set the fields grouping this one are rebuilt too.
	 */
	protected void resetEntries2 (boolean recursive)
	{
		buildLabels ();
		if (recursive)
		{
			for (int i = 0; i < childFields.getSize (); ++i)
			{
				PivotField2 child = (PivotField2) childFields.getObject (i);
				// A child whose grouping is this one is skipped, so the walk does not rebuild this
				// grouping again.
				if (child.hasData () && child.getDataObject () != this)
					child.getDataObject ().resetEntries2 (true);
			}
		}
	}

	// Kinds that compute their labels fill derivedItems here.
	protected void buildLabels ()
	{
	}

	public void release ()
	{
		derivedItems.clear ();
	}

	// Called when the records are read; the labels are kept as read.
	public void finishData ()
	{
		resetIndexes ();
	}

	// Called when the field's items are read.
	public void finishRead ()
	{
		resetIndexes ();
	}

	/**
	 * Drops the labels and the links to the fields grouping this one.
	 */
	public void ungroup ()
	{
		// The grouping of groupField has its sourceField cleared while groupField is still known;
		// the links here are dropped afterwards.
		if (groupField != null && groupField.hasData ())
			groupField.getDataObject ().setSourceField (null);
		groupField = null;
		childFields.clear ();
		derivedItems.clear ();
	}

	// The value format of the group labels; the base keeps the field's own.
	protected ValueFormat getFormat (Workbook workbook)
	{
		return getSource ().getValueFormat ();
	}

	public ValueFormat getValueFormatFor (Workbook workbook)
	{
		return getFormat (workbook);
	}
} // FieldGroup
