/*
 * Collects pivot ranges, each once: bind takes a single range, and prepare takes every range of
 * the group. apply then lays them out in the order they were taken and has the view draw its
 * selection again. The updater keeps its list, so calling apply again lays the same ranges out
 * again.
 */
package app.pivot;

import app.collation.ObjectList;
import app.collation.XmlParseException;
import app.sheet.ShapeOwner;

/**
 * Brings the pivot ranges a view shows up to date after the view created, changed or refreshed
 * one: the bound ranges, and with prepare every range of the book's pivot group, are laid out and
 * the view's selection is drawn again.
 */
public final class PivotUpdater
{
	private final PivotCacheManager group;
	private final ShapeOwner view;
	/**
	 * Distinct ranges in the order they were bound.
	 */
	private final ObjectList ranges = new ObjectList (PivotRangeImpl.class);

	private PivotUpdater (PivotCacheManager group, ShapeOwner view)
	{
		this.group = group;
		this.view = view;
	}

	/**
	 * group is the pivot group whose ranges prepare takes, or null when only bound ranges are
	 * updated.
	 */
	public static PivotUpdater create (PivotCacheManager group, ShapeOwner view)
	{
		return new PivotUpdater (group, view);
	}

	public void bind (PivotRangeImpl range)
	{
		// Duplicates are skipped, so a range bound and then taken again by prepare is laid out
		// only once.
		if (range != null && ranges.find (range) < 0)
			ranges.add (range);
	}

	/**
	 * Takes every pivot range of the group, as a refresh of their cache may change them all.
	 */
	public void prepare ()
	{
		// Without a group, only the ranges bound by hand are updated.
		if (group == null)
			return;
		ObjectList all = new ObjectList (PivotRangeImpl.class);
		group.getPivotRanges (all);
		for (int i = 0; i < all.getSize (); ++i)
			bind ((PivotRangeImpl) all.getObject (i));
	}

	/**
	 * Lays out the ranges taken, then has the view draw its selection again.
	 */
	public void apply () throws XmlParseException
	{
		// If a layout throws, the ranges after it are not laid out and the selection is not drawn
		// again.
		for (int i = 0; i < ranges.getSize (); ++i)
			((PivotRangeImpl) ranges.getObject (i)).validate ();
		if (view != null)
			view.invalidateSelection ();
	}
} // PivotUpdater
