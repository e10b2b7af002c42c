package app.sheet;

/**
 * Implemented by a view that shows a sheet of a book and can select it.
 */
public interface SheetHost {
	DuplicateNameException getBookView();
	NamedSheet getSheet();
	boolean isSheetSelected();
	void setSheetSelected(boolean selected);
}
