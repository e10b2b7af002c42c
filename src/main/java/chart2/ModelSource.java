/*
 * The contract a chart model relies on from its holder. The model reads plotted data through
 * getDataSource and book resources through the palette, font and format methods. It calls modified
 * after any change, so the holder can mark the chart as changed.
 */
package chart2;

import app.collation.EngineContext;
import app.collation.ValueFormat;
import app.drawing.Font;
import app.drawing.Palette;

/**
 * What a chart model needs from the object that holds it: the data, the palette and default
 * font of the book, shared fonts and number formats, and the chart's data options.
 */
public interface ModelSource {

	PaletteHolder getDataSource();

	void setDataSource(PaletteHolder source);

	Palette getPalette();

	Font getDefaultFont();

	Font makeFont(Font font);

	ValueFormat makeValueFormat(ValueFormat format);

	/** The number format texts have until they are given one: the book's General format. */
	ValueFormat getDefaultValueFormat();

	EngineContext getGroup();

	boolean isChartSheet();

	boolean isPlotVisibleValuesOnly();

	void setPlotVisibleValuesOnly(boolean flag);

	/** Tells the holder the chart has changed. */
	void modified();
}
