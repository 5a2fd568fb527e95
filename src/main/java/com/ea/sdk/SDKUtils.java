package com.ea.sdk;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The text side of the SDK, all static: the MIDlet and Graphics it is handed, the text header
 * (languages and header strings), the string chunks of the current language, and bitmap fonts
 * with drawing, measuring and word wrapping.
 *
 * Header strings are ids 0..H-1 of each language; chunk strings are the ids the loaded chunks of
 * the current language hold. Text getters never return null: unknown ids give an empty string.
 */
public final class SDKUtils
{
	/** Line size used when a font has no metrics, so getLineSize is never 0. */
	private static final int DEFAULT_LINE_SIZE = 16;
	/** Chunk numbers 0..MAX_CHUNKS-1 can be loaded. */
	private static final int MAX_CHUNKS = 8;
	/** The space advance until setSpaceSpacing changes it. */
	private static final int DEFAULT_SPACE_SPACING = 5;

	private static MIDlet s_midlet;
	private static Graphics s_graphics;

	private static String[] s_fontPrefixes = { "" };
	private static String[][] s_headerStrings = { new String[0] };
	private static int s_currentLanguage;
	private static final StringChunk[] s_chunks = new StringChunk[MAX_CHUNKS];

	private static final BitmapFont s_noFont = new BitmapFont(null, null);
	private static BitmapFont s_font = s_noFont;
	private static int s_spaceSpacing = DEFAULT_SPACE_SPACING;
	/** The break char of the last wrapString call, which drawWrappedString drops at line ends. */
	private static char s_breakChar = '|';

	private SDKUtils()
	{
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// MIDlet and Graphics

	public static void setMidlet(MIDlet m)
	{
		s_midlet = m;
	}

	/**
	 * The MIDlet handed to setMidlet, for vibration and platform requests.
	 */
	static MIDlet getMidlet()
	{
		return s_midlet;
	}

	public static void setGraphics(Graphics g)
	{
		s_graphics = g;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// text header and languages

	/**
	 * Parses the text header and returns the number of languages.
	 *
	 * Format of /hdr (big-endian, read with DataInputStream; UTF = readUTF):
	 * <pre>
	 *   u8  numLanguages
	 *   u8  numHeaderStrings (at least 4: 0 language name, 1 select, 2 back, 3 language menu title)
	 *   numLanguages x { UTF fontPrefix; numHeaderStrings x UTF headerString }
	 * </pre>
	 * fontPrefix is the folder of the language's fonts ("" = jar root). A missing or unreadable
	 * header gives one language with prefix "" and empty header strings, so the game still has a
	 * language to choose; a truncated one keeps the languages read completely.
	 */
	public static int loadTextHeader(byte[] hdr)
	{
		String[] prefixes = null;
		String[][] strings = null;
		int numLanguages = 0;
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(hdr));
			int count = in.readUnsignedByte();
			int numStrings = in.readUnsignedByte();
			prefixes = new String[count];
			strings = new String[count][];
			for (int lang = 0; lang < count; lang++)
			{
				String prefix = in.readUTF();
				String[] langStrings = new String[numStrings];
				for (int i = 0; i < numStrings; i++)
				{
					langStrings[i] = in.readUTF();
				}
				prefixes[lang] = prefix;
				strings[lang] = langStrings;
				numLanguages = lang + 1;
			}
		}
		catch (Throwable t)
		{
			// null data or a short file: keep the languages read so far
		}

		if (numLanguages == 0)
		{
			prefixes = new String[] { "" };
			strings = new String[][] { new String[0] };
			numLanguages = 1;
		}
		else if (numLanguages < prefixes.length)
		{
			String[] p = new String[numLanguages];
			String[][] s = new String[numLanguages][];
			System.arraycopy(prefixes, 0, p, 0, numLanguages);
			System.arraycopy(strings, 0, s, 0, numLanguages);
			prefixes = p;
			strings = s;
		}
		s_fontPrefixes = prefixes;
		s_headerStrings = strings;
		return numLanguages;
	}

	/**
	 * Returns saved if it is a language of the header, else -1 (no language chosen yet).
	 */
	public static int chooseLanguage(int saved)
	{
		if (saved >= 0 && saved < s_headerStrings.length)
		{
			return saved;
		}
		return -1;
	}

	/**
	 * The folder prefix of the language's font files; "" for the jar root or an unknown language.
	 */
	public static String getFontDifferentiator(int lang)
	{
		String[] prefixes = s_fontPrefixes;
		if (lang >= 0 && lang < prefixes.length && prefixes[lang] != null)
		{
			return prefixes[lang];
		}
		return "";
	}

	/**
	 * Sets the language of the header strings and of the chunks loaded from now on. Chunks already
	 * loaded are kept.
	 */
	public static void setCurrentLanguage(int lang)
	{
		s_currentLanguage = lang;
	}

	public static int getCurrentLanguage()
	{
		return s_currentLanguage;
	}

	/**
	 * Writes header string id of language lang into dst (a new string when dst is null) and
	 * returns it. Unknown languages or ids give an empty string.
	 */
	public static SDKString getHeaderString(int lang, int id, SDKString dst)
	{
		String text = null;
		String[][] strings = s_headerStrings;
		if (lang >= 0 && lang < strings.length && id >= 0 && id < strings[lang].length)
		{
			text = strings[lang][id];
		}
		return toDst(text, dst);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// string chunks

	/**
	 * Loads chunk number chunk of the current language, replacing the one loaded before. The new
	 * table is built first and then swapped in, so getString on another thread sees either the old
	 * or the new one. A missing file leaves the chunk empty.
	 *
	 * A chunk file is "/s" + language + "_" + chunk, for example /s0_2 (big-endian,
	 * DataInputStream; UTF = readUTF):
	 * <pre>
	 *   u16 firstId
	 *   u16 count
	 *   count x UTF    (ids firstId .. firstId+count-1)
	 * </pre>
	 * A truncated file keeps the strings read before the end.
	 */
	public static void loadStringsChunk(int chunk)
	{
		if (chunk < 0 || chunk >= MAX_CHUNKS)
		{
			return;
		}
		StringChunk loaded = null;
		InputStream stream = null;
		try
		{
			stream = SDKUtils.class.getResourceAsStream("/s" + s_currentLanguage + "_" + chunk);
			if (stream != null)
			{
				DataInputStream in = new DataInputStream(stream);
				int firstId = in.readUnsignedShort();
				int count = in.readUnsignedShort();
				loaded = new StringChunk(firstId, new String[count]);
				for (int i = 0; i < count; i++)
				{
					loaded.m_strings[i] = in.readUTF();
				}
			}
		}
		catch (Throwable t)
		{
			// a short file keeps what was read
		}
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Throwable t)
			{
			}
		}
		s_chunks[chunk] = loaded;
	}

	public static void freeStringsChunk(int chunk)
	{
		if (chunk >= 0 && chunk < MAX_CHUNKS)
		{
			s_chunks[chunk] = null;
		}
	}

	/**
	 * Writes chunk string id into dst (a new string when dst is null) and returns it. An id no
	 * loaded chunk holds gives an empty string.
	 */
	public static SDKString getString(int id, SDKString dst)
	{
		String text = null;
		for (int i = 0; i < MAX_CHUNKS && text == null; i++)
		{
			StringChunk chunk = s_chunks[i];
			if (chunk != null)
			{
				int index = id - chunk.m_firstId;
				if (index >= 0 && index < chunk.m_strings.length)
				{
					text = chunk.m_strings[index];
				}
			}
		}
		return toDst(text, dst);
	}

	private static SDKString toDst(String text, SDKString dst)
	{
		if (dst == null)
		{
			return new SDKString(text);
		}
		dst.set(text);
		return dst;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// fonts

	/**
	 * Builds a bitmap font from the font image and its metrics. Either can be null: the font then
	 * draws nothing (no image) or has no glyphs and a line size of 16 (no metrics), but it can
	 * still be set and measured.
	 *
	 * Format of a .rff metrics file (big-endian, DataInputStream):
	 * <pre>
	 *   u8  version = 1
	 *   u8  lineSize        the glyph cell height, getLineSize
	 *   s8  leading         extra px between lines, getLeadingSpacing
	 *   s8  charSpacing     px added after each glyph
	 *   u16 glyphCount
	 *   glyphCount x { u16 char; u16 x; u16 y; u8 width }
	 * </pre>
	 * Glyph c is the region (x, y, width, lineSize) of the image, drawn untransformed; it advances
	 * width + charSpacing. ' ' advances getSpaceSpacing() instead. A char without a glyph uses the
	 * glyph of its upper case, and otherwise advances 0.
	 */
	public static Object loadFont(Image img, byte[] rff)
	{
		return new BitmapFont(img, rff);
	}

	/**
	 * Sets the font drawing and measuring use. Anything but a loadFont result (null included)
	 * selects an empty font with a line size of 16. The space spacing is not reset.
	 */
	public static void setFont(Object font)
	{
		if (font instanceof BitmapFont)
		{
			s_font = (BitmapFont) font;
		}
		else
		{
			s_font = s_noFont;
		}
	}

	/**
	 * Sets the advance of ' ' for every font.
	 */
	public static void setSpaceSpacing(int px)
	{
		s_spaceSpacing = px;
	}

	public static int getSpaceSpacing()
	{
		return s_spaceSpacing;
	}

	/**
	 * Line height of the current font, always above 0.
	 */
	public static int getLineSize()
	{
		return s_font.m_lineSize;
	}

	public static int getLeadingSpacing()
	{
		return s_font.m_leading;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// drawing and measuring

	/**
	 * Draws s on one line at (x, y). Horizontally LEFT (the default), HCENTER or RIGHT; vertically
	 * TOP (the default), VCENTER or BOTTOM/BASELINE against the line size.
	 */
	public static void drawString(SDKString s, int x, int y, int anchor)
	{
		if (s == null)
		{
			return;
		}
		BitmapFont font = s_font;
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= font.m_lineSize >> 1;
		}
		else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
		{
			y -= font.m_lineSize;
		}
		drawLine(font, s, 0, s.m_length, x, y, anchor);
	}

	/**
	 * Pixel width of s in the current font; 0 for null.
	 */
	public static int getStringSize(SDKString s)
	{
		if (s == null)
		{
			return 0;
		}
		return measure(s_font, s, 0, s.m_length);
	}

	/**
	 * Pixel width of the chars [start, start+len) of s, clipped to the string.
	 */
	public static int getSubStringSize(SDKString s, int start, int len)
	{
		if (s == null)
		{
			return 0;
		}
		if (start < 0)
		{
			len += start;
			start = 0;
		}
		int end = Math.min(s.m_length, start + len);
		return measure(s_font, s, start, end);
	}

	/**
	 * Splits s into lines no wider than widthPx in the current font.
	 * <ul>
	 * <li>lines[0] is the number of lines n, lines[1..n] the char offset where each line starts.
	 * A line ends where the next begins, or at the end of s.</li>
	 * <li>Lines break at spaces, and always at breakChar (or '\n'). The break char and the spaces
	 * around a soft break are not part of any line's visible text.</li>
	 * <li>A word wider than widthPx is not split; it gets a line of its own.</li>
	 * <li>n is clamped to lines.length - 1; an empty string gives 0 lines.</li>
	 * </ul>
	 * Returns n.
	 */
	public static int wrapString(SDKString s, short[] lines, int widthPx, short breakChar)
	{
		if (lines == null || lines.length == 0)
		{
			return 0;
		}
		char brk = (char) breakChar;
		s_breakChar = brk;
		int n = 0;
		if (s != null)
		{
			BitmapFont font = s_font;
			char[] chars = s.m_chars;
			int len = s.m_length;
			int maxLines = lines.length - 1;
			int pos = 0;
			while (pos < len && n < maxLines)
			{
				lines[++n] = (short) pos;
				int width = 0;
				int lastSpace = -1;
				boolean content = false;
				int next = len;
				int i = pos;
				while (i < len)
				{
					char c = chars[i];
					if (c == brk || c == '\n')
					{
						next = i + 1;
						break;
					}
					if (c == ' ')
					{
						if (content)
						{
							lastSpace = i;
						}
						width += s_spaceSpacing;
						i++;
						continue;
					}
					int advance = font.advance(c);
					if (width + advance > widthPx && content)
					{
						if (lastSpace >= 0)
						{
							// soft break after the last space; the next line starts at its word
							next = lastSpace + 1;
						}
						else
						{
							// one word wider than the line: finish the word on this line
							while (i < len && chars[i] != ' ' && chars[i] != brk && chars[i] != '\n')
							{
								i++;
							}
							next = (i < len && chars[i] != ' ') ? i + 1 : i;
						}
						// a soft break drops the spaces that follow it
						while (next < len && chars[next] == ' ')
						{
							next++;
						}
						break;
					}
					content = true;
					width += advance;
					i++;
				}
				pos = next;
			}
		}
		lines[0] = (short) n;
		return n;
	}

	/**
	 * Draws count lines of a string wrapped by wrapString, from lines index first (1 = the first
	 * line), one line pitch (getLineSize() + getLeadingSpacing()) apart. Each line is aligned by
	 * itself for HCENTER or RIGHT. VCENTER centres the block of count lines on y, BOTTOM puts its
	 * end on y.
	 */
	public static void drawWrappedString(SDKString s, short[] lines, int first, int count, int x,
			int y, int anchor)
	{
		if (s == null || lines == null || lines.length == 0)
		{
			return;
		}
		BitmapFont font = s_font;
		int pitch = font.m_lineSize + font.m_leading;
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= count * pitch >> 1;
		}
		else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
		{
			y -= count * pitch;
		}
		if (first < 1)
		{
			count += first - 1;
			first = 1;
		}
		int numLines = Math.min(lines[0], lines.length - 1);
		int len = s.m_length;
		char[] chars = s.m_chars;
		char brk = s_breakChar;
		for (int k = first; k < first + count && k <= numLines; k++)
		{
			int start = Math.max(0, Math.min(lines[k], len));
			int end = (k < numLines) ? Math.max(start, Math.min(lines[k + 1], len)) : len;
			// the line stops at a forced break (the last line may hold the rest of a clamped text)
			for (int i = start; i < end; i++)
			{
				if (chars[i] == brk || chars[i] == '\n')
				{
					end = i;
					break;
				}
			}
			while (end > start && chars[end - 1] == ' ')
			{
				end--;
			}
			drawLine(font, s, start, end, x, y, anchor);
			y += pitch;
		}
	}

	/**
	 * Draws chars [start, end) of s with its top at y, aligned horizontally by anchor.
	 */
	private static void drawLine(BitmapFont font, SDKString s, int start, int end, int x, int y,
			int anchor)
	{
		Graphics g = s_graphics;
		if (g == null || start >= end)
		{
			return;
		}
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= measure(font, s, start, end) >> 1;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= measure(font, s, start, end);
		}
		char[] chars = s.m_chars;
		Image img = font.m_image;
		int lineSize = font.m_lineSize;
		for (int i = start; i < end; i++)
		{
			char c = chars[i];
			if (c == ' ')
			{
				x += s_spaceSpacing;
				continue;
			}
			int glyph = font.find(c);
			if (glyph < 0)
			{
				continue;
			}
			int w = font.m_widths[glyph];
			if (img != null && w > 0 && font.m_drawable[glyph])
			{
				g.drawRegion(img, font.m_xs[glyph], font.m_ys[glyph], w, lineSize,
						Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			}
			x += w + font.m_charSpacing;
		}
	}

	private static int measure(BitmapFont font, SDKString s, int start, int end)
	{
		char[] chars = s.m_chars;
		int width = 0;
		for (int i = start; i < end; i++)
		{
			char c = chars[i];
			width += (c == ' ') ? s_spaceSpacing : font.advance(c);
		}
		return width;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * The strings of one loaded chunk: ids m_firstId .. m_firstId + m_strings.length - 1.
	 */
	private static final class StringChunk
	{
		final int m_firstId;
		final String[] m_strings;

		StringChunk(int firstId, String[] strings)
		{
			m_firstId = firstId;
			m_strings = strings;
		}
	}

	/**
	 * A font image with its glyph table, sorted by char for a binary search.
	 */
	private static final class BitmapFont
	{
		final Image m_image;
		int m_lineSize = DEFAULT_LINE_SIZE;
		int m_leading;
		int m_charSpacing;
		char[] m_chars = new char[0];
		int[] m_xs;
		int[] m_ys;
		int[] m_widths;
		/** False for glyphs whose region lies outside the image (drawRegion would throw). */
		boolean[] m_drawable;

		BitmapFont(Image image, byte[] rff)
		{
			m_image = image;
			if (rff == null)
			{
				return;
			}
			try
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rff));
				if (in.readUnsignedByte() != 1)
				{
					return;
				}
				int lineSize = in.readUnsignedByte();
				int leading = in.readByte();
				int charSpacing = in.readByte();
				int count = in.readUnsignedShort();
				char[] chars = new char[count];
				int[] xs = new int[count];
				int[] ys = new int[count];
				int[] widths = new int[count];
				for (int i = 0; i < count; i++)
				{
					chars[i] = in.readChar();
					xs[i] = in.readUnsignedShort();
					ys[i] = in.readUnsignedShort();
					widths[i] = in.readUnsignedByte();
				}
				sort(chars, xs, ys, widths);
				boolean[] drawable = new boolean[count];
				for (int i = 0; i < count; i++)
				{
					drawable[i] = image != null && xs[i] + widths[i] <= image.getWidth()
							&& ys[i] + lineSize <= image.getHeight();
				}
				if (lineSize > 0)
				{
					m_lineSize = lineSize;
				}
				m_leading = leading;
				m_charSpacing = charSpacing;
				m_xs = xs;
				m_ys = ys;
				m_widths = widths;
				m_drawable = drawable;
				m_chars = chars;
			}
			catch (Throwable t)
			{
				// bad metrics: the font keeps no glyphs
			}
		}

		/**
		 * Index of c's glyph, else of its upper case's glyph, else -1.
		 */
		int find(char c)
		{
			int i = search(c);
			if (i < 0)
			{
				char upper = Character.toUpperCase(c);
				if (upper != c)
				{
					i = search(upper);
				}
			}
			return i;
		}

		/**
		 * The advance of a char other than ' '.
		 */
		int advance(char c)
		{
			int i = find(c);
			return (i < 0) ? 0 : m_widths[i] + m_charSpacing;
		}

		private int search(char c)
		{
			char[] chars = m_chars;
			int lo = 0;
			int hi = chars.length - 1;
			while (lo <= hi)
			{
				int mid = (lo + hi) >>> 1;
				char m = chars[mid];
				if (m < c)
				{
					lo = mid + 1;
				}
				else if (m > c)
				{
					hi = mid - 1;
				}
				else
				{
					return mid;
				}
			}
			return -1;
		}

		/**
		 * Insertion sort of the glyph table by char (a few hundred entries at most).
		 */
		private static void sort(char[] chars, int[] xs, int[] ys, int[] widths)
		{
			for (int i = 1; i < chars.length; i++)
			{
				char c = chars[i];
				int x = xs[i];
				int y = ys[i];
				int w = widths[i];
				int j = i - 1;
				while (j >= 0 && chars[j] > c)
				{
					chars[j + 1] = chars[j];
					xs[j + 1] = xs[j];
					ys[j + 1] = ys[j];
					widths[j + 1] = widths[j];
					j--;
				}
				chars[j + 1] = c;
				xs[j + 1] = x;
				ys[j + 1] = y;
				widths[j + 1] = w;
			}
		}
	}
}
