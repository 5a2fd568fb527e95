package gen;

import java.io.IOException;

/**
 * Resource 67 (/bp): the SimData tables, in SimData.initData's order. See GameData for the object,
 * item and string ids these tables point at.
 */
public final class GameSimData
{
	private GameSimData()
	{
	}

	static final int ANIM = GameData.ANIM;
	static final int NONE = 27; // string 27: "no text" (never listed, no group)

	// ------------------------------------------------------------------------------------------
	// Skills 0 cooking, 1 cleaning, 2 fishing, 3 repairing, 4 gardening, 5 skiing. Text ids are
	// the code's own (getRequimentName: 493 + 7 * skill is the name, the next 6 the rank texts).
	// One minigame win adds half a rank: 10 wins master a skill.

	static final int SKILLS = 6;
	static final int SKILL_RATE = 32768;

	// ------------------------------------------------------------------------------------------
	// Careers: rabbit hole = town object 103 + career; boss = NPC 1 or 2. Three levels each.
	// {start hhmm, end hhmm, day flags} per career; career 4 is the bonus career (offered by the
	// phone only once the bonus is unlocked). Requirement types: 0 cooking, 1/6 fishing, 2 days
	// worked, 3 friends, 4 gardening, 5 repairing (SimData.getRequirementValue).

	static final int CAREERS = 5;
	static final int ALL_DAYS = 0x1FC, WEEKDAYS = 0x7C, CAR = 1, DISCOUNT = 2;
	static final int[][] CAREER_HOURS = {
		{ 900, 1700, ALL_DAYS },
		{ 1000, 1800, WEEKDAYS },
		{ 800, 1600, ALL_DAYS },
		{ 1200, 2000, ALL_DAYS },
		{ 1100, 1500, ALL_DAYS },
	};
	static final int[] CAREER_BOSS = { 1, 2, 1, 2, 1 };
	static final int[] CAREER_SKILL_REQ = { 0, 1, 5, 4, 0 };
	static final int[] LEVEL_INCOME = { 100, 180, 300 };

	// ------------------------------------------------------------------------------------------
	// Personas 0..5: persona p's goal dreams carry bit 0x10 << p (and 8, so they are never offered
	// as random dreams). Three reachable goals each.

	static final int PERSONAS = 6;
	static final int[][] PERSONA_GOALS = {
		{ 27, 50, 61 }, // new job, 1000 money, promotion
		{ 18, 19, 22 }, // meet someone, make a friend, make someone laugh (response 13)
		{ 35, 34, 36 }, // win cooking, get a recipe item, cook recipe 0
		{ 29, 39, 28 }, // catch a fish, grow fruit, buy something
		{ 33, 43, 46 }, // repair, wake up, shower away from home
		{ 18, 20, 21 }, // meet someone, a romance (rel flag 4), a partner (rel flag 8)
	};

	static final int DREAMS = 83; // every dream id the code completes (0..82) is a table entry

	// ------------------------------------------------------------------------------------------
	// Motives 0 hunger, 1 energy, 2 bladder, 3 hygiene, 4 social, 5 fun (fixed point, 65536 = 1).
	// {start, decay per second, need flags below NEED_LEVEL}.

	static final int NEED_LEVEL = 30 << 16;
	static final int[][] MOTIVES = {
		{ 70 << 16, -16384, GameData.NEED_HUNGER },
		{ 70 << 16, -8192, GameData.NEED_SLEEP },
		{ 70 << 16, -19661, GameData.NEED_BLADDER },
		{ 70 << 16, -9830, GameData.NEED_HYGIENE },
		{ 60 << 16, -13107, 0x20 }, // social: chat
		{ 70 << 16, -13107, GameData.NEED_FUN },
	};

	static byte[] simData() throws IOException
	{
		GameData.Out o = new GameData.Out();

		// skills
		o.count(SKILLS);
		for (int s = 0; s < SKILLS; s++)
		{
			int text = 493 + 7 * s;
			o.s(text);
			o.s(ANIM).s(ANIM).s(ANIM);
			for (int r = 0; r < 5; r++)
				o.i(SKILL_RATE);
			for (int r = 0; r < 6; r++)
				o.s(text + 1 + r);
		}

		// careers
		o.count(CAREERS);
		for (int c = 0; c < CAREERS; c++)
		{
			int base = GameData.STR_CAREER + 10 * c;
			o.s(base).s(ANIM).s(GameData.OBJ_WORK0 + c).b(CAREER_BOSS[c]).s(base + 1).s(base + 2).s(base + 3);
			o.count(3);
			for (int l = 0; l < 3; l++)
			{
				int flags = CAREER_HOURS[c][2];
				if (l == 1 && c == 1)
					flags |= DISCOUNT; // eating out costs 15 instead of 30
				if (l == 2)
					flags |= CAR;
				o.s(base + 4 + l).s(LEVEL_INCOME[l]).s(flags).s(CAREER_HOURS[c][0]).s(CAREER_HOURS[c][1]);
				if (l == 0)
					o.s(-1).b(0).s(-1).b(0); // entry level: no requirements
				else if (l == 1)
					o.s(CAREER_SKILL_REQ[c]).b(1).s(2).b(2); // skill rank 1, 2 days worked
				else
					o.s(CAREER_SKILL_REQ[c]).b(2).s(3).b(1); // skill rank 2, 1 friend
			}
		}

		// personas
		o.count(PERSONAS);
		for (int p = 0; p < PERSONAS; p++)
			o.s(GameData.STR_PERSONA + 2 * p).s(GameData.STR_PERSONA + 2 * p + 1).s(ANIM).s(0x10 << p);

		// dreams
		int[] dreamFlags = new int[DREAMS];
		for (int d = 0; d < DREAMS; d++)
			dreamFlags[d] = 1 << (d % 3); // promise groups 1, 2, 4
		for (int p = 0; p < PERSONAS; p++)
			for (int d : PERSONA_GOALS[p])
				dreamFlags[d] |= 8 | (0x10 << p);
		o.count(DREAMS);
		for (int d = 0; d < DREAMS; d++)
			o.s(GameData.STR_DREAM + d).s(dreamFlags[d]);

		// motives
		o.count(MOTIVES.length);
		for (int m = 0; m < MOTIVES.length; m++)
			o.s(GameData.STR_MOTIVE + m).i(MOTIVES[m][0]).i(MOTIVES[m][1]).s(MOTIVES[m][2]).i(NEED_LEVEL).s(ANIM).s(ANIM);

		// time-range dreams: none
		o.count(0);

		buffs(o);

		// traits: 17 (getTraitCount is fixed); pairs exclude each other. 10 late riser / 11 early
		// bird (wake-up time), 12 tolerates noise, 13 walks away from noise.
		int[] exclude = { 1, 0, 3, 2, 5, 4, 7, 6, 9, 8, 11, 10, 13, 12, -1, -1, -1 };
		o.count(exclude.length);
		for (int t = 0; t < exclude.length; t++)
			o.s(GameData.STR_TRAIT + t).b(exclude[t]);

		relationships(o);
		sims(o);

		// create-a-sim presets: attr 0..9, arms off, legs off (0 = shown); attr6 = attr5 + 1,
		// attr8 = attr7 + 1
		int[][] presets = {
			{ 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0 },
			{ 1, 1, 1, 1, 1, 1, 2, 1, 2, 1, 0, 0 },
			{ 0, 2, 3, 2, 2, 2, 3, 2, 3, 2, 0, 0 },
		};
		o.count(presets.length);
		for (int[] p : presets)
			for (int v : p)
				o.b(v);

		// commodities (dominant topic of an NPC; 3 is the default). 1 creeped out, 2 insulted and
		// 8 annoyed complete dreams 23..25.
		o.count(9);
		for (int c = 0; c < 9; c++)
			o.s(GameData.STR_COMMODITY + c);

		GameActions.write(o);

		// chance cards after work: {yes%, no%, yes1, yes2, no1, no2}; results 0 nothing,
		// 1 promotion, 2 demotion, 3 sacked, 4 career item, 5 +1000. Cards 0 and 2 are always
		// appropriate, so the draw loop ends.
		int[][] cards = {
			{ 50, 50, 5, 0, 0, 0 },
			{ 50, 50, 1, 2, 0, 3 },
			{ 70, 50, 4, 0, 0, 0 },
		};
		o.count(cards.length);
		for (int c = 0; c < cards.length; c++)
		{
			int base = GameData.STR_CARD + 5 * c;
			int[] k = cards[c];
			o.s(base).b(k[0]).b(k[1]).b(k[2]).s(base + 1).b(k[3]).s(base + 2).b(k[4]).s(base + 3).b(k[5]).s(base + 4);
		}

		// quests: 0 and 1 are never started (no trigger, no NPC holds them; ids 0/1 have special
		// conditions in the code). Quest 2: NPC 1 asks for flowers after "Ask about the day"
		// (30 %), "Give flowers" ends it: 200 money, the flowers are taken. Flag 2: tutorial 6.
		// Quest 3: the same with NPC 2 and a ball (sports shop), "Give the ball" ends it: 150
		// money. Flag 8: tutorial 7.
		o.count(4);
		for (int q = 0; q < 2; q++)
			o.b(0).s(GameData.STR_QUEST + 2 * q).s(GameData.STR_QUEST + 2 * q + 1).s(-1).s(-1).s(0).count(0);
		o.b(2).s(GameData.STR_QUEST + 4).s(GameData.STR_QUEST + 5).s(GameActions.GIVE_FLOWERS).s(GameData.ITEM_FLOWERS)
				.s(200).count(1).s(GameActions.ASK_DAY);
		o.b(8).s(GameData.STR_QUEST + 6).s(GameData.STR_QUEST + 7).s(GameActions.GIVE_BALL).s(GameData.ITEM_BALL)
				.s(150).count(1).s(GameActions.ASK_DAY);

		return o.done();
	}

	// ------------------------------------------------------------------------------------------
	// Buffs 0..11 {timeout s, chain, flags, trigger {motive, level}, mood {mood, amount}}. A
	// positive level triggers above it, a negative one below -level. Flag 8: never started by its
	// trigger (chain or code only). 2 (starving: death at timeout), 5 (exhausted: pass out,
	// then 4), 10 (bursting: accident and puddle at timeout) are reached through 0, 1 and 10.

	static void buffs(GameData.Out o) throws IOException
	{
		int[][] b = {
			// timeout, chain, flags, trigger motive, level, mood, amount
			{ 900, 2, 0, 0, -(20 << 16), 1, -15 }, // 0 hungry -> starving
			{ 900, 5, 0, 1, -(20 << 16), 2, -15 }, // 1 tired -> exhausted (tutorial 10)
			{ 600, -1, 8, 0, -(10 << 16), 1, -30 }, // 2 starving: dies at timeout (msg 808)
			{ 300, -1, 8, -1, 0, 0, 10 }, // 3 (unused)
			{ 300, -1, 8, 1, -(50 << 16), 2, -10 }, // 4 groggy (after passing out)
			{ 300, -1, 8, 1, -(10 << 16), 2, -30 }, // 5 exhausted: passes out at timeout
			{ 600, -1, 0, 1, 90 << 16, 0, 20 }, // 6 energised (energy above 90)
			{ 300, -1, 8, -1, 0, 2, -10 }, // 7 (unused)
			{ 600, -1, 0, 5, -(20 << 16), 3, -15 }, // 8 bored
			{ 300, -1, 8, -1, 0, 0, 10 }, // 9 (unused; noisy)
			{ 60, -1, 0, 2, -(10 << 16), 0, -20 }, // 10 bursting: accident at timeout
			{ 600, -1, 0, 3, -(20 << 16), 0, -15 }, // 11 grubby (tutorial 15)
		};
		o.count(b.length);
		for (int i = 0; i < b.length; i++)
		{
			int[] x = b[i];
			o.s(GameData.STR_BUFF + i).i(x[0]).b(x[1]).b(-1).b(x[2]);
			if (x[3] >= 0)
				o.count(1).b(x[3]).i(x[4]);
			else
				o.count(0);
			o.count(1).s(x[5]).b(x[6]);
			o.count(0); // no motive decay factors
		}
	}

	// ------------------------------------------------------------------------------------------
	// Relationships: levels 0 friendship (-30..30), 1 romance (-5..30); each transition resets
	// both to 0. States: 0 stranger, 1 acquaintance, 2 disliked, 3 enemies, 4 nemesis, 5 friends,
	// 6 good friends, 7 best friends, 8 romance, 9 date, 10 partner, 11 fiance(e) (action 87),
	// 12 married (88), 13 divorced (98), 14 broken up (97). Flags: 0x10 friend, 0x20 welcome in
	// their home, 2 hostile (blocks promotion by that boss), 1/4/8 dream groups.

	static void relationships(GameData.Out o) throws IOException
	{
		final int F = 0x10 | 0x20;
		Object[][] states = {
			// flags, triggers {to, level, threshold}
			{ 0, new int[][] {} },
			{ 0, new int[][] { { 5, 0, 10 }, { 2, 0, -10 } } },
			{ 2, new int[][] { { 3, 0, -10 }, { 1, 0, 10 } } },
			{ 2, new int[][] { { 4, 0, -10 }, { 2, 0, 10 } } },
			{ 2, new int[][] { { 3, 0, 10 } } },
			{ F | 1, new int[][] { { 6, 0, 15 }, { 8, 1, 10 }, { 1, 0, -10 } } },
			{ F | 1, new int[][] { { 7, 0, 20 }, { 8, 1, 10 }, { 5, 0, -10 } } },
			{ F | 1, new int[][] { { 8, 1, 10 }, { 6, 0, -10 } } },
			{ F | 4, new int[][] { { 9, 1, 15 }, { 5, 0, -10 } } },
			{ F | 4, new int[][] { { 10, 1, 20 }, { 14, 0, -15 } } },
			{ F | 4 | 8, new int[][] { { 14, 0, -15 } } },
			{ F | 4 | 8, new int[][] { { 14, 0, -20 } } },
			{ F | 4 | 8, new int[][] { { 13, 0, -25 } } },
			{ 2, new int[][] { { 1, 0, 10 } } },
			{ 0, new int[][] { { 5, 0, 10 } } },
		};
		o.count(2);
		o.count(states.length);
		for (int s = 0; s < states.length; s++)
		{
			int[][] tr = (int[][]) states[s][1];
			o.s(GameData.STR_RELSTATE + 2 * s).b((Integer) states[s][0]).s(ANIM).s(GameData.STR_RELSTATE + 2 * s + 1);
			o.b(tr.length);
			for (int[] t : tr)
				o.b(t[0]).b(t[1]).s(t[2]);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Sims: 0 the player (row replaced by create-a-sim), 1 and 2 the NPCs. Homes are house
	// indices (3, 4: town objects 101, 102). Town map colour = image bank 0..3. NPC 2 works in
	// career 1 (weekdays 10-18) and owns a car (flag 1); NPC 1 holds quest 2, NPC 2 quest 3.

	static void sims(GameData.Out o) throws IOException
	{
		int[][] sims = {
			// colour, attr0..9, home, flags, partner, career, level
			{ 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, -1, -1, 0 },
			{ 1, 1, 1, 1, 1, 0, 1, 2, 1, 2, 0, 3, 0, -1, -1, 0 },
			{ 2, 0, 2, 2, 2, 1, 2, 3, 2, 3, 1, 4, 1, -1, 1, 0 },
		};
		int[][] traits = { {}, { 0, 12, 10 }, { 3, 13, 11 } };
		int[][] quests = { {}, { 2 }, { 3 } };
		o.count(sims.length);
		for (int i = 0; i < sims.length; i++)
		{
			int[] s = sims[i];
			o.s(GameData.STR_SIM + i).b(s[0]);
			for (int a = 1; a <= 10; a++)
				o.b(s[a]);
			o.s(s[11]).b(s[12]).b(s[13]).b(s[14]).b(s[15]);
			o.count(traits[i].length);
			for (int t : traits[i])
				o.b(t);
			o.count(quests[i].length);
			for (int q : quests[i])
				o.b(q);
		}
	}
}
