/*
 * Sums values, each divided by successive powers of 1 + dBase.
 */
package app.biff;

final class PowerSum extends ValueAccumulator {

	double base;
	double power;
	double total;
	boolean outputEnabled = true;

	double computeSum(ArgumentIterator iToken, FormulaResult[] results, int iCurrent, int nParms, double dBase)
	{
		// With the flag off, finish leaves IE untouched, so computeSum can return the total
		// itself; the flag is restored afterwards.
		outputEnabled = false;
		base = 1 + dBase;

		iToken.forEachValue(this, nParms, iCurrent );

		double result = total;
		outputEnabled = true;

		return result;
	}

	@Override
	void init()
	{
		power = base;
		total = 0.0;
	}

	@Override
	void enumerate(double dValue)
	{
		// Example: base 1.1 with values 110 and 121 gives 110/1.1 + 121/1.21 = 200.
		total += dValue / power;	
		power *= base;
	}

	@Override
	void finish(FormulaResult IE)
	{
		if (outputEnabled)
		{
			IE.setValue(total);
		}
	}

}
