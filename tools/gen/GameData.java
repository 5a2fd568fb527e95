package gen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The game data every in-game job runs on: resources 66 (/bo palettes), 67 (/bp SimData,
 * {@link GameSimData}), 68 (/bq houses), 70 (/bs world), 41/42/43 (tile maps), 55 (/bd repair
 * board) and the tileset images 1, 3, 4.
 *
 * Layouts are the loaders' (SimWorld.initWorld/initHouses/initColors, SimData.initData,
 * TileMap.load, SceneGame.loadRepairingMiniGameBoard); all big-endian. Values are placeholders
 * that make each rule reachable in play. Text is string ids ({@link #STR_OBJECT} and the other
 * STR_ bases; the strings themselves are written elsewhere). Every id used below is named in the
 * tables of this file and of GameSimData, so a tester can look up "which object does X".
 *
 * World coordinates: a world tile (tx, tz) is centred on screen pixel (512 + 16(tx - tz),
 * 272 + 8(tx + tz)); tile maps put cell (x, y) at pixel (16x, 8y). Everything is kept near the
 * origin (tiles -12..12), inside the 64x64 attribute layer.
 */
public final class GameData
{
	private GameData()
	{
	}

	// ------------------------------------------------------------------------------------------
	// String id bases (data text). Skills use the ids the code itself names (493 + 7 * skill).

	static final int STR_OBJECT = 1000; // + object type (0..119)
	static final int STR_ACTION = 1120; // + action id (0..166)
	static final int STR_ITEM = 1300; // + item id (0..53)
	static final int STR_DREAM = 1360; // + dream id (0..82)
	static final int STR_CAREER = 1460; // + 10 * career: desc, death1, death2, raise fail, level descs
	static final int STR_PERSONA = 1510; // + 2 * persona: desc, long desc
	static final int STR_MOTIVE = 1522; // + motive
	static final int STR_BUFF = 1528; // + buff
	static final int STR_TRAIT = 1540; // + trait
	static final int STR_RELSTATE = 1557; // + 2 * state: desc, "to" text (%1 = NPC name)
	static final int STR_SIM = 1587; // + sim
	static final int STR_COMMODITY = 1590; // + commodity (%1 = NPC name)
	static final int STR_CARD = 1600; // + 5 * card: prompt, yes1, yes2, no1, no2
	static final int STR_QUEST = 1615; // + 2 * quest: prompt, message (%1 = NPC name)
	static final int STR_LAST = 1622;

	// ------------------------------------------------------------------------------------------
	// Object types (resource 70). Types are table indices; the code names 0-4, 7-11, 40, 46-53,
	// 77, 99, 100, 117 and the shops 112/113/115/116 itself.

	static final int OBJ_PLAYER = 0, OBJ_NPC = 1, OBJ_SPAWN = 2, OBJ_START = 3, OBJ_TOWN = 4;
	static final int OBJ_FISHING = 5, OBJ_EFFECT = 7, OBJ_MONEY = 8, OBJ_PUDDLE = 9;
	static final int OBJ_BUILDPOINT = 10, OBJ_BENCHPOINT = 11, OBJ_SPOT = 12;
	static final int OBJ_PLOT = 17; // empty garden plot; planting turns it into 18..22
	static final int OBJ_FRIDGE = 23, OBJ_STOVE = 24, OBJ_SHOWER = 25, OBJ_TOILET = 26, OBJ_BED = 27;
	static final int OBJ_COMPUTER = 28, OBJ_TV = 29, OBJ_CATALOGUE = 31, OBJ_AGENT = 32;
	static final int OBJ_XMAS = 33, OBJ_DECOR = 34, OBJ_SOFA = 35, OBJ_HOTTUB = 36, OBJ_BOOKCASE = 37;
	static final int OBJ_CHAIR = 40, OBJ_DOOR = 46, OBJ_DOOR_GLASS = 47, OBJ_PHONE = 77;
	static final int OBJ_MAPANIM = 99, OBJ_HOME = 100, OBJ_HOUSE1 = 101, OBJ_HOUSE2 = 102;
	static final int OBJ_WORK0 = 103; // workplaces of careers 0..4: 103..107
	static final int OBJ_SKI = 110;
	static final int OBJ_SHOP_HARDWARE = 112, OBJ_SHOP_GROCERY = 113, OBJ_SHOP_BONUS = 115,
			OBJ_SHOP_SPORTS = 116, OBJ_LAKESIDE = 117;
	static final int OBJECT_COUNT = 120;

	// Object flags (SimWorld/MapObject/SceneGame).
	static final int SEL = 1; // cursor can select it in play
	static final int BUILD = 2; // cursor can select it in build mode
	static final int SPOT = 4; // storage spot / build point: no footprint painted
	static final int TIP = 0x10; // tooltip shows the name
	static final int QUICK = 0x20; // quick link
	static final int RESIDENTS = 0x40; // name built from the residents
	static final int FACE = 0x780; // facings 0..3 allowed
	static final int DEST = 0x800; // NPCs walk to it on the town map
	static final int GOTO = 0x1000; // adds "Go here" (108)
	static final int OBJ = 0x2000; // a plain MapObject is created
	static final int SIM = 0x4000; // a MapObjectSim is created
	static final int GROUND_PLANT = 0x10000, BEST = 0x20000;
	static final int SHARED = 0x400000; // interest points shared: any number of sims use it at once
	static final int BREAKABLE = 0x4000000, MESSABLE = 0x8000000;
	static final int STAGE1 = 0x10000000, STAGE2 = 0x20000000; // available from furniture stage 1 / 2
	static final int FURNITURE = SEL | BUILD | TIP | OBJ | FACE;
	static final int PLACE = SEL | TIP | QUICK | DEST | OBJ | FACE | SHARED; // a place on the town map

	// Parent types the code tests (0 = sims, so furniture never uses it).
	static final int P_PUDDLE = 1, P_BED = 4, P_TOILET = 5, P_CHAIR = 6, P_COMPUTER = 8, P_DOOR = 10,
			P_FRIDGE = 13, P_TV = 15, P_PLANT = 16, P_SHOWER = 17, P_STOVE = 19, P_MISC = 20, P_PLACE = 21;

	// Need flags (autonomy: checkNeeds uses the object's first action).
	static final int NEED_HUNGER = 2, NEED_SLEEP = 4, NEED_HYGIENE = 8, NEED_BLADDER = 16, NEED_FUN = 64;

	/** Anim used wherever data names an anim: the placeholder anims cover every id. */
	static final int ANIM = 203;

	// ------------------------------------------------------------------------------------------
	// Items (resource 70). Ids the code names: tools 0-3, Christmas 4-6, tending 7/8, seeds 9-13,
	// produce 15/16/17/19/23, career items 14/21/25/26/37, fish 34-39, car 40, quest item 53.

	static final int ITEM_CLEANING_KIT = 0, ITEM_TOOLBOX = 1, ITEM_ROD = 2, ITEM_SKIS = 3;
	static final int ITEM_LIGHTS = 4, ITEM_SNOWMAN = 5, ITEM_SLEIGH = 6;
	static final int ITEM_WATERING_CAN = 7, ITEM_FERTILISER = 8, ITEM_SEED0 = 9; // seeds 9..13
	static final int ITEM_FLOWERS = 22, ITEM_BALL = 29; // the fetch quests' items
	static final int ITEM_SALAD = 24, ITEM_GROCERIES = 27, ITEM_PASTA = 28; // recipes 0, 1 and their ingredient
	static final int ITEM_CAR = 40;
	static final int ITEM_COUNT = 54;

	// Item flags: cookable (recipe), plantable (seed), shops 113/115/116/112.
	static final int COOKABLE = 0x800, SEED = 0x40;
	static final int SHOP_GROCERY = 4096, SHOP_BONUS = 8192, SHOP_SPORTS = 16384, SHOP_HARDWARE = 32768;

	// ------------------------------------------------------------------------------------------
	// Action ids used by the world data (names and phases: GameSimData.ACTIONS).

	static final int A_GOTO_TOWN = 109, A_CLEAN = 111, A_REPAIR = 112, A_PLANT = 113, A_TALK_PLANT = 114;
	static final int A_TEND = 115, A_HARVEST = 116, A_UPROOT = 117, A_EAT = 118, A_SHOWER = 119;
	static final int A_TOILET = 121, A_SLEEP = 123, A_NAP = 125, A_MOVIE = 127, A_COOK = 128;
	static final int A_WATCH_TV = 130, A_COMPUTER = 131, A_LIGHTS_ON = 134, A_LIGHTS_OFF = 135;
	static final int A_BUY_FURNITURE = 136, A_CALL = 138, A_INVITE = 139, A_UPGRADE = 141;
	static final int A_JOB_SEARCH = 142, A_APPLY = 143, A_SHOP = 144, A_QUIT_JOB = 145, A_SKI = 147;
	static final int A_MOP = 151, A_RING = 152, A_CLOSE_DOOR = 153, A_KNOCK = 154, A_BARGE_IN = 155;
	static final int A_FISH = 156, A_ENTER = 162, A_EAT_OUT = 164, A_WORK = 165, A_LAKE = 166;

	// ------------------------------------------------------------------------------------------

	public static void write(String outDir) throws IOException
	{
		if (ResourceGenerator.FILE_NAMES == null)
			ResourceGenerator.readProgramTables(new File(new File(outDir).getAbsoluteFile().getParentFile(), "java/constants"));
		put(outDir, 66, palettes());
		put(outDir, 67, GameSimData.simData());
		put(outDir, 68, houses());
		put(outDir, 70, world());
		put(outDir, 41, lakesideMap());
		put(outDir, 42, townMap());
		put(outDir, 43, encounterMap());
		put(outDir, 55, repairBoard());
		// Tilesets: 8 tiles of 16x8 per row, 32 rows = tile ids 0..255 (255 = not drawn).
		put(outDir, 1, Png.indexed(128, 256));
		put(outDir, 3, Png.indexed(128, 256));
		put(outDir, 4, Png.indexed(128, 256));
	}

	static void put(String outDir, int id, byte[] data) throws IOException
	{
		ResourceGenerator.write(outDir, ResourceGenerator.fileName(id), data);
	}

	/** Big-endian writer with the loaders' field widths. */
	static final class Out
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream d = new DataOutputStream(bytes);

		Out b(int v) throws IOException
		{
			if (v < -128 || v > 255)
				throw new IllegalArgumentException("byte out of range: " + v);
			d.writeByte(v);
			return this;
		}

		Out s(int v) throws IOException
		{
			if (v < -32768 || v > 65535)
				throw new IllegalArgumentException("short out of range: " + v);
			d.writeShort(v);
			return this;
		}

		Out i(int v) throws IOException
		{
			d.writeInt(v);
			return this;
		}

		/** A count read with readByte: must stay 0..127. */
		Out count(int n) throws IOException
		{
			if (n < 0 || n > 127)
				throw new IllegalArgumentException("count out of range: " + n);
			return b(n);
		}

		byte[] done() throws IOException
		{
			d.flush();
			return bytes.toByteArray();
		}
	}

	// ------------------------------------------------------------------------------------------
	// Palettes: resource 66 (SimWorld.initColors). 36 patches of 4 colours; 8 power palettes.
	// Patches 0 (macromap source) and 1..4 (macromap bank targets), 5/11/20/31..35 are the sim
	// source patches (getSimPatches); the palettes list target patches 6..10, 12..19, 21..30.
	// The colours are greys/tints not found in any placeholder PNG palette, so nothing is
	// recoloured, but each swatch in create-a-sim shows its own colour (entries 1..3).

	static final int PATCHES = 36;
	static final int[][] PALS = {
		{ 6, 7, 8 }, // 0 skin (attr 1)
		{ 9, 10, 12 }, // 1 hair colour (attr 3)
		{ 13, 14, 15 }, // 2 hair accent (attr 4)
		{ 16, 17, 18 }, // 3 top colour (attr 5)
		{ 19, 21, 22, 23 }, // 4 top style (attr 6 = attr 5 + 1 when on; 0 = off)
		{ 24, 25, 26 }, // 5 bottom colour (attr 7)
		{ 27, 28, 29, 30 }, // 6 bottom style (attr 8 = attr 7 + 1 when on)
		{ 6, 9, 13 }, // 7 shoes colour (attr 9)
	};

	static byte[] palettes() throws IOException
	{
		Out o = new Out();
		o.count(PATCHES);
		for (int p = 0; p < PATCHES; p++)
		{
			o.count(4);
			for (int c = 0; c < 4; c++)
			{
				// a tint per patch: channel values 0x20..0xE0, distinct per (patch, entry)
				int r = 0x20 + ((p * 37 + c * 11) % 0xC0);
				int g = 0x20 + ((p * 53 + c * 29) % 0xC0);
				int b = 0x20 + ((p * 71 + c * 47) % 0xC0);
				o.i((r << 16) | (g << 8) | b | 0x010101);
			}
		}
		o.count(PALS.length);
		for (int[] pal : PALS)
		{
			o.count(pal.length);
			for (int e : pal)
				o.b(e);
		}
		return o.done();
	}

	// ------------------------------------------------------------------------------------------
	// World: resource 70 (SimWorld.initWorld).

	/** One object type. */
	static final class Obj
	{
		int parent = P_MISC, name, icon = ANIM, flags, need, buy = -1, sell = 0, w = 1, h = 1, anim = ANIM;
		int[] animSets = {};
		int[][] interest = {};
		int[] actions = {};
	}

	static final int[][] IP_EAST = { { 1, 0 } };
	static final int[][] IP_AROUND = { { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 } };

	static Obj[] objects()
	{
		Obj[] t = new Obj[OBJECT_COUNT];
		for (int i = 0; i < t.length; i++)
		{
			t[i] = new Obj();
			t[i].name = STR_OBJECT + i; // unused types: a name, no flags (createObject makes nothing)
		}
		// sims: no footprint (they never block), interest points around them for walking up.
		// NPCs are selectable; the player is not (initMacroMap makes it selectable on the town
		// map only, where FIRE on it opens the quick links of town places).
		for (int s : new int[] { OBJ_PLAYER, OBJ_NPC })
		{
			Obj o = t[s];
			o.parent = 0;
			o.flags = (s == OBJ_NPC ? SEL : 0) | SIM | FACE;
			o.w = o.h = 0;
			o.interest = IP_AROUND;
		}
		// markers: type 2 = spawn in the player's house (and one per NPC at home), type 3 = the
		// player's start in other houses and on zoom maps (created plain there). Never drawn.
		t[OBJ_SPAWN].w = t[OBJ_SPAWN].h = 0;
		t[OBJ_START].w = t[OBJ_START].h = 0;
		t[OBJ_START].flags = 0;
		// town object / bus stop: NPCs arrive on and leave from it; no footprint so invited NPCs
		// standing on it can walk off
		o(t, OBJ_TOWN, P_PLACE, SEL | TIP | OBJ | FACE, 0, 0).interest = IP_EAST;
		t[OBJ_TOWN].actions = new int[] { A_GOTO_TOWN };
		// fishing spot (lakeside): hidden during the minigame
		o(t, OBJ_FISHING, P_MISC, SEL | TIP | OBJ | FACE, 1, 1).interest = IP_EAST;
		t[OBJ_FISHING].actions = new int[] { A_FISH };
		// effects and money floaters: plain, no footprint
		o(t, OBJ_EFFECT, P_MISC, OBJ, 0, 0);
		o(t, OBJ_MONEY, P_MISC, OBJ, 0, 0);
		// puddle left by an accident (action 4): parent 1 (isObjectAt(1, ..)), mopped with 151
		o(t, OBJ_PUDDLE, P_PUDDLE, SEL | TIP | OBJ | FACE, 0, 0).interest = IP_EAST;
		t[OBJ_PUDDLE].actions = new int[] { A_MOP };
		// build points (placing furniture) and bench-top points
		o(t, OBJ_BUILDPOINT, P_MISC, SPOT | OBJ | FACE, 1, 1);
		o(t, OBJ_BENCHPOINT, P_MISC, SPOT | OBJ | FACE, 1, 1);
		// storage spot: where bought/moved 1x1 furniture can go (house records only, never created)
		t[OBJ_SPOT].flags = SPOT;
		// garden: empty plot 17 and the plants 18..22 (seeds 9..13); all ground plants
		o(t, OBJ_PLOT, P_PLANT, SEL | TIP | OBJ | FACE | GROUND_PLANT, 1, 1).interest = IP_EAST;
		t[OBJ_PLOT].actions = new int[] { A_PLANT };
		for (int p = 18; p <= 22; p++)
		{
			o(t, p, P_PLANT, SEL | TIP | OBJ | FACE | GROUND_PLANT, 1, 1).interest = IP_EAST;
			t[p].actions = new int[] { A_TEND, A_HARVEST, A_TALK_PLANT, A_UPROOT };
		}
		// furniture of the houses (all 1x1, interest point in front)
		furniture(t, OBJ_FRIDGE, P_FRIDGE, NEED_HUNGER, 300, 0, A_EAT);
		furniture(t, OBJ_STOVE, P_STOVE, 0, 250, 0, A_COOK);
		furniture(t, OBJ_SHOWER, P_SHOWER, NEED_HYGIENE, 350, MESSABLE, A_SHOWER);
		furniture(t, OBJ_TOILET, P_TOILET, NEED_BLADDER, 150, MESSABLE, A_TOILET);
		furniture(t, OBJ_BED, P_BED, NEED_SLEEP, 200, 0, A_SLEEP, A_NAP);
		furniture(t, OBJ_COMPUTER, P_COMPUTER, 0, -1, BREAKABLE, A_COMPUTER);
		t[OBJ_COMPUTER].interest = new int[][] { { 1, -1 } }; // the chair's tile (facing 0)
		furniture(t, OBJ_TV, P_TV, NEED_FUN, 150, BREAKABLE, A_WATCH_TV);
		furniture(t, OBJ_CATALOGUE, P_MISC, 0, -1, 0, A_BUY_FURNITURE);
		furniture(t, OBJ_AGENT, P_MISC, 0, -1, 0, A_UPGRADE);
		furniture(t, OBJ_XMAS, P_MISC, 0, -1, 0, A_LIGHTS_ON, A_LIGHTS_OFF);
		furniture(t, OBJ_DECOR, P_MISC, 0, 100, 0);
		furniture(t, OBJ_SOFA, P_MISC, 0, 2000, BEST);
		furniture(t, OBJ_HOTTUB, P_MISC, 0, 300, STAGE1);
		furniture(t, OBJ_BOOKCASE, P_MISC, 0, 400, STAGE2 | BEST);
		furniture(t, OBJ_PHONE, P_MISC, 0, 100, 0, A_JOB_SEARCH, A_CALL, A_INVITE);
		// computer chair: created by the computer two tiles off (+x, -z), no footprint
		o(t, OBJ_CHAIR, P_CHAIR, OBJ | FACE, 0, 0).interest = IP_EAST;
		// front door (parent 10) and its companion 47; inside/outside interest points
		o(t, OBJ_DOOR, P_DOOR, SEL | TIP | OBJ | FACE, 1, 1).interest = new int[][] { { 1, 0 }, { -1, 0 } };
		t[OBJ_DOOR].actions = new int[] { A_RING, A_KNOCK, A_BARGE_IN, A_CLOSE_DOOR };
		for (int c = 47; c <= 53; c += 2)
			o(t, c, P_MISC, OBJ, 0, 0);
		// tilemap anim objects (no tilemap uses anims, but creatable)
		o(t, OBJ_MAPANIM, P_MISC, OBJ, 0, 0);
		// town map places
		place(t, OBJ_HOME, A_ENTER).anim = 173; // forced to 173..175 by upgrade level
		place(t, OBJ_HOUSE1, A_ENTER).flags |= RESIDENTS;
		place(t, OBJ_HOUSE2, A_ENTER).flags |= RESIDENTS;
		for (int c = 0; c < 5; c++)
			place(t, OBJ_WORK0 + c, A_APPLY, A_WORK, A_QUIT_JOB);
		place(t, OBJ_SKI, A_SKI);
		place(t, OBJ_SHOP_HARDWARE, A_SHOP);
		place(t, OBJ_SHOP_GROCERY, A_SHOP, A_EAT_OUT);
		place(t, OBJ_SHOP_BONUS, A_SHOP);
		place(t, OBJ_SHOP_SPORTS, A_SHOP, A_MOVIE);
		place(t, OBJ_LAKESIDE, A_LAKE);
		return t;
	}

	static Obj o(Obj[] t, int type, int parent, int flags, int w, int h)
	{
		Obj o = t[type];
		o.parent = parent;
		o.flags = flags;
		o.w = w;
		o.h = h;
		return o;
	}

	static Obj furniture(Obj[] t, int type, int parent, int need, int buy, int extraFlags, int... actions)
	{
		Obj o = o(t, type, parent, FURNITURE | extraFlags, 1, 1);
		o.need = need;
		o.buy = buy;
		o.sell = buy > 0 ? buy / 2 : 0; // not for sale: not sellable either (it could not come back)
		o.interest = IP_EAST;
		o.actions = actions;
		return o;
	}

	static Obj place(Obj[] t, int type, int... actions)
	{
		Obj o = o(t, type, P_PLACE, PLACE, 1, 1);
		o.interest = new int[][] { { 1, 0 }, { 0, 1 } };
		o.actions = actions;
		return o;
	}

	/** Anim sets: set 0 = the objects' fallback, set 1 = the sims' (all facings anim 203). */
	static final int ANIM_SETS = 2;

	/** Appearances 0 (attr0 == 0), 1 (other), 2 (town map walk), 3 (town map car): one slot each. */
	static final int APPEARANCES = 4;

	// Tile ids. House floor fill 16 and walls 60 are the code's; road tiles 6/7/16/17/86/87/94/95
	// and garden tiles 4..23 are drawn by the code. TOWN_TILE is the walkable town map tile,
	// ZOOM_TILE the zoom maps' ground. NO_TILE is in every tile array the house code searches, so
	// a house without rooms never matches (tilemapFixupHouse/initAttributesHouse do nothing).
	static final int TOWN_TILE = 0, ZOOM_TILE = 1, NO_TILE = 200, NO_BLOCKER = 254;

	static byte[][] tileArrays()
	{
		byte[][] a = new byte[37][];
		for (int i = 0; i < a.length; i++)
			a[i] = new byte[] { (byte) NO_TILE };
		a[0] = new byte[] { 16, 86, 94, 6, 6, 6, 6, 6 }; // road column, corner 0
		a[1] = new byte[] { 17, 87, 95, 7, 7, 7, 7, 7 }; // road column, corner 1
		a[2] = new byte[] { 94 }; // diagonal swap: 94 on even columns ...
		a[3] = new byte[] { 95 }; // ... becomes 95 (array 3 at least as long as array 2)
		a[4] = new byte[] { 16 }; // random floor (only with rooms)
		a[34] = new byte[] { TOWN_TILE }; // town map walkable tiles
		a[35] = new byte[] { (byte) NO_BLOCKER }; // zoom map 43 blockers: none
		a[36] = new byte[] { (byte) NO_BLOCKER }; // zoom map 41 blockers: none
		return a;
	}

	static byte[] world() throws IOException
	{
		Out o = new Out();
		Obj[] t = objects();
		o.s(t.length);
		for (Obj x : t)
		{
			o.b(x.parent).s(x.name).s(x.icon).i(x.flags).s(x.need).s(x.buy).s(x.sell).b(x.w).b(x.h).s(x.anim);
			o.count(x.animSets.length);
			for (int s : x.animSets)
				o.s(s);
			o.count(x.interest.length);
			for (int[] p : x.interest)
				o.b(p[0]).b(p[1]);
			o.count(x.actions.length);
			for (int a : x.actions)
				o.s(a);
		}
		// anim sets: ANIM_SETS x 4 facings
		o.s(ANIM_SETS);
		for (int i = 0; i < ANIM_SETS * 4; i++)
			o.s(ANIM);
		// appearances: one slot each {normal set 1, mirrored set 0 (= none)}
		o.count(APPEARANCES);
		for (int i = 0; i < APPEARANCES; i++)
			o.count(1).s(1).s(0);
		o.b(0).b(0); // skipped
		byte[][] arrays = tileArrays();
		o.count(arrays.length);
		for (byte[] arr : arrays)
		{
			o.count(arr.length);
			for (byte b : arr)
				o.b(b);
		}
		Item[] items = items();
		o.count(items.length);
		for (Item x : items)
			o.s(x.name).s(x.icon).i(x.flags).s(x.buy).s(x.sell).b(x.max);
		// recipes: item, replenish (hunger points), ingredients
		int[][] recipes = {
			{ ITEM_SALAD, 40, ITEM_GROCERIES }, // recipe 0 (dream 36)
			{ ITEM_PASTA, 60, ITEM_GROCERIES, 15 }, // recipe 1: groceries and a tomato
		};
		o.count(recipes.length);
		for (int[] r : recipes)
		{
			o.b(r[0]).b(r[1]).count(r.length - 2);
			for (int k = 2; k < r.length; k++)
				o.b(r[k]);
		}
		return o.done();
	}

	static final class Item
	{
		int name, icon = ANIM, flags, buy, sell, max = 9;
	}

	static Item[] items()
	{
		Item[] t = new Item[ITEM_COUNT];
		for (int i = 0; i < t.length; i++)
		{
			t[i] = new Item();
			t[i].name = STR_ITEM + i; // distinct: getItemByName/getRecipeByName look items up by name
		}
		item(t, ITEM_CLEANING_KIT, SHOP_HARDWARE, 40, 1);
		item(t, ITEM_TOOLBOX, SHOP_HARDWARE, 60, 1);
		item(t, ITEM_ROD, SHOP_SPORTS, 50, 1);
		item(t, ITEM_SKIS, SHOP_SPORTS, 80, 1);
		item(t, ITEM_LIGHTS, SHOP_HARDWARE, 30, 1);
		item(t, ITEM_SNOWMAN, SHOP_HARDWARE, 40, 1);
		item(t, ITEM_SLEIGH, SHOP_HARDWARE, 150, 1);
		item(t, ITEM_WATERING_CAN, SHOP_HARDWARE, 20, 1);
		item(t, ITEM_FERTILISER, SHOP_GROCERY, 5, 9);
		for (int s = 0; s < 5; s++)
			item(t, ITEM_SEED0 + s, SHOP_GROCERY | SEED, 10, 9);
		for (int produce : new int[] { 15, 16, 17, 19, 23 }) // harvests of plants 18, 21, 19, 22, 20
			item(t, produce, SHOP_GROCERY, 8, 20);
		item(t, 18, SHOP_GROCERY, 6, 9); // bread
		item(t, 20, SHOP_GROCERY, 12, 9); // cheese
		item(t, ITEM_FLOWERS, SHOP_GROCERY, 15, 9);
		item(t, ITEM_SALAD, SHOP_GROCERY | COOKABLE, 20, 1);
		item(t, ITEM_GROCERIES, SHOP_GROCERY, 10, 9);
		item(t, ITEM_PASTA, SHOP_GROCERY | COOKABLE, 30, 1);
		item(t, ITEM_BALL, SHOP_SPORTS, 15, 9);
		for (int f = 34; f <= 39; f++) // fish, caught by rank; also sold at the sports shop
			item(t, f, SHOP_SPORTS, 20 + 10 * (f - 34), 9);
		item(t, ITEM_CAR, SHOP_BONUS, 500, 1);
		item(t, 41, SHOP_BONUS, 200, 1); // designer outfit
		// career items (chance card result 4): no shop, sellable nowhere
		for (int c : new int[] { 14, 21, 25, 26 })
			t[c].max = 5;
		t[53].max = 5; // quest 22's reward (no quest 22 in this data)
		return t;
	}

	static void item(Item[] t, int id, int flags, int buy, int max)
	{
		t[id].flags = flags;
		t[id].buy = buy;
		t[id].sell = buy / 2;
		t[id].max = max;
	}

	// ------------------------------------------------------------------------------------------
	// Houses: resource 68 (SimWorld.initHouses). No rooms and no room doors: the whole house map is
	// floor 16 with walls 60, everything walkable (see tileArrays). Houses 0, 1, 2 are the player's
	// house levels (town object 100), 3 and 4 the NPCs' homes (101, 102).

	/** {x, z, type, facing} */
	static int[][] playerHouse(int level)
	{
		List<int[]> l = new ArrayList<int[]>();
		l.add(new int[] { 0, 0, OBJ_SPAWN, 0 });
		l.add(new int[] { 0, 2, OBJ_SPAWN, 0 }); // NPCs that moved in (action 99) spawn here
		l.add(new int[] { 0, -2, OBJ_SPAWN, 0 });
		l.add(new int[] { 6, 0, OBJ_DOOR, 0 });
		l.add(new int[] { 6, 4, OBJ_TOWN, 0 });
		l.add(new int[] { -4, -6, OBJ_FRIDGE, 0 });
		l.add(new int[] { -4, -4, OBJ_STOVE, 0 });
		l.add(new int[] { -4, -2, OBJ_SHOWER, 0 });
		l.add(new int[] { -4, 0, OBJ_TOILET, 0 });
		l.add(new int[] { -4, 2, OBJ_BED, 0 });
		l.add(new int[] { -4, 4, OBJ_TV, 0 });
		l.add(new int[] { -4, 7, OBJ_COMPUTER, 0 }); // chair at (-3, 6)
		l.add(new int[] { 2, -6, OBJ_PHONE, 0 });
		l.add(new int[] { 2, -4, OBJ_CATALOGUE, 0 });
		l.add(new int[] { 2, -2, OBJ_AGENT, 0 });
		l.add(new int[] { 2, 2, OBJ_XMAS, 0 });
		l.add(new int[] { 2, 5, OBJ_PLOT, 0 }); // the garden is drawn around the first plant object
		// free storage spots for bought and moved furniture
		l.add(new int[] { -1, -7, OBJ_SPOT, 0 });
		l.add(new int[] { -1, -5, OBJ_SPOT, 0 });
		l.add(new int[] { -1, 8, OBJ_SPOT, 0 });
		for (int k = 0; k < level; k++) // bigger houses: two more spots per level
		{
			l.add(new int[] { 9, -6 + 4 * k, OBJ_SPOT, 0 });
			l.add(new int[] { 9, -4 + 4 * k, OBJ_SPOT, 0 });
		}
		return l.toArray(new int[0][]);
	}

	/** An NPC home: the player's start (3), one spawn (2) per resident, door, town object, needs. */
	static int[][] npcHouse()
	{
		return new int[][] {
			{ 0, 0, OBJ_START, 0 },
			{ 0, 2, OBJ_SPAWN, 0 },
			{ 6, 0, OBJ_DOOR, 0 },
			{ 6, 4, OBJ_TOWN, 0 },
			{ -4, -4, OBJ_FRIDGE, 0 },
			{ -4, -2, OBJ_SHOWER, 0 },
			{ -4, 0, OBJ_TOILET, 0 },
			{ -4, 2, OBJ_BED, 0 },
			{ -4, 4, OBJ_TV, 0 },
			{ 2, -4, OBJ_STOVE, 0 },
		};
	}

	static byte[] houses() throws IOException
	{
		Out o = new Out();
		Object[][] houses = {
			{ OBJ_HOME, playerHouse(0) },
			{ OBJ_HOME, playerHouse(1) },
			{ OBJ_HOME, playerHouse(2) },
			{ OBJ_HOUSE1, npcHouse() },
			{ OBJ_HOUSE2, npcHouse() },
		};
		o.count(houses.length);
		for (Object[] h : houses)
		{
			o.s((Integer) h[0]);
			o.count(0); // rooms
			o.count(0); // doors
			int[][] objs = (int[][]) h[1];
			o.count(objs.length);
			for (int[] x : objs)
				o.b(x[0]).b(x[1]).s(x[2]).s(x[3]);
		}
		return o.done();
	}

	// ------------------------------------------------------------------------------------------
	// Tile maps: resources 41, 42, 43 (TileMap.load). 64x64 cells (1024x512 px) covering the
	// world tiles around the origin; objects at the screen pixel of their tile's centre.

	static final int MAP_W = 64, MAP_H = 64;

	static byte[] tileMap(int tile, int[][] objects) throws IOException
	{
		Out o = new Out();
		o.b(0).b(MAP_W).b(MAP_H).b(0).b(0);
		for (int i = 0; i < MAP_W * MAP_H; i++)
			o.b(tile);
		o.b(objects.length);
		for (int[] x : objects) // {type, tx, tz}
			o.s(x[0]).s(512 + 16 * (x[1] - x[2])).s(272 + 8 * (x[1] + x[2]));
		o.b(0); // no anims
		return o.done();
	}

	/** Town map (42): the player's home and the NPC homes, workplaces, shops, lakeside, ski slope. */
	static byte[] townMap() throws IOException
	{
		return tileMap(TOWN_TILE, new int[][] {
			{ OBJ_HOME, -8, -8 },
			{ OBJ_HOUSE1, -8, 0 },
			{ OBJ_HOUSE2, -8, 8 },
			{ OBJ_WORK0, 0, -10 },
			{ OBJ_WORK0 + 1, 0, -6 },
			{ OBJ_WORK0 + 2, 0, -2 },
			{ OBJ_WORK0 + 3, 0, 2 },
			{ OBJ_WORK0 + 4, 0, 6 },
			{ OBJ_SHOP_HARDWARE, 8, -9 },
			{ OBJ_SHOP_GROCERY, 8, -5 },
			{ OBJ_SHOP_BONUS, 8, -1 },
			{ OBJ_SHOP_SPORTS, 8, 3 },
			{ OBJ_LAKESIDE, 8, 8 },
			{ OBJ_SKI, 4, -12 },
			{ OBJ_TOWN, 4, 10 },
		});
	}

	/** Lakeside (41): start, bus stop, two fishing spots. */
	static byte[] lakesideMap() throws IOException
	{
		return tileMap(ZOOM_TILE, new int[][] {
			{ OBJ_START, 0, 0 },
			{ OBJ_TOWN, 4, 4 },
			{ OBJ_FISHING, -4, -2 },
			{ OBJ_FISHING, -4, 2 },
		});
	}

	/** Encounter map (43): start (the NPC stands one tile -z of it) and a bus stop. */
	static byte[] encounterMap() throws IOException
	{
		return tileMap(ZOOM_TILE, new int[][] {
			{ OBJ_START, 0, 0 },
			{ OBJ_TOWN, 4, 4 },
		});
	}

	// ------------------------------------------------------------------------------------------
	// Repair board: resource 55. 4 wires of directions (0 right, 1 down-right, 2 up-right, ...),
	// each with one turn (dir 1 or 2 sets the spark's turn column); ends 0..3 map clipper rows.

	static byte[] repairBoard() throws IOException
	{
		Out o = new Out();
		int[][] wires = { { 0, 1, 0, 0, 0 }, { 0, 2, 0, 0, 0 }, { 0, 0, 1, 0, 0 }, { 0, 0, 2, 0, 0 } };
		for (int[] w : wires)
		{
			o.b(w.length);
			for (int d : w)
				o.b(d);
		}
		for (int e = 0; e < 4; e++)
			o.b(e);
		return o.done();
	}
}
