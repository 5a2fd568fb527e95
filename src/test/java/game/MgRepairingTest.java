package game;

import static org.junit.Assert.*;
import static game.InGame.*;
import static game.MgMiniGamesTest.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import generic.AnimPlayer;
import testing.Phone;

/**
 * The repairing minigame (type 2, skill 3), in one game from MonkeyApp: a broken TV's context
 * menu offers repair (112), which needs the toolbox (item 1, else msg 290). Sparks run along the
 * wires of board 55; the clippers (2/8) fire a counter-spark (5) on their row, and two sparks that
 * meet cancel. Every spark spent wins (the TV repaired, skill 3 up by 32768, msg 764); a spark at
 * the far end loses (msg 762), or kills the sim (812) when the lose roll is below 5.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MgRepairingTest extends InGameCase
{
	static MapObject brokenTv()
	{
		MapObject tv = game().findRandomObjectByType(29);
		tv.breakObject();
		return tv;
	}

	/**
	 * Fixes two of the game's dice, the others stay random: the spark gap's rand(0, 5000) at
	 * skill level 0 gives gap, the lose roll rand(0, 99) gives roll; -1 leaves one random.
	 */
	static void dice(final int gap, final int roll) throws Exception
	{
		java.lang.reflect.Field f = AppEngine.class.getDeclaredField("m_randomInstance");
		f.setAccessible(true);
		f.set(engine(), new java.util.Random()
		{
			public int nextInt(int n)
			{
				return n == 5001 && gap >= 0 ? gap : n == 100 && roll >= 0 ? roll : super.nextInt(n);
			}
		});
	}

	/** Sparks in play with this tag: the wire, | 0x10000 for a counter-spark (-1 once cancelled). */
	static int sparks(int tag) throws Exception
	{
		AnimPlayer[] pool = (AnimPlayer[]) get(game(), "m_miniGameAnimPool");
		int[][] pos = (int[][]) get(game(), "m_miniGameAnimPoolPos");
		int n = 0;
		for (int i = 1; i < 24; i++)
			if (pool[i].isAnimating() && pos[i][2] == tag)
				n++;
		return n;
	}

	/** Sparks 2.5 s apart (a player's pace) on random wires, each met by a counter-spark. */
	@Test
	public void a_repairWin() throws Exception
	{
		MapObject tv = brokenTv();
		pick(tv, 112);
		assertEquals("no toolbox", "[9:T290]", results(0).toString());
		sd().adjustInventory(1, 1);
		dice(1500, -1);
		start(tv, 112, 2, false);
		assertEquals(3, gi("m_repairingNumWires"));
		AnimPlayer clippers = (AnimPlayer) get(game(), "m_repairingAnimPlayer");
		byte[] ends = (byte[]) get(game(), "m_repairWireEnds");
		while (inPlay(2))
		{
			// a wire with more sparks than counter-sparks: the clippers (2/8) to its row, 5 fires
			int wire = -1;
			for (int w = 0; w < 3 && wire < 0; w++)
				if (sparks(w) > sparks(w | 0x10000))
					wire = w;
			int part = 131072 / 3, mid = wire < 0 ? 0 : ends[wire] * part + part / 2;
			int d = gi("m_repairingClippersPosF") - mid;
			if (wire < 0 || !clippers.isLooping())
				Thread.sleep(20);
			else if (Math.abs(d) > part / 3)
			{
				int key = d > 0 ? Phone.KEY_UP : Phone.KEY_DOWN;
				org.microemu.DisplayAccess k = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
				k.keyPressed(key);
				Phone.waitFor(() -> Math.abs(gi("m_repairingClippersPosF") - mid) < part / 4, 3000);
				k.keyReleased(key);
			}
			else
				Phone.press(Phone.KEY_SELECT);
		}
		dice(-1, -1);
		assertEquals("[9:T764]", results(0).toString());
		assertFalse("repaired", tv.getRuntimeFlag(256));
		assertEquals(32768, sd().getSkillLevel(3));
	}

	/** At rank 3, 4 wires. No key pressed: a spark reaches the far end, the game is lost; the lose
	 * roll fixed to 10 (msg 762, the TV still broken, no skill), then to 4 (death, msg 812). */
	@Test
	public void b_repairLoseAndDeath() throws Exception
	{
		((int[]) get(sd(), "m_skillLevelsF"))[3] = 3 * 65536;
		MapObject tv = brokenTv();
		start(tv, 112, 2, false);
		dice(-1, 10);
		assertEquals(4, gi("m_repairingNumWires"));
		while (inPlay(2))
			Thread.sleep(50);
		assertEquals("[9:T762]", results(0).toString());
		assertTrue("still broken", tv.getRuntimeFlag(256));
		assertEquals(3 * 65536, sd().getSkillLevel(3));

		start(tv, 112, 2, false);
		dice(-1, 4);
		assertTrue("death event", Phone.waitFor(() -> SceneGame.m_state == 19, 30000));
		dice(-1, -1);
		assertEquals(0, gi("m_eventId"));
		assertTrue(String.valueOf(engine().getString(-11)).startsWith("T812"));
		assertNoErrors();
	}
}
