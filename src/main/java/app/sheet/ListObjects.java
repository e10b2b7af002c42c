/*
 * Create builds each table and appends it, get reads one by its position from 0, and getNameMaps
 * copies the names out so that the book's name lookups can be built.
 */
package app.sheet;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The tables (list objects) of one sheet, in the order they were made. The book's TableManager
 * is built from the names and tables of every sheet's list.
 */
public class ListObjects
{
    private final Worksheet sheet;
    private final ArrayList tables = new ArrayList();

    public ListObjects(Worksheet sheet)
    {
        this.sheet = sheet;
    }

    /**
     * Makes a table over the range and adds it. A range that names no sheet is taken on this
     * sheet. The table's index is its position counted from 1 until the caller sets the id read
     * from the file.
     */
    public Table Create(String name, CellRange range)
    {
        CellRange location = range;
        // A range without a sheet is rebuilt with the same corners on this sheet, so every stored
        // table names its sheet.
        if (location.getSheet1() == null)
            location = new CellRange(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), (NamedSheet) sheet);
        // With two tables already made, the new one gets index 3.
        Table table = new Table(name, location, tables.size() + 1);
        tables.add(table);
        return table;
    }

    public int getSize()
    {
        return tables.size();
    }

    public Table get(int index)
    {
        return (Table) tables.get(index);
    }

    /**
     * Adds the name of each table to names and maps it to the table in namesMap.
     */
    public void getNameMaps(ArrayList names, HashMap namesMap)
    {
        for (int i = 0; i < tables.size(); i++) {
            Table table = (Table) tables.get(i);
            names.add(table.getName());
            // A duplicate name appears twice in names, while namesMap keeps only the later table,
            // because put replaces the earlier mapping.
            namesMap.put(table.getName(), table);
        }
    }
}
