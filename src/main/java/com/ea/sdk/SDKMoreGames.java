package com.ea.sdk;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The "more games" screen: a list of products read from the product data, each with the icon
 * the subclass gives for its code. The selection moves with the keys; select opens the product's
 * link and ends the MIDlet (PlatformRequestThread), back leaves the screen (isActive false).
 * paint draws the whole screen, soft-key labels included.
 */
public abstract class SDKMoreGames
{
	/** Title of the screen; the text data has no string for it. */
	private static final SDKString TITLE = new SDKString("MORE GAMES");

	private static final int COLOR_BACKGROUND = 0x1A3A6A;
	private static final int COLOR_LIST = 0xFFFFFF;
	private static final int COLOR_SELECTION = 0xFFCC33;
	private static final int COLOR_BAR = 0x000000;
	private static final int MARGIN = 4;

	private int m_width;
	private int m_height;
	private Object[] m_fonts;

	private String m_urlPrefix = "";
	private SDKString[] m_codes = new SDKString[0];
	/** Icons by product, asked for lazily because the subclass's images load after construction. */
	private Image[] m_images = new Image[0];

	private int m_selected;
	private int m_top;
	private boolean m_active;
	private boolean m_launched;

	public SDKMoreGames(int width, int height)
	{
		m_width = width;
		m_height = height;
	}

	/**
	 * The icon of product code, or null for none.
	 */
	public abstract Image getImage(String code);

	public void setScreenSize(int width, int height)
	{
		m_width = width;
		m_height = height;
	}

	/**
	 * The fonts from SDKUtils.loadFont: [0] draws on light backgrounds (the list), [1] on dark
	 * ones (title and soft keys).
	 */
	public void setFonts(Object[] fonts)
	{
		m_fonts = fonts;
	}

	/**
	 * Reads the product list. The data is read as a fixed-size block, so trailing zero bytes are
	 * padding. Format (big-endian, DataInputStream; UTF = readUTF):
	 * <pre>
	 *   UTF urlPrefix
	 *   u8  count
	 *   count x UTF code      the link of a product is urlPrefix + code
	 * </pre>
	 * Missing or empty data, or a count of 0, gives no products (isAvailable false); a truncated
	 * list keeps the codes read completely. Empty codes are skipped.
	 */
	public void setProductData(byte[] data)
	{
		String prefix = "";
		SDKString[] codes = new SDKString[0];
		int numCodes = 0;
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			prefix = in.readUTF();
			int count = in.readUnsignedByte();
			codes = new SDKString[count];
			for (int i = 0; i < count; i++)
			{
				String code = in.readUTF();
				if (code.length() > 0)
				{
					codes[numCodes++] = new SDKString(code);
				}
			}
		}
		catch (Throwable t)
		{
			// null or short data: keep the codes read so far
		}
		SDKString[] products = new SDKString[numCodes];
		System.arraycopy(codes, 0, products, 0, numCodes);
		m_urlPrefix = prefix;
		m_codes = products;
		m_images = new Image[numCodes];
		m_selected = 0;
		m_top = 0;
	}

	/**
	 * True when the product data lists at least one product.
	 */
	public boolean isAvailable()
	{
		return m_codes.length > 0;
	}

	/**
	 * Opens the screen: the first product is selected, icons are asked for again, and isActive
	 * becomes true.
	 */
	public void reset()
	{
		m_selected = 0;
		m_top = 0;
		m_images = new Image[m_codes.length];
		m_launched = false;
		m_active = true;
	}

	/**
	 * False once the user has left the screen with back.
	 */
	public boolean isActive()
	{
		return m_active;
	}

	public void update()
	{
		// nothing moves by time; keys and paint do all the work
	}

	/**
	 * Handles a raw key code. MicroEmulator codes (-1 up, -2 down, -3 left, -4 right, -5 select,
	 * -6 left soft = select, -7 right soft = back), game-action values (1 up, 6 down, 2 left,
	 * 5 right, 8 fire) and the digits 2, 8, 4, 6, 5 are understood; left and right move like up
	 * and down.
	 */
	public void processKey(int keyCode)
	{
		if (!m_active)
		{
			return;
		}
		switch (keyCode)
		{
			case -1:
			case 1:
			case '2':
			case -3:
			case 2:
			case '4':
				moveSelection(-1);
				break;
			case -2:
			case 6:
			case '8':
			case -4:
			case 5:
			case '6':
				moveSelection(1);
				break;
			case -5:
			case 8:
			case '5':
			case -6:
				openSelected();
				break;
			case -7:
				m_active = false;
				break;
			default:
				break;
		}
	}

	private void moveSelection(int step)
	{
		int count = m_codes.length;
		if (count > 0)
		{
			m_selected = (m_selected + step + count) % count;
		}
	}

	/**
	 * Hands the selected product's link to the platform; the request thread then ends the MIDlet.
	 * Only the first select starts it.
	 */
	private void openSelected()
	{
		if (m_launched || m_codes.length == 0)
		{
			return;
		}
		m_launched = true;
		new PlatformRequestThread(m_urlPrefix + m_codes[m_selected].toString()).start();
	}

	/**
	 * Draws the whole screen: title, the product list with icons and the selection, and the
	 * soft-key labels (header strings 1 select and 2 back of the current language).
	 */
	public void paint(Graphics g)
	{
		SDKUtils.setGraphics(g);
		int width = m_width;
		int height = m_height;
		g.setClip(0, 0, width, height);
		g.setColor(COLOR_BACKGROUND);
		g.fillRect(0, 0, width, height);

		// title
		selectFont(1);
		int titleHeight = SDKUtils.getLineSize() + 2 * MARGIN;
		SDKUtils.drawString(TITLE, width >> 1, MARGIN, Graphics.TOP | Graphics.HCENTER);

		// soft-key bar
		int barHeight = SDKUtils.getLineSize() + 2 * MARGIN;
		int barY = height - barHeight;
		g.setColor(COLOR_BAR);
		g.fillRect(0, barY, width, barHeight);
		int language = SDKUtils.getCurrentLanguage();
		SDKUtils.drawString(SDKUtils.getHeaderString(language, 1, null), MARGIN, barY + MARGIN,
				Graphics.TOP | Graphics.LEFT);
		SDKUtils.drawString(SDKUtils.getHeaderString(language, 2, null), width - MARGIN, barY
				+ MARGIN, Graphics.TOP | Graphics.RIGHT);

		// product list
		SDKString[] codes = m_codes;
		Image[] images = m_images;
		int count = codes.length;
		selectFont(0);
		int lineSize = SDKUtils.getLineSize();
		int iconWidth = 0;
		int rowHeight = lineSize;
		for (int i = 0; i < count; i++)
		{
			if (images[i] == null)
			{
				images[i] = getImage(codes[i].toString());
			}
			if (images[i] != null)
			{
				iconWidth = Math.max(iconWidth, images[i].getWidth());
				rowHeight = Math.max(rowHeight, images[i].getHeight());
			}
		}
		rowHeight += 2 * MARGIN;
		int listY = titleHeight;
		int listHeight = barY - listY;
		int visible = Math.max(1, listHeight / rowHeight);
		if (m_selected < m_top)
		{
			m_top = m_selected;
		}
		else if (m_selected >= m_top + visible)
		{
			m_top = m_selected - visible + 1;
		}

		g.setClip(0, listY, width, Math.max(0, listHeight));
		g.setColor(COLOR_LIST);
		g.fillRect(MARGIN, listY, width - 2 * MARGIN, listHeight);
		int y = listY;
		for (int i = m_top; i < count && y < barY; i++)
		{
			if (i == m_selected)
			{
				g.setColor(COLOR_SELECTION);
				g.fillRect(MARGIN, y, width - 2 * MARGIN, rowHeight);
			}
			int x = 2 * MARGIN;
			if (images[i] != null)
			{
				g.drawImage(images[i], x, y + (rowHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
			}
			x += iconWidth + (iconWidth > 0 ? 2 * MARGIN : 0);
			SDKUtils.drawString(codes[i], x, y + ((rowHeight - lineSize) >> 1), Graphics.TOP
					| Graphics.LEFT);
			y += rowHeight;
		}
		g.setClip(0, 0, width, height);
	}

	private void selectFont(int index)
	{
		Object[] fonts = m_fonts;
		SDKUtils.setFont((fonts != null && index < fonts.length) ? fonts[index] : null);
	}
}
