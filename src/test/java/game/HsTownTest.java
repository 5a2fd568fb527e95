package game;

import static org.junit.Assert.*;
import static game.InGame.*;
import static game.HsPlayer.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testing.Phone;

/** The town map, quick links, shops and houses, then the garden, paying and cooking, on one new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HsTownTest extends InGameCase
{
	static int field(String name) throws Exception
	{
		return InGame.field(game(), name).getInt(game());
	}

	@Test
	public void t1_townMapLoads() throws Exception
	{
		shortcut(335);
		travel(2);
		assertNotNull(game().findRandomObjectByType(113));
	}

	@Test
	public void t9_quickLinks() throws Exception
	{
		shortcut(335);
		travel(2);
		shortcut(131);
		assertTrue(on("m_quickLinksActive"));
		Object first = get(game(), "m_cursorObject");
		assertEquals("the home, pre-marked", 100, ((MapObject) first).getType());
		assertTrue("shops used", menu("m_quickLinksMenu")[0] > 2);
		Phone.press(Phone.KEY_RIGHT);
		Object next = get(game(), "m_cursorObject");
		assertNotSame("cursor moved to another used object", first, next);
		assertTrue(sd().isQuickLinkVisited(((MapObject) next).getType()));
		Phone.waitFor(() -> on("m_cursorAtDest") && !on("m_cursorSnapping"), 3000);
		press(Phone.KEY_SELECT, () -> on("m_contextMenuActive"), "its context menu");
		assertSame(next, get(game(), "m_contextMenuObject"));
		back();
		assertFalse("5 closed the quick links", on("m_quickLinksActive"));
		shortcut(131);
		press(Phone.SOFT_RIGHT, () -> !on("m_quickLinksActive"), "RSK closes them");
		assertFalse("play, no pause menu", Phone.waitFor(() -> on("m_pauseMenuActive") || SceneGame.m_state != 5, 1500));
	}

	/** Moves the shop list to an item, sets the amount with 4/6 and trades with 5. */
	static void trade(int item, int amount) throws Exception
	{
		SimWorld w = engine().getSimWorld();
		int type = field("m_shoppingObjectType"), i = 0;
		while (w.getItemNthItem(type, i) != item)
			i++;
		for (int n = 0; n < 30 && game().getListCursor() != i; n++)
			Phone.press(game().getListCursor() < i ? Phone.KEY_DOWN : Phone.KEY_UP);
		for (int n = 0; n < Math.abs(amount); n++)
			Phone.press(amount > 0 ? Phone.KEY_RIGHT : Phone.KEY_LEFT);
		assertEquals(amount, field("m_shoppingTradeAmount"));
		Phone.press(Phone.KEY_SELECT);
		assertEquals(0, field("m_shoppingTradeAmount"));
	}

	/** Chooses the shop; a tutorial text that stops the walk is read and closed with 5. */
	static void shop(int type) throws Exception
	{
		act(game().findRandomObjectByType(type), 144);
		assertTrue("in shop " + type, Phone.waitFor(() -> {
			answerScreens();
			if (on("m_tutorialMessageActive"))
				Phone.press(Phone.KEY_SELECT);
			return SceneGame.m_state == 17;
		}, 30000));
	}

	@Test
	public void t2_shops() throws Exception
	{
		SimWorld w = engine().getSimWorld();
		// NPCs sent to the grocery hold it as they walk there; the place is shared, so the player gets
		// in. They are sent while the shortcut menu holds the game still.
		assertTrue("an NPC out", Phone.waitFor(() -> game().getSimObjects().length > 1, 30000));
		press(Phone.SOFT_LEFT, () -> on("m_shortcutMenuActive"), "shortcut menu");
		for (MapObjectSim npc : game().getSimObjects())
			if (npc.getId() != 0)
				npc.beginSimAction(108, game().findRandomObjectByType(113));
		press(Phone.SOFT_RIGHT, () -> !on("m_shortcutMenuActive"), "closed");
		shop(113);
		int money = sd().getMoney();
		trade(9, 2); // seeds
		trade(8, 1); // fertiliser
		trade(24, 1); // salad recipe
		trade(27, 1); // groceries
		trade(15, 2); // tomatoes
		trade(15, -1);
		assertEquals(2, sd().getInventoryCount(9));
		assertEquals(1, sd().getInventoryCount(15));
		assertEquals(money - 2 * w.getItemBuyPrice(9) - w.getItemBuyPrice(8) - w.getItemBuyPrice(24) - w.getItemBuyPrice(27)
				- 2 * w.getItemBuyPrice(15) + w.getItemSellPrice(15), sd().getMoney());
		leave();
		shop(112);
		trade(7, 1); // watering can
		leave();
		assertEquals(1, sd().getInventoryCount(7));
		awaitIdle(30000);
		// the bonus shop's menu offers no shopping (only the exit entry) until the bonus is unlocked
		point(game().findRandomObjectByType(115));
		press(Phone.KEY_SELECT, () -> on("m_contextMenuActive"), "bonus shop menu");
		assertEquals(-4, menu("m_contextMenuActions")[5]);
		press(Phone.KEY_SELECT, () -> !on("m_contextMenuActive"), "closed");
		engine().unlockBonus();
		shop(115);
		// amount limits: nothing to sell; buying capped by money and room
		trade(40, 0);
		Phone.press(Phone.KEY_LEFT);
		assertEquals("can't sell what isn't owned", 0, field("m_shoppingTradeAmount"));
		for (int n = 0; n < 12; n++)
			Phone.press(Phone.KEY_RIGHT);
		assertEquals(Math.min(w.getItemMaxInventory(40), sd().getMoney() / w.getItemBuyPrice(40)), field("m_shoppingTradeAmount"));
		leave();
		awaitIdle(30000);
	}

	@Test
	public void t4_payForAMovie() throws Exception
	{
		int money = sd().getMoney();
		act(game().findRandomObjectByType(116), 127);
		CrPlay.awaitA("paid 10", () -> sd().getMoney() == money - 10, 30000);
		awaitIdle(60000);
	}

	@Test
	public void t5_visitAHouse() throws Exception
	{
		act(game().findRandomObjectByType(101), 162);
		travel(0);
		assertEquals(3, engine().getSimWorld().getHouseId());
		shortcut(335);
		travel(2);
	}

	@Test
	public void t6_lakesideNpcsArriveLeaveByShortcut() throws Exception
	{
		act(game().findRandomObjectByType(117), 166);
		travel(1);
		assertNotNull("fishing spot", game().findRandomObjectByType(5));
		assertTrue("an NPC arrives", Phone.waitFor(() -> { answerScreens(); return game().getSimObjects().length > 1; }, 60000));
		shortcut(335);
		travel(2);
	}

	@Test
	public void t7_meetAnNpcGoHome() throws Exception
	{
		assertTrue("an NPC out", Phone.waitFor(() -> game().findSim(1) != null || game().findSim(2) != null, 30000));
		MapObjectSim npc = game().findSim(1) != null ? game().findSim(1) : game().findSim(2);
		int id = npc.getId();
		act(npc, 161);
		travel(1);
		assertNotNull("met on the encounter map", game().findSim(id));
		assertTrue("its context menu opens", Phone.waitFor(() -> on("m_contextMenuActive"), 5000));
		back();
		shortcut(336);
		travel(0);
		assertEquals(0, engine().getSimWorld().getHouseId());
	}

	@Test
	public void t8_plantTendHarvestAndCook() throws Exception
	{
		int seeds = sd().getInventoryCount(9);
		act(game().findRandomObjectByType(17), 113);
		assertTrue("seed list", on("m_contextMenuActive"));
		Phone.press(Phone.KEY_SELECT);
		assertTrue("planted", Phone.waitFor(() -> { answerScreens(); return sd().getInventoryCount(9) == seeds - 1; }, 30000));
		awaitIdle(60000);
		// tend (needs items 7 and 8, uses one 8): the plant fruits; harvest: 5 of its produce (15)
		MapObject plant = game().findRandomObjectByType(18);
		sd().adjustInventory(7, 1);
		sd().adjustInventory(8, 1);
		int fertiliser = sd().getInventoryCount(8);
		assertTrue("tend offered", Phone.waitFor(plant::isIdle, 5000));
		act(plant, 115);
		assertTrue("tended", Phone.waitFor(() -> { answerScreens(); return sd().getInventoryCount(8) == fertiliser - 1; }, 30000));
		assertTrue("fruiting", Phone.waitFor(plant::isActive, 30000));
		awaitIdle(60000);
		// talking to it adds 2 to the next harvest, and the house keeps that across a trip to town
		act(plant, 114);
		awaitIdle(60000);
		shortcut(335);
		travel(2);
		shortcut(336);
		travel(0);
		MapObject again = game().findRandomObjectByType(18);
		int produce = sd().getInventoryCount(15);
		act(again, 116);
		assertTrue("harvested with the bonus", Phone.waitFor(() -> { answerScreens(); return sd().getInventoryCount(15) == produce + 7; }, 30000));
		awaitIdle(60000);
		assertEquals("back to an empty plot", 17, again.getType());
		act(game().findRandomObjectByType(24), 128);
		Phone.press(Phone.KEY_SELECT);
		assertTrue("cooking minigame", Phone.waitFor(() -> { answerScreens(); return SceneGame.m_state == 16; }, 30000));
		Thread.sleep(3000);
		assertNoErrors();
	}
}
