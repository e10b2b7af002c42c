/*
 * Gathers the fill, line, font, marker and data label formats that the format API edits for chart
 * elements. All are owned by this object and use the chart's palette. Each part tracks which
 * properties are defined: readers merge several elements into one format by undefining what
 * differs, and writers apply only what is defined. The constructor creates every part before
 * initialising any of them.
 */
package chart2;

import java.util.ArrayList;

import app.collation.ErrorCode;
import app.collation.PropertyHolder;
import app.drawing.FillFormat;
import app.drawing.FontFormat;
import app.drawing.FormatBase;
import app.drawing.FormatOwner;
import app.drawing.Palette;

/**
 * The format of chart elements as the format API reads and writes it: fill, line, font, marker
 * and data label settings, each keeping which properties are defined. Reading the format of
 * several elements leaves defined only what they share; writing applies only what is defined.
 */
public class BookViewInfo implements FormatOwner {
    private final ChartImpl chart;
    private final FillFormat fill;
    private final LineFormat line;
    private final FontFormat font;
    private final MarkerPart marker;
    private final DataLabelPart dataLabel;

    /** The data label styles of the elements read into this format. */
    public final LabelStyles labelStyles = new LabelStyles();

    public BookViewInfo(ChartImpl chart) {
        this.chart = chart;
        fill = new FillFormat(this);
        line = new LineFormat(this);
        font = new FontFormat(this);
        marker = new MarkerPart(this);
        dataLabel = new DataLabelPart(this);
        fill.init();
        line.init();
        font.init();
        marker.init();
        dataLabel.init();
    }

    public Palette getPalette() {
        return chart != null ? chart.getPalette() : null;
    }

    public FillFormat fill() {
        return fill;
    }

    public LineFormat line() {
        return line;
    }

    public FontFormat font() {
        return font;
    }

    public MarkerPart marker() {
        return marker;
    }

    public DataLabelPart dataLabel() {
        return dataLabel;
    }

    /**
     * Turns the colours that are RGB values into palette indexes before the format is applied.
     */
    public void values2Indexes() {
        fill.values2Indexes();
        line.getColor();
        // Fill and line colours are converted every time; the font colour index is asked for only
        // when the font colour is defined.
        if (font.isDefineProp(FontFormat.eColor))
            font.getColorIndex();
    }

    /**
     * The data label styles read into a format. Each style added is merged into the data label
     * settings: a setting stays defined while every style has the same value.
     */
    public class LabelStyles {
        /**
         * Kept in the order added; only its emptiness is read here, to tell the first style from
         * later ones.
         */
        private final ArrayList<DataLabelStyle> styles = new ArrayList<DataLabelStyle>();

        public void add(DataLabelStyle style) throws ErrorCode {
            // A null style throws before anything is merged.
            if (style == null)
                throw new ErrorCode();
            // The first style defines type and position outright.
            if (styles.isEmpty()) {
                dataLabel.setType(style.m_sType);
                dataLabel.setPosition(style.m_sPosition);
            }
            else {
                // A later style that differs undefines the setting but leaves the first value
                // stored. Nothing here defines it again, so types 1, 3, 1 end up undefined.
                if (dataLabel.getType() != style.m_sType)
                    dataLabel.setDefineProp(DataLabelPart.eType, false);
                if (dataLabel.getPosition() != style.m_sPosition)
                    dataLabel.setDefineProp(DataLabelPart.ePosition, false);
            }
            styles.add(style);
        }
    }

    /**
     * The base of the marker and data label parts, whose properties are numbered together.
     */
    public abstract static class Part extends FormatBase {
        Part(FormatOwner owner) {
            super(owner);
        }

        @Override
        public void validateProperty(PropertyHolder.EProperty p) throws ErrorCode {
            // Keys from other property holders are rejected with ErrorCode, so only marker and
            // data label keys pass.
            if (!(p instanceof EProperty))
                throw new ErrorCode();
        }
    }

    /**
     * The keys of the marker and data label properties, numbered apart from other holders.
     */
    public static final class EProperty extends PropertyHolder.EProperty {
        /**
         * A single counter shared by every EProperty, so marker and data label keys get distinct
         * numbers in the order getNextPosition is called.
         */
        private static int nextIndex = 0;

        @Override
        public int getNextPosition() {
            return nextIndex++;
        }
    }

    /**
     * The marker settings of a format: style, size, and foreground and background palette
     * indexes, or automatic.
     */
    public static class MarkerPart extends Part {
        public static final EProperty eAuto = new EProperty();
        public static final EProperty eStyle = new EProperty();
        public static final EProperty eSize = new EProperty();
        public static final EProperty eForeground = new EProperty();
        public static final EProperty eBackground = new EProperty();

        private boolean auto;
        private short style;
        private int size;
        private int foreground;
        private int background;

        MarkerPart(FormatOwner owner) {
            super(owner);
        }

        @Override
        public void init() {
            super.init();
            auto = true;
            style = 0;
            size = 5;
            foreground = -1;
            background = -1;
        }

        public boolean isAuto() {
            return auto;
        }

        public void setAuto(boolean value) {
            // Every setter marks its key defined even when the value is unchanged, so a writer
            // applies it.
            auto = value;
            setDefineProp(eAuto, true);
        }

        public short getStyle() {
            return style;
        }

        public void setStyle(short value) {
            style = value;
            setDefineProp(eStyle, true);
        }

        public int getSize() {
            return size;
        }

        public void setSize(int value) {
            size = value;
            setDefineProp(eSize, true);
        }

        public int getForeground() {
            return foreground;
        }

        public void setForeground(int value) {
            foreground = value;
            setDefineProp(eForeground, true);
        }

        public int getBackground() {
            return background;
        }

        public void setBackground(int value) {
            background = value;
            setDefineProp(eBackground, true);
        }
    }

    /**
     * The data label settings of a format: show flags and position.
     */
    public static class DataLabelPart extends Part {
        public static final EProperty eType = new EProperty();
        public static final EProperty ePosition = new EProperty();
        public static final EProperty eLinked = new EProperty();
        public static final EProperty eNumberFormat = new EProperty();

        private short type;
        private short position;
        private boolean linked = true;
        private String numberFormat;

        DataLabelPart(FormatOwner owner) {
            super(owner);
        }

        @Override
        public void init() {
            // As in MarkerPart, values are reset through the fields without marking any key
            // defined.
            super.init();
            type = 0;
            position = 0;
            linked = true;
            numberFormat = null;
        }

        /** Whether the labels take the number format of the data. */
        public boolean isLinked() {
            return linked;
        }

        public void setLinked(boolean value) {
            linked = value;
            setDefineProp(eLinked, true);
        }

        /** The number format code of the labels, such as "0%". */
        public String getNumberFormat() {
            return numberFormat;
        }

        /**
         * A null code is stored as given and still marks the key defined.
         */
        public void setNumberFormat(String code) {
            numberFormat = code;
            setDefineProp(eNumberFormat, true);
        }

        public short getType() {
            return type;
        }

        public void setType(short value) {
            type = value;
            setDefineProp(eType, true);
        }

        public short getPosition() {
            return position;
        }

        public void setPosition(short value) {
            position = value;
            setDefineProp(ePosition, true);
        }
    }
}
