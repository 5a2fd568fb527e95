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

/** Careers: one game run through job offer, work, missed days, workplace jobs, quitting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CrWorkTest extends InGameCase
{
	/** The phone's job search offers the day's career; No leaves it, Yes takes it (event 6). */
	@Test
	public void a_jobOfferFromThePhone() throws Exception
	{
		MapObject phone = InGame.game().findRandomObjectByType(77);
		set(sd(), "m_phoneCareer", Byte.valueOf((byte) 0));
		act(phone, 142);
		awaitState(10, 20000);
		Phone.press(Phone.SOFT_RIGHT);
		awaitState(5, 3000);
		assertEquals(-1, sd().getSimCareer(0));
		act(phone, 142);
		awaitState(10, 20000);
		Phone.press(Phone.SOFT_LEFT);
		awaitState(9, 3000);
		assertEquals(0, sd().getSimCareer(0));
		Phone.press(Phone.KEY_SELECT);
		awaitState(19, 3000);
		assertEquals(Integer.valueOf(6), get(InGame.game(), "m_eventId"));
		await("event done", () -> { Phone.press(Phone.KEY_SELECT); return state() == 5; }, 8000);
	}

	static int ticker() throws Exception
	{
		return ((Short) get(InGame.game(), "m_tickerString1")).intValue();
	}

	/** No reminder 40 minutes before the shift, ticker 645 in the last 30, ticker 646 when
	 * late; shortcut "go to work"; the day passes under the curtain and pays. */
	@Test
	public void b_goToWorkAndPayDay() throws Exception
	{
		int start = sd().getNextJobStartTime(0, sd().getGameTimeAbs());
		setTime(start - 40);
		Thread.sleep(1000);
		assertTrue("no reminder yet", ticker() != 645);
		setTime(start - 10);
		await("reminder 645", () -> ticker() == 645, 10000);
		setTime(start + 20);
		awaitA("late reminder 646", () -> ticker() == 646, 15000);
		int money = sd().getMoney();
		shortcut(334);
		await("save prompt answered", () -> { Phone.press(Phone.SOFT_RIGHT); return state() != 3 && state() != 5; }, 8000);
		// the town map's tutorial is up while the curtain closes: 5 dismisses it, as a player does
		await("pay day", () -> { if (tutorial()) Phone.press(Phone.KEY_SELECT); dice(); return state() == 11; }, 60000);
		assertEquals(money + sd().getCareerLevelIncome(0, 0), sd().getMoney());
		assertEquals(start + 480, sd().getGameTimeAbs(), 5);
		assertEquals(1, ((Short) get(sd(), "m_careerDaysWorked")).intValue());
	}

	/** After pay day a chance card (dice fixed: card 2); Yes, then OK gives the career item. */
	@Test
	public void c_chanceCardAfterWork() throws Exception
	{
		Phone.press(Phone.KEY_SELECT);
		awaitState(18, 3000);
		assertEquals(Integer.valueOf(0), get(InGame.game(), "m_questState"));
		Phone.press(Phone.SOFT_LEFT);
		await("outcome", () -> Integer.valueOf(1).equals(get(InGame.game(), "m_questState")), 3000);
		Phone.press(Phone.KEY_SELECT);
		awaitState(5, 3000);
		CrPlay.dice(false);
		assertEquals(1, sd().getInventoryCount(25));
	}

	/** A shift let pass by an hour is a missed day (msg 648); the third one fires (650). */
	@Test
	public void d_missedWorkAndFired() throws Exception
	{
		for (int miss = 1; miss <= 3; miss++)
		{
			InGame.awaitPlaying(2);
			setTime(sd().getNextJobStartTime(0, sd().getGameTimeAbs()) + 58);
			// other notices (a day passed) are answered on the way
			await("missed day " + miss, () -> { boolean b = state() == 9 && Integer.valueOf(2).equals(get(InGame.game(), "m_postMessageBox"));
				if (!b) InGame.answerScreens(); return b; }, 8000);
			assertTrue(message(), message().contains(miss < 3 ? "T648" : "T650"));
			if (miss < 3)
				assertEquals(miss, ((Short) get(sd(), "m_careerDaysMissed")).intValue());
			await("box answered", () -> { Phone.press(Phone.KEY_SELECT); return state() != 9; }, 3000);
		}
		assertEquals(-1, sd().getSimCareer(0));
	}

	/** A job at a workplace, then after 10 days with the skill, pay day offers the promotion. */
	@Test
	public void e_workplaceJobThenPromotion() throws Exception
	{
		InGame.awaitPlaying(2);
		act(InGame.game().findRandomObjectByType(103), 143);
		awaitState(10, 30000);
		Phone.press(Phone.SOFT_LEFT);
		awaitState(9, 3000);
		Phone.press(Phone.KEY_SELECT);
		await("event 6", () -> { Phone.press(Phone.KEY_SELECT); return state() == 5; }, 8000);
		assertEquals(0, sd().getSimCareer(0));
		((int[]) get(sd(), "m_skillLevelsF"))[0] = 65536;
		set(sd(), "m_careerDaysWorked", Short.valueOf((short) 10));
		setTime(sd().getNextJobStartTime(0, sd().getGameTimeAbs()) - 10);
		InGame.awaitPlaying(2);
		shortcut(334);
		await("pay day", () -> { dice(); return state() == 11; }, 60000);
		Phone.press(Phone.KEY_SELECT);
		awaitState(10, 3000);
		CrPlay.dice(false);
		Phone.press(Phone.SOFT_LEFT);
		awaitState(9, 3000);
		assertEquals(1, sd().getSimCareerLevel(0));
		Phone.press(Phone.KEY_SELECT);
		awaitState(19, 3000);
		assertEquals(Integer.valueOf(7), get(InGame.game(), "m_eventId"));
		await("event done", () -> { Phone.press(Phone.KEY_SELECT); return state() == 5; }, 8000);
	}

	/** The third persona goal (1000 money, after new job and promotion) comes with the next
	 * pay day: the persona-complete event (8). */
	@Test
	public void g_personaComplete() throws Exception
	{
		awaitA("idle", () -> InGame.game().getPlayerSim().isIdle() && state() == 5, 10000);
		assertTrue(sd().getMoney() < 1000 && sd().getMoney() + sd().getCareerLevelIncome(0, 1) >= 1000);
		setTime(sd().getNextJobStartTime(0, sd().getGameTimeAbs()) - 10);
		shortcut(334);
		await("pay day", () -> { dice(); return state() == 11; }, 60000);
		pressUntil(Phone.KEY_SELECT, "card", () -> state() == 18);
		await("event 8", () -> { answer(); return state() == 19 && Integer.valueOf(8).equals(get(InGame.game(), "m_eventId")); }, 20000);
		CrPlay.dice(false);
		pressUntil(Phone.KEY_SELECT, "event done", () -> state() == 5);
	}

	/** At the boss: with cooking rank 2 and the boss (NPC 1) a friend, asking for a raise in
	 * town gives the job card; Yes: level 2 and its income, msg 642, event 7. */
	@Test
	public void h_raiseGrantedByTheBoss() throws Exception
	{
		awaitA("idle in town", () -> InGame.playing(2) && InGame.game().getPlayerSim().isIdle(), 20000);
		((int[]) get(sd(), "m_skillLevelsF"))[0] = 2 * 65536;
		((byte[]) get(sd(), "m_currentRelStates"))[1] = 5;
		// NPC 1 may walk off home before it is met: the player goes after it again
		for (int tries = 0; tries < 3 && InGame.mapMode(InGame.game()) == 2; tries++)
		{
			awaitA("NPC 1 in town", () -> InGame.playing(2) && InGame.game().findSim(1) != null, 60000);
			act(InGame.game().findSim(1), 161);
			Phone.waitFor(() -> { answer(); return InGame.mapMode(InGame.game()) != 2 || state() == 5 && InGame.game().getPlayerSim().isIdle(); }, 60000);
			Phone.waitFor(() -> { answer(); return InGame.mapMode(InGame.game()) != 2; }, 3000);
		}
		awaitA("encounter with its menu", () -> InGame.mapMode(InGame.game()) == 1 && state() == 5
				&& InGame.field(InGame.game(), "m_contextMenuActive").getBoolean(InGame.game()), 60000);
		assertEquals(1, sd().getSimCareerLevel(0));
		int income = sd().getCareerLevelIncome(0, 1);
		choose(101);
		awaitA("job card", () -> state() == 10, 30000);
		Phone.press(Phone.SOFT_LEFT);
		awaitState(9, 3000);
		assertTrue(message(), message().contains("T642"));
		assertEquals(2, sd().getSimCareerLevel(0));
		assertTrue(sd().getCareerLevelIncome(0, sd().getSimCareerLevel(0)) > income);
		pressUntil(Phone.KEY_SELECT, "event 7", () -> state() == 19 && Integer.valueOf(7).equals(get(InGame.game(), "m_eventId")));
		pressUntil(Phone.KEY_SELECT, "event done", () -> state() == 5);
		shortcut(335);
		awaitA("town map", () -> InGame.playing(2), 60000);
	}

	/** The workplace's quit action asks (state 13); Yes ends the career. */
	@Test
	public void h_thenQuitTheJob() throws Exception
	{
		InGame.awaitPlaying(2);
		// the promotion's celebration ends first
		await("player idle", () -> InGame.game().getPlayerSim().isIdle(), 10000);
		act(InGame.game().findRandomObjectByType(103), 145);
		awaitA("quit prompt", () -> state() == 13, 30000);
		pressUntil(Phone.SOFT_LEFT, "quit", () -> sd().getSimCareer(0) == -1);
		assertTrue(message(), message().contains("T713"));
		Phone.press(Phone.KEY_SELECT);
		InGame.awaitPlaying(2);
	}

	/** Fixes the dice once the curtain is closed over the work day: no death on the way home
	 * (10 >= 5), a chance card (10 < 15), card 2, its first outcome. */
	static void dice() throws Exception
	{
		SceneGame g = InGame.game();
		if (g != null && ((Integer) get(g, "m_curtainState")).intValue() >= 2)
			CrPlay.dice(true);
	}

	/** Work hours and days: career 1 (NPC 2) works weekdays 10-18: ready from 9:30, late until
	 * 11:00, then working, free after 18:00 and on days 5 and 6. */
	@Test
	public void i_workHoursAndDays() throws Exception
	{
		int[][] cases = { { 580, 1 }, { 630, 2 }, { 720, 4 }, { 1110, 8 }, { 5 * 1440 + 720, 8 }, { 540, 8 } };
		for (int[] c : cases)
			assertEquals("minute " + c[0], c[1], sd().getTimeFlags(2, c[0]) & 15);
	}

	/** Promotion requirements: career 0 level 1 needs cooking rank 1 and 2 days worked, and a
	 * boss who is not hostile. */
	@Test
	public void j_promotionRequirements() throws Exception
	{
		int[] skills = (int[]) get(sd(), "m_skillLevelsF");
		skills[0] = 0;
		set(sd(), "m_careerDaysWorked", Short.valueOf((short) 2));
		assertTrue(!sd().careerRequirementsMet(0, 1));
		skills[0] = 65536;
		set(sd(), "m_careerDaysWorked", Short.valueOf((short) 1));
		assertTrue(!sd().careerRequirementsMet(0, 1));
		set(sd(), "m_careerDaysWorked", Short.valueOf((short) 2));
		assertTrue(sd().careerRequirementsMet(0, 1));
		((byte[]) get(sd(), "m_currentRelStates"))[1] = 2; // disliked by the boss
		assertTrue(!sd().careerRequirementsMet(0, 1));
	}
}
