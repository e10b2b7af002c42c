/*
 * Sums the chi-square terms (y - yhat)^2 / yhat over value pairs into statistic.
 */
package app.biff;

class ChiSquare extends PairAccumulator {

	double statistic;
	short errorCode;

	@Override
	void init()
	{
		statistic = 0;
		errorCode = 0;
	}

	// Accumulates (y - yhat)^2 / yhat
	@Override
	void enumerate(double y, double yhat)
	{
		// A zero expectation skips the pair, and only the first such pair sets error code 2.
		if (yhat == 0)
		{
			if (errorCode == 0)
				errorCode = 2;
		}
		else
		{
			double dZ = (y - yhat);
			statistic += dZ * dZ / yhat;
		}
	}

	@Override
	void finish(FormulaResult dd)
	{

	}
}
