package com.ea.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import testing.Phone;

/**
 * Text header, string chunks and bitmap-font layout against a font built here: line size 10,
 * leading 2, char spacing 1; glyphs 'a' 5 px, 'b' 7 px, 'X' 9 px, and 'q' whose region lies
 * outside the image. So 'a' advances 6, 'b' 8, 'X' (and 'x', through its upper case) 10.
 */
public class SDKUtilsTextTest
{
	private static final int RED = 0xFF0000;
	private static Object s_font;

	@BeforeClass
	public static void boot() throws IOException
	{
		Phone.boot();
		Image image = Image.createImage(32, 10);
		Graphics g = image.getGraphics();
		g.setColor(RED);
		g.fillRect(0, 0, 5, 10);
		g.setColor(0x00FF00);
		g.fillRect(5, 0, 7, 10);
		g.setColor(0x0000FF);
		g.fillRect(12, 0, 9, 10);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(1);
		out.writeByte(10);
		out.writeByte(2);
		out.writeByte(1);
		out.writeShort(4);
		glyph(out, 'b', 5, 7);
		glyph(out, 'a', 0, 5);
		glyph(out, 'X', 12, 9);
		glyph(out, 'q', 60, 5);
		s_font = SDKUtils.loadFont(image, bytes.toByteArray());
	}

	private static void glyph(DataOutputStream out, char c, int x, int width) throws IOException
	{
		out.writeShort(c);
		out.writeShort(x);
		out.writeShort(0);
		out.writeByte(width);
	}

	private static byte[] header() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(2);
		out.writeByte(4);
		String[][] langs = { { "", "English", "OK", "Back", "Language" },
				{ "fr/", "Francais", "Oui", "Retour", "Langue" } };
		for (int i = 0; i < langs.length; i++)
		{
			for (int j = 0; j < langs[i].length; j++)
			{
				out.writeUTF(langs[i][j]);
			}
		}
		return bytes.toByteArray();
	}

	private static SDKString s(String text)
	{
		return new SDKString(text);
	}

	@Before
	public void useTestFont()
	{
		SDKUtils.setFont(s_font);
		SDKUtils.setSpaceSpacing(5);
	}

	@Test
	public void measuresWithTheFontMetrics()
	{
		assertEquals(10, SDKUtils.getLineSize());
		assertEquals(2, SDKUtils.getLeadingSpacing());
		assertEquals(6 + 6 + 5 + 8, SDKUtils.getStringSize(s("aa b")));
		// 'x' falls back to 'X'; 'z' has no glyph and advances 0; 'q' is measured though not drawable
		assertEquals(10 + 0 + 6, SDKUtils.getStringSize(s("xzq")));
		assertEquals(6 + 8, SDKUtils.getSubStringSize(s("aab"), 1, 2));
		assertEquals(8, SDKUtils.getSubStringSize(s("aab"), 2, 5));
		assertEquals(0, SDKUtils.getStringSize(null));

		// the space advance is one global value that setFont does not reset
		SDKUtils.setSpaceSpacing(3);
		SDKUtils.setFont(s_font);
		assertEquals(3, SDKUtils.getSpaceSpacing());
		assertEquals(6 + 3 + 6, SDKUtils.getStringSize(s("a a")));

		// a missing font still has a line size to divide by
		SDKUtils.setFont(null);
		assertTrue(SDKUtils.getLineSize() > 0);
		SDKUtils.setFont(SDKUtils.loadFont(null, null));
		assertTrue(SDKUtils.getLineSize() > 0);
		assertEquals(0, SDKUtils.getStringSize(s("abc")));
		SDKUtils.setFont(SDKUtils.loadFont(null, new byte[] { 9, 9, 9 }));
		assertTrue(SDKUtils.getLineSize() > 0);
	}

	@Test
	public void wrapsAtSpacesForcedBreaksAndLongWords()
	{
		short[] lines = new short[10];
		// "aa aa" is 6+6+5+6+6 = 29 px, so a third "aa" does not fit in 30
		assertEquals(2, SDKUtils.wrapString(s("aa aa aa"), lines, 30, (short) '|'));
		assertEquals(0, lines[1]);
		assertEquals(6, lines[2]);

		// '|' always breaks, even with room to spare
		SDKUtils.wrapString(s("aa|aa"), lines, 100, (short) '|');
		assertEquals(2, lines[0]);
		assertEquals(3, lines[2]);

		// a word wider than the width is not split and gets a line of its own
		SDKUtils.wrapString(s("aa bbbbbbbb aa"), lines, 20, (short) '|');
		assertEquals(3, lines[0]);
		assertEquals(0, lines[1]);
		assertEquals(3, lines[2]);
		assertEquals(12, lines[3]);

		// the count is clamped to the room in the array
		short[] small = new short[3];
		SDKUtils.wrapString(s("a|a|a|a|a"), small, 100, (short) '|');
		assertEquals(2, small[0]);

		SDKUtils.wrapString(s(""), lines, 100, (short) '|');
		assertEquals(0, lines[0]);
	}

	@Test
	public void drawsGlyphsAtTheirAnchors()
	{
		Image target = Image.createImage(60, 60);
		Graphics g = target.getGraphics();
		SDKUtils.setGraphics(g);

		clear(g);
		// "a" is 6 px wide, so HCENTER at 20 puts the glyph at x 17..21
		SDKUtils.drawString(s("a"), 20, 0, Graphics.TOP | Graphics.HCENTER);
		assertEquals(RED, pixel(target, 17, 5));
		assertEquals(RED, pixel(target, 21, 5));
		assertEquals(0xFFFFFF, pixel(target, 16, 5));
		// the out-of-image glyph and missing glyphs draw nothing and do not throw
		SDKUtils.drawString(s("qz"), 0, 40, Graphics.TOP | Graphics.LEFT);
		SDKUtils.drawString(null, 0, 0, 0);

		// two wrapped lines, pitch 12, centred on y 30: the first starts at y 18, the second at 30
		clear(g);
		short[] lines = new short[10];
		SDKUtils.wrapString(s("a|a"), lines, 100, (short) '|');
		SDKUtils.drawWrappedString(s("a|a"), lines, 1, lines[0], 10, 30,
				Graphics.LEFT | Graphics.VCENTER);
		assertEquals(0xFFFFFF, pixel(target, 12, 17));
		assertEquals(RED, pixel(target, 12, 18));
		assertEquals(RED, pixel(target, 12, 27));
		assertEquals(0xFFFFFF, pixel(target, 12, 28));
		assertEquals(RED, pixel(target, 12, 30));
		// each line holds one 5 px glyph from x 10
		assertEquals(RED, pixel(target, 10, 30));
		assertEquals(0xFFFFFF, pixel(target, 15, 30));
	}

	private static void clear(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 60, 60);
	}

	private static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void languagesAndHeaderStrings() throws IOException
	{
		assertEquals(2, SDKUtils.loadTextHeader(header()));
		assertEquals(-1, SDKUtils.chooseLanguage(-1));
		assertEquals(-1, SDKUtils.chooseLanguage(2));
		assertEquals(1, SDKUtils.chooseLanguage(1));
		assertEquals("fr/", SDKUtils.getFontDifferentiator(1));
		assertEquals("", SDKUtils.getFontDifferentiator(0));
		assertEquals("Francais", SDKUtils.getHeaderString(1, 0, null).toString());
		SDKString dst = new SDKString();
		assertSame(dst, SDKUtils.getHeaderString(0, 2, dst));
		assertEquals("Back", dst.toString());
		// ids outside the header (the engine passes -1 and -2) are empty, not null
		assertEquals(0, SDKUtils.getHeaderString(0, -1, dst).length());
		assertEquals(0, SDKUtils.getHeaderString(5, 0, null).length());

		// a missing header still gives one language to choose
		assertEquals(1, SDKUtils.loadTextHeader(null));
		assertEquals(0, SDKUtils.chooseLanguage(0));
	}

	@Test
	public void chunksLoadPerLanguageAndFallBackToEmpty() throws IOException
	{
		SDKUtils.loadTextHeader(header());
		SDKUtils.setCurrentLanguage(0);
		SDKUtils.loadStringsChunk(5);
		SDKUtils.loadStringsChunk(6);
		assertEquals("Hello", SDKUtils.getString(100, null).toString());
		assertEquals("Two hundred", SDKUtils.getString(200, null).toString());
		SDKString dst = new SDKString("old text");
		assertSame(dst, SDKUtils.getString(101, dst));
		assertEquals("Money %1", dst.toString());
		// ids no chunk holds are empty strings
		assertEquals(0, SDKUtils.getString(103, dst).length());
		assertNotNull(SDKUtils.getString(999, null));
		assertEquals(0, SDKUtils.getString(999, null).length());

		// setCurrentLanguage is a plain setter: header strings change, loaded chunks stay
		SDKUtils.setCurrentLanguage(1);
		assertEquals("Oui", SDKUtils.getHeaderString(SDKUtils.getCurrentLanguage(), 1, null)
				.toString());
		assertEquals("Hello", SDKUtils.getString(100, null).toString());
		// reloading reads the new language; its missing chunk 6 drops the old one
		SDKUtils.loadStringsChunk(5);
		SDKUtils.loadStringsChunk(6);
		assertEquals("Bonjour", SDKUtils.getString(100, null).toString());
		assertEquals(0, SDKUtils.getString(102, null).length());
		assertEquals(0, SDKUtils.getString(200, null).length());

		SDKUtils.freeStringsChunk(5);
		assertEquals(0, SDKUtils.getString(100, null).length());

		// a truncated chunk keeps the strings read before the end
		SDKUtils.setCurrentLanguage(0);
		SDKUtils.loadStringsChunk(7);
		assertEquals("Kept", SDKUtils.getString(300, null).toString());
		assertEquals(0, SDKUtils.getString(301, null).length());
	}
}
