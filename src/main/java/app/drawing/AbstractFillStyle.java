/*
 * Declares the fill-style contract: fill and pattern color access, tests for hollow, solid,
 * pattern, gradient and texture fills, a color swap, and switching to a solid fill.
 */
package app.drawing;

import app.collation.ApiBase;

public abstract class AbstractFillStyle extends ApiBase {

	public abstract int getFillColor();

	public abstract int getPatternColor();

	public abstract boolean isHollow();

	public abstract boolean isPattern();

	public abstract boolean isGradient();

	public abstract boolean isSolid();

	public abstract boolean isTexture();

	public abstract boolean isNamedTexture();

	public abstract void invert();

	public abstract boolean setFillColor(int clrFill);

	public abstract boolean setPatternColor(int clrPattern);

	public abstract void setSolid();

}
