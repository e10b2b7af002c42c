/*
 * Callbacks for sheet modification, view changes, view updates and selection changes.
 */
package app.sheet;

public interface SheetListener extends SupplementaryMarker
{
	void modified();

	void viewChanged();
	
	void viewUpdate();

	void selectionChanged();
}
