/*
 * Represents a table reference token that names a table by index, with column and item specifiers,
 * alongside the cell area it inherits from the area token. unparse renders it as formula text,
 * using names looked up through a table manager. write emits either its own binary form or, when
 * the target version is not 3, a plain absolute area resolved from the table's current cells. Most
 * overrides forward to the area token, and equality also compares the five table fields.
 */
package app.biff;

import app.collation.BiffString;
import app.sheet.CellRange2;
import app.sheet.SheetCopyContext;
import app.sheet.Table;
import app.sheet.TableManager;
import app.sheet.Workbook;

public class StructuredRef extends AreaToken {

	int tableIndex;
	/**
	 * In unparse, 2 means the range firstColumn to lastColumn, 0 means no column part, and any
	 * other value means the single column firstColumn.
	 */
	int columnSpec;
	/**
	 * In unparse, 1 is [#ALL], 2 is [#Headers], 6 is [#Headers],[#Data], 8 is [#Totals], 12 is
	 * [#Data],[#Totals], 0 or 4 add no item, and 16 or any other value gives [#This Row].
	 */
	int itemSpec;
	int firstColumn;
	int lastColumn;

	public StructuredRef(CopyContext externSheet, int tableIndex, int columnSpec, int itemSpec, int firstColumn, int lastColumn, int rw1, int col1, int rw2, int col2, boolean rw1Rel, boolean col1Rel, boolean rw2Rel, boolean col2Rel, short refType, int flags)
	{
		super(externSheet, rw1, col1, rw2, col2, rw1Rel, col1Rel, rw2Rel, col2Rel, refType, flags);
		this.tableIndex = tableIndex;
		this.columnSpec = columnSpec;
		this.itemSpec = itemSpec;
		this.firstColumn = firstColumn;
		this.lastColumn = lastColumn;
	}

	@Override
	public Label clone(SheetCopyContext xSheet)
	{
		// The extern sheet goes through copyExternSheet, while the table fields are carried over
		// unchanged.
		return new StructuredRef(copyExternSheet(xSheet), tableIndex, columnSpec, itemSpec, firstColumn, lastColumn,  m_iRow1, m_iCol1, m_iRow2, m_iCol2, m_bRow1Relative, m_bCol1Relative, m_bRow2Relative, m_bCol2Relative, getToken(), getAttributes());
	}

	@Override
	public void evaluate(ArgumentIterator iToken) throws InterruptedException
	{
		super.evaluate(iToken);
	}

	@Override
	public void hashCode(Formula formula)
	{
		super.hashCode(formula);
	}

	@Override
	public void look(ArgumentIterator iToken) throws InterruptedException
	{
		super.look(iToken);
	}

	@Override
	public void fixup(ReferenceFixup fixup)
	{
		super.fixup(fixup);
	}

	@Override
	public boolean equals(Label curToken)
	{
		if (!(super.equals(curToken)))
			return false;

		// Reached only once the inherited area fields compare equal.
		StructuredRef nb = (StructuredRef) curToken;

		return
		tableIndex == nb.tableIndex &&
		columnSpec == nb.columnSpec &&
		itemSpec == nb.itemSpec &&
		firstColumn == nb.firstColumn &&
		lastColumn == nb.lastColumn;
	}

	@Override
	CopyContext getExternSheet()
	{
		return m_externSheet;
	}

	@Override
	public int getFormulaFlags()
	{
		return super.getFormulaFlags();
	}

    @Override
    public void setOperandType(short nType)
    {
		super.setOperandType(nType);    	
    }
    
    @Override
    boolean isValueClass()
    {
    	return true;
    }
    
	@Override
	void setExternSheet(CopyContext xs)
	{
		m_externSheet = xs;
	}

	@Override
	public boolean isReference()
	{
		return true;
	}

	@Override
	public boolean isAreaToken()
	{
		return true;
	}


	@Override
	public void unparse(UnparseBuffer stemp)
	{
		// Moves to the next buffer slot before writing, so the text lands in a fresh slot.
		BiffString bstr = stemp.m_bufs[++stemp.m_iBuf];
		Workbook sb = getWorkbook();

		TableManager tman = new TableManager(sb);
		Table table = tman.getTable(tableIndex);

		String tableName = table.getName();

		String specName1 = tman.getColName(table, firstColumn);
		String specName2 = tman.getColName(table, lastColumn);

		String prefix = "";
		String column = "";

		// Example: columnSpec 2 with columns Qty and Price gives [Qty]:[Price].
		if (columnSpec == 2)
			column = "[" + specName1 + "]:[" + specName2 + "]";
		else
			column = "[" + specName1 + "]";

		switch (itemSpec)
		{
		case 0:
		case 4:
			if (columnSpec == 0)
				prefix = "";
			else
				prefix = column;
			break;
		case 1:
			prefix = "[#ALL]" + (columnSpec == 0 ? "" : "," + column);
			break;
		case 2:
			if (columnSpec == 0)
				prefix = "[#Headers]";
			else
				prefix = "[#Headers]" + "," + column;
			break;
		case 6:
			prefix = "[#Headers],[#Data]" + (columnSpec == 0 ? "" : "," + column);
			break;
		case 8:
			if (columnSpec == 0)
				prefix = "[#Totals]";
			else
				prefix = "[#Totals]" + "," + column;
			break;
		case 12:
			prefix = "[#Data],[#Totals]" + (columnSpec == 0 ? "" : "," + column);
			break;
		case 16:
			prefix = "[#This Row]" + (columnSpec == 0 ? "" : "," + column);
			break;
		default:
			prefix = "[#This Row]" + (columnSpec == 0 ? "" : "," + column);
			break;
		}

		// Example: table Sales, itemSpec 8, columnSpec 1, column Qty produces
		// Sales[[#Totals],[Qty]], while itemSpec 0 with columnSpec 0 produces Sales[].
		bstr.append(tableName + "[" + prefix + "]");

		tman.clear();
	}

	/**
	 * The cells the reference covers now, in the given row for [#This Row]; null when the table
	 * is gone. The evaluator and the .xls writer both take the area from here.
	 */
	CellRange2 currentArea(TableManager tables, int row)
	{
		Table tab = tables.getTable(tableIndex);
		if (tab == null)
			return null;
		// The column bounds reach getListArea through fields on the manager, so they must be set
		// just before the call.
		tables.colFirst = firstColumn;
		tables.colLast = lastColumn;
		return tables.getListArea(tab, columnSpec, itemSpec, row);
	}

	@Override
	public void write(BiffWriter uz)
	{
		if (uz.biffVersion != 3) {
			// .xls has no table references: the cells the reference stands for, from the table as
			// the evaluator takes them (a reference read from .xlsb holds no area), as an absolute area
			CellRange2 a = currentArea(new TableManager(getWorkbook()), uz.rowOffset);
			// When the table no longer exists, the token's stored area is written instead.
			if (a == null)
				a = new CellRange2(m_iRow1, m_iCol1, m_iRow2, m_iCol2);
			// Every relative flag is false, so the area is written as an absolute reference.
			new AreaToken(m_externSheet, a.getRow1(), a.getCol1(), a.getRow2(), a.getCol2(), false, false, false, false, (short) 0x3B, 0).write(uz);
			return;
		}
		int exsheetIndex = m_externSheet.getLegacyNewIndex();

		int aflags = 0; 
		boolean  a_ca = ((aflags & 0x01) != 0);
		boolean  a_cc = ((aflags & 0x02) != 0);
		int  a_cas = (aflags >> 2) & 0x03;
		boolean  a_rn = ((aflags & 0x10) != 0);
		boolean  a_fresh = ((aflags & 0x20) != 0);

		int bflags = ((a_fresh ? 0x20 : 0) + (a_rn ? 0x10 : 0) + 
				(a_cas <<2) + (a_cc ? 2 : 0) + (a_ca ? 1 : 0));

		// columnSpec fills the low two bits and itemSpec sits above them; for example, itemSpec 8
		// with columnSpec 2 gives 34. columnSpec must stay below 4 or it overlaps the item bits.
		int columnDescriptor = ((itemSpec << 2) | columnSpec);
		// After the leading word, the fields follow in a fixed binary order: sheet index,
		// descriptor, flags, table index, first and last column.
		uz.putWord(6424);
		uz.putWord(exsheetIndex);
		uz.putByte(columnDescriptor);		
		uz.putByte(bflags);
		uz.writeInt(tableIndex);
		uz.putWord(firstColumn);
		uz.putWord(lastColumn);
	}
	
}
