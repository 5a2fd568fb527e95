package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.ea.sims3.MonkeyApp;

import testing.Phone;

/**
 * In-game test support: MonkeyApp started on the headless phone, a new game set up the way the
 * create-a-sim confirm does it (SceneMenu state 18: newGame, beginGame, changeScene(2, -1)), and
 * waiting for the game scene to play while screens that pop up are answered as a player would.
 * Exceptions on any game thread are collected and fail the test.
 */
final class InGame
{
	static final List<Throwable> s_errors = Collections.synchronizedList(new ArrayList<Throwable>());

	private InGame()
	{
	}

	/** Boots the phone and collects uncaught exceptions of every thread. */
	static void boot()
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

	static AppEngine engine()
	{
		return AppEngine.getCanvas();
	}

	static SceneGame game()
	{
		AppEngine e = engine();
		return e == null ? null : e.getSceneGame();
	}

	static java.lang.reflect.Field field(Object o, String name) throws Exception
	{
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static SimData sd()
	{
		return engine().getSimData();
	}

	/** A field's value: of the object, or a static one where o is a Class. */
	static Object get(Object o, String name) throws Exception
	{
		java.lang.reflect.Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o instanceof Class ? null : o);
	}

	static int mapMode(SceneGame g) throws Exception
	{
		return field(g, "m_mapMode").getByte(g);
	}

	static void assertNoErrors()
	{
		if (!s_errors.isEmpty())
			throw new AssertionError("exception on a game thread: " + s_errors.get(0), s_errors.get(0));
	}

	/**
	 * The game scene is playing (state 5, no tutorial text up) in the given map mode. A tutorial
	 * text (shown once per house / town map load) is dismissed with 5, as a player does. The loading
	 * thread enters state 5 just before it shows that text, so play counts once it has ended (2).
	 */
	static boolean playing(int mapMode) throws Exception
	{
		SceneGame g = game();
		if (g == null || SceneGame.m_state != 5 || field(g, "m_loadingThreadState").getInt(g) != 2)
			return false;
		if (field(g, "m_tutorialMessageActive").getBoolean(g))
		{
			Phone.press(Phone.KEY_SELECT);
			return false;
		}
		return mapMode(g) == mapMode && g.getPlayerSim() != null;
	}

	/** Waits until the scene plays in mapMode, answering screens on the way. */
	static void awaitPlaying(final int mapMode) throws Exception
	{
		assertTrue("in play in map mode " + mapMode + " (state " + SceneGame.m_state + ")",
				Phone.waitFor(() -> { answerScreens(); return playing(mapMode); }, 20000));
		assertNoErrors();
	}

	/**
	 * Plays on for ms as an idle player would: new dreams (state 14), message boxes (9), "got
	 * item" (15) and quest/chance screens (18) are answered with 5. Then checks that nothing threw
	 * and that the scene is (back) in play in that map mode.
	 */
	static void play(final int mapMode, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
		{
			assertNoErrors();
			answerScreens();
			Thread.sleep(100);
		}
		awaitPlaying(mapMode);
	}

	static void answerScreens() throws Exception
	{
		int state = SceneGame.m_state;
		if (game() != null && (state == 9 || state == 14 || state == 15 || state == 18))
			Phone.press(Phone.KEY_SELECT);
	}

	/** Starts MonkeyApp and waits for the front end (language menu or sound prompt). */
	static void startApp() throws Exception
	{
		Phone.start(MonkeyApp.class);
		assertTrue("front end reached", Phone.waitFor(() -> engine() != null && engine().getSceneMenu() != null
				&& (SceneMenu.m_state == 4 || SceneMenu.m_state == 5), 20000));
		assertNoErrors();
	}

	/** Sets up a new game in slot 0 as the create-a-sim confirm does, and waits for the house. */
	static void newGame() throws Exception
	{
		beginNewGame("TESTER");
		awaitPlaying(0);
	}

	/** A new game in slot 0 for a sim of that name, as the create-a-sim confirm starts it. */
	static void beginNewGame(String name) throws Exception
	{
		AppEngine e = engine();
		SimData sd = e.getSimData();
		e.setRMSGameSlotIndex(0);
		e.resetRMSGameData();
		e.clearSimName();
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
}
