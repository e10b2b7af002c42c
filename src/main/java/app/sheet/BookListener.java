package app.sheet;

import app.collation.BiffString;
import app.collation.XmlParseException;
import app.drawing.Palette;
import app.drawing.TextLayout;

public interface BookListener extends SupplementaryMarker {
		/**
		* Creates the palette for the book.
		**/
    public Palette createPalette();
    
		/**
		* Creates the TextLayout for the book.
		**/
    public TextLayout createTextLayout();
    
		/**
		* Called to indicate that the book has been inited.
		**/
    public void bookInited();
    
		/**
		* Called to indicate that the book should be updated.
		**/
    public void bookUpdate(boolean fFormatOnly) throws InterruptedException;
    
		/**
		* Show an error from the book
		**/
    public void showError(String errorMessage);

    /** Should be called immediately before recalc begins.**/
    public void startRecalc();
    /** Should be called immediately after recalc ends.**/
    public void endRecalc(boolean fAborted);

    /** Called when a part of the book has been modified. **/
    public void modified(int part, int modify, int oFirstSheet, int oLastSheet, int col1, int row1, int col2, int row2);
    /**
     * Short form without a sheet or cell range.
     */
    public void modified(int part, int modify);

    /**
     * Called when the clipboard data has ended.
     **/
    public void endClipboard();
    /** Returns the valid value or the error correcting value. **/ 
    public short validationFailed(NamedSheet oSheet, int col, int row, short sval, BiffString oValue, BiffString oBadValueID);

    /**
     * Sets column widths automatically.
     **/
    public boolean setColumnWidthAuto(NamedSheet oSheetInterface, int col1, int col2, int sColumnDefaultWidth, int grBits, boolean hidden) throws XmlParseException;
		/**
		* Sets row heights automatically.
		**/
    public boolean setRowHeightAuto(NamedSheet oSheetInterface, int row1, int row2, int yColVisibleWidth, int yColInvisibleWidth, boolean hidden) throws XmlParseException;
		/**
		* Sets the column widths of a range automatically.
		**/
    public void setColumnWidthAuto(NamedSheet oSheetInterface, SheetGroup sval) throws XmlParseException;
		/**
		* Obtains the listener's model.
		**/
		public Object getBookModel();


	/**
	 * Does nothing in every method, so a listener needs to override only what it uses. Factories
	 * return null, validationFailed returns sval unchanged, and the auto-size methods return
	 * false.
	 */
	class Adapter implements BookListener {
		@Override
    public void bookInited() {}
		@Override
    public void bookUpdate(boolean fFormatOnly) throws InterruptedException {}	
		@Override
    public Palette createPalette() {return null;}
		@Override
    public TextLayout createTextLayout() {return null;}
		@Override
    public void endClipboard() {}
    @Override
	public void endRecalc(boolean fAborted) {}
		@Override
	public void modified(int part, int modify, int oFirstSheet, int oLastSheet, int col1, int row1, int col2, int row2) {}
		@Override
	public void modified(int part, int modify) {}
		@Override
    public void showError(String msg) {}
    @Override
	public short validationFailed(NamedSheet oSheet, int col, int row, short sval, BiffString oValue, BiffString oBadValueID) {
				// Hands the given value back unchanged.
				return sval;
    }
		@Override
	public boolean setRowHeightAuto(NamedSheet oSheetInterface, int row1, int row2, int yColVisibleWidth, int yColInvisibleWidth, boolean hidden) throws XmlParseException {
				return false;
    }
		@Override
		public boolean setColumnWidthAuto(NamedSheet oSheetInterface, int col1, int col2, int sColumnDefaultWidth, int grBits, boolean hidden) throws XmlParseException {
			return false;
		}
		@Override
		public void setColumnWidthAuto(NamedSheet oSheetInterface, SheetGroup sval) throws XmlParseException {
		}
		public void startRecalc() {}
		public Object getBookModel() {return null;}		
	}

}
