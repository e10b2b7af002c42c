/*
 * Exposes a workbook's pivot-range operations through an inner Api implementing PivotRangeModel,
 * created on first request. Each Api method takes the view lock, calls a private facade helper,
 * and releases the lock in a finally block. The helpers read the selected pivot range from the
 * view's pivot context and turn sheet selections into pivot selections. They also work out where a
 * new pivot range would go from the current selection and apply such a location with a
 * PivotUpdater. The view is fetched from the host on each call rather than stored.
 */
package app.pivot;

import app.collation.EngineException;
import app.collation.XmlParseException;
import app.sheet.Cell;
import app.sheet.CellArea;
import app.sheet.CellRange2;
import app.sheet.CellRef2;
import app.sheet.DrawingContext;
import app.sheet.SelectionModel;
import app.sheet.ShapeOwner;
import app.sheet.SheetErrorTypes;
import app.sheet.SheetGroup;
import app.sheet.WorkbookModel;

public class
PivotFacade
{
	/**
	 * Built on the first getAPI call and reused after that. Both fields are transient, so Java
	 * serialization skips them.
	 */
	private transient PivotFacade.Api api;
	private transient WorkbookModel host;
			
	public PivotFacade(WorkbookModel wr)
	{
		host = wr;
		api = null;
	}
		
	public void getLock(){ getView().getLock(); }
	public void releaseLock(){ getView().releaseLock(); }

	protected DrawingContext getSheet2(){ return getView().getSheet(); }
	protected ShapeOwner getView(){ return host.getSSView(); }
	protected SheetContext sheetContext(){ return host.getSSView().getPivotRangeView(); }

	/**
	 * True only when a pivot range is selected and the view's active row and column fall inside
	 * it.
	 */
	protected boolean 
	isCellInPivotRange()
	{
		int row = getView().getActiveRow(), 
		col = getView().getActiveCol();
		PivotRangeImpl pr = sheetContext().getSelectedPivotRange();
		return pr != null && pr.containsCell(row,col);
	}

	/**
	 * When es is null, null is passed to the host in place of a sheet range. Otherwise the
	 * selection's own sheet range is used, and the host's result is converted to a pivot
	 * selection.
	 */
	private PivotSelection
	selectedRangeOf(PivotSelection es)
	{
		return host.getSelectedRangeImpl(
			es != null ? es.getSSRange() : null)
			.getPivotRangeRange();
	}

	private PivotSelection
	activeCellOf(PivotSelection es)
		throws SheetErrorTypes
	{
		return host.getActiveCellImpl(
			es != null ? es.getSSRange() : null)
			.getPivotRangeRange();
	}

	/**
	 * Only a controlling selection has any effect. The view switches to the pivot range's sheet
	 * before the cells are selected.
	 */
	private void
	applySelection(PivotSelection es)
	{
		if (es.isControlling())
		{
			getView().setSheet(es.getPivotRange().getSheet());
			host.setSelectedCells(es.getSSRange());
		}
	}

	/**
	 * Returns null when there is no selected range, the range has no pivot range, or the engine
	 * throws. A cell-based selection looks up the field at the active cell's top-left row and
	 * column. Any other selection returns the first selected field from its field iterator.
	 */
	private FieldRef
	activeFieldRef()
	{
		PivotSelection es;
		try
		{
			es = selectedRangeOf(null);
			if (es == null) return null;
			PivotRangeImpl pr = es.getPivotRange();
			if (pr == null) return null;
			PivotSelection cs = activeCellOf(null);
			if (es.isCellBased())
			{
				SheetGroup ss = cs.getSSRange();
				return pr.findField(ss.getRow1(),ss.getCol1());
			}
		}
		catch (EngineException x){ return null; }
		PivotFieldIterator df = es.getFieldIterator();
		return df.getField(df.getFirstSelectedFieldIndex());
	}

	private PivotRangeImpl selectedPivotRange(){ return sheetContext().getSelectedPivotRange(); }

	/**
	 * If cp already lies in a pivot range on gs (or the current sheet when gs is null), that range
	 * is wrapped, or null is returned when bIgnoreTabular is set. Otherwise a new location is
	 * built from cp, gs and ca and bound to pr, which is null on this path.
	 */
	private PivotLocation
	locationFor(
		DrawingContext gs, 
		CellRef2 cp,
		CellArea ca,
		boolean bIgnoreTabular
		)
	{
		DrawingContext l = gs != null ?
			gs : getSheet2();
		CellRange2 r = new CellRange2(cp);
		PivotRangeImpl pr = l.getPivotRange(r);
		if (pr != null)
			return bIgnoreTabular ?
			null : new PivotLocation(pr);
		PivotLocation pl = 
			new PivotLocation(getSheet2(),cp,gs,ca);
		pl.bindPivotRange(pr);
		return pl;
	}

	/**
	 * A selected pivot range takes precedence. Otherwise the anchor is set only when the selection
	 * has exactly one area and the sheet reports its top-left cell as a lone single cell. In every
	 * other case the anchor stays at (-1,-1) and gs stays null.
	 */
	private PivotLocation
	currentLocation()
	{
		PivotRangeImpl pr = sheetContext().getSelectedPivotRange();
		if (pr != null) return new PivotLocation(pr);
		CellRef2 cp = new CellRef2(-1,-1);
		DrawingContext gs = null;
		SelectionModel sm = getView().getSelection();
		CellArea ca = null;
		if (sm.getAreaCount() == 1)
		{
			ca = sm.getAreaConst(0);
			CellRef2 first = new CellRef2
			(
				ca.getRow1(), 
				ca.getCol1()
			);
			DrawingContext sheet2 = getSheet2();
			if (sheet2.isLoneSingleCell(first))
			{
				int row = ca.getRow1();
				int col = ca.getCol1();
				// For row 0 or 1, the anchor moves down two rows when the cell two rows below is
				// missing or empty. For example, row 1 becomes row 3.
				if (row < 2)
				{
					Cell sc = sheet2.getCell(row+2,col);
					if (sc == null || sc.isEmpty())
						row += 2;
				}
				gs = sheet2;
				cp.setRow(row);
				cp.setCol(col);
			}
		}
		return locationFor(gs,cp,ca,false);
	}

	/**
	 * bEmpty is captured before resolve replaces pr. Because of that, the selection moves to the
	 * location's row and column only when no pivot range was selected beforehand. The updater is
	 * bound and applied only after the view has switched to the location's sheet.
	 */
	private PivotRangeImpl
	applyLocation(PivotLocation pl)
	throws XmlParseException
	{
		ShapeOwner sc = getView();
		PivotRangeImpl pr = sc.getPivotRangeView().getSelectedPivotRange();
		boolean bEmpty = pr == null;
		PivotUpdater df = PivotUpdater.create(null,sc);
		pr = pl.resolve(pr);
		sc.setSheet(pl.getLocationSheet());
		df.bind(pr);
		df.apply();
		if (bEmpty)
			sc.getSelection().setSelection(
				pl.getLocationRow(),pl.getLocationColumn());
		return pr;
	}

	public PivotRangeModel getAPI(){ if (api == null) api = new Api(); return api; }
	protected class
	Api
	implements PivotRangeModel
	{
		protected final PivotFacade 
		outer(){ return PivotFacade.this; }
		
		public PivotFieldApi
		getActiveField()
		{
			getLock();
			try
			{
				FieldRef ff = outer().activeFieldRef();
				return ff != null ?
					ff.getFieldAPI() : null;
			}
			finally { releaseLock(); }
		}
		
		public PivotRangeDef
		getPivotRangeDef()
		{
			getLock();
			try { return outer().currentLocation(); }
			finally { releaseLock(); }
		}
		
		/**
		 * Rejects a null definition, and a selected pivot range with an empty cache, before
		 * anything is applied. A definition that is not a PivotLocation fails the cast. The
		 * resulting range is validated before its API is returned.
		 */
		public PivotTable
		applyPivotRangeDef(PivotRangeDef pl)
		throws XmlParseException
		{
			getLock();
			try
			{
				if (pl == null) throw new 
				PivotError(PivotError.eGeneric);
				PivotRangeImpl r = outer().selectedPivotRange();
				if (r != null && r.isCacheEmpty())
				{
					throw new PivotRangeError(
					PivotRangeError.eInvalidPivotRange);
				}
				r = outer().applyLocation((PivotLocation)pl);
				r.validate();
				return r.getAPI();
			}
			finally
			{
				releaseLock();
			}
		}

		public boolean
		isFieldLabelActive()
		{
			getLock();
			try { return outer().isCellInPivotRange(); }
			finally { releaseLock(); }
		}
		public PivotTable
		getActivePivotRange()
		{
			getLock();
			try
			{
				PivotRangeImpl pr = outer().selectedPivotRange();
				return pr != null ? pr.getAPI() : null;
			}
			finally
			{
				releaseLock();
			}
		}
		/**
		 * These forward to the facade, so every Api method locks and unlocks the same view lock.
		 */
		public void getLock(){ outer().getLock(); }
		public void releaseLock(){ outer().releaseLock(); }
		@Override
		public StringToken getActiveCell()
		throws SheetErrorTypes
		{
			getLock();
			try
			{
				PivotSelection e = outer().activeCellOf(null);
				return e != null ? e.getAPI() : null;
			}
			finally
			{
				releaseLock();
			}
		}
		@Override
		public StringToken
		getActiveCell(StringToken js)
		throws SheetErrorTypes
		{
			getLock();
			try
			{
				PivotSelection sc = PivotSelection.fromAPI(js);
				PivotSelection e = outer().activeCellOf(sc);
				return e != null ? e.getAPI() : null;
			}
			finally
			{
				releaseLock();
			}
		}
		@Override
		public StringToken
		getSelectedRange()
		{
			getLock();
			try
			{
				PivotSelection e = outer().selectedRangeOf(null);
				return e != null ? e.getAPI() : null;
			}
			finally
			{
				releaseLock();
			}
		}
		
		@Override
		public StringToken
		getSelectedRange(StringToken js)
		{
			getLock();
			try
			{
				PivotSelection sc = PivotSelection.fromAPI(js);
				PivotSelection e = outer().selectedRangeOf(sc);
				return e != null ? e.getAPI() : null;
			}
			finally
			{
				releaseLock();
			}
		}

		/**
		 * The updater is created for the range's pivot group. The cache is refreshed before the
		 * updater prepares and applies, so the update works from the refreshed cache.
		 */
		public void
		refresh(PivotTable vf)
		throws XmlParseException
		{
			getLock();
			try
			{
				PivotRangeImpl pr = PivotRangeImpl.fromAPI(vf);
				PivotUpdater df = 
					PivotUpdater.create(pr.getPivotGroup(),
					outer().getView());
				pr.refreshCache();
				df.prepare();
				df.apply();
			}
			finally
			{
				releaseLock();
			}
		}
		
		/**
		 * Has no effect unless the converted selection is controlling; see applySelection.
		 */
		public void
		setSelection(StringToken js)
		throws XmlParseException
		{
			getLock();
			try
			{
				PivotSelection cs = PivotSelection.fromAPI(js);
				outer().applySelection(cs);
			}
			finally
			{
				releaseLock();
			}
		}
	}
}
