// Stand-in for the chart renderer, which is not rebuilt: called members only.
package chart2;

/** Stand-in for the hit test of a chart view. */
class InvalidNameException extends app.model.HitTarget {

    InvalidNameException(ChartView view, EditableShape controller) {
    }

    @Override
    public boolean hit() {
        return false;
    }
}
