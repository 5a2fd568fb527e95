/*
 * Plays one new game in the player's house through HsPlayer's key helpers and checks what each
 * action changes in the sim data, the world and the game scene. The tests run in name order and
 * share one running game that none of them starts, so each one begins where the previous one
 * ended, usually idle in play state 5 or back from a build or info screen through leave. Most
 * checks read private scene fields by reflection and wait with timeouts, answering the game's own
 * pop-ups on the way. Later tests depend on earlier ones: g_ buys a TV again after f_ sold it, and
 * r1_ counts days from h_'s upgrade.
 */
package game;

import static org.junit.Assert.*;
import static game.InGame.*;
import static game.HsPlayer.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testing.Phone;

/** In the player's house: one new game played through the jobs in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HsHouseTest extends InGameCase
{
	@Test
	public void a_cursorSnapsTimePassesMotivesFall() throws Exception
	{
		// Map mode 0 is the house.
		assertEquals("the house loaded", 0, mapMode(game()));
		// Takes snapshots of the game time and the six motive levels, so that a few seconds of
		// play can be shown to move them.
		int t = sd().getGameTime();
		int[] m = new int[6];
		for (int i = 0; i < 6; i++)
			m[i] = sd().getMotiveLevel(i);
		Object before = get(game(), "m_cursorObject");
		// DOWN: an object lies 16 px below the cursor's start, inside the 30 px a snap reaches, so it
		// snaps at once (the cursor moves by elapsed time: a slow frame can carry it past one further off)
		for (int i = 0; i < 4 && get(game(), "m_cursorObject") == before; i++)
			Phone.press(Phone.KEY_DOWN);
		assertNotSame("cursor snapped to another object", before, get(game(), "m_cursorObject"));
		// After 4 s of play, every motive must be strictly lower than in the snapshot, not just
		// unchanged.
		play(0, 4000);
		assertTrue("time passes", sd().getGameTime() > t);
		for (int i = 0; i < 6; i++)
			assertTrue("motive " + i + " falls", sd().getMotiveLevel(i) < m[i]);
	}

	/**
	 * Reads an int field of the current game scene by reflection; it hides InGame.field's
	 * two-argument form inside this class.
	 */
	static int field(String name) throws Exception
	{
		return InGame.field(game(), name).getInt(game());
	}

	@Test
	public void b_objectActionsChangeMotives() throws Exception
	{
		// fridge eat, shower, toilet, nap, computer, TV (fun), bed sleep: {type, action, motive}
		int[][] jobs = { { 23, 118, 0 }, { 25, 119, 3 }, { 26, 121, 2 }, { 27, 125, 1 }, { 28, 131, 5 }, { 29, 130, 5 }, { 27, 123, 1 } };
		// Each job is {object type, action, motive}. It waits for idle, lowers the motive by 20 in
		// the upper 16 bits (-20 << 16 = -1310720), records the level, runs the action, waits for
		// it to start and then finish, and expects the level to have risen.
		for (int[] j : jobs)
		{
			awaitIdle(60000);
			sd().adjustMotiveLevel(j[2], -20 << 16);
			int before = sd().getMotiveLevel(j[2]);
			act(game().findRandomObjectByType(j[0]), j[1]);
			assertTrue("started " + j[1], Phone.waitFor(() -> game().getPlayerSim().getSimAction() == j[1], 10000));
			awaitIdle(90000);
			assertTrue("action " + j[1] + " raises motive " + j[2], sd().getMotiveLevel(j[2]) > before);
		}
	}

	/**
	 * Name order puts this after b_objectActionsChangeMotives, because "A" sorts before "I".
	 */
	@Test
	public void b_objectInUseHasNoFreePoint() throws Exception
	{
		// the TV has one interest point and no per-posture points: a sim that claims it takes it all
		awaitIdle(60000);
		MapObject tv = game().findRandomObjectByType(29);
		act(tv, 130);
		// Pop-ups are answered inside the poll because they can hold the sim before it reaches the
		// TV.
		assertTrue("the sim claims the TV", Phone.waitFor(() -> { answerScreens(); return !tv.occupiedIsEmpty(); }, 30000));
		assertFalse("no free point on a TV in use", tv.occupiedIsAnyAvailable());
		// Shortcut 120 cancels, so the next test starts from an idle sim.
		shortcut(120);
		awaitIdle(60000);
	}

	@Test
	public void c_walkQueueThreeCancel() throws Exception
	{
		// free cursor on the floor, then 5: the player walks there (action 108)
		SimWorld w = engine().getSimWorld();
		// Makes up to 20 presses, LEFT with every third one UP, until the cursor has settled with
		// no object under it on a walkable world point.
		for (int i = 0; i < 20 && !(Phone.waitFor(() -> on("m_cursorAtDest"), 1000) && get(game(), "m_cursorObject") == null && w.isWorldPointWalkable(
				w.coordScreenToWorldX(field("m_cursorPosX"), field("m_cursorPosZ")), w.coordScreenToWorldZ(field("m_cursorPosX"), field("m_cursorPosZ")))); i++)
			Phone.press(i % 3 == 2 ? Phone.KEY_UP : Phone.KEY_LEFT);
		press(Phone.KEY_SELECT, () -> game().getPlayerSim().getSimAction() == 108, "walks to the spot");
		awaitIdle(30000);
		// computer runs; fridge and shower are queued; a toilet request overwrites the last slot
		act(game().findRandomObjectByType(28), 131);
		Phone.waitFor(() -> game().getPlayerSim().getSimAction() == 131, 5000);
		act(game().findRandomObjectByType(23), 118);
		act(game().findRandomObjectByType(25), 119);
		// With the computer running and two requests made, the size reads 3; a fourth request
		// leaves it at 3.
		assertEquals(3, field("m_actionQueueSize"));
		act(game().findRandomObjectByType(26), 121);
		assertEquals("queue holds three", 3, field("m_actionQueueSize"));
		assertEquals("fourth overwrites the last", 121, ((int[]) get(game(), "m_actionQueueActions"))[2]);
		// shortcut cancel drops the last; the fridge's one-item menu (cancel) removes it
		shortcut(120);
		assertEquals(2, field("m_actionQueueSize"));
		// Action -3 is the fridge menu's only entry, which removes the queued fridge request.
		act(game().findRandomObjectByType(23), -3);
		assertEquals(1, field("m_actionQueueSize"));
		Object sim = game().getPlayerSim();
		// The sim phase is 54 while the computer runs; cancelling with nothing left queued
		// interrupts it, and the phase must reach 32.
		assertEquals(54, InGame.field(sim, "m_simPhase").getInt(sim));
		shortcut(120);
		assertTrue("computer use interrupted: the sim stands up", Phone.waitFor(() -> InGame.field(sim, "m_simPhase").getInt(sim) == 32, 2000));
		awaitIdle(30000);
	}

	@Test
	public void d_shortcutMenuItems() throws Exception
	{
		// an idle sim has nothing queued, so cancel (120) is never offered, however often the menu opens
		awaitIdle(30000);
		for (int n = 0; n < 6; n++)
		{
			press(Phone.SOFT_LEFT, () -> on("m_shortcutMenuActive"), "shortcut menu");
			// The check uses isIdle at that moment, so a sim that has not yet settled cannot fail
			// it.
			assertFalse("cancel offered to an idle sim", game().getPlayerSim().isIdle() && CrPlay.indexOf(menu("m_shortcutMenuItems"), 120) >= 0);
			press(Phone.SOFT_RIGHT, () -> !on("m_shortcutMenuActive"), "closed");
		}
		// Pairs of {shortcut item, expected info screen}; each is closed with '#' back to play.
		int[][] items = { { 123, 0 }, { 122, 1 }, { 124, 2 }, { 125, 3 }, { 126, 4 }, { 127, 5 }, { 129, 6 } };
		for (int[] it : items)
		{
			shortcut(it[0]);
			assertTrue("info screen " + it[1], Phone.waitFor(() -> SceneGame.m_state == 8 && field("m_infoScreenState") == it[1], 3000));
			press('#', () -> SceneGame.m_state == 5, "back to play");
		}
		shortcut(121);
		assertTrue("build mode", Phone.waitFor(() -> SceneGame.m_state == 7 && field("m_buyModeState") == 1, 3000));
		leave();
	}

	@Test
	public void e_infoScreensCycle() throws Exception
	{
		sd().adjustInventory(28, 1); // pasta, a recipe (flag 0x800) bought at the grocery
		shortcut(123);
		// Starting from screen 0, six RIGHT presses must step through screens 1 to 6 in turn.
		for (int i = 1; i <= 6; i++)
		{
			final int s = i;
			press(Phone.KEY_RIGHT, () -> field("m_infoScreenState") == s, "info screen " + s);
		}
		// on the inventory, 5 on the pasta row opens its ingredients (screen 10); back returns to it
		int row = 0;
		while (sd().getInventoryNthItem(row) != 28)
			row++;
		for (int n = 0; n < 20 && game().getListCursor() != row; n++)
			Phone.press(Phone.KEY_DOWN);
		press(Phone.KEY_SELECT, () -> field("m_infoScreenState") == 10, "recipe screen");
		SimWorld w = engine().getSimWorld();
		int recipe = field("m_infoScreenRecipeSelected");
		assertEquals(28, w.getRecipeItem(recipe));
		// Recipe 28 has two ingredients, items 27 and 15.
		assertEquals("groceries and a tomato", 2, game().getListNum());
		assertEquals(27, w.getRecipeIngredient(recipe, 0));
		assertEquals(15, w.getRecipeIngredient(recipe, 1));
		// m_uiStrings is declared on Scene, so it is read from that class; entry 1 must become the
		// dish's description string.
		java.lang.reflect.Field ui = Scene.class.getDeclaredField("m_uiStrings");
		ui.setAccessible(true);
		assertTrue("titled with the dish", Phone.waitFor(() -> ((short[]) ui.get(game()))[1] == w.getItemDescString(28), 2000));
		press(Phone.SOFT_RIGHT, () -> field("m_infoScreenState") == 6 && SceneGame.m_state == 8, "back to the inventory");
		assertEquals("on the pasta row", row, game().getListCursor());
		// RIGHT on screen 6 wraps to screen 0, so the cycle has seven screens.
		press(Phone.KEY_RIGHT, () -> field("m_infoScreenState") == 0, "wraps to 0");
		press(Phone.SOFT_RIGHT, () -> SceneGame.m_state == 5 && on("m_shortcutMenuActive"), "back: play and the shortcut menu");
		press(Phone.SOFT_RIGHT, () -> !on("m_shortcutMenuActive"), "menu closed");
	}

	@Test
	public void f_buildModeRotateMoveSell() throws Exception
	{
		shortcut(121);
		MapObject tv = game().findRandomObjectByType(29);
		int dir = tv.getFacingDir(), x = tv.getPosX(), z = tv.getPosZ(), money = sd().getMoney();
		point(tv);
		press(Phone.KEY_SELECT, () -> on("m_contextMenuActive"), "build menu");
		// The same array is passed as both items and values, so 333 is matched against the menu
		// entries themselves.
		assertTrue(pick("m_contextMenuItems", "m_contextMenuItems", 333));
		assertTrue("rotated", Phone.waitFor(() -> tv.getFacingDir() != dir, 3000));
		point(tv);
		press(Phone.KEY_SELECT, () -> on("m_contextMenuActive"), "build menu");
		assertTrue(pick("m_contextMenuItems", "m_contextMenuItems", 332));
		assertTrue("move", Phone.waitFor(() -> field("m_buyModeState") == 11 && get(game(), "m_cursorObject") != null, 3000));
		// Makes up to eight presses, four RIGHT and then LEFT, and stops as soon as the held
		// object's x position changes.
		for (int i = 0; i < 8 && ((MapObject) get(game(), "m_cursorObject")).getPosX() == x; i++)
			Phone.press(i < 4 ? Phone.KEY_RIGHT : Phone.KEY_LEFT);
		press(Phone.KEY_SELECT, () -> field("m_buyModeState") == 1, "placed");
		assertTrue("moved", tv.getPosX() != x || tv.getPosZ() != z);
		point(tv);
		press(Phone.KEY_SELECT, () -> on("m_contextMenuActive"), "build menu");
		assertTrue(pick("m_contextMenuItems", "m_contextMenuItems", 331));
		assertTrue("sell confirm", Phone.waitFor(() -> field("m_buyModeState") == 9, 3000));
		press(Phone.KEY_SELECT, () -> field("m_buyModeState") == 1, "sold");
		// Selling adds exactly the world's sell price for type 29.
		assertEquals(money + engine().getSimWorld().getObjectSellPrice(29), sd().getMoney());
		assertNull("TV gone", game().findRandomObjectByType(29));
		leave();
	}

	/** Moves the furniture list to a type and presses 5. */
	static void buy(int type, int substate) throws Exception
	{
		// Finds the type's index in the furniture list, moves the list cursor toward it with at
		// most 20 presses, then SELECT must reach the given buy substate.
		SimWorld w = engine().getSimWorld();
		int i = 0;
		while (w.getFurnitureNthItem(i) != type)
			i++;
		for (int n = 0; n < 20 && game().getListCursor() != i; n++)
			Phone.press(game().getListCursor() < i ? Phone.KEY_DOWN : Phone.KEY_UP);
		press(Phone.KEY_SELECT, () -> field("m_buyModeState") == substate, "type " + type + " gives substate " + substate);
	}

	@Test
	public void g_buyFurniture() throws Exception
	{
		awaitIdle(30000);
		act(game().findRandomObjectByType(31), 136);
		assertTrue("catalogue", Phone.waitFor(() -> { answerScreens(); return SceneGame.m_state == 7 && field("m_buyModeState") == 2; }, 30000));
		// Substates 8 and 7 are refusals; SELECT returns from them to the list (substate 2).
		buy(37, 8); // bookcase: not yet available
		press(Phone.KEY_SELECT, () -> field("m_buyModeState") == 2, "list");
		buy(35, 7); // sofa 2000: can't afford
		press(Phone.KEY_SELECT, () -> field("m_buyModeState") == 2, "list");
		int money = sd().getMoney();
		buy(29, 4); // a TV again, 150
		press(Phone.KEY_SELECT, () -> field("m_buyModeState") == 5, "confirm");
		press(Phone.KEY_SELECT, () -> field("m_buyModeState") == 6 || field("m_buyModeState") == 2, "bought");
		// After the purchase, the substate can show 6 briefly before it returns to 2, so both are
		// accepted.
		assertEquals(money - 150, sd().getMoney());
		assertNotNull("TV placed", game().findRandomObjectByType(29));
		assertTrue(Phone.waitFor(() -> field("m_buyModeState") == 2, 3000));
		leave();
	}

	@Test
	public void h_houseUpgrade() throws Exception
	{
		awaitIdle(30000);
		// The first attempt, before any days have passed, must give only the locked message (state
		// 9).
		act(game().findRandomObjectByType(32), 141);
		assertTrue("locked message", Phone.waitFor(() -> SceneGame.m_state == 9, 30000));
		awaitIdle(10000);
		// three days pass (the debug cheat's day step); the notice is answered
		for (int d = 0; d < 3; d++)
			sd().cheatMenuHook(1);
		assertTrue("unlocked", Phone.waitFor(() -> { answerScreens(); return sd().getAchievements(16); }, 10000));
		awaitIdle(10000);
		assertEquals(1000, engine().getSimWorld().getHouseUpgradeCost());
		// Adding the upgrade cost means the purchase does not depend on the money left over from
		// earlier tests.
		sd().adjustMoney(1000);
		int money = sd().getMoney();
		act(game().findRandomObjectByType(32), 141);
		assertTrue("upgrade confirm", Phone.waitFor(() -> { answerScreens(); return SceneGame.m_state == 7 && field("m_buyModeState") == 10; }, 30000));
		// A reference to the old fridge shows the house objects were rebuilt after the upgrade.
		MapObject fridge = game().findRandomObjectByType(23);
		Phone.press(Phone.SOFT_LEFT);
		assertTrue("paid", Phone.waitFor(() -> sd().getMoney() == money - 1000, 3000));
		assertEquals(1, engine().getSimWorld().getHouseUpgradeLevel());
		assertTrue("event 5", Phone.waitFor(() -> SceneGame.m_state == 19 && field("m_eventId") == 5, 15000));
		assertNotSame("house rebuilt", fridge, game().findRandomObjectByType(23));
		// SELECT is pressed on each poll until event 5 is closed and play resumes.
		assertTrue(Phone.waitFor(() -> { Phone.press(Phone.KEY_SELECT); return SceneGame.m_state == 5; }, 15000));
		play(0, 3000);
	}

	/**
	 * Name order runs this after h_, so the house is at level 1 and the day count starts from that
	 * upgrade.
	 */
	@Test
	public void r1_upgradeUnlockDays() throws Exception
	{
		// level 2 unlocks five days after the last upgrade, not four
		for (int d = 0; d < 4; d++)
			sd().cheatMenuHook(1);
		// After four day steps the cost is still 0, meaning the next level is locked; the fifth
		// step sets achievement 32 and the cost becomes 2500.
		play(0, 1500);
		assertEquals(0, engine().getSimWorld().getHouseUpgradeCost());
		sd().cheatMenuHook(1);
		assertTrue(Phone.waitFor(() -> { answerScreens(); return sd().getAchievements(32); }, 10000));
		assertEquals(2500, engine().getSimWorld().getHouseUpgradeCost());
	}
}
