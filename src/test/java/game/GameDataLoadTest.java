package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.sims3.MonkeyApp;

import testing.Phone;

/**
 * Issue 5: with the generated game data a new game started from MonkeyApp opens in the player's
 * house, and the game scene loads each map mode (house, town map, lakeside zoom map 41, encounter
 * zoom map 43 with an NPC) and plays in it for a while, without an exception on any game thread.
 *
 * The new game is set up as the create-a-sim confirm does it (SceneMenu state 18: newGame,
 * beginGame, changeScene(2, -1)); the map changes are requested the way the scene's travel actions
 * finish (AppEngine.changeScene with relState 98 / 100 and the next zoom map / encounter).
 */
public class GameDataLoadTest
{
	private static final List<Throwable> s_errors = Collections.synchronizedList(new ArrayList<Throwable>());

	@BeforeClass
	public static void boot()
	{
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			public void uncaughtException(Thread t, Throwable e)
			{
				s_errors.add(e);
				e.printStackTrace();
			}
		});
		Phone.boot();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		Phone.stop();
	}

	private static AppEngine engine()
	{
		return AppEngine.getCanvas();
	}

	private static SceneGame game()
	{
		AppEngine e = engine();
		return e == null ? null : e.getSceneGame();
	}

	/**
	 * The game scene is playing (state 5, no tutorial text up) in the given map mode. A tutorial
	 * text (shown once per house / town map load) is dismissed with 5, as a player does.
	 */
	private static boolean playing(int mapMode) throws Exception
	{
		SceneGame g = game();
		if (g == null || SceneGame.m_state != 5)
			return false;
		if (field(g, "m_tutorialMessageActive").getBoolean(g))
		{
			Phone.press(Phone.KEY_SELECT);
			return false;
		}
		return mapMode(g) == mapMode && g.getPlayerSim() != null;
	}

	private static java.lang.reflect.Field field(Object o, String name) throws Exception
	{
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static int mapMode(SceneGame g) throws Exception
	{
		return field(g, "m_mapMode").getByte(g);
	}

	private static void assertNoErrors()
	{
		if (!s_errors.isEmpty())
			throw new AssertionError("exception on a game thread: " + s_errors.get(0), s_errors.get(0));
	}

	/**
	 * Plays on for ms as an idle player would: new dreams (state 14), message boxes (9), "got
	 * item" (15) and quest/chance screens (18) are answered with 5. Then checks that nothing threw
	 * and that the scene is (back) in play in that map mode.
	 */
	private static void play(final int mapMode, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
		{
			assertNoErrors();
			answerScreens();
			Thread.sleep(100);
		}
		assertTrue("back in play in map mode " + mapMode + " (state " + SceneGame.m_state + ")",
				Phone.waitFor(() -> { answerScreens(); return playing(mapMode); }, 10000));
		assertNoErrors();
	}

	private static void answerScreens() throws Exception
	{
		int state = SceneGame.m_state;
		if (game() != null && (state == 9 || state == 14 || state == 15 || state == 18))
			Phone.press(Phone.KEY_SELECT);
	}

	private static void newGame()
	{
		AppEngine e = engine();
		SimData sd = e.getSimData();
		e.setRMSGameSlotIndex(0);
		e.resetRMSGameData();
		e.clearSimName();
		String name = "TESTER";
		for (int i = 0; i < name.length(); i++)
			e.insertSimNameChar(i, name.charAt(i));
		byte[] preset = sd.getAttributePreset(1);
		for (int i = 0; i < 10; i++)
			sd.setPlayerSimAttribute(i, preset[i]);
		sd.setPersona(0);
		for (int t : new int[] { 0, 2, 4, 6, 8 })
			sd.traitPlayerAdd(t);
		assertEquals(5, sd.getNumPlayerTraits());
		e.newGame();
		e.beginGame();
		e.changeScene(2, -1);
	}

	@Test
	public void newGameStartsInTheHouseAndEachMapModeLoads() throws Exception
	{
		Phone.start(MonkeyApp.class);
		assertTrue("front end reached", Phone.waitFor(() -> engine() != null && engine().getSceneMenu() != null
				&& (SceneMenu.m_state == 4 || SceneMenu.m_state == 5), 20000));
		assertNoErrors();

		// a new game opens in the player's house (map mode 0, house 0 = level 0 template)
		newGame();
		assertTrue("house loaded", Phone.waitFor(() -> playing(0), 20000));
		SimWorld world = engine().getSimWorld();
		SceneGame g = game();
		assertEquals(0, world.getHouseId());
		assertEquals(0, world.getHouseUpgradeLevel());
		assertNotNull("fridge", g.findRandomObjectByType(23));
		assertNotNull("front door", g.findRandomObjectByParentType(10));
		assertNotNull("computer chair", g.findRandomObjectByType(40));
		assertEquals(700, engine().getSimData().getMoney());
		play(0, 3000);

		// the town map (relState 98): home, NPC homes, workplaces, shops, lakeside, ski slope
		engine().changeScene(2, 98);
		assertTrue("town map loaded", Phone.waitFor(() -> playing(2), 20000));
		g = game();
		for (int type : new int[] { 100, 101, 102, 103, 104, 105, 106, 107, 110, 112, 113, 115, 116, 117, 4 })
			assertNotNull("town object " + type, g.findRandomObjectByType(type));
		// NPCs come out of their homes every 5 s
		assertTrue("an NPC on the town map", Phone.waitFor(() -> game().findSim(1) != null || game().findSim(2) != null, 20000));
		play(2, 2000);

		// the lakeside zoom map 41 (what object 117's action does)
		engine().setupEncounter(null);
		engine().setNextZoomMapId(41);
		engine().changeScene(2, 100);
		assertTrue("lakeside loaded", Phone.waitFor(() -> playing(1), 20000));
		assertNotNull("fishing spot", game().findRandomObjectByType(5));
		play(1, 3000);

		// back to the town map, then the encounter zoom map 43 with an NPC met there
		engine().changeScene(2, 98);
		assertTrue("town map again", Phone.waitFor(() -> playing(2), 20000));
		assertTrue("an NPC to meet", Phone.waitFor(() -> game().findSim(1) != null || game().findSim(2) != null, 20000));
		MapObjectSim npc = game().findSim(1) != null ? game().findSim(1) : game().findSim(2);
		int npcId = npc.getId();
		engine().setupEncounter(npc);
		engine().setNextZoomMapId(43);
		engine().changeScene(2, 100);
		assertTrue("encounter map loaded", Phone.waitFor(() -> playing(1) && game().findSim(npcId) != null, 20000));
		play(1, 3000);

		// home again (what "go home" does), a fresh house load
		engine().setNextHouseId(0);
		engine().changeScene(2, 97);
		assertTrue("house again", Phone.waitFor(() -> playing(0), 20000));
		assertNull("no NPC lives in the player's house", game().findSim(1));
		play(0, 2000);
	}
}
