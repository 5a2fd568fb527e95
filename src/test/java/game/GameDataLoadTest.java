package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static game.InGame.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testing.Phone;

/**
 * With the generated game data a new game started from MonkeyApp opens in the player's
 * house, and the game scene loads each map mode (house, town map, lakeside zoom map 41, encounter
 * zoom map 43 with an NPC) and plays in it for a while, without an exception on any game thread.
 *
 * The new game is set up as the create-a-sim confirm does it (SceneMenu state 18: newGame,
 * beginGame, changeScene(2, -1)); the map changes are requested the way the scene's travel actions
 * finish (AppEngine.changeScene with relState 98 / 100 and the next zoom map / encounter).
 */
public class GameDataLoadTest
{
	@BeforeClass
	public static void boot()
	{
		InGame.boot();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		Phone.stop();
	}

	@Test
	public void newGameStartsInTheHouseAndEachMapModeLoads() throws Exception
	{
		startApp();

		// a new game opens in the player's house (map mode 0, house 0 = level 0 template)
		newGame();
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
