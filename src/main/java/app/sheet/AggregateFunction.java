/*
 * Each constant carries a function id; none and custom use the no-argument constructor and get -1.
 */
package app.sheet;

/**
 * Aggregate functions with their function ids.
 */
enum AggregateFunction {
	none,
	average(101),
	count(103),
	countNums(102),
	max(104),
	min(105),
	sum(109),
	stdDev(107),
	var(110),
	custom;

	AggregateFunction() { funcId = -1; }
	AggregateFunction(int id) { funcId = id; }
	int getFuncId() { return funcId; }
	int funcId;
}
