/*
 * Callers run init, then enumerate once for each x,y pair, then finish to write the result.
 */
package app.biff;

/**
 * Receives the numbers of two arguments in pairs, such as the x and y values of a regression,
 * then writes its result.
 */
abstract class PairAccumulator
{
    abstract void init();

    abstract void enumerate(double x, double y);

    abstract void finish(FormulaResult IE);
}
