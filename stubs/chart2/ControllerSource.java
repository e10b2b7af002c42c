// Stand-in for the chart renderer, which is not rebuilt: called members only.
package chart2;

/** Stand-in for the source a chart controller asks for its view. */
public class ControllerSource {
}
