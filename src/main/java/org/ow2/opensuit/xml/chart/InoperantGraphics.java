/*
 * Stands in as a Graphics2D that paints nothing: state calls for transform, clip, colour, paint,
 * font, stroke, hints, composite and background go to the wrapped graphics, while draw, fill,
 * clear and copy calls return at once. Because queries such as getTransform, getClip and
 * getFontMetrics answer from the wrapped graphics, code that lays out shapes and text on this
 * object still gets real coordinates and font measurements. create wraps a copy of the wrapped
 * graphics in a new instance, so derived contexts stay inoperant too.
 */
package org.ow2.opensuit.xml.chart;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A graphics that keeps its state (transform, clip, colour, paint, font, stroke, hints, composite,
 * background) in the graphics it wraps, and draws nothing: a chart drawn on it computes its
 * rendering info (the image map) without painting.
 */
public class InoperantGraphics extends Graphics2D {

	/**
	 * Holds all state; every forwarding method dereferences it without a null check.
	 */
	private Graphics2D g;

	/**
	 * No copy is made: state changed through this object shows up on iGraphics, and the other way
	 * round.
	 */
	public InoperantGraphics(Graphics2D iGraphics) {
		g = iGraphics;
	}

	// =================================================================================================================
	// STATE (kept by the wrapped graphics)
	// =================================================================================================================

	public Graphics create() { return new InoperantGraphics((Graphics2D) g.create()); }
	/**
	 * Disposing this object disposes the wrapped graphics too.
	 */
	public void dispose() { g.dispose(); }
	/**
	 * Code that creates compatible images sees the wrapped graphics' real device.
	 */
	public GraphicsConfiguration getDeviceConfiguration() { return g.getDeviceConfiguration(); }
	/**
	 * Hit testing uses the wrapped graphics' current transform and stroke even though nothing is
	 * painted here.
	 */
	public boolean hit(Rectangle rect, Shape s, boolean onStroke) { return g.hit(rect, s, onStroke); }

	/**
	 * Transforms accumulate on the wrapped graphics: after translate(10, 20) on an identity
	 * transform, getTransform returns a translation of 10 along x and 20 along y.
	 */
	public void translate(int x, int y) { g.translate(x, y); }
	public void translate(double tx, double ty) { g.translate(tx, ty); }
	public void rotate(double theta) { g.rotate(theta); }
	public void rotate(double theta, double x, double y) { g.rotate(theta, x, y); }
	public void scale(double sx, double sy) { g.scale(sx, sy); }
	public void shear(double shx, double shy) { g.shear(shx, shy); }
	public void transform(AffineTransform tx) { g.transform(tx); }
	public void setTransform(AffineTransform tx) { g.setTransform(tx); }
	public AffineTransform getTransform() { return g.getTransform(); }

	/**
	 * Clip calls change the wrapped graphics' clip, so with an identity transform and no prior
	 * clip, clipRect(0, 0, 100, 50) makes getClipBounds return a 100 by 50 rectangle at the
	 * origin.
	 */
	public Shape getClip() { return g.getClip(); }
	public Rectangle getClipBounds() { return g.getClipBounds(); }
	public void setClip(Shape clip) { g.setClip(clip); }
	public void setClip(int x, int y, int width, int height) { g.setClip(x, y, width, height); }
	public void clip(Shape s) { g.clip(s); }
	public void clipRect(int x, int y, int width, int height) { g.clipRect(x, y, width, height); }

	/**
	 * Colour, paint, composite and stroke are stored on and read back from the wrapped graphics,
	 * so code that sets a value and then queries it sees its own value.
	 */
	public Color getColor() { return g.getColor(); }
	public void setColor(Color c) { g.setColor(c); }
	public Paint getPaint() { return g.getPaint(); }
	public void setPaint(Paint paint) { g.setPaint(paint); }
	public void setPaintMode() { g.setPaintMode(); }
	public void setXORMode(Color c) { g.setXORMode(c); }
	public Color getBackground() { return g.getBackground(); }
	public void setBackground(Color color) { g.setBackground(color); }
	public Composite getComposite() { return g.getComposite(); }
	public void setComposite(Composite comp) { g.setComposite(comp); }
	public Stroke getStroke() { return g.getStroke(); }
	public void setStroke(Stroke s) { g.setStroke(s); }

	/**
	 * Text measured here gets the sizes it would have if really drawn on the wrapped graphics.
	 */
	public Font getFont() { return g.getFont(); }
	public void setFont(Font font) { g.setFont(font); }
	public FontMetrics getFontMetrics(Font f) { return g.getFontMetrics(f); }
	public FontRenderContext getFontRenderContext() { return g.getFontRenderContext(); }

	/**
	 * Hints are forwarded because some, such as text antialiasing or fractional metrics, change
	 * the font render context and so the measured text sizes.
	 */
	public Object getRenderingHint(RenderingHints.Key hintKey) { return g.getRenderingHint(hintKey); }
	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) { g.setRenderingHint(hintKey, hintValue); }
	public RenderingHints getRenderingHints() { return g.getRenderingHints(); }
	public void setRenderingHints(Map<?, ?> hints) { g.setRenderingHints(hints); }
	public void addRenderingHints(Map<?, ?> hints) { g.addRenderingHints(hints); }

	// =================================================================================================================
	// DRAWING (does nothing)
	// =================================================================================================================

	public void draw(Shape s) {}
	/**
	 * Like draw, every drawing method from here on returns without touching the wrapped graphics'
	 * pixels.
	 */
	public void fill(Shape s) {}
	public void drawString(String str, int x, int y) {}
	public void drawString(String str, float x, float y) {}
	public void drawString(AttributedCharacterIterator iterator, int x, int y) {}
	public void drawString(AttributedCharacterIterator iterator, float x, float y) {}
	public void drawGlyphVector(GlyphVector gv, float x, float y) {}
	public void drawLine(int x1, int y1, int x2, int y2) {}
	public void fillRect(int x, int y, int width, int height) {}
	public void clearRect(int x, int y, int width, int height) {}
	public void copyArea(int x, int y, int width, int height, int dx, int dy) {}
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {}
	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {}
	public void drawOval(int x, int y, int width, int height) {}
	public void fillOval(int x, int y, int width, int height) {}
	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {}
	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {}
	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {}
	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {}
	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {}
	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {}
	public void drawRenderableImage(RenderableImage img, AffineTransform xform) {}
	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {}
	/**
	 * Returning true tells the caller, by the Graphics contract, that the image is fully drawn, so
	 * it never waits for an ImageObserver update.
	 */
	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) { return true; }
	public boolean drawImage(Image img, int x, int y, ImageObserver observer) { return true; }
	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) { return true; }
	public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) { return true; }
	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) { return true; }
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) { return true; }
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) { return true; }
}
