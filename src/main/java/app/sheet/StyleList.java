/*
 * Keeps the workbook's format attributes in an object array and mirrors the array into a typed
 * field whenever it is replaced. Index 15 is special: any style stored or added there is copied
 * into one scratch instance, and that instance is stored instead. Merge and unlocked variants of a
 * style are built once through makeNew and cached on the original style. Compaction clears those
 * caches. Copying and undo choose the owning workbook and rebind the scratch style.
 */
package app.sheet;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.ObjectArray;

public class StyleList extends ObjectArray 
{
	/**
	 * A typed view of the base array, refreshed in setArray so that the getters can index without
	 * a cast.
	 */
	FormatAttributes [] styles;
	FormatAttributes scratchStyle = new FormatAttributes ();
	Workbook workbook;

	@Override
	protected ContextInstance newInstanceBase (CopyContext si)
	{
		SheetCopyContext ld = (SheetCopyContext)si;
		// The copy keeps this workbook unless it is an undo or a cross-book copy whose source is
		// this workbook; in that case the destination workbook is used.
		return new StyleList ((!ld.isUndo() && !ld.isCopyBetweenBooks()) || workbook != ld.getSrcBook() ? workbook : ld.getDstBook());
	}

	@Override
	protected void dispatchStrategy (CopyTarget dst, CopyContext si, boolean bCreateUndo)
	{
		super.dispatchStrategy (dst, si, bCreateUndo);

		// When undo is being created, this list's scratchStyle is pointed at the entry whose index
		// find returns for the destination's scratch style, but only if that index lies within
		// this list.
		if (bCreateUndo)
		{
			StyleList dster = (StyleList) dst;
			int nStyle = dster.find (dster.scratchStyle);

			if (nStyle >= 0 && nStyle < getSize())
			{
				scratchStyle = (FormatAttributes) getObject (nStyle);
			}
		}
	}

	StyleList (Workbook w)
	{
		super (FormatAttributes.class);
		workbook = w;
	}

	@Override
	protected void setArray (Object [] a)
	{
		super.setArray (a);
		styles = (FormatAttributes[]) a;
	}
	
	final FormatAttributes getScratchStyle ()
	{
		return scratchStyle;
	}
	
	public void setFormat (int nStyleIdx, FormatAttributes newStyle)
	{
		setFormat (nStyleIdx, newStyle, workbook.getNullCopyInfo ());
	}
	
	public void setFormat (int nStyleIdx, FormatAttributes newStyle, CopyContext si)
	{
		try
		{
			// For index 15 the new style's contents go into the scratch style, and the scratch
			// object itself is stored again.
			if (nStyleIdx == 15)
			{
				scratchStyle.copy (newStyle, si);
				newStyle = scratchStyle;
			}
		}
		catch (Throwable t)
		{
			// on failure the passed style is stored as it is
		}
	
		super.setObject (nStyleIdx, newStyle);
	}

	@Override
	public int add (Object obj)
	{
		try
		{
			// At size 15 the added object is copied into the scratch style and the scratch style
			// is added instead, matching how setFormat treats index 15.
			if (getSize() == 15)
			{
				scratchStyle.copy ((CopyTarget) obj, workbook.getNullCopyInfo ());
				obj = scratchStyle;
			}
		}
		catch (Throwable t)
		{
			// on failure the passed object is added as it is
		}
		
		return super.add (obj);
	}
	
	final FormatAttributes getStyle (int nStyleIdx)
	{
		return styles[nStyleIdx];
	}
	
	final FormatAttributes getStyleOrDefault (int nStyleIdx)
	{
		// Any index with bit 0x8000 set falls back to style 0, so 0x8003 reads styles[0]; other
		// indexes are used as given, with no bounds check.
		if ((nStyleIdx & 0x08000) == 0)
		{
			;
		}
		else
		{
			nStyleIdx = 0;
		}

		return styles[nStyleIdx];
	}
	
	/**
	 * Returns cs when its merge flag already matches. Otherwise a clone with the flag changed is
	 * passed through makeNew and the result is cached on cs, so later calls reuse it until compact
	 * clears the cache.
	 */
	final FormatAttributes getMergedStyle (FormatAttributes cs, boolean bMerge)
	{
		if (cs.m_bMergeCells == bMerge)
		{
			return cs;
		}
		
		FormatAttributes csMerge = cs.mergeVariant;
		
		if (csMerge == null)
		{
			csMerge = (FormatAttributes) cs.clone (workbook.getNullCopyInfo ());
			csMerge.m_bMergeCells = bMerge;
			csMerge = (FormatAttributes) makeNew (csMerge);
			cs.mergeVariant = csMerge;
		}
		
		return csMerge;
	}
	
	/**
	 * Works like getMergedStyle, but for the locked flag: an unlocked cs is returned as is, and
	 * otherwise the cached unlocked clone is returned.
	 */
	final FormatAttributes getUnlockedStyle (FormatAttributes cs)
	{
		if (!cs.m_bLocked)
			return cs;
		
		FormatAttributes csMerge = cs.unlockedVariant;
		
		if (csMerge == null)
		{
			csMerge = (FormatAttributes) cs.clone (workbook.getNullCopyInfo ());
			csMerge.m_bLocked = false;
			csMerge = (FormatAttributes) makeNew (csMerge);
			cs.unlockedVariant = csMerge;
		}
		
		return csMerge;
	}
	
	/**
	 * Begins a format run: every format is marked unused and forgets the new index an earlier
	 * run or a writer gave it, so the run maps each format afresh.
	 */
	@Override
	public void setNewIndexToUnused ()
	{
		for (int i = getSize (); i-- > 0;)
		{
			// Empty slots are skipped; every other style has its legacy new index reset to -1.
			if (styles[i] != null)
				styles[i].setLegacyNewIndex (-1);
		}

		super.setNewIndexToUnused ();
	}

	@Override
	public void compact (int nSize)
	{
		super.compact (nSize);
		
		nSize = getSize ();

		// After compaction each remaining style drops its cached merge and unlocked variants, so
		// later calls build fresh ones.
		while (nSize-- > 0)
		{
			FormatAttributes cs = styles[nSize];
			cs.unlockedVariant = null;
			cs.mergeVariant = null;
		}
	}
}
