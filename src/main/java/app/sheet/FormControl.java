package app.sheet;

/**
 * The kind of a form control a sheet can hold; ControlType names them.
 */
public interface FormControl
{
	/** The code of the kind, as the API and the files use it. */
	short getCode();
}
