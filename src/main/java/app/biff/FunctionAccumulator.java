/*
 * Keeps the running count and sums that enumerate adds each x, y pair into; init must run before a
 * new series, or the sums carry over from the last one.
 */
package app.biff;

/**
 * Sums of pairs of numbers for the regression and covariance functions: the count and the sums
 * of x, y, xy, xx and yy. Subclasses compute their result from the sums.
 */
abstract class FunctionAccumulator extends PairAccumulator
{
    int count;
    double sumX;
    double sumY;
    double sumXY;
    double sumXX;
    double sumYY;

    @Override
    void init()
    {
        count = 0;
        sumX = 0;
        sumY = 0;
        sumXY = 0;
        sumXX = 0;
        sumYY = 0;
    }

    @Override
    void enumerate(double x, double y)
    {
        count++;
        sumX += x;
        sumY += y;
        sumXY += x * y;
        sumXX += x * x;
        sumYY += y * y;
    }
}
