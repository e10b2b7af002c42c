// Stand-in for the chart renderer, which is not rebuilt: called members only.
package chart2;

import java.awt.print.PrinterJob;

import app.drawing.DrawingModel;
import app.model.ChartHost;

/**
 * Stand-in for the view of a chart. It keeps no selection, so the API calls that act on the
 * current selection report an invalid selection.
 */
public class ChartView {
    private final ChartImpl model;
    private final SelectionInfo selectionInfo = new SelectionInfo();

    public ChartView(ChartImpl model, ChartHost host) {
        this.model = model;
    }

    public void setViewSource(ViewSource source) {
    }

    public void setController(EditableShape controller) {
    }

    public SelectionInfo getSelectionInfo() {
        return selectionInfo;
    }

    public DrawingModel getDrawingModel() {
        return model.m_drawing;
    }

    /**
     * Prints the chart on the printer job, with its dialog unless suppress is set. Stand-in: the
     * chart renderer is not rebuilt, so nothing is printed.
     */
    public void print(boolean suppress, PrinterJob printerJob) {
    }
}
