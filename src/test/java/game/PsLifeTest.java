package game;

import static org.junit.Assert.*;
import static game.InGame.*;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.*;
import org.junit.runners.MethodSorters;

import testing.Phone;

/**
 * One game run from MonkeyApp: tutorials, the save prompt when travelling (on, then
 * switched off in the in-game options), the debug cheats, passing out at home and away, the
 * accident, and the end of a life.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PsLifeTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		InGame.boot();
		startApp();
		// a new game as the create-a-sim confirm starts it, without dismissing the tutorial
		beginNewGame("P");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		Phone.stop();
	}

	static int topLine() throws Exception
	{
		java.lang.reflect.Field f = Scene.class.getDeclaredField("m_uiTextBoxTopLine");
		f.setAccessible(true);
		return f.getInt(game());
	}

	static boolean tutorial() throws Exception
	{
		return SceneGame.m_state == 5 && field(game(), "m_tutorialMessageActive").getBoolean(game()) && !engine().isFading();
	}

	/** Waits for the scene to play in mapMode with nothing over it, answering screens with 5. */
	static void settle(int mapMode) throws Exception
	{
		assertTrue("in play in map mode " + mapMode, Phone.waitFor(() -> {
			int st = SceneGame.m_state;
			if (game() != null && (st == 9 || st == 19 || st == 14 || st == 15 || st == 18 || tutorial()))
				Phone.press(Phone.KEY_SELECT);
			return playing(mapMode) && !engine().isFading() && !game().isCurtainActive();
		}, 30000));
		assertNoErrors();
	}

	static int money() throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore("sim3wedat0", false);
		byte[] b = rs.getRecord(1);
		rs.closeRecordStore();
		return new java.io.DataInputStream(new java.io.ByteArrayInputStream(b, 31, 4)).readInt();
	}

	/** Shortcut menu (LSK), down to the item with that string id, 5. */
	static void shortcut(int item) throws Exception
	{
		Phone.press(Phone.SOFT_LEFT);
		assertTrue("shortcut menu", Phone.waitFor(() -> field(game(), "m_shortcutMenuActive").getBoolean(game()), 3000));
		short[] menu = (short[]) field(game(), "m_shortcutMenuItems").get(game());
		for (int i = 5; menu[i] != item; i++)
			Phone.press(Phone.KEY_DOWN);
		Phone.press(Phone.KEY_SELECT);
	}

	/** The buff starts with leftMs to run, the way SimData adds it (addActiveBuff). */
	static void buff(int buf, int motive, int leftMs) throws Exception
	{
		SimData sd = engine().getSimData();
		sd.adjustMotiveLevel(motive, -6553600);
		Method add = SimData.class.getDeclaredMethod("addActiveBuff", int.class);
		add.setAccessible(true);
		add.invoke(sd, buf);
		int slot = 0;
		while (sd.getBuff(slot) != buf)
			slot++;
		((int[]) field(sd, "m_buffTimers").get(sd))[slot] = ((int[]) field(sd, "d_buffTimeouts").get(sd))[buf] * 1000 - leftMs;
	}

	@Test
	public void a_tutorialShownScrolledAndDismissedOnce() throws Exception
	{
		assertTrue("house tutorial", Phone.waitFor(PsLifeTest::tutorial, 30000));
		assertTrue(engine().getRMSHasSeenTutorial(0));
		Phone.press(Phone.KEY_DOWN);
		assertEquals("scrolled", 1, topLine());
		Phone.press(Phone.KEY_SELECT);
		assertTrue("chained tutorial 16", engine().getRMSHasSeenTutorial(16) && tutorial());
		Phone.press(Phone.KEY_SELECT);
		assertFalse("dismissed", tutorial());
		settle(0);
	}

	@Test
	public void b_savePromptWhenTravelling() throws Exception
	{
		engine().getSimData().adjustMoney(11);
		shortcut(335); // go to the town map
		assertTrue("save prompt", Phone.waitFor(() -> SceneGame.m_state == 3, 3000));
		Phone.press(Phone.SOFT_LEFT); // yes
		assertTrue("town map tutorial", Phone.waitFor(() -> tutorial() && mapMode(game()) == 2, 30000));
		assertEquals("saved", 711, money());
		assertTrue(engine().getRMSHasSeenTutorial(1));
		settle(2);
	}

	@Test
	public void c_noSavePromptWhenSwitchedOff() throws Exception
	{
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.KEY_DOWN);
		Phone.press(Phone.KEY_SELECT); // in-game options
		for (int i = 0; i < 4; i++)
			Phone.press(Phone.KEY_DOWN);
		Phone.press(Phone.KEY_SELECT); // save prompts off
		assertFalse(engine().getSavePromptsEnabled());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_RIGHT);
		engine().getSimData().adjustMoney(5);
		shortcut(336); // go home
		assertTrue("house", Phone.waitFor(() -> SceneGame.m_state == 5 && mapMode(game()) == 0 && !engine().isFading(), 30000));
		Thread.sleep(500);
		assertFalse("house tutorial only once", tutorial());
		assertEquals("not saved", 711, money());
		settle(0);
	}

	@Test
	public void d_debugCheats() throws Exception
	{
		for (int k : new int[] { '*', '*', '4', '6', '7', '3' })
			Phone.press(k);
		assertTrue(engine().m_debugCheatMenuEnabled);
		settle(0);
		SimData sd = engine().getSimData();
		int money = sd.getMoney(), time = sd.getGameTimeAbs();
		shortcut(130); // cheats
		assertTrue("cheat list", Phone.waitFor(() -> PsPauseTest.paused() && PsPauseTest.pauseState() == 5, 3000));
		Phone.press(Phone.KEY_SELECT);
		assertEquals(money + 1000, sd.getMoney());
		Phone.press(Phone.KEY_DOWN);
		Phone.press(Phone.KEY_SELECT);
		assertTrue("an hour on", sd.getGameTimeAbs() >= time + 60);
		for (int i = 0; i < 10; i++)
			Phone.press(Phone.KEY_DOWN);
		Phone.press(Phone.KEY_RIGHT);
		assertEquals("cooking rank", 1, sd.getSkillRank(0));
		for (int i = 0; i < 7; i++)
			Phone.press(Phone.KEY_UP);
		Phone.press(Phone.KEY_SELECT); // everyone friends
		assertFalse("cheat list closed", PsPauseTest.paused());
		assertEquals(5, sd.getRelState(1));
		settle(0);
	}

	@Test
	public void e_passOutAtHome() throws Exception
	{
		int time = engine().getSimData().getGameTimeAbs();
		buff(5, 1, 300);
		assertTrue("passed out", Phone.waitFor(() -> {
			if (tutorial())
				Phone.press(Phone.KEY_SELECT);
			return game().getPlayerSim().getSimAction() == 6;
		}, 10000));
		settle(0);
		assertTrue("two hours on", engine().getSimData().getGameTimeAbs() >= time + 120);
	}

	@Test
	public void f_accident() throws Exception
	{
		buff(10, 2, 300);
		assertTrue("puddle", Phone.waitFor(() -> {
			if (tutorial())
				Phone.press(Phone.KEY_SELECT);
			for (MapObject o : game().getObjects())
				if (o != null && o.getType() == 9)
					return true;
			return false;
		}, 20000));
		assertEquals("hygiene", 0, engine().getSimData().getMotiveLevel(3));
		settle(0);
	}

	@Test
	public void g_passOutAway() throws Exception
	{
		shortcut(335); // town map, no prompt
		settle(2);
		buff(5, 1, 300);
		settle(0); // home
	}

	@Test
	public void h_lifeEnds() throws Exception
	{
		buff(2, 0, 300);
		assertTrue("event 0", Phone.waitFor(() -> {
			if (SceneGame.m_state == 9)
				Phone.press(Phone.KEY_SELECT);
			return SceneGame.m_state == 19 && field(game(), "m_eventId").getInt(game()) == 0;
		}, 10000));
		// SceneGame.m_state is static and stays 19 once the menu runs, so only the game scene is
		// pressed; a press in the menu would leave the main menu at once.
		assertTrue("main menu", Phone.waitFor(() -> {
			if (game() != null && SceneGame.m_state == 19)
				Phone.press(Phone.KEY_SELECT);
			return engine().getSceneMenu() != null && SceneMenu.m_state == 7;
		}, 30000));
		assertEquals("slot kept", 711, money());
		assertNoErrors();
	}
}
