package game;

import static game.InGame.get;
import static game.InGame.sd;
import static game.CrPlay.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testing.Phone;

/** People: one game run through meeting NPC 1 in town, talking, the boss, phone, quest. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CrSocialTest extends InGameCase
{
	static int friendship(int npc) throws Exception
	{
		return ((int[][]) get(sd(), "m_currentRelLevelsF"))[npc][0] >> 16;
	}

	static boolean menu() throws Exception
	{
		return InGame.field(InGame.game(), "m_contextMenuActive").getBoolean(InGame.game());
	}

	/** Town map, meet NPC 1 (encounter map, its menu opens), greet: no longer a stranger;
	 * a chat then raises the friendship level 0 -> 3. */
	@Test
	public void a_talkToAnNpc() throws Exception
	{
		shortcut(335);
		pressUntil(Phone.SOFT_RIGHT, "save prompt answered", () -> state() != 3 && state() != 5);
		InGame.awaitPlaying(2);
		awaitA("NPC 1 in town", () -> InGame.game().findSim(1) != null, 60000);
		act(InGame.game().findSim(1), 161);
		awaitA("encounter with its menu", () -> InGame.mapMode(InGame.game()) == 1 && state() == 5 && menu(), 60000);
		assertEquals(0, sd().getRelState(1));
		choose(19);
		awaitA("greeted", () -> sd().getRelState(1) == 1, 20000);
		assertEquals(0, friendship(1));
		awaitA("idle", () -> InGame.game().getPlayerSim().isIdle() && state() == 5, 10000);
		act(InGame.game().findSim(1), 26);
		awaitA("chatted", () -> friendship(1) != 0, 20000);
		assertEquals(3, friendship(1));
		assertEquals(1, sd().getRelState(1));
	}

	/** Asking the boss (NPC 1, career 0) for a raise without the skill: the failure screen. */
	@Test
	public void b_raiseFailsAtTheBoss() throws Exception
	{
		((byte[]) get(sd(), "d_simCareers"))[0] = 0;
		awaitA("idle", () -> InGame.game().getPlayerSim().isIdle() && state() == 5, 10000);
		act(InGame.game().findSim(1), 101);
		awaitState(12, 20000);
		pressUntil(Phone.KEY_SELECT, "back to play", () -> state() == 5);
		assertEquals(0, sd().getSimCareerLevel(0));
		((byte[]) get(sd(), "d_simCareers"))[0] = -1;
	}

	/** At home, the phone calls NPC 1 (made a friend in code; not here): social +15. */
	@Test
	public void c_phoneCall() throws Exception
	{
		shortcut(336);
		awaitA("home", () -> InGame.playing(0), 60000);
		((byte[]) get(sd(), "m_currentRelStates"))[1] = 5;
		awaitA("idle", () -> InGame.game().getPlayerSim().isIdle() && state() == 5, 10000);
		sd().adjustMotiveLevel(4, -100 << 16);
		act(InGame.game().findRandomObjectByType(77), 138);
		short[] items = (short[]) get(InGame.game(), "m_contextMenuItems");
		pick(items, indexOf(items, sd().getSimName(1)));
		awaitA("called: social 0 -> 15", () -> sd().getMotiveLevel(4) > 14 << 16, 30000);
		assertTrue("NPC 1 not brought over", InGame.game().findSim(1) == null);
		awaitA("call ended", () -> InGame.game().getPlayerSim().isIdle() && state() == 5, 10000);
	}

	/** At home in the evening, the phone invites NPC 1 (met): it comes to the house. */
	@Test
	public void c_phoneInvite() throws Exception
	{
		setTime(1440 + 19 * 60);
		act(InGame.game().findRandomObjectByType(77), 139);
		short[] items = (short[]) get(InGame.game(), "m_contextMenuItems");
		pick(items, indexOf(items, sd().getSimName(1)));
		await("msg 770", () -> state() == 9, 20000);
		assertTrue(message(), message().contains("T770"));
		assertTrue("NPC 1 invited over", InGame.game().findSim(1) != null);
		pressUntil(Phone.KEY_SELECT, "back to play", () -> state() == 5);
	}

	/** The visitor comes to the door and knocks (action 154). */
	@Test
	public void d_visitorKnocks() throws Exception
	{
		awaitA("knock", () -> InGame.game().findSim(1) != null && InGame.game().findSim(1).getSimAction() == 154, 40000);
	}

	/** Romance with NPC 1, the first kiss shows event 2. */
	@Test
	public void e_firstKissEvent() throws Exception
	{
		((byte[]) get(sd(), "m_currentRelStates"))[1] = 8;
		awaitA("idle", () -> InGame.game().getPlayerSim().isIdle() && state() == 5, 10000);
		act(InGame.game().findSim(1), 85);
		awaitA("event", () -> state() == 19, 30000);
		assertEquals(Integer.valueOf(2), get(InGame.game(), "m_eventId"));
		pressUntil(Phone.KEY_SELECT, "event done", () -> state() == 5);
	}

	/** NPC 1 made a partner in code; proposing (87) engages, marrying (88) shows event 1. */
	@Test
	public void e_marriageEvent() throws Exception
	{
		((byte[]) get(sd(), "m_currentRelStates"))[1] = 10;
		awaitA("idle", () -> InGame.game().getPlayerSim().isIdle() && state() == 5, 10000);
		act(InGame.game().findSim(1), 87);
		awaitA("engaged", () -> sd().getRelState(1) == 11, 30000);
		awaitA("idle", () -> InGame.game().getPlayerSim().isIdle() && state() == 5, 10000);
		act(InGame.game().findSim(1), 88);
		await("event", () -> state() == 19, 30000);
		assertEquals(Integer.valueOf(1), get(InGame.game(), "m_eventId"));
		assertEquals(12, sd().getRelState(1));
		pressUntil(Phone.KEY_SELECT, "event done", () -> state() == 5);
	}

	/** Asking NPC 1 about the day starts the flowers quest (dice fixed under 30 %); giving
	 * the flowers ends it: +200 and the flowers are taken. */
	@Test
	public void f_fetchQuest() throws Exception
	{
		awaitA("idle", () -> InGame.game().getPlayerSim().isIdle() && state() == 5, 10000);
		dice(true);
		act(InGame.game().findSim(1), 66);
		await("quest asked", () -> state() == 18, 30000);
		dice(false);
		assertEquals(Integer.valueOf(2), get(InGame.game(), "m_questState"));
		pressUntil(Phone.KEY_SELECT, "quest taken", () -> state() == 5);
		sd().adjustInventory(22, 1); // flowers bought at the grocery
		int money = sd().getMoney();
		awaitA("idle", () -> InGame.game().getPlayerSim().isIdle() && state() == 5 && !tutorial(), 10000);
		act(InGame.game().findSim(1), 67);
		await("quest end", () -> state() == 18, 30000);
		assertEquals(Integer.valueOf(3), get(InGame.game(), "m_questState"));
		pressUntil(Phone.KEY_SELECT, "reward", () -> state() == 5);
		assertEquals(money + 200, sd().getMoney());
		assertEquals(0, sd().getInventoryCount(22));
	}

	/** Quest cooldown: for a day after it ends, asking again starts nothing, even under 30 %. */
	@Test
	public void g_questCooldown() throws Exception
	{
		awaitA("idle", () -> InGame.game().getPlayerSim().isIdle() && state() == 5, 10000);
		dice(true);
		act(InGame.game().findSim(1), 66);
		awaitA("talked", () -> InGame.game().getPlayerSim().getSimAction() == 66, 20000);
		awaitA("done", () -> InGame.game().getPlayerSim().isIdle(), 20000);
		Thread.sleep(500);
		dice(false);
		assertEquals(5, state());
		assertEquals(-1, ((byte[]) get(sd(), "m_questSims"))[2]);
	}

	/** A new dream is offered (state 14), promised with LSK, and made a laughing NPC
	 * complete: the promise slot is free again. */
	@Test
	public void h_dreamPromisedAndCompleted() throws Exception
	{
		awaitA("idle", () -> InGame.game().getPlayerSim().isIdle() && state() == 5, 10000);
		java.util.Arrays.fill((byte[]) get(sd(), "m_promises"), (byte) -1);
		set(sd(), "m_dream", Byte.valueOf((byte) -1));
		set(sd(), "m_dreamTimer", Integer.valueOf(119000));
		awaitState(14, 10000);
		set(sd(), "m_dream", Byte.valueOf((byte) 22)); // the offer: make someone laugh
		pressUntil(Phone.SOFT_LEFT, "promised", () -> state() == 5);
		assertEquals(0, sd().getDreamSlot(22));
		act(InGame.game().findSim(1), 78);
		awaitA("dream done", () -> sd().getDreamSlot(22) == -1, 30000);
	}

	/** Dream expiry: an offered dream left alone is gone after 240 s. */
	@Test
	public void i_dreamExpiry() throws Exception
	{
		set(sd(), "m_dream", Byte.valueOf((byte) -1));
		set(sd(), "m_dreamTimer", Integer.valueOf(119000));
		awaitState(14, 10000);
		pressUntil(Phone.SOFT_RIGHT, "dismissed", () -> state() == 5);
		int dream = sd().getDream();
		assertTrue(dream != -1);
		set(sd(), "m_dreamTimer", Integer.valueOf(238000));
		awaitA("expired", () -> sd().getDream() == -1, 10000);
		assertEquals(-1, sd().getDreamSlot(dream));
	}

	/** At NPC 2's home (a stranger's) while NPC 2 is at work, barging in is refused: msg 330. */
	@Test
	public void j_bargeInRefused() throws Exception
	{
		setTime(2 * 1440 + 12 * 60); // a weekday noon: NPC 2 works 10-18
		shortcut(335);
		awaitA("town map", () -> InGame.playing(2), 60000);
		act(InGame.game().findRandomObjectByType(102), 162);
		awaitA("NPC 2's house", () -> InGame.playing(0) && InGame.engine().getSimWorld().getHouseId() == 4, 60000);
		act(InGame.game().findRandomObjectByParentType(10), 155);
		// other boxes (NPC 2 greeting the player) are answered on the way
		await("refused: msg 330", () -> { boolean b = state() == 9 && message().contains("T330"); if (!b) answer(); return b; }, 30000);
	}

	/** Next weekday morning NPC 2 is home and greets the player, who may now ring (152):
	 * the door, closed first, opens. When NPC 2 leaves for work at 09:30 the unwelcome player is
	 * kicked out: msg 774, then the town map. */
	@Test
	public void k_ringThenKickedOut() throws Exception
	{
		pressUntil(Phone.KEY_SELECT, "msg 330 answered", () -> state() == 5);
		// NPC 2 comes home with needs the dice pick, its wish to chat among them half the time: the
		// dice are fixed so that it has that wish and greets the player
		dice(true);
		setTime(3 * 1440 + 9 * 60);
		awaitA("NPC 2 home, greeted", () -> InGame.game().findSim(2) != null && sd().getSimCurRelStateFlags(0, 1), 30000);
		dice(false);
		final MapObject door = InGame.game().findRandomObjectByParentType(10);
		awaitA("idle", () -> InGame.game().getPlayerSim().isIdle() && state() == 5, 10000);
		if (door.getRuntimeFlag(64)) // NPC 2 came in through it
		{
			act(door, 153);
			awaitA("door closed", () -> !door.getRuntimeFlag(64), 15000);
			awaitA("idle", () -> InGame.game().getPlayerSim().isIdle() && state() == 5, 10000);
		}
		act(door, 152);
		awaitA("rung: door open", () -> door.getRuntimeFlag(64), 15000);
		setTime(3 * 1440 + 9 * 60 + 29); // waited till NPC 2 leaves for work
		// other boxes are answered on the way
		await("kicked out: msg 774", () -> { boolean b = state() == 9 && message().contains("T774"); if (!b) answer(); return b; }, 30000);
		assertTrue("NPC 2 gone", InGame.game().findSim(2) == null);
		pressUntil(Phone.KEY_SELECT, "to the town map", () -> state() == 3);
		pressUntil(Phone.SOFT_RIGHT, "save prompt answered", () -> state() != 3);
		awaitA("town map", () -> InGame.playing(2), 60000);
	}

	/** NPC 2's ball quest (flag 8), asked when met in town; taking it shows tutorial 7. */
	@Test
	public void l_ballQuestShowsTutorial7() throws Exception
	{
		awaitA("NPC 2 in town", () -> InGame.game().findSim(2) != null, 60000);
		((byte[]) get(sd(), "m_currentRelStates"))[2] = 5;
		act(InGame.game().findSim(2), 161);
		awaitA("encounter with its menu", () -> InGame.mapMode(InGame.game()) == 1 && state() == 5 && menu(), 60000);
		dice(true);
		choose(66);
		await("quest asked", () -> state() == 18, 30000);
		dice(false);
		assertEquals(Integer.valueOf(3), get(InGame.game(), "m_questId"));
		assertFalse(InGame.engine().getRMSHasSeenTutorial(7));
		pressUntil(Phone.KEY_SELECT, "quest taken: tutorial 7", () -> state() == 5 && tutorial());
		assertTrue(InGame.engine().getRMSHasSeenTutorial(7));
	}
}
