/*
 * Declares the full property surface of a cell style as getter and setter pairs: value format text
 * and type, alignment and orientation, border line, font, and fill pattern. Several setters
 * declare XmlParseException. isUsed, isUndefined and setUndefined track per-property state through
 * a short selector. getGroup exposes the EngineContext, the type whose lock CellNumberFormat takes
 * around format parsing.
 */
package app.collation;

import app.drawing.ColorValue;

public interface CellStyle {

    //// Methods follow

    // CellStyle interface

    void init();

    EngineContext getGroup();

    //
    // formatting
    //


    String getValueFormat();

    String getValueFormatLocal();

    /**
     * Takes the format as text, with a separate Local variant, as CellFormat does for custom
     * formats; either one may raise XmlParseException.
     */
    void setValueFormat(String format) throws XmlParseException;

    void setValueFormatLocal(String format) throws XmlParseException;

    short getValueFormatType();

    CellValue getValueFormatSampleValue();


    //
    // alignment
    //


    short getHorizontalAlignment();

    void setHorizontalAlignment(short alignment) throws XmlParseException;

    short getVerticalAlignment();

    void setVerticalAlignment(short alignment) throws XmlParseException;

    short getReadingOrder();

    void setReadingOrder(short readingOrder) throws XmlParseException;

    short getOrientation();

    void setOrientation(short orientation) throws XmlParseException;

    boolean isWordWrap();

    void setWordWrap(boolean wordWrap);


    //
    // line
    //


    boolean isLineAuto();

    void setLineAuto(boolean autoColor);

    /**
     * Each color comes in a direct form and an index form, both typed ColorValue, for line, font
     * and pattern colors alike.
     */
    ColorValue getLineColor();

    void setLineColor(ColorValue color);

    ColorValue getLineColorIndex();

    void setLineColorIndex(ColorValue colorIndex);

    short getLineStyle();

    void setLineStyle(short style) throws XmlParseException;

    int getLineWeight();

    void setLineWeight(int weight) throws XmlParseException;


    //
    // font
    //


    String getFontName();

    void setFontName(String name);

    int getFontSize();

    void setFontSize(int size) throws XmlParseException;

    /**
     * Font size is offered both as an int and as a double in points, and the setter for each can
     * raise XmlParseException.
     */
    double getFontSizeInPoints();

    void setFontSizeInPoints(double size) throws XmlParseException;

    boolean isFontBold();

    void setFontBold(boolean bold);

    boolean isFontItalic();

    void setFontItalic(boolean italic);

    boolean isFontUnderline();

    void setFontUnderline(boolean underline);

    boolean isFontSuperscript();

    void setFontSuperscript(boolean superscript);

    boolean isFontSubscript();

    void setFontSubscript(boolean subscript);

    boolean isFontStrikeout();

    void setFontStrikeout(boolean strikeout);

    ColorValue getFontColor();

    void setFontColor(ColorValue color);

    ColorValue getFontColorIndex();

    void setFontColorIndex(ColorValue colorIndex);

    boolean isFontOutline();

    void setFontOutline(boolean outline);

    boolean isFontShadow();

    void setFontShadow(boolean shadow);


    //
    // pattern
    //


    String getPatternURL();

    void setPatternURL(String url);


    boolean isPatternAuto();

    void setPatternAuto(boolean autoColor);

    ColorValue getPatternBG();

    void setPatternBG(ColorValue colorBG);

    ColorValue getPatternBGIndex();

    void setPatternBGIndex(ColorValue colorBGIndex);

    ColorValue getPatternFG();

    void setPatternFG(ColorValue colorFG);

    ColorValue getPatternFGIndex();

    void setPatternFGIndex(ColorValue colorFGIndex);

    short getPattern();

    void setPattern(short pattern);


    /**
     * These three take a short selector naming a property and declare XmlParseException.
     */
    boolean isUsed(short which)
            throws XmlParseException;

    boolean isUndefined(short which)
            throws XmlParseException;

    void setUndefined(short which, boolean undef)
            throws XmlParseException;

    boolean isUndefinedAlwaysAllowed();

    void useAllFormats();

}
