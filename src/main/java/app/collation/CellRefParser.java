/*
 * Parses A1-style cell references and ranges into CellRef2 and CellRange2 targets, producing
 * zero-based column and row indexes. The text is held in input and consumed through the parsePos
 * cursor. parseCol then parseRow each advance the cursor, and callers reject any leftover text.
 * Both fields are reset on every parse, so one instance handles one parse at a time; getHexInt is
 * a separate static helper.
 */
package app.collation;

import app.sheet.CellRange2;
import app.sheet.CellRef2;
import app.sheet.CellRefTarget;

public class CellRefParser {
    int parsePos = 0;
    BiffString input = null;

    public CellRefParser() {
        parsePos = 0;
        input = new BiffString();
    }

    public static Class classForName(String clsName) {
        Class cls = null;
        try {
            cls = Class.forName(clsName);
        } catch (ClassNotFoundException e) {
            // A missing class is printed and null is returned, so callers must check for null.
            e.printStackTrace();
        }
        return cls;
    }

    public final CellRange2 getArea(String szRange) throws CorruptDataException {
        boolean rows, cols;
        parsePos = 0;
        CellRange2 area = new CellRange2();
        input = new BiffString(szRange);

        cols = parseCol(area, 0);
        rows = parseRow(area, 0);
        // With a colon, at least one axis must have parsed, and the second corner repeats only the
        // axes the first one had.
        if (parsePos < input.m_nLength && input.m_chars[parsePos] == ':') {
            if (rows || cols) {
                parsePos++;
                if (cols) {
                    if (!parseCol(area, 1))
                        throw new CorruptDataException();
                } else {
                    // Row-only ranges such as "2:5" span columns 0 to 32767.
                    area.setCols(0, 32767);
                }
                if (rows) {
                    if (!parseRow(area, 1))
                        throw new CorruptDataException();
                } else {
                    // Column-only ranges such as "A:C" span rows 0 to 1073741823.
                    area.setRows(0, 1073741823);
                }
            } else {
                throw new CorruptDataException();
            }
        } else {
            if (rows && cols) {
                // A single cell becomes a one-cell range: "B3" gives columns 1 to 1 and rows 2 to
                // 2.
                area.setRow2(area.getRow1());
                area.setCol2(area.getCol1());
            } else {
                throw new CorruptDataException();
            }
        }
        if (parsePos < input.m_nLength)
            throw new CorruptDataException();
        return area;
    }

    public final CellRef2 getCell(String szRef) throws CorruptDataException {
        CellRef2 ref = new CellRef2();
        input = new BiffString(szRef);
        parsePos = 0;
        if (!parseCol(ref, 0) || !parseRow(ref, 0) || parsePos < input.m_nLength)
            throw new CorruptDataException();
        return ref;
    }

    public boolean getCell(CellRef2 ref, String szRef) throws CorruptDataException {
        if (ref == null)
            ref = new CellRef2();
        input.init(szRef);
        parsePos = 0;
        // Returns false instead of throwing; when ref is null the result goes into a new local
        // CellRef2, so only the boolean reaches the caller.
        if (parseCol(ref, 0) && parseRow(ref, 0) && parsePos >= input.m_nLength)
            return true;
        else
            return false;
    }

    private boolean parseRow(CellRefTarget output, int index) {
        int parsedRow = 0;
        int startPos = parsePos;

        while (parsePos < input.m_nLength) {
            char c = input.m_chars[parsePos];
            if (c == 36) {
                // skip the absolute-reference marker
                parsePos++;
                continue;
            }
            if (c > '9' || c < '0')
                break;
            // Digits build a decimal number, and a '$' is skipped anywhere in the run.
            parsedRow = parsedRow * 10 + (c - 48);
            parsePos++;
        }
        // Text rows are 1-based: "3" stores 2, and no digits stores -1. Success means something
        // was consumed.
        output.setRow(index, parsedRow - 1);
        return parsePos > startPos;
    }

    private boolean parseCol(CellRefTarget output, int index) {
        char c;
        int parsedCol = 0;
        int startPos = parsePos;

        while (parsePos < input.m_nLength) {
            // '$' markers are skipped
            if ((c = input.m_chars[parsePos]) != 36) {
                if (c < 'A' || c > 'Z') {
                    if (c >= 'a' && c <= 'z') {
                        // Letters in either case form a base-26 number with A as 1: "AB" gives
                        // 1*26+2 = 28, stored as index 27.
                        parsedCol = parsedCol * 26 + (c - 97) + 1;
                    } else {
                        break;
                    }
                } else {
                    parsedCol = parsedCol * 26 + (c - 65) + 1;
                }
            }
            parsePos++;
        }
        output.setCol(index, parsedCol - 1);
        // With no letter, the cursor returns to the start, undoing any '$' it skipped, so parseRow
        // sees the same text.
        if (parsedCol == 0)
            parsePos = startPos;
        return parsedCol > 0;
    }

    public static int getHexInt(String szHex) {
        char c;
        BiffString input = new BiffString(szHex);
        int hexValue = 0;
        // Characters that are not hex digits are skipped, not rejected: "0x1F" reads 0, skips x,
        // then adds 1 and F for 31. There is no overflow check, so more than eight digits wrap.
        for (int i = 0; i < input.length(); i++) {
            if ((c = input.charAt(i)) > '9' || c < '0') {
                if (c <= 'F' && c >= 'A') {
                    hexValue = hexValue * 16 + c - 65 + 10;
                    continue;
                }
                if (c <= 'f' && c >= 'a') {
                    hexValue = hexValue * 16 + c - 97 + 10;
                }
                continue;
            }
            hexValue = hexValue * 16 + c - 48;
        }
        return hexValue;
    }

}
