package game;

import static game.InGame.get;
import static game.InGame.sd;
import static game.CrPlay.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testing.Phone;

/** The house: gardening skill and its mastery, winter option, Christmas lights, town. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CrLifeTest extends InGameCase
{
	static boolean idle() throws Exception
	{
		return InGame.game().getPlayerSim().isIdle() && state() == 5 && !tutorial();
	}

	/** Planting a seed on the plot raises gardening (skill 4) when it ends. */
	@Test
	public void a_skillRisesWithUse() throws Exception
	{
		sd().adjustInventory(9, 1); // a seed bought at the grocery
		act(InGame.game().findRandomObjectByType(17), 113);
		short[] items = (short[]) get(InGame.game(), "m_contextMenuItems");
		pick(items, 0);
		await("skill message", () -> state() == 9, 30000);
		assertTrue(message(), message().contains("T765") || message().contains("T764"));
		assertTrue(sd().getSkillLevel(4) > 0);
		assertEquals(0, sd().getInventoryCount(9));
	}

	/** With the plot free again (uproot), the planting that reaches rank 5 shows the
	 * skill-mastered event (4). */
	@Test
	public void b_skillMasteredEvent() throws Exception
	{
		awaitA("idle", CrLifeTest::idle, 10000);
		MapObject plant = null;
		for (int t = 18; t <= 22 && plant == null; t++)
			plant = InGame.game().findRandomObjectByType(t);
		act(plant, 117);
		awaitA("plot free", () -> InGame.game().findRandomObjectByType(17) != null && idle(), 30000);
		((int[]) get(sd(), "m_skillLevelsF"))[4] = 5 * 65536 - 1;
		sd().adjustInventory(9, 1);
		act(InGame.game().findRandomObjectByType(17), 113);
		short[] items = (short[]) get(InGame.game(), "m_contextMenuItems");
		pick(items, 0);
		await("event", () -> state() == 19, 30000);
		assertEquals(Integer.valueOf(4), get(InGame.game(), "m_eventId"));
		assertEquals(5, sd().getSkillRank(4));
		pressUntil(Phone.KEY_SELECT, "event done", () -> state() == 5);
	}

	/** The Christmas lights (item 4) go on; the options' winter switch; snow in town; the
	 * snowman and the sleigh stand on the town map. */
	@Test
	public void c_winter() throws Exception
	{
		awaitA("idle", CrLifeTest::idle, 10000);
		sd().adjustInventory(4, 1); // lights, snowman and sleigh bought at the hardware shop
		sd().adjustInventory(5, 1);
		sd().adjustInventory(6, 1);
		act(InGame.game().findRandomObjectByType(33), 134);
		awaitA("lights on", () -> SimWorld.LIGHT_UP && InGame.engine().m_rmsGSXmasLightingEnabled, 20000);
		final SceneGame g = InGame.game();
		pressUntil(Phone.SOFT_RIGHT, "pause menu", () -> InGame.field(g, "m_pauseMenuActive").getBoolean(g));
		short[] pause = (short[]) get(g, "m_pauseMenuItems");
		pick(pause, indexOf(pause, 63));
		await("options", () -> InGame.engine().getSharedMenuState() == 1, 3000);
		short[] options = (short[]) get(InGame.engine(), "m_sharedMenu");
		final boolean was = InGame.engine().m_rmsGSWinterSeasonEnabled;
		pick(options, indexOf(options, 967));
		await("winter switched", () -> InGame.engine().m_rmsGSWinterSeasonEnabled != was, 3000);
		if (was)
			pick(options, indexOf(options, 967));
		await("winter on", () -> InGame.engine().m_rmsGSWinterSeasonEnabled, 3000);
		pressUntil(Phone.SOFT_RIGHT, "options closed", () -> !InGame.field(g, "m_pauseMenuActive").getBoolean(g));
		awaitA("play", CrLifeTest::idle, 10000);
		shortcut(335);
		awaitA("town map", () -> InGame.playing(2), 60000);
		Object flake = InGame.engine().m_snowParticle[0];
		int y = InGame.field(flake, "snowY").getInt(flake);
		InGame.play(2, 2000);
		assertTrue("snow falls", y != InGame.field(flake, "snowY").getInt(flake));
		// The snowman (item 5) and the sleigh (item 6) stand at fixed spots of the town map. Their
		// placeholder images are blank, so they get a colour here to be seen on the screen.
		InGame.engine().snow_man = solid(24, 32, 0xFF00FF);
		InGame.engine().reindeersleigh = solid(48, 24, 0x00FFFF);
		final SimWorld w = InGame.engine().getSimWorld();
		final int camX = w.getCameraPixelX();
		await("snowman drawn, sleigh off screen", () -> shown(0xFF00FF, 431, 203, 24, 32) > 0 && shown(0x00FFFF, 123, 155, 48, 24) == 0, 3000);
		// LEFT held pans to the map's left edge (pop-ups answered on the way), carrying both along
		// with the map: the sleigh comes in, the snowman goes out
		final org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
		await("camera at the left edge", () -> {
			answer();
			if (state() == 5)
			{
				d.keyPressed(Phone.KEY_LEFT);
				Thread.sleep(1000);
				d.keyReleased(Phone.KEY_LEFT);
			}
			return w.getCameraPixelX() == 0;
		}, 15000);
		assertTrue("camera panned from " + camX, camX < 0);
		await("sleigh drawn, snowman moved off with the map", () -> shown(0xFF00FF, 431, 203, 24, 32) == 0 && shown(0x00FFFF, 123, 155, 48, 24) > 0, 3000);
	}

	static javax.microedition.lcdui.Image solid(int w, int h, int rgb)
	{
		javax.microedition.lcdui.Image i = javax.microedition.lcdui.Image.createImage(w, h);
		javax.microedition.lcdui.Graphics g = i.getGraphics();
		g.setColor(rgb);
		g.fillRect(0, 0, w, h);
		return i;
	}

	/** How many screen pixels show colour rgb, or -1 unless they lie only in the w x h box whose
	 * bottom centre is the town-map pixel (mx, my) (SimWorld's overlay anchor) and cover at least
	 * 80 % of the box's part on the screen. */
	static int shown(int rgb, int mx, int my, int w, int h)
	{
		SimWorld world = InGame.engine().getSimWorld();
		java.awt.image.BufferedImage screen = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) org.microemu.device.DeviceFactory
				.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
		int x0 = world.getCameraPixelX() + mx - w / 2, y0 = world.getCameraPixelY() + my - h;
		int in = 0, area = 0;
		for (int x = 0; x < screen.getWidth(); x++)
			for (int y = 0; y < screen.getHeight(); y++)
			{
				boolean box = x >= x0 && x < x0 + w && y >= y0 && y < y0 + h, hit = (screen.getRGB(x, y) & 0xFFFFFF) == rgb;
				if (hit && !box)
					return -1;
				area += box ? 1 : 0;
				in += box && hit ? 1 : 0;
			}
		return in * 5 >= area * 4 ? in : -1;
	}
}
