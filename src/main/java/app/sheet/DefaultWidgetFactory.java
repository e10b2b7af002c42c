/*
 * Provides a widget factory in which each lookup and creation method ignores its arguments and
 * returns null, so it never produces a shape adapter, chart view listener, in-cell or edit-bar
 * text area, image adapter or combo-box popup. Callers that use it must cope with null results.
 */
package app.sheet;

import app.base.EditContext;
import app.base.WidgetFactoryBase;
import app.charts.ChartViewListener;
import app.drawing.EdgeRect;
import app.edit.InCellTextArea;
import app.shapes.Shape;

import java.nio.ByteBuffer;

public class DefaultWidgetFactory extends WidgetFactoryBase implements WidgetFactory {

    public app.shapes.ShapeAdapter getShapeAdapter(Shape shape, EdgeRect r) {
        return null;
    }

    public ChartViewListener getChartViewListener() {
        return null;
    }

    public InCellTextArea createInCellTextArea(ShapeOwner cellTextAreaOwner, EditContext rgOI, int eventFromChar, boolean rt) {
        return null;
    }

    public EditBarTextArea createEditBarTextArea(HitTestOwner editBarTextAreaOwner) {
        return null;
    }

    public com.selnotia.ImageAdapter createImageAdapter(ByteBuffer picdata, app.objects.SheetObject sheetObject) {
        return null;
    }

    public DropDownList createComboBoxPopup(ControlHost.View cbview) {
        return null;
    }


}
