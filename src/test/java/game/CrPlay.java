package game;

import static game.InGame.get;
import static game.InGame.sd;
import static org.junit.Assert.assertTrue;

import testing.Phone;

/** Player moves for the Cr* tests: point at an object, open its menu, pick an action, answer. */
final class CrPlay
{
	private CrPlay()
	{
	}

	static void set(Object o, String name, Object v) throws Exception
	{
		InGame.field(o, name).set(o, v);
	}

	static int state()
	{
		return SceneGame.m_state;
	}

	static void await(String what, Phone.Condition c, long ms) throws Exception
	{
		assertTrue(what + " (state " + state() + ")", Phone.waitFor(c, ms));
		InGame.assertNoErrors();
	}

	/** Moves the cursor to the object (as quick links do) and presses 5 for its menu. */
	static void openMenu(MapObject obj) throws Exception
	{
		final SceneGame g = InGame.game();
		g.setCursorObject(obj);
		await("cursor on object", () -> InGame.field(g, "m_cursorAtDest").getBoolean(g), 5000);
		await("context menu", () -> { Phone.press(Phone.KEY_SELECT); Thread.sleep(300);
				return InGame.field(g, "m_contextMenuActive").getBoolean(g); }, 5000);
	}

	/** Moves a menu's cursor (slot 2) to the entry at index i and presses 5. */
	static void pick(short[] menu, int i) throws Exception
	{
		await("no fade", () -> !InGame.engine().isFading(), 5000);
		for (int n = 0; menu[2] != i && n < 20; n++)
			Phone.press(menu[2] < i ? Phone.KEY_DOWN : Phone.KEY_UP);
		Phone.press(Phone.KEY_SELECT);
	}

	static int indexOf(short[] menu, int v)
	{
		for (int i = 0; i < menu[0]; i++)
			if (menu[5 + i] == v)
				return i;
		return -1;
	}

	/** Chooses an action in the open context menu, through its group's submenu when collapsed. */
	static void choose(int action) throws Exception
	{
		SceneGame g = InGame.game();
		short[] items = (short[]) get(g, "m_contextMenuItems"), actions = (short[]) get(g, "m_contextMenuActions");
		int i = indexOf(actions, action);
		if (i < 0)
		{
			short group = ((short[]) get(sd(), "d_actionGroupStringIds"))[action];
			i = indexOf(items, group);
			assertTrue("action " + action + " offered in " + java.util.Arrays.toString(actions), i >= 0 && actions[5 + i] == -2);
			pick(items, i);
			i = indexOf(actions, action);
		}
		assertTrue("action " + action + " offered in " + java.util.Arrays.toString(actions), i >= 0);
		pick(items, i);
	}

	/** Does an object's action as a player: point, open the menu, choose. */
	static void act(MapObject obj, int action) throws Exception
	{
		openMenu(obj);
		choose(action);
	}

	/** Opens the shortcut menu (LSK) and picks an item. */
	static void shortcut(int item) throws Exception
	{
		final SceneGame g = InGame.game();
		await("shortcut menu", () -> { Phone.press(Phone.SOFT_LEFT); Thread.sleep(300);
				return InGame.field(g, "m_shortcutMenuActive").getBoolean(g); }, 5000);
		short[] menu = (short[]) get(g, "m_shortcutMenuItems");
		int i = indexOf(menu, item);
		assertTrue("shortcut " + item + " offered", i >= 0);
		pick(menu, i);
	}

	/** Presses a key (again after a second, as a player whose press went unseen) until c holds. */
	static void pressUntil(final int key, String what, final Phone.Condition c) throws Exception
	{
		await(what, () -> { Phone.press(key); return Phone.waitFor(c, 1000); }, 8000);
	}

	/** Answers pop-ups as a player: the save prompt and new dreams with No (RSK), messages, items,
	 * cards, events and tutorial texts with 5. */
	static void answer() throws Exception
	{
		if (state() == 3 || state() == 14)
			Phone.press(Phone.SOFT_RIGHT);
		else if (state() == 19 || state() == 5 && tutorial())
			Phone.press(Phone.KEY_SELECT);
		else
			InGame.answerScreens();
	}

	/** Waits for c while answering pop-ups. */
	static void awaitA(String what, final Phone.Condition c, long ms) throws Exception
	{
		await(what, () -> { answer(); return c.holds(); }, ms);
	}

	/** Fixes the game's dice (every rand(0, 99) gives 10, smaller ranges their top) or frees them. */
	static void dice(boolean fixed) throws Exception
	{
		set(InGame.engine(), "m_randomInstance", !fixed ? new java.util.Random() : new java.util.Random()
		{
			public int nextInt(int n)
			{
				return Math.min(10, n - 1);
			}
		});
	}

	/** The message box's text as wrapped (the placeholder text carries the string id). */
	static String message() throws Exception
	{
		return String.valueOf(get(InGame.engine(), "m_wrapString"));
	}

	/** The tutorial text is up. */
	static boolean tutorial() throws Exception
	{
		return InGame.field(InGame.game(), "m_tutorialMessageActive").getBoolean(InGame.game());
	}

	/** Waits for a state, pressing nothing. */
	static void awaitState(final int s, long ms) throws Exception
	{
		await("state " + s, () -> state() == s, ms);
	}

	/** Sets the game clock (total minutes), as if the player had waited. */
	static void setTime(int total) throws Exception
	{
		set(sd(), "m_timeTotal", Integer.valueOf(total));
	}
}
