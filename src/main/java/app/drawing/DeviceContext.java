/*
 * Wraps a Graphics2D in page coordinates. The transform in force at construction is kept as the
 * base, and each viewport change starts again from it before translating, so successive origins
 * never add up.
 */
package app.drawing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * The device a page is printed or painted on: a Graphics2D in device units, whose origin can be
 * moved to the top left of the area being drawn.
 */
public class DeviceContext {

	private final Graphics2D		graphics;

	private final AffineTransform	baseTransform;

	/**
	 * @param graphics the device, with its origin at the top left of the page
	 */
	public DeviceContext(Graphics2D graphics) {
		this.graphics = graphics;
		// Captured once so that setViewportOrg can reset to it. setViewportOrg(10, 10) followed by
		// setViewportOrg(20, 0) leaves the origin at (20, 0) of the page, not at (30, 10).
		this.baseTransform = graphics.getTransform();
	}

	/**
	 * Device units per inch across. The device units are the user space of the Graphics2D, which
	 * has 72 units an inch on printers and screens alike.
	 */
	public int getDpiX() {
		return 72;
	}

	/**
	 * Device units per inch down.
	 */
	public int getDpiY() {
		return 72;
	}

	/**
	 * Puts the drawing origin at (x, y) of the page.
	 */
	public void setViewportOrg(int x, int y) {
		this.graphics.setTransform(this.baseTransform);
		this.graphics.translate(x, y);
	}

	/**
	 * Fills a rectangle with black.
	 */
	public void blackness(int x, int y, int width, int height) {
		Color old = this.graphics.getColor();
		this.graphics.setColor(Color.BLACK);
		this.graphics.fillRect(x, y, width, height);
		// Restoring the old colour keeps this fill from changing the colour of later drawing.
		this.graphics.setColor(old);
	}
}
