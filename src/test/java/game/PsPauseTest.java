/*
 * Drives one game run through emulator key presses and checks the pause menu and the save record
 * in slot 0. The tests run in name order and depend on one another: boot starts a new game, c
 * saves and keeps the record bytes in s_saved, and later tests compare the record or the loaded
 * game against it. Money traces through the run: 700 at the start, plus 123 gives 823 saved, plus
 * 7 gives 830, and minus 30 gives 800. The last two tests overwrite the record directly and check
 * that the slot resets to 700.
 */
package game;

import static org.junit.Assert.*;
import static game.InGame.*;


import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;


import testing.Phone;

/**
 * One game run from MonkeyApp: the pause menu (hidden and shown, resume, options, help,
 * save, quit without saving, save and quit, save and exit), a saved game loading back as saved,
 * and a damaged record resetting its slot.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PsPauseTest
{
	/**
	 * Captured once at boot. The Display in the first test and destroyed() both use this instance,
	 * even after a later startApp.
	 */
	static MIDlet s_app;
	/**
	 * Filled by c_saveKeepsPlaying. It must run first, because d compares the whole record, e
	 * reads the saved time, and h compares the length.
	 */
	static byte[] s_saved;

	@BeforeClass
	public static void boot() throws Exception
	{
		InGame.boot();
		startApp();
		s_app = MIDletBridge.getCurrentMIDlet();
		newGame();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		Phone.stop();
	}

	static boolean paused() throws Exception
	{
		return field(game(), "m_pauseMenuActive").getBoolean(game());
	}

	static int pauseState() throws Exception
	{
		return field(game(), "m_pauseMenuState").getInt(game());
	}

	static byte[] record() throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore("sim3wedat0", false);
		byte[] b = rs.getRecord(1);
		rs.closeRecordStore();
		return b;
	}

	/**
	 * Reads a big-endian int from bytes 31..34, the same way readInt would. For example, the bytes
	 * 0, 0, 3, 55 give 3*256+55 = 823.
	 */
	static int money(byte[] rec)
	{
		// magic, tutorial flags, 10 attributes, 5 traits, time timer, time total, money
		return ((rec[31] & 255) << 24) | ((rec[32] & 255) << 16) | ((rec[33] & 255) << 8) | (rec[34] & 255);
	}

	/** Answers message boxes, events and other screens with 5 until the house plays. */
	static void settle() throws Exception
	{
		assertTrue("in play", Phone.waitFor(() -> {
			int st = SceneGame.m_state;
			// The game() != null check keeps presses away while no game scene exists. Each of
			// these states is answered with a single select press per poll.
			if (game() != null && (st == 9 || st == 19 || st == 14 || st == 15 || st == 18))
				Phone.press(Phone.KEY_SELECT);
			// Waiting for the fade to finish keeps a following press from landing mid-transition.
			return playing(0) && !engine().isFading();
		}, 30000));
		assertNoErrors();
	}

	/** RSK opens the pause menu; the item at index is chosen with 8s and 5. */
	static void pauseItem(int index) throws Exception
	{
		// Settling first makes the right soft key reach the playing house, not a message box.
		settle();
		Phone.press(Phone.SOFT_RIGHT);
		// State 0 is the top list. index counts down-presses from its first item: 1 options, 3
		// save, 4 save and quit, 5 save and exit, 6 quit.
		assertTrue("pause menu", Phone.waitFor(() -> paused() && pauseState() == 0, 3000));
		for (int i = 0; i < index; i++)
			Phone.press(Phone.KEY_DOWN);
		Phone.press(Phone.KEY_SELECT);
	}

	static boolean destroyed() throws Exception
	{
		java.lang.reflect.Field f = MIDlet.class.getDeclaredField("destroyed");
		f.setAccessible(true);
		return f.getBoolean(s_app);
	}

	static boolean mainMenu()
	{
		return engine().getSceneMenu() != null && SceneMenu.m_state == 7;
	}

	/** From the main menu: Play, slot 0, and wait for the house. */
	static void continueSlot0() throws Exception
	{
		// Main menu state 7. The first select takes Play, and the second picks the first slot in
		// state 14.
		assertTrue("main menu", Phone.waitFor(PsPauseTest::mainMenu, 30000));
		Phone.press(Phone.KEY_SELECT);
		assertTrue("slot select", Phone.waitFor(() -> SceneMenu.m_state == 14, 5000));
		Phone.press(Phone.KEY_SELECT);
		settle();
	}

	@Test
	public void a_hiddenAndShownAgainPausesTheGame() throws Exception
	{
		// another screen over the canvas (AppEngine.hideNotify), then the canvas again (showNotify)
		Display d = Display.getDisplay(s_app);
		// Any other Displayable over the canvas triggers hideNotify, which must pause both the
		// engine and the game.
		d.setCurrent(new Form(""));
		assertTrue("hidden", Phone.waitFor(() -> engine().isPaused() && paused(), 3000));
		d.setCurrent(engine());
		assertTrue("shown", Phone.waitFor(() -> !engine().isPaused(), 3000));
		Phone.press(Phone.KEY_SELECT); // resume
		assertTrue(Phone.waitFor(() -> !paused(), 3000));
		// the MIDlet paused and started again (MonkeyApp.pauseApp / startApp)
		MIDletBridge.getMIDletAccess(s_app).pauseApp();
		assertTrue(engine().isPaused());
		assertTrue("pause menu over the game", paused());
		MIDletBridge.getMIDletAccess(s_app).startApp();
		assertFalse("frames run again", engine().isPaused());
		int time = engine().getSimData().getGameTimeAbs();
		// Frames run again, yet the game time must not move while the pause menu is up.
		Thread.sleep(1500);
		assertEquals("game time stands while the pause menu is up", time, engine().getSimData().getGameTimeAbs());
		Phone.press(Phone.KEY_SELECT); // resume
		assertTrue("resumed", Phone.waitFor(() -> !paused() && playing(0), 3000));
		assertTrue("game time runs", Phone.waitFor(() -> engine().getSimData().getGameTimeAbs() > time, 5000));
		assertNoErrors();
	}

	@Test
	public void b_optionsAndHelpReturnToThePauseMenu() throws Exception
	{
		pauseItem(1);
		assertTrue("in-game options", Phone.waitFor(() -> engine().getSharedMenuState() == 1, 3000));
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(Phone.waitFor(() -> engine().getSharedMenuState() == -1 && paused(), 3000));
		Phone.press(Phone.KEY_DOWN);
		Phone.press(Phone.KEY_SELECT);
		assertTrue("help list", Phone.waitFor(() -> engine().getSharedMenuState() == 3, 3000));
		Phone.press(Phone.KEY_SELECT);
		assertTrue("help page", Phone.waitFor(() -> engine().getSharedMenuState() == 4, 3000));
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(Phone.waitFor(() -> engine().getSharedMenuState() == 3, 3000));
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(Phone.waitFor(() -> engine().getSharedMenuState() == -1 && paused() && pauseState() == 0, 3000));
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue("back in play", Phone.waitFor(() -> !paused(), 3000));
		assertNoErrors();
	}

	@Test
	public void c_saveKeepsPlaying() throws Exception
	{
		SimData sd = engine().getSimData();
		sd.adjustMoney(123);
		// Changes several kinds of state so that e can check that each one survives a save and
		// reload.
		sd.adjustInventory(2, 1);
		sd.careerAcceptJob(1, 0);
		sd.cheatMenuHook(14); // cooking +1 rank
		sd.cheatMenuHook(12); // everyone friends
		engine().getSimWorld().objectBuy(34, 0, 0, 0);
		pauseItem(3);
		assertTrue("save box", Phone.waitFor(() -> pauseState() == 2, 3000));
		Phone.press(Phone.SOFT_LEFT);
		assertTrue("saved, back in play", Phone.waitFor(() -> !paused() && playing(0), 3000));
		s_saved = record();
		assertEquals(823, money(s_saved));
	}

	@Test
	public void d_quitWithoutSavingKeepsTheRecord() throws Exception
	{
		engine().getSimData().adjustMoney(1000);
		// The 1000 added here is never saved, so the record must stay byte-identical to s_saved.
		pauseItem(6);
		assertTrue("quit box", Phone.waitFor(() -> pauseState() == 1, 3000));
		Phone.press(Phone.KEY_SELECT);
		assertTrue("main menu", Phone.waitFor(PsPauseTest::mainMenu, 30000));
		assertArrayEquals(s_saved, record());
		assertNoErrors();
	}

	@Test
	public void e_savedGameLoadsBackAsSaved() throws Exception
	{
		continueSlot0();
		SimData sd = engine().getSimData();
		assertEquals(823, sd.getMoney());
		assertEquals(1, sd.getInventoryCount(2));
		assertEquals(1, sd.getSimCareer(0));
		assertEquals(1, sd.getSkillRank(0));
		assertEquals("friends", 5, sd.getRelState(2));
		assertTrue("bought decor", engine().getSimWorld().playerOwnsObject(34));
		assertNotNull("decor in the house", game().findRandomObjectByType(34));
		// The saved time sits at bytes 27..30, just before money. After loading, the time may move
		// on by less than 60.
		int savedTime = ((s_saved[27] & 255) << 24) | ((s_saved[28] & 255) << 16) | ((s_saved[29] & 255) << 8) | (s_saved[30] & 255);
		assertTrue("time goes on from the saved time", sd.getGameTimeAbs() >= savedTime && sd.getGameTimeAbs() < savedTime + 60);
	}

	@Test
	public void f_saveAndQuitToTheMainMenu() throws Exception
	{
		engine().getSimData().adjustMoney(7);
		// Saves 823+7 = 830, then returns to the main menu.
		pauseItem(4);
		assertTrue("save and quit box", Phone.waitFor(() -> pauseState() == 3, 3000));
		Phone.press(Phone.SOFT_LEFT);
		assertTrue("main menu", Phone.waitFor(PsPauseTest::mainMenu, 30000));
		assertEquals(830, money(record()));
		assertNoErrors();
	}

	@Test
	public void g_saveAndExitEndsTheMidlet() throws Exception
	{
		continueSlot0();
		// Continues from 830, so the saved money is 800.
		engine().getSimData().adjustMoney(-30);
		pauseItem(5);
		assertTrue("save and exit box", Phone.waitFor(() -> pauseState() == 4, 3000));
		Phone.press(Phone.SOFT_LEFT);
		assertTrue("MIDlet destroyed", Phone.waitFor(() -> destroyed(), 10000));
		assertEquals(800, money(record()));
		assertNoErrors();
	}

	@Test
	public void h_damagedRecordResetsTheSlot() throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore("sim3wedat0", false);
		// A six-byte record with byte 3 = 86. Starting the app again must detect the short record
		// and rewrite it with defaults at full length.
		rs.setRecord(1, new byte[] { 0, 0, 0, 86, 0, 0 }, 0, 6);
		rs.closeRecordStore();
		startApp();
		byte[] rec = record();
		assertEquals("rewritten with defaults", 86, rec[3]);
		assertEquals(s_saved.length, rec.length);
		assertEquals(700, money(rec));
		assertEquals(700, engine().getSimData().getMoney());
	}

	@Test
	public void i_recordRoundTripAndWrongMagic() throws Exception
	{
		byte[] rec = record();
		engine().getSimData().adjustMoney(55);
		// Loading discards the unsaved +55. Saving straight after must write the exact bytes that
		// were read.
		engine().loadRMSGameData();
		assertEquals(700, engine().getSimData().getMoney());
		engine().saveRMSGameData();
		assertArrayEquals(rec, record());

		// Byte 3 is changed to 87 while everything else stays valid. Loading then resets the slot
		// and writes 86 back.
		rec[3] = 87;
		RecordStore rs = RecordStore.openRecordStore("sim3wedat0", false);
		rs.setRecord(1, rec, 0, rec.length);
		rs.closeRecordStore();
		engine().getSimData().adjustMoney(55);
		engine().loadRMSGameData();
		assertEquals("wrong magic resets", 700, engine().getSimData().getMoney());
		assertEquals(86, record()[3]);
	}
}
