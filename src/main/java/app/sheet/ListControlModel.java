/*
 * Model of a list-style form control. A primary cell link supplies the items. An optional
 * secondary link points at the cell that holds the selection or check state. Item text is
 * formatted from the primary link's values. The selection and the check state are read back from
 * the secondary link's cell and written to it. Copy and undo go through sharedNewInstance and
 * sharedCopy, which rebuild the links for the new owner.
 */
package app.sheet;

import app.model.LockGroupMember;

import app.collation.BiffString;
import app.collation.CellValue;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.TextBuffer;
import app.collation.XmlParseException;

/**
 * Model of a list control.
 */
public class ListControlModel extends LockGroupMember
{
    private int numItems;
    private int selection;
    private byte checkState;
    private BiffString formattedText;
    /**
     * Always present, because both constructors create it.
     */
    private final CellLink primary;
    /**
     * Null until a secondary formula is set. It is also dropped when writing the selection to it
     * fails.
     */
    private CellLink secondary;
    /**
     * Holds the secondary link captured during an undo save.
     */
    private CellLink savedSecondary;
    /**
     * Shared with the links. It supplies the sheet and the 3D shading flag.
     */
    private final transient FormulaParseState parseState;
    private String formulaText;
    private int streamStart;
    
	public int m_scrollbarValue		= 0;
	public int m_scrollbarMinValue	= 0;
	public int m_scrollbarMaxValue	= 0;
	public int m_scrollbarIncrement= 1;
	public int m_scrollbarPage		= 0;
	public int m_scrollbarHorizontal= 0;
	public int m_scrollbarWidth		= 0;
	
	/**
	 * While true, setSelection stores the value without writing it to the linked cell.
	 */
	public boolean inReading = false;
    
    /**
     * Counts and text start empty here and are filled by sharedCopy. The parse state and the
     * primary link are mapped through the copy callback, so the copy refers to the destination's
     * objects.
     */
    protected ListControlModel(ListControlModel hl, CopyContext callback)
    {
        super(hl, callback);
        numItems = 0;
        selection = 0;
        checkState = (byte)0;
        formattedText = new BiffString();
        parseState = (FormulaParseState)CellRefs.getDstCopy(hl.parseState, callback);
        primary = (CellLink)CellRefs.newInstance(hl.primary, callback);
    }

    ListControlModel(FormulaParseState fps)
    {
        numItems = 0;
        selection = 0;
        checkState = (byte)0;
        formattedText = new BiffString();
        parseState = fps;
        primary = new CellLink(fps);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext callback)
    {
        return new ListControlModel(this, callback);
    }    

    /**
     * The argument is the source model. For an undo save, the source's secondary link is
     * remembered. The secondary link is then rebuilt as a fresh CellLink on this model's parse
     * state that copies the source's link, or set to null when the source has none.
     */
    @Override
    protected void sharedCopy(CopyTarget chdst, CopyContext callback)
    {
        super.sharedCopy(chdst, callback);
        ListControlModel hlsrc = (ListControlModel)chdst;
        primary.copy(hlsrc.primary, callback);
        if(callback.isUndoSave())
            savedSecondary = hlsrc.secondary;
        else if(callback.isUndoRollback())
            secondary = hlsrc.savedSecondary;
        if(hlsrc.secondary != null)
        {
            secondary = new CellLink(parseState);
            secondary.copy(hlsrc.secondary, callback);
        } else
        {
            secondary = null;
        }
        numItems = hlsrc.numItems;
        selection = hlsrc.selection;
        formattedText.copy(hlsrc.formattedText);
    }

    public FormulaParseState getFormControl()
    {
        return parseState;
    }
    
    protected FormulaRef getSecondaryFormula()
    {
        return secondary != null ? secondary.getFormula() : null;
    }

    /**
     * Indexes are 1-based, so i = 1 reads the primary value at position 0. An index outside
     * 1..numItems yields empty text. The returned object is a shared buffer that is cleared on
     * each call, so a later call overwrites an earlier result.
     */
    protected BiffString getItemText(int i, boolean removeCrlf)
    {
        formattedText.clear();
        if(i > 0 && i <= getNumItems())
        {
            CellValue cv = primary.getValueAt(i - 1);

            if(cv != null)
            {
                TextBuffer tb = new TextBuffer();
                cv.getFormattedText(tb, getGroup());
                if(removeCrlf){
                	tb.removeCRLFs();
                }
                formattedText.append(tb);
            }
        }
        return formattedText;
    }

	protected int getNumItems()
    {
        return numItems;
    }

    protected FormulaRef getPrimaryFormula()
    {
    	FormulaRef ref = null;
        if (primary != null)
        {
        	ref = primary.getFormula();
        }
        return ref;
    }

    /**
     * When the sheet reports type 1 for the linked cell, the stored selection is refreshed from
     * that cell's number and truncated to int. Only the upper bound is applied here: with 3 items
     * and 5 in the cell, the result is 3.
     */
    protected int getSelection()
    {
        if(secondary != null && getSheet().getType(secondary.getRow1(), secondary.getCol1()) == 1)
        {
        	selection = (int)getSheet().getNumber(secondary.getRow1(), secondary.getCol1());
        }
        int n = getNumItems();
        if(selection > n)
        {
        	selection = n;
        }
        return selection;
    }

    private NamedSheet getSheet()
    {
        return parseState.getSheet();
    }

    protected boolean has3DShading()
    {
        return parseState.m_b3DShading;
    }

    protected void recalc()
    {
        primary.invalidate();
        if(secondary != null)
            secondary.invalidate();
    }

    /**
     * The link is created lazily on first use. With the flag set, the link is updated and the
     * current selection is written to it.
     */
    protected void setSecondaryFormula(FormulaRef s, boolean flag) throws XmlParseException
    {
        if(secondary == null)
            secondary = new CellLink(parseState);
        secondary.setFormula(s);
        if(flag)
            secondary.update();
        if(flag)
            secondary.putDataPoint(selection);
    }

    protected void setItemCount(int i)
    {
        numItems = i;
    }

    /**
     * With the flag set, the item count is reset from the number of data points across rows in the
     * updated link.
     */
    protected void setPrimaryFormula(FormulaRef s, boolean flag) throws XmlParseException
    {
        primary.setFormula(s);
        if(flag)
            primary.update();
        if(flag)
            setItemCount(primary.getDataPointCountInRows());
    }

    /**
     * With the flag set, the value is clamped to 0..numItems: with 4 items, 7 becomes 4 and -2
     * becomes 0. The value is then written to the linked cell unless the model is reading. If that
     * write fails, the secondary link is discarded.
     */
    protected void setSelection(int i, boolean flag)
    {
        if(flag){
            if(i > getNumItems())
                i = getNumItems();
            else if(i < 0){
            	i = 0;
            }
        }

        selection = i;

        if(secondary != null && !inReading)
            try
            {
                secondary.putDataPoint(selection);
            }
            catch(XmlParseException hlException)
            {
                secondary = null;
            }
    }
    public void setUse3dShading( boolean cb)
    {
        parseState.m_b3DShading = cb;
    }

    /**
     * Indexes count only the links that hold a formula, with the primary link first. If only the
     * secondary link holds a formula, index 0 returns it. The post-increment in each test advances
     * the counter past each counted link.
     */
    protected FormulaRef getFormulaAt(int i)
    {
        int j = 0;
        if(primary != null && primary.isFormula() && j++ == i)
            return primary.getFormula();
        if(secondary != null && secondary.isFormula() && j++ == i)
            return secondary.getFormula();
        return null;
    }

    protected FormulaSource getFormulaSourceAt(int i)
    {
        int j = 0;
        if(primary != null && primary.isFormula() && j++ == i)
            return primary;
        if(secondary != null && secondary.isFormula() && j++ == i)
            return secondary;
        else
            return null;
    }

    /**
     * Returns 0 to 2, matching the indexes accepted by getFormulaAt and getFormulaSourceAt.
     */
    protected int getFormulaCount()
    {
        int i = 0;
        if(primary != null && primary.isFormula())
            i++;
        if(secondary != null && secondary.isFormula())
            i++;
        return i;
    }
    
    protected void setFormulaText(String s)
    {
    	formulaText = s;
    }
    
    protected String getFormulaText(){
    	return formulaText;
    }

	public int getStreamStart()
	{
		return streamStart;
	}

	public void setStreamStart(int streamStart)
	{
		this.streamStart = streamStart;
	}

	public byte getCheckState()
	{
		return checkState;
	}
	
	/**
	 * Reads the text of the top-left cell of the linked range, ignoring case. "true" maps to 1,
	 * "#N/A" to 2 and "false" to 0. Any other text, null, or a missing link leaves the stored
	 * state unchanged.
	 */
	public byte getCheckStateWithLinkCell()
	{
		FormulaRef ref = getSecondaryFormula();
		CellRange2 rangeToSetCellVal = new CellRange2();
		if( ref != null && ref.getRange(rangeToSetCellVal) )
		{
			int row = rangeToSetCellVal.getRow1();
			int col = rangeToSetCellVal.getCol1();
			String cellVal = getSheet().getText(row, col);
			if( cellVal != null )
			{
				if( cellVal.equalsIgnoreCase("true") )
					checkState = 1;
				else if( cellVal.equalsIgnoreCase("#N/A") )
					checkState = 2;
				else if( cellVal.equalsIgnoreCase("false") )
					checkState = 0;
			}
		}
		return checkState;
	}

	public void setCheckState(byte checkState)
	{
		this.checkState = checkState;
	}
	
	/**
	 * Acts only when the state changes. It writes TRUE, FALSE or #N/A to the top-left cell of the
	 * linked range, and any value other than 1 or 2 writes FALSE. A parse failure is swallowed
	 * after the new state has already been stored.
	 */
	public void setCheckStateWithLinkCell(byte checkState)
	{
		if( this.checkState != checkState )
		{
			this.checkState = checkState;
			// Write to the Link Cell
			FormulaRef ref = getSecondaryFormula();
			CellRange2 rangeToSetCellVal = new CellRange2();
			if( ref != null && ref.getRange(rangeToSetCellVal) )
			{
				int row = rangeToSetCellVal.getRow1();
				int col = rangeToSetCellVal.getCol1();
				Worksheet sheet = (Worksheet)getSheet();
				String s = "FALSE";
				if( checkState == 0 )
					s = "FALSE";
				else if( checkState == 1 )
					s = "TRUE";
				else if( checkState == 2 )
					s = "#N/A";
				try
                { 
					sheet.setText(row, col, new BiffString(s));
                } catch (XmlParseException hlse1) { }
			}
		}		
	}

}
