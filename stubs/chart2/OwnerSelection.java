// Stand-in for the chart renderer, which is not rebuilt: called members only.
package chart2;

/** Stand-in for the selection that owns the selection of a point. */
class OwnerSelection extends SelectionMarker {

    OwnerSelection(ChartPainter painter) {
        super(painter);
    }
}
