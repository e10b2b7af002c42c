/*
 * Turns the sums gathered by the base accumulator into the standard error of y predicted from x by
 * least squares.
 */
package app.biff;

class Steyx extends FunctionAccumulator
{
	// standard error of the predicted y for each x
 @Override
 void finish(FormulaResult IE)
	{
		if (!IE.isError())
		{			
			// Two or fewer points give error 2, since count * (count - 2) would not be positive.
			if (count <= 2)
			{
				IE.setError((short) 2);
				return;
			}

			double numer = count * sumXY - sumX * sumY;
			double quotient = sumXX * count - sumX * sumX;
			// This is (nΣxy − ΣxΣy)² / (nΣx² − (Σx)²), which is taken off nΣy² − (Σy)² to leave
			// the residual part.
			double dMeanX = numer * numer / quotient;

			numer = count * sumYY - sumY * sumY - dMeanX;
			quotient = count * (count  - 2);

			double vResult = 1.0 / quotient * numer;

			IE.setValue(Math.sqrt(vResult));

		}
	}  
}
