/*
 * Drives one emulated phone through the front end by key presses and checks the scene states,
 * engine getters and stored records after each step. The tests run in name order, a_ to k_, and
 * share the app that a_ starts, so each one begins where the previous one left off and none can
 * run alone. j_ and k_ restart through Menus.startToMainMenu, so they check what was kept in the
 * record store rather than in memory.
 */
package game;

import static game.Menus.at;
import static game.Menus.e;
import static game.Menus.record;
import static game.Menus.waitAt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.sims3.MonkeyApp;

import testing.Phone;

/**
 * One player from a fresh phone: sound prompt, loading, title, main menu, a new sim in slot 0 made
 * with the create-a-sim screens and named, then two more starts: the slot continues in the house,
 * and it is deleted.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndNewGameTest
{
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

	/**
	 * Joins slot 0's ten sim attributes, indices 0 to 9, into one space-separated string, so that
	 * two snapshots compare unequal if any attribute changed.
	 */
	private static String attributes()
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 10; i++)
			b.append(e().getSimData().getSimAttribute(0, i)).append(' ');
		return b.toString();
	}

	/** The five traits in slot 0's game store, after the magic, the tutorial flags and the 10
	 * attributes; -1 before a new game. */
	private static byte[] storedTraits() throws Exception
	{
		// copyOfRange's end index is exclusive, so this takes bytes 18 to 22, exactly five.
		return java.util.Arrays.copyOfRange(record("sim3wedat0"), 18, 23);
	}

	private static boolean inHouse() throws Exception
	{
		// Polls for up to 30 s until the game scene exists, is in play state 5 and is in house
		// mode.
		return Phone.waitFor(() -> e().getSceneGame() != null && SceneGame.m_state == 5 && e().getSceneGame().isHouseMode(),
				30000);
	}

	@Test
	public void a_soundPromptYesTurnsSoundOn() throws Exception
	{
		Phone.start(MonkeyApp.class);
		// State 4 is the language menu; SELECT keeps the first language, which is why j_ later
		// expects language index 0.
		assertTrue(waitAt(4));
		Phone.press(Phone.KEY_SELECT);
		assertTrue("sound prompt", waitAt(5));
		// Sound stays off until the prompt is answered; SOFT_LEFT answers yes.
		assertFalse(e().getSoundManager().isSoundEnabled());
		Phone.press(Phone.SOFT_LEFT);
		assertTrue("loading", Phone.waitFor(() -> SceneMenu.m_state == 1, 3000));
		assertTrue(e().getSoundManager().isSoundEnabled());
	}

	@Test
	public void b_loadingEndsInTheIntro() throws Exception
	{
		assertTrue(Phone.waitFor(() -> SceneMenu.m_state == 6, 20000));
		assertNotNull("main menu built", Menus.field(SceneMenu.class, e().getSceneMenu(), "m_mainMenu"));
	}

	@Test
	public void c_titleWaitsForSelectThenMainMenu() throws Exception
	{
		assertTrue(Menus.title());
		// Waits half a second, then checks the state is still 6: the title does not leave by
		// itself.
		Thread.sleep(500);
		assertEquals(6, SceneMenu.m_state);
		Phone.press(Phone.KEY_SELECT);
		assertTrue(waitAt(7));
	}

	@Test
	public void d_mainMenuMovesWrapsAndAsksBeforeExit() throws Exception
	{
		// menu[2] is the cursor index and entries start at offset 5, so menu[5 + menu[2]] is the
		// highlighted entry.
		short[] menu = (short[]) Menus.field(SceneMenu.class, e().getSceneMenu(), "m_mainMenu");
		Phone.press(Phone.KEY_DOWN);
		Phone.press(Phone.KEY_DOWN);
		assertEquals(63, menu[5 + menu[2]]);
		Phone.press(Phone.KEY_UP);
		Phone.press(Phone.KEY_UP);
		Phone.press(Phone.KEY_UP);
		// From the third entry, three UP presses pass the top and wrap to the last entry.
		assertEquals("wrapped to Exit", 45, menu[5 + menu[2]]);
		// On the main menu, BACK asks for exit confirmation in state 19; SOFT_RIGHT declines it.
		Phone.press(Menus.BACK);
		assertTrue("exit confirm", waitAt(19));
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(waitAt(7));
		Phone.press(Phone.KEY_DOWN);
		// Checks that the menu cursor still moves after the dialog is dismissed.
		assertEquals(54, menu[5 + menu[2]]);
	}

	@Test
	public void e_playOnAnEmptySlotStartsCreateASim() throws Exception
	{
		Phone.press(Phone.KEY_SELECT);
		assertTrue("slots", waitAt(14));
		// Slot 0 is preselected and empty, so SELECT goes into create-a-sim (state 10) rather than
		// loading a game.
		assertEquals(0, e().getRMSGameSlotIndex());
		assertFalse(e().getRMSActiveGame());
		Phone.press(Phone.KEY_SELECT);
		assertTrue("appearance", waitAt(10));
	}

	@Test
	public void f_appearanceRowsChangeTheSim() throws Exception
	{
		String before = attributes();
		Phone.press(Phone.KEY_RIGHT); // preset row: the next preset
		String preset = attributes();
		assertNotEquals(before, preset);
		// Two DOWN presses reach the skin colour row, which the test reads as attribute 1.
		Phone.press(Phone.KEY_DOWN);
		Phone.press(Phone.KEY_DOWN); // skin colour row
		int skin = e().getSimData().getSimAttribute(0, 1);
		Phone.press(Phone.KEY_RIGHT);
		assertNotEquals(skin, e().getSimData().getSimAttribute(0, 1));
		Phone.press(Phone.SOFT_LEFT);
		assertTrue("persona", waitAt(11));
	}

	@Test
	public void g_personaIsChosenBeforeNext() throws Exception
	{
		// A left command of 0 means no Next is offered until a persona is chosen.
		assertEquals("no next yet", 0, e().getLeftCommandID());
		Phone.press(Phone.KEY_DOWN);
		Phone.press(Phone.KEY_SELECT);
		assertEquals(1, e().getSimData().getPersona());
		Phone.press(Phone.SOFT_LEFT);
		assertTrue("traits", waitAt(12));
	}

	@Test
	public void h_exactlyFiveTraitsOfferNext() throws Exception
	{
		SimData sd = e().getSimData();
		Phone.press(Phone.KEY_SELECT);
		Phone.press(Phone.KEY_DOWN);
		Phone.press(Phone.KEY_SELECT); // trait 1 excludes trait 0 (the data pairs them)
		assertEquals(1, sd.getNumPlayerTraits());
		// Runs for t = 3, 5, 7 and 9: two DOWN presses and a SELECT each time add one trait, so
		// the set becomes {1, 3, 5, 7, 9}.
		for (int t = 3; t <= 9; t += 2)
		{
			Phone.press(Phone.KEY_DOWN);
			Phone.press(Phone.KEY_DOWN);
			Phone.press(Phone.KEY_SELECT);
		}
		assertEquals(5, sd.getNumPlayerTraits());
		// Left command 2 means Next is offered, which happens only when exactly five traits are
		// chosen.
		assertEquals(2, e().getLeftCommandID());
		Phone.press(Phone.KEY_SELECT); // trait 9 off again: four, no next
		assertEquals(0, e().getLeftCommandID());
		// SELECT turns trait 9 back on, so there are five traits again and SOFT_LEFT can advance.
		Phone.press(Phone.KEY_SELECT);
		Phone.press(Phone.SOFT_LEFT);
		assertTrue("name", waitAt(13));
	}

	@Test
	public void i_typedNameStartsTheGameInTheHouse() throws Exception
	{
		// Character 10 is Enter; on an empty name it must leave the screen at state 13.
		Phone.type(10);
		assertTrue("an empty name is refused", at(13));
		for (char c : new char[] { 'B', 'O', 'B', 8, 'X' }) // 8: Backspace
			Phone.type(c);
		assertEquals("BOX", e().getSimName().toString());
		Phone.type(10);
		assertTrue("create confirm", waitAt(18));
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(inHouse());
		// The settings record holds each slot's active flag and name.
		byte[] settings = record("sim3weset");
		assertTrue(Menus.active(settings, 0));
		assertEquals("BOX", Menus.name(settings, 0));
		assertArrayEquals("the new game's traits stored", new byte[] { 1, 3, 5, 7, 9 }, storedTraits());
		assertEquals(1, e().getSimData().getPersona());
	}

	@Test
	public void j_nextStartLoadsTheSlotAndPlayContinuesIt() throws Exception
	{
		// SOFT_RIGHT answers No at the sound prompt, which is why sound is off here.
		Menus.startToMainMenu(Phone.SOFT_RIGHT);
		assertFalse("sound No", e().getSoundManager().isSoundEnabled());
		assertEquals(0, e().getRMSLangIndex());
		assertEquals("BOX", e().getSimName(0).toString());
		Phone.press(Phone.KEY_SELECT);
		assertTrue(waitAt(14));
		assertTrue(e().getRMSActiveGame());
		Phone.press(Phone.KEY_SELECT);
		assertTrue(inHouse());
		assertEquals(1, e().getSimData().getPersona());
		assertEquals(5, e().getSimData().getNumPlayerTraits());
	}

	@Test
	public void k_deleteOneSlot() throws Exception
	{
		Menus.startToMainMenu(Phone.SOFT_RIGHT);
		Phone.press(Phone.KEY_SELECT);
		assertTrue(waitAt(14));
		Phone.press(Phone.KEY_UP); // the Delete button
		Phone.press(Phone.KEY_SELECT);
		assertTrue("delete mode", waitAt(15));
		Phone.press(Phone.KEY_SELECT);
		assertTrue("confirm", waitAt(16));
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(waitAt(14));
		// Deleting a slot clears only its active flag in the settings; the game store keeps its
		// bytes.
		assertFalse(Menus.active(record("sim3weset"), 0));
		assertArrayEquals("the game store is kept", new byte[] { 1, 3, 5, 7, 9 }, storedTraits());
	}
}
