package app.shape;

/**
 * Makes the shape of a new form control or chart placed as the creation info says.
 */
public interface FormControlCreator
{
	/** The new shape, or null when this creator makes no shape of its kind. */
	ViewAdapterHost createFormControl(CreationInfo info);
}
