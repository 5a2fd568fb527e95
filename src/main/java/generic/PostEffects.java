/*
 * Draws a letterbox over a viewport. apply paints two equal black bars at its top and bottom, with
 * their height set by the stored colour.
 */
package generic;

import javax.microedition.lcdui.Graphics;

public final class PostEffects
{
	private int m_viewportX;
	private int m_viewportY;
	private int m_viewportW;
	private int m_viewportH;
	private int m_color;

	public PostEffects()
	{}

	public void setColor(int col)
	{
		m_color = col;
	}

	public void setViewport(int x, int y, int w, int h)
	{
		m_viewportX = x;
		m_viewportY = y;
		m_viewportW = w;
		m_viewportH = h;
	}

	public void setBlendMode(int i)
	{}

	public void apply(Graphics g)
	{
		// draws 2 black bars, using the blue component to decide their height
		int numPixels = ((m_color & 0xff) * m_viewportH) >> 9;
		// Example with a viewport height of 320: blue 0 gives bars of 160 that cover the whole
		// viewport, while blue 255 leaves 159 open each side of centre with bars of 1.
		int lbHeight = (m_viewportH >> 1) - numPixels;
		g.setColor(0);
		g.fillRect(m_viewportX, m_viewportY, m_viewportW, lbHeight);
		g.fillRect(m_viewportX, m_viewportY + m_viewportH - lbHeight, m_viewportW, lbHeight);
	}
}
