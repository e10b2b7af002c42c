// Stand-in for the chart renderer, which is not rebuilt: called members only.
package chart2;

/** Stand-in for the renderer of a series that places its points. */
class BookSink {

    PointPosition getPosition(int index) {
        return new PointPosition();
    }
}
