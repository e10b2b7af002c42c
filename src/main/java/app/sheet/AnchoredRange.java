package app.sheet;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.shapes.ShapeAnchor;

/**
 * A shape anchor over a cell range whose don't-move and don't-size flags control how row and
 * column changes are followed.
 */
public class AnchoredRange extends RangeArea implements ShapeAnchor {
	public boolean m_bDontMove;
	public boolean m_bDontSize;
	public long m_x;
	public long m_y;
	public long m_nWidth;
	public long m_nHeight;

	public AnchoredRange(){}

	public AnchoredRange(RangeSource srcAnchor, DrawingContext drawingContext){
		this();
		copy(srcAnchor, drawingContext);
	}

	public ContextInstance newInstance(CopyContext state){
		// Returns an empty instance, which copy fills afterwards.
		return new AnchoredRange();
	}

	public void copy(CopyTarget po, CopyContext state){
		super.copy(po, state);
		AnchoredRange other = (AnchoredRange)po;
		// Only the flags are copied here. The pixel fields are refilled by prepareForFixup.
		m_bDontMove = other.m_bDontMove;
		m_bDontSize = other.m_bDontSize;
	}

	public void copy(RangeSource xlAnchor, DrawingContext drawingContext){
		super.copyFrom(xlAnchor);

		m_bDontMove = xlAnchor.m_bDontMove;
		m_bDontSize = xlAnchor.m_bDontSize;
	}
	/*
	 * Before fixup is perform, we need to store all XLCoordinates for allowing fixup
	 * to fully integrates columns/rows size changes
	 */
	public void prepareForFixup(DrawingContext drawingContext){
		// Must run before row or column sizes change, with fixup afterwards. Only don't-size
		// anchors store their pixel geometry.
		if(m_bDontSize){
			m_x = drawingContext.m_colInfo.getLPosPixels(getCol1(), m_nC1);
			m_y = drawingContext.m_rowInfo.getLPosPixels(getRow1(), m_nR1);
			m_nWidth = drawingContext.m_colInfo.getLPosPixels(getCol2(), m_nC2)-m_x;
			m_nHeight = drawingContext.m_rowInfo.getLPosPixels(getRow2(), m_nR2)-m_y;
		}
	}
	/*
	 * Update anchor coordinates with new row/cols features.
	 */
	public void fixup(DrawingContext drawingContext){

		if(m_bDontSize){
			// fixup top left point
			if(m_bDontMove){
				// A don't-move anchor keeps its pixel position. Otherwise the position is
				// refreshed from its cells so it moves with them.
				drawingContext.m_colInfo.calcRCFromLPosPixels(m_x);
				setCol1(drawingContext.m_colInfo.m_nResultRC);
				m_nC1 = (short)drawingContext.m_colInfo.m_nResultOffset;

				drawingContext.m_rowInfo.calcRCFromLPosPixels(m_y);
				setRow1(drawingContext.m_rowInfo.m_nResultRC);
				m_nR1 = (short)drawingContext.m_rowInfo.m_nResultOffset;
			} else {
				// modify logical position from anchoring features
				m_x = drawingContext.m_colInfo.getLPosPixels(getCol1(), m_nC1);
				m_y = drawingContext.m_rowInfo.getLPosPixels(getRow1(), m_nR1);
			}

			// fixup bottom right point
			drawingContext.m_colInfo.calcRCFromLPosPixels(m_x+m_nWidth);
			setCol2(drawingContext.m_colInfo.m_nResultRC);
			m_nC2 = (short)drawingContext.m_colInfo.m_nResultOffset;

			drawingContext.m_rowInfo.calcRCFromLPosPixels(m_y+m_nHeight);
			setRow2(drawingContext.m_rowInfo.m_nResultRC);
			m_nR2 = (short)drawingContext.m_rowInfo.m_nResultOffset;
		}
	}

	public void union(ShapeAnchor p){
		union(this, (AnchoredRange)p);
	}

	/*
	 * add r2 & c2 to corresponding coordinate
	 */
	public void addSize(int r2, int c2){
		// Adds to the exclusive bottom and right cells and leaves their offsets unchanged.
		setRow2(getRow2() + r2);
		setCol2(getCol2() + c2);
	}

	public void cropTop(int top){
		super.setRow1(top);
		m_nR1 = 0;
	}

	public void cropLeft(int left){
		super.setCol1(left);
		m_nC1 = 0;
	}

	public void cropBottom(int bottom){
		// The row passed in is inclusive. It is stored as bottom+1 with the offset cleared.
		super.setRow2(bottom+1);
		m_nR2 = 0;
	}

	public void cropRight(int right){
		super.setCol2(right+1);
		m_nC2 = 0;
	}

	/**
	 * Arguments are inclusive. With offset 0, row 2 set to 5 means the anchor covers rows up to 4
	 * only.
	 */
	public boolean intersects(int top, int left, int bottom, int right){
		/*
		 * Right & Bottom are not included in coordinates
		 * r2/c2 entirely included in anchor is not included as an intersection
		 */
		return top<=(m_nR2!=0 ? getRow2() : getRow2()-1) && bottom>=getRow1() &&
			left<=(m_nC2!=0 ? getCol2() : getCol2()-1) && right>=getCol1() ;
	}

	public boolean isContainedBy(int top, int left, int bottom, int right){
		/*
		 * Right & Bottom are not included in coordinates
		 */
		return 	getRow1()>=top && getCol1()>=left &&
			(m_nR2!=0 ? getRow2() : getRow2()-1)<=bottom &&
			(m_nC2!=0 ? getCol2() : getCol2()-1)<=right;
	}
}
