package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static game.InGame.*;

import testing.Phone;

/** What a player does in play, by keys (menus are read to find an entry). */
final class HsPlayer
{
	private HsPlayer()
	{
	}

	static short[] menu(String name) throws Exception
	{
		return (short[]) get(game(), name);
	}

	static boolean on(String flag) throws Exception
	{
		return field(game(), flag).getBoolean(game());
	}

	/**
	 * Presses a key until the condition holds: a pop-up of the game's own (a dream offer, message,
	 * item or tutorial text) is answered as a player would, and the key is pressed again when the
	 * game did not take it.
	 */
	static void press(int key, Phone.Condition until, String what) throws Exception
	{
		CrPlay.pressUntil(key, what, () -> {
			if (until.holds())
				return true;
			CrPlay.answer();
			return false;
		});
	}

	/**
	 * Points the cursor at an object (as quick links do) and waits for it to settle there; a pop-up
	 * that holds the cursor still is answered.
	 */
	static void point(MapObject o) throws Exception
	{
		game().setCursorObject(o);
		CrPlay.awaitA("cursor on " + o.getType(), () -> !on("m_cursorSnapping") && on("m_cursorAtDest") && get(game(), "m_cursorObject") == o, 8000);
	}

	/**
	 * Moves a menu's cursor down to the entry whose value in values is v and presses 5. A pop-up that
	 * comes up over the menu (the game leaves play or build mode) is answered first.
	 */
	static boolean pick(String items, String values, int v) throws Exception
	{
		short[] m = menu(items), a = menu(values);
		for (int i = 0; i < m[0]; i++)
			if (a[5 + i] == v)
			{
				final int at = i;
				CrPlay.await("entry " + v, () -> {
					if (SceneGame.m_state != 5 && SceneGame.m_state != 7)
						CrPlay.answer();
					else if (menu(items)[2] != at)
						Phone.press(Phone.KEY_DOWN);
					else
						return true;
					return false;
				}, 10000);
				Phone.press(Phone.KEY_SELECT);
				return true;
			}
		return false;
	}

	/** FIRE on the object, then the context-menu entry running the action (opening its group). */
	static void act(MapObject o, int action) throws Exception
	{
		point(o);
		press(Phone.KEY_SELECT, () -> on("m_contextMenuActive"), "context menu of " + o.getType());
		if (!pick("m_contextMenuItems", "m_contextMenuActions", action))
		{
			short group = ((short[]) get(sd(), "d_actionGroupStringIds"))[action];
			assertTrue("action " + action + " in menu", pick("m_contextMenuItems", "m_contextMenuItems", group));
			assertTrue("action " + action + " in group", pick("m_contextMenuItems", "m_contextMenuActions", action));
		}
		assertNoErrors();
	}

	/** LSK opens the shortcut menu; the item is chosen. */
	static void shortcut(int item) throws Exception
	{
		for (int i = 0; i < 4 && !on("m_shortcutMenuActive"); i++)
		{
			Phone.waitFor(() -> { answerScreens(); return SceneGame.m_state == 5 && !on("m_contextMenuActive"); }, 5000);
			Phone.press(Phone.SOFT_LEFT);
			Phone.waitFor(() -> on("m_shortcutMenuActive"), 3000);
		}
		assertTrue("shortcut menu", on("m_shortcutMenuActive"));
		assertTrue("shortcut item " + item, pick("m_shortcutMenuItems", "m_shortcutMenuItems", item));
		assertNoErrors();
	}

	/**
	 * Waits until the player's sim is idle with nothing queued, answering pop-ups: a tutorial text
	 * (a new buff, a broken or dirty object) pauses the game until it is closed.
	 */
	static void awaitIdle(long ms) throws Exception
	{
		CrPlay.awaitA("player idle", () -> SceneGame.m_state == 5 && !CrPlay.tutorial() && game().getPlayerSim().isIdle()
				&& field(game(), "m_actionQueueSize").getInt(game()) == 0 && !on("m_contextMenuActive"), ms);
	}

	/** Waits for the scene to load (state 1) and play in mapMode, saving at the save prompt. */
	static void travel(int mapMode) throws Exception
	{
		final boolean[] loaded = new boolean[1];
		assertTrue("playing in map mode " + mapMode, Phone.waitFor(() -> {
			if (SceneGame.m_state == 3)
				Phone.press(Phone.KEY_SELECT);
			loaded[0] |= SceneGame.m_state == 1;
			answerScreens();
			return loaded[0] && playing(mapMode) && !engine().isFading();
		}, 40000));
		assertNoErrors();
	}

	/** RSK closes the context menu: a short tap (a held RSK also reaches the play state). */
	static void back() throws Exception
	{
		org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
		d.keyPressed(Phone.SOFT_RIGHT);
		Thread.sleep(20);
		d.keyReleased(Phone.SOFT_RIGHT);
		assertTrue("menu closed", Phone.waitFor(() -> !on("m_contextMenuActive"), 3000));
		assertFalse("the same RSK opened the pause menu", Phone.waitFor(() -> on("m_pauseMenuActive"), 1500));
	}

	/** RSK back to play (pressed again if the phone lost the press). */
	static void leave() throws Exception
	{
		for (int i = 0; i < 3 && SceneGame.m_state != 5; i++)
		{
			Phone.press(Phone.SOFT_RIGHT);
			Phone.waitFor(() -> SceneGame.m_state == 5, 4000);
		}
		assertTrue("back to play", SceneGame.m_state == 5);
	}
}
