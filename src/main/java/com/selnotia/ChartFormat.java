/*
 * Wraps one chart model format object and forwards data label settings to its dataLabel(), mapping
 * public label codes to model flags on the way.
 */
package com.selnotia;

import chart2.BookViewInfo;

/**
 * The format of chart elements as the public API hands it out: the fill, line, font, marker and
 * data label settings of an element, or the settings several elements share.
 */
public class ChartFormat
{
    private final BookViewInfo format;

    ChartFormat(BookViewInfo format)
    {
        this.format = format;
    }

    /**
     * Sets what data labels show: 0 nothing, 1 the value, 2 the percentage, 3 the category,
     * 4 the category and percentage, 5 the bubble size.
     */
    public void setDataLabelType(short type)
    {
        // Maps type to the flag value that setType takes. Type 4 maps to 10, which is the category
        // flag 2 combined with the percentage flag 8. Any type outside 0..5 clears the labels with
        // 0.
        final short[] flags = { 0, 4, 8, 2, 10, 16 };
        format.dataLabel().setType(type >= 0 && type < flags.length ? flags[type] : 0);
    }

    /**
     * Whether data labels take the number format of the data.
     */
    public void setLinkedToDataSource(boolean linked)
    {
        format.dataLabel().setLinked(linked);
    }

    /**
     * The number format code of data labels, such as "0%".
     */
    public void setCustomFormat(String code)
    {
        format.dataLabel().setNumberFormat(code);
    }

    /**
     * The format object of the chart model behind this one.
     */
    BookViewInfo getFormatImpl()
    {
        // Package-private, so only code in this package can reach the model object behind the
        // public wrapper.
        return format;
    }
}
