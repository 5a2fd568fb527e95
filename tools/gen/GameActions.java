package gen;

import java.io.IOException;

/**
 * The action table of resource 67 (SimData actions, 167 entries). An action is a list of sim
 * phases (MapObjectSim.beginSimPhase); flag 1 makes it a social action (offered on sims, the NPC
 * answers through its condition entries), other actions are offered by the objects that list
 * them (GameData.objects). Ids the code names keep their meaning (see the table).
 */
final class GameActions
{
	private GameActions()
	{
	}

	static final int COUNT = 167;

	// Action flags.
	static final int SOCIAL = 1, IDLE = 2, SLEEPING = 4;
	static final int IF_ON = 0x20, IF_OFF = 0x40, IF_IDLE_OBJ = 0x80, IF_ACTIVE_OBJ = 0x100;
	static final int IF_NOT_BROKEN = 0x200, IF_NOT_DIRTY = 0x400;
	static final int IF_NOT_MY_WORK = 0x800, IF_MY_WORK = 0x1000, IF_WORK_TIME = 0x2000;
	static final int BOSS = 0x4000, WORKMATE = 0x8000;
	static final int AT_MY_HOME_VISITOR = 0x10000, HOME_ONLY = 0x20000, MOVED_IN = 0x30000;
	static final int NOT_QUEUED = 0x40000; // never reflected into the player's action queue
	static final int QUEST_FINISH = 0x800000;

	// Condition effect flags.
	static final int EVENT = 8, QUEST = 0x2000;

	// Relationship-state masks (SimData.relStateToRelStateBit): state -> bit.
	static final int[] STATE_BIT = { 2, 4, 32, 1024, 2048, 8, 64, 128, 16, 256, 512, 4096, 8192, 16384, 32768 };
	static final int ANY = 0;

	static int states(int... s)
	{
		int m = 0;
		for (int x : s)
			m |= STATE_BIT[x];
		return m;
	}

	/** Every state except these (stored inverted: bit 0 set). */
	static int notStates(int... s)
	{
		return states(s) | 1;
	}

	static final int NOT_HOSTILE = notStates(2, 3, 4);
	static final int FRIENDLY = states(5, 6, 7, 8, 9, 10, 11, 12);
	static final int ROMANTIC = states(8, 9, 10, 11, 12);
	static final int DATING = states(9, 10, 11, 12);

	// Commodities (GameSimData): 0 happy, 1 creeped out, 2 insulted, 3 neutral, 4 amused,
	// 5 romantic, 6 bored, 7 interested, 8 annoyed.

	// Social actions the quest uses.
	static final int ASK_DAY = 66, GIVE_FLOWERS = 67, GIVE_BALL = 89;

	// NPC response actions (the "response" of a condition entry is an action the NPC starts).
	static final int R_PLAYER = 10, R_PLAYER_GREETED = 11, R_NPC = 12, R_LAUGH = 13, R_GET_UP = 16;

	// Phase lists.
	static final int[] TALK = { 1, 8, 2, 5 }; // walk up, get attention, face, talk 2 s
	static final int[] FEEDBACK = { 6 }; // 2 s on the spot
	static final int[] WALK = { 1 };

	static final class Act
	{
		int str = GameSimData.NONE, group = GameSimData.NONE, flags, world = 4;
		int[][] conds = {}; // {commodity, trait, relMask, effect, friendship, romance, affected commodity, amount, response}
		int[] phases = { 2 };
	}

	static Act[] table()
	{
		Act[] t = new Act[COUNT];
		for (int i = 0; i < COUNT; i++)
			t[i] = new Act();

		// --- sim-only actions (started by code, never listed)
		a(t, 0, IDLE | NOT_QUEUED, 0); // idle
		a(t, 2, 0, 2, 11); // listen to the sim talking to us
		a(t, 3, 0, FEEDBACK); // holding it (buff 10)
		a(t, 4, 0, FEEDBACK); // accident: leaves a puddle (type 9), hygiene to 0
		a(t, 5, 0, FEEDBACK); // happy
		a(t, 6, 0, FEEDBACK); // sad / passing out
		a(t, 7, 0, FEEDBACK); // grumpy
		a(t, 8, 0, FEEDBACK); // lost a minigame
		a(t, 9, 0, FEEDBACK); // celebrate a dream
		a(t, R_PLAYER, 0, FEEDBACK); // the player answers an NPC
		a(t, R_PLAYER_GREETED, 0, FEEDBACK);
		a(t, R_NPC, 0, FEEDBACK); // an NPC answers
		a(t, R_LAUGH, 0, FEEDBACK); // an NPC laughs (dream 22)
		a(t, 14, 0, 3, 6); // walk away from a noisy sim
		a(t, 15, 0, 32, 6); // woken by the alarm
		a(t, R_GET_UP, 0, 32, 6); // get out of bed
		a(t, 17, 0, FEEDBACK); // dance to the stereo

		// --- social actions (flag 1): {comm, trait, mask, effect, fr, ro, affComm, amt, response}
		social(t, 19, 0, new int[] { -1, -1, states(0, 1), 0, 2, 0, 0, 10, R_NPC }); // greet
		social(t, 26, 0, new int[] { -1, -1, NOT_HOSTILE, 0, 3, 0, 0, 10, R_NPC }); // chat
		social(t, 65, 0, new int[] { -1, -1, ANY, 0, 2, 0, 3, 5, R_NPC }); // weather (NPC chats too)
		social(t, ASK_DAY, 0, new int[] { -1, -1, NOT_HOSTILE, QUEST, 2, 0, 7, 10, R_NPC }); // may start quest 2 or 3
		social(t, GIVE_FLOWERS, QUEST_FINISH, new int[] { -1, -1, ANY, QUEST, 5, 2, 0, 10, R_NPC }); // ends quest 2
		social(t, GIVE_BALL, QUEST_FINISH, new int[] { -1, -1, ANY, QUEST, 5, 2, 0, 10, R_NPC }); // ends quest 3
		social(t, 68, 0, new int[] { -1, -1, FRIENDLY, 0, 0, 5, 5, 15, R_NPC }); // flirt
		social(t, 69, 0, new int[] { -1, -1, ANY, 0, 3, 0, 0, 5, R_NPC }); // compliment
		social(t, 70, 0, new int[] { -1, -1, ANY, 0, -5, 0, 2, 20, R_NPC }); // insult
		social(t, 71, 0, new int[] { -1, -1, ANY, 0, -2, 0, 8, 15, R_NPC }); // complain
		social(t, 78, 0, new int[] { -1, -1, ANY, 0, 4, 0, 4, 15, R_LAUGH }); // joke (NPC chats too)
		social(t, 84, 0, new int[] { -1, -1, FRIENDLY, 0, 3, 0, 0, 10, R_NPC }); // hug
		social(t, 85, 0, new int[] { -1, -1, ROMANTIC, 0, 0, 5, 5, 20, R_NPC }); // kiss (first kiss event)
		social(t, 86, 0, new int[] { -1, -1, DATING, 0, 0, 5, 5, 20, R_NPC }); // WooHoo (event 3)
		social(t, 87, 0, new int[] { -1, -1, states(10), EVENT, 2, 2, 5, 10, R_NPC }); // propose: 10 -> 11
		social(t, 88, 0, new int[] { -1, -1, states(11), EVENT, 2, 2, 5, 10, -1 }); // marry: 11 -> 12 (event 1)
		social(t, 92, 0, new int[] { -1, -1, ANY, 0, 2, 0, 7, 10, R_NPC }); // gossip (NPC chats too)
		social(t, 95, 0, new int[] { -1, -1, ANY, 0, -10, 0, 2, 20, R_NPC }); // slap
		social(t, 97, 0, new int[] { -1, -1, states(9, 10, 11), EVENT, -5, 0, 8, 10, R_NPC }); // break up -> 14
		social(t, 98, 0, new int[] { -1, -1, states(12), EVENT, -5, 0, 8, 10, R_NPC }); // divorce -> 13
		social(t, 99, 0, new int[] { -1, -1, FRIENDLY, EVENT, 2, 0, 0, 10, R_NPC }); // move in (home = player's)
		social(t, 100, MOVED_IN, new int[] { -1, -1, ANY, EVENT, 0, 0, 3, 5, -1 }); // move out, then leaves
		// ask for a raise (boss only): later entries first: promotion offer when the next level's
		// requirements are met, else the raise-failure screen
		social(t, 101, BOSS, new int[] { -1, -1, ANY, 0, 1, 0, 7, 5, R_NPC },
				new int[] { -1, -1, ANY, EVENT, 1, 0, 7, 5, R_NPC });
		social(t, 102, BOSS, new int[] { -1, -1, ANY, EVENT, 0, 0, 3, 5, R_NPC }); // quit the job
		social(t, 104, WORKMATE, new int[] { -1, -1, ANY, 0, 3, 0, 7, 10, R_NPC }); // talk shop
		social(t, 105, AT_MY_HOME_VISITOR, new int[] { -1, -1, ANY, 0, -1, 0, 8, 5, -1 }); // ask to leave
		// wake a sleeping sim (offered only on sleeping sims)
		social(t, 103, SLEEPING, new int[] { -1, -1, ANY, 0, -3, 0, 8, 10, R_GET_UP }).phases = new int[] { 1, 2, 5 };

		// --- object actions
		obj(t, 108, 0, WALK); // go here
		obj(t, GameData.A_GOTO_TOWN, 0, WALK); // ends with gotoMap
		obj(t, GameData.A_CLEAN, 0, 1, 15); // cleaning minigame (needs item 0)
		obj(t, GameData.A_REPAIR, 0, 1, 14); // repairing minigame (needs item 1)
		obj(t, GameData.A_PLANT, 0, 1, 47).str = 291; // string 291 opens the seed submenu
		obj(t, GameData.A_TALK_PLANT, 0, 1, 5); // bonus fruit at the next harvest
		obj(t, GameData.A_TEND, IF_IDLE_OBJ, 1, 48); // needs items 7 and 8 (uses one 8)
		obj(t, GameData.A_HARVEST, IF_ACTIVE_OBJ, 1, 49); // only while fruiting
		obj(t, GameData.A_UPROOT, 0, 1, 50);
		obj(t, GameData.A_EAT, 0, 1, 17); // fridge: hunger +7/s for 3.5 s
		obj(t, GameData.A_SHOWER, IF_NOT_DIRTY, 1, 18); // hygiene
		obj(t, GameData.A_TOILET, IF_NOT_DIRTY, 1, 19); // bladder
		obj(t, 122, IF_NOT_DIRTY, 1, 19); // 121's alternate (appearance 0, 50 %)
		obj(t, GameData.A_SLEEP, 0, 1, 37, 21, 32); // sleep till wake-up time (curtain skips it)
		obj(t, 124, 0, 20, 32); // already in bed (putSimInBed); a nap: the curtain skip is 123's
		obj(t, GameData.A_NAP, 0, 1, 37, 20, 32); // nap, at most 2 hours
		obj(t, GameData.A_MOVIE, 0, 1, 41, 27); // pays 10, fun
		obj(t, GameData.A_COOK, 0, 1, 12, 17).str = 307; // string 307 opens the recipe submenu
		obj(t, GameData.A_WATCH_TV, IF_NOT_BROKEN, 1, 22, 27, 56); // fun +3/s for 10 s
		obj(t, GameData.A_COMPUTER, IF_NOT_BROKEN, 1, 53, 54, 32); // sit, fun +6/s for 15 s
		obj(t, GameData.A_LIGHTS_ON, IF_OFF, 1, 23); // needs item 4
		obj(t, GameData.A_LIGHTS_OFF, IF_ON, 1, 24);
		obj(t, GameData.A_BUY_FURNITURE, HOME_ONLY, 1, 45);
		obj(t, GameData.A_CALL, 0, 1, 40, 5, 29, 32).str = 315; // 315: submenu of known sims
		obj(t, GameData.A_INVITE, 0, 1, 40, 5, 29, 32).str = 316; // 316: submenu of known sims
		obj(t, GameData.A_UPGRADE, HOME_ONLY, 1, 46, 6); // still action 141 when the curtain comes in
		obj(t, GameData.A_JOB_SEARCH, 0, 1, 30); // phone: the day's career, 07:30..18:30
		obj(t, GameData.A_APPLY, IF_NOT_MY_WORK, 1, 30); // workplace: its own career
		obj(t, GameData.A_SHOP, 0, 1, 44);
		obj(t, GameData.A_QUIT_JOB, IF_MY_WORK, 1, 6); // ends with the quit-job screen
		obj(t, GameData.A_SKI, 0, 1, 16); // skiing minigame (needs item 3)
		obj(t, GameData.A_MOP, 0, 1, 6); // removes the puddle
		obj(t, GameData.A_RING, 0, 1, 6); // opens the door
		obj(t, GameData.A_CLOSE_DOOR, IF_ACTIVE_OBJ, 1, 6);
		obj(t, GameData.A_KNOCK, 0, 1, 6);
		obj(t, GameData.A_BARGE_IN, 0, 1, 42, 6); // fails with msg 330 where not welcome
		obj(t, GameData.A_FISH, 0, 1, 13); // fishing minigame (needs item 2)
		obj(t, 161, 0, WALK); // town map: walk to an NPC, then the encounter map (43)
		obj(t, GameData.A_ENTER, 0, WALK); // town map: walk to a house, then go in
		obj(t, GameData.A_EAT_OUT, 0, 1, 41, 6); // pays 30 (15 with discount), hunger +40
		obj(t, GameData.A_WORK, IF_MY_WORK | IF_WORK_TIME, 1, 28); // the work day under the curtain
		obj(t, GameData.A_LAKE, 0, WALK); // town map: walk to the lake, then the lakeside (41)
		return t;
	}

	static Act a(Act[] t, int id, int flags, int... phases)
	{
		Act x = t[id];
		x.str = GameData.STR_ACTION + id;
		x.flags = flags;
		x.phases = phases;
		return x;
	}

	static Act obj(Act[] t, int id, int flags, int... phases)
	{
		return a(t, id, flags, phases);
	}

	static Act social(Act[] t, int id, int flags, int[]... conds)
	{
		Act x = a(t, id, SOCIAL | flags, TALK);
		x.conds = conds;
		return x;
	}

	static void write(GameData.Out o) throws IOException
	{
		Act[] t = table();
		o.s(t.length);
		for (Act x : t)
		{
			if (x.phases.length == 0)
				throw new IllegalStateException("action without phases");
			o.s(x.str).s(x.group).i(x.flags).s(x.world);
			o.count(x.conds.length);
			for (int[] c : x.conds)
				o.b(c[0]).b(c[1]).i(c[2]).s(c[3]).b(c[4]).b(c[5]).b(c[6]).b(c[7]).s(c[8]);
			o.count(x.phases.length);
			for (int p : x.phases)
				o.b(p);
		}
	}
}
