/*
 * Holds the simulation's static tables, loaded once from a binary resource, together with the
 * changing state of the player (sim 0) and every npc, and exposes queries and mutators for time,
 * money, inventory, skills, careers, persona, dreams and promises, motives, buffs, moods,
 * relationships, social actions, chance cards, quests and stored object states. The constructor
 * loads the tables through initData and then resetRMSGameData builds every instance array from
 * their sizes. Each frame update(ms) advances game time and the phone career roll, then motives,
 * buffs, relationships and dreams, each of those four skipped while an alert delay runs. Many
 * mutators report progress through dreamCompleteEvent, and saveRMSGameData and loadRMSGameData
 * share one field order.
 */
package game;

import com.ea.sdk.SDKString;

import constants.AnimConstants;
import constants.ResourceConstants;
import constants.SoundEventConstants;

import generic.MathExt;
import generic.ResourceManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Every per-sim array is indexed by sim id with 0 as the player; loops over npcs start at 1, and
 * several instance rows for index 0 are left unallocated.
 */
public final class SimData
	implements AnimConstants, ResourceConstants, SoundEventConstants
{

	// get resources
	private AppEngine m_engine;


	// SKILL DATA
	private short[]			d_skillDescStrings;			// string database entry
	/**
	 * Five fixed-point amounts per skill, one per current rank 0 to 4; increaseSkill adds the
	 * entry for the rank the skill is at now.
	 */
	private int[][]			d_skillRates;				// per rank
	/**
	 * Three animation ids per skill, read in this order by getSkillIcon1, getSkillIcon2 and
	 * getSkillEventAnim.
	 */
	private short[][]		d_skillIconAnims;			// 0: icon, 1: icon, 2: activity done
	/**
	 * Six entries per skill, one for each rank 0 to 5, chosen by getSkillLevelDesc from the
	 * current rank.
	 */
	private short[][]		d_skillLevelDescStrings;	// string database entry


	// CAREER DATA
	private short[]		d_careerDescStrings;		// string database entry
	private short[]		d_careerStreamers;
	private short[]		d_careerRabbitHoles;		// object type
	/**
	 * Sim id of the career's boss; careerRequirementsMet reads that sim's relationship-state
	 * flags, and boss-only actions in the sim menu need the npc to match it.
	 */
	private byte[]		d_careerBosses;				// sim
	private short[]		d_careerFreakDeath1s;		// string database entry
	private short[]		d_careerFreakDeath2s;		// string database entry
	private short[]		d_careerRaiseFail;			// string database entry


	// CAREER LEVEL DATA
	private short[][]		d_careerLevelDescStrings;	// string database entry
	private short[][]		d_careerLevelIncomes;
	/**
	 * Each entry is a weekday bitmask tested against DAY_FLAGS[day] to decide whether that career
	 * level works on that day.
	 */
	private short[][]		d_careerLevelFlags;			//  DAY_FLAGS array
	/**
	 * Converted on load from an hhmm value, so a raw 930 is stored as 570.
	 */
	private short[][]		d_careerLevelHoursStarts;	//  minutes since midnight
	private short[][]		d_careerLevelHoursEnds;		//  minutes since midnight
	/**
	 * Four bytes per level: requirement type, minimum value, second type, second minimum; a type
	 * of -1 leaves that slot unchecked.
	 */
	private byte[][][]		d_careerLevelRequirements;	//  requirement type/value pairs


	// PERSONA DATA
	private short[]	d_personaDescStrings;		// string database entry
	private short[]	d_personaLongDescStrings;	// string database entry
	private short[]	d_personaIcons;				// animation id
	/**
	 * Bitmask compared with d_dreamFlags; any dream sharing a bit with it counts as one of this
	 * persona's goals.
	 */
	private short[]	d_personaFlags;


	// DREAM DATA
	private short[]	d_dreamDescStrings;		// string database entry
	/**
	 * Bits 1, 2 and 4 are tallied over current promises in dreamNew, and bit 8 keeps a dream out
	 * of the random pick.
	 */
	private short[]	d_dreamFlags;


	// MOTIVE DATA
	private int			d_motiveCount;
	private short[]	d_motiveDescStrings;		// string database entry
	/**
	 * Stored in 16.16 fixed point, so 65536 is one unit and 6553600 is 100.0, the ceiling enforced
	 * by adjustMotiveLevel.
	 */
	private int[]		d_motiveStartLevel;			// initial level [0,6553600]
	/**
	 * Copied to m_motiveDecaysF on every reset; updateMotives scales it by the buff factor and
	 * applies half of it every 500 ms.
	 */
	private int[]		d_motiveDecayRate;
	/**
	 * Need bits OR'd into getPlayerNeedFlags while the motive is below the paired level in
	 * d_motiveTriggersNeedLevels.
	 */
	private short[]	d_motiveTriggersNeeds;
	/**
	 * Fixed-point threshold for the matching d_motiveTriggersNeeds bits.
	 */
	private int[]		d_motiveTriggersNeedLevels;
	private short[]	d_motiveAnimHighs;
	private short[]	d_motiveAnimLows;


	// TIME DREAM DATA
	private byte[]	d_timeRangeDreams;


	// BUFF DATA
	private int			d_buffCount;
	private short[]		d_buffDescStringIds;			// string database entry
	private int[]		d_buffTimeouts;					// seconds
	/**
	 * A chained buff replaces this one in the same slot when it times out, and while it is active
	 * this buff's trigger is treated as absent.
	 */
	private byte[]		d_buffTimeoutChains;			// next buff or -1
	/**
	 * Index into m_timeRanges: adding the buff sets that slot to -1 and removing it stamps the
	 * current game time, which holds back the slot's time-range dream.
	 */
	private byte[]		d_buffTimes;					// time range index or -1
	/**
	 * Bit 2 keeps the buff alive after its trigger disappears; bit 8 stops the trigger scan in
	 * updateBuffs from starting it.
	 */
	private byte[]		d_buffFlags;
	private byte[][]	d_buffTriggerMotives;			// trigger conditions: motive
	/**
	 * Signed fixed-point thresholds: a positive value fires when the motive is above it, a
	 * negative one when the motive is below its magnitude.
	 */
	private int[][]		d_buffTriggerMotiveLevels;		// trigger conditions: level
	private byte[][]	d_buffEffectMood;				// mood effects
	private byte[][]	d_buffEffectMoodAmount;			// mood effects
	private byte[][]	d_buffEffectMotive;				// motive effects
	/**
	 * Subtracted from the matching motive's decay factor when the buff starts and added back when
	 * it ends, so stacked buffs combine additively.
	 */
	private int[][]		d_buffEffectMotiveFactors;		// motive effects


	// TRAIT DATA
	private short[]		d_traitDescStrings;			// string database entry
	/**
	 * Trait removed from the player by traitPlayerAdd before this one is added.
	 */
	private short[]		d_traitExcludes;			// excluded trait or -1


	// RELATIONSHIP DATA
	private int			d_numRelLevels; // per sim
	private short[]		d_relStateDescStrings;			// string database entry
	/**
	 * Flags per relationship state; gaining bits 0x10, 8 or 4 completes dreams in
	 * relationshipStateTransition, bit 0x20 makes the player welcome in that npc's house and bit 2
	 * on the boss's state blocks promotion.
	 */
	private byte[]		d_relStateFlags;
	private short[]		d_relStateEffectAnims;			// animation id
	private short[]		d_relStateToStrings;			// string database entry
	/**
	 * Per state, a list of possible transitions; entry ii pairs with the same index in the two
	 * arrays below.
	 */
	private byte[][]	d_relStateTriggerToStates;		// trigger conditions: new state
	private byte[][]	d_relStateTriggerLevels;		// trigger conditions: level index
	/**
	 * Whole-number thresholds shifted left by 16 before comparison; the sign picks whether the
	 * level must rise to or fall to the value.
	 */
	private short[][]	d_relStateTriggerLevelValues;	// trigger conditions: level


	// SIM DATA
	private int			d_numSims;
	private short[]		d_simNameStrings;			// string database entry
	private byte[]		d_simMacromapColors;
	private byte[][]	d_simAttributes;
	private short[]		d_simHomes;					// 0 = homeless
	private byte[]		d_simFlags;
	/**
	 * Loaded partner sim id, returned unchanged by getSimPartner.
	 */
	private byte[]		d_simPartners;				// sim id
	private byte[]		d_simCareers;				// career id, -1 = no career
	private byte[]		d_simCareerLevels;			// career level
	/**
	 * Row 0 holds the player's traits and is resized to five slots by initSims; npc rows keep
	 * their loaded lengths.
	 */
	private byte[][]	d_simTraits;				// trait ids, -1 = no trait
	/**
	 * Quest ids this npc may offer, scanned in order by questCheckTriggers.
	 */
	private byte[][]	d_simQuests;				// quest ids


	// SIM PRESET DATA
	private int			d_numPresets;
	/**
	 * Twelve bytes per preset, handed out as the live array by getAttributePreset.
	 */
	private byte[][]	d_simPresets;


	// COMMODITY DATA
	private short[]		d_commodityStringIds;		// string database entry


	// ACTION DATA
	private int			d_numActions;
	private short[]		d_actionStringIds;				// string database entry
	private short[]		d_actionGroupStringIds;			// string database entry
	/**
	 * Bit 1 marks sim-to-sim actions, bit 4 sleeping-only ones, bits in 0x3f000000 persona-only
	 * ones and 0x40000000 actions that reuse action 26's talk phases; further bits gate entries in
	 * the two context-menu builders.
	 */
	private int[]		d_actionFlags;
	private short[]		d_actionWorldArgs;
	private byte[][]	d_actionConditionCommodities;
	private byte[][]	d_actionConditionTraits;
	/**
	 * Each row entry is a bitmask of relationship-state bits from relStateToRelStateBit, or its
	 * complement when the file value had bit 0 set; zero means any state.
	 */
	private int[][]		d_actionConditionRelStates;
	/**
	 * Per effect row: bits 1, 2 and 4 demand recent repetition, 0x1f0 a skill, 0xc00 a buff
	 * condition, 8 calls actionEffectEvent, 0x1000 marks a refusal and 0x2000 lets the action
	 * start or finish a quest.
	 */
	private short[][]	d_actionEffectFlags;
	private byte[][]	d_actionAffectFriendships;
	private byte[][]	d_actionAffectRomances;
	private byte[][]	d_actionAffectCommodities;
	private byte[][]	d_actionAffectCommodityAmounts;
	/**
	 * Reply text for the chosen effect row, or -1 when the receiver says nothing.
	 */
	private short[][]	d_actionResponseActions;
	/**
	 * Phase bytes per action; flagged actions share one array with action 26 instead of owning a
	 * copy.
	 */
	private byte[][]	d_actionPhases;					// animation phase


	// CHANCE CARD DATA
	private short[]	d_chanceCardPrompts;			// string database entry
	private byte[]	d_chanceCardYesPercents;		// 0 to 100
	private byte[]	d_chanceCardNoPercents;			// 0 to 100
	/**
	 * Outcome codes acted on by performChanceCardOutcome: 1 promotion, 2 demotion, 3 job lost, 4
	 * career item, 5 money.
	 */
	private byte[]	d_chanceCardResultYes1s;
	private short[]	d_chanceCardResultYes1Strings;	// string database entry
	private byte[]	d_chanceCardResultYes2s;
	private short[]	d_chanceCardResultYes2Strings;	// string database entry
	private byte[]	d_chanceCardResultNo1s;
	private short[]	d_chanceCardResultNo1Strings;	// string database entry
	private byte[]	d_chanceCardResultNo2s;
	private short[]	d_chanceCardResultNo2Strings;	// string database entry


	// QUEST DATA
	private byte[]	d_questFlags;
	private short[]	d_questPrompts;			// string database entry
	private short[]	d_questMessages;		// string database entry
	/**
	 * Action that finishes the quest when performed on the sim holding it.
	 */
	private short[]	d_questFinishActions;	// sim action
	private short[]	d_questGiveItem;		// item id or -1
	private short[]	d_questRewardCash;
	/**
	 * Actions that can prompt an npc to start the quest.
	 */
	private short[][]	d_questTriggerActions;	// sim actions


	// TIME DATA
	public static final int[]		DAY_FLAGS =
	{
		0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100
	};
	/**
	 * Weekday name strings indexed by getGameDay, parallel to DAY_FLAGS.
	 */
	public static final int[]		DAY_STRINGS =
	{
		660, 661, 662, 663, 664, 665, 666
	};

	// TIME INSTANCE DATA
	private int				m_timeTimer;		// milliseconds
	/**
	 * A new game starts at 840, which is 14:00 on day 0, and getTotalDays measures from that
	 * point.
	 */
	private int				m_timeTotal;		// total minutes
	private int				m_money;
	private int				m_moneySpent;
	private boolean			m_fastForward;
	/**
	 * Highest furniture stage already reported by isFurnitureStageChange.
	 */
	private byte			m_furnitureStage;
	/**
	 * getTotalDays value when the house was upgraded, -1 until upgradePlayerHouse is called.
	 */
	private short				m_houseUpgradeDay;


	// ITEM INSTANCE DATA
	private byte[]			m_inventory;


	// CRAFTING INSTANCE DATA
	private int				m_activeRecipe;


	// SKILL INSTANCE DATA
	private int[]			m_skillLevelsF;


	// CAREER INSTANCE DATA
	public static final int[] PERK_FLAGS =
	{
		0x1, 0x2
	};
	public static final int[] PERK_STRINGS =
	{
		672, 673
	};

	/**
	 * Weekday the current job was taken, or -1; on that weekday getTimeFlags treats the player as
	 * free and getNextJobStartTime skips it.
	 */
	private byte 			m_careerAcceptDay;
	private short 			m_careerDaysWorked;
	private short 			m_careerDaysMissed;
	/**
	 * Highest level reached in each career; getJobSearchLevel offers one level below it.
	 */
	private byte[]			m_careerLevelsAttained;
	/**
	 * Career offered by phone, or -1 for no offer; rolled again whenever m_phoneCareerTimer passes
	 * 1440000 ms.
	 */
	private byte			m_phoneCareer;
	/**
	 * Milliseconds since the last phone roll.
	 */
	private int				m_phoneCareerTimer;


	// PERSONA INSTANCE DATA
	private byte			m_persona;


	// DREAM INSTANCE DATA
	private byte			m_dream;
	/**
	 * Index of the last accepted dream, which seeds the next pseudo-random walk in dreamNew.
	 */
	private short			m_dreamLGCSeed;
	private int				m_dreamTimer;		// milliseconds
	/**
	 * Four promise slots holding dream ids, -1 for an empty slot.
	 */
	private byte[]			m_promises;
	/**
	 * One bit per persona dream, numbered by its position among dreams matching the persona's
	 * flags rather than by dream id.
	 */
	private int		m_personaGoalsCompleted;
	/**
	 * Achievement bitmask; bits 1, 2, 4, 8, 16, 32 and 64 are set in this class as one-shot
	 * markers.
	 */
	private int				m_achievements;
	/**
	 * Game-minute stamp per time-range dream slot, or -1 while the buff linked to that slot is
	 * active.
	 */
	private int[]			m_timeRanges;
	private short			m_dreamFishCount;
	private short			m_dreamHarvestCount;
	/**
	 * Ten game-minute stamps of recent woohoo events, -1 for free slots.
	 */
	private int[]			m_woohooTimes;


	// OBJECT INSTANCE DATA
	private int	m_quickLinkFlags;


	// MOTIVE INSTANCE DATA
	private int				m_motiveTimer;		// milliseconds
	/**
	 * Existing range matches d_motiveStartLevel; every write goes through adjustMotiveLevel's
	 * clamp except loading and the cheat hook.
	 */
	private int[]			m_motiveLevelsF;	// current motive level [0,6553600]
	private int[]			m_motiveDecaysF;	// decay rates
	/**
	 * Per-motive multiplier in 16.16, reset to 65536 (1.0) and lowered by each active buff's
	 * factor.
	 */
	private int[]			m_motiveDecayFactorsF;
	/**
	 * Extra fixed-point amount added each tick before halving, set by setMotiveAdjust and cleared
	 * by newScene.
	 */
	private int[]			m_motiveDecayAdjustsF;


	// BUFF INSTANCE DATA
	private short[]		m_buffsActive;	// -1 for unused slot
	/**
	 * Milliseconds each slot's buff has run, capped at its timeout once it expires.
	 */
	private int[]		m_buffTimers;


	// MOOD INSTANCE DATA
	private static final short[] MOODDESC_STRINGS =
	{
		394, 395, 396, 397, 398, 399, 400, 401, 402, 403, 404, 405
	};
	/**
	 * Four mood tracks in 16.16; initMoods fills them with 25.0 but applyBuffsToMood rebuilds them
	 * from zero.
	 */
	private int[]		m_moodLevelsF;
	/**
	 * Index into MOODDESC_STRINGS chosen by updateMood.
	 */
	private int			m_moodDesc;
	private int			m_moodLevel;


	// RELATIONSHIP INSTANCE DATA
	private byte[]		m_currentRelStates;
	/**
	 * Per-sim status bits separate from the state: bit 1 marks a sim talked to in this scene and
	 * bit 2 makes getSimHome report 0; higher bits serve dreams and quests.
	 */
	private short[]		m_currentRelStateFlags;
	/**
	 * Per npc, one fixed-point value per level track; a state transition resets all of them to
	 * zero.
	 */
	private int[][]		m_currentRelLevelsF;
	/**
	 * Per npc commodity levels, raised by actions up to 13107200 (200.0), lowered by other actions
	 * and by decay, never below zero.
	 */
	private int[][]		m_commodityLevelsF;
	/**
	 * Last ten actions the player used on this npc, newest at index 0, -1 for empty entries.
	 */
	private short[][]	m_actionHistories;
	/**
	 * Per npc, a discovery count for each trait slot; 3 means the trait is known.
	 */
	private byte[][]	m_knownTraits;


	// RELATIONSHIP TICKER DATA
	private int				m_commodityTimer;	// milliseconds
	/**
	 * Npc the player last dealt with, -1 for none; commodity ticker messages are shown only for
	 * this npc.
	 */
	private int				m_lastNPC;
	/**
	 * Counts up to 10000 using the scene's normal time step; reaching it forgets m_lastNPC.
	 */
	private int				m_lastNPCTimer;		// milliseconds


	// RELATIONSHIP FEEDBACK DATA
	private static final short[] RESPONSE_ANIMS =
	{
		582, 581, 580, 203, 583, 584, 585
	};
	/**
	 * Pairs of animation id and category mask; getActionTalkIcon chooses uniformly among pairs
	 * whose mask shares a bit with the action's talk bits.
	 */
	private static final short[] SPEECHICONS =
	{
		// animation id, flags
		  1, 0x5
		, 2, 0xa5
		, 3, 0x9
		, 7, 0x121
		, 8, 0x105
		, 9, 0x141
		, 14, 0x101
		, 11, 0x1
		, 12, 0x121
		, 15, 0x101
		, 17, 0x105
		, 18, 0x101
		, 19, 0x101
		, 20, 0x1
		, 21, 0x201
		, 22, 0x101
		, 23, 0x101
		, 25, 0x101
		, 26, 0x131
		, 27, 0x431
		, 28, 0x101
		, 203, 0x2
	};


	// QUEST INSTANCE DATA
	private byte[]	m_questSims;	// -1 unstarted, -2 finished, otherwise current
	/**
	 * Game-minute stamp of a quest's last start or completion, -1 if never; questCheckTriggers
	 * waits 1440 minutes after it.
	 */
	private int[]		m_questTimes;


	// TIMED ACTION INSTANCE DATA
	private int			m_timeoutDelay;


	// OBJECT INSTANCE DATA
	private short[]		m_objectStateIds;
	/**
	 * Parallel to m_objectStateIds, whose entries pack (type << 8) | objectId, with -1 marking a
	 * free slot.
	 */
	private int[]		m_objectStateValues;
	private int[]		m_objectStateTimes;


	// CONSTRUCTORS

	public SimData(AppEngine engine)
	{
		// The tables must be loaded before the reset, because each init function sizes its
		// instance arrays from them.
		m_engine = engine;
		initData();
		resetRMSGameData();
	}


	// PUBLIC ACCESS FUNCTIONS
	public void moveObject(int prevObjectId, int currentObjectId)
	{
		int index = AppEngine.indexOf(prevObjectId | 0, m_objectStateIds);
		if (index != -1)
		{
		    // Keeps the type in the high byte of the stored key and replaces only the object id in
		    // the low byte.
		    int state = m_objectStateIds[index] & 0xff00;
			m_objectStateIds[index] = (short)(state | currentObjectId);
		}    
    }


	// STATIC FUNCTIONS
	private static final short lookupSimsData(DataInputStream is) throws IOException
	{
		// Reads one big-endian short; initData uses it for every field that refers to a string,
		// animation or other id.
		return is.readShort();
	}


	// INIT FUNCTIONS
	private void initData()
	{
		ResourceManager rm = m_engine.getResourceManager();

		// all tables are read first and only stored once the whole file was read
		try
		{
			// Counts are signed bytes except the action count, which is a short, and every field
			// is read in the exact order the file stores it.
			DataInputStream dis = new DataInputStream(rm.loadBinaryFile(67));

			// skill init data
			final int numSkills = dis.readByte();
			final short[] skillDescStrings = new short[numSkills];
			final int[][] skillRates = new int[numSkills][];
			final short[][] skillIconAnims = new short[numSkills][];
			final short[][] skillLevelDescStrings = new short[numSkills][];
			for (int ii = 0; ii < numSkills; ii++)
			{
				skillDescStrings[ii] = lookupSimsData(dis);
				AppEngine.ASSERT(true, "invalid SKILL_NUM_RANKS");
				{ // fixed size
					// Two icon animations and one activity-done animation per skill.
					final int n = 3;
					final short[] anims = new short[n];
					for (int nn = 0; nn < anims.length; nn++)
						anims[nn] = lookupSimsData(dis);
					skillIconAnims[ii] = anims;
				}
				{ // fixed size
					// One rate per rank below the top rank 5.
					final int n = 5;
					final int[] rates = new int[n];
					for (int nn = 0; nn < rates.length; nn++)
						rates[nn] = dis.readInt();
					skillRates[ii] = rates;
				}
				{ // fixed size
					// One description per rank, 0 through 5.
					final int n = 6;
					final short[] levelDescs = new short[n];
					for (int nn = 0; nn < levelDescs.length; nn++)
						levelDescs[nn] = lookupSimsData(dis);
					skillLevelDescStrings[ii] = levelDescs;
				}
			}


			// career init data
			final int numCareers = dis.readByte();
			final short[] careerDescStrings = new short[numCareers];
			final short[] careerStreamers = new short[numCareers];
			final short[] careerRabbitHoleIds = new short[numCareers];
			final byte[] careerBosses = new byte[numCareers];
			final short[] careerDeathStrings1 = new short[numCareers];
			final short[] careerDeathStrings2 = new short[numCareers];
			final short[] careerFailStrings = new short[numCareers];
			final short[][] careerLevelDescStrings = new short[numCareers][];
			final short[][] careerLevelIncomes = new short[numCareers][];
			final short[][] careerLevelFlags = new short[numCareers][];
			final short[][] careerLevelHoursStarts = new short[numCareers][];
			final short[][] careerLevelHoursEnds = new short[numCareers][];
			final byte[][][] careerLevelRequirements = new byte[numCareers][][];
			for (int ii = 0; ii < numCareers; ii++)
			{
				careerDescStrings[ii] = lookupSimsData(dis);
				careerStreamers[ii] = lookupSimsData(dis);
				careerRabbitHoleIds[ii] = lookupSimsData(dis);
				careerBosses[ii] = dis.readByte();
				careerDeathStrings1[ii] = lookupSimsData(dis);
				careerDeathStrings2[ii] = lookupSimsData(dis);
				careerFailStrings[ii] = lookupSimsData(dis);
				{
					final int m =  dis.readByte();
					final short[] descs = new short[m];
					final short[] incomes = new short[m];
					final short[] flags = new short[m];
					final short[] hoursStarts = new short[m];
					final short[] hoursEnds = new short[m];
					final byte[][] reqs = new byte[m][];
					for (int jj = 0; jj < m; jj++)
					{
						descs[jj] = lookupSimsData(dis);
						incomes[jj] = dis.readShort();
						flags[jj] = dis.readShort();
						{
							// hhmm to minutes since midnight
							final short rawStart = dis.readShort();
							final short rawEnd = dis.readShort();
							// Example: a raw start of 1730 gives 30 + 17 * 60 = 1050 minutes since
							// midnight.
							final int min = rawStart % 100 + (rawStart / 100 * 60);
							final int max = rawEnd % 100 + (rawEnd / 100 * 60);
							hoursStarts[jj] = (short)min;
							hoursEnds[jj] = (short)max;
						}
						{
							// fixed size
							final int k = 4;
							// Requirement types are read as shorts and narrowed to bytes, values
							// as single bytes.
							final byte[] req = new byte[k];
							req[0] = (byte)lookupSimsData(dis);	// requirement
							req[1] = dis.readByte();			// requirement value
							req[2] = (byte)lookupSimsData(dis);	// requirement
							req[3] = dis.readByte();			// requirement value
							reqs[jj] = req;
						}
					}
					careerLevelDescStrings[ii] = descs;
					careerLevelIncomes[ii] = incomes;
					careerLevelFlags[ii] = flags;
					careerLevelHoursStarts[ii] = hoursStarts;
					careerLevelHoursEnds[ii] = hoursEnds;
					careerLevelRequirements[ii] = reqs;
				}
			}
			
			// persona init data
			final int numPersonas = dis.readByte();
			final short[] personaDescStrings = new short[numPersonas];
			final short[] personaLongDescStrings = new short[numPersonas];
			final short[] personaIcons = new short[numPersonas];
			final short[] personaFlags = new short[numPersonas];
			for (int ii = 0; ii < numPersonas; ii++)
			{
				personaDescStrings[ii] = lookupSimsData(dis);
				personaLongDescStrings[ii] = lookupSimsData(dis);
				personaIcons[ii] = lookupSimsData(dis);
				personaFlags[ii] = dis.readShort();
			}

			
			// dream init data
			final int numDreams = dis.readByte();
			final short[] dreamDescStrings = new short[numDreams];
			final short[] dreamFlags = new short[numDreams];
			for (int ii = 0; ii < numDreams; ii++)
			{
				dreamDescStrings[ii] = lookupSimsData(dis);
				dreamFlags[ii] = dis.readShort();
			}

			
			// motive init data
			final int numMotives = dis.readByte();
			final short[] motiveDescStrings = new short[numMotives];
			final int[] motiveStartLevels = new int[numMotives];
			final int[] motiveDecayRates = new int[numMotives];
			final short[] motiveTriggersNeeds = new short[numMotives];
			final int[] motiveTriggersNeedLevels = new int[numMotives];
			final short[] motiveAnimHighs = new short[numMotives];
			final short[] motiveAnimLows = new short[numMotives];
			for (int ii = 0; ii < numMotives; ii++)
			{
				motiveDescStrings[ii] = lookupSimsData(dis);
				motiveStartLevels[ii] = dis.readInt();
				motiveDecayRates[ii] = dis.readInt();
				motiveTriggersNeeds[ii] = dis.readShort();
				motiveTriggersNeedLevels[ii] = dis.readInt();
				motiveAnimHighs[ii] = lookupSimsData(dis);
				motiveAnimLows[ii] = lookupSimsData(dis);
			}


			// time dream init data
			final byte[] timeRangeDreams = new byte[dis.readByte()];
			// The count byte sizes the array and readFully fills it, failing with an IOException
			// if the stream ends early.
			dis.readFully(timeRangeDreams);
			
			// buff init data
			final int numBuffs = dis.readByte();
			final short[] buffDescStrings = new short[numBuffs];
			final int[] buffTimeouts = new int[numBuffs];
			final byte[] buffChainedIds = new byte[numBuffs];
			final byte[] buffTimeRangeIds = new byte[numBuffs];
			final byte[] buffFlags = new byte[numBuffs];
			final byte[][] buffTriggerMotives = new byte[numBuffs][];
			final int[][] buffTriggerMotiveLevels = new int[numBuffs][];
			final byte[][] buffMoodIds = new byte[numBuffs][];
			final byte[][] buffMoodAmounts = new byte[numBuffs][];
			final byte[][] buffMotiveIds = new byte[numBuffs][];
			final int[][] buffMotiveAmounts = new int[numBuffs][];
			for (int ii = 0; ii < numBuffs; ii++)
			{
				buffDescStrings[ii] = lookupSimsData(dis);
				buffTimeouts[ii] = dis.readInt();
				buffChainedIds[ii] = dis.readByte();
				buffTimeRangeIds[ii] = dis.readByte();
				buffFlags[ii] = dis.readByte();
				{
					final int m = dis.readByte();
					final byte[] motives = new byte[m];
					final int[] levels = new int[m];
					for (int jj = 0; jj < m; jj++)
					{
						motives[jj] = dis.readByte();
						levels[jj] = dis.readInt();
					}
					buffTriggerMotives[ii] = motives;
					buffTriggerMotiveLevels[ii] = levels;
				}
				{
					final int m = dis.readByte();
					final byte[] moods = new byte[m];
					final byte[] amounts = new byte[m];
					for (int jj = 0; jj < m; jj++)
					{
						moods[jj] = (byte)lookupSimsData(dis);
						amounts[jj] = dis.readByte();
					}
					buffMoodIds[ii] = moods;
					buffMoodAmounts[ii] = amounts;
				}
				{
					final int m = dis.readByte();
					final byte[] motives = new byte[m];
					final int[] amounts = new int[m];
					for (int jj = 0; jj < m; jj++)
					{
						motives[jj] = dis.readByte();
						amounts[jj] = dis.readInt();
					}
					buffMotiveIds[ii] = motives;
					buffMotiveAmounts[ii] = amounts;
				}
			}


			// trait init data
			final int numTraits = dis.readByte();
			final short[] traitDescStrings = new short[numTraits];
			final short[] traitExcludes = new short[numTraits];
			for (int ii = 0; ii < numTraits; ii++)
			{
				traitDescStrings[ii] = lookupSimsData(dis);
				// Read as a signed byte and widened, so -1 stays -1 meaning no excluded trait.
				traitExcludes[ii] = (short)dis.readByte();
			}


			// relationship init data
			final int numRelLevels = dis.readByte();
			final int numRelStates = dis.readByte();
			final short[] relDescStrings = new short[numRelStates];
			final byte[] relFlags = new byte[numRelStates];
			final short[] relAnimIds = new short[numRelStates];
			final short[] relToStrings = new short[numRelStates];
			final byte[][] relToStates = new byte[numRelStates][];
			final byte[][] relLevelIds = new byte[numRelStates][];
			final short[][] relLevels = new short[numRelStates][];
			for (int ii = 0; ii < numRelStates; ii++)
			{
				relDescStrings[ii] = lookupSimsData(dis);
				relFlags[ii] = dis.readByte();
				relAnimIds[ii] = lookupSimsData(dis);
				relToStrings[ii] = lookupSimsData(dis);
				{
					// Read unsigned, so a state may list up to 255 transitions.
					final int m = dis.readUnsignedByte();
					final byte[] toStateIds = new byte[m];
					final byte[] levelIndices = new byte[m];
					final short[] levelFixeds = new short[m];
					for (int jj = 0; jj < m; jj++)
					{
						toStateIds[jj] = dis.readByte();
						levelIndices[jj] = dis.readByte();
						levelFixeds[jj] = dis.readShort();
					}
					relToStates[ii] = toStateIds;
					relLevelIds[ii] = levelIndices;
					relLevels[ii] = levelFixeds;
				}
			}
			

			// sim init data
			final int numSims = dis.readByte();
			final short[] simNameStrings = new short[numSims];
			final byte[] simMacromapColors = new byte[numSims];
			// Ten attribute bytes per sim; the player's row is overwritten on reset and on load.
			final byte[][] simAttributes = new byte[numSims][10];
			final short[] simHomes = new short[numSims];
			final byte[] simFlags = new byte[numSims];
			final byte[] simPartners = new byte[numSims];
			final byte[] simCareers = new byte[numSims];
			final byte[] simCareerLevels = new byte[numSims];
			final byte[][] simTraits = new byte[numSims][];
			final byte[][] simQuests = new byte[numSims][];
			for (int ii = 0; ii < numSims; ii++)
			{
				simNameStrings[ii] = lookupSimsData(dis);
				simMacromapColors[ii] = dis.readByte();
				
				// fixed size
				for (int jj = 0; jj < 10; jj++)
					simAttributes[ii][jj] = dis.readByte();
				
				simHomes[ii] = lookupSimsData(dis);
				simFlags[ii] = dis.readByte();
				simPartners[ii] = dis.readByte();
				simCareers[ii] = dis.readByte();
				simCareerLevels[ii] = dis.readByte();
				{
					final byte[] traitIds = new byte[dis.readByte()];
					dis.readFully(traitIds);
					simTraits[ii] = traitIds;
				}
				{
					final byte[] questIds = new byte[dis.readByte()];
					dis.readFully(questIds);
					simQuests[ii] = questIds;
				}
			}
			
			
			// preset init data
			final int numPresets = dis.readByte();
			// Twelve bytes per preset.
			final byte[][] presets = new byte[numPresets][12];
			for (int ii = 0; ii < numPresets; ii++)
			{
				// fixed size
				for (int jj = 0; jj < 12; jj++)
					presets[ii][jj] = dis.readByte();
			}
			
			
			// commodity init data
			final int numCommodities = dis.readByte();
			final short[] commodityStrings = new short[numCommodities];
			for (int ii = 0; ii < numCommodities; ii++)
				commodityStrings[ii] = lookupSimsData(dis);

			
			// action init data
			final short numActions = dis.readShort();
			final short[] actionStrings = new short[numActions];
			final short[] actionGroupStrings = new short[numActions];
			final int[] actionFlags = new int[numActions];
			final short[] actionWorldArgs = new short[numActions];
			final byte[][] phases = new byte[numActions][];
			final byte[][] conditionCommodities = new byte[numActions][];
			final byte[][] conditionTraits = new byte[numActions][];
			final int[][] conditionRelStates = new int[numActions][];
			final short[][] effectFlags = new short[numActions][];
			final byte[][] affectFriendships = new byte[numActions][];
			final byte[][] affectRomances = new byte[numActions][];
			final byte[][] affectCommodities = new byte[numActions][];
			final byte[][] affectAmounts = new byte[numActions][];
			final short[][] responseActions = new short[numActions][];
			for (int ii = 0; ii < numActions; ii++)
			{
				actionStrings[ii] = lookupSimsData(dis);
				actionGroupStrings[ii] = lookupSimsData(dis);
				final int flags = dis.readInt();
				actionFlags[ii] = flags;
				actionWorldArgs[ii] = lookupSimsData(dis);
				// Number of effect rows for this action; every row supplies one entry to each of
				// the nine arrays.
				final byte m = dis.readByte();
				final byte[] comm = new byte[m];
				final byte[] trait = new byte[m];
				final int[] relState = new int[m];
				final short[] leveledEff = new short[m];
				final byte[] friend = new byte[m];
				final byte[] ro = new byte[m];
				final byte[] tube = new byte[m];
				final byte[] lipstick = new byte[m];
				final short[] flash = new short[m];
				for (int jj = 0; jj < m; jj++)
				{
					comm[jj] = dis.readByte();
					trait[jj] = dis.readByte();
					// Example for the inversion below: a file value of 5 is stored as ~5, which
					// lacks bit 4 but has bit 32, so the row then matches every relationship state
					// except the one mapped to bit 4.
					final int value = dis.readInt();
					leveledEff[jj] = dis.readShort();
					friend[jj] = dis.readByte();
					ro[jj] = dis.readByte();
					tube[jj] = dis.readByte();
					lipstick[jj] = dis.readByte();
					flash[jj] = dis.readShort();
					// bit 0 marks an inverted condition
					relState[jj] = (value & 1) != 0 ? ~value : value;
				}
				{ // talk phases
					final byte phaseCount = dis.readByte();
					final byte[] phase;
					// Flagged actions share action 26's array, so action 26 must come earlier in
					// the file and the flagged action must declare zero phases.
					if ((flags & 0x40000000) != 0)
					{
						// reuse talk's phases
						AppEngine.ASSERT(phases[26] != null && phaseCount == 0, "invalid generic talk");
						phase = phases[26];
					}
					else
					{
						phase = new byte[phaseCount];
						dis.readFully(phase);
					}
					conditionCommodities[ii] = comm;
					conditionTraits[ii] = trait;
					conditionRelStates[ii] = relState;
					effectFlags[ii] = leveledEff;
					affectFriendships[ii] = friend;
					affectRomances[ii] = ro;
					affectCommodities[ii] = tube;
					affectAmounts[ii] = lipstick;
					responseActions[ii] = flash;
					phases[ii] = phase;
				}
			}
			
			
			// chance card init data
			final int numCards = dis.readByte();
			final short[] prompts = new short[numCards];
			final byte[] yesPercents = new byte[numCards];
			final byte[] noPercents = new byte[numCards];
			final byte[] yes1 = new byte[numCards];
			final short[] yes1Strings = new short[numCards];
			final byte[] yes2 = new byte[numCards];
			final short[] yes2Strings = new short[numCards];
			final byte[] no1 = new byte[numCards];
			final short[] no1Strings = new short[numCards];
			final byte[] no2 = new byte[numCards];
			final short[] no2Strings = new short[numCards];
			for (int ii = 0; ii < numCards; ii++)
			{
				prompts[ii] = lookupSimsData(dis);
				yesPercents[ii] = dis.readByte();
				noPercents[ii] = dis.readByte();
				yes1[ii] = dis.readByte();
				yes1Strings[ii] = lookupSimsData(dis);
				yes2[ii] = dis.readByte();
				yes2Strings[ii] = lookupSimsData(dis);
				no1[ii] = dis.readByte();
				no1Strings[ii] = lookupSimsData(dis);
				no2[ii] = dis.readByte();
				no2Strings[ii] = lookupSimsData(dis);
			}
			
			
			// quest init data
			final int numQuests = dis.readByte();
			final byte[] questFlags = new byte[numQuests];
			final short[] questPrompts = new short[numQuests];
			final short[] questMessages = new short[numQuests];
			final short[] questFinishActions = new short[numQuests];
			final short[] questGiveItems = new short[numQuests];
			final short[] questRewardCashs = new short[numQuests];
			final short[][] questTriggerActions = new short[numQuests][];
			for (int ii = 0; ii < numQuests; ii++)
			{
				questFlags[ii] = dis.readByte();
				questPrompts[ii] = lookupSimsData(dis);
				questMessages[ii] = lookupSimsData(dis);
				questFinishActions[ii] = dis.readShort();
				questGiveItems[ii] = lookupSimsData(dis);
				questRewardCashs[ii] = dis.readShort();
				{
					final int m = dis.readByte();
					final short[] actions = new short[m];
					for (int jj = 0; jj < m; jj++)
						actions[jj] = dis.readShort();
					questTriggerActions[ii] = actions;
				}
			}
			
			
			// Every table is complete at this point; the fields are assigned together afterwards.
			dis.close();

			d_skillDescStrings = skillDescStrings;
			d_skillRates = skillRates;
			d_skillIconAnims = skillIconAnims;
			d_skillLevelDescStrings = skillLevelDescStrings;

			d_careerDescStrings = careerDescStrings;
			d_careerStreamers = careerStreamers;
			d_careerRabbitHoles = careerRabbitHoleIds;
			d_careerBosses = careerBosses;
			d_careerFreakDeath1s = careerDeathStrings1;
			d_careerFreakDeath2s = careerDeathStrings2;
			d_careerRaiseFail = careerFailStrings;
			d_careerLevelDescStrings = careerLevelDescStrings;
			d_careerLevelIncomes = careerLevelIncomes;
			d_careerLevelFlags = careerLevelFlags;
			d_careerLevelHoursStarts = careerLevelHoursStarts;
			d_careerLevelHoursEnds = careerLevelHoursEnds;
			d_careerLevelRequirements = careerLevelRequirements;

			d_personaDescStrings = personaDescStrings;
			d_personaLongDescStrings = personaLongDescStrings;
			d_personaIcons = personaIcons;
			d_personaFlags = personaFlags;

			d_dreamDescStrings = dreamDescStrings;
			d_dreamFlags = dreamFlags;

			d_motiveCount = numMotives;
			d_motiveDescStrings = motiveDescStrings;
			d_motiveStartLevel = motiveStartLevels;
			d_motiveDecayRate = motiveDecayRates;
			d_motiveTriggersNeeds = motiveTriggersNeeds;
			d_motiveTriggersNeedLevels = motiveTriggersNeedLevels;
			d_motiveAnimHighs = motiveAnimHighs;
			d_motiveAnimLows = motiveAnimLows;

			d_timeRangeDreams = timeRangeDreams;

			d_buffCount = numBuffs;
			d_buffDescStringIds = buffDescStrings;
			d_buffTimeouts = buffTimeouts;
			d_buffTimeoutChains = buffChainedIds;
			d_buffTimes = buffTimeRangeIds;
			d_buffFlags = buffFlags;
			d_buffTriggerMotives = buffTriggerMotives;
			d_buffTriggerMotiveLevels = buffTriggerMotiveLevels;
			d_buffEffectMood = buffMoodIds;
			d_buffEffectMoodAmount = buffMoodAmounts;
			d_buffEffectMotive = buffMotiveIds;
			d_buffEffectMotiveFactors = buffMotiveAmounts;

			d_traitDescStrings = traitDescStrings;
			d_traitExcludes = traitExcludes;

			d_numRelLevels = numRelLevels;
			d_relStateDescStrings = relDescStrings;
			d_relStateFlags = relFlags;
			d_relStateEffectAnims = relAnimIds;
			d_relStateToStrings = relToStrings;
			d_relStateTriggerToStates = relToStates;
			d_relStateTriggerLevels = relLevelIds;
			d_relStateTriggerLevelValues = relLevels;

			d_numSims = numSims;
			d_simNameStrings = simNameStrings;
			d_simMacromapColors = simMacromapColors;
			d_simAttributes = simAttributes;
			d_simHomes = simHomes;
			d_simFlags = simFlags;
			d_simPartners = simPartners;
			d_simCareers = simCareers;
			d_simCareerLevels = simCareerLevels;
			d_simTraits = simTraits;
			d_simQuests = simQuests;

			d_numPresets = numPresets;
			d_simPresets = presets;

			d_commodityStringIds = commodityStrings;

			d_numActions = numActions;
			d_actionStringIds = actionStrings;
			d_actionGroupStringIds = actionGroupStrings;
			d_actionFlags = actionFlags;
			d_actionWorldArgs = actionWorldArgs;
			d_actionConditionCommodities = conditionCommodities;
			d_actionConditionTraits = conditionTraits;
			d_actionConditionRelStates = conditionRelStates;
			d_actionEffectFlags = effectFlags;
			d_actionAffectFriendships = affectFriendships;
			d_actionAffectRomances = affectRomances;
			d_actionAffectCommodities = affectCommodities;
			d_actionAffectCommodityAmounts = affectAmounts;
			d_actionResponseActions = responseActions;
			d_actionPhases = phases;

			d_chanceCardPrompts = prompts;
			d_chanceCardYesPercents = yesPercents;
			d_chanceCardNoPercents = noPercents;
			d_chanceCardResultYes1s = yes1;
			d_chanceCardResultYes1Strings = yes1Strings;
			d_chanceCardResultYes2s = yes2;
			d_chanceCardResultYes2Strings = yes2Strings;
			d_chanceCardResultNo1s = no1;
			d_chanceCardResultNo1Strings = no1Strings;
			d_chanceCardResultNo2s = no2;
			d_chanceCardResultNo2Strings = no2Strings;

			d_questFlags = questFlags;
			d_questPrompts = questPrompts;
			d_questMessages = questMessages;
			d_questFinishActions = questFinishActions;
			d_questGiveItem = questGiveItems;
			d_questRewardCash = questRewardCashs;
			d_questTriggerActions = questTriggerActions;
		}
		catch (IOException ee)
		{
		}
	}


	// GAME TIME FUNCTIONS

	public int getGameTimeAbs()
	{
		// Total game minutes since day 0 started.
		return m_timeTotal;
	}

	public int getGameTime()
	{
		return getGameTime(m_timeTotal);
	}

	/**
	 * Despite the parameter name this takes total game minutes; 2000 gives 560, which is 09:20.
	 */
	public static int getGameTime(int ms)
	{
		return ms % 1440;
	}

	public int getGameDay()
	{
		return getGameDay(m_timeTotal);
	}

	/**
	 * Weekday 0 to 6; 2000 / 1440 = 1, so 2000 falls on day 1.
	 */
	public static int getGameDay(int ms)
	{
		return (ms / 1440) % 7;
	}

	/**
	 * Start of that day in total minutes; 2000 gives 1440.
	 */
	public static int getGameMidnight(int ms)
	{
		return (ms / 1440) * 1440;
	}

	public int getTotalDays()
	{
		// Whole days since the 840-minute start, so day 0 at 14:00 through day 1 at 13:59 all
		// report 0.
		return (getGameTimeAbs() - 840) / 1440;
	}

	public int getMoney()
	{
		return m_money;
	}

	public int getMoneySpent()
	{
		return m_moneySpent;
	}

	/**
	 * Negative amounts add their size to m_moneySpent; positive ones can complete dreams 50 and 69
	 * once the balance reaches 1000 or 5000, on every such call.
	 */
	public void adjustMoney(int amount)
	{
		m_money += amount;

		if (amount < 0)
		{
			m_moneySpent -= amount;
		}
		else
		{
			if (m_money >= 1000)
				dreamCompleteEvent(50);
			if (m_money >= 5000)
				dreamCompleteEvent(69);
		}
	}

	private void initGameTimeMoney()
	{
		m_timeTotal = 840;
		// New games begin with 700 money and no house upgrade day.
		m_money = 700;
		m_moneySpent = 0;
		m_fastForward = false;
		m_furnitureStage = 0;
		m_houseUpgradeDay = -1;
	}

	public void setFastforward(boolean state)
	{
		m_fastForward = state;
	}

	public boolean getFastforward()
	{
		return m_fastForward;
	}

	private void updateGameTime(int ms)
	{
		m_timeTimer += ms;
		// Needs strictly more than 1000 ms, so an exact 1000 waits for the next call; 2500 ms
		// becomes 2 game minutes with 500 carried over.
		if (m_timeTimer > 1000)
		{
			final int mins = (m_timeTimer / 1000);
			m_timeTimer -= mins * 1000;
			final int timeTotalPrev = m_timeTotal;
			m_timeTotal += mins;
			// Passes both old and new totals so the scene can fire every trigger that falls
			// between them, even when a skip jumps many minutes.
			m_engine.getSceneGame().checkGameTimeTriggers(timeTotalPrev, m_timeTotal);
		}
	}
	
	public int getCostForAction(int action)
	{
		if (action == 127)
			return 10;
		if (action == 164)
		{
			final int career = getSimCareer(0);
			// Career level flag 2 lowers action 164's cost from 30 to 15.
			if (career != -1 && (getCareerLevelFlags(career, getSimCareerLevel(0)) & 2) != 0)
				return 15;
			else
				return 30;
		}

		// Only actions 127 and 164 have prices; any other id returns 0.
		AppEngine.ASSERT(false, "unknown cost for action");
		return 0;
	}

	public int getFurnitureStage()
	{
		// Stage comes from days played plus every skill's rank: 3 days with ranks summing to 2
		// give 5, stage 1, and 15 or more gives stage 2.
		final int days = getTotalDays();
		int skillBonus = 0;
		for (int skillIndex = 0; skillIndex < getSkillCount(); skillIndex++)
			skillBonus += getSkillRank(skillIndex);
		final int daysBonus = days + skillBonus;
		if (daysBonus >= 15)
			return 2;
		if (daysBonus >= 5)
			return 1;
		return 0;
	}

	public boolean isFurnitureStageChange()
	{
		final int stage = getFurnitureStage();
		// Reports each rise only once and stores it; a lower computed stage is ignored.
		if (stage > m_furnitureStage)
		{
			m_furnitureStage = (byte)stage;
			return true;		
		}
		return false;
	}

	public void upgradePlayerHouse()
	{
		m_houseUpgradeDay = (short)getTotalDays();
	}

	public int getHouseUpgradeMessage()
	{
		final int days = getTotalDays();
		// Each message is returned at most once, guarded by achievement bits 16 and 32; level 1
		// counts days since upgradePlayerHouse.
		final int upgradeLevel = m_engine.getSimWorld().getHouseUpgradeLevel();
		if (upgradeLevel == 0)
		{
			if (days >= 3 && !getAchievements(16))
			{
				setAchievements(16);
				return 784;		
			}
		}
		else if (upgradeLevel == 1)
		{
			if (days - m_houseUpgradeDay >= 5 && !getAchievements(32))
			{
				setAchievements(32);
				return 785;		
			}
		}

		return -1;
	}

	public int getDesiredWakeupTime(int simId)		// minute since midnight
	{
		// Minutes since midnight; traits 10 and 11 shift waking by an hour either way, trait 10
		// taking priority.
		int match = 480;		// 8am
		if (hasSimGotTrait(simId, 10) != -1)
			match = 540;		// 9am
		else if (hasSimGotTrait(simId, 11) != -1)
			match = 420;		// 7am
		return match;
	}

	public int getWakeupTime(int simId)		// total minutes
	{
		final int gameTimeAbs = getGameTimeAbs();
		int timeTotal;
		// Fdiv turns motive 1 into a 0..1 fraction, so a level of 25.0 gives 0.75 of 600, a
		// 450-minute sleep; npcs sleep a flat 600 minutes.
		if (simId == 0)
			timeTotal = gameTimeAbs + MathExt.Fmul(65536 - MathExt.Fdiv(m_motiveLevelsF[1], 6553600), 600);	// recuperation
		else
			timeTotal = gameTimeAbs + 600;

		// if career will override, use that
		int career = getSimCareer(simId);
		if (career != -1)
		{
			int jobTaskTimeTotal = getNextJobStartTime(simId, gameTimeAbs);
			jobTaskTimeTotal -= 60;	// 1 hour before work starts
			// The alarm moves to one hour before the next shift only when that moment is ahead and
			// less than a day away.
			if (jobTaskTimeTotal > gameTimeAbs && jobTaskTimeTotal - gameTimeAbs < 1440)
				timeTotal = Math.min(jobTaskTimeTotal, timeTotal);
		}
		AppEngine.ASSERT(timeTotal >= gameTimeAbs, "can't wake up in the past!");
		return timeTotal;
	}

	public void updateSkipWorking()
	{
		final int workTimeFinish = getCareerLevelHoursEnd(getSimCareer(0), getSimCareerLevel(0));
		final int gameTime = getGameTime();
		// Wraps past midnight: a shift ending at 60 seen at 1380 gives -1320, plus 1440, 120
		// minutes to skip.
		int timeInMinutes = workTimeFinish - gameTime;
		if (timeInMinutes < 0)
			timeInMinutes = timeInMinutes + 1440;

		AppEngine.ASSERT(workTimeFinish >= gameTime, "Can't knock-off *before* we go to work!");

		// Skipped minutes go through updateGameTime as milliseconds so time triggers fire for the
		// whole span.
		updateGameTime(timeInMinutes * 1000);

		// Fixed costs of a workday; the buff check leaves a motive unchanged while the named buff
		// is active.
		adjustMotiveLevelWithBuffCheck(1, -983040, 3);
		adjustMotiveLevelWithBuffCheck(3, -1310720, 8);
		adjustMotiveLevel(5, -1638400);
		// Motive 2 rises by 50.0 when below 35.0, otherwise falls by 15.0.
		final int addSocialisableNpc = (getMotiveLevel(2) < 2293760) ? 3276800 : -983040;
		adjustMotiveLevel(2, addSocialisableNpc);
		if (getSimCareer(0) != 0)
			adjustMotiveLevelWithBuffCheck(0, -1310720, 0);

		// Gives the player 2500 ms before motives, buffs, relationships and dreams tick again.
		delayAlerts();
	}

	public void updateSkipSleeping(int wakeupTime)		// total minutes
	{
		int totalTimeMinutes = getGameTimeAbs();
		AppEngine.ASSERT(wakeupTime >= totalTimeMinutes, "Can't wake up *before* we go to sleep!");

		// Sleeping restores motive 1 to full after the clamp and charges the other motives fixed
		// amounts.
		updateGameTime((wakeupTime - totalTimeMinutes) * 1000);

		adjustMotiveLevel(1, 6553600);
		adjustMotiveLevel(2, -655360);
		adjustMotiveLevelWithBuffCheck(0, -1310720, 0);
		adjustMotiveLevelWithBuffCheck(3, -983040, 8);

		delayAlerts();
	}


	// ITEM FUNCTIONS
	private void initInventory()
	{
		// Allocated once from the world's item count, then zeroed on every reset.
		if (m_inventory == null)
			m_inventory = new byte[m_engine.getSimWorld().getItemCount()];
		AppEngine.fillArray(m_inventory, 0);
	}

	public int getInventoryCount(int itemId)
	{
		return m_inventory[itemId];
	}

	public int getInventoryNthCount()
	{
		// Counts item kinds held, not total units.
		return m_inventory.length - AppEngine.countOf(0, m_inventory);
	}

	public int getInventoryNthItem(int n)
	{
		return AppEngine.indexOfNthElement(n, m_inventory, 0);
	}

	public void adjustInventory(int itemId, int amount)
	{
		final int maxInventory = m_engine.getSimWorld().getItemMaxInventory(itemId);
		// Only the item's maximum is enforced here; callers such as startRecipe check stock before
		// removing.
		m_inventory[itemId] = (byte)Math.min(maxInventory, (int)m_inventory[itemId] + amount);

		if (amount > 0)
		{
			// Gaining any item with flag 0x800 completes dream 34.
			if ((m_engine.getSimWorld().getItemFlags(itemId) & 0x800) != 0)
				dreamCompleteEvent(34);
		}
		
	}

	public void createPlantContextMenu(short[] menuString2, short[] menuActionIds, int actionId)
	{
		// Title is the action's string and every entry carries the same action id, so the caller
		// tells entries apart by position.
		final short descString = d_actionStringIds[actionId];
		AppEngine.menuClear(menuString2, descString);
		AppEngine.menuClear(menuActionIds, descString);

		final SimWorld simWorld = m_engine.getSimWorld();
		byte[] inventory = m_inventory;
		for (int ii = 0; ii < inventory.length; ii++)
		{
			// Lists only items in stock that have flag 0x40.
			if (inventory[ii] > 0 && (simWorld.getItemFlags(ii) & 0x40) != 0)
			{
				AppEngine.menuAppendItem(menuString2, simWorld.getItemDescString(ii));
				AppEngine.menuAppendItem(menuActionIds, actionId);
			}
		}

	}


	public void createCookContextMenu(short[] menuString2, short[] menuActionIds, int actionId)
	{
		final short descString = d_actionStringIds[actionId];
		AppEngine.menuClear(menuString2, descString);
		AppEngine.menuClear(menuActionIds, descString);

		final SimWorld simWorld = m_engine.getSimWorld();
		byte[] inventory = m_inventory;
		for (int ii = 0; ii < inventory.length; ii++)
		{
			// Lists only items in stock that have flag 0x800.
			if (inventory[ii] > 0 && (simWorld.getItemFlags(ii) & 0x800) != 0)
			{
				AppEngine.menuAppendItem(menuString2, simWorld.getItemDescString(ii));
				AppEngine.menuAppendItem(menuActionIds, actionId);
			}
		}

	}

	
	// CRAFTING FUNCTIONS
	public boolean startRecipe(int recipeId)
	{
		final SimWorld simWorld = m_engine.getSimWorld();
		// All-or-nothing: every ingredient is checked before any is used, so a missing one
		// consumes nothing.
		final int n = simWorld.getRecipeIngredientCount(recipeId);

		// check ingredients
		for (int ii = 0; ii < n; ii++)
		{
			if (getInventoryCount(simWorld.getRecipeIngredient(recipeId, ii)) < 1)
			{
				return false;
			}
		}
		// use up ingredients
		for (int ii = 0; ii < n; ii++)
		{
			adjustInventory(simWorld.getRecipeIngredient(recipeId, ii), -1);
		}
		
		// remember recipe
		m_activeRecipe = recipeId;

		return true;
	}

	public int getActiveRecipe()
	{
		return m_activeRecipe;
	}

	public boolean startFishing()
	{
		// Each of these checks hold of one specific inventory slot and consumes nothing.
		return getInventoryCount(2) > 0;
	}

	public boolean startSkiing()
	{
		return getInventoryCount(3) > 0;
	}

	public boolean startXmasLighting()
	{
		return getInventoryCount(4) > 0;
	}

	public boolean plantSnowMan()
	{
		return getInventoryCount(5) > 0;
	}

	public boolean plantReindeerSleigh()
	{
		return getInventoryCount(6) > 0;
	}

	public boolean startRepairing()
	{
		return getInventoryCount(1) > 0;
	}

	public boolean startCleaning()
	{
		return getInventoryCount(0) > 0;
	}


	// SKILL FUNCTIONS
	private void initSkills()
	{
		final int n = getSkillCount();
		// Allocated once, then every skill drops back to 0 on each reset.
		if (m_skillLevelsF == null)
			m_skillLevelsF = new int[n];
		AppEngine.fillArray(m_skillLevelsF, 0);
	}

	public int getSkillLevel(int skillId)
	{
		return m_skillLevelsF[skillId];
	}

	public int getSkillCount()
	{
		return d_skillDescStrings.length;
	}

	public int getSkillDesc(int skillId)
	{
		return d_skillDescStrings[skillId];
	}

	public int getSkillIcon1(int skillId)
	{
		return d_skillIconAnims[skillId][0];
	}

	public int getSkillIcon2(int skillId)
	{
		return d_skillIconAnims[skillId][1];
	}

	public int getSkillEventAnim(int skillId)
	{
		return d_skillIconAnims[skillId][2];
	}

	public int getSkillLevelDesc(int skillId)
	{
		return d_skillLevelDescStrings[skillId][getSkillRank(skillId)];
	}

	public int getSkillRank(int skillId)
	{
		// Integer part of the 16.16 level, 0 through 5.
		return m_skillLevelsF[skillId] / 65536;
	}

	public void increaseSkill(int skillId)
	{
		final int[] level = m_skillLevelsF;
		final int rank = getSkillRank(skillId);
		// Adds the current rank's rate but stops at the next rank boundary, so one call rises at
		// most one rank; 1.9 plus 0.5 lands on exactly 2.0, and rank 5 no longer grows.
		if (rank < 5)
		{
			level[skillId] += d_skillRates[skillId][rank];
			level[skillId] = Math.min(level[skillId], (rank + 1) * 65536);
		}
	}


	// CAREER FUNCTIONS
	private void initCareer()
	{
		// unemployed
		d_simCareers[0] = -1;
		// The player's career lives in row 0 of the loaded d_simCareers table, so resets and
		// accepted jobs write into that table.
		d_simCareerLevels[0] = 0;
		m_careerAcceptDay = -1;
		m_careerDaysWorked = 0;
		m_careerDaysMissed = 0;

		if (m_careerLevelsAttained == null)
			m_careerLevelsAttained = new byte[d_careerDescStrings.length];
		AppEngine.fillArray(m_careerLevelsAttained, 0);

		m_phoneCareer = -1;
		// Starts at the threshold so the first update with positive ms rolls a phone offer.
		m_phoneCareerTimer = 1440000;
	}

	private void updateCareer(int ms)
	{
		// tick down phone timer
		m_phoneCareerTimer += ms;
		if (m_phoneCareerTimer > 1440000)
		{
			m_phoneCareerTimer = 0;
			int n = d_careerDescStrings.length;
			if (!m_engine.isBonusUnlocked())
				n--;
			// Subtracting one lets the roll land on -1, no offer; without the bonus the range ends
			// one career earlier.
			m_phoneCareer = (byte)(m_engine.rand(0, n) - 1);
		}
	}

	public void careerAcceptJob(int newCareerId, int newLevel)
	{
		// Previous career and level decide the message text and box type below.
		final byte careerLast = d_simCareers[0];
		final byte levelLast = d_simCareerLevels[0];

		d_simCareers[0] = (byte)newCareerId;
		d_simCareerLevels[0] = (byte)newLevel;
		if (newCareerId != -1)
			m_careerLevelsAttained[newCareerId] = (byte)newLevel;
		m_careerDaysWorked = 0;
		m_careerDaysMissed = 0;

		if (newCareerId != -1)
		{
			// The accept day changes only when the career changes, so promotion or demotion keeps
			// the original day.
			if (careerLast != newCareerId)
				m_careerAcceptDay = (byte)getGameDay();
 
 			AppEngine engine = m_engine;
			SceneGame sceneGame = engine.getSceneGame();

			int text1;
			// 642 for a higher level in the same career, 644 for the same or a lower level, 641
			// for a new career.
			if (careerLast == newCareerId)
				text1 = newLevel > levelLast ? 642 : 644;
			else
				text1 = 641;

			final int nextGameDay = getGameDay(getNextJobStartTime(0, getGameTimeAbs()));
			int dayStringId;
			// String 667 replaces the weekday name when the next shift falls on tomorrow.
			if (getGameDay(getGameTimeAbs() + 1440) == nextGameDay)
				dayStringId = 667;
			else
				dayStringId = DAY_STRINGS[nextGameDay];
			SDKString day = engine.getString(dayStringId);
			
			SDKString arg2 = engine.clearStringBuffer();
			// The start time is appended after clearStringBuffer and before dynamicString uses
			// arg2.
			engine.appendTimeToBuffer24Hour(d_careerLevelHoursStarts[newCareerId][newLevel]);
			
			
			engine.dynamicString(-11, text1, day, arg2, engine.getString(engine.getSimWorld().getObjectStringId(d_careerRabbitHoles[newCareerId])));
					
			int boxType = 0;
			// Box type 4 for a rise in the same career, otherwise 3.
			if (careerLast == newCareerId && newLevel > levelLast)
				boxType = 4;
			else if (newCareerId != -1)
				boxType = 3;
			sceneGame.showMessageBox(-11, getCareerLevelDescString(newCareerId, newLevel), boxType);
		}
	}

	public int careerDayWorked()
	{
		int income = getCareerLevelIncome(getSimCareer(0), getSimCareerLevel(0));
		adjustMoney(income);

		m_careerDaysWorked++;
		// Worked days 2, 5, 8 and so on each forgive one missed day.
		if (m_careerDaysWorked % 3 == 2)
		{
			if (m_careerDaysMissed > 0)
				m_careerDaysMissed--;
		}

		return income;
	}

	public void careerDayMissed()
	{
		m_careerDaysMissed++;
		// Three missed days cost the job through careerAcceptJob(-1, 0).
		if (m_careerDaysMissed >= 3)
			careerAcceptJob(-1, 0);
	}

	public int getRequirementValue(int requirementType)
	{
		// Types 1 and 6 read skill 2, 4 reads skill 4, 5 reads skill 3, 2 counts days worked and 3
		// counts npcs in a state with flag 0x10; type 0 and unknown types return skill 0's rank.
		switch (requirementType)
		{
			case 0:
				break;
			case 1:
				return getSkillRank(2);
			case 2:
				return m_careerDaysWorked;
			case 3:
			{
				int count = 0;
				for (int ii = 1; ii < d_numSims; ii++)
				{
					if ((getRelStateFlags(m_currentRelStates[ii]) & 0x10) != 0)
						count++;
				}
				return count;
			}
			case 4:
				return getSkillRank(4);
			case 5:
				return getSkillRank(3);
			case 6:
				return getSkillRank(2);
			default:
				AppEngine.ASSERT(false, "invalid requirement");
				break;
		}
		
		return getSkillRank(0);
	}

	public int getRequimentName(int requirementType)
	{
		// Names for the same types used in getRequirementValue; type 0 and unknown types return
		// 493.
		switch (requirementType)
		{
			case 0:
				break;
			case 1:
				return 507;
			case 2:
				return 715;
			case 3:
				return 714;
			case 4:
				return 521;
			case 5:
				return 514;
			case 6:
				return 507;
			default:
				AppEngine.ASSERT(false, "invalid requirement");
				break;
		}
			
		return 493;
	}

	public boolean careerRequirementsMet(int nextCareer, int nextLevel)
	{
		// Both requirement slots must be met and the boss's relationship state must lack flag 2.
		byte[] reqs = d_careerLevelRequirements[nextCareer][nextLevel];

		// first requirements:
		int reqType = reqs[0];
		int reqAmt = reqs[1];
		if (reqType != -1)
		{
			if (getRequirementValue(reqType) < reqAmt)
				return false;
		}

		// second requirements:
		reqType = reqs[2];
		reqAmt = reqs[3];
		if (reqType != -1)
		{
			if (getRequirementValue(reqType) < reqAmt)
				return false;
		}
		
		// not if relationship with the boss forbids it
		int npc = getCareerBoss(nextCareer);
		if ((getRelStateFlags(m_currentRelStates[npc]) & 2) != 0)
			return false;

		return true;
	}

	public boolean careerAutoPromotionDue()
	{
		int career = getSimCareer(0);
		int level = getSimCareerLevel(0);
		if (level < getCareerLevelCount(career) - 1 && careerRequirementsMet(career, level + 1))
		{
			// Promotion falls due after 10 days at the current level, because careerAcceptJob
			// resets the worked count.
			if (m_careerDaysWorked >= 10)
				return true;
		}
		return false;
	}
	
	public int getJobSearchCareerFromObject(MapObject mapObject)
	{
		int jobSearchCareer = -1;
		
		final int playerCareer = d_simCareers[0];
		// A null object or type 77 asks about the phone offer, else the object's type is looked up
		// as a workplace, -1 if none.
		if (mapObject == null || mapObject.getType() == 77)
		{
			// only offered between 450 and 1110
			final int gameTime = getGameTime();
			// 450 to 1110 minutes is 07:30 to 18:30, and a phone offer of the player's own career
			// is hidden.
			if (gameTime >= 450 && gameTime <= 1110)
			{
				if (m_phoneCareer != playerCareer)
					jobSearchCareer = m_phoneCareer;
			}
		}
		else
		{
			jobSearchCareer = AppEngine.indexOf(mapObject.getType(), d_careerRabbitHoles);	
		}

		return jobSearchCareer;
	}

	public int getJobSearchLevel(int jobSearchCareer)
	{
		if (jobSearchCareer == -1)
			return 0;

		// Offers one level below the highest reached, never below 0.
		return Math.max(((int)(m_careerLevelsAttained[jobSearchCareer]) - 1), 0);
	}

	public boolean isTimeInRange(int gameTime, int shiftStart, int shiftEnd)		// minutes since midnight
	{
		// normalise start and end times
		shiftStart = (shiftStart + 1440) % 1440;		
		shiftEnd = (shiftEnd + 1440) % 1440;
		if (shiftStart < shiftEnd)
			return gameTime >= shiftStart && gameTime <= shiftEnd;
		else	// overnight range
			return gameTime >= shiftStart || gameTime <= shiftEnd;
	}
	
	public int getTimeFlags(int actor)
	{
		return getTimeFlags(actor, getGameTimeAbs());
	}

	public int getTimeFlags(int actor, int gameTimeAbs)
	{
		// Bits: 1 getting ready, 2 up to an hour late, 4 at work, 8 free, 0x10 inside the sleeping
		// window; exactly one of 1, 2, 4 or 8 is set.
		int timeFlags = 0;
		final int gameDay = getGameDay(gameTimeAbs);
		final int gameTime = getGameTime(gameTimeAbs);

		// sleeping range
		int range = 600;
		// Without a job the window is the 600 minutes before the desired wakeup, 1320 to 480 by
		// default.
		int rangeStart = getDesiredWakeupTime(actor) - range;
		int rangeEnd = rangeStart + range;

		int career = d_simCareers[actor];
		if (career == -1)
		{
			// no job, always free
			timeFlags |= 8;
		}
		else
		{
			int careerLevel = d_simCareerLevels[actor];
			short jobStart = d_careerLevelHoursStarts[career][careerLevel];

			if (actor == 0 && gameDay == m_careerAcceptDay)	// the day the job was accepted
			{
				timeFlags |= 8;
			}
			else
			{
				// Side effect: once the accept day has passed, the stored day is cleared for the
				// player.
				if (actor == 0)
					m_careerAcceptDay = -1;

				// does this level of this career actually work today?
				final int dayFlag = DAY_FLAGS[gameDay];
				if ((d_careerLevelFlags[career][careerLevel] & dayFlag) == 0)
				{
					timeFlags |= 8;
				}
				else
				{
					int jobEnd = d_careerLevelHoursEnds[career][careerLevel];
					// With a start of 540, before 510 is free, 510 to 539 sets 1, 540 to 599 sets
					// 2, then 4 until the shift end.
					if (gameTime < jobStart - 30)
					{
						// too early
						timeFlags |= 8;
					}
					else if (gameTime < jobStart)
					{
						// get ready
						timeFlags |= 1;
					}
					else if (gameTime < jobStart + 60)
					{
						// up to one hour late
						timeFlags |= 2;
					}
					else if (gameTime < jobEnd)
					{
						// normal work
						timeFlags |= 4;
					}
					else
					{
						// finished
						timeFlags |= 8;
					}
				}
			}
			// sleeping range before work
			rangeStart = jobStart - 11 * 60;
			rangeEnd = jobStart - 1 * 60;
		}

		if (isTimeInRange(gameTime, rangeStart, rangeEnd))
			timeFlags |= 0x10;

		return timeFlags;
	}

	public int getNextJobStartTime(int actor, int gameTime)		// minutes
	{
		final int career = getSimCareer(actor);
		AppEngine.ASSERT(career != -1, "Can't get the start time for a slacker");
		final int careerLevel = getSimCareerLevel(actor);
		final int daysFlag = getCareerLevelFlags(career, careerLevel);
		final int hoursStart = getCareerLevelHoursStart(career, careerLevel);
		final int minutes = getGameTime(gameTime);
		final int baseDay = getGameDay(gameTime);
		int dayGap = baseDay;
		// Checks today and the next six weekdays; today counts only before the start time, and the
		// player skips the accept day.
		for (int ii = 0; ii < 7; ii++)
		{
			dayGap = (baseDay + ii) % 7;
			if ((daysFlag & DAY_FLAGS[dayGap]) != 0 && (actor != 0 || dayGap != m_careerAcceptDay) && (dayGap != baseDay || minutes < hoursStart))
				break;
		}

		// today's start time plus the number of days until the next working day
		int jobStartMinutes = getGameMidnight(getGameTimeAbs()) + hoursStart; 
		if (dayGap != baseDay)
			jobStartMinutes += ((dayGap - baseDay + 7) % 7) * 1440;

		return jobStartMinutes;
	}
	
	private boolean isPlaceForWork(MapObject mapObject, int actor)
	{
		int career = d_simCareers[actor];
		if (career == -1)
			return false;
		
        if (mapObject != null)
        {
			int workType = getCareerRabbitHole(career);
			// Only the workplace object type of the actor's career counts; the unemployed have
			// none.
			return mapObject.getType() == workType;
        }
		return false;
	}

	public boolean isTimeForWork(MapObject mapObject, int actor)
	{
		// A null object skips the place check, leaving only the time test.
		if (mapObject != null && !isPlaceForWork(mapObject, actor))
			return false;

		// coming to work or working late
		return (getTimeFlags(actor) & 3) != 0;
	}

	public int getCareerLevelCount(int career)
	{
		return d_careerLevelDescStrings[career].length;
	}

	public int getCareerDescString(int career)
	{
		// -1 maps to string 674 so unemployment has a name.
		if (career == -1)
			return 674;
		return d_careerDescStrings[career];
	}

	public int getCareerStreamer(int career)
	{
		return d_careerStreamers[career];
	}

	public int getCareerRabbitHole(int career)
	{
		return d_careerRabbitHoles[career];
	}

	public int getCareerBoss(int career)
	{
		return d_careerBosses[career];
	}

	public int getCareerDeathString()
	{
		int career = d_simCareers[0];
		// Picks either string for the player's current career with equal odds.
		int rand = m_engine.randPercent();
		if (rand < 50)
			return d_careerFreakDeath1s[career];
		return d_careerFreakDeath2s[career];
	}

	public int getCareerFailString(int career)
	{
		return d_careerRaiseFail[career];
	}

	public int getCareerLevelDescString(int career, int level)
	{
		return d_careerLevelDescStrings[career][level];
	}

	public int getCareerLevelIncome(int career, int level)
	{
		return d_careerLevelIncomes[career][level];
	}

	public int getCareerLevelFlags(int career, int level)
	{
		return d_careerLevelFlags[career][level];
	}

	public int getCareerLevelHoursStart(int career, int level)
	{
		return d_careerLevelHoursStarts[career][level];
	}

	public int getCareerLevelHoursEnd(int career, int level)
	{
		return d_careerLevelHoursEnds[career][level];
	}

	public byte[] getCareerLevelRequirements(int career, int level)
	{
		return d_careerLevelRequirements[career][level];
	}


	// PERSONA FUNCTIONS
	public int getPersona()
	{
		return m_persona;
	}

	public void setPersona(int persona)
	{
		m_persona = (byte)persona;
	}

	public int getPersonaCount()
	{
		return d_personaDescStrings.length;
	}

	public short getPersonaDescString(int persona)
	{
		// Persona 1 takes string 541 when the player's first attribute is 1.
		if (persona == 1 && getSimAttribute(0, 0) == 1)
			return 541;		// alternative name depending on the player's first attribute
		return d_personaDescStrings[persona];
	}
	
	public short getPersonaLongDescString(int persona)
	{
		return d_personaLongDescStrings[persona];
	}

	public int getPersonaIcon()
	{
		return d_personaIcons[m_persona];
	}

	public int getPersonaFlags()
	{
		return d_personaFlags[m_persona];
	}

	public int getPersonaNthGoalCount()
	{
		// Counts dreams whose flags share a bit with the persona's flags.
		return AppEngine.countOfFlags(getPersonaFlags(), d_dreamFlags);
	}

	public int getPersonaNthGoalItem(int n)
	{
		return AppEngine.indexOfNthElementFlags(n, d_dreamFlags, getPersonaFlags());
	}

	private int getPersonaActionFlags()
	{
		// Each persona maps to one bit inside 0x3f000000; persona 5 keeps 0x1000000, and both
		// menus show persona actions only on a match.
		int flag = 0x1000000;
		
		switch (m_persona)
		{
			case 0: flag = 0x20000000; break;
			case 1: flag = 0x8000000; break;
			case 2: flag = 0x10000000; break;
			case 3: flag = 0x2000000; break;
			case 4: flag = 0x4000000; break;
			case 5: break;
			default: 
				AppEngine.ASSERT(false, "invalid persona");
				break;
		}
				
		return flag;
	}

	public boolean showPersonaComplete()
	{
		// Returns true only once, marking achievement 2 after bit 1 has been set.
		if (getAchievements(1) && !getAchievements(2))
		{
			setAchievements(2);
			return true;		
		}
		return false;
	}


	// DREAM FUNCTIONS
	private void initDreams()
	{
		// clear dream
		m_dream = -1;
		// Random start index for the dream walk in dreamNew.
		m_dreamLGCSeed = (short)m_engine.rand(0, d_dreamFlags.length - 1);
		// Starting at 115000 lets the first dream appear about 5 seconds in, once the timer passes
		// 120000.
		m_dreamTimer = 115000;
 
		// The three arrays are allocated together once and reused on later resets.
		if (m_promises == null)
		{
			m_promises = new byte[4];
			m_timeRanges = new int[d_timeRangeDreams.length];
			m_woohooTimes = new int[10];
		}
		AppEngine.fillArray(m_promises, -1);
		m_personaGoalsCompleted = 0;
		m_achievements = 0;
		// Every time-range slot is stamped with the current game minute, so none can complete for
		// three days.
		AppEngine.fillArray(m_timeRanges, getGameTimeAbs());
		m_dreamFishCount = 0;
		m_dreamHarvestCount = 0;
		AppEngine.fillArray(m_woohooTimes, -1);
		m_quickLinkFlags = 0;
	}

	public boolean getAchievements(int achievement)
	{
		return (m_achievements & achievement) != 0;
	}
	
	public void setAchievements(int achievement)
	{
		m_achievements |= achievement;
	}

	private void updateDreams(int ms)
	{
		m_dreamTimer += ms;
		// An offered dream expires after 240000 ms unaccepted; with none shown, a new one comes
		// after 120000 ms.
		if (m_dream != -1)
		{
			if (m_dreamTimer > 240000)
			{
				SceneGame sceneGame = m_engine.getSceneGame();
				sceneGame.showExpiredDream(m_dream);
				m_dream = -1;
				m_dreamTimer = 0;
			}
		}
		else
		{
			if (m_dreamTimer > 120000)
			{
				m_dream = (byte)dreamNew();
				m_dreamTimer = 0;
				m_engine.getSceneGame().showNewDream();
			}
		}

		final int gameTimeAbsolute = getGameTimeAbs();
		for (int ii = 0; ii < m_timeRanges.length; ii++)
		{
			final int gameTimeOld = m_timeRanges[ii];
			// Slots held at -1 by a buff wait; otherwise more than 4320 minutes completes the
			// slot's dream and restamps it.
			if (gameTimeOld != -1 && gameTimeAbsolute - gameTimeOld > 4320)
			{
				m_timeRanges[ii] = gameTimeAbsolute;
				dreamCompleteEvent(d_timeRangeDreams[ii]);
			}
		}
	}

	private static final void DEBUG_NEWDREAM(String text) {
	}

	private int dreamNew()
	{
		// flags of existing promises
		int overwriteGoalFlag1 = 0;
		int overwriteGoalFlag2 = 0;
		int overwriteGoalFlag3 = 0;
		for (int ii = 0; ii < 4; ii++)
		{
			final byte goal = m_promises[ii];
			if (goal != -1)
			{
				final short dreamFlag = d_dreamFlags[goal];
				if ((dreamFlag & 1) != 0)
					overwriteGoalFlag1++;
				if ((dreamFlag & 2) != 0)
					overwriteGoalFlag2++;
				if ((dreamFlag & 4) != 0)
					overwriteGoalFlag3++;
			}
		}

		// pseudo random walk over the dreams list
		final int n = d_dreamFlags.length;
		// The walk yields values below 257, so the list may hold at most 257 dreams.
		AppEngine.ASSERT(n <= 257, "LGC isn't big enough for dreams list");
		int result = -1;
		int seed = m_dreamLGCSeed;
		// Tries up to n candidates; each step computes (1543 * seed + 3571) mod 257 and repeats
		// until the value is below n; from seed 0 the first value is 3571 mod 257 = 230.
		for (int iterations = 0; iterations < n; iterations++)
		{
			do
			{
				seed = (1543 * seed + 3571) % 257;
			}
			while (seed >= n);
			final int candidate = seed;

			if (getDreamSlot(candidate) != -1)
			{
				DEBUG_NEWDREAM("already active");
			}
			else if ((d_dreamFlags[candidate] & 8) != 0)
			{
				DEBUG_NEWDREAM("persona dream");
			}
			else if (!dreamSuitable(candidate))
			{
				DEBUG_NEWDREAM("unsuitable");
			}
			else
			{
				// completed dreams are only sometimes asked again
				if (!m_engine.isGoalCompleted(candidate) || m_engine.randPercent() >= 70)
				{
					DEBUG_NEWDREAM("   accepted");
					result = candidate;
					// Storing the winner as the seed makes the next walk start from it.
					m_dreamLGCSeed = (short)candidate;
					break;
				}
				DEBUG_NEWDREAM("already completed");
			}
		}

		// reset dream progress
		switch (result)
		{
			case 51:
			{
				m_dreamFishCount = 0;
			}	break;
			case 52:
			{
				m_dreamHarvestCount = 0;
			}	break;
			case 59:
			{
				clearAllRelStateFlags(512 | 1024);
			}	break;
			default:
				break;
		}
		// reset time range dreams
		int rangeDreamIndex = AppEngine.indexOf(result, d_timeRangeDreams);
		// A freshly offered time-range dream restarts its three-day wait unless its buff holds the
		// slot.
		if (rangeDreamIndex != -1 && m_timeRanges[rangeDreamIndex] != -1)
			m_timeRanges[rangeDreamIndex] = getGameTimeAbs();

		AppEngine.ASSERT(result != -1, "couldn't find a new dream");
		// Reached even when no candidate passed; result is then -1 after the assert.
		m_engine.setGoalDiscovered(result);

		return result;
	}

    public void dreamToPromise()
    {
	    final int slot = getDreamSlot(-1);
        // Needs an empty promise slot and a current dream; the dream moves into the slot and the
        // dream timer restarts.
        if (slot != -1 && m_dream != -1)
	    {
            m_promises[slot] = m_dream;
    	    m_dream = -1;
        	m_dreamTimer = 0;
            m_engine.getSceneGame().showNewPromise(slot);
        }
    }

    public boolean isDreamToPromisePossible()
    {
        return AppEngine.indexOf(-1, m_promises) != -1; 
    }

	private boolean dreamSuitable(int dreamIndex)
	{
		final SimWorld simWorld = m_engine.getSimWorld();
		// Returns false for goals already reached or owned; unlisted dreams are always suitable.
		switch (dreamIndex)
		{
			case 0:
				return !getAchievements(4);
			case 1:
				return !getAchievements(64);
			case 2:
				return !getAchievements(8);
			case 3:
				return getInventoryCount(2) == 0;
			case 4:
				return getInventoryCount(3) == 0;
			case 5:
				return getInventoryCount(7) == 0;
			case 6:
				return getInventoryCount(1) == 0;
			case 7:
				return !simWorld.playerOwnsParentType(19);
			case 8:
				return !simWorld.playerOwnsParentType(3);
			case 9:
				return getSkillRank(0) < 5;
			case 12:
				return getSkillRank(2) < 5; 
			case 13:
				return getSkillRank(5) < 5; 
			case 15:
				return getInventoryCount(36) == 0;
			case 16:
				return getSkillRank(1) < 5;
			case 17:
				return getSkillRank(3) < 5;
			case 18:
			case 57:
				AppEngine.ASSERT(true, "stranger should be 0");
				AppEngine.ASSERT(m_currentRelStates[0] == 0, "player rel state should be stranger"); 
				// More than one zero means at least one npc besides the player is still a
				// stranger.
				return AppEngine.countOf(0, m_currentRelStates) > 1;	// other sims
			case 19:
			case 20:
			case 21:
			{
				// Dream 19 checks flag 16, 20 flag 4 and 21 flag 8; true while some npc's state
				// lacks it.
				final int relStateBit = (dreamIndex == 19) ? 16 : ((dreamIndex == 20) ? 4 : 8);
				for (int ii = 1; ii < d_numSims; ii++)
				{
					if ((getRelStateFlags(m_currentRelStates[ii]) & relStateBit) == 0)
						return true;
				}
				return false;
			}
			case 27:
				return getSimCareer(0) == -1;
			case 34:
			{
				// Suitable while some cookable item, flag 0x800, is not in stock.
				for (int itemIndex = 0; itemIndex < m_inventory.length; itemIndex++)
				{
					if (m_inventory[itemIndex] == 0 && (simWorld.getItemFlags(itemIndex) & 0x800) != 0)
						return true;
				}
				return false;
			}
			case 48:
				return simWorld.playerOwnsParentType(9) && 
						!simWorld.playerOwnsObject(43) &&
						!simWorld.playerOwnsObject(44) &&
						!simWorld.playerOwnsObject(45);
			case 49:
				return simWorld.playerOwnsParentType(22) && 
						!simWorld.playerOwnsObject(96) &&
						!simWorld.playerOwnsObject(97) &&
						!simWorld.playerOwnsObject(98);
			case 50:
				// Offered only while money is under 500.
				return m_money < 500;
			case 61:
			case 62:
				// Only for a job that has a higher level.
				return getSimCareer(0) != -1 && getSimCareerLevel(0) < getCareerLevelCount(getSimCareer(0)) - 1;
			default:
				return true;
		}
	}

	public int getDreamSlot(int dreamId)
	{
		return AppEngine.indexOf(dreamId, m_promises);
	}

	public int getDream()
	{
		return m_dream;
	}

	public int getPromise(int index)
	{
		return m_promises[index];
	}

	public int getDreamDescString(int dreamIndex)
	{
		if (dreamIndex >= 0 && dreamIndex < d_dreamDescStrings.length)
			return d_dreamDescStrings[dreamIndex];
		return 555;
	}

	public int getTaskCount()
	{
		return d_dreamDescStrings.length;
	}

	public int getTaskFlags(int index)
	{
		return d_dreamFlags[index];
	}

	public void dreamCompleteEvent(int dreamId)
	{
		AppEngine engine = m_engine;
		SceneGame sceneGame = engine.getSceneGame();
		
		boolean goalCompleted = false;

		// remove first instance of that goal
		int slot = getDreamSlot(dreamId);
		if (slot != -1)
		{
			goalCompleted = true;
			m_promises[slot] = -1;
		}
		else
		{
			if (m_dream == dreamId)
			{
				goalCompleted = true;
				m_dream = -1;
				m_dreamTimer = 0;
			}
		}

		int achievementComplete = 0;
		// Dreams 0, 1 and 2 set achievements 4, 0x40 and 8, which dreamSuitable reads to stop
		// offering them.
		switch (dreamId)
		{
			case 0:
				achievementComplete |= 4;			
				break;
			case 1:
				achievementComplete |= 0x40;			
				break;
			case 2:
				achievementComplete |= 8;			
				break;
			default:
				break;
		}
		setAchievements(achievementComplete);

		int personaGoalsCount = 0;
		int personaGoalsCompleted = 0;
		int n = getTaskCount();
		int currentPersonaFlags = getPersonaFlags();
		for (int ii = 0; ii < n; ii++)
		{
			if ((getTaskFlags(ii) & currentPersonaFlags) != 0)
			{
				// persona dream
				final int currentGoalBit = 0x1 << personaGoalsCount;
				if (dreamId == ii && (m_personaGoalsCompleted & currentGoalBit) == 0)
				{
					m_personaGoalsCompleted |= currentGoalBit;	// progress
					goalCompleted = true;
				}
				if ((m_personaGoalsCompleted & currentGoalBit) != 0)
					personaGoalsCompleted++;
				personaGoalsCount++;
			}
		}

		if (goalCompleted)
		{
			engine.setGoalCompleted(dreamId);
			sceneGame.showGoalCompleted(dreamId, slot);
		}

		// With no persona dreams both counts are 0, so achievement 1 is set as well.
		if (personaGoalsCompleted == personaGoalsCount)
			setAchievements(1);

		if (!engine.isBonusUnlocked())
		{
			int n2 = d_dreamDescStrings.length;
			// The bonus unlocks when completed goals equal the total number of dreams.
			if (engine.getNumGoalsComplete() == n2)
				sceneGame.unlockBonus();
		}

		// special cases
		switch (dreamId)
		{
			case 29:
				// Each dream 29 event counts toward dream 51, completed by the recursive call from
				// the 15th on.
				m_dreamFishCount++;
				if (m_dreamFishCount >= 15)
					dreamCompleteEvent(51);
				break;
			default:
				break;
		}
	}

	public void registerBuyFurninture(int objectId)
	{
		final SimWorld simWorld = m_engine.getSimWorld();
		final int category = simWorld.getObjectParent(objectId);
		// Category 3, 9, 19, 22 and 23 purchases complete their dreams, with objects 41 and 95
		// left out and only 93 counting in 23.
		if (category == 3)
			dreamCompleteEvent(8);
		else if (category == 9)
		{
			if (objectId != 41)
				dreamCompleteEvent(48);
		}
		else if (category == 19)
			dreamCompleteEvent(7);
		else if (category == 22)
		{
			if (objectId != 95)
				dreamCompleteEvent(49);
		}
		else if (category == 23)
		{
			if (objectId == 93)
				dreamCompleteEvent(14);

		}
		if (simWorld.gotBestFurniture())
			dreamCompleteEvent(71);
		// Any purchase completes dream 28.
		dreamCompleteEvent(28);
	}

    public void registerBuyItem(int itemId)
    {
		dreamCompleteEvent(28);

		switch (itemId)
		{
			case 2: dreamCompleteEvent(3);	break;
			case 3: dreamCompleteEvent(4);	break;
			case 7: dreamCompleteEvent(5); break;
			case 1: dreamCompleteEvent(6); break;
			case 36: dreamCompleteEvent(15); break;
		}
    }
    
	public void registerHarvest(int plantsHarvested)
	{
		m_dreamHarvestCount += plantsHarvested;
		// More than 30 harvested plants since dream 52 was last offered completes it.
		if (m_dreamHarvestCount > 30)
			dreamCompleteEvent(52);
	}

	public boolean registerWooHoo()
	{
		// time out
		int[] woohooArray = m_woohooTimes;
		final int gameTimeAbs = getGameTimeAbs();

		int orgasmCount = 0;
		int freeSlot = -1;
		// Expires stamps older than a day, stores now in the first free slot and counts every
		// filled slot including the new one.
		for (int ii = 0; ii < 10; ii++)
		{
			int time = woohooArray[ii];
			if (gameTimeAbs - time > 1440)
			{
				woohooArray[ii] = -1;
				time = -1;
			}

			if (time == -1 && freeSlot == -1)
			{
				freeSlot = ii;
				woohooArray[ii] = gameTimeAbs;
				time = gameTimeAbs;
			}
			
			if (time != -1)
				orgasmCount++;
		}

		// Returns true with nothing completed once ten events fall within the last day, including
		// the call that fills the tenth slot; eight or more completes dream 68.
		if (freeSlot != -1 && orgasmCount < 10)
		{
			if (orgasmCount >= 8)
				dreamCompleteEvent(68);
			dreamCompleteEvent(60);
			return false;		
		}
		return true;
	}

	public boolean isPersonaGoalsCompleted(int goalIndex)
	{
		return (m_personaGoalsCompleted & (0x1 << goalIndex)) != 0; 
	}


	// QUICK LINK FUNCTIONS
	public boolean isQuickLinkVisited(int type)
	{
		// Each quick-link index owns one bit of m_quickLinkFlags; types without an index report
		// false and are never stored.
		final int index = m_engine.getSimWorld().getObjectQuickLinkIndex(type);
		if (index != -1)
			return (m_quickLinkFlags & (0x1 << index)) != 0; 
		return false;
	}

	public void setQuickLinkVisited(int type)
	{
		final int index = m_engine.getSimWorld().getObjectQuickLinkIndex(type);
		if (index != -1)
			m_quickLinkFlags |= (0x1 << index); 
	}


	// MOTIVE FUNCTIONS
	public int getMotiveCount()
	{
		return d_motiveCount;
	}

	public short getMotiveDescString(int motive)
	{
		return d_motiveDescStrings[motive];
	}

 	public short getMotiveHighAnim(int motive)
	{
		return d_motiveAnimHighs[motive];
	}

 	public short getMotiveLowAnim(int motive)
	{
		return d_motiveAnimLows[motive];
	}

	public int getMotiveLevel(int motive)
	{
		return m_motiveLevelsF[motive];
	}


	private void initMotives()
	{
		// add motives
		if (m_motiveLevelsF == null)
		{
			// Allocated once on the first reset; later resets copy start levels and rates into the
			// same arrays.
			m_motiveLevelsF = new int[d_motiveCount];
			m_motiveDecaysF = new int[d_motiveCount];
            m_motiveDecayAdjustsF = new int[d_motiveCount];
            m_motiveDecayFactorsF = new int[d_motiveCount]; 
		}
		System.arraycopy(d_motiveStartLevel, 0, m_motiveLevelsF, 0, d_motiveCount);
		System.arraycopy(d_motiveDecayRate, 0, m_motiveDecaysF, 0, d_motiveCount);
		AppEngine.fillArray(m_motiveDecayAdjustsF, 0);
		// 65536 is a factor of 1.0, so decay runs at the loaded rate until a buff changes it.
		AppEngine.fillArray(m_motiveDecayFactorsF, 65536);
		m_motiveTimer = 0;
	}

	private void updateMotives(int ms)
	{
		// tick down motives
		m_motiveTimer += ms;
		// Ticks every 500 ms and removes only 500 from the timer, so a long frame applies one tick
		// and leaves the rest queued.
		if (m_motiveTimer > 500)
		{
			m_motiveTimer -= 500;
			final int[] amounts = m_motiveDecaysF;
			final int[] motiveDecayFactorsF = m_motiveDecayFactorsF;
			final int[] motiveDecayAdjustsF = m_motiveDecayAdjustsF;			
			for (int ii = 0; ii < d_motiveCount; ii++)
				adjustMotiveLevel(ii, (MathExt.Fmul(motiveDecayFactorsF[ii], amounts[ii]) + motiveDecayAdjustsF[ii]) >> 1);
		}
	}

	public void adjustMotiveLevel(int ii, int amount)
	{
		final int[] level = m_motiveLevelsF;
		level[ii] += amount;
		// Every result is clamped into 0 to 100.0.
		level[ii] = MathExt.clip(level[ii], 0, 6553600);
	}

	private void adjustMotiveLevelWithBuffCheck(int ii, int amount, int buffId)
	{
		if (buffGetActiveSlot(buffId) == -1)
			adjustMotiveLevel(ii, amount);	
	}

	public void setMotiveAdjust(int ii, int amount)
	{
		m_motiveDecayAdjustsF[ii] = amount;
	}

	public int getPlayerNeedFlags()
	{
		int needFlags = 0;
		final int[] motiveLevelsF = m_motiveLevelsF;
		final short[] motiveTriggersNeeds = d_motiveTriggersNeeds;
		final int[] motiveTriggersNeedLevels = d_motiveTriggersNeedLevels;
		for (int ii = 0; ii < motiveLevelsF.length; ii++)
		{
			// A motive strictly below its threshold adds its need bits; several motives can set
			// the same bit.
			if (motiveLevelsF[ii] < motiveTriggersNeedLevels[ii])
				needFlags |= motiveTriggersNeeds[ii];
		}
		return needFlags;
	}


	// BUFF FUNCTIONS
	private void initBuffs()
	{
		if (m_buffsActive == null)
		{
			// Six slots, allocated once, all emptied on reset.
			m_buffsActive = new short[6];
			m_buffTimers = new int[6];
		}

		AppEngine.fillArray(m_buffsActive, -1);
		AppEngine.fillArray(m_buffTimers, 0);
	}

	private void updateBuffs(int ms)
	{
	    AppEngine engine = m_engine;
		final short[] buffsActive = m_buffsActive;
		final int[] buffTimers = m_buffTimers;
		final byte[] flags = d_buffFlags;
		final int[] timeouts = d_buffTimeouts;
		final byte[] timeoutChains = d_buffTimeoutChains;

		for (int slotIndex = 0; slotIndex < 6; slotIndex++)
		{
			final short buf = buffsActive[slotIndex];
			if (buf == -1)
				continue;

			// remove buffs whose trigger no longer exists
			if ((flags[buf] & 2) == 0 && !buffTriggerConditionsExist(buf))
			{
				removeActiveBuff(buf);
				continue;
			}

			// Timeouts are stored in seconds.
			final int timeout = timeouts[buf] * 1000;
			buffTimers[slotIndex] += ms;
			if (buffTimers[slotIndex] > timeout)
			{
				// The timer is held at the timeout so an expired buff stays expired on later
				// frames.
				buffTimers[slotIndex] = timeout;
				if (timeoutChains[buf] != -1)
				{
					// A chained buff takes over the same slot with a fresh timer.
					setBuff(slotIndex, timeoutChains[buf]);
				}
				else if (!buffTriggerConditionsExist(buf))
				{
					removeActiveBuff(buf);
				}
				else
				{
					// Buffs 2, 5 and 10 act when they expire with their trigger still present;
					// each path changes the buff slots and returns to avoid stale loop data.
					switch (buf)
					{
						case 2:
						{
							engine.dynamicString(-11, 809, engine.getSimName());
							engine.getSceneGame().killPlayer(-11);
							delayAlerts();
							return;		// loop invalidated
						}
						case 5:
						{
							engine.getSceneGame().passOut();
							delayAlerts();
							// After passing out, buff 5 is replaced by buff 4 in the same slot.
							setBuff(slotIndex, 4);
							return;		// loop invalidated
						}
						case 10:
						{
							// Buff 10 raises motive 2 by 50.0, ends, and queues sim action 4 on
							// the player outside map mode.
							adjustMotiveLevel(2, 3276800);
							removeActiveBuff(buf);

							SceneGame sceneGame = engine.getSceneGame();
							
							if (!sceneGame.isMapMode())
							{
								MapObjectSim playerSim = sceneGame.getPlayerSim();
								if (!playerSim.isReady())
									playerSim.interrupt();
								playerSim.queueSimAction(4, null, 0, 0);
							}
							
							delayAlerts();
							return;		// loop invalidated
						}
						default:
							break;
					}
				}
			}
		}

		// apply new buffs from triggers
		final int buffCount = d_buffCount;
		for (int buf = 0; buf < buffCount; buf++)
		{
			// Buffs with flag 8 only arrive through chains, never from this scan.
			if ((flags[buf] & 8) != 0)
				continue;
			if (!buffTriggerConditionsExist(buf))
				continue;

			int bufTrigger = buf;
			// Buff 3 is started as buff 6 while the player is in phase 52 or buff 6 is already
			// active.
			if (buf == 3 && (engine.getSceneGame().getPlayerSim().getSimPhase() == 52 
				|| buffGetActiveSlot(6) != -1))
				bufTrigger = 6;
			// Only one new buff starts per update; an active buff 6 whose trigger fires again
			// restarts its timer.
			int slotIndex = buffGetActiveSlot(bufTrigger);
			if (slotIndex == -1)
			{
				addActiveBuff(bufTrigger);
				delayAlerts();
				return;		// loop invalidated
			}
			else if (bufTrigger == 6)
				buffTimers[slotIndex] = 0;
		}
	}

	private void applyBuffsToMood()
	{
		final int[] moodLevelsF = m_moodLevelsF;
		// Moods are rebuilt from zero each time, summing every active buff's whole-number amounts
		// shifted to 16.16.
		AppEngine.fillArray(moodLevelsF, 0);
		for (int slotIndex = 0; slotIndex < 6; slotIndex++)
		{
			final short activeBuffId = m_buffsActive[slotIndex];
			if (activeBuffId == -1)
				continue;

			final byte[] moodFlags = d_buffEffectMood[activeBuffId];
			final byte[] moodAmounts = d_buffEffectMoodAmount[activeBuffId];
			final int count = moodFlags.length;
			for (int jj = 0; jj < count; jj++)
			{
				final int moodIndex = moodFlags[jj];
				moodLevelsF[moodIndex] += moodAmounts[jj] << 16;
			}
		}

		// trim to range
		for (int ii = 0; ii < 2; ii++)
			moodLevelsF[ii] = MathExt.clip(moodLevelsF[ii], -6553600, 6553600);

		updateMood();
	}

	private void setBuff(int slotIndex, int newActiveBuffId)
	{
		// Central slot change: every add, removal and chain passes here, so animations, decay
		// factors and mood stay in step.
		final short prevActiveBuffId = m_buffsActive[slotIndex];
		m_buffsActive[slotIndex] = (short)newActiveBuffId;
		m_buffTimers[slotIndex] = 0;

		// update anims
	    MapObjectSim playerSim = m_engine.getSceneGame().getPlayerSim();
		playerSim.endBuff(prevActiveBuffId);
		playerSim.startBuff(newActiveBuffId);

		// update motives
		final byte[][] motives = d_buffEffectMotive;
		final int[][] motiveFactors = d_buffEffectMotiveFactors;
		final int[] motiveDecayFactorsF = m_motiveDecayFactorsF;
		if (prevActiveBuffId != -1)
		{
			for (int ii = 0; ii < motives[prevActiveBuffId].length; ii++)
				motiveDecayFactorsF[motives[prevActiveBuffId][ii]] += motiveFactors[prevActiveBuffId][ii];
		}
		if (newActiveBuffId != -1)
		{
			for (int ii = 0; ii < motives[newActiveBuffId].length; ii++)
				motiveDecayFactorsF[motives[newActiveBuffId][ii]] -= motiveFactors[newActiveBuffId][ii];

			// buffs that replace others
			if (newActiveBuffId == 9)
			{
				// Starting 9 ends 8, starting 6 ends 3 and 7, starting 3 ends 6 and 7; each
				// removal re-enters setBuff for another slot.
				removeActiveBuff(8);
			}
			else if (newActiveBuffId == 6)
			{
				removeActiveBuff(3);
				removeActiveBuff(7);
			}
			else if (newActiveBuffId == 3)
			{
				removeActiveBuff(6);
				removeActiveBuff(7);
			}
			SceneGame sceneGame = m_engine.getSceneGame();
			// Buff 2 shows a message box; buffs 1, 4, 5, 9, 10 and 11 show tutorial messages 10 to
			// 15.
			if (newActiveBuffId == 2)
			{
				sceneGame.showMessageBox(808, 408);
			}
			else if (newActiveBuffId == 1)
			{
				sceneGame.showTutorialMessage((byte) 10);
			}
			else if (newActiveBuffId == 4)
			{
				sceneGame.showTutorialMessage((byte) 11);
			}
			else if (newActiveBuffId == 5)
			{
				sceneGame.showTutorialMessage((byte) 12);
			}
			else if (newActiveBuffId == 10)
			{
				sceneGame.showTutorialMessage((byte) 13);
			}
			else if (newActiveBuffId == 9)
			{
				sceneGame.showTutorialMessage((byte) 14);
			}
			else if (newActiveBuffId == 11)
			{
				sceneGame.showTutorialMessage((byte) 15);
			}
		}

		// Mood is recomputed after every slot change.
		applyBuffsToMood();	 
	}

	private void addActiveBuff(int buf)
	{
		// restrict frequency
		final byte timeIndex = d_buffTimes[buf];
		// Holding the time-range slot at -1 keeps its dream from completing while this buff runs.
		if (timeIndex != -1)
			m_timeRanges[timeIndex] = -1;

		// Takes the first empty slot; the assert reports when all six are in use.
		final int slotIndex = AppEngine.indexOf(-1, m_buffsActive);
		AppEngine.ASSERT(slotIndex != -1, "no free buff slots");
		setBuff(slotIndex, buf);
	}

	private void removeActiveBuff(int buf)
	{
		// restrict frequency
		final byte timeIndex = d_buffTimes[buf];
		// Removing the buff stamps the slot, so its dream waits three days from now.
		if (timeIndex != -1)
			m_timeRanges[timeIndex] = getGameTimeAbs();

		// A buff that is not active only has its time slot stamped.
		final int slotIndex = AppEngine.indexOf(buf, m_buffsActive);
		if (slotIndex != -1)
			setBuff(slotIndex, -1);
	}

	private boolean buffTriggerConditionsExist(int buf)
	{
		// not while the buff that replaces it is active
		final byte itrBuf = d_buffTimeoutChains[buf];
		// A buff is also treated as untriggered while the buff it chains into is active.
		if (itrBuf != -1 && buffGetActiveSlot(itrBuf) != -1)
			return false;

		final int[] motives = m_motiveLevelsF;
		final byte[] triggerMotives = d_buffTriggerMotives[buf];
		final int[] triggerMotiveLevels = d_buffTriggerMotiveLevels[buf];
		final int count = triggerMotives.length;
		// A buff with no triggers counts as always triggered.
		if (count == 0)
			return true;
		for (int ii = 0; ii < count; ii++)
		{
			final byte motive = triggerMotives[ii];
			final int level = triggerMotiveLevels[ii];
			final int current = motives[motive];
			// NB: sign of level gives threshold direction
			if (level > 0 && current > level)
				return true;
			if (level < 0 && current < -level)
				return true;
		}

		return false;
	}

	public int buffGetActiveSlot(int buffId)
	{
		final short[] buffsActive = m_buffsActive;
		// Returns the first slot holding the buff, or -1.
		for (int ii = 0; ii < 6; ii++)
		{
			if (buffsActive[ii] == buffId)
				return ii;
		}

		return -1;
	}

	public int getBuff(int slot)
	{
		return m_buffsActive[slot];
	}

	public int getBuffDescString(int buffId)
	{
		return d_buffDescStringIds[buffId];
	}

	public int getBuffFlags(int buffId)
	{
		return d_buffFlags[buffId];
	}


	// TRAIT FUNCTIONS
	public int getTraitCount()
	{
		// Fixed at 17 rather than taken from the loaded trait table.
		return 17;
	}

	public short getTraitDescString(int trait)
	{
		return d_traitDescStrings[trait];
	}


	// MOOD FUNCTIONS
	private void initMoods()
	{
		if (m_moodLevelsF == null)
			m_moodLevelsF = new int[4];
		// Allocated once; every track starts at 25.0.
		AppEngine.fillArray(m_moodLevelsF, 1638400);
	}

	private void updateMood()
	{
		final int[] levels = m_moodLevelsF;

		// calculate current mood from extremes
		int maxLevel = Integer.MIN_VALUE;
		int minIndex = -1;
		int minLevel = Integer.MAX_VALUE;
		// Finds the highest level and the track holding the lowest.
		for (int ii = 0; ii < 4; ii++)
		{
			if (levels[ii] > maxLevel)
			{
				maxLevel = levels[ii];
			}
			if (levels[ii] < minLevel)
			{
				minIndex = ii;
				minLevel = levels[ii];
			}
		}

		int index = 3;
		int level = maxLevel;
		// A lowest track under -10.0 decides the mood: indices 4, 6, 8, 10 per track, or 5, 7, 9,
		// 11 under -50.0.
		if (minLevel < -655360)
		{
			if (minLevel < -3276800)
			{
				switch (minIndex)
				{
					case 0: index = 5; break;
					case 1: index = 7; break;
					case 2: index = 9; break;
					case 3: index = 11; break;
					default: AppEngine.ASSERT(false, "invalid mood"); index = 5; break;
				}
			}
			else
			{
				switch (minIndex)
				{
					case 0: index = 4; break;
					case 1: index = 6; break;
					case 2: index = 8; break;
					case 3: index = 10; break;
					default: AppEngine.ASSERT(false, "invalid mood"); index = 4; break;
				}
			}
			level = minLevel;
		}
		else if (maxLevel > 655360)
		{
			if (maxLevel > 4915200)
				index = 0;
			else if (maxLevel > 2621440)
				index = 1;
			else
				index = 2;
			level = maxLevel;
		}
		m_moodDesc = index;
		m_moodLevel = level;
	}

	public int getMoodDescStringId()
	{
		return MOODDESC_STRINGS[m_moodDesc];
	}

	public int getMoodLevel()
	{
		return m_moodLevel;
	}

	
	// RELATIONSHIP FUNCTIONS
	private void initRelationships()
	{
		final int n = d_numSims;

		// add sims
		if (m_currentRelStates == null)
		{
			// Rows for sim 0 stay null; every other loop over these arrays starts at 1.
			final byte[] relStates = new byte[n];
			final short[] relStateFlags = new short[n];
			final int[][] relLevelsF = new int[n][];
			final int[][] commodityLevelsF = new int[n][];
			final short[][] actionHistories = new short[n][];
			final byte[][] knownTraits = new byte[n][];

			// no player data
			for (int ii = 1; ii < n; ii++)
			{
				relLevelsF[ii] = new int[d_numRelLevels];
				commodityLevelsF[ii] = new int[d_commodityStringIds.length];
				actionHistories[ii] = new short[10];
				// One discovery counter per slot of the npc's loaded traits.
				knownTraits[ii] = new byte[d_simTraits[ii].length];
			}

			m_currentRelStates = relStates;
			m_currentRelStateFlags = relStateFlags;
			m_currentRelLevelsF = relLevelsF;
			m_commodityLevelsF = commodityLevelsF;
			m_actionHistories = actionHistories;
			m_knownTraits = knownTraits;
		}

		// reset all npcs
		for (int ii = 1; ii < n; ii++)
		{
			m_currentRelStates[ii] = 0;
			m_currentRelStateFlags[ii] = 0;
			AppEngine.fillArray(m_currentRelLevelsF[ii], 0);
			AppEngine.fillArray(m_actionHistories[ii], -1);
			AppEngine.fillArray(m_knownTraits[ii], 0);
		}

		m_commodityTimer = 0;
		m_lastNPC = -1;
		m_lastNPCTimer = 0;
	}

	private void updateRelationships(int ms)
	{
		// tick down last npc
		if (m_lastNPCTimer < 10000)
		{
			// Uses the scene's normal time step, not ms, so fast-forwarded frames do not shorten
			// the ten seconds.
			m_lastNPCTimer += m_engine.getSceneGame().getNormalTimeStep();
			if (m_lastNPCTimer >= 10000)
				m_lastNPC = -1;
		}

		// tick down commodity levels
		m_commodityTimer += ms;
		// When the timer passes 3000 ms it resets to 0, and this same update decays every npc's
		// commodities by 5.0.
		if (m_commodityTimer > 3000)
			m_commodityTimer = 0;

		int npc;
		final int n = d_numSims;
		for (npc = 1; npc < n; npc++)
		{
			// Relationship triggers are checked for every npc on every update.
			checkRelationshipTriggers(npc);

			// decay commodities
			if (m_commodityTimer == 0)
			{
				final int commodityOld = getDominantCommodity(npc);
				decayCommodities(npc, 327680);
				final int commodityCurrent = getDominantCommodity(npc);

				// ticker change in dominant commodity
				if (m_lastNPC == npc && m_lastNPCTimer < 10000 && commodityOld != commodityCurrent)
				{
					final short commodityTextId = d_commodityStringIds[commodityCurrent];
					final int npcNameId = getSimName(npc);
					m_engine.dynamicString(-12, commodityTextId, npcNameId);
					m_engine.getSceneGame().showTickerMessage(-12, -1);
				}
			}
		}
	}

	public void setLastNPC(int npc)
	{
		m_lastNPC = npc;
		m_lastNPCTimer = 0;
	}

	public int getLastNPC()
	{
		return m_lastNPC;
	}

	public boolean isLastNPCStillRelevant()
	{
		return m_lastNPCTimer < 10000;
	}
	
	private void decayCommodities(int npc, int amount)
	{
		final int[] levels = m_commodityLevelsF[npc];
		for (int ii = 0; ii < levels.length; ii++)
		{
			levels[ii] -= amount;
			if (levels[ii] < 0)
				levels[ii] = 0;
		}
	}

	private boolean checkRelationshipStranger(int npc)
	{
		// Only strangers leave; the new state is 1 unless friendship is below zero, then 2.
		if (m_currentRelStates[npc] != 0)
			return false;
		// leave stranger state depending on sign of friendship
		int state = 1;
		if (m_currentRelLevelsF[npc][0] < 0)
			state = 2;
		relationshipStateTransition(npc, state);

		return true;
	}

	public void adjustRelLevels(int npc, int friendship, int romance)
	{
		final int[] levels = m_currentRelLevelsF[npc];
		// Whole-number changes shift into 16.16; friendship is clamped to -30 to 30 and romance to
		// -5 to 30.
		final int frienshipLevel = levels[0] + (friendship << 16);
		final int romanceLevel = levels[1] + (romance << 16);
		levels[0] = MathExt.clip(frienshipLevel, -1966080, 1966080);
		levels[1] = MathExt.clip(romanceLevel, -327680, 1966080);
	}

	private boolean checkRelationshipTriggers(int npc)
	{
		final byte relState = m_currentRelStates[npc];
		final int[] levels = m_currentRelLevelsF[npc];
		final byte[] relToRelFlags = d_relStateTriggerToStates[relState];
		final byte[] relToRelLevels = d_relStateTriggerLevels[relState];
		final short[] relToRelThresholds = d_relStateTriggerLevelValues[relState];
		final int n = relToRelFlags.length; 
		// The first transition that matches wins, in table order.
		for (int ii = 0; ii < n; ii++)
		{
			boolean match = true;
			final int levelIndex = relToRelLevels[ii];
			final short levelThreshold = relToRelThresholds[ii];
			final int level = levels[levelIndex];
			final boolean backwards = levelThreshold < 0;
			final int levelF = levelThreshold << 16;
			// A negative threshold matches at or below it, a positive one at or above; with 10,
			// friendship matches from 655360.
			if (backwards && level > levelF)
				match = false;
			else if (!backwards && level < levelF)
				match = false;

			if (match)
			{
				int state = relToRelFlags[ii];
				// A move to state 1 becomes state 2 when friendship is negative.
				if (state == 1 && levels[0] < 0)
					state = 2;
				relationshipStateTransition(npc, state);
				return true;
			}
		}

		return false;
	}

	private void relationshipStateTransition(int npc, int target)
	{
		// copy old state to check for changes
		final byte[] states = m_currentRelStates;
		byte currentState = states[npc];
		states[npc] = (byte)target;
		// Levels reset so the new state's transitions start from zero.
		AppEngine.fillArray(m_currentRelLevelsF[npc], 0);

		// dream completion
		if (currentState == 0)
			dreamCompleteEvent(18);
		if (target == 12)
			dreamCompleteEvent(72);

		// Dreams 19, 21 and 20 complete only when the state flag is newly gained, not already
		// held.
		if ((getRelStateFlags(currentState) & 0x10) == 0 && (getRelStateFlags(target) & 0x10) != 0)
			dreamCompleteEvent(19);
		if ((getRelStateFlags(currentState) & 8) == 0 && (getRelStateFlags(target) & 8) != 0)
			dreamCompleteEvent(21);
		if ((getRelStateFlags(currentState) & 4) == 0 && (getRelStateFlags(target) & 4) != 0)
			dreamCompleteEvent(20);

		// Searches from index 1, so dream 57 completes once no npc remains a stranger.
		if (AppEngine.indexOf(0, states, 1) == -1)
			dreamCompleteEvent(57);

		// group matters
		boolean allFlag1 = true;
		boolean allFlag2 = true;
		int flag4Count = 0;
		// Scans every npc: all with flag 1 completes 73, all with flag 2 completes 74, three or
		// more with flag 4 completes 67.
		for (int ii = 1; ii < states.length; ii++)
		{
			final byte state = states[ii];
			allFlag1 = allFlag1 && ((d_relStateFlags[state] & 1) != 0);
			allFlag2 = allFlag2 && ((d_relStateFlags[state] & 2) != 0);
			if ((d_relStateFlags[state] & 4) != 0)
				flag4Count++;
		}

		if (allFlag1)
			dreamCompleteEvent(73);
		if (allFlag2)
			dreamCompleteEvent(74);
		if (flag4Count >= 3)
			dreamCompleteEvent(67);

		// State 12 starts scene event 1 with the npc; every other state shows its description box
		// with the npc's name.
		if (target == 12)
		{
			m_engine.getSceneGame().triggerEvent(1, -1, npc);
		}
		else
		{
			short str = d_relStateToStrings[target];
			final short npcName = d_simNameStrings[npc]; 
			m_engine.dynamicString(-11, str, npcName);
			m_engine.getSceneGame().showMessageBox(-11, getRelStateDescString(target));
		}
	}

	private boolean actionEffectEvent(int npc, int actionId, int effectFlags)
	{
		final SceneGame sceneGame = m_engine.getSceneGame();
		final byte relation = m_currentRelStates[npc];
		int toState = -1;
		// Actions 87, 88, 98 and 97 move through states 11, 12, 13 and 14, asserting the expected
		// current state first.
		if (actionId == 87)
		{
			AppEngine.ASSERT(relation == 10, "non-partners becoming fiancees");
			toState = 11;
		}
		else if (actionId == 88)
		{
			AppEngine.ASSERT(relation == 11, "non-fiancees getting married");
			toState = 12;
		}
		else if (actionId == 98)
		{
			AppEngine.ASSERT(relation == 12, "non-spouse getting divorced");
			toState = 13;
		}
		else if (actionId == 97)
		{
			AppEngine.ASSERT(relation == 9 || relation == 10 || relation == 11, "non-date/partner/fiancee breakup");
			toState = 14;
		}
		else if (actionId == 99)
		{
			// Actions 99 and 100 set and clear status bit 2, which makes getSimHome report 0 for
			// the npc.
			setSimCurRelStateFlags(npc, 2);
			sceneGame.showMessageBox(776, 775);
		}
		else if (actionId == 100)
		{
			unsetSimCurRelStateFlags(npc, 2);
			sceneGame.showMessageBox(777, 772);
		}
		else if (actionId == 101)
		{
			// Action 101 offers the next level unless the effect row refused, flag 0x1000; the top
			// level gets no offer.
			if ((effectFlags & 0x1000) != 0)
			{
				sceneGame.showMessageBox(643, getSimName(npc));
			}
			else
			{
				final byte nextCareer = d_simCareers[0];
				final byte currentLevel = d_simCareerLevels[0];
				if (currentLevel < d_careerLevelFlags[nextCareer].length - 1)
					sceneGame.showJobOffer(nextCareer, currentLevel + 1, false);
			}
		}
		else if (actionId == 102)
		{
			sceneGame.showQuitJob();
		}
		
		// Only state transitions return true, telling the caller the scene needs refreshing.
		if (toState != -1)
		{
			relationshipStateTransition(npc, toState);
			return true;
		}
		
		return false;
	}

	public static int responseToFeedbackAnim(int response)
	{
		// Only the low four bits choose an animation.
		return RESPONSE_ANIMS[response & 0xf];
	}

	public void relationshipAction(int[] sim2UiAction, int initiatorId, int receiverId, final int actionIndex)
	{
		final SceneGame sceneGame = m_engine.getSceneGame();
		int speechIconFlags = 0;		// SPEECHICONS flags
		short descStringId = -1;
		short textAnimId = -1;
		short effectFlags = 0;
		boolean rabbitHoleNeedsReenter = false;		// on relationship change

		// Three cases follow: an npc acting on the player, an npc acting on another npc, and the
		// player acting on an npc.
		final int actionFlags = d_actionFlags[actionIndex];
		if (receiverId == 0)
		{
			if ((actionFlags & 0x80000) == 0)
			{
				// Unless the action has flag 0x80000, npc-to-player actions show string 10, or 11
				// for action 19.
				if (actionIndex == 19)
				{
					speechIconFlags = 35;
					descStringId = 11;
				}
				else
				{
					speechIconFlags = 19;
					descStringId = 10;
				}
			}

			setSimCurRelStateFlags(initiatorId, 1);
			setSimCurRelStateFlags(0, 1);
			// A stranger who approaches the player leaves the stranger state.
			if (checkRelationshipStranger(initiatorId))
				rabbitHoleNeedsReenter = true;
		}
		else if (initiatorId != 0)
		{
			if ((actionFlags & 0x80000) == 0)
			{
				speechIconFlags = 20;
				descStringId = 10;
			}
		}
		else
		{
			// The last effect row whose conditions hold supplies reply, relationship and commodity
			// changes; none leaves the outputs at their defaults.
			final int effectIndex = calcActionEffect(receiverId, actionIndex);
			if (effectIndex != -1)
			{
				// possible trait discovery
				boolean traitDiscovered = false;
				final byte traitId = d_actionConditionTraits[actionIndex][effectIndex];
				// Seeing a conditioned row counts toward discovering that trait; the third time
				// announces it.
				if (traitId != -1)
					traitDiscovered = tryDiscoverTrait(receiverId, traitId);

				// update sim's action history
				final short[] history = m_actionHistories[receiverId];
				// Shifts history right, dropping the oldest of ten, newest at index 0.
				for (int ii = 9; ii > 0; ii--)
					history[ii] = history[ii-1];
				history[0] = (short)actionIndex;

				if ((actionFlags & 0x10) != 0)
				{
					unsetSimCurRelStateFlags(receiverId, 1);
				}
				else
				{
					setSimCurRelStateFlags(receiverId, 1);
					setSimCurRelStateFlags(0, 1);
				}

				descStringId = d_actionResponseActions[actionIndex][effectIndex];

				// no reaction from a sleeping sim without response
				boolean animateResponse = true;
				MapObjectSim simNpc = sceneGame.findSim(receiverId);
				// A sleeping npc with no reply text keeps its levels and commodities unchanged.
				if (descStringId == -1 && simNpc != null && simNpc.isSleeping())
					animateResponse = false;

				int moodChange = 0;
				if (animateResponse)
				{
					// fri/rom levels
					byte iRec = d_actionAffectFriendships[actionIndex][effectIndex];
					byte romRec = d_actionAffectRomances[actionIndex][effectIndex];
					adjustRelLevels(receiverId, iRec, romRec);
					// moodChange is the summed friendship and romance change, used to pick the
					// speech icon.
					moodChange = iRec + romRec;

					if (romRec > 0)
						speechIconFlags |= 0x40;
					final int commLast = getDominantCommodity(receiverId);
					byte comm = d_actionAffectCommodities[actionIndex][effectIndex];
					byte amt = d_actionAffectCommodityAmounts[actionIndex][effectIndex];
					int[] levels = m_commodityLevelsF[receiverId];
					// The targeted commodity gains amt, capped at 200.0; every other commodity
					// loses 10.0, not below zero.
					for (int ii = 0; ii < levels.length; ii++)
					{
						if (ii == comm)
						{
							levels[comm] += amt << 16;
							if (levels[comm] > 13107200)
								levels[comm] = 13107200;
						}
						else
						{
							levels[ii] -= 655360;
							if (levels[ii] < 0)
								levels[ii] = 0;
						}
					}
					final int commCur = getDominantCommodity(receiverId);
					// A new dominant commodity is announced unless a trait announcement already
					// used the ticker.
					if (commCur != commLast && !traitDiscovered)
					{
						final short commTxt = d_commodityStringIds[commCur];
						final int npcName = getSimName(receiverId);
						m_engine.dynamicString(-12, commTxt, npcName);
						sceneGame.showTickerMessage(-12, -1);

						// Commodities 1, 2 and 8 complete dream 23 and set status bits used by
						// other dreams.
						if (commCur == 1 || commCur == 2 || commCur == 8)
						{
							dreamCompleteEvent(23);
							setSimCurRelStateFlags(receiverId, 16384);
						}
						if (commCur == 2)
						{
							dreamCompleteEvent(24);
							setSimCurRelStateFlags(receiverId, 64);
						}
						if (commCur == 1)
						{
							dreamCompleteEvent(25);
							setSimCurRelStateFlags(receiverId, 128);
						}
					}
				}

				effectFlags = d_actionEffectFlags[actionIndex][effectIndex];
				// Flag 8 hands the action to actionEffectEvent; action 101 without it shows the
				// raise refusal.
				if ((effectFlags & 8) != 0)
				{
					if (actionEffectEvent(receiverId, actionIndex, effectFlags))
						rabbitHoleNeedsReenter = true;
				}
				else if (actionIndex == 101)
				{
					final byte nextCareer = d_simCareers[0];
					final byte currentLevel = d_simCareerLevels[0];
					if (currentLevel < d_careerLevelFlags[nextCareer].length - 1)
						sceneGame.showJobRaiseFail(nextCareer, currentLevel + 1);
				}

				// Trigger transitions take priority; without one, a stranger leaves that state
				// unless the action has flag 0x200000.
				if (checkRelationshipTriggers(receiverId))
					rabbitHoleNeedsReenter = true;
				else if ((actionFlags & 0x200000) == 0 && checkRelationshipStranger(receiverId))
					rabbitHoleNeedsReenter = true;
				
				if (rabbitHoleNeedsReenter)
					textAnimId = d_relStateEffectAnims[m_currentRelStates[receiverId]];
				
				int text;
				// Mood value is 3 plus the change, clamped to 0..6: -2 gives 1, which is below 3
				// with no other bits, so 0x20 is added.
				if (textAnimId != -1)
					text = speechIconFlags | 3;
				else
					text = speechIconFlags | MathExt.clip(3 + moodChange, 0, 6);
				if (text < 3)
					speechIconFlags = text | 0x20;
				else
					speechIconFlags = text | 0x10;
			}
		}
		
		// Any reply involving the player raises motive 4 by 20.0 and remembers the npc for the
		// ticker.
		if (descStringId != -1)
		{
			int lastNPC = -1;
			if (initiatorId == 0)
				lastNPC = receiverId;
			else if (receiverId == 0)
				lastNPC = initiatorId;
			if (lastNPC != -1)
			{
				adjustMotiveLevel(4, 1310720);
				setLastNPC(lastNPC);
			}
		}
			
		// Only player actions whose effect row has flag 0x2000 reach the quest check; quests are
		// suppressed after a state change.
		if (initiatorId == 0 && (effectFlags & 0x2000) != 0)
		{
			// npc action - trigger quest
			questCheckTriggers(receiverId, actionIndex, !rabbitHoleNeedsReenter);
		}

		// Outputs are icon flags, reply string and animation, each -1 or 0 when not set.
		sim2UiAction[0] = speechIconFlags;
		sim2UiAction[1] = descStringId;
		sim2UiAction[2] = textAnimId;
	}

	public int getRelStateDescString(int relIndex)
	{
		return d_relStateDescStrings[relIndex];
	}

	public int getRelStateFlags(int relIndex)
	{
		return d_relStateFlags[relIndex];
	}

	public int getRelState(int npc)
	{
		return m_currentRelStates[npc];
	}

	public void getRelationshipLevels(int npc, int[] items)
	{
		final int relState = getRelState(npc);
		final int[] levels = m_currentRelLevelsF[npc];
		final byte[] relToRelFlags = d_relStateTriggerToStates[relState];
		final byte[] relToRelLevels = d_relStateTriggerLevels[relState];
		final short[] relToRelThresholds = d_relStateTriggerLevelValues[relState];
		int n = 0;
		final int count = relToRelFlags.length; 
		// Writes (target state, progress) pairs for levels on the threshold's side of zero, then a
		// -1 terminator; items needs room for 2 * transitions + 1.
		for (int ii = 0; ii < count; ii++)
		{
			final int levelIndex = relToRelLevels[ii];
			final short levelThreshold = relToRelThresholds[ii];
			final int level = levels[levelIndex] >> 16;
			
			// only levels heading in the direction of the threshold
			if (levelThreshold > 0 && level > 0 || levelThreshold < 0 && level < 0)
			{
				items[n + 0] = relToRelFlags[ii];
				// Progress is level over threshold in 16.16: level 5 against threshold 10 gives
				// 32768, half way.
				items[n + 1] = MathExt.Fdiv(level << 16, levelThreshold << 16);
				n += 2;
			}
		}
		items[n] = -1;	// terminate
	}

	public boolean isWelcome()
	{
		// Outside house mode the player is welcome anywhere.
		if (!m_engine.getSceneGame().isHouseMode())
			return true;
		final int location = m_engine.getSimWorld().getHouseId();
		final int simCount = getSimCount();
		for (int ii = 1; ii < simCount; ii++)
		{
			if (getSimHome(ii) == location && (getRelStateFlags(getRelState(ii)) & 0x20) != 0)
				return true;
		}
		// The player's own house, id 0, is always welcome; others need a resident npc in a state
		// with flag 0x20.
		return location == 0;	
	}

	private void clearAllRelStateFlags(int flags)
	{
		// Clears the bits for every npc, leaving the player's row alone.
		for (int ii = 1; ii < d_numSims; ii++)
			m_currentRelStateFlags[ii] &= ~flags;
	}

	// -1 if every housed npc has the flags, otherwise number of houses with a flagged npc
	private int countHouseRelStateFlags(int flags)
	{
		int count = 0;
		boolean allFlags = true;
		for (int i = d_numSims - 1; i >= 1; i--)
		{
			final int home = getSimHome(i);
			if (home != 0)
			{
				boolean valid = (m_currentRelStateFlags[i] & flags) != 0;
				allFlags = allFlags && valid;
				// A house is counted through its highest-index resident, since that resident has
				// no later sim sharing its home.
				if (valid && AppEngine.indexOf(home, d_simHomes, i + 1) == -1)
					count++;
			}
		}

		return allFlags ? -1 : count;
	}

	public void setHouseCurRelStateFlags(int playerHome, int flags)
	{
		int ii;
		for (ii = 1; ii < d_numSims; ii++)
		{
			// Marks every npc living in the given house.
			if (d_simHomes[ii] == playerHome)
				m_currentRelStateFlags[ii] |= flags;
		}
		int allFlag = countHouseRelStateFlags(flags);
		// Dreams 63, 64 and 77 complete once every housed npc carries flag 4, 8 or 16.
		if (allFlag == -1)
		{
		    switch (flags)
		    {
		        case 4: dreamCompleteEvent(63); break;
		        case 8: dreamCompleteEvent(64); break;
				case 16: dreamCompleteEvent(77); break;
				default: break;
		    }
		}
		if (flags == 512 || flags == 1024)
		{
			// For flags 512 and 1024, either full coverage or houses counted for both reaching 3
			// completes dream 59.
			if (allFlag == -1 || (countHouseRelStateFlags(flags == 512 ? 1024 : 512) + allFlag >= 3))
				dreamCompleteEvent(59);
		}
	}

	public void setSimCurRelStateFlags(int npc, int flags)
	{
		m_currentRelStateFlags[npc] |= flags;
		
		// Counts sims carrying the flag; slap, insult, creep and watch counts of 4, 5, 5 and 3
		// complete their dreams.
		final int countCur = AppEngine.countOfFlags(flags, m_currentRelStateFlags, 0);
		switch (flags)
		{
			case 32:
			{
				AppEngine.ASSERT((m_currentRelStateFlags[0] & flags) == 0, "player shouldn't have slap flag");
				if (countCur >= 4)
					dreamCompleteEvent(75);
			} break;
			case 64:
			{
				AppEngine.ASSERT((m_currentRelStateFlags[0] & flags) == 0, "player shouldn't have insulted flag");
				if (countCur >= 5)
					dreamCompleteEvent(76);
			} break;
			case 128:
			{
				AppEngine.ASSERT((m_currentRelStateFlags[0] & flags) == 0, "player shouldn't have creeped flag");
				if (countCur >= 5)
					dreamCompleteEvent(65);
			} break;
			case 256:
			{
				AppEngine.ASSERT((m_currentRelStateFlags[0] & flags) == 0, "player shouldn't have watch flag");
				if (countCur >= 3)
					dreamCompleteEvent(66);
			} break;
			default:
				break;
		}
	}

	private void unsetSimCurRelStateFlags(int npc, int flags)
	{
		m_currentRelStateFlags[npc] &= ~flags;
	}

	public boolean getSimCurRelStateFlags(int npc, int flags)
	{
		return (m_currentRelStateFlags[npc] & flags) != 0;
	}

	public int getRelationshipNthCount()
	{
		AppEngine.ASSERT(true, "stranger should be 0");
		AppEngine.ASSERT(m_currentRelStates[0] == 0, "player rel state should be stranger"); 
		// Counts sims, the player excluded, who are no longer strangers.
		return m_currentRelStates.length - AppEngine.countOf(0, m_currentRelStates);
	}

	public int getRelationshipNthItem(int n)
	{
		return AppEngine.indexOfNthElement(n, m_currentRelStates, 0);
	}


	// ACTION FUNCTIONS
	public int getActionWorldArg(int actionIndex)
	{
		return d_actionWorldArgs[actionIndex];
	}

	public int getActionString(int actionIndex)
	{
		return d_actionStringIds[actionIndex];
	}

	public int getActionFlags(int actionIndex)
	{
		return d_actionFlags[actionIndex];
	}

	public int getActionPhaseCount(int actionIndex)
	{
		return d_actionPhases[actionIndex].length;
	}

	public int getActionPhase(int actionIndex, int index)
	{
		return d_actionPhases[actionIndex][index];
	}

	public void createContextMenu(MapObject mapObject, short[] targetMenuString, short[] targetMenuActions)
	{
		// Objects with flag 16384 are sims and get the social menu.
		if (mapObject.getFlag(16384))
			createSimContextMenu((MapObjectSim)mapObject, targetMenuString, targetMenuActions);
		else
			createObjectContextMenu(mapObject, targetMenuString, targetMenuActions);
	}

	private void createSimContextMenu(MapObjectSim mapObjectSim, short[] targetMenuString, short[] targetMenuActions)
	{
		final int actionCount = d_numActions;
		final short[] actionStrings = d_actionStringIds;
		final int[] actionFlags = d_actionFlags;

		final int npcIndex = mapObjectSim.getId();
		final boolean sleeping = mapObjectSim.isSleeping();
		// Opening the menu makes this npc the last one, so ticker messages about it show.
		setLastNPC(npcIndex);

		short npcNameIndex = d_simNameStrings[npcIndex];
		AppEngine.menuClear(targetMenuString, npcNameIndex);
		AppEngine.menuClear(targetMenuActions, npcNameIndex);

		SceneGame sceneGame = m_engine.getSceneGame();
		if (sceneGame.isMapMode())
		{
			// In map mode the only entry is action 161.
			final int id = 161;
			AppEngine.menuAppendItem(targetMenuString, actionStrings[id]);
			AppEngine.menuAppendItem(targetMenuActions, id);
		}
		else
		{
			for (int ii = 0; ii < actionCount; ii++)
			{
				// sim actions only
				if ((actionFlags[ii] & 1) == 0)
					continue;

				// sleeping actions only for sleeping sims and vice versa
				if ((actionFlags[ii] & 4) == 0 && sleeping)
					continue;
				if ((actionFlags[ii] & 4) != 0 && !sleeping)
					continue;
				
				// Actions whose string is 27 never appear in the menu.
				if (actionStrings[ii] == 27)
					continue;

				boolean valid = true;

				int flags = actionFlags[ii];
				if (valid)
				{
					// Flag 8 needs status bit 1 unset, met this scene; flag 0x10 needs it set.
					if ((flags & 8) != 0)
						valid = !getSimCurRelStateFlags(npcIndex, 1);
					else if ((flags & 0x10) != 0)
						valid = getSimCurRelStateFlags(npcIndex, 1);
				}

				// persona actions
				if (valid && (flags & 0x3f000000) != 0)
					valid = (flags & getPersonaActionFlags()) != 0;
					
				// check pre-conditions (trigger)
				if (valid)
					valid = calcActionEffect(npcIndex, ii) != -1;					
			
				// work-condition
				if (valid) 
				{
					final byte playerCareer = d_simCareers[0];
					if ((flags & 0x4000) != 0)
					{
						// must be the boss (which doesn't exist if unemployed)
						valid = playerCareer != -1 ? getCareerBoss(playerCareer) == npcIndex : false;
					}
					if (valid && (flags & 0x8000) != 0)
					{
						// must be a workmate (which doesn't exist if unemployed)
						valid = playerCareer != -1 ? getSimCareer(npcIndex) == playerCareer : false;
					}
				}
				
				// location condition
				if (valid)
				{
					SimWorld simWorld = m_engine.getSimWorld();
					final int playerHome = simWorld.getHouseId();
					final int npcHome = getSimHome(npcIndex);
					// Both bits need status bit 2; 0x10000 alone needs the player outdoors and an
					// npc with a home; 0x20000 needs the player inside the npc's house.
					if ((flags & 0x30000) == 0x30000)
					{
						valid = getSimCurRelStateFlags(npcIndex, 2);
					}
					else if ((flags & 0x10000) != 0)
					{
						valid = (playerHome == 0) && (npcHome != 0);
					}
					else if ((flags & 0x20000) != 0)
					{
						valid = (playerHome != 0) && npcHome == playerHome;
					}
				}

				if (valid && (flags & 0x800000) != 0)
				{
					// Quest-finishing actions need this npc to hold the quest and its condition to
					// be met.
					int questId = getQuestForActionFinish(ii);
					valid = (m_questSims[questId] == npcIndex) && questConditionsSatisfied(questId);
				}
				
				if (valid)
				{
					switch (ii)
					{
						case 87:
							// 87 needs no npc in state 12; 96 needs a Manhattan distance above
							// 2097152, 32.0 in 16.16; 99 needs no npc with status bit 2; 100
							// rejects state 12.
							valid = AppEngine.indexOf(12, m_currentRelStates) == -1;
							break;
						case 96:
						{
							MapObject playerSim = m_engine.getSceneGame().getPlayerSim();
							valid = Math.abs(mapObjectSim.getPosX() - playerSim.getPosX()) + Math.abs(mapObjectSim.getPosZ() - playerSim.getPosZ()) > 2097152;
						} break;
						case 99:
							valid = AppEngine.indexOfFlags(2, m_currentRelStateFlags) == -1;
							break;
						case 100:
							valid = m_currentRelStates[npcIndex] != 12;
							break;
						default:
							break;
					}
				}

				if (valid)
				{
					AppEngine.menuAppendItem(targetMenuString, actionStrings[ii]);
					AppEngine.menuAppendItem(targetMenuActions, ii);
				}
			}
		}
	}

	private void createObjectContextMenu(MapObject mapObject, short[] targetMenuString, short[] targetMenuActions)
	{
		final MapObject playerSim = m_engine.getSceneGame().getPlayerSim();
		
		final short[] actionStrings = d_actionStringIds;
		final int[] actionFlags = d_actionFlags;

		// clear
		final int objectTypeString = mapObject.getTypeString();
		AppEngine.menuClear(targetMenuString, objectTypeString);
		AppEngine.menuClear(targetMenuActions, objectTypeString);
		
		final int objectType = mapObject.getType();
		final SimWorld simWorld = m_engine.getSimWorld();
		final short[] contextMenuActions = simWorld.getObjectActions(objectType);
		final int flags = simWorld.getObjectFlags(objectType);
		final int n = contextMenuActions.length;

		// Object flags with runtime flags 256 and 512 add actions 112 and 111 before the object's
		// own list.
		if ((flags & 0x4000000) != 0 && mapObject.getRuntimeFlag(256))
		{
			AppEngine.menuAppendItem(targetMenuString, actionStrings[112]);
			AppEngine.menuAppendItem(targetMenuActions, 112);
		}

		if ((flags & 0x8000000) != 0 && mapObject.getRuntimeFlag(512))
		{
			AppEngine.menuAppendItem(targetMenuString, actionStrings[111]);
			AppEngine.menuAppendItem(targetMenuActions, 111);
		}
		
		for (int ii = 0; ii < n; ii++)
		{
			final short action = contextMenuActions[ii];
			AppEngine.ASSERT(actionStrings[action] != 27, "invalid action");
			
			// filter
			boolean valid = true;
			
			final int flags2 = actionFlags[action];
			// no sim actions
			if (valid && (flags2 & 1) != 0)
				valid = false;
			if (valid && (flags2 & 0x20) != 0)
				valid = mapObject.getRuntimeFlag(64);
			if (valid && (flags2 & 0x40) != 0)
				valid = !mapObject.getRuntimeFlag(64);
			if (valid && (flags2 & 0x80) != 0)
				valid = mapObject.isIdle();
			if (valid && (flags2 & 0x100) != 0)
				valid = mapObject.isActive();
			if (valid && (flags2 & 0x200) != 0)
				valid = !mapObject.getRuntimeFlag(256);
			if (valid && (flags2 & 0x400) != 0)
				valid = !mapObject.getRuntimeFlag(512);
			if (valid && (flags2 & 0x1000) != 0)
				valid = isPlaceForWork(mapObject, 0);
			if (valid && (flags2 & 0x2000) != 0)
				valid = isTimeForWork(mapObject, 0);
			if (valid && (flags2 & 0x800) != 0)
				valid = !isPlaceForWork(mapObject, 0); 
			if (valid && (flags2 & 0x20000) != 0)
				valid = simWorld.getHouseId() == 0;
			if (valid && (flags2 & 0x10000) != 0)
				valid = simWorld.getHouseId() != 0;
			
			// Action 144 on object type 115 needs the bonus.
			if (valid && action == 144 && objectType == 115)
				valid = m_engine.isBonusUnlocked();
			
			// persona actions
			if (valid && (flags2 & 0x3f000000) != 0)
				valid = (flags2 & getPersonaActionFlags()) != 0;
			
			if (valid && action == 132 && mapObject.getRuntimeFlag(16384))
				valid = false;
			if (valid && action == 133 && mapObject.getRuntimeFlag(32768))
				valid = false;
			
			// Action 152 is hidden indoors until the player has met someone this scene, and 155 is
			// shown only in that case.
			if (valid && action == 152 && !getSimCurRelStateFlags(0, 1) && simWorld.getHouseId() != 0)
				valid = false;
			if (valid && action == 155 && !(!getSimCurRelStateFlags(0, 1) && simWorld.getHouseId() != 0))
				valid = false;
			
			// Action 154 is hidden when the player's tile attribute has bit 0x10.
			if (valid && action == 154 && (simWorld.getAttribute(simWorld.coordWorldToWorldTileX(playerSim.getPosX()), simWorld.coordWorldToWorldTileZ(playerSim.getPosZ())) & 0x10) != 0)
				valid = false;

			if (valid)
			{
				AppEngine.menuAppendItem(targetMenuString, actionStrings[action]);
				AppEngine.menuAppendItem(targetMenuActions, action);
			}
		}

		// Flag 0x1000 appends action 108 after the filtered entries.
		if ((flags & 0x1000) != 0)
		{
			final int id = 108;
			AppEngine.menuAppendItem(targetMenuString, actionStrings[id]);
			AppEngine.menuAppendItem(targetMenuActions, id);
		}

		// empty menu gets a single exit entry
		if (targetMenuString[0] == 0)
		{
			AppEngine.menuAppendItem(targetMenuString, 281);
			AppEngine.menuAppendItem(targetMenuActions, -4);
		}
	}

	public void compactContextMenu(short[] targetMenuString, short[] targetMenuActions, short[] actionGroups)
	{
		// clear
		AppEngine.menuClear(targetMenuString, actionGroups[1]);
		// actionGroups holds the count at 0, the title at 1 and action ids from index 5.
		AppEngine.menuClear(targetMenuActions, 27);

		final short[] actionStringIds = d_actionStringIds;
		final short[] actionGroupStringIds = d_actionGroupStringIds;

		// collapse actions of a group with at least 2 entries (caller does expand)
		short n = actionGroups[0];
		for (int ii = 0; ii < n; ii++)
		{
			final short i = actionGroups[5 + ii];
			final short group = actionGroupStringIds[i];
			// Ungrouped actions (group 27) and groups with a single member stay as entries; larger
			// groups collapse to one entry with action -2 that the caller expands.
			if (group == 27 || countContextMenuGroup(actionGroups, group) < 2)
			{
				AppEngine.menuAppendItem(targetMenuString, actionStringIds[i]);
				AppEngine.menuAppendItem(targetMenuActions, i);
			}
			else if (!AppEngine.menuContains(targetMenuString, group))
			{
				AppEngine.menuAppendItem(targetMenuString, group);
				AppEngine.menuAppendItem(targetMenuActions, -2);
			}
		}
	}

	private int countContextMenuGroup(short[] actionGroups, int group)
	{
		int count = 0;
		final short[] actionGroupStringIds = d_actionGroupStringIds;
		final short n = actionGroups[0];
		for (int ii = 0; ii < n; ii++)
		{
			// Counts listed actions whose group string equals group.
			if (actionGroupStringIds[actionGroups[ii + 5]] == group)
				count++;
		}

		return count;
	}

	public void filterContextMenu(short[] targetMenuString, short[] targetMenuActions, short[] actionGroups, int group)
	{
		// clear
		AppEngine.menuClear(targetMenuString, group);
		AppEngine.menuClear(targetMenuActions, group);

		final short[] actionStringIds = d_actionStringIds;
		final short[] actionGroupStringIds = d_actionGroupStringIds;
		short n = actionGroups[0];
		for (int ii = 0; ii < n; ii++)
		{
			short action = actionGroups[5 + ii];
			final short head = actionGroupStringIds[action];
			if (head == group)
			{
				AppEngine.menuAppendItem(targetMenuString, actionStringIds[action]);
				AppEngine.menuAppendItem(targetMenuActions, action);
			}
		}
	}

	public void createCallContextMenu(short[] targetMenuString, short[] targetMenuActions, int actionIndex)
	{
		short textId = d_actionStringIds[actionIndex];
		AppEngine.menuClear(targetMenuString, textId);
		AppEngine.menuClear(targetMenuActions, textId);

		final int playerHouseId = m_engine.getSimWorld().getHouseId();
		// Lists npcs who are not strangers and not in the player's current house, each entry
		// carrying the same action id.
		for (int ii = 1; ii < d_numSims; ii++)
		{
			// ignore strangers and people at home
			if (m_currentRelStates[ii] == 0 || getSimHome(ii) == playerHouseId)
				continue;

			AppEngine.menuAppendItem(targetMenuString, d_simNameStrings[ii]);
			AppEngine.menuAppendItem(targetMenuActions, actionIndex);
		}
	}

	public int getDominantCommodity(int npc)
	{
		final int[] levels = m_commodityLevelsF[npc];
		final int n = levels.length; 
		// Strictly greatest positive level wins with ties to the lower index; all zero gives 3.
		int commodity = 3;	// default if no dominant
		int maxLevel = 0;
		for (int ii = 0; ii < n; ii++)
		{
			if (levels[ii] > maxLevel)
			{
				maxLevel = levels[ii];
				commodity = ii;
			}
		}
		return commodity;
	}

	private int relStateToRelStateBit(int state)
	{
		// State 0 maps to bit 2; other states map to distinct powers of two matched against action
		// conditions.
		int bit = 2;
		switch (state)
		{
			case 0: break;
			case 1: bit = 4; break;
			case 2: bit = 32; break;
			case 3: bit = 1024; break;
			case 4: bit = 2048; break;
			case 5: bit = 8; break;
			case 6: bit = 64; break;
			case 7: bit = 128; break;
			case 8: bit = 16; break;
			case 9: bit = 256; break;
			case 10: bit = 512; break;
			case 11: bit = 4096; break;
			case 12: bit = 8192; break;
			case 13: bit = 16384; break;
			case 14: bit = 32768; break;
			default: AppEngine.ASSERT(false, "invalid state"); break;
		}
		return bit;
	}

	// true if the sim got this action at least minTimesTriggered times within the last maxTurnsAggo actions
	private boolean checkActionHistory(int npcIndex, int actionIndex, int minTimesTriggered, int maxTurnsAggo)
    {
	    int found = 0;
	    final short[] history = m_actionHistories[npcIndex];
		// maxTurnsAggo must not exceed 10, the history length.
		for (int jj = 0; jj < maxTurnsAggo; jj++)
		{
		    if (history[jj] == actionIndex)
		    {
		        found++;
		        if (found >= minTimesTriggered)
		            return true;
		    }
		}          

		return false;
    }
    
	private int calcActionEffect(int npcIndex, int actionIndex)
	{
		final int com = getDominantCommodity(npcIndex);
		final int relStateBit = relStateToRelStateBit(m_currentRelStates[npcIndex]);
		final byte[] commodityFlags = d_actionConditionCommodities[actionIndex];
		final byte[] traits = d_actionConditionTraits[actionIndex];
		final int[] relStateFlags = d_actionConditionRelStates[actionIndex];
		final short[] effectFlagsList = d_actionEffectFlags[actionIndex];

		// get last test first
		for (int jj = commodityFlags.length - 1; jj >= 0; jj--)
		{
			// must be such dominant commodity
			byte flag = commodityFlags[jj];
			if (flag != -1 && flag != com)
				continue;
			
			// must have such trait
			flag = traits[jj];
			if (flag != -1 && hasSimGotTrait(npcIndex, flag) == -1)
				continue;
			
			// must have such rel. state
			int flags = relStateFlags[jj];
			if (flags != 0 && (flags & relStateBit) == 0)
				continue;

			// must have been repeated recently
			flags = effectFlagsList[jj];
			// Bit 1 needs 2 uses in the last 4, bit 4 needs 6 in 10, bit 2 alone needs 3 in 6.
			if ((flags & 7) != 0) 
			{
				// how many times triggered and how far back to check in history
				int minTimesTriggered = 3;
				int maxTurnsAggo = 6;
				if ((flags & 1) != 0)
				{
					minTimesTriggered = 2;
					maxTurnsAggo = 4;
				}
				else if ((flags & 4) != 0)
				{
					minTimesTriggered = 6;
					maxTurnsAggo = 10;
				}
				if (!checkActionHistory(npcIndex, actionIndex, minTimesTriggered, maxTurnsAggo))
					continue;
			}
			
			// must have skill level
			if ((flags & 0x1f0) != 0)
			{
				int skill;
				if ((flags & 0x10) != 0)
					skill = 0;
				else if ((flags & 0x20) != 0)
					skill = 1;
				else if ((flags & 0x40) != 0)
					skill = 2;
				else if ((flags & 0x80) != 0)
					skill = 3;
				else
					skill = 4;
					
				int reqSkillLevel = 0x10000;
				if ((flags & 0x200) != 0)
					reqSkillLevel = 0x30000;
				if (m_skillLevelsF[skill] < reqSkillLevel)
					continue;
			}
			
			// must have buff conditions
			if ((flags & 0xc00) != 0)
			{
				// Bit 0x800 checks buff 4's triggers, otherwise buff 1's.
				int buffStatus = 1;
				if ((flags & 0x800) != 0)
					buffStatus = 4;
				if (!buffTriggerConditionsExist(buffStatus))
					continue;
			}

			// promotion only when there is a next level and its requirements are met
			if (actionIndex == 101 && (flags & 8) != 0 && (flags & 0x1000) == 0)
			{
				final byte careerType = d_simCareers[0];
				if (careerType == -1)
					continue;
				final byte currentLevel = d_simCareerLevels[0]; 
				if (currentLevel >= d_careerLevelDescStrings[careerType].length-1 || !careerRequirementsMet(careerType, currentLevel + 1))
					continue;
			}

			// found a match
			return jj;
		}

		return -1;
	}

	public boolean actionAccept(int call, int npc, int action)
	{
		if (call == 0)
		{
			// Precondition: an effect row must apply, since a -1 index is used directly.
			int effectIndex = calcActionEffect(npc, action);
			return (d_actionEffectFlags[action][effectIndex] & 0x1000) == 0;
		}
		else
			return true;
	}

	public int getActionTalkIcon(int actionId)
	{
		int talkIcons;

		switch (actionId)
		{
			default:
				AppEngine.ASSERT(false, "unknown action with talk phase");
			// Unknown ids fall through to the first group after the assert; 114 sets every bit so
			// every icon qualifies.
			case 19: case 20: case 28: case 92: case 93: case 94:
				talkIcons = 16;
				break;
			case 26: case 27:
			case 29: case 30: case 31: case 32: case 33: case 34: case 35: case 36: case 37: case 38:
			case 39: case 40: case 41: case 42: case 43: case 44: case 45: case 46: case 47: case 48:
			case 49: case 50: case 51: case 52: case 53: case 54: case 55: case 57: case 58: case 59:
			case 60:
			case 63: case 64: case 65: case 66: case 67: case 68:
			case 82: case 83:
			case 87: case 88: case 89: case 90: case 91:
			case 97: case 98: case 99: case 100: case 101: case 102: case 103: case 104: case 105:
			case 138: case 139: case 142:
				talkIcons = 1;
				break;
			case 61: case 69: case 74:
				talkIcons = 4;
				break;
			case 62:
				talkIcons = 64;
				break;
			case 70: case 75:
				talkIcons = 128;
				break;
			case 71: case 76:
				talkIcons = 512;
				break;
			case 73: case 77: case 140: case 141:
				talkIcons = 256;
				break;
			case 78: case 79: case 80:
				talkIcons = 32;
				break;
			case 96:
				talkIcons = 8;
				break;
			case 114:
				talkIcons = -1;
				break;
		}

		// pick a random icon among those matching the flags
		int matches = 0;
		// Counts matching icons first so rand can choose among them; bit 8 matches only the mask
		// 0x9 entry.
		for (int ii = 0; ii < SPEECHICONS.length; ii += 2) { if ((talkIcons & SPEECHICONS[ii + 1]) != 0) matches++; }
		final int rand = m_engine.rand(0, matches - 1);
		matches = 0;
		for (int ii = 0; ii < SPEECHICONS.length; ii += 2)
		{
			if ((talkIcons & SPEECHICONS[ii + 1]) != 0)
			{
				if (matches == rand)
					return SPEECHICONS[ii];
				matches++;
			}
		}
		
		// Fallback when no entry was chosen.
		return 203;
	}


	// CHANCE CARD FUNCTIONS
    public static final void DEBUG_CHANCE(String text) {
    }

	private boolean changeCardAppropriate(int index)
	{
		final byte no1 = d_chanceCardResultNo1s[index];
		final byte no2 = d_chanceCardResultNo2s[index];
		final byte yes1 = d_chanceCardResultYes1s[index];
		final byte yes2 = d_chanceCardResultYes2s[index];

		final int career = getSimCareer(0);
		AppEngine.ASSERT(career != -1, "chance card means sim should have a job");
		final int level = getSimCareerLevel(0);
		
		// Demotion cards are skipped at level 0 and promotion cards at the top level.
		if ((no1 == 2||no2 == 2||yes1 == 2||yes2 == 2) && level == 0)
		{
			DEBUG_CHANCE("avoiding demotion card");
			return false;
		}
		if ((no1 == 1||no2 == 1||yes1 == 1||yes2 == 1) && level == d_careerLevelDescStrings[career].length-1)
		{
			DEBUG_CHANCE("avoiding promotion card");
			return false;
		}
		
		return true;
	}

	public int getChanceCardForWork()
	{
		int ii;
		// Draws until an appropriate card comes up; at least one card must suit the current level.
		do
		{
			ii = m_engine.rand(0, d_chanceCardPrompts.length - 1);
			DEBUG_CHANCE("trying card: " + ii);
		}
		while (!changeCardAppropriate(ii));
		DEBUG_CHANCE("final card: " + ii);
		return ii;
	}
	
	public int getChanceCardOutcome(int ii, boolean accept)
	{
		final int rand = m_engine.randPercent();
		// Accepting gives 0 with the yes percentage, else 1; declining gives 2 with the no
		// percentage, else 3.
		if (accept)
			return rand < d_chanceCardYesPercents[ii] ? 0 : 1;
		else
			return rand < d_chanceCardNoPercents[ii] ? 2 : 3;
	}

	public int getChanceCardPromptString(int ii)
	{
		return d_chanceCardPrompts[ii];
	}
	
	public int getChanceCardOutcomeString(int ii, int answer)
	{
		// Answer 0 and unknown answers return the first yes string.
		switch (answer)
		{
			case 0: break;
			case 1: return d_chanceCardResultYes2Strings[ii];
			case 2: return d_chanceCardResultNo1Strings[ii];
			case 3: return d_chanceCardResultNo2Strings[ii];
			default:
				AppEngine.ASSERT(false, "invalid outcome");
				break;
		}
		return d_chanceCardResultYes1Strings[ii];
	}
	
	public void performChanceCardOutcome(int ii, int answer)
	{
		byte result;
		// Unknown answers fall through to the first yes result after the assert.
		switch (answer)
		{
			default: AppEngine.ASSERT(false, "invalid outcome"); 
			case 0: result = d_chanceCardResultYes1s[ii];	break;	
			case 1: result = d_chanceCardResultYes2s[ii];	break;	
			case 2: result = d_chanceCardResultNo1s[ii];	break;	
			case 3: result = d_chanceCardResultNo2s[ii];	break;	
		}

		final byte career = d_simCareers[0];
		final byte level = d_simCareerLevels[0];

		switch (result)
		{
			case 1:
				// promotion
				dreamCompleteEvent(61);
				// Promotion and demotion re-enter careerAcceptJob with the current career, showing
				// its message.
				careerAcceptJob(career, level + 1);
				break;
			case 2:
				// demotion
				careerAcceptJob(career, level - 1);
				break;
			case 3:
				// sacked
				careerAcceptJob(-1, 0);
				break;
			case 4:
			{
				// career item
				int itemId = -1;
				int amount = 1;
				// Careers 0 to 4 each grant a fixed item.
				switch (career)
				{
					case 0: itemId = 25; break;
					case 1: itemId = 14; break;
					case 2: itemId = 26; break;
					case 3: itemId = 37; break;
					case 4: itemId = 21; break;
					default: break;
				}
				adjustInventory(itemId, amount);
			} break;
			case 5:
				adjustMoney(1000);
				break;
			default:
				break;
		}
	}


	// QUEST FUNCTIONS
	private void initQuests()
	{
		if (m_questSims == null)
		{
			// Allocated once from the quest count; reset marks every quest unstarted.
			m_questSims = new byte[d_questPrompts.length];
			m_questTimes = new int[d_questPrompts.length];
		}

		// start off everything available
		AppEngine.fillArray(m_questSims, -1);
		AppEngine.fillArray(m_questTimes, -1);
	}

	public int getQuestPromptString(int questId)
	{
		return d_questPrompts[questId];
	}

	public int getQuestMessageString(int questId)
	{
		return d_questMessages[questId];
	}

	public int getQuestFlags(int questId)
	{
		return d_questFlags[questId];
	}

	private int getQuestForActionFinish(int action)
	{
		return AppEngine.indexOf(action, d_questFinishActions);
	}

    public static final void DEBUG_QUEST(String text) {
    }
	
	private void questCheckTriggers(int npcIndex, int actionId, boolean allow)
	{
		final int gameTimeAbs = getGameTimeAbs();
		final byte[] questSimQuests = d_simQuests[npcIndex];
		// Scans the npc's quests in order and starts or finishes at most one, returning at once.
		for (int jj = 0; jj < questSimQuests.length; jj++)
		{
			final byte questIndex = questSimQuests[jj];
			final int questDenied = m_questTimes[questIndex];
			boolean retrigger = false;
			
			if (m_questSims[questIndex] == npcIndex)
			{
				// Finishing the quest with its holder hands off to the scene and stops the scan.
				if (d_questFinishActions[questIndex] == actionId)
				{
					m_engine.getSceneGame().triggerFetchQuestEnd(questIndex, npcIndex);
					return;
				}
				else if (gameTimeAbs - questDenied < 1440)
				{
					DEBUG_QUEST("skip sim currently active");
					continue;
				}
				else
				{
					retrigger = true;
					DEBUG_QUEST("retrigger?");
				}
			}
			else if (m_questSims[questIndex] != -1)
			{
				DEBUG_QUEST("skip active");
				continue;		// in progress with other sim
			}
			
			// not accepting quests right now?
			if (!allow)
			{
				DEBUG_QUEST("skip supressed");
				continue;
			}
		
			// ask for quest now?
			if (AppEngine.indexOf(actionId, d_questTriggerActions[questIndex]) == -1)
				continue;
			
			// New offers need the npc free of other quests, a day since the last start or
			// completion, and a 30 in 100 roll.
			if (!retrigger)
			{
				// sim already has another quest?
				if (AppEngine.indexOf(npcIndex, m_questSims) != -1)
				{
					DEBUG_QUEST("other active");
					continue;
				}
	
				// time
				if (questDenied != -1 && gameTimeAbs - questDenied < 1440)
				{
					DEBUG_QUEST("skip time");
					continue;		// time delay
				}
				
				// chance test
				if (m_engine.randPercent() > 30)
				{
					DEBUG_QUEST("skip chance");
					continue;		// don't ask at this opportunity
				}
			}
	
			// commit
			m_questTimes[questIndex] = getGameTimeAbs();
	
			// quest started
			questStart(questIndex, npcIndex);
			return;
		}
	}
	
	private void questStart(int questIndex, int npcIndex)
	{
		AppEngine.ASSERT(m_questSims[questIndex] == -1 || m_questSims[questIndex] == npcIndex, "quest already in progress");
		m_questSims[questIndex] = (byte)npcIndex;
		m_engine.getSceneGame().triggerFetchQuest(questIndex, npcIndex);

		// Flag-based quests clear the status bit that questConditionsSatisfied later looks for.
		switch (questIndex)
		{
			case 0:
                unsetSimCurRelStateFlags(1, 4096);
				break;
			case 1:
                unsetSimCurRelStateFlags(1, 2048);
				break;
			case 4:
                unsetSimCurRelStateFlags(2, 8192);
				break;
			case 9:
                unsetSimCurRelStateFlags(13, 4096);
				break;
			case 16:
                unsetSimCurRelStateFlags(4, 4096);
				break;
			case 17:
                unsetSimCurRelStateFlags(4, 16384);
				break;
			case 18:
                unsetSimCurRelStateFlags(4, 2048);
				break;
			case 19:
                unsetSimCurRelStateFlags(2, 4096);
				break;
			case 20:
                unsetSimCurRelStateFlags(2, 16384);
				break;
			case 21:
                unsetSimCurRelStateFlags(2, 2048);
				break;
			case 31:
                unsetSimCurRelStateFlags(7, 4096);
				break;
			default:
				break;
		}
	}

	public void questCompleted(int questId)
	{
		// give money
		short income = d_questRewardCash[questId];
		if (income != 0)
			adjustMoney(income);

		// take item
		short item = d_questGiveItem[questId];
		if (item != -1)
		{
			AppEngine.ASSERT(m_inventory[item] > 0, "invalid giving");
			adjustInventory(item, -1);
		}

		int enabled = -1;		// can be asked again
		// Quests with flag 1 become -2 and are never offered again; others return to -1.
		if ((d_questFlags[questId] & 1) != 0)
			enabled = -2;		// never again
		m_questSims[questId] = (byte)enabled;
		m_questTimes[questId] = getGameTimeAbs();

		// Quest 22 also grants item 53.
		if (questId == 22)
			adjustInventory(53, 1);
	}

	private boolean questConditionsSatisfied(int questIndex)
	{
		final short[] relStatusFlags = m_currentRelStateFlags;
		switch (questIndex)
		{
			// Flag-based quests need a status bit on a specific npc; all others need the item in
			// stock.
			case 0: return (relStatusFlags[1] & 0x1000) != 0;
			case 1: return (relStatusFlags[1] & 0x800) != 0;
			case 4: return (relStatusFlags[2] & 0x2000) != 0;
			case 9: return (relStatusFlags[13] & 0x1000) != 0;
			case 16: return (relStatusFlags[4] & 0x1000) != 0;
			case 17: return (relStatusFlags[4] & 0x4000) != 0;
			case 18: return (relStatusFlags[4] & 0x800) != 0;
			case 19: return (relStatusFlags[2] & 0x1000) != 0;
			case 20: return (relStatusFlags[2] & 0x4000) != 0;
			case 21: return (relStatusFlags[2] & 0x800) != 0;
			case 31: return (relStatusFlags[7] & 0x1000) != 0;
			default:
				// the player needs the item to give
				AppEngine.ASSERT(d_questGiveItem[questIndex] != -1, "invalid quest items");
				return getInventoryCount(d_questGiveItem[questIndex]) > 0;
		}
	}

	
	// SIM FUNCTIONS
	private void initSims()
	{
		// player traits always have 5 slots
		if (d_simTraits[0].length != 5)
		{
			d_simTraits[0] = new byte[5];
			AppEngine.fillArray(d_simTraits[0], -1);
		}
	}

	public int getSimCount()
	{
		return d_numSims;
	}

	public int getSimName(int npc)
	{
		return d_simNameStrings[npc];
	}

	public int getSimPartner(int npc)
	{
		return d_simPartners[npc];
	}

	public int getSimMacromapColor(int npc)
	{
		return d_simMacromapColors[npc];
	}

	public int getSimAttribute(int npc, int attribute)
	{
		return d_simAttributes[npc][attribute];
	}

	public int getSimHome(int npc)
	{
		// Status bit 2 makes the npc report home 0.
		if (getSimCurRelStateFlags(npc, 2))
			return 0;
		return d_simHomes[npc];
	}

	public int getSimCareer(int npc)
	{
		// With the bonus, sim 10 reports career 4 at its top level regardless of the loaded table.
		if (npc == 10 && m_engine.isBonusUnlocked())
			return 4;
		return d_simCareers[npc];
	}

	public int getSimCareerLevel(int npc)
	{
		if (npc == 10 && m_engine.isBonusUnlocked())
			return d_careerLevelDescStrings[4].length-1;
		return d_simCareerLevels[npc];
	}

	public int getPresetCount()
	{
		return d_numPresets;
	}

	public byte[] getAttributePreset(int index)
	{
		return d_simPresets[index];
	}

	public void setPlayerSimAttribute(int type, int subTypeIndex)
	{
		d_simAttributes[0][type] = (byte)subTypeIndex;
	}

	public boolean hasSimGotFlag(int npc, int flag)
	{
		return (d_simFlags[npc] & flag) != 0;
	}

	public int hasSimGotTrait(int npc, int trait)
	{
		// Slot index of the trait, -1 if absent; passing -1 finds an empty player slot.
		return AppEngine.indexOf(trait, d_simTraits[npc]);
	}

	public boolean isTraitDiscovered(int npc, int trait)
	{
		final int traitIndex = hasSimGotTrait(npc, trait);
		if (traitIndex != -1)
			return m_knownTraits[npc][traitIndex] >= 3;
		return false;		
	}

	public boolean tryDiscoverTrait(int npc, int trait)
	{
		final byte[] discoveredTraits = m_knownTraits[npc];
		final int traitIndex = hasSimGotTrait(npc, trait);
		// Callers must pass a trait the npc has; the third sighting announces it on the ticker and
		// returns true.
		if (discoveredTraits[traitIndex] < 3)
		{
			discoveredTraits[traitIndex]++;
			if (discoveredTraits[traitIndex] == 3)
			{
				final int npcName = getSimName(npc);
				final short text = d_traitDescStrings[trait];
				m_engine.dynamicString(-12, 419, npcName, text);
				m_engine.getSceneGame().showTickerMessage(-12, -1);
				return true;
			}
		}

		return false;
	}

	public int getSimTraitCount(int sim)
	{
		return d_simTraits[sim].length;
	}

	public int getSimTrait(int sim, int index)
	{
		return d_simTraits[sim][index];
	}

	public int getNumPlayerTraits()
	{
		final byte[] traits = d_simTraits[0];
		// Filled player slots are those not -1.
		return traits.length - AppEngine.countOf(-1, traits);
	}

	public void traitPlayerAdd(int trait)
	{
		// Adding a trait already held does nothing; an excluded trait is dropped first, and with
		// no empty slot the add is ignored.
		if (hasSimGotTrait(0, trait) == -1)
		{
			short excludedTrait = d_traitExcludes[trait];
			if (excludedTrait != -1)
				traitPlayerRemove(excludedTrait);
			int index = hasSimGotTrait(0, -1);
			if (index != -1)
				d_simTraits[0][index] = (byte)trait;
		}
	}

	public void traitPlayerRemove(int trait)
	{
		int playerIndex = hasSimGotTrait(0, trait);
		if (playerIndex != -1)
			d_simTraits[0][playerIndex] = -1;
	}

	public int getSimByName(int text)
	{
		// Searches from index 1 so the player's name never matches.
		return AppEngine.indexOf(text, d_simNameStrings, 1);
	}
	

	public boolean acceptInvitation(int npc)
	{
		final byte simState = m_currentRelStates[npc];
		// Refused in states 2, 3 and 4 and inside the npc's sleeping window; the npc must also be
		// free.
		return simState != 2 && simState != 3 && simState != 4 && (getTimeFlags(npc) & 0x10) == 0 && (getTimeFlags(npc) & 8) != 0;
	}


	public void update(int ms)
	{
		// Game time and the phone roll advance every frame; the other four systems wait out the
		// delay.
		updateGameTime(ms);
		updateCareer(ms);
		if (!isDelayed())
			updateMotives(ms);
		if (!isDelayed())
			updateBuffs(ms);
		if (!isDelayed())
			updateRelationships(ms);
		if (!isDelayed())
			updateDreams(ms);
		// The delay counts down only while active and stops at zero.
		if (isDelayed())
			m_timeoutDelay = Math.max(m_timeoutDelay - ms, 0); 
	}

	public void newScene()
	{
		setFastforward(false);

		// just entered scene
		setLastNPC(-1);

		// Scene entry clears decay adjusts, met-this-scene bits, commodities and action histories.
		final int[] motivesF = m_motiveDecayAdjustsF;
        AppEngine.fillArray(motivesF, 0);

		// relationship reset
		for (int ii = 1; ii < d_numSims; ii++)
		{
			unsetSimCurRelStateFlags(ii, 1);
			AppEngine.fillArray(m_commodityLevelsF[ii], 0);
			AppEngine.fillArray(m_actionHistories[ii], -1);
		}

		unsetSimCurRelStateFlags(0, 1);

		delayAlerts();
	}

	public void delayAlerts()
	{
		m_timeoutDelay = 2500;
	}

	public boolean isDelayed()
	{
		return m_timeoutDelay != 0;
	}


	public void newGame()
	{
		// discover the persona's goals
		int n = getTaskCount();
		int perkFlags = getPersonaFlags();
		for (int ii = 0; ii < n; ii++)
		{
			if ((getTaskFlags(ii) & perkFlags) != 0)
				m_engine.setGoalDiscovered(ii);
		}
		
		setQuickLinkVisited(100);
	}


	// OBJECT STATE FUNCTIONS
	private void initObjectValues()
	{
		if (m_objectStateIds == null)
		{
			// A fixed 100-slot table; saveObjectValue asserts when full.
			m_objectStateIds = new short[100];
			m_objectStateValues = new int[100];
			m_objectStateTimes = new int[100];
		}
		AppEngine.fillArray(m_objectStateIds, -1);
		AppEngine.fillArray(m_objectStateValues, 0);
		AppEngine.fillArray(m_objectStateTimes, 0);
	}

	public void saveObjectValue(int type, int objectId, int state)
	{
		AppEngine.ASSERT(objectId >= 0, "invalid id");

		int index;
		// Type 3 with object 17 packs to 785; the short store needs type and id small enough to
		// fit.
		final int id = (type << 8) | objectId;
		final int stateIndex = AppEngine.indexOf(id, m_objectStateIds);

		// object state set to base, so stop storing
		if (state == 0 && stateIndex != -1)
		{
			removeObjectValue(type, objectId);
		}
		else
		{
			if (stateIndex != -1)
				index = stateIndex;
			else
			{
				// find free slot
				index = AppEngine.indexOf(-1, m_objectStateIds);
				AppEngine.ASSERT(index != -1, "no room in persistant object data");
			}
	
			m_objectStateIds[index] = (short)id;
			m_objectStateValues[index] = state;
			// Each save stamps the current game minute, readable through getObjectValueTime.
			m_objectStateTimes[index] = getGameTimeAbs();
		}
	}

	public int getObjectValue(int type, int objectId)
	{
		AppEngine.ASSERT(objectId >= 0, "invalid id");

		final int index = AppEngine.indexOf((type << 8) | objectId, m_objectStateIds);
		if (index == -1)
			return 0;
		return m_objectStateValues[index];
	}

	public int getObjectValueTime(int type, int objectId)
	{
		AppEngine.ASSERT(objectId >= 0, "invalid id");
		
		final int index = AppEngine.indexOf((type << 8) | objectId, m_objectStateIds);
		// Returns -1 when nothing is stored.
		if (index == -1)
			return -1;
		return m_objectStateTimes[index];
	}

	public void removeObjectValue(int type, int objectId)
	{
		final int index = AppEngine.indexOf((type << 8) | objectId, m_objectStateIds);
		if (index != -1)
		{
			m_objectStateIds[index] = -1;
			m_objectStateValues[index] = 0;
			m_objectStateTimes[index] = 0;
		}
	}


	// GAME FUNCTIONS
	public void resetRMSGameData()
	{
		// Time must be set before initDreams, which stamps the time-range slots with the current
		// minute.
		initGameTimeMoney();
		initInventory();
		initSkills();
		initCareer();
		m_persona = -1;
		AppEngine.fillArray(d_simTraits[0], -1);
		initDreams();
		initMotives();
		initBuffs();
		initMoods();
		initQuests();
		initSims();
		initRelationships();
		initObjectValues();
		AppEngine.fillArray(d_simAttributes[0], 0);
	}

	/**
	 * Reads exactly what saveRMSGameData writes; array lengths come from the loaded tables, so a
	 * save must match them.
	 */
	public void loadRMSGameData(DataInputStream dis) throws IOException
	{
		// sim attributes and traits
		for (int ii = 0; ii < 10; ii++)
			d_simAttributes[0][ii] = dis.readByte();
		byte[] traits = d_simTraits[0];
		for (int ii = 0; ii < 5; ii++)
			traits[ii] = dis.readByte();
		
		// game time state 
		m_timeTimer = dis.readInt();
		m_timeTotal = dis.readInt();

		// money
		m_money = dis.readInt();
		m_moneySpent = dis.readInt();
		m_furnitureStage = dis.readByte();
		m_houseUpgradeDay = dis.readShort();

		// inventory
		for (int ii = 0; ii < m_inventory.length; ii++)
			m_inventory[ii] = dis.readByte();
		
		// skills
		for (int ii = 0; ii < m_skillLevelsF.length; ii++)
			m_skillLevelsF[ii] = dis.readInt();
		
		// career state 
		d_simCareers[0] = dis.readByte();
		d_simCareerLevels[0] = dis.readByte();
		m_careerAcceptDay = dis.readByte();
		m_careerDaysWorked = dis.readShort();
		m_careerDaysMissed = dis.readShort();
		for (int ii = 0; ii < m_careerLevelsAttained.length; ii++)
			m_careerLevelsAttained[ii] = dis.readByte();
		m_phoneCareer = dis.readByte();
		m_phoneCareerTimer = dis.readInt();

		// persona
		m_persona = dis.readByte();

		// dream
		m_dream = dis.readByte();
		m_dreamLGCSeed = dis.readShort();
		m_dreamTimer = dis.readInt();
		for (int ii = 0; ii < m_promises.length; ii++)
			m_promises[ii] = dis.readByte();
		m_personaGoalsCompleted = dis.readInt();
		m_achievements = dis.readInt();
		for (int ii = 0; ii < m_timeRanges.length; ii++)
			m_timeRanges[ii] = dis.readInt();
		m_dreamFishCount = dis.readShort();
		m_dreamHarvestCount = dis.readShort();
		for (int ii = 0; ii < m_woohooTimes.length; ii++)
			m_woohooTimes[ii] = dis.readInt();
		
		// quicklinks
		m_quickLinkFlags = dis.readInt();
		
		// motives 
		for (int ii = 0; ii < m_motiveLevelsF.length; ii++)
			m_motiveLevelsF[ii] = dis.readInt();

		// buffs 
		for (int ii = 0; ii < 6; ii++)
		{
			m_buffsActive[ii] = dis.readShort();
			m_buffTimers[ii] = dis.readInt();
		}
		// Decay factors are not saved; they are rebuilt from the loaded buffs, then mood is
		// recomputed.
		AppEngine.fillArray(m_motiveDecayFactorsF, 65536);
		for (int ii = 0; ii < 6; ii++)
		{
			final short buf = m_buffsActive[ii];
			if (buf != -1)
			{
				for (int jj = 0; jj < d_buffEffectMotive[buf].length; jj++)
					m_motiveDecayFactorsF[d_buffEffectMotive[buf][jj]] -= d_buffEffectMotiveFactors[buf][jj];
			}
		}
		applyBuffsToMood();
		
		// relationship 
		int n = d_numSims;		// ignore player data
		// Player relationship data is not stored; npcs start at index 1.
		for (int ii = 1; ii < n; ii++)
		{
			m_currentRelStates[ii] = dis.readByte();
			m_currentRelStateFlags[ii] = dis.readShort();
			final int[] levels = m_currentRelLevelsF[ii];
			for (int jj = 0; jj < levels.length; jj++)
				levels[jj] = dis.readInt();
			
			byte[] doneTraits = m_knownTraits[ii];
			for (int jj = 0; jj < doneTraits.length; jj++)
				doneTraits[jj] = dis.readByte();
		}
		
        // object data
        for (int ii = 0; ii < 100; ii++)
        {
        	m_objectStateIds[ii] = dis.readShort();
        	m_objectStateValues[ii] = dis.readInt();
        	m_objectStateTimes[ii] = dis.readInt();
		}

        // quests 
		for (int ii = 0; ii < m_questSims.length; ii++)
		{
			m_questSims[ii] = dis.readByte();
			m_questTimes[ii] = dis.readInt();
		}
	}

	/**
	 * Motive decay factors, moods, commodity levels and action histories are not stored; loading
	 * rebuilds factors and mood, and the rest keep their current values.
	 */
	public void saveRMSGameData(DataOutputStream dis) throws IOException
	{
		// sim attributes and traits
		for (int ii = 0; ii < 10; ii++)
			dis.writeByte(d_simAttributes[0][ii]);
		byte[] traits = d_simTraits[0];
		for (int ii = 0; ii < 5; ii++)
			dis.writeByte(traits[ii]);
		
		// game time state 
		dis.writeInt(m_timeTimer);
		dis.writeInt(m_timeTotal);

		// money
		dis.writeInt(m_money);
		dis.writeInt(m_moneySpent);
		dis.writeByte(m_furnitureStage);
		dis.writeShort(m_houseUpgradeDay);

		// inventory
		for (int ii = 0; ii < m_inventory.length; ii++)
			dis.writeByte(m_inventory[ii]);
		
		// skills
		for (int ii = 0; ii < m_skillLevelsF.length; ii++)
			dis.writeInt(m_skillLevelsF[ii]);
		
		// career state 
		dis.writeByte(d_simCareers[0]);
		dis.writeByte(d_simCareerLevels[0]);
		dis.writeByte(m_careerAcceptDay);
		dis.writeShort(m_careerDaysWorked);
		dis.writeShort(m_careerDaysMissed);
		for (int ii = 0; ii < m_careerLevelsAttained.length; ii++)
			dis.writeByte(m_careerLevelsAttained[ii]);
		dis.writeByte(m_phoneCareer);
		dis.writeInt(m_phoneCareerTimer);

		// persona
		dis.writeByte(m_persona);

		// dream
		dis.writeByte(m_dream);
		dis.writeShort(m_dreamLGCSeed);
		dis.writeInt(m_dreamTimer);
		for (int ii = 0; ii < m_promises.length; ii++)
			dis.writeByte(m_promises[ii]);
		dis.writeInt(m_personaGoalsCompleted);
		dis.writeInt(m_achievements);
		for (int ii = 0; ii < m_timeRanges.length; ii++)
			dis.writeInt(m_timeRanges[ii]);
		dis.writeShort(m_dreamFishCount);
		dis.writeShort(m_dreamHarvestCount);
		for (int ii = 0; ii < m_woohooTimes.length; ii++)
			dis.writeInt(m_woohooTimes[ii]);
		
		// quicklinks
		dis.writeInt(m_quickLinkFlags);
		
		// motives 
		for (int ii = 0; ii < m_motiveLevelsF.length; ii++)
			dis.writeInt(m_motiveLevelsF[ii]);

		// buffs 
		for (int ii = 0; ii < 6; ii++)
		{
			dis.writeShort(m_buffsActive[ii]);
			dis.writeInt(m_buffTimers[ii]);
		}
		
		// relationship 
		int n = d_numSims;		// ignore player data
		for (int ii = 1; ii < n; ii++)
		{
			dis.writeByte(m_currentRelStates[ii]);
			dis.writeShort(m_currentRelStateFlags[ii]);
			final int[] levels = m_currentRelLevelsF[ii];
			for (int jj = 0; jj < levels.length; jj++)
				dis.writeInt(levels[jj]);
			
			byte[] doneTraits = m_knownTraits[ii];
			for (int jj = 0; jj < doneTraits.length; jj++)
				dis.writeByte(doneTraits[jj]);
		}
		
        // object data
        for (int ii = 0; ii < 100; ii++)
        {
        	dis.writeShort(m_objectStateIds[ii]);
        	dis.writeInt(m_objectStateValues[ii]);
        	dis.writeInt(m_objectStateTimes[ii]);
		}

        // quests 
		for (int ii = 0; ii < m_questSims.length; ii++)
		{
			dis.writeByte(m_questSims[ii]);
			dis.writeInt(m_questTimes[ii]);
		}
    }


	public void cheatMenuHook(int actionId)
	{
		// Relationship cheats act on the last npc, so one must be set first.
		final int lastNPC = m_lastNPC;
		final int[] skillLevelsF = m_skillLevelsF;

		switch (actionId)
		{
			case 0:
				// Adds 60 game minutes, 1000 ms of clock each.
				updateGameTime(60 * 1000);
				break;
			case 1:
				updateGameTime(24 * 60 * 1000);
				break;
			case 2:
			{
				final int value = 3276800;
				final int[] levels = m_motiveLevelsF;
				for (int ii = 0; ii < levels.length; ii++)
					levels[ii] = value;
			} break;
			case 3:
			{
				relationshipStateTransition(lastNPC, 5);
			} break;
			case 4:
			{
				relationshipStateTransition(lastNPC, 2);
			} break;
			case 5:
			{
				relationshipStateTransition(lastNPC, 8);
			} break;
			case 6:
			{
				relationshipStateTransition(lastNPC, 6);
			} break;
			case 7:
			{
				relationshipStateTransition(lastNPC, 3);
			} break;
			case 8:
			{
				relationshipStateTransition(lastNPC, 9);
			} break;
			case 9:
			{
				relationshipStateTransition(lastNPC, 7);
			} break;
			case 10:
			{
				relationshipStateTransition(lastNPC, 4);
			} break;
			case 11:
			{
				relationshipStateTransition(lastNPC, 10);
			} break;
			case 12:
			{
				for (int ii = 1; ii < d_numSims; ii++)
				{
					if (m_currentRelStates[ii] == 0)
						relationshipStateTransition(ii, 5);
				}
			} break;
			case 13:
				skillLevelsF[0] = Math.max(skillLevelsF[0] - (1<<16), 0);
				skillLevelsF[0] = 5 * (1 << 16)  - 5;
				break;
			case 14:
				skillLevelsF[0] = Math.min(skillLevelsF[0] + (1<<16), 5 * (1 << 16));
				break;
			case 15:
				skillLevelsF[1] = Math.max(skillLevelsF[1] - (1<<16), 0);
				skillLevelsF[1] = 5 * (1 << 16)  - 5;
				break;
			case 16:
				skillLevelsF[1] = Math.min(skillLevelsF[1] + (1<<16), 5 * (1 << 16));
				break;
			case 17:
				skillLevelsF[2] = Math.max(skillLevelsF[2] - (1<<16), 0);
				skillLevelsF[2] = 5 * (1 << 16)  - 5;
				break;
			case 18:
				skillLevelsF[2] = Math.min(skillLevelsF[2] + (1<<16), 5 * (1 << 16));
				break;
			case 19:
				skillLevelsF[3] = Math.max(skillLevelsF[3] - (1<<16), 0);
				skillLevelsF[3] = 5 * (1 << 16)  - 5;
				break;
			case 20:
				skillLevelsF[3] = Math.min(skillLevelsF[3] + (1<<16), 5 * (1 << 16));
				break;
			case 21:
				skillLevelsF[4] = Math.max(skillLevelsF[4] - (1<<16), 0);
				skillLevelsF[4] = 5 * (1 << 16)  - 5;
				break;
			case 22:
				skillLevelsF[4] = Math.min(skillLevelsF[4] + (1<<16), 5 * (1 << 16));
				break;
			case 23:
			{
				// new dream
				m_dream = (byte)dreamNew();
				m_dreamTimer = 0;
			} break;
			case 24:
			{
				// complete all goals
                for (int ii = 0; ii < d_dreamDescStrings.length; ii++)
                {
					m_engine.setGoalDiscovered(ii);
					m_engine.setGoalCompleted(ii);
                }
				m_engine.unlockBonus();
			} break;
			case 25:
			{
				// fill inventory
				for (int ii = 0; ii < m_inventory.length; ii++)
					m_inventory[ii] = (byte)m_engine.getSimWorld().getItemMaxInventory(ii);
			} break;
			default:
				break;
		}
	}
}
