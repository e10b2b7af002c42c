// Stand-in for the sheet renderer, which is not rebuilt: the text area of the edit bar.
package app.sheet;

/**
 * The text area of the edit bar above a sheet. Stand-in: it holds nothing.
 */
public class EditBarTextArea {

	public EditBarTextArea() {
	}
}
