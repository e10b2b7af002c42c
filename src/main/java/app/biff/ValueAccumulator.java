package app.biff;

/**
 * Receives the numbers of a function's arguments from ArgumentIterator.forEachValue, then
 * writes its result.
 */
abstract class ValueAccumulator
{
    /**
     * An abstract callback in three steps: init, then enumerate once per number, then finish into
     * the result.
     */
    abstract void init();

    abstract void enumerate(double dValue);

    abstract void finish(FormulaResult IE);
}
