/*
 * Gathers the numeric values of a function's arguments into a one-row array owned by the first
 * result slot, growing the array as values arrive. Error arguments and error cells record the
 * first error code met, and a direct argument that is neither number nor error records error 3.
 * finish then either reports that error or finalizes the array.
 */
package app.biff;

import app.collation.CellMatrix;
import app.collation.CellValue;
import app.collation.EngineContext;

class ValueCollector extends ArgumentAccumulator {

	int count;
	int capacity;

	FormulaResult result;
	CellMatrix cells;
	short errorCode;

	public void evaluate(ArgumentIterator iToken, FormulaResult[] results, int iCurrent, int nParms)
	{
		result = results[iCurrent++];

		result.checkArrayRange();

		cells = result.m_rwArray;

		if (cells == null)
			cells = result.makeRWArrayWithoutSetting();

		capacity = cells.getAllocedColLength(0);

		// iCurrent was advanced past the result slot, so iCurrent-1 passes the original index to
		// the iterator.
		iToken.forEachArgument(this, nParms, iCurrent-1, true);
	}  

	@Override
	void init()
	{
		count = 0;
		errorCode = 0;
	}

	@Override
	void enumerate(ArgumentIterator iToken, FormulaResult xArg)
	{
		if (xArg.isNumber())
		{
			appendValue(xArg.m_nNumber);
		}
		else if (xArg.isError())
		{
			if (errorCode == 0)
			{
				errorCode = (short) xArg.m_nNumber;
			}
		}
		else
		{
			if (errorCode == 0)
				errorCode = 3;
		}
	}

	@Override
	void enumerate(EngineContext dc, CellValue cell)
	{
		if (cell.isNumber())
		{
			appendValue(cell.m_nNumber);
		}
		else if (cell.isError())
		{
			if (errorCode == 0)
			{
				errorCode = (short) cell.m_nNumber;
			}
		}
	}

	void appendValue(double value)
	{
		count++;

		// grow by about an eighth, at most 1024 cells at a time
		if (count > capacity)
		{
			// Example: with capacity 8, the ninth value grows it to 9 * 2 = 18; at count 10000 the
			// step is capped, giving 11024 instead of 11250.
			int ncapacity = 9 * ((count + 7) / 8);

			if (ncapacity - count > 1024)
				ncapacity = count + 1024;

			cells.setSize(1, ncapacity);
		}

		// The logical length follows count exactly, while the allocated capacity may run ahead of
		// it.
		cells.fastSetSize(1, count);

		CellValue cell = cells.getValue(0, count-1);
		cell.setValue(value);
	}

	@Override
	void finish(FormulaResult IE)
	{
		if (errorCode != 0)
		{
			IE.setError(errorCode);
			return;
		}

		result.makeRWArray();
	}
}
