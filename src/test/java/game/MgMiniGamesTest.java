package game;

import static org.junit.Assert.*;
import static game.InGame.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import generic.AnimPlayer;
import testing.Phone;

/**
 * The minigames, each started from its object's context menu (cursor on the
 * object, 5, 8s to the entry, 5) in one game from MonkeyApp, played with keys to the end. Messages
 * are read as their placeholder text "T<id>": 786 no ingredients, 288 no cleaning kit, 343 no rod,
 * 764 skill up, 762 lost, 763 given up, 723 got item.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MgMiniGamesTest extends InGameCase
{
	static int gi(String name) throws Exception
	{
		return ((Number) get(game(), name)).intValue();
	}

	static int si(String name) throws Exception
	{
		return ((Number) get(SceneGame.class, name)).intValue();
	}

	static long s_end;

	/** The minigame is in play (and the test has not been at it for more than 140 s). */
	static boolean inPlay(int type) throws Exception
	{
		assertTrue("minigame over in time", System.currentTimeMillis() < s_end);
		return SceneGame.m_state == 16 && gi("m_miniGameType") == type && gi("m_miniGameState") == 1;
	}

	static void tap(int key, int ms) throws Exception
	{
		org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
		d.keyPressed(key);
		Thread.sleep(ms);
		d.keyReleased(key);
		Thread.sleep(40);
	}

	/** Cursor on obj, 5 opens its context menu, 8 down to the entry for action, 5 takes it. */
	static void pick(MapObject obj, int action) throws Exception
	{
		SceneGame g = game();
		assertTrue("idle in play", Phone.waitFor(() -> { answerScreens(); return playing(mapMode(g)) && g.getPlayerSim().isIdle(); }, 30000));
		g.setCursorObject(obj);
		assertTrue(Phone.waitFor(() -> (Boolean) get(g, "m_cursorAtDest"), 5000));
		for (int i = 0; i < 5 && !(Boolean) get(g, "m_contextMenuActive"); i++)
			Phone.press(Phone.KEY_SELECT);
		short[] items = (short[]) get(g, "m_contextMenuItems"), acts = (short[]) get(g, "m_contextMenuActions");
		for (int i = 0; i < 12 && acts[5 + items[2]] != action; i++)
			Phone.press(Phone.KEY_DOWN);
		assertEquals(action, acts[5 + items[2]]);
		Phone.press(Phone.KEY_SELECT);
	}

	/**
	 * Starts the minigame from obj and waits for its play state, its first-time tutorial (2, 3, 4,
	 * 5 or 17 by type, shown as play begins) seen and closed with 5, on two looks in a row.
	 */
	static void start(MapObject obj, int action, int type, boolean recipe) throws Exception
	{
		s_end = System.currentTimeMillis() + 140000;
		pick(obj, action);
		if (recipe) // the first recipe of the cook submenu
			HsPlayer.press(Phone.KEY_SELECT, () -> !(Boolean) get(game(), "m_contextMenuActive"), "recipe chosen");
		int tutorial = new int[] { 2, 3, 4, 5, 17 }[type];
		int[] looks = { 0 };
		assertTrue("minigame " + type + " in play", Phone.waitFor(() -> {
			answerScreens();
			if (!inPlay(type) || !engine().getRMSHasSeenTutorial(tutorial))
				looks[0] = 0;
			else if (!(Boolean) get(game(), "m_tutorialMessageActive"))
				looks[0]++;
			else
			{
				looks[0] = 0;
				Phone.press(Phone.KEY_SELECT);
			}
			return looks[0] >= 2;
		}, 40000));
	}

	/**
	 * The screens after a minigame, answered with 5 until the player is idle in play with nothing
	 * queued: "state:text" each.
	 */
	static List<String> results(int mapMode) throws Exception
	{
		List<String> seen = new ArrayList<String>();
		assertTrue("back in play", Phone.waitFor(() -> {
			int s = SceneGame.m_state;
			if (s == 9 || s == 15)
				seen.add(s + ":" + get(engine(), "m_wrapString"));
			answerScreens();
			return playing(mapMode) && game().getPlayerSim().isIdle() && field(game(), "m_actionQueueSize").getInt(game()) == 0;
		}, 40000));
		assertNoErrors();
		return seen;
	}

	@Test
	public void a_toolCheck() throws Exception
	{
		sd().adjustInventory(24, 1); // the salad recipe, without its groceries (27)
		pick(game().findRandomObjectByType(24), 128);
		HsPlayer.press(Phone.KEY_SELECT, () -> !(Boolean) get(game(), "m_contextMenuActive"), "recipe chosen");
		assertEquals("[9:T786]", results(0).toString());
		assertEquals(0, sd().getSkillLevel(0));
	}

	@Test
	public void b_cookingWin() throws Exception
	{
		sd().adjustInventory(27, 2);
		start(game().findRandomObjectByType(24), 128, 0, true);
		int[] lv = (int[]) get(game(), "m_cookingLevelsF");
		int hunger = sd().getMotiveLevel(0);
		while (inPlay(0))
		{
			// pump (5) the fullest pot once it is over 55 %, moving to it with 4 / 6
			int top = 0;
			for (int i = 1; i < gi("m_cookingPotCount"); i++)
				top = lv[i] > lv[top] ? i : top;
			if (lv[top] <= 55 << 16)
				Thread.sleep(50);
			else if (gi("m_cookingPotActive") != top)
				Phone.press(gi("m_cookingPotActive") < top ? Phone.KEY_RIGHT : Phone.KEY_LEFT);
			else
				Phone.press(Phone.KEY_SELECT);
		}
		assertEquals("timer ran out: the pots are done", 5, gi("m_miniGameState"));
		assertEquals("[9:T764]", results(0).toString());
		assertEquals(32768, sd().getSkillLevel(0));
		assertTrue("the meal restores hunger", sd().getMotiveLevel(0) > hunger);
	}

	@Test
	public void c_cookingEmptyPotLoses() throws Exception
	{
		sd().adjustInventory(27, 1);
		start(game().findRandomObjectByType(24), 128, 0, true);
		// pots start at 25..75 %: four pumps (5) empty the first one
		for (int i = 0; i < 4 && gi("m_miniGameState") == 1; i++)
			Phone.press(Phone.KEY_SELECT);
		assertTrue(Phone.waitFor(() -> gi("m_miniGameState") == 6, 5000));
		assertEquals(0, ((int[]) get(game(), "m_cookingLevelsF"))[0]);
		assertEquals("[9:T762]", results(0).toString());
	}

	@Test
	public void c_cookingLoseAndPause() throws Exception
	{
		start(game().findRandomObjectByType(24), 128, 0, true);
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue("pause menu", (Boolean) get(game(), "m_pauseMenuActive"));
		int t = gi("m_miniGameTimer");
		Thread.sleep(1000);
		assertEquals("paused", t, gi("m_miniGameTimer"));
		Phone.press(Phone.SOFT_RIGHT);
		assertFalse("resumed", (Boolean) get(game(), "m_pauseMenuActive"));
		// no pumping: a pot boils over
		assertTrue(Phone.waitFor(() -> gi("m_miniGameState") == 6, 15000));
		assertEquals("[9:T762]", results(0).toString());
		assertEquals(32768, sd().getSkillLevel(0));
	}

	@Test
	public void c_giveUpAtRankTwo() throws Exception
	{
		for (int i = 0; i < 3; i++)
			sd().increaseSkill(0);
		assertEquals(2, sd().getSkillRank(0));
		sd().adjustInventory(27, 1);
		start(game().findRandomObjectByType(24), 128, 0, true);
		assertEquals("rank 2: three pots", 3, gi("m_cookingPotCount"));
		assertEquals("rank 2: 30 s", 30000, gi("m_miniGameTimerMax"));
		Phone.press(Phone.SOFT_LEFT);
		assertEquals("[9:T763]", results(0).toString());
		assertEquals(2, sd().getSkillRank(0));
	}

	/** Sprays (5) each dirt spot with the cursor on it (2/4/6/8), or waits for the timer. */
	static void clean(boolean win) throws Exception
	{
		MapObject shower = game().findRandomObjectByType(25);
		shower.dirtyObject();
		start(shower, 111, 3, false);
		int[][] pos = (int[][]) get(game(), "m_miniGameAnimPoolPos");
		while (inPlay(3))
		{
			int cx = gi("m_cleaningCursorPosXF") >> 13, cy = gi("m_cleaningCursorPosYF") >> 13, d = -1;
			for (int i = 2; i < 7; i++)
				if (pos[i][2] != -1)
					d = i;
			if (!win || d < 0)
				Thread.sleep(100);
			else if (Math.abs(pos[d][0] - cx) > 4)
				Phone.press(pos[d][0] > cx ? Phone.KEY_RIGHT : Phone.KEY_LEFT);
			else if (Math.abs(pos[d][1] - cy) > 4)
				Phone.press(pos[d][1] > cy ? Phone.KEY_DOWN : Phone.KEY_UP);
			else
			{
				Phone.press(Phone.KEY_SELECT);
				Phone.waitFor(() -> ((AnimPlayer) get(game(), "m_cleaningAnimPlayer")).getAnimID() != 613, 3000);
			}
		}
		assertEquals(win ? "[9:T764]" : "[9:T762]", results(0).toString());
		assertEquals(!win, shower.getRuntimeFlag(512));
		assertEquals(32768, sd().getSkillLevel(1));
	}

	@Test
	public void d_cleaningWin() throws Exception
	{
		MapObject shower = game().findRandomObjectByType(25);
		shower.dirtyObject();
		pick(shower, 111);
		assertEquals("no cleaning kit", "[9:T288]", results(0).toString());
		sd().adjustInventory(0, 1);
		clean(true);
	}

	@Test
	public void e_cleaningLoseOnTime() throws Exception
	{
		clean(false);
	}

	@Test
	public void g_fishing() throws Exception
	{
		engine().setupEncounter(null);
		engine().setNextZoomMapId(41);
		engine().changeScene(2, 100); // the lakeside, as object 117's action goes there
		awaitPlaying(1);
		pick(game().findRandomObjectByType(5), 156);
		assertEquals("no rod", "[9:T343]", results(1).toString());
		sd().adjustInventory(2, 1);
		for (int run = 0; run < 2; run++)
		{
			boolean win = run == 0;
			start(game().findRandomObjectByType(5), 156, 1, false);
			while (inPlay(1))
			{
				// the cursor (4/6) follows the fish, and 5 at the 0.9 level; or steers away from it
				int d = gi("m_fishingFishPosF") - gi("m_fishingCursorPosF");
				if (gi("m_fishingLevelF") == 65536)
					Thread.sleep(40); // caught: its anim plays out (a 5 now would start it again)
				else if (win && gi("m_fishingLevelF") >= 58982 && Math.abs(d) < 20000)
					Phone.press(Phone.KEY_SELECT);
				else if (!win || Math.abs(d) > 8000)
					tap((d > 0) == win ? Phone.KEY_RIGHT : Phone.KEY_LEFT, 60);
				else
					Thread.sleep(40);
			}
			assertEquals(win ? "[9:T764, 15:T723]" : "[9:T762]", results(1).toString());
			assertEquals(1, sd().getInventoryCount(34));
			assertEquals(32768, sd().getSkillLevel(2));
		}
	}
}
