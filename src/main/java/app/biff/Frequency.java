/*
 * Counts how many data values fall into each bin and returns binCount + 1 counts, the last for
 * values above every bin. evaluate reads the bin bounds, reuses their array as scratch rows, sorts
 * a copy of the bounds and then enumerates the data. enumerate adds each value to the first sorted
 * bin it does not exceed, and finish maps those counts back to the order in which the bins were
 * given.
 */
package app.biff;

import app.collation.CellValue;

class Frequency extends ValueAccumulator {

	int count;
	int binCount;

	FormulaResult binsResult;
	FormulaResult dataResult;

	CellValue[] counts;
	CellValue[] bins;
	CellValue[] sortedBins;
	CellValue[] results;

	ArgumentEvaluator evaluator = new ArgumentEvaluator();

	public void evaluate(ArgumentIterator iToken, FormulaResult[] arguments, int iCurrent)
	{
		dataResult = arguments[iCurrent];

		binsResult = arguments[iCurrent + 1];
		binsResult.checkArrayRange();
		evaluator.evaluate(iToken, arguments, iCurrent + 1, 1);

		binCount =  binsResult.m_rwArray.getColCount();

		if (binCount > 0)
		{
			binsResult.m_rwArray.setSize(4, binCount+1);		
			binsResult.m_rwArray.setSize(2, binCount+1);

			// row 0: counts, row 1: sorted bins, row 2: bins in given order, row 3: counts in given order
			counts = binsResult.m_rwArray.getRow(0);
			sortedBins = binsResult.m_rwArray.getRow(1);
			bins   = binsResult.m_rwArray.getRow(2);
			results = binsResult.m_rwArray.getRow(3);

			// Row 0 holds the bounds as read, so they are copied into rows 1 and 2 before row 0 is
			// cleared for counting.
			for (int i = 0; i < binCount; i++)
			{
				sortedBins[i].m_nNumber = counts[i].m_nNumber;
				bins[i].m_nNumber = counts[i].m_nNumber;
				counts[i].m_nNumber = 0;
				results[i].m_nNumber = 0;
			}

			counts[binCount].m_nNumber = 0;
			results[binCount].m_nNumber = 0;

			// sort the copy of the bins
			FormulaPosition.sort( binsResult.m_rwArray.getRow(1), binCount, false);

			iToken.forEachValue(this,1, iCurrent);
		}
	}


	@Override
	void init()
	{
		count = 0;
	}

	@Override
	void enumerate(double dZ)
	{
		count++;

		int i=0;

		for (; i < binCount; i++)
		{
			// Example: with sorted bins {1, 5}, the value 3 lands in slot 1, and 7 passes both
			// bins and lands in slot 2.
			if (dZ <= sortedBins[i].m_nNumber)
			{
				counts[i].m_nNumber += 1;
				break;
			}
		}

		// values above the highest bin go into the extra slot
		if (i == binCount)
		{
			counts[i].m_nNumber += 1;
		}
	}

	@Override
	void finish(FormulaResult IE)
	{
		if ( !IE.isError())
		{
			// No data values at all gives error 6 rather than a column of zeros.
			if (count <= 0)
			{
				IE.setError((short) 6);
				return;
			}

			CellValue values[] = results;

			// map counts of the sorted bins back to the original bin order
			for (int i = 0; i < binCount; i++)
			{
				if (counts[i].m_nNumber <= 0)
					continue;

				double dVal = sortedBins[i].m_nNumber;

				// With duplicate bounds, every matching value goes to the first sorted duplicate,
				// and its count is written only to the first equal bound in the given order, so
				// later duplicates stay 0.
				for (int j=0; j < binCount; j++)
				{
					if (bins[j].m_nNumber == dVal)
					{
						values[j].m_nNumber = counts[i].m_nNumber;
						break;
					}
				}
			}

			values[binCount].m_nNumber = counts[binCount].m_nNumber;

			// The result holds binCount + 1 values, copied from the results row in the given bin
			// order.
			IE.makeRWArray(binCount + 1, 1);
			for (int i = 0; i <= binCount; i++)
				IE.m_rwArray.getValue(i,0).setValue( values[i].m_nNumber );
		}
	}
}
