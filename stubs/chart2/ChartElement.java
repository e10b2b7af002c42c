// Stand-in for the chart renderer, which is not rebuilt: called members only.
package chart2;

/** Stand-in for a drawn element of a chart view. */
public class ChartElement {
}
