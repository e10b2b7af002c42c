package app.pivot;

import app.collation.AbstractFilterRecord;
import app.collation.ApiBase;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.util.Iterators;

import java.util.Iterator;

public class RuleList extends AbstractFilterRecord
{
	private final FormatRule.Array rules;

	protected RuleList ()
	{
		rules = new FormatRule.Array ();
	}

	/**
	 * Deletes every older rule the new one supersedes, scanning from the end so a deletion never
	 * shifts an unvisited index. The new rule is then appended last, where the backward lookups
	 * find it first.
	 */
	protected void addSuperseding (FormatRule ns)
	{
		int n;

		// Remove any rules superseded by the new one.
		for (n = rules.getSize ();
			--n >= 0; )
			if (ns.supersedes (rules.get (n))) rules.delete (n, 1);

		// Add the current instance.
		rules.add (ns);
	}

	@Override
	public void clear ()
	{
		super.clear ();
		rules.clear ();
	}

	// Remove all completed rules.
	void removeCompleted ()
	{
		int n = size ();
		// Runs backward for the same reason as addSuperseding: a deletion only shifts indices
		// already visited.
		while (--n >= 0)
			if (get (n).isCompleted ()) rules.delete (n, 1);
	}

	// Return the number of items in this instance.
	int size ()
	{
		return rules.getSize ();
	}

	// Return the rule at index.
	FormatRule get (int index)
	{
		return rules.get (index);
	}

	// The format rules of a pivot range, in the order they apply.
	protected int getRuleCount ()
	{
		return size ();
	}

	protected FormatRule getRule (int index)
	{
		return get (index);
	}

	protected void addRule (FormatRule rule)
	{
		rules.add (rule);
	}

	/**
	 * After the layout changed: the rules drop the items that are gone, and rules left picking
	 * nothing are removed.
	 */
	protected void reset ()
	{
		finishAll ();
		removeCompleted ();
	}

	@Override
	protected ContextInstance sharedNewInstance (CopyContext context)
	{
		return new RuleList ();
	}

	void removeItem (final FormatRule item)
	{
		int n;
		// Compares by identity and removes at most one entry, the last occurrence.
		for (n = rules.getSize ();
			--n >= 0; )
			if (rules.get (n) == item)
			{
				rules.delete (n, 1);
				break;
			}
	}

	@Override
	protected void sharedCopy (CopyTarget other, CopyContext context)
	{
		RuleList source = (RuleList) other;
		rules.copy (source.rules, context);
	}

	final class LastRelevantEvaluator extends ApiBase
	{
		private PivotRangeImpl filter;

		// Return the last rule matching (index, which), or null.
		FormatRule findLast (int index, int which)
		{
			// Searches newest first, so the most recently added matching rule wins.
			int n = RuleList.this.size ();
			while (--n >= 0)
			{
				FormatRule ns = RuleList.this.get (n);
				if (ns.matches (filter, index, which)) return ns;
			}
			return null;
		}

		// Return the last rule covering item.
		FormatRule findLastMatch (final FormatRule item)
		{
			int n = RuleList.this.size ();
			while (--n >= 0)
			{
				FormatRule ns = RuleList.this.get (n);
				if (ns.covers (item)) return ns;
			}
			return null;
		}

		// Return whether any rule applies to the given record.
		boolean hasMatch (AxisFieldList zs, LineItem.Record record,
			int i)
		{
			int n;
			// Stops at the first rule that applies; an empty list gives false.
			for (n = 0;
				n < RuleList.this.size () && !RuleList.this.get (n).appliesToRecord (zs, record, i); ++n)
				;
			return n != RuleList.this.size ();
		}

		/**
		 * The rule that gives the value of what rule picks: the last rule covering it, or null.
		 */
		FormatRule evaluate (FormatRule rule)
		{
			FormatRule found = findLastMatch (rule);
			if (found != null)
				found.validate ();
			return found;
		}

		LastRelevantEvaluator (PivotRangeImpl filter)
		{
			this.filter = filter;
		}
	}

	// Replace the last rule covering action with action;
	// otherwise, do nothing.
	protected void replace (FormatRule action) throws PivotException
	{
		// Only the last covering rule is replaced, in place, so order and size stay the same.
		for (int i = size () - 1;
			i >= 0; --i)
			if (get (i).covers (action))
			{
				rules.setObject (i, action);
				break;
			}
	}

	// Remove all rules that apply to the given field and item.
	protected void removeMatching (AbstractPivotField e
		, AbstractItem iView)
	{
		int n;
		for (n = size ();
			--n >= 0; )
			if (get (n).appliesTo (e, iView)) rules.delete (n, 1);
	}

	// Return an iterator over all rules for field.
	protected Iterator iterator (final AbstractPivotField field)
	{
		return Iterators.select (rules.iterator (), new Iterators.Selector ()
		{
			// Return whether object matches field.
			public boolean select (Object _ns)
			{
				try
				{
					// A rule whose getField throws is treated as not belonging to the field.
					return ((FormatRule) _ns).getField () == field;
				}
				catch (Exception ex)
				{
					return false;
				}
			}
		});
	}

	// Move an element currently at index n to the index m.
	protected void moveItem (int n, int m)
	{
		// The element is read before the move and stored at m afterwards.
		FormatRule ns = rules.get (n);
		rules.move (m, n, 1);
		rules.setObject (m, ns);
	}

	// Finish all active rules.
	protected void finishAll ()
	{
		for (int i = size ();
			--i >= 0; ) get (i).finish ();
	}
} // RuleList
