package chart2;

/**
 * Marks the objects that give access to a chart: the model API and the shape handle over a chart
 * object.
 */
public interface ChartApi {
}
