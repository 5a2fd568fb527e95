/*
 * Tests SDKMoreGames through a subclass that counts icon lookups and returns an image only for the
 * code "LOG". Product data is encoded as a UTF prefix, a count byte and UTF codes, then
 * zero-padded to 70 bytes for setProductData. The key test sets fonts and calls reset before
 * driving processKey, update and paint in turn, so icons are requested only once painting happens.
 */
package com.ea.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import testing.Phone;

/**
 * Product data, keys and painting of the more-games screen.
 */
public class SDKMoreGamesTest
{
	@BeforeClass
	public static void boot()
	{
		Phone.boot();
	}

	private static final class Games extends SDKMoreGames
	{
		int m_imageCalls;

		Games()
		{
			super(240, 320);
		}

		public Image getImage(String code)
		{
			m_imageCalls++;
			// Every other code yields null, so painting must cope with missing icons.
			return code.equals("LOG") ? Image.createImage(16, 16) : null;
		}
	}

	/** The product data as the game hands it: exactly 70 bytes, zero padded. */
	private static byte[] productData(String prefix, String[] codes) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(prefix);
		out.writeByte(codes.length);
		for (int i = 0; i < codes.length; i++)
		{
			out.writeUTF(codes[i]);
		}
		byte[] data = new byte[70];
		// The encoding must fit in 70 bytes or arraycopy throws; the first test's data takes 25 +
		// 1 + 3 × 7 + 5 = 52 bytes, leaving 18 zeros.
		System.arraycopy(bytes.toByteArray(), 0, data, 0, bytes.size());
		return data;
	}

	@Test
	public void productDataDecidesAvailability() throws IOException
	{
		Games games = new Games();
		assertFalse(games.isAvailable());
		games.setProductData(productData("http://example.com/g?c=",
				new String[] { "28182", "24171", "33322", "LOG" }));
		assertTrue(games.isAvailable());
		// icons are asked for only when the screen is drawn
		assertEquals(0, games.m_imageCalls);

		games.setProductData(new byte[70]);
		assertFalse(games.isAvailable());
		games.setProductData(null);
		assertFalse(games.isAvailable());
		// The length prefix claims 3 bytes but only 2 follow, so the prefix string cannot be read
		// whole.
		games.setProductData(new byte[] { 0, 3, 'a', 'b' });
		assertFalse(games.isAvailable());
	}

	@Test
	public void keysMoveAndBackLeaves() throws IOException
	{
		Games games = new Games();
		games.setProductData(productData("u/", new String[] { "28182", "LOG" }));
		games.setFonts(new Object[] { SDKUtils.loadFont(null, null), null, null, null, null });
		games.reset();
		assertTrue(games.isActive());

		Image screen = Image.createImage(240, 320);
		// Mixes negative codes, the digit characters '8', '2', '4', '6', small numbers and 99;
		// only the absence of errors and the active state are checked.
		int[] moves = { -2, '8', 6, -1, '2', 1, -3, -4, 2, 5, '4', '6', 0, 99 };
		for (int i = 0; i < moves.length; i++)
		{
			games.processKey(moves[i]);
			games.update();
			games.paint(screen.getGraphics());
		}
		assertTrue(games.m_imageCalls > 0);
		assertTrue(games.isActive());

		// Key -7 leaves the screen; reset reactivates it.
		games.processKey(-7);
		assertFalse(games.isActive());
		games.reset();
		assertTrue(games.isActive());

		// a screen with no products still draws
		games.setProductData(null);
		games.setScreenSize(320, 240);
		games.paint(Image.createImage(320, 240).getGraphics());
	}
}
