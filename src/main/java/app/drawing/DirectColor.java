/*
 * Wraps one packed 32-bit color value. Equality and hash depend on that int alone, so any two
 * DirectColor instances with the same bits compare equal, whatever their subclass.
 */
package app.drawing;

public abstract class DirectColor {

	protected final int m_rgba;

	DirectColor(int argb) {
		this.m_rgba = argb;
	}

	@Override
	public boolean equals(Object rhs) {
		if ( !(rhs instanceof DirectColor)) {
			return false;
		}
		int iValue = ((DirectColor)rhs).m_rgba;
		return (this.m_rgba == iValue);
	}

	@Override
	public int hashCode() {
		return this.m_rgba;
	}

	@Override
	public String toString() {
		// The value is printed as eight uppercase hex digits, zero-padded.
		String results = "DirectColor(m_rgba=0x" + HexUtil.toHexString8(this.m_rgba) + ") : ";
		return results;
	}
}
