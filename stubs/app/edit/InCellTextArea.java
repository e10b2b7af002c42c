// Stand-in for the sheet renderer, which is not rebuilt: the text area that edits a cell in place.
package app.edit;

/**
 * The text area a sheet view opens over a cell to edit it in place. Stand-in: it holds nothing.
 */
public class InCellTextArea {

	public InCellTextArea() {
	}
}
