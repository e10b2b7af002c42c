package app.pivot;

/**
 * The settings of a field of a pivot range taken out for editing, as a field dialog does: the
 * summary function and the option the field carries. FieldRef.createDataItem takes them from a
 * field and FieldRef.applyTo writes them back.
 */
public interface DataItem
{
	// The summary function of the settings.
	SummaryField.EFunctionType getFunction ();

	// The settings carry an option, such as a show-data-as calculation.
	boolean hasOption ();

	// The option is complete, so it can be applied.
	boolean isOptionEnabled ();
} // DataItem
