package app.sheet;

import app.collation.CopyContext;
import app.collation.CopyTarget;

/**
 * A cell range with sub-cell offsets per edge. Bottom and right are stored exclusive.
 */
public class RangeArea extends CellRange2  {


	public short m_nR1;
	public short m_nC1;
	public short m_nR2;
	public short m_nC2;

	public RangeArea() {
		super();
	}

	/*
	 * The range of the inclusive cell coordinates, as set takes them
	 */
	public RangeArea(int nTop, int nLeft, int nBottom, int nRight) {
		this();
		set(nTop, nLeft, nBottom, nRight);
	}


	/*
	 * Normalizes the rectangle so that top/left do not exceed bottom/right
	 */
	public void normalize() {
		int top = 0;
		int packedLeft = 0;

		// Rows and columns compare the cell first and the offset second, and each swap moves the cell
		// and its offset together.
		top = getRow1();
		short offTop = m_nR1;
		if(top > getRow2() || (top == getRow2() && (offTop & 0xffff) > (m_nR2 & 0xffff))){
			setRow1(getRow2());
			m_nR1 = m_nR2;
			setRow2(top);
			m_nR2 = offTop;
		}

		if((packedLeft = packedCol1()) > packedCol2()){
			setPackedCol1(packedCol2());
			makeRight(packedLeft);
		}
	}

	/*
	 * Sets the range from inclusive cell coordinates; bottom/right are stored exclusive
	 */
	public void set(int nTop, int nLeft, int nBottom, int nRight){
		// set(0, 0, 2, 3) stores bottom 3 and right 4, and all sub-cell offsets are reset to zero.
		super.set(nTop, nLeft, nBottom+1, nRight+1);
		m_nC1 = 0;
		m_nR1 = 0;
		m_nC2 = 0;
		m_nR2 = 0;

	}

	public String toString() {
		return super.toString();
	}

	void copyFrom(RangeArea original){
		super.copy(original);
		m_nR1 = original.m_nR1;
		m_nC1 = original.m_nC1;
		m_nR2 = original.m_nR2;
		m_nC2 = original.m_nC2;
	}

	public void copy(CopyTarget a, CopyContext state){
		copyFrom((RangeArea)a);
	}


	/*
	 * packs the cell coordinate into the high 16 bits and the sub-cell offset into the low 16 bits
	 */
	int packedRow1(){
		// Row 5 with offset 128 packs to 0x00050080.
		return (getRow1() << 16) | (m_nR1 & 0xffff);
	}
	int packedCol1(){
		return (getCol1() << 16) | (m_nC1 & 0xffff);
	}
	int packedRow2(){
		return (getRow2() << 16) | (m_nR2 & 0xffff);
	}
	int packedCol2(){
		return (getCol2() << 16) | (m_nC2 & 0xffff);
	}

	void setPackedRow1(int packed){
		setRow1(packed >>> 16);
		// The short cast keeps only the low 16 bits, the offset.
		m_nR1 = (short)packed;
	}
	void setPackedCol1(int packed){
		setCol1(packed >>> 16);
		m_nC1 = (short)(packed);
	}

	void makeBottom(int packed){
		setRow2(packed >>> 16);
		m_nR2 = (short)packed;
	}
	void makeRight(int packed){
		setCol2(packed >>> 16);
		m_nC2 = (short)packed;
	}

	/*
	 * This function is used to convert coordinates from sub pixel precision to regular precision coordinates
	 * Precision : 1/256 for rows and 1/1024 for columns
	 */
	void setFromDoubles(double l, double t, double r, double b){
		double temp;
		// normalize temporary anchor to avoid negative sizes inconsistences
		if(l>r){
			temp = l;
			l=r;
			r=temp;
		}
		if(t>b){
			temp = t;
			t=b;
			b=temp;
		}

		// bound coordinates to bound frame
		if(!(l>=0 && r<32768 && t>=0 && b<1073741824))
			return;

		// Bottom and right are passed through without the +1 that set() adds.
		super.set((int)t, (int)l, (int)b, (int)r);
		m_nR1 = (short)((t - getRow1())*256.0);
		m_nR2 = (short)((b - getRow2())*256.0);
		m_nC1 = (short)((l - getCol1())*1024.0);
		m_nC2 = (short)((r - getCol2())*1024.0);
	}

	public void union(RangeArea o1, RangeArea o2){
		// Each edge keeps the outer cell, with the offset breaking ties. Both inputs are read
		// before each edge is written, so this may be passed as o1.
		if(o1.getCol1() < o2.getCol1()){
			setCol1(o1.getCol1());
			m_nC1 = o1.m_nC1;
		} else {
			if(o1.getCol1() == o2.getCol1()){
				if(o1.m_nC1 < o2.m_nC1)
					m_nC1 = o1.m_nC1;
				else
					m_nC1 = o2.m_nC1;
			} else {
				m_nC1 = o2.m_nC1;
			}
			setCol1(o2.getCol1());
		}

		if(o1.getCol2() > o2.getCol2()){
			setCol2(o1.getCol2());
			m_nC2 = o1.m_nC2;
		} else {
			if(o1.getCol2() == o2.getCol2()){
				if(o1.m_nC2 > o2.m_nC2)
					m_nC2 = o1.m_nC2;
				else
					m_nC2 = o2.m_nC2;
			} else {
				m_nC2 = o2.m_nC2;
			}
			setCol2(o2.getCol2());
		}
		
		if(o1.getRow1() < o2.getRow1()){
			setRow1(o1.getRow1());
			m_nR1 = o1.m_nR1;
		} else {
			if(o1.getRow1() == o2.getRow1()){
				if(o1.m_nR1 < o2.m_nR1)
					m_nR1 = o1.m_nR1;
				else
					m_nR1 = o2.m_nR1;
			} else {
				m_nR1 = o2.m_nR1;
			}
			setRow1(o2.getRow1());
		}

		if(o1.getRow2() > o2.getRow2()){
			setRow2(o1.getRow2());
			m_nR2 = o1.m_nR2;
		} else {
			if(o1.getRow2() == o2.getRow2()){
				if(o1.m_nR2 > o2.m_nR2)
					m_nR2 = o1.m_nR2;
				else
					m_nR2 = o2.m_nR2;
			} else {
				m_nR2 = o2.m_nR2;
			}
			setRow2(o2.getRow2());
		}
	}


	// subtracts 1 when there is no sub-cell offset on the right edge
	protected long getRightEdge(){
		// With offset 0, column 2 is exclusive, so column 2 set to 5 gives a right edge of 4.
		return RangeEdges.makeRight(getCol2() - (m_nC2!=0 ? 0 : 1));
	}

	// subtracts 1 when there is no sub-cell offset on the bottom edge
	protected long getBottomEdge(){
		return RangeEdges.makeBottom(getRow2() - (m_nR2!=0 ? 0 : 1));
	}

}
