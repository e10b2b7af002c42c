/*
 * Wraps a chart object: the constructor hands it to the base class and keeps it, and both getters
 * return that same object.
 */
package app.sheet;

import chart2.ChartApi;

public class ChartWrapper extends ChartWrapperBase implements ChartApi
{
	private ChartObject chart;

	public ChartWrapper (ChartObject co)
	{
		super (co);
		chart = co;
	}
	
	public ChartObject getFcChart ()
	{
		return chart;
	}
	
	public ChartObject getFcChartImpl ()
	{
		return chart;
	}
}
