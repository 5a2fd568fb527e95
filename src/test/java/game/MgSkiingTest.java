package game;

import static org.junit.Assert.*;
import static game.InGame.*;
import static game.MgMiniGamesTest.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testing.Phone;

/**
 * Skiing, on the town map (map mode 2) of a new game from MonkeyApp: the ski slope (object
 * 110, action 147) needs the skis (item 3); 5 starts the 3-2-1 countdown, 4 / 6 steer (left,
 * straight, right: the camera pans 3 px a frame while turned). Messages as placeholder text
 * "T<id>": 994 no skis, 764 skill up, 762 lost.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MgSkiingTest extends InGameCase
{
	@BeforeClass
	public static void toTown() throws Exception
	{
		HsPlayer.shortcut(335);
		HsPlayer.travel(2);
	}

	static MapObject slope()
	{
		return game().findRandomObjectByType(110);
	}

	/** 5 on the start screen: the countdown, then the run. */
	static void go() throws Exception
	{
		for (int i = 0; i < 3 && !SceneGame.PRESS_OK; i++)
			Phone.press(Phone.KEY_SELECT);
		assertTrue("the run starts", Phone.waitFor(() -> SceneGame.START_GAME, 5000));
	}

	/**
	 * Rides a run to its end as a player who reads the slope: once a frame, just after it is drawn
	 * (paint holds the engine's lock), the next steering is planned; its 4 / 6 tap goes in once the
	 * next frame has read its keys, so the frame after reads it. The most flags seen are returned.
	 */
	static int ride() throws Exception
	{
		AppEngine e = engine();
		go();
		org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
		int flags = 0, frame = 0, c1 = SceneGame.SKIER_CONDITION;
		while (inPlay(4))
		{
			int want = -1;
			synchronized (e)
			{
				int f = e.m_CandyCane.candyY + 1000 * e.m_Obstacle[0].obstacleY + 1000000 * e.m_Obstacle[1].obstacleY;
				flags = Math.max(flags, SceneGame.FLAG_TAKEN);
				if (f != frame && !game().miniGameOverByAnyCondition())
					want = plan(e, c1);
				frame = f;
			}
			if (want < 0)
				Thread.sleep(1);
			else if (want != c1)
			{
				for (int i = 0; i < 100 && !e.m_paintScheduled; i++)
					Thread.sleep(1);
				Thread.sleep(3);
				int key = want < c1 ? Phone.KEY_LEFT : Phone.KEY_RIGHT;
				d.keyPressed(key);
				d.keyReleased(key);
				c1 = want;
			}
		}
		return flags;
	}

	/** The steering (0 left, 1 straight, 2 right) for the frame after next, c1 being next frame's. */
	static int plan(AppEngine e, int c1)
	{
		int[][] objs = new int[3][]; // x, y, w, value
		objs[0] = new int[] { e.m_CandyCane.candyX, e.m_CandyCane.candy_taken ? -99 : e.m_CandyCane.candyY, 16, 100 };
		for (int i = 0; i < 2; i++)
			objs[i + 1] = new int[] { e.m_Obstacle[i].obstacleX, e.m_Obstacle[i].obstacleY, 24, -10000 };
		// the track's left edge in the frames to come, as drawStylus moves it to its peak (then unknown)
		int[] tip = new int[31];
		float cur = SceneGame.CURVENESS, r = SceneGame.SPEED_TO_CURVE_RATIO;
		boolean known = !SceneGame.GENERATE_NEXT_CURVE;
		for (int f = 1; f <= 30; f++)
		{
			int t = (int) cur, d = Math.abs(t - SceneGame.STYLUS_CURVE_PEAK_X), dir = t > SceneGame.STYLUS_CURVE_PEAK_X ? -1 : 1;
			known &= d != 0;
			cur += dir * (d < 10 && d > 6 ? r / 4 : d < 7 && d > 3 ? r / 5 : d < 4 ? r / 10 : r / 2f);
			tip[f] = known ? (int) cur : -1;
		}
		// the drawn border balls: x, y, and the x they take when they wrap to the bottom
		int[][] balls = new int[(e.m_DrawBorderPoints.length + 1) / 2][];
		for (int i = 0; i < e.m_DrawBorderPoints.length; i += 2)
		{
			AppEngine.DrawBorderPoints b = e.m_DrawBorderPoints[i];
			int wrap = Math.floorDiv(b.pointY, 7) + 2;
			balls[i / 2] = new int[] { b.pointX, b.pointY, wrap <= 30 ? tip[wrap] : -1 };
		}
		return plan(SceneGame.CAMERA_PANNING_FACTOR, c1, SceneGame.SKIER_BLINKING ? SceneGame.COLLISION_TIME : 0, objs, balls);
	}

	/**
	 * Frame f's score at a pan (bit 0 set: an obstacle hit). The skier stands at screen x 140..180,
	 * y 30..77; flags (16x24) and obstacles (24x24) are drawn at x - pan and rise 7 px a frame;
	 * a drawn border ball passing the skier's feet (SKIER_X 160, SKIER_Y 77) ends the run if the
	 * skier is within 16 px outside it. Margins of 1 px.
	 */
	static int score(int f, int pan, int[][] objs, int[][] balls)
	{
		int s = 0;
		boolean hit = false;
		for (int[] o : objs)
		{
			int y = o[1] - 7 * (f - 1), x = o[0] - pan, m = o[3] > 0 ? -1 : 1;
			if (o[1] >= 0 && y < 77 && y + 24 > 30 && x < 180 + m && x + o[2] > 140 - m)
				if (o[3] > 0)
					s += o[3];
				else
					hit = true;
		}
		for (int[] b : balls)
		{
			int y = b[1] - 7 * (f - 1), d = b[0] - pan;
			if (y < 0)
			{
				y = 240 - 7 * (f - Math.floorDiv(b[1], 7) - 2);
				d = b[2] < 0 ? 100 : b[2] - pan;
			}
			if (y > 62 && y < 86)
				s -= (d > 159 && d < 177) || (d > 23 && d < 41) ? 1000000 : Math.abs(d - 100) / 16;
		}
		return s * 2 + (hit ? 1 : 0);
	}

	/**
	 * The steering for frame 2 (frame 1 steers c0; the pan moves 3 px a frame that way, the
	 * steering one step a frame), best over the frames to 30: state pan, steering, frames of
	 * blinking left (a hit costs a life, then the skier blinks through obstacles for 30 frames).
	 */
	static int plan(int p0, int c0, int imm0, int[][] objs, int[][] balls)
	{
		int F = 30, K = 2 * F + 1, I = 31;
		long[][][] next = new long[K][3][I];
		for (int f = F; f >= 1; f--)
		{
			long[][][] v = new long[K][3][I];
			for (int k = 0; k < K; k++)
			{
				int pan = p0 + 3 * (k - F), sc = score(f, pan, objs, balls);
				for (int c = 0; c < 3; c++)
					for (int i = 0; i < I; i++)
					{
						if (f == 1 && (k != F + c0 - 1 || c != c0 || i != Math.min(I - 1, imm0)))
							continue;
						boolean hit = (sc & 1) != 0 && i == 0;
						int i1 = i > 0 ? i - 1 : hit ? 30 : 0;
						long best = Long.MIN_VALUE;
						int arg = c;
						for (int j = 0; j < 3; j++)
						{
							int c1 = (c + j) % 3; // the present steering first: kept on a tie
							if (Math.abs(c1 - c) <= 1 && k + c1 - 1 >= 0 && k + c1 - 1 < K && next[k + c1 - 1][c1][i1] > best)
							{
								best = next[k + c1 - 1][c1][i1];
								arg = c1;
							}
						}
						v[k][c][i] = (sc >> 1) + (hit ? -10000 : 0) + (best == Long.MIN_VALUE ? -10000000 : best);
						if (f == 1)
							return arg;
					}
			}
			next = v;
		}
		return c0;
	}

	@Test
	public void a_runToAWin() throws Exception
	{
		pick(slope(), 147);
		assertEquals("no skis", "[9:T994]", results(2).toString());
		sd().adjustInventory(3, 1);
		// a player who loses tries again (the planner wins about a third of its runs)
		String result = "";
		for (int run = 0; run < 10 && !result.equals("[9:T764]"); run++)
		{
			start(slope(), 147, 4, false);
			int flags = ride();
			result = results(2).toString();
			assertEquals("10 flags at rank 0 win", flags == 10 ? "[9:T764]" : "[9:T762]", result);
		}
		assertEquals("[9:T764]", result);
		assertEquals(32768, sd().getSkillLevel(5));
	}

	@Test
	public void b_straightOnLosesThreeLivesOnObstacles() throws Exception
	{
		((int[]) get(sd(), "m_skillLevelsF"))[5] = 65536; // rank 1
		start(slope(), 147, 4, false);
		go();
		int lives = 3, clock = 0;
		while (inPlay(4))
		{
			clock = SceneGame.TIME_CAL > 0 ? SceneGame.TIME_CAL : clock;
			if (SceneGame.LIFE_COUNT < lives)
			{
				lives = SceneGame.LIFE_COUNT;
				assertTrue("a life goes on an obstacle: the skier blinks", SceneGame.SKIER_BLINKING);
				assertEquals("the flags of rank 1", 15, SceneGame.FLAG_HAS_TO_TAKEN);
				assertFalse(SceneGame.COLLISION_WITH_BORDER);
			}
			Thread.sleep(5);
		}
		assertEquals(0, lives);
		assertTrue("the clock runs down from 90 s: " + clock, clock > 60 && clock < 90);
		assertEquals("[9:T762]", results(2).toString());
		assertEquals(65536, sd().getSkillLevel(5));
	}

	@Test
	public void c_pauseStopsTheRunAndTheBorderFailsIt() throws Exception
	{
		start(slope(), 147, 4, false);
		go();
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue("pause menu", (Boolean) get(game(), "m_pauseMenuActive"));
		assertFalse(SceneGame.START_GAME);
		assertEquals(0, SceneGame.SKIER_SPEED);
		int time = SceneGame.TIME_CAL, y = engine().m_CandyCane.candyY;
		Phone.press(Phone.SOFT_RIGHT);
		assertFalse("resumed", (Boolean) get(game(), "m_pauseMenuActive"));
		Thread.sleep(1500);
		assertEquals("stopped until 5", y, engine().m_CandyCane.candyY);
		assertEquals(time, SceneGame.TIME_CAL);
		Phone.press(Phone.KEY_SELECT);
		assertTrue("on again, without a countdown", SceneGame.START_GAME);
		Phone.press(Phone.KEY_LEFT); // and held left: off the track
		assertTrue(Phone.waitFor(() -> SceneGame.COLLISION_WITH_BORDER || !inPlay(4), 10000));
		assertTrue("a border ball hit", SceneGame.COLLISION_WITH_BORDER);
		assertTrue(SceneGame.LIFE_COUNT > 0);
		assertEquals("[9:T762]", results(2).toString());
		// a master (rank 5) on a fresh start, before any run set the clock, has the 90 s too
		((int[]) get(sd(), "m_skillLevelsF"))[5] = 5 * 65536;
		SceneGame.TIME = 0;
		assertEquals(90, game().getCurrentLevelTime());
	}
}
