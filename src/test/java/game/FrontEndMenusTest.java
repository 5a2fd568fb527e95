/*
 * Drives the front-end menus with key presses on the emulated phone, as one run whose tests go in
 * method-name order and each start where the last left off. A settings record is written before
 * the MIDlet starts. Each test then checks the stored record byte for byte or the shown screen
 * through the Menus helpers. The last test writes the record again with magic 87 and restarts the
 * app to see it replaced.
 */
package game;

import static game.Menus.e;
import static game.Menus.record;
import static game.Menus.shared;
import static game.Menus.waitAt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.sdk.SDKMoreGames;
import com.ea.sdk.SDKUtils;
import com.ea.sims3.MonkeyApp;

import testing.Phone;

/**
 * The main menu's other items, on a settings store written beforehand in the settings layout: options
 * (each toggle, the language, delete all), dreams, help, more games and exit; then a store with a
 * wrong magic number.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndMenusTest
{
	/**
	 * Kept so the exit test can read the MIDlet's destroyed field.
	 */
	private static MIDlet s_midlet;

	@BeforeClass
	public static void boot()
	{
		Phone.boot();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		Phone.stop();
	}

	/** Settings in the settings store's layout: options on, bonus, dream bits, xmas 5/7, language 1, ANN and ZED active. */
	private static byte[] settings(int magic) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(magic);
		out.writeInt(3);
		// Seven flags, all true but the seventh.
		for (int i = 0; i < 7; i++)
			out.writeBoolean(i != 6);
		// Each long holds its counter both at bit 40 and at bit 0, e.g. 2 << 40 | 2 for the
		// second.
		for (long bits = 1; bits <= 4; bits++)
			out.writeLong(bits << 40 | bits);
		out.writeInt(5);
		out.writeInt(7);
		out.writeByte(1);
		for (String name : new String[] { "ANN", "", "ZED" })
		{
			// Pads to eight characters and cuts there; writeChars stores two bytes per character,
			// so each name takes 16 bytes. The empty name becomes eight spaces, flagged inactive.
			out.writeChars((name + "        ").substring(0, 8));
			out.writeBoolean(!name.isEmpty());
		}
		return bytes.toByteArray();
	}

	@Test
	public void a_settingsLoadAndSaveInTheSameLayout() throws Exception
	{
		// 86 is the magic that test i expects the rewritten defaults to carry.
		byte[] saved = settings(86);
		Menus.putRecord("sim3weset", saved);
		s_midlet = Menus.startToMainMenu(Phone.SOFT_LEFT);
		assertEquals(1, e().getRMSLangIndex());
		assertEquals("ZED", e().getSimName(2).toString());
		Menus.mainMenu(63);
		assertTrue("options", shared(0));
		// The store is written on each toggle, and two toggles restore the flag, so the record
		// must equal the bytes first written.
		Phone.press(Phone.KEY_DOWN); // vibration, twice: saved twice
		Phone.press(Phone.KEY_SELECT);
		Phone.press(Phone.KEY_SELECT);
		assertArrayEquals(saved, record("sim3weset"));
	}

	@Test
	public void b_eachOptionTogglesAndIsSaved() throws Exception
	{
		byte[] before = record("sim3weset");
		// Test a left the cursor on vibration, so up reaches sound, whose toggle is not stored.
		Phone.press(Phone.KEY_UP); // sound: changes, not saved
		Phone.press(Phone.KEY_SELECT);
		assertFalse(e().getSoundManager().isSoundEnabled());
		assertArrayEquals(before, record("sim3weset"));
		for (int offset : new int[] { Menus.VIBRATION, Menus.TUTORIALS, Menus.AUTONOMY, Menus.PROMPTS, Menus.WINTER })
		{
			Phone.press(Phone.KEY_DOWN);
			Phone.press(Phone.KEY_SELECT);
			// Each toggle turns a true flag false, so the expected record changes only at that
			// offset.
			before[offset] = 0;
			assertArrayEquals("offset " + offset, before, record("sim3weset"));
		}
	}

	@Test
	public void c_languageFromOptionsIsSaved() throws Exception
	{
		Phone.press(Phone.KEY_DOWN);
		Phone.press(Phone.KEY_SELECT);
		assertTrue("language", shared(5));
		// Moving in the language list switches the language at once, before it is chosen.
		Phone.press(Phone.KEY_UP);
		assertEquals("previewed", 0, SDKUtils.getCurrentLanguage());
		Phone.press(Phone.KEY_SELECT);
		assertTrue(shared(0));
		assertEquals(0, record("sim3weset")[Menus.LANGUAGE]);
	}

	@Test
	public void d_deleteAllClearsSlotsAndDreams() throws Exception
	{
		Phone.press(Phone.KEY_DOWN);
		Phone.press(Phone.KEY_SELECT);
		assertTrue("confirm", shared(2));
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(shared(0));
		byte[] settings = record("sim3weset");
		// Delete all must free slots 0 and 2, clear the bonus and zero the 32 dream bytes.
		assertFalse(Menus.active(settings, 0) || Menus.active(settings, 2) || settings[Menus.BONUS] != 0);
		assertArrayEquals(new byte[32], Arrays.copyOfRange(settings, Menus.DREAMS, Menus.DREAMS + 32));
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(waitAt(7));
	}

	@Test
	public void e_dreamsGalleryScrollsAndGoesBack() throws Exception
	{
		Menus.mainMenu(62);
		assertTrue(waitAt(8));
		Phone.press(Phone.KEY_DOWN);
		assertEquals(1, e().getSceneMenu().getListOffset());
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(waitAt(7));
	}

	@Test
	public void f_helpListAndPageScroll() throws Exception
	{
		Menus.mainMenu(64);
		assertTrue("help", shared(3));
		Phone.press(Phone.KEY_DOWN);
		Phone.press(Phone.KEY_SELECT);
		assertTrue("page", shared(4));
		Phone.press(Phone.KEY_DOWN);
		Phone.press(Phone.KEY_DOWN);
		// Two presses move the page's top line from 0 to 2.
		assertEquals(2, Menus.field(Scene.class, e().getSceneMenu(), "m_uiTextBoxTopLine"));
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(shared(3));
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(waitAt(7));
	}

	@Test
	public void g_moreGamesListMovesAndGoesBack() throws Exception
	{
		Menus.mainMenu(66);
		assertTrue(waitAt(9));
		SDKMoreGames moreGames = e().getMoreGames();
		Phone.press(Phone.KEY_DOWN);
		assertEquals(1, Menus.field(SDKMoreGames.class, moreGames, "m_selected"));
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(waitAt(7));
		assertFalse(moreGames.isActive());
	}

	@Test
	public void h_exitEndsTheMidlet() throws Exception
	{
		Menus.mainMenu(45);
		assertTrue(waitAt(19));
		Phone.press(Phone.SOFT_LEFT);
		// Confirming exit with the left soft key must end the MIDlet.
		assertTrue(Phone.waitFor(() -> (Boolean) Menus.field(MIDlet.class, s_midlet, "destroyed"), 3000));
	}

	@Test
	public void i_wrongMagicIsReplacedByDefaults() throws Exception
	{
		Menus.putRecord("sim3weset", settings(87));
		// The menu scene's state is static and outlives the previous MIDlet, so it is reset before
		// the restart.
		SceneMenu.m_state = 0;
		Phone.start(MonkeyApp.class);
		assertTrue("language asked", waitAt(4));
		byte[] settings = record("sim3weset");
		// Byte 3 is the low byte of the big-endian magic, so 86 here means the record was
		// rewritten; language -1 makes the app ask for one.
		assertEquals(86, settings[3]);
		assertEquals(-1, settings[Menus.LANGUAGE]);
		assertFalse(Menus.active(settings, 0) || Menus.active(settings, 2));
	}
}
