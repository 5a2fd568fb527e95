package game;

import constants.AnimConstants;
import constants.ResourceConstants;
import constants.SoundEventConstants;

import generic.MathExt;
import generic.ResourceManager;
import generic.TileMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sims-specific game world.
 */
public final class SimWorld implements AnimConstants, ResourceConstants, SoundEventConstants {
	// -------------------------
	// *** STATIC CONSTANTS ***
	// -------------------------

	// screen offset of <0,0> tile in 2D map
	private static final int ZOOMMAP_OFFSET_X = 512;
	private static final int ZOOMMAP_OFFSET_Y = 264;

	// house indexes for each level of the player's house
	private static final byte[] PLAYER_HOUSE_LIST = { 0, 1, 2 };

	// house specific anims for the mini map
	private static final short[] PLAYER_HOUSE_MM_ANIMS = { 173, 174, 175 };

	public static boolean GLOW = true;
	public static int ANIM_GLOW_TIME = 100;
	public static boolean LIGHT_UP = false;

	public static boolean option_winter = true;

	/**
	 * Object flag bits for each of the four facing directions.
	 */
	public static final int[] ROTATION_FLAGS = new int[] { 128, 256, 512, 1024 };

	// -------------------------
	// *** STATIC DEFINITIONS ***
	// -------------------------

	// pointer to main application instance
	private AppEngine m_engine;

	// -------------------------
	// *** OBJECT DATA ***
	// -------------------------
	private byte[] d_objectParents;
	private short[] d_objectStringIds;
	private short[] d_objectActionIcons;

	// object flags
	private int[] d_objectFlags;
	private short[] d_objectNeeds;

	private short[] d_objectBuyPrices;
	private short[] d_objectSellPrices;

	private byte[] d_objectFootprintWidths;
	private byte[] d_objectFootprintHeights;

	private short[] d_objectAnimIds;
	private short[][] d_objectAnimSetIds;
	private byte[][] d_objectInterestPointXs;
	private byte[][] d_objectInterestPointYs;

	private short[][] d_objectActions;

	private short[] d_animSetIndexes;
	private short[][] d_appearances;

	// tile arrays
	private byte[][] d_tileArrays;

	private short[] d_itemDescStringIds;
	private short[] d_itemIcons;
	private int[] d_itemFlags;
	private short[] d_itemBuyPrices;
	private short[] d_itemSellPrices;
	private byte[] d_itemMaxInventory;

	private byte[] d_recipeItems;
	private byte[] d_recipeReplenishes;
	private short[][] d_recipeIngredients;

	// house data structure
	private short[] d_houseMacroObjects;

	private byte[][] d_houseRoomXs;
	private byte[][] d_houseRoomYs;
	private byte[][] d_houseRoomWidths;
	private byte[][] d_houseRoomHeights;
	private byte[][] d_houseRoomFloors;
	private byte[][] d_houseRoomWalls;
	private byte[][] d_houseDoorXs;
	private byte[][] d_houseDoorYs;
	private byte[][] d_houseDoorWidths;
	private byte[][] d_houseObjectXs;
	private byte[][] d_houseObjectZs;
	private short[][] d_houseObjectTypes;
	private byte[][] d_houseObjectFacingDirs;

	private int m_houseIndex;

	// level of the player's house
	private byte m_playerHouseLevel;

	// a copy of the player's house object data for editing/easy swapping
	private byte[] m_playerHouseObjectXs;
	private byte[] m_playerHouseObjectZs;
	private short[] m_playerHouseObjectTypes;
	private byte[] m_playerHouseObjectFacingDirs;

	// -------------------------
	// *** WORLD AND OBJECTS ***
	// -------------------------

	// viewport rect
	private int m_viewportX;
	private int m_viewportY;
	private int m_viewportWidth;
	private int m_viewportHeight;

	// screen offset of the <0,0> tile (pixels and fixed point)
	private int m_screenOffsetX;
	private int m_screenOffsetY;
	private int m_screenOffsetXF;
	private int m_screenOffsetYF;

	private int m_attribWidth;
	private int m_attribHeight;
	private int m_attribOffsetX;
	private int m_attribOffsetZ;

	// the attribute layer
	// bit 7: tile is blocked
	// bits 0..3: room index + 1 (inside houses)
	private byte[] m_attributesLayer;

	// the tile maps
	private TileMap m_tileMap;
	private TileMap m_tileMapWalls;

	// camera
	private int m_cameraPosX;
	private int m_cameraPosZ;

	// power palette engine
	private int[][] d_patches;

	private byte[][] d_pals;

	// -------------------------
	// *** PATHFIND ***
	// -------------------------
	private int m_pathStartX;
	private int m_pathStartY;
	private int m_pathDestX;
	private int m_pathDestY;

	private int[] m_pathAvoidTiles;
	private int m_pathNumAvoidTiles;

	private int m_pathOffsetX;
	private int m_pathOffsetY;

	// open list and closed list
	private short[] m_pathOpenList;
	private int m_pathOpenCount;

	private short[] m_pathClosedList;
	private int m_pathClosedCount;

	// parent array, for backtracking the path
	private short[][] m_pathParentArray;

	// F cost array
	private int[][] m_pathFCost;

	// G cost array
	private int[][] m_pathGCost;

	// H cost array
	private int[][] m_pathHCost;

	// final path (x, y pairs)
	private short[] m_pathList;

	// pathfind flags
	private int m_pathFlags;

	/**
	 * Ctor.
	 * 
	 * @param engine
	 *            pointer to main application instance
	 */
	public SimWorld(AppEngine engine) {
		m_engine = engine;

		initWorld();
		initHouses();
		initColors();

		pathInit();
	}

	private static final short lookupSimsWorld(DataInputStream stream) throws IOException {
		return stream.readShort();
	}

	private void initWorld() {
		// load the binary file
		ResourceManager rm = m_engine.getResourceManager();
		try {
			// Apart from the object and anim-set counts, every count is a signed byte, so each
			// such list holds at most 127 entries. A larger count reads as negative and the
			// allocation throws NegativeArraySizeException, which the IOException handler does not
			// catch.
			DataInputStream stream = new DataInputStream(rm.loadBinaryFile(70));

			// object data
			short objectCount = stream.readShort();
			byte[] objectParents = new byte[objectCount];
			short[] objectStringIds = new short[objectCount];
			short[] objectActionIcons = new short[objectCount];
			int[] objectFlags = new int[objectCount];
			short[] objectNeeds = new short[objectCount];

			short[] objectBuyPrices = new short[objectCount];
			short[] objectSellPrices = new short[objectCount];

			byte[] objectFootprintWidths = new byte[objectCount];
			byte[] objectFootprintHeights = new byte[objectCount];

			short[] objectAnimIds = new short[objectCount];
			short[][] objectAnimSetIds = new short[objectCount][];
			byte[][] objectInterestPointXs = new byte[objectCount][];
			byte[][] objectInterestPointYs = new byte[objectCount][];
			short[][] objectActions = new short[objectCount][];

			for (int objIdx = 0; objIdx < objectCount; ++objIdx) {
				objectParents[objIdx] = stream.readByte();

				objectStringIds[objIdx] = lookupSimsWorld(stream);
				objectActionIcons[objIdx] = lookupSimsWorld(stream);
				objectFlags[objIdx] = stream.readInt();
				objectNeeds[objIdx] = lookupSimsWorld(stream);
				if (objectNeeds[objIdx] == -1) { // empty needs point at 0
					objectNeeds[objIdx] = 0;
				}

				objectBuyPrices[objIdx] = stream.readShort();
				objectSellPrices[objIdx] = stream.readShort();

				objectFootprintWidths[objIdx] = stream.readByte();
				objectFootprintHeights[objIdx] = stream.readByte();

				objectAnimIds[objIdx] = lookupSimsWorld(stream);

				byte animSetCount = stream.readByte();
				short[] animSets = new short[animSetCount];
				for (int setIdx = 0; setIdx < animSetCount; ++setIdx) {
					animSets[setIdx] = stream.readShort();
				}

				byte interestPointCount = stream.readByte();
				byte[] objectInterestPointX = new byte[interestPointCount];
				byte[] objectInterestPointY = new byte[interestPointCount];
				for (int ipIdx = 0; ipIdx < interestPointCount; ++ipIdx) {
					objectInterestPointX[ipIdx] = stream.readByte();
					objectInterestPointY[ipIdx] = stream.readByte();
				}

				byte actionCount = stream.readByte();
				short[] actions = new short[actionCount];
				for (int actIdx = 0; actIdx < actionCount; ++actIdx) {
					actions[actIdx] = lookupSimsWorld(stream);
				}

				objectAnimSetIds[objIdx] = animSets;
				objectInterestPointXs[objIdx] = objectInterestPointX;
				objectInterestPointYs[objIdx] = objectInterestPointY;
				objectActions[objIdx] = actions;
			}

			// four entries per anim set
			int animSetIndexCount = stream.readShort() << 2;
			// Four entries per appearance, indexed by getAnim as (appearance << 2) + pose.
			short[] animSetIndexes = new short[animSetIndexCount];

			for (int idx = 0; idx < animSetIndexCount; ++idx) {
				animSetIndexes[idx] = lookupSimsWorld(stream);
			}

			// appearances
			byte appearanceCount = stream.readByte();
			short[][] appearances = new short[appearanceCount][];

			for (int appIdx = 0; appIdx < appearanceCount; ++appIdx) {
				// Two entries per slot, normal then mirrored, in the order getSubAppearanceAnimSet
				// reads them.
				int animCount = stream.readByte() << 1;
				short[] appearance = new short[animCount];

				for (int animIdx = 0; animIdx < animCount; ++animIdx) {
					appearance[animIdx] = stream.readShort();
				}
				appearances[appIdx] = appearance;
			}

			// skip two unused bytes
			stream.readByte();
			stream.readByte();

			// tileArrays
			byte tileArrayCount = stream.readByte();
			byte[][] tileArrays = new byte[tileArrayCount][];

			for (int tileArrayIdx = 0; tileArrayIdx < tileArrayCount; ++tileArrayIdx) {
				byte[] tileArray = new byte[stream.readByte()];
				stream.readFully(tileArray);

				tileArrays[tileArrayIdx] = tileArray;
			}

			// items
			byte itemCount = stream.readByte();
			short[] itemDescStringIds = new short[itemCount];
			short[] itemIcons = new short[itemCount];
			int[] itemFlags = new int[itemCount];
			short[] itemBuyPrices = new short[itemCount];
			short[] itemSellPrices = new short[itemCount];
			byte[] itemMaxInventory = new byte[itemCount];

			for (int itemIdx = 0; itemIdx < itemCount; ++itemIdx) {
				itemDescStringIds[itemIdx] = lookupSimsWorld(stream);
				itemIcons[itemIdx] = lookupSimsWorld(stream);
				itemFlags[itemIdx] = stream.readInt();
				itemBuyPrices[itemIdx] = stream.readShort();
				itemSellPrices[itemIdx] = stream.readShort();
				itemMaxInventory[itemIdx] = stream.readByte();
			}

			// recipe items
			byte recipeCount = stream.readByte();
			byte[] recipeItems = new byte[recipeCount];
			byte[] recipeReplenishes = new byte[recipeCount];
			short[][] recipeIngredients = new short[recipeCount][];

			for (int recipeIdx = 0; recipeIdx < recipeCount; ++recipeIdx) {
				recipeItems[recipeIdx] = stream.readByte();
				recipeReplenishes[recipeIdx] = stream.readByte();
				byte ingredientCount = stream.readByte();
				short[] ingredients = new short[ingredientCount];

				for (int ingIdx = 0; ingIdx < ingredientCount; ++ingIdx) {
					// Ingredient bytes are sign-extended into shorts.
					ingredients[ingIdx] = (short) stream.readByte();
				}
				recipeIngredients[recipeIdx] = ingredients;
			}

			stream.close();

			// Fields are assigned only after the whole file has parsed; on an IOException they
			// stay null.
			d_objectParents = objectParents;
			d_objectStringIds = objectStringIds;
			d_objectActionIcons = objectActionIcons;
			d_objectFlags = objectFlags;
			d_objectNeeds = objectNeeds;

			d_objectBuyPrices = objectBuyPrices;
			d_objectSellPrices = objectSellPrices;

			d_objectFootprintWidths = objectFootprintWidths;
			d_objectFootprintHeights = objectFootprintHeights;

			d_objectAnimIds = objectAnimIds;
			d_objectAnimSetIds = objectAnimSetIds;
			d_objectInterestPointXs = objectInterestPointXs;
			d_objectInterestPointYs = objectInterestPointYs;
			d_objectActions = objectActions;

			d_animSetIndexes = animSetIndexes;
			d_appearances = appearances;
			d_tileArrays = tileArrays;

			// items
			d_itemDescStringIds = itemDescStringIds;
			d_itemIcons = itemIcons;
			d_itemFlags = itemFlags;
			d_itemBuyPrices = itemBuyPrices;
			d_itemSellPrices = itemSellPrices;
			d_itemMaxInventory = itemMaxInventory;

			// recipes
			d_recipeItems = recipeItems;
			d_recipeReplenishes = recipeReplenishes;
			d_recipeIngredients = recipeIngredients;

		} catch (IOException e) {
		}
	}

	private static final short lookupSimsHouses(DataInputStream stream) throws IOException {
		return stream.readShort();
	}

	/**
	 * Init the house data.
	 */
	private void initHouses() {
		ResourceManager rm = m_engine.getResourceManager();
		try {
			DataInputStream stream = new DataInputStream(rm.loadBinaryFile(68));

			// house count defines the number of houses defined in the binary file
			byte houseCount = stream.readByte();

			// house data
			short[] houseMacroObjects = new short[houseCount];

			byte[][] houseRoomXs = new byte[houseCount][];
			byte[][] houseRoomYs = new byte[houseCount][];
			byte[][] houseRoomWidths = new byte[houseCount][];
			byte[][] houseRoomHeights = new byte[houseCount][];
			byte[][] houseRoomFloors = new byte[houseCount][];
			byte[][] houseRoomWalls = new byte[houseCount][];
			byte[][] houseDoorXs = new byte[houseCount][];
			byte[][] houseDoorYs = new byte[houseCount][];
			byte[][] houseDoorWidths = new byte[houseCount][];
			byte[][] houseObjectXs = new byte[houseCount][];
			byte[][] houseObjectZs = new byte[houseCount][];
			short[][] houseObjectTypes = new short[houseCount][];
			byte[][] houseObjectFacingDirs = new byte[houseCount][];

			for (int houseIdx = 0; houseIdx < houseCount; ++houseIdx) {
				houseMacroObjects[houseIdx] = lookupSimsHouses(stream);

				// rooms
				byte roomCount = stream.readByte();

				byte[] houseRoomX = new byte[roomCount];
				byte[] houseRoomY = new byte[roomCount];
				byte[] houseRoomWidth = new byte[roomCount];
				byte[] houseRoomHeight = new byte[roomCount];
				byte[] houseRoomFloor = new byte[roomCount];
				byte[] houseRoomWall = new byte[roomCount];

				for (int roomIdx = 0; roomIdx < roomCount; ++roomIdx) {
					houseRoomX[roomIdx] = stream.readByte();
					houseRoomY[roomIdx] = stream.readByte();
					houseRoomWidth[roomIdx] = stream.readByte();
					houseRoomHeight[roomIdx] = stream.readByte();
					// Floor and wall types are stored as shorts and narrowed to bytes.
					houseRoomFloor[roomIdx] = (byte) lookupSimsHouses(stream);
					houseRoomWall[roomIdx] = (byte) lookupSimsHouses(stream);
				}

				// doors
				byte doorCount = stream.readByte();
				byte[] houseDoorX = new byte[doorCount];
				byte[] houseDoorY = new byte[doorCount];
				byte[] houseDoorWidth = new byte[doorCount];

				for (int doorIdx = 0; doorIdx < doorCount; ++doorIdx) {
					houseDoorX[doorIdx] = stream.readByte();
					houseDoorY[doorIdx] = stream.readByte();
					houseDoorWidth[doorIdx] = stream.readByte();
				}

				// furniture objects
				byte objectCount = stream.readByte();

				byte[] houseObjectX = new byte[objectCount];
				byte[] houseObjectZ = new byte[objectCount];
				short[] houseObjectType = new short[objectCount];
				byte[] houseObjectFacingDir = new byte[objectCount];

				for (int objIdx = 0; objIdx < objectCount; ++objIdx) {
					houseObjectX[objIdx] = stream.readByte();
					houseObjectZ[objIdx] = stream.readByte();
					houseObjectType[objIdx] = lookupSimsHouses(stream);
					houseObjectFacingDir[objIdx] = (byte) lookupSimsHouses(stream);
				}

				houseRoomXs[houseIdx] = houseRoomX;
				houseRoomYs[houseIdx] = houseRoomY;
				houseRoomWidths[houseIdx] = houseRoomWidth;
				houseRoomHeights[houseIdx] = houseRoomHeight;
				houseRoomFloors[houseIdx] = houseRoomFloor;
				houseRoomWalls[houseIdx] = houseRoomWall;
				houseDoorXs[houseIdx] = houseDoorX;
				houseDoorYs[houseIdx] = houseDoorY;
				houseDoorWidths[houseIdx] = houseDoorWidth;
				houseObjectXs[houseIdx] = houseObjectX;
				houseObjectZs[houseIdx] = houseObjectZ;
				houseObjectTypes[houseIdx] = houseObjectType;
				houseObjectFacingDirs[houseIdx] = houseObjectFacingDir;
			}

			stream.close();

			d_houseMacroObjects = houseMacroObjects;

			d_houseRoomXs = houseRoomXs;
			d_houseRoomYs = houseRoomYs;
			d_houseRoomWidths = houseRoomWidths;
			d_houseRoomHeights = houseRoomHeights;
			d_houseRoomFloors = houseRoomFloors;
			d_houseRoomWalls = houseRoomWalls;
			d_houseDoorXs = houseDoorXs;
			d_houseDoorYs = houseDoorYs;
			d_houseDoorWidths = houseDoorWidths;
			d_houseObjectXs = houseObjectXs;
			d_houseObjectZs = houseObjectZs;
			d_houseObjectTypes = houseObjectTypes;
			d_houseObjectFacingDirs = houseObjectFacingDirs;
		} catch (IOException e) {
		}
	}

	/**
	 * Get the ID of the current house.
	 * 
	 * @return the ID of the house the player is in (0 for any level of the player's house)
	 */
	public int getHouseId() {
		// Every index in PLAYER_HOUSE_LIST reports 0, so callers treat all levels of the player's
		// house alike.
		if (AppEngine.indexOf(m_houseIndex, PLAYER_HOUSE_LIST) != -1) {
			return 0;
		}
		return m_houseIndex;
	}

	/**
	 * Get the macro object ID of a house.
	 * 
	 * @param houseId
	 *            house ID
	 * @return the macro ID of the house
	 */
	public int getHouseMacroObject(int houseId) {
		return d_houseMacroObjects[houseId];
	}

	/**
	 * Get the home ID for a specific house macro object.
	 * 
	 * @param objectType
	 *            object ID
	 * @return the home ID
	 */
	public int getHouseForObject(int objectType) {
		return AppEngine.indexOf(objectType, d_houseMacroObjects);
	}

	/**
	 * Initialize the player's house.
	 * Clears all furniture and copies furniture records from the template house.
	 */
	public void initPlayerHouse() {
		// init internal house data
		m_playerHouseLevel = 0;

		// allocate the house object data
		if (m_playerHouseObjectXs == null) {
			// The house has 150 slots, and -1 in the type array marks a free slot. The arrays are
			// allocated once and reused on every reset.
			m_playerHouseObjectXs = new byte[150];
			m_playerHouseObjectZs = new byte[150];
			m_playerHouseObjectTypes = new short[150];
			m_playerHouseObjectFacingDirs = new byte[150];
		}

		// clear object records
		AppEngine.fillArray(m_playerHouseObjectTypes, -1);

		// copy object data from the starter home
		byte[] houseObjectXs = d_houseObjectXs[0];
		byte[] houseObjectZs = d_houseObjectZs[0];
		short[] houseObjectTypes = d_houseObjectTypes[0];
		byte[] houseObjectFacingDirs = d_houseObjectFacingDirs[0];

		// The template fills the leading slots, so slot n holds template object n, which
		// upgradePlayerHouse depends on. Free slots keep stale positions that are never read while
		// their type is -1.
		System.arraycopy(houseObjectXs, 0, m_playerHouseObjectXs, 0, houseObjectXs.length);
		System.arraycopy(houseObjectZs, 0, m_playerHouseObjectZs, 0, houseObjectZs.length);
		System.arraycopy(houseObjectTypes, 0, m_playerHouseObjectTypes, 0, houseObjectTypes.length);
		System.arraycopy(houseObjectFacingDirs, 0, m_playerHouseObjectFacingDirs, 0, houseObjectFacingDirs.length);
	}

	/**
	 * Get the cost to upgrade the players house to the next stage.
	 * 
	 * @return >0 if the player can upgrade (cost of upgrade)
	 *         -1 if their house is maxed out
	 *         0 if the next house is not yet unlocked
	 */
	public int getHouseUpgradeCost() {
		// check for max level
		if (m_playerHouseLevel == PLAYER_HOUSE_LIST.length - 1) {
			return -1;
		}

		int upgradeCost = 0;

		// Going from level 0 to 1 needs achievement 16 and costs 1000; going from 1 to 2 needs
		// achievement 32 and costs 2500. Without the achievement the result stays 0.
		if (m_playerHouseLevel == 0) // check if we can upgrade to the second house
		{
			if (m_engine.getSimData().getAchievements(16)) {
				upgradeCost = 1000; // cost
			}
		} else // check if we can upgrade to the best house
		{
			if (m_engine.getSimData().getAchievements(32)) {
				upgradeCost = 2500; // cost
			}
		}

		return upgradeCost;
	}

	/**
	 * Returns true if the player currently has the best house.
	 * 
	 * @return true if they can't upgrade anymore
	 */
	public boolean isBestHouse() {
		return m_playerHouseLevel == PLAYER_HOUSE_LIST.length - 1;
	}

	/**
	 * Get the current level of the player's house.
	 * 
	 * @return the house upgrade level
	 */
	public int getHouseUpgradeLevel() {
		return m_playerHouseLevel;
	}

	/**
	 * Get the player house anim for the mini map.
	 * 
	 * @return anim ID
	 */
	public int getPlayerHouseMMAnim() {
		return PLAYER_HOUSE_MM_ANIMS[m_playerHouseLevel];
	}

	/**
	 * Returns true if all the best furniture types have been acquired.
	 * 
	 * @return true if the player owns one of each best furniture type
	 */
	public boolean gotBestFurniture() {
		short[] playerObjects = m_playerHouseObjectTypes;
		int[] flags = d_objectFlags;

		// Compares the number of distinct owned types carrying flag 0x20000 with the number of
		// object types carrying it. Owning each such type once is enough.
		int numNewPlayerObjects = 0;

		// count each distinct best object type once
		for (int objIdx = playerObjects.length - 1; objIdx >= 0; --objIdx) {
			// An indexOf from objIdx + 1 that finds nothing means this is the last copy of the
			// type, so each type is counted once however many are owned.
			short obj = playerObjects[objIdx];
			if (obj != -1) // go through
			{
				if ((flags[obj] & 0x20000) != 0) // have the flag set
				{
					// now check, is this the last one of them
					if (AppEngine.indexOf(obj, playerObjects, objIdx + 1) == -1) {
						++numNewPlayerObjects;
					}
				}
			}
		}

		// now last check
		return numNewPlayerObjects == AppEngine.countOfFlags(0x20000, flags);
	}

	/**
	 * Upgrade the player's house to the next level.
	 */
	public void upgradePlayerHouse() {
		AppEngine.ASSERT(m_playerHouseLevel < PLAYER_HOUSE_LIST.length - 1, "invalid house upgrade");

		// increase the player's house level
		++m_playerHouseLevel;

		// get the template of the new home; object positions may differ from the old home
		byte houseId = PLAYER_HOUSE_LIST[m_playerHouseLevel];

		// Slot n of the player's records matches object n of the house template. initPlayerHouse
		// sets this up and this loop keeps it.
		byte[] houseObjectXs = d_houseObjectXs[houseId];
		byte[] houseObjectZs = d_houseObjectZs[houseId];
		short[] houseObjectTypes = d_houseObjectTypes[houseId];
		byte[] houseObjectFacingDirs = d_houseObjectFacingDirs[houseId];

		// local refs
		short[] playerObjects = m_playerHouseObjectTypes;
		byte[] playerObjectXs = m_playerHouseObjectXs;
		byte[] playerObjectZs = m_playerHouseObjectZs;
		byte[] playerObjectFacingDirs = m_playerHouseObjectFacingDirs;

		// for each template object, move the player's objects that sit on it to the new position,
		// or move a differing player object out of the way into a free slot
		for (int objIdx = 0; objIdx < houseObjectTypes.length; ++objIdx) {
			// If the slot already holds the template's type and that type is a storage spot (flag
			// 4), objects standing on the old spot follow it to the template's new position.
			short houseObj = houseObjectTypes[objIdx];
			byte houseObjX = houseObjectXs[objIdx];
			byte houseObjZ = houseObjectZs[objIdx];

			// check is it similar
			if (houseObj == playerObjects[objIdx]) {
				// check is it a storage spot
				if ((getObjectFlags(houseObj) & 4) != 0) {
					byte playerObjX = playerObjectXs[objIdx];
					byte playerObjZ = playerObjectZs[objIdx];

					// move all objects at that pos along with it
					for (int j = 0; j < 150; ++j) {
						if (objIdx != j) // dont take the one we are re-adding
						{
							short substituteObj = playerObjects[j];
							if (substituteObj != -1) {
								int substituteObjFlags = getObjectFlags(substituteObj);

								// Storage spots and attached objects (mask 0x80004) are never
								// moved by matching position. Attached objects move only with
								// their container, below.
								byte substituteObjX = playerObjectXs[j];
								byte substituteObjZ = playerObjectZs[j];

								// skip storage spots and attached objects
								if ((substituteObjFlags & 0x80004) == 0 && substituteObjX == playerObjX && substituteObjZ == playerObjZ) {
									// move to the new position
									playerObjectXs[j] = houseObjX;
									playerObjectZs[j] = houseObjZ;

									// if the stored obj is a container also move the attached objects
									if ((substituteObjFlags & 0x40000) != 0) {
										int containerWidth = getObjectFootprintWidth(substituteObj);
										int containerHeight = getObjectFootprintHeight(substituteObj);

										byte playerObjectFacingDir = playerObjectFacingDirs[j];
										// Facing 1 or 3 swaps the footprint axes.
										if (playerObjectFacingDir == 1 || playerObjectFacingDir == 3) {
											int temp;
											temp = containerWidth;
											containerWidth = containerHeight;
											containerHeight = temp;
										}
										// attached objects inside the container's footprint move along
										for (int k = 0; k < 150; ++k) {
											short storedObjectType = playerObjects[k];
											if (storedObjectType != -1 && (getObjectFlags(storedObjectType) & 0x80000) != 0) {
												byte storedObjX = playerObjectXs[k];
												byte storedObjZ = playerObjectZs[k];

												// Attached objects inside the container's footprint
												// keep their offset from its anchor; the footprint
												// extends toward lower X and Z. Example: a 2x1
												// container anchored at (5,5) with an attached
												// object at (4,5), moved to (8,3), takes the object
												// to (7,3).
												if (storedObjX <= substituteObjX && storedObjZ <= substituteObjZ && storedObjX > (substituteObjX - containerWidth) && storedObjZ > (substituteObjZ - containerHeight)) {
													playerObjectXs[k] += houseObjX - substituteObjX;
													playerObjectZs[k] += houseObjZ - substituteObjZ;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			} else if (playerObjects[objIdx] != -1) // a different object occupies this slot, keep it
			{
				// copy this object OUT
				int tempIdx = AppEngine.indexOf(-1, playerObjects);
				// The free slot is found before the template overwrites slot objIdx, so it is
				// never objIdx itself. The moved object keeps its old position. SimData keeps
				// per-slot data and must follow the same move.
				AppEngine.ASSERT(tempIdx != -1, "no slots left in house records");

				playerObjects[tempIdx] = playerObjects[objIdx];
				playerObjectXs[tempIdx] = playerObjectXs[objIdx];
				playerObjectZs[tempIdx] = playerObjectZs[objIdx];
				playerObjectFacingDirs[tempIdx] = playerObjectFacingDirs[objIdx];

				// sync the sim data objects
				m_engine.getSimData().moveObject(objIdx, tempIdx);
			}

			// put the template object in its slot
			playerObjects[objIdx] = houseObj;
			// The template object always ends up in its slot, whatever was there before.
			playerObjectXs[objIdx] = houseObjX;
			playerObjectZs[objIdx] = houseObjZ;

			playerObjectFacingDirs[objIdx] = houseObjectFacingDirs[objIdx];
		}

		m_engine.getSimData().upgradePlayerHouse();
	}

	/**
	 * Place a new object in the house.
	 * 
	 * @param objectType
	 *            type of object
	 * @param posX
	 *            world position <X>
	 * @param posZ
	 *            world position <Z>
	 * @param facingDir
	 *            facing direction
	 * @return index of the object in the internal object table
	 */
	public int objectBuy(int objectType, int posX, int posZ, int facingDir) {
		AppEngine.ASSERT(getHouseId() == 0, "buying at non-home house");

		int freeSlot = AppEngine.indexOf(-1, m_playerHouseObjectTypes);
		AppEngine.ASSERT(freeSlot != -1, "out of house object slots");

		m_playerHouseObjectTypes[freeSlot] = (short) objectType;
		// Positions are stored as tile bytes. Attribute-layer tiles span -32..31, well within a
		// byte.
		m_playerHouseObjectXs[freeSlot] = (byte) coordWorldToWorldTileX(posX);
		m_playerHouseObjectZs[freeSlot] = (byte) coordWorldToWorldTileZ(posZ);
		m_playerHouseObjectFacingDirs[freeSlot] = (byte) facingDir;

		return freeSlot;
	}

	/**
	 * Remove an object from the house.
	 * 
	 * @param objectIdx
	 *            object idx in the array
	 */
	public void objectSell(int objectIdx) {
		AppEngine.ASSERT(getHouseId() == 0, "selling at non-home house");
		m_playerHouseObjectTypes[objectIdx] = -1;
		m_engine.getSimData().removeObjectValue(0, objectIdx);
	}

	/**
	 * Rotate a house object.
	 * 
	 * @param objectIdx
	 *            object idx in the array
	 * @param facingDir
	 *            facing direction
	 */
	public void objectRotate(int objectIdx, int facingDir) {
		AppEngine.ASSERT(getHouseId() == 0, "rotating at non-home house");
		m_playerHouseObjectFacingDirs[objectIdx] = (byte) facingDir;
	}

	/**
	 * Change the type of an object, keeping its other settings.
	 * 
	 * @param objectDestIdx
	 * @param objectNewType
	 */
	public void objectChange(int objectDestIdx, int objectNewType) {
		AppEngine.ASSERT(getHouseId() == 0, "changing at non-home house");

		m_playerHouseObjectTypes[objectDestIdx] = (short) objectNewType;
	}

	/**
	 * Change the position and facing of an object, keeping its type.
	 * 
	 * @param objectDestIdx
	 * @param newPosX
	 * @param newPosZ
	 * @param newOrientation
	 */
	public void objectChange(int objectDestIdx, int newPosX, int newPosZ, int newOrientation) {
		AppEngine.ASSERT(getHouseId() == 0, "changing at non-home house");

		m_playerHouseObjectXs[objectDestIdx] = (byte) coordWorldToWorldTileX(newPosX);
		m_playerHouseObjectZs[objectDestIdx] = (byte) coordWorldToWorldTileZ(newPosZ);
		m_playerHouseObjectFacingDirs[objectDestIdx] = (byte) newOrientation;
	}

	public boolean playerOwnsParentType(int parentType) {
		short[] objectTypes = m_playerHouseObjectTypes;
		for (int idx = 0; idx < objectTypes.length; ++idx) {
			short objectType = objectTypes[idx];
			if (objectType != -1 && getObjectParent(objectType) == parentType) {
				return true;
			}
		}
		return false;
	}

	public boolean playerOwnsObject(int objectType) {
		return AppEngine.indexOf(objectType, m_playerHouseObjectTypes) != -1;
	}

	/**
	 * Reset the internal RMS game data.
	 */
	public void resetRMSGameData() {
		m_playerHouseLevel = 0; // reset games house level
		initPlayerHouse(); // reset the player data to starter house
	}

	/**
	 * Deserialize game data from a stream.
	 * 
	 * @param stream
	 *            input stream
	 * @exception IOException
	 *                on I/O error
	 */
	public void loadRMSGameData(DataInputStream stream) throws IOException {
		// initPlayerHouse must have run first. This fills the existing arrays and reads as many
		// slots as they hold.
		m_playerHouseLevel = stream.readByte();

		// read in the player house object records
		for (int i = 0; i < m_playerHouseObjectTypes.length; ++i) {
			m_playerHouseObjectTypes[i] = stream.readShort();
			m_playerHouseObjectXs[i] = stream.readByte();
			m_playerHouseObjectZs[i] = stream.readByte();
			m_playerHouseObjectFacingDirs[i] = stream.readByte();
		}
	}

	/**
	 * Serialize game data to a stream.
	 * 
	 * @param stream
	 *            output stream
	 * @exception IOException
	 *                on I/O error
	 */
	public void saveRMSGameData(DataOutputStream stream) throws IOException {
		// write the house data
		stream.writeByte(m_playerHouseLevel);

		// write out the player house object records
		for (int i = 0; i < m_playerHouseObjectTypes.length; ++i) {
			// Each slot takes 5 bytes (a short type and three bytes), so the record is 1 + 150 * 5
			// = 751 bytes. loadRMSGameData reads the same layout.
			stream.writeShort(m_playerHouseObjectTypes[i]);
			stream.writeByte(m_playerHouseObjectXs[i]);
			stream.writeByte(m_playerHouseObjectZs[i]);
			stream.writeByte(m_playerHouseObjectFacingDirs[i]);
		}
	}

	/**
	 * Set viewport for rendering.
	 * 
	 * @param x
	 *            viewport x offset
	 * @param y
	 *            viewport y offset
	 * @param width
	 *            viewport width
	 * @param height
	 *            viewport height
	 */
	public void setViewport(int x, int y, int width, int height) {
		m_viewportX = x;
		m_viewportY = y;
		m_viewportWidth = width;
		m_viewportHeight = height;
	}

	/**
	 * Get viewport X offset.
	 * 
	 * @return viewport X offset
	 */
	public int getViewportX() {
		return m_viewportX;
	}

	/**
	 * Get viewport Y offset.
	 * 
	 * @return viewport Y offset
	 */
	public int getViewportY() {
		return m_viewportY;
	}

	/**
	 * Get viewport width.
	 * 
	 * @return viewport width
	 */
	public int getViewportWidth() {
		return m_viewportWidth;
	}

	/**
	 * Get viewport height.
	 * 
	 * @return viewport height
	 */
	public int getViewportHeight() {
		return m_viewportHeight;
	}

	/**
	 * (Re)Prepare the world engine.
	 */
	private void prepareWorld() {
		m_attribWidth = 64;
		m_attribHeight = 64;
		// The 64x64 attribute layer is centred on world tile (0,0). World tiles -32..31 on each
		// axis map to indexes 0..63.
		m_attribOffsetX = m_attribWidth >> 1;
		m_attribOffsetZ = m_attribHeight >> 1;

		m_screenOffsetX = ZOOMMAP_OFFSET_X;
		// coordWorldToScreenX/Y and coordScreenToWorldX/Z use these fixed-point copies. They must
		// always equal the pixel offsets shifted by 16.
		m_screenOffsetXF = m_screenOffsetX << 16;
		m_screenOffsetY = ZOOMMAP_OFFSET_Y;
		m_screenOffsetYF = m_screenOffsetY << 16;

		// The layer is allocated once and only cleared on later calls. Every prepare path
		// therefore starts with all tiles walkable and no room or wall bits.
		if (m_attributesLayer == null) {
			m_attributesLayer = new byte[m_attribWidth * m_attribHeight];
		}
		AppEngine.fillArray(m_attributesLayer, 0);
	}

	public void prepareWorldHouse(int houseIndex) {
		// 0 stands for the player's house and maps to the template of its current level.
		if (houseIndex == 0) {
			houseIndex = PLAYER_HOUSE_LIST[m_playerHouseLevel];
		}
		m_houseIndex = houseIndex;

		prepareWorld();

		prepareWorldHouse2D(houseIndex);
		createObjectsHouse(houseIndex);
	}

	/**
	 * Create MapObjects in world coordinates from a house data entry.
	 * 
	 * @param houseIndex
	 *            index of house in house data
	 */
	public void createObjectsHouse(int houseIndex) {
		SceneGame scene = (SceneGame) m_engine.getScene();

		byte[] houseObjectXs = d_houseObjectXs[houseIndex];
		byte[] houseObjectZs = d_houseObjectZs[houseIndex];
		short[] houseObjectTypes = d_houseObjectTypes[houseIndex];
		byte[] houseObjectFacingDirs = d_houseObjectFacingDirs[houseIndex];

		// getHouseId reads m_houseIndex, which prepareWorldHouse sets before calling this. For the
		// player's house, the editable records replace the template arrays.
		if (getHouseId() == 0) {
			// use the player's furniture setup
			houseObjectXs = m_playerHouseObjectXs;
			houseObjectZs = m_playerHouseObjectZs;
			houseObjectTypes = m_playerHouseObjectTypes;
			houseObjectFacingDirs = m_playerHouseObjectFacingDirs;
		}

		// load object data
		boolean gardenCreated = false;
		// Only the first object with parent type 16 gets a garden, drawn as 3x3 tiles at its
		// position.
		byte gardenX = 0;
		byte gardenZ = 0;
		int numObjects = houseObjectTypes.length;

		for (int i = 0; i < numObjects; ++i) {
			short type = houseObjectTypes[i];
			if (type == -1) {
				// an empty array slot, ignore it.
				continue;
			}
			byte posX = houseObjectXs[i];
			byte posZ = houseObjectZs[i];

			// create all regular objects
			scene.createObjectOnWorldTile(type, posX, posZ, houseObjectFacingDirs[i], i);

			// look for the player garden
			if (!gardenCreated && d_objectParents[type] == 16) {
				gardenCreated = true;
				gardenX = posX;
				gardenZ = posZ;
			}
		}

		// update the garden, if we have one
		if (gardenCreated) {
			drawGarden(gardenX + m_attribOffsetX, gardenZ + 0, 3, 3);
		}

		drawRoad();

		// create the player sim
		int startPointType = (getHouseId() == 0) ? 2 : 3;
		// The player spawns on the first type 2 object at home and the first type 3 object
		// elsewhere. At home, later sims take the type 2 objects after the player's; elsewhere
		// their search starts from slot 0.
		int spawnPointIdx = -1;

		int objIdx = AppEngine.indexOf(startPointType, houseObjectTypes);
		AppEngine.ASSERT(objIdx >= 0, "no player start");

		scene.createObjectOnWorldTile(0, houseObjectXs[objIdx], houseObjectZs[objIdx], houseObjectFacingDirs[objIdx], 0);

		if (startPointType == 2) {
			// the player took the first NPC spawn point, NPCs use the following ones
			spawnPointIdx = objIdx;
		}

		// create any other sims in the same house and maybe put them in bed
		SimData simData = scene.getSimData();
		int numSims = simData.getSimCount();
		for (int i = 1; i < numSims; ++i) {
			if (simData.getSimHome(i) != houseIndex) {
				continue;
			}

			// A sim appears only if its home is this house and bit 8 of its time flags is set. Bit
			// 0x10 gives it a 30 percent chance to start in bed.
			int timeFlags = simData.getTimeFlags(i);
			if ((timeFlags & 8) == 0) {
				continue;
			}

			// Each sim takes the next type 2 object after the previous one, so the house needs one
			// such object per sim present.
			spawnPointIdx = AppEngine.indexOf(2, houseObjectTypes, spawnPointIdx + 1);
			AppEngine.ASSERT(spawnPointIdx >= 0, "no NPC start");

			MapObjectSim sim = (MapObjectSim) scene.createObjectOnWorldTile(1, houseObjectXs[spawnPointIdx], houseObjectZs[spawnPointIdx], houseObjectFacingDirs[spawnPointIdx], i);

			if ((timeFlags & 0x10) != 0 && m_engine.randPercent() < 30) {
				scene.putSimInBed(sim);
			}
		}
	}

	/**
	 * Check if there is a bench-top furniture object at the given tile.
	 * 
	 * @param worldTileX
	 *            X tile pos
	 * @param worldTileZ
	 *            Z tile pos
	 * @return true if we found a bench-top furniture object, false otherwise
	 */
	public boolean isBenchTopObjectAt(int worldTileX, int worldTileZ) {
		AppEngine.ASSERT(getHouseId() == 0, "check for bench-top in non-player home");

		byte[] objectXs = m_playerHouseObjectXs;
		byte[] objectZs = m_playerHouseObjectZs;
		short[] objectTypes = m_playerHouseObjectTypes;

		for (int objIdx = 0; objIdx < objectTypes.length; ++objIdx) {
			short type = objectTypes[objIdx];
			if (type != -1 && (getObjectFlags(type) & 0x80000) != 0 && worldTileX == objectXs[objIdx] && worldTileZ == objectZs[objIdx]) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Get the first valid rotation for an object.
	 * 
	 * @param rotations
	 *            rotation bitfield
	 * @return first set bit in the bit field, or -1 if there aren't any set.
	 */
	public int getFirstFacing(int rotations) {
		// Index i of ROTATION_FLAGS is facing direction i.
		for (int i = 0; i < ROTATION_FLAGS.length; ++i) {
			if ((rotations & ROTATION_FLAGS[i]) != 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Check if an object is against the wall at the given postion.
	 * 
	 * @param posX
	 *            footprint position <X>
	 * @param posZ
	 *            footprint position <Z>
	 * @param footprintWidth
	 *            width of footprint
	 * @param footprintHeight
	 *            height of footprint
	 * @param facingDir
	 *            facing direction
	 * @return true if the object is against a wall
	 */
	public boolean isAgainstWall(int posX, int posZ, int footprintWidth, int footprintHeight, int facingDir) {
		// Only tiles with the wall bit 0x40 count, and only initAttributesHouse sets that bit.
		// Off-map tiles return 128 and so fail the test. A facing outside 0..3 tests nothing and
		// returns true.
		boolean retValue = true;

		if (facingDir == 0 || facingDir == 2) {
			int step = 1;
			if (facingDir == 2) {
				step = -1;
			}

			// check if all tiles behind the object are wall tiles
			int checkX = posX - footprintWidth * step;
			for (int z = 0; z < footprintHeight && retValue; ++z) {
				retValue = (getAttribute(checkX, posZ - z * step) & 0x40) != 0;
			}
		} else if (facingDir == 1 || facingDir == 3) {
			int step = 1;
			if (facingDir == 3) {
				step = -1;
			}

			// check if all tiles behind the object are wall tiles
			int checkZ = posZ - footprintWidth * step;
			for (int x = 0; x < footprintHeight && retValue; ++x) {
				retValue = (getAttribute(posX - x * step, checkZ) & 0x40) != 0;
			}
		}

		return retValue;
	}

	private static final void DEBUG_FURNITUREPOS(String msg) {
	}

	/**
	 * Get valid facing direction(s) for an object.
	 * 
	 * @param objectType
	 *            type of object
	 * @param posX
	 *            object position <X> (in world tiles)
	 * @param posZ
	 *            object position <Z> (in world tiles)
	 * @return bitfield of all valid facing directions
	 */
	public int getObjectValidRotations(int objectType, int posX, int posZ) {
		// The result is a mask of ROTATION_FLAGS entries, a subset of the facings the object's
		// flags allow. A facing is kept only if the footprint is free (attached objects skip
		// this), at least one interest point is walkable, and the wall rule holds.
		int objectFlags = getObjectFlags(objectType);

		int objectWidth = getObjectFootprintWidth(objectType);
		int objectHeight = getObjectFootprintHeight(objectType);

		final int interestPointCount = getObjectInterestPointCount(objectType);

		int validFacings = 0;

		// check all rotations
		for (int i = 0; i < ROTATION_FLAGS.length; ++i) {
			int rotFlag = ROTATION_FLAGS[i];

			if ((objectFlags & rotFlag) == 0) {
				DEBUG_FURNITUREPOS("skip rot");
				continue;
			}

			int width = objectWidth;
			int height = objectHeight;
			// Facing 1 or 3 swaps the footprint axes.
			if (i == 1 || i == 3) {
				width = objectHeight;
				height = objectWidth;
			}

			// attached objects don't need a free footprint
			if (((objectFlags & 0x80000) == 0) && !checkFootprintOK(posX, posZ, width, height)) {
				DEBUG_FURNITUREPOS("skip footprint");
				continue;
			}

			// check if any of the interest points is in a walkable tile
			if (interestPointCount > 0) {
				int walkablePoints = 0;
				for (int j = 0; j < interestPointCount; ++j) {
					int destX = posX + getObjectInterestPointX(objectType, j, i);
					int destZ = posZ + getObjectInterestPointZ(objectType, j, i);

					if (isWorldTileWalkable(destX, destZ)) {
						++walkablePoints;
					}
				}

				// check if there are any walkable tiles near the object
				if (walkablePoints < 1) {
					DEBUG_FURNITUREPOS("skip interest");
					continue;
				}
			}

			// check if the object needs to be against a wall
			if ((objectFlags & 0x100000) != 0 && !isAgainstWall(posX, posZ, objectWidth, objectHeight, i)) {
				DEBUG_FURNITUREPOS("skip !againstWall");
				continue;
			}
			// check if the object must NOT be against a wall
			else if ((objectFlags & 0x200000) != 0 && isAgainstWall(posX, posZ, objectWidth, objectHeight, i)) {
				DEBUG_FURNITUREPOS("skip againstWall");
				continue;
			}

			// object can be placed in this position with this facing
			DEBUG_FURNITUREPOS("ok rot");
			validFacings |= rotFlag;
		}

		return validFacings;
	}

	/**
	 * Create the build points for an object.
	 * 
	 * @param objectType
	 *            object type
	 * @return number of created build points
	 */
	public int createBuildPoints(int objectType) {
		SceneGame scene = (SceneGame) m_engine.getScene();

		// use the player's furniture setup
		byte[] houseObjectXs = m_playerHouseObjectXs;
		byte[] houseObjectZs = m_playerHouseObjectZs;
		short[] houseObjectTypes = m_playerHouseObjectTypes;
		byte[] houseObjectFacingDirs = m_playerHouseObjectFacingDirs;

		// object data
		int objectFlags = getObjectFlags(objectType);
		int objectWidth = getObjectFootprintWidth(objectType);
		int objectHeight = getObjectFootprintHeight(objectType);

		// Attached (bench-top) objects get a type 11 point on each container tile that has no
		// bench-top object yet. Other objects get a type 10 point on storage spots with the same
		// unrotated footprint. Each point uses the first valid facing and is skipped if there is
		// none.
		int buildPoints = 0;
		int numObjects = houseObjectTypes.length;

		for (int i = 0; i < numObjects; ++i) {
			short type = houseObjectTypes[i];
			if (type == -1) {
				// an empty array slot, ignore it.
				continue;
			}

			byte posX = houseObjectXs[i];
			byte posZ = houseObjectZs[i];

			byte objFacing = houseObjectFacingDirs[i];

			// get flags for existing object
			int existingObjFlags = getObjectFlags(type);
			int existingObjWidth = getObjectFootprintWidth(type);
			int existingObjHeight = getObjectFootprintHeight(type);

			// check if the new object can be placed on top of the existing object
			if ((objectFlags & 0x80000) != 0) {
				if ((existingObjFlags & 0x40000) != 0) {
					if (objFacing == 1 || objFacing == 3) {
						int temp = existingObjWidth;
						existingObjWidth = existingObjHeight;
						existingObjHeight = temp;
					}
					// every free tile of the container can take a bench-top object
					for (int xx = 0; xx < existingObjWidth; ++xx) {
						for (int zz = 0; zz < existingObjHeight; ++zz) {
							// check if there is another bench top item at this pos already
							int checkX = posX - xx;
							int checkZ = posZ - zz;
							if (!isBenchTopObjectAt(checkX, checkZ)) {
								// get a valid rotation for this object
								int facingDir = getFirstFacing(getObjectValidRotations(objectType, checkX, checkZ));
								if (facingDir != -1) {
									scene.createObjectOnWorldTile(11, checkX, checkZ, facingDir, -1);
									++buildPoints;
								}
							}
						}
					}
				}
			} else // new obj is not attached
			{
				// storage spots of the same size can take the new object
				if ((existingObjFlags & 4) != 0 && existingObjWidth == objectWidth && existingObjHeight == objectHeight) {
					// get a valid rotation for this object
					int facingDir = getFirstFacing(getObjectValidRotations(objectType, posX, posZ));
					if (facingDir != -1) {
						scene.createObjectOnWorldTile(10, posX, posZ, facingDir, -1);
						++buildPoints;
					}
				}
			}
		}

		return buildPoints;
	}

	/**
	 * Prepare the world for a zoom map.
	 * 
	 * @param chunkMapId
	 *            tile map ID
	 */
	public void prepareWorldZoomMap(int chunkMapId) {
		prepareWorld(); // build the attribute data

		AppEngine engine = m_engine;

		Image tilesetImage = engine.getResourceManager().loadImage(1);
		TileMap tileMap = new TileMap(chunkMapId, tilesetImage);
		tileMap.setViewport(m_viewportX, m_viewportY, m_viewportWidth, m_viewportHeight);
		tileMap.setUseOffscreenBuffer(true);
		m_tileMap = tileMap;
		// The attributes must be built before objects are created and before the sim is placed.
		initAttributesZoomMap(chunkMapId);

		// create objects on map tiles, aligned to the tiles
		createObjectsFromTilemap(true);

		// create sim
		SceneGame scene = m_engine.getSceneGame();
		MapObject rabbitHole = scene.findRandomObjectByType(3);
		AppEngine.ASSERT(rabbitHole != null, "no start point!");

		int x = coordWorldToWorldTileX(rabbitHole.getPosX());
		int z = coordWorldToWorldTileZ(rabbitHole.getPosZ());
		// The encounter NPC is placed one tile toward lower Z from the player.
		scene.createObjectOnWorldTile(0, x, z, 3, 0);

		// do we have a encounter (social)?
		int npcEncounter = engine.getEncounterNPCId();
		if (npcEncounter != -1) {
			MapObject npc = scene.createObjectOnWorldTile(1, x, z - 1, 1, npcEncounter);

			// start the encounter
			scene.setCursorObject(npc);
			scene.showContextMenu(npc);
		}
	}

	/**
	 * Prepare the world for the macromap.
	 * 
	 * @param goingToWork
	 *            true if the player sim leaves for work
	 */
	public void prepareWorldMacromap(boolean goingToWork) {
		prepareWorld();

		AppEngine engine = m_engine;

		// build the tile map
		Image tilesetImage = engine.getResourceManager().loadImage(3);
		TileMap tileMap = new TileMap(42, tilesetImage);
		tileMap.setViewport(m_viewportX, m_viewportY, m_viewportWidth, m_viewportHeight);
		tileMap.setUseOffscreenBuffer(true);
		m_tileMap = tileMap;

		initAttributesMacromap();

		// create objects in world
		createObjectsFromTilemap(false);
		SceneGame scene = engine.getSceneGame();

		// create sim
		if (goingToWork) {
			SimData simData = scene.getSimData();
			MapObject rabbitHole = scene.findRandomObjectByType(simData.getCareerRabbitHole(simData.getSimCareer(0)));
			AppEngine.ASSERT(rabbitHole != null, "couldn't find workplace");

			scene.createObjectOnObjectInterestPoint(0, rabbitHole, 0);
			scene.startPlayerAction(165, rabbitHole, 0, 0);
		} else {
			int homeId = engine.getNextHouseId();
			if (homeId != -1) {
				// getHouseId then reports 13, since 13 is not a player house index.
				m_houseIndex = 13;
				scene.createObjectOnObjectInterestPoint(0, scene.findRandomObjectByType(getHouseMacroObject(homeId)), 0);
			} else // we are just walking around on the macromap
			{
				// player
				scene.createObject(0, engine.getEncounterPlayerX(), engine.getEncounterPlayerZ(), 0, 0);

				// following NPC
				int npcEncounter = engine.getEncounterNPCId();
				if (npcEncounter != -1) {
					scene.createObject(1, engine.getEncounterNPCX(), engine.getEncounterNPCZ(), 0, npcEncounter);
				}
				// Encounter data is used once and then cleared.
				engine.setupEncounter(null);
			}
		}
	}

	/**
	 * Create objects from the obj entries in the tilemap.
	 * 
	 * @param align
	 *            TRUE = align objects to tile center, FALSE = keep original position
	 */
	private void createObjectsFromTilemap(boolean align) {
		final SceneGame scene = m_engine.getSceneGame();
		final TileMap tileMap = m_tileMap;

		// create permanent objects
		int objectCount = tileMap.getObjectCount();
		short[] objectData = tileMap.getObjectData();

		for (int i = 0; i < objectCount; ++i) {
			// Each entry is three shorts: the type or anim, then screen X and Y in pixels, shifted
			// to 16.16 before conversion.
			int offset = i * 3;

			int type = objectData[offset + 0];

			int camPosX = objectData[offset + 1] << 16;
			int camPosZ = objectData[offset + 2] << 16;
			int posX = coordScreenToWorldX(camPosX, camPosZ);
			int posZ = coordScreenToWorldZ(camPosX, camPosZ);

			if (align) {
				posX = coordWorldTileToWorldCenterX(coordWorldToWorldTileX(posX));
				posZ = coordWorldTileToWorldCenterZ(coordWorldToWorldTileZ(posZ));
			}

			scene.createObject(type, posX, posZ, 0, -1);
		}

		// create animations
		objectCount = tileMap.getAnimCount();
		objectData = tileMap.getAnimData();
		for (int i = 0; i < objectCount; ++i) {
			int offset = i * 3;

			int anim = objectData[offset + 0];

			int camPosX = objectData[offset + 1] << 16;
			int camPosZ = objectData[offset + 2] << 16;
			int posX = coordScreenToWorldX(camPosX, camPosZ);
			int posZ = coordScreenToWorldZ(camPosX, camPosZ);

			if (align) {
				posX = coordWorldTileToWorldCenterX(coordWorldToWorldTileX(posX));
				posZ = coordWorldTileToWorldCenterZ(coordWorldToWorldTileZ(posZ));
			}

			// Each animation becomes a type 99 object.
			MapObject obj = scene.createObject(99, posX, posZ, 0, -1);
			obj.setAnim(anim);

			// z-sort offsets for specific anims
			if (anim == 177 || anim == 178 || anim == 179 || anim == 180 || anim == 181) {
				obj.setZSortOffset(-50);
			} else if (anim == 158 || anim == 159 || anim == 160 || anim == 161) {
				obj.setZSortOffset(-18);
			}
		}
	}

	// *** GENERIC ***

	/**
	 * Cleanup the world engine's tile maps.
	 */
	public void unload() {
		m_tileMap = null;
		m_tileMapWalls = null;
	}

	/**
	 * Render the world.
	 * 
	 * @param graphics
	 *            graphics to render to
	 */
	public void renderWorld(Graphics graphics) {
		renderWorld2D(graphics);
	}

	/**
	 * Get camera X position in Pixels.
	 * 
	 * @return camera X position (pixels)
	 */
	public int getCameraPixelX() {
		// Gives where world screen origin lands in pixels: the viewport centre minus the camera's
		// pixel position.
		return m_viewportX + (m_viewportWidth >> 1) - (getCameraPosX() >> 16);
	}

	/**
	 * Get camera Y position in Pixels.
	 * 
	 * @return camera Y position (pixels)
	 */
	public int getCameraPixelY() {
		return m_viewportY + (m_viewportHeight >> 1) - (getCameraPosZ() >> 16);
	}

	// *** COORDINATE SYSTEMS ***

	/**
	 * Convert world coordinates to fixed-point screen coordinates.
	 * 
	 * @param worldPosX
	 *            world coordinate <X>
	 * @param worldPosZ
	 *            world coordinate <Z>
	 * @return fixed-point screen coordinate <X>
	 */
	public int coordWorldToScreenX(int worldPosX, int worldPosZ) {
		// World positions are 16.16 fixed point. The projection doubles X minus Z and keeps X plus
		// Z as it is, which gives 2:1 diamond tiles. Example: world (1.0, 0) lands 2.0 to the
		// right of and 1.0 below the origin.
		return ((worldPosX - worldPosZ) << 1) + m_screenOffsetXF;
	}

	/**
	 * Convert world coordinates to fixed-point screen coordinates.
	 * 
	 * @param worldPosX
	 *            world coordinate <X>
	 * @param worldPosZ
	 *            world coordinate <Z>
	 * @return fixed-point screen coordinate <Y>
	 */
	public int coordWorldToScreenY(int worldPosX, int worldPosZ) {
		return worldPosX + worldPosZ + m_screenOffsetYF;
	}

	/**
	 * Convert world coordinates to screen coordinates.
	 * 
	 * @param worldPosX
	 *            world coordinate <X>
	 * @param worldPosZ
	 *            world coordinate <Z>
	 * @return screen coordinate <X>
	 */
	public int coordWorldToScreenPixelsX(int worldPosX, int worldPosZ) {
		// >> 16 for fixed point, << 1 for the screen scale
		return ((worldPosX - worldPosZ) >> 15) + m_screenOffsetX;
	}

	/**
	 * Convert world coordinates to screen coordinates.
	 * 
	 * @param worldPosX
	 *            world coordinate <X>
	 * @param worldPosZ
	 *            world coordinate <Z>
	 * @return screen coordinate <Y>
	 */
	public int coordWorldToScreenPixelsY(int worldPosX, int worldPosZ) {
		return ((worldPosX + worldPosZ) >> 16) + m_screenOffsetY;
	}

	/**
	 * Convert fixed-point screen coordinates to world coordinates.
	 * 
	 * @param screenX
	 *            fixed-point screen coordinate <X>
	 * @param screenY
	 *            fixed-point screen coordinate <Y>
	 * @return world coordinate <X>
	 */
	public int coordScreenToWorldX(int screenX, int screenY) {
		// This is the inverse of coordWorldToScreenX/Y. Halving the X difference gives X - Z,
		// adding Y gives 2X, and the final shift halves that. Example: screen offsets (2.0, 1.0)
		// give ((2.0 >> 1) + 1.0) >> 1 = 1.0.
		return (((screenX - m_screenOffsetXF) >> 1) + (screenY - m_screenOffsetYF)) >> 1;
	}

	/**
	 * Convert fixed-point screen coordinates to world coordinates.
	 * 
	 * @param screenX
	 *            fixed-point screen coordinate <X>
	 * @param screenY
	 *            fixed-point screen coordinate <Y>
	 * @return world coordinate <Z>
	 */
	public int coordScreenToWorldZ(int screenX, int screenY) {
		// Same as coordScreenToWorldX with the X difference negated: -(X - Z) + (X + Z) = 2Z. The
		// unary minus applies before the shift.
		return ((-(screenX - m_screenOffsetXF) >> 1) + (screenY - m_screenOffsetYF)) >> 1;
	}

	/**
	 * Convert world tile coordinates to screen tile coordinates.
	 * 
	 * @param worldTileX
	 *            world tile coordinate <X>
	 * @param worldTileZ
	 *            world tile coordinate <Z>
	 * @return screen tile coordinate <X>
	 */
	public int coordWorldTileToScreenTileX(int worldTileX, int worldTileZ) {
		// Tiles map onto the diamond grid of the tile map. Example: world tile (5, 2) lies in
		// column 3, row 7. When Z exceeds X the column goes negative, which is why house drawing
		// shifts X by the attribute offset first.
		return worldTileX - worldTileZ;
	}

	/**
	 * Convert world tile coordinates to screen tile coordinates.
	 * 
	 * @param worldTileX
	 *            world tile coordinate <X>
	 * @param worldTileZ
	 *            world tile coordinate <Z>
	 * @return screen tile coordinate <Y>
	 */
	public int coordWorldTileToScreenTileY(int worldTileX, int worldTileZ) {
		return worldTileX + worldTileZ;
	}

	/**
	 * Convert world tile position to world coordinates (center of tile).
	 * 
	 * @param worldTileX
	 *            world tile position <X> (in tiles)
	 * @return world position <X> (in world units)
	 */
	public int coordWorldTileToWorldCenterX(int worldTileX) {
		// A world tile spans 1 << 19 units, which is 8.0 in 16.16; 262144 is half a tile, 4.0.
		// Example: tile 3 gives 1572864 + 262144 = 1835008.
		return (worldTileX << 19) + 262144;
	}

	/**
	 * Convert world tile position to world coordinates (center of tile).
	 * 
	 * @param worldTileZ
	 *            world tile position <Z> (in tiles)
	 * @return world position <Z> (in world units)
	 */
	public int coordWorldTileToWorldCenterZ(int worldTileZ) {
		return (worldTileZ << 19) + 262144;
	}

	/**
	 * Convert world position to world tile position.
	 * 
	 * @param worldPosX
	 *            world position <X> (in world units)
	 * @return world tile position <X> (in tiles)
	 */
	public int coordWorldToWorldTileX(int worldPosX) {
		// The arithmetic shift rounds toward negative infinity, so negative positions map to
		// negative tiles: position -1 is tile -1, not 0.
		return worldPosX >> 19;
	}

	/**
	 * Convert world position to world tile position.
	 * 
	 * @param worldPosZ
	 *            world position <Z> (in world units)
	 * @return world tile position <Z> (in tiles)
	 */
	public int coordWorldToWorldTileZ(int worldPosZ) {
		return worldPosZ >> 19;
	}

	/**
	 * Check if a given fixed point world coordinate is walkable.
	 * 
	 * @param worldPosX
	 *            check location <X>
	 * @param worldPosZ
	 *            check location <Z>
	 * @return true if the given position is a free tile
	 */
	public boolean isWorldPointWalkable(int worldPosX, int worldPosZ) {
		return isWorldTileWalkable(coordWorldToWorldTileX(worldPosX), coordWorldToWorldTileZ(worldPosZ));
	}

	/**
	 * Check if a given world tile index is walkable.
	 * 
	 * @param worldTileX
	 *            world tile position <X> (in tiles)
	 * @param worldTileZ
	 *            world tile position <Z> (in tiles)
	 * @return true if the given tile is free
	 */
	public boolean isWorldTileWalkable(int worldTileX, int worldTileZ) {
		return (getAttribute(worldTileX, worldTileZ) & 0x80) == 0;
	}

	/**
	 * Get the content of an attribute tile.
	 * 
	 * @param worldTileX
	 *            attribute position <X> (can be outside map area, always returns collision in that case)
	 * @param worldTileZ
	 *            attribute position <Z>
	 * @return attribute data
	 */
	public int getAttribute(int worldTileX, int worldTileZ) {
		int x = worldTileX + m_attribOffsetX;
		int z = worldTileZ + m_attribOffsetZ;

		// off-map tiles are blocked
		if ((x < 0) || (x >= m_attribWidth) || (z < 0) || (z >= m_attribHeight)) {
			return 128;
		}

		// The layer holds bytes, so a value with bit 7 set comes back as a negative int. Callers
		// only test bits with masks, and that still works.
		int index = x + z * m_attribWidth;
		return m_attributesLayer[index];
	}

	/**
	 * Paint an attribute to a single tile.
	 * 
	 * @param worldTileX
	 *            world tile position <X> (in tiles)
	 * @param worldTileZ
	 *            world tile position <Z> (in tiles)
	 * @param maskValue
	 *            AND mask
	 * @param orValue
	 *            OR value
	 */
	private void setAttribute(int worldTileX, int worldTileZ, int maskValue, int orValue) {
		int x = worldTileX + m_attribOffsetX;
		int z = worldTileZ + m_attribOffsetZ;

		// ignore off-map tiles
		if ((x < 0) || (x >= m_attribWidth) || (z < 0) || (z >= m_attribHeight)) {
			return;
		}

		byte[] attributes = m_attributesLayer;
		int index = x + z * m_attribWidth;
		attributes[index] = (byte) ((attributes[index] & maskValue) | orValue);
	}

	/**
	 * Paint an attribute to the tiles.
	 * 
	 * @param worldTileX
	 *            world tile position <X> (in tiles)
	 * @param worldTileZ
	 *            world tile position <Z> (in tiles)
	 * @param width
	 *            horizontal size
	 * @param height
	 *            vertical size
	 * @param maskValue
	 *            AND mask
	 * @param orValue
	 *            OR value
	 */
	public void paintAttributes(int worldTileX, int worldTileZ, int width, int height, int maskValue, int orValue) {
		byte[] attributes = m_attributesLayer;
		final int attribWidth = m_attribWidth;

		int fromX = m_attribOffsetX + worldTileX;
		int toX = m_attribOffsetX + worldTileX + width;
		int fromZ = m_attribOffsetZ + worldTileZ;
		// Unlike setAttribute, this does not clip. The whole rectangle must lie inside the layer,
		// or the index leaves the array or wraps into the next row. A zero or negative width or
		// height paints nothing.
		int toZ = m_attribOffsetZ + worldTileZ + height;
		for (int x = fromX; x < toX; ++x) {
			for (int z = fromZ; z < toZ; ++z) {
				int index = x + z * attribWidth;
				attributes[index] = (byte) ((attributes[index] & maskValue) | orValue);
			}
		}
	}

	/**
	 * Check if all tiles of a footprint are walkable.
	 * 
	 * @param worldTileX
	 *            footprint tile position <X> (the footprint extends to lower X)
	 * @param worldTileY
	 *            footprint tile position <Z> (the footprint extends to lower Z)
	 * @param footprintWidth
	 *            width of the object footprint
	 * @param footprintHeight
	 *            height of the object footprint
	 * @return true if the rectangle is free
	 */
	public boolean checkFootprintOK(int worldTileX, int worldTileY, int footprintWidth, int footprintHeight) {
		int x;
		int y;

		for (x = 0; x < footprintWidth; ++x) {
			for (y = 0; y < footprintHeight; ++y) {
				// The footprint extends from the anchor toward lower X and lower Z. Example:
				// anchor (5,5) with size 2x3 checks X 4..5 and Z 3..5.
				if (!isWorldTileWalkable(worldTileX - x, worldTileY - y)) {
					return false;
				}
			}
		}

		return true;
	}

	public TileMap getTileMap() {
		return m_tileMap;
	}

	/**
	 * Render the tile map, the objects and the map overlays.
	 * 
	 * @param g
	 *            graphics to render to
	 */
	private void renderWorld2D(Graphics g) {
		TileMap tm = m_tileMap;
		AppEngine engine = m_engine;

		// adjust graphics offset
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();

		// The tile map camera is the top-left corner: the centre camera minus half the viewport,
		// in 16.16.
		g.setClip(m_viewportX, m_viewportY, m_viewportWidth, m_viewportHeight);

		// render ground tile map
		tm.setCameraX(getCameraPosX() - ((m_viewportWidth >> 1) << 16));
		tm.setCameraY(getCameraPosZ() - ((m_viewportHeight >> 1) << 16));
		tm.render(g);

		// render objects
		renderObjects2D(g);

		// restore graphics offset
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

		// overlay positions relative to the camera
		int x = getCameraPixelX() + 431;
		// These overlays are drawn after the clip is restored, so they are not limited to the
		// viewport.
		int y = getCameraPixelY() + 203;

		int u = getCameraPixelX() + 123;
		int v = getCameraPixelY() + 155;

		if (m_engine.getSceneGame().isMapMode()) {
			g.drawImage(engine.skiing_icon, getCameraPixelX() + 130, getCameraPixelY() + 215, Graphics.BOTTOM | Graphics.RIGHT);
		}

		if (m_engine.getSceneGame().isMapMode() && engine.getSimData().plantSnowMan()) {
			g.drawImage(engine.snow_man, x, y, Graphics.BOTTOM | Graphics.HCENTER);
		}

		if (m_engine.getSceneGame().isMapMode() && engine.getSimData().plantReindeerSleigh()) {
			g.drawImage(engine.reindeersleigh, u, v, Graphics.BOTTOM | Graphics.HCENTER);
		}

		// draw snow particles
		if (engine.m_rmsGSWinterSeasonEnabled && m_engine.getSceneGame().isMapMode()) {
			for (int i = 0; i < engine.m_snowParticle.length; i++) {
				engine.m_snowParticle[i].drawSnow(g);
			}
		}
	} // renderWorld2D

	public void glowLightForXmas() {
		LIGHT_UP = true;
		AppEngine engine = m_engine;
		engine.m_rmsGSXmasLightingEnabled = true;
		engine.saveRMSAppSettings();
	}

	public void switchOffLightForXmas() {
		LIGHT_UP = false;
		AppEngine engine = m_engine;
		engine.m_rmsGSXmasLightingEnabled = false;
		engine.saveRMSAppSettings();
	}

	/**
	 * Prepare a 2d house world.
	 * 
	 * @param houseId
	 *            ID of the house to load
	 */
	private void prepareWorldHouse2D(int houseId) {
		// Both house tile maps are 64x64 and created only once. Later houses reuse them, and the
		// fills below overwrite every cell first.
		AppEngine engine = m_engine;

		// load the floor tile map
		if (m_tileMap == null) {
			Image tilesetImage = engine.getResourceManager().loadImage(1);
			TileMap tileMap = new TileMap(64, 64, tilesetImage); // custom dimensions based on the max house size
			tileMap.setViewport(m_viewportX, m_viewportY, m_viewportWidth, m_viewportHeight);
			tileMap.setUseOffscreenBuffer(true);
			m_tileMap = tileMap;
		}

		// load the wall tile map, linked to the floor tile map
		if (m_tileMapWalls == null) {
			Image tilesetImage = engine.getResourceManager().loadImage(4);
			TileMap tileMap = new TileMap(64, 64, tilesetImage);
			m_tileMapWalls = tileMap;
			tileMap.setViewport(m_viewportX, m_viewportY, m_viewportWidth, m_viewportHeight);
			m_tileMap.setLinkedTileMap(tileMap);
		}

		byte[] roomXs = d_houseRoomXs[houseId];
		byte[] roomYs = d_houseRoomYs[houseId];
		byte[] roomWidths = d_houseRoomWidths[houseId];
		byte[] roomHeights = d_houseRoomHeights[houseId];
		byte[] roomFloors = d_houseRoomFloors[houseId];
		byte[] roomWalls = d_houseRoomWalls[houseId];
		byte[] doorXs = d_houseDoorXs[houseId];
		byte[] doorYs = d_houseDoorYs[houseId];
		byte[] doorWidths = d_houseDoorWidths[houseId];

		final int numRooms = roomXs.length;
		final int numDoors = doorXs.length;

		// paint attributes
		for (int i = 0; i < numRooms; ++i) {
			final byte sx = roomXs[i];
			final byte sy = roomYs[i];
			final byte sw = roomWidths[i];
			final byte sh = roomHeights[i];

			// Each room tile gets 0x10 plus its room index + 1 in the low four bits, so only 15
			// rooms keep distinct markers. Door drawing later reads this back as (attrib & 0xf) -
			// 1, where -1 means the tile is outside any room.
			paintAttributes(sx, sy, sw, sh, 255, (i + 1) | 0x10); // NOTE: index is incremented!

			// paint walls
			paintAttributes(sx - 1, sy - 1, sw + 2, 1, 255, 128); // top
			paintAttributes(sx - 1, sy + sh, sw + 2, 1, 255, 128); // bottom
			paintAttributes(sx - 1, sy, 1, sh, 255, 128); // left
			paintAttributes(sx + sw, sy, 1, sh, 255, 128); // right
		}

		// "cut out" doors
		// NOTE: this assumes the door is already blocked (by walls we just set above)
		for (int i = 0; i < numDoors; ++i) {
			// Door orientation comes from the tile at lower X: if that tile is blocked, the door
			// sits in a wall running along X. Doors must lie on wall tiles painted above, because
			// cutting only clears bit 7. The negative width for Z doors is written back into
			// d_houseDoorWidths and so stays in the house data, which is why the size is read
			// through Math.abs.
			byte doorX = doorXs[i];
			byte doorY = doorYs[i];
			int doorWidth = Math.abs(doorWidths[i]);

			// check outside tile
			final int attrib = getAttribute(doorX - 1, doorY);

			// remove blocking bit
			if ((attrib & 0x80) != 0) {
				// door runs along <X>
				paintAttributes(doorX, doorY, doorWidth, 1, ~0x80, 0);
			} else {
				// door runs along <Z>
				paintAttributes(doorX, doorY, 1, doorWidth, ~0x80, 0);

				// negative width marks the orientation
				doorWidths[i] = (byte) (-doorWidth);
			}
		}

		// 60 is the value the later wall passes treat as empty; they only overwrite wall tiles
		// that still hold 60.
		AppEngine.fillArray(m_tileMap.getTileMapData(), 16);
		AppEngine.fillArray(m_tileMapWalls.getTileMapData(), 60);

		// draw rooms & doors in tilemap
		int minX = m_attribOffsetX;
		int minZ = 0;

		// Rooms and doors are drawn with X shifted by the attribute offset and Z unshifted, which
		// keeps X minus Z non-negative as a tile-map column. The garden call in createObjectsHouse
		// uses the same shift. Example: a room at (0, 10) starts at column 22, row 42.
		for (int i = 0; i < numRooms; ++i) {
			drawRoom(minX + roomXs[i], minZ + roomYs[i], roomWidths[i], roomHeights[i], roomFloors[i], roomWalls[i]);
		}
		for (int i = 0; i < numDoors; ++i) {
			byte doorX = doorXs[i];
			byte doorY = doorYs[i];
			byte doorWidth = doorWidths[i];

			int topPoint;
			int btnPoint;
			if (doorWidth > 0) {
				topPoint = getAttribute(doorX, doorY - 1);
				btnPoint = getAttribute(doorX, doorY + 1);
			} else {
				topPoint = getAttribute(doorX - 1, doorY);
				btnPoint = getAttribute(doorX + 1, doorY);
			}

			// The low nibble still holds room indexes here, because initAttributesHouse runs
			// afterwards and only ORs more bits in.
			final int room1 = (topPoint & 0xf) - 1;
			final int room2 = (btnPoint & 0xf) - 1;

			// A door side outside any room uses floor type 3 and wall type 0.
			final byte floor1 = (room1 == -1) ? (byte) 3 : roomFloors[room1];
			final byte floor2 = (room2 == -1) ? (byte) 3 : roomFloors[room2];

			final byte wall2 = (room2 == -1) ? (byte) 0 : roomWalls[room2];

			drawDoor(minX + doorX, minZ + doorY, Math.abs(doorWidth), floor1, floor2, wall2, (doorWidth < 0) ? 2 : 1);
		}

		// do tile fixup
		tilemapFixupHouse();

		// put real attributes in
		initAttributesHouse();

		// refresh the screen
		m_tileMap.refreshOffscreenBuffer();
	}

	/**
	 * Draw a room.
	 * 
	 * @param posX
	 *            position <X> (in attribute coordinates)
	 * @param posZ
	 *            position <Z> (in attribute coordinates)
	 * @param width
	 *            room size <X>
	 * @param height
	 *            room size <Z>
	 * @param floorType
	 *            floor type
	 * @param wallType
	 *            wall type
	 */
	private void drawRoom(int posX, int posZ, int width, int height, int floorType, int wallType) {
		final TileMap tm = m_tileMap;
		final byte[] tiles = tm.getTileMapData();
		final byte[] walls = m_tileMapWalls.getTileMapData();
		final int stride = tm.getWidth();

		// convert from attribute to tile coordinates
		final int minX = coordWorldTileToScreenTileX(posX, posZ);
		final int minZ = coordWorldTileToScreenTileY(posX, posZ);

		int totalWidth = width + height;

		byte floorFlatTile = getTile(5, floorType);

		byte wallFront1Tile = getTile(12, wallType);
		byte wallFront2Tile = getTile(18, wallType);
		byte wallTop1Tile = getTile(8, wallType);
		byte wallTop2Tile = getTile(14, wallType);

		int curX = minX - height;
		int topZ = minZ + height;
		int bottomZ = topZ + 1;

		// The loop walks the room's diamond one tile-map column at a time. The top edge rises over
		// the first height columns and then falls; the bottom edge falls over the first width
		// columns and then rises. At each turning column the edge keeps its row for one extra
		// column.
		for (int i = 0; i < totalWidth; ++i) {
			boolean alongHeight = i < height;
			boolean alongWidth = i < width;

			// back walls
			walls[curX + (topZ - 0) * stride] = alongHeight ? wallFront1Tile : wallFront2Tile;
			walls[curX + (topZ - 1) * stride] = alongHeight ? wallTop1Tile : wallTop2Tile;

			// front edge (no wall)
			walls[curX + (bottomZ + 0) * stride] = alongWidth ? (byte) 56 : (byte) 48;

			// flat tiles
			for (int j = 0, jEnd = bottomZ - topZ + 2; j < jEnd; ++j) {
				tiles[curX + (topZ + j) * stride] = floorFlatTile;
			}

			// fix corners
			if (i == 0) {
				walls[(curX - 1) + (topZ + 0) * stride] = getTile(20, wallType);
			} else if (i == totalWidth - 1) {
				walls[(curX + 1) + (topZ + 0) * stride] = getTile(21, wallType);
			}

			// advance cursor
			++curX;

			if (i != width - 1) {
				bottomZ += alongWidth ? 1 : -1;
			}
			if (i != height - 1) {
				topZ += alongHeight ? -1 : 1;
			}
		}
	}

	/**
	 * Draw a door in the wall layer.
	 * 
	 * @param objX
	 *            position <X> (in attribute coordinates)
	 * @param objZ
	 *            position <Z> (in attribute coordinates)
	 * @param width
	 *            door size
	 * @param floorType
	 * @param otherFloorType
	 * @param wallType
	 * @param orientation
	 *            1 or 2
	 */
	private void drawDoor(int objX, int objZ, int width, int floorType, int otherFloorType, int wallType, int orientation) {
		int stride = m_tileMap.getWidth();
		final byte[] data = m_tileMapWalls.getTileMapData();

		// convert to screen/tile coordinates
		int curX = coordWorldTileToScreenTileX(objX, objZ);
		int curZ = coordWorldTileToScreenTileY(objX, objZ);

		// Orientation 1, a door along X, steps down-right from the left jamb; orientation 2 steps
		// up-right. A tile at the jamb that still holds the empty value 60 is replaced with a wall
		// piece so the wall closes there.
		if ((orientation & 1) != 0) {
			--curX; // move to left

			byte wallTile1 = getTile(24, wallType);
			byte wallTile2 = getTile(25, wallType);
			byte floorOuter = getTile(7, floorType);

			int oldPos = curX + curZ * stride;
			data[oldPos] = wallTile1;
			data[oldPos + stride] = wallTile2;
			data[oldPos + stride * 2] = floorOuter;

			for (int i = 0; i < width; ++i) {
				++curX;
				++curZ;

				int doorPos = curX + curZ * stride;
				data[doorPos] = 60;
				data[doorPos + stride] = 60;
				data[doorPos + stride * 2] = floorOuter;
			}

			++curX;
			++curZ;

			int doorPos = curX + curZ * stride;
			data[doorPos] = 52;

			// fix old tiles
			if (data[doorPos + stride] == 60) {
				data[doorPos + stride] = getTile(14, wallType);
				data[doorPos + stride * 2] = getTile(18, wallType);
			}
		} else {
			curX -= 2;
			curZ += 2;

			byte wallTile1 = getTile(22, wallType);
			byte wallTile2 = getTile(23, wallType);
			byte floorOuter = getTile(6, floorType);

			int oldPos = curX + (curZ + 0) * stride;
			data[oldPos] = 52;

			int doorWall = oldPos + stride;
			if (data[doorWall] == 60) {
				data[doorWall] = getTile(8, wallType);
				data[doorWall + stride] = getTile(12, wallType);
			}

			for (int i = 0; i < width; ++i) {
				++curX;
				--curZ;

				int doorPos = curX + (curZ + 0) * stride;
				data[doorPos] = 60;
				data[doorPos + stride] = 60;
				data[doorPos + stride * 2] = floorOuter;
			}

			++curX;
			--curZ;

			int doorPos = curX + (curZ + 0) * stride;
			data[doorPos] = wallTile1;
			data[doorPos + stride] = wallTile2;
			data[doorPos + stride * 2] = floorOuter;
		}
	}

	/**
	 * Draw a garden.
	 * 
	 * @param posX
	 *            position <X> (in attribute coordinates)
	 * @param posZ
	 *            position <Z> (in attribute coordinates)
	 * @param width
	 *            size <X>
	 * @param height
	 *            size <Z>
	 */
	private void drawGarden(int posX, int posZ, int width, int height) {
		AppEngine engine = m_engine;

		final TileMap tm = m_tileMap;
		final byte[] tiles = tm.getTileMapData();
		final int stride = tm.getWidth();

		// convert from attribute to tile coordinates
		int curX = coordWorldTileToScreenTileX(posX, posZ);
		int curZ = coordWorldTileToScreenTileY(posX, posZ);

		int totalWidth = width + height + 2;

		curX -= height + 1;
		curZ += height + 1;

		int oldCurZ = curZ;

		// leading corner tiles
		tiles[(curX - 1) + (curZ - 2) * stride] = 4;
		tiles[(curX - 1) + (curZ - 1) * stride] = 12;
		tiles[(curX - 1) + (curZ - 0) * stride] = 13;
		tiles[(curX - 1) + (curZ + 1) * stride] = 21;
		tiles[(curX - 2) + (curZ - 1) * stride] = 4;
		tiles[(curX - 2) + (curZ - 0) * stride] = 21;

		// draw garden
		for (int i = 0; i < totalWidth; ++i) {
			boolean alongHeight = i < (height + 1);
			boolean alongWidth = i < (width + 1);

			int endZ = oldCurZ - curZ;

			// flat tiles
			for (int j = 0; j < endZ; ++j) {
				// Garden floor and flower tiles are randomized on every call, so the garden can
				// look different each time the house loads.
				tiles[curX + (curZ + j) * stride] = engine.randPercent() < 50 ? (byte) 6 : (byte) 7;
			}

			// back edge
			tiles[curX + (curZ - 1) * stride] = alongHeight ? (byte) 22 : (byte) 23;
			tiles[curX + (curZ - 3) * stride] = alongHeight ? (byte) 4 : (byte) 5;

			// front edge
			tiles[curX + (oldCurZ + 0) * stride] = alongWidth ? (byte) 15 : (byte) 14;
			tiles[curX + (oldCurZ + 2) * stride] = alongWidth ? (byte) 21 : (byte) 20;

			// (randomly) drop some flowers
			int flower = engine.randPercent() < 50 ? 12 : 13;

			tiles[curX + (curZ - 2) * stride] = (byte) flower;
			tiles[curX + (oldCurZ + 1) * stride] = (byte) flower;

			if (i != width) {
				oldCurZ += alongWidth ? 1 : -1;
			}
			if (i != height) {
				curZ += alongHeight ? -1 : 1;
			}

			// advance position along x axis
			++curX;
		}

		// place trailing corner tiles
		tiles[curX + (curZ - 3) * stride] = 5;
		tiles[curX + (curZ - 2) * stride] = 12;
		tiles[curX + (curZ - 1) * stride] = 13;
		tiles[curX + curZ * stride] = 20;
		tiles[(curX + 1) + (curZ - 2) * stride] = 5;
		tiles[(curX + 1) + (curZ - 1) * stride] = 20;
	}

	/**
	 * Draw the road in front of the house and place the road objects.
	 */
	private void drawRoad() {
		SceneGame scene = m_engine.getSceneGame();

		int orientation = 0;

		// The scene must contain an object of parent type 10. Its facing picks which map corner
		// gets the road and which axis the road objects line up on.
		MapObject destroyObject = scene.findRandomObjectByParentType(10);

		if (destroyObject.getFacingDir() == 1) {
			orientation = 1;
			drawCorner(1, getTileArray(1));
			drawCorner(0, new byte[] { 16, 86, 94, 6, 6, 6, 6, 6 });
		} else {
			drawCorner(0, getTileArray(0));
			drawCorner(1, new byte[] { 17, 87, 95, 7, 7, 7, 7, 7 });
		}

		// place the road objects
		if (orientation == 0) {
			int posX = 21;
			int posZ1 = coordWorldToWorldTileZ(destroyObject.getPosZ());

			scene.createObjectOnWorldTile(57, posX, posZ1, orientation, -1);

			// Type 54 objects go every 4 tiles, starting 6 tiles from the type 57 object and
			// staying within -14..14. Example: an anchor at Z 0 gives Z 6, 10, 14 and -6, -10.
			for (int posZ = posZ1 + 6; posZ < 15; posZ += 4) {
				scene.createObjectOnWorldTile(54, posX, posZ, orientation, -1);
			}
			for (int posZ = posZ1 - 6; posZ > -14; posZ -= 4) {
				scene.createObjectOnWorldTile(54, posX, posZ, orientation, -1);
			}
		} else {
			final int posX1 = coordWorldToWorldTileX(destroyObject.getPosX());
			int posZ = 21;

			scene.createObjectOnWorldTile(57, posX1, posZ, orientation, -1);

			for (int posX = posX1 + 6; posX < 15; posX += 4) {
				scene.createObjectOnWorldTile(54, posX, posZ, orientation, -1);
			}
			for (int posX = posX1 - 6; posX > -14; posX -= 4) {
				scene.createObjectOnWorldTile(54, posX, posZ, orientation, -1);
			}
		}
	}

	/**
	 * Draw a diagonal road from a map corner and block its tiles.
	 * 
	 * @param orientation
	 *            0 = start at the right, 1 = start at the left
	 * @param orientationTiles
	 *            tile column of the road
	 */
	private void drawCorner(int orientation, byte[] orientationTiles) {
		TileMap tm = m_tileMap;
		byte[] tiles = tm.getTileMapData();
		int mapWidth = tm.getWidth();
		int mapHeight = tm.getHeight();

		int lastTile = orientationTiles.length - 1;
		int curX = mapWidth - lastTile;
		int curZ = mapHeight - 1;

		int dirX = 1;
		int dirZ = -1;

		if (orientation == 1) {
			curX = lastTile - 1;
			dirX = -1;
		}

		// The road runs diagonally from a bottom corner, one column sideways and one row up per
		// step, until it leaves the map at the side. Rows below the map's last row are skipped.
		byte[] tilesA1Array = getTileArray(2);
		byte[] tilesA2Array = getTileArray(3);

		// draw the path
		while (curX >= 0 && curX < mapWidth) {
			for (int pathTile = 0; curZ + pathTile < mapHeight && pathTile < orientationTiles.length; pathTile++) {
				// On even columns, a tile found in array 2 is swapped for the entry at the same
				// index in array 3, which alternates the diagonal pattern.
				byte tile = orientationTiles[pathTile];

				// toggle diagonals
				if ((curX & 1) == 0) {
					int idx = AppEngine.indexOf(tile, tilesA1Array);

					if (idx != -1) {
						tile = tilesA2Array[idx];
					}
				}

				// set tile
				int row = curZ + pathTile;
				tiles[curX + row * mapWidth] = tile;

				// set attribute
				int tileX = tm.coordTileToWorldX(curX);
				int tileY = tm.coordTileToWorldY(row);

				int worldX = coordScreenToWorldX(tileX, tileY);
				int worldZ = coordScreenToWorldZ(tileX, tileY);

				// Every road cell is blocked in the attribute layer. setAttribute ignores cells
				// that map outside the layer.
				setAttribute(coordWorldToWorldTileX(worldX), coordWorldToWorldTileZ(worldZ), 255, 128);
			}

			// advance
			curX += dirX;
			curZ += dirZ;
		}
	}

	/**
	 * Do some tilemap fixup for the house walls and floors.
	 */
	private void tilemapFixupHouse() {
		TileMap tm = m_tileMap;
		byte[] walls = m_tileMapWalls.getTileMapData();
		byte[] tiles = tm.getTileMapData();

		int mapWidth = tm.getWidth();
		int mapHeight = tm.getHeight();

		byte[] floor_halfwall_Array = getTileArray(4);
		byte[] floorTileArray = getTileArray(5);

		byte[] blockedTileABArray = getTileArray(26);
		byte[] halfwall_RT_Array = getTileArray(8);
		byte[] halfwall_LT_Array = getTileArray(14);
		byte[] halfwall_LB_Array = getTileArray(20);
		byte[] halfwall_RB_Array = getTileArray(21);

		// The first and last columns are skipped because the passes read columns x - 1 and x + 1.
		// Each step looks at rows y and y + 1 and writes both back at the end, so the next step
		// sees the updated lower row.
		for (int x = 1; x < mapWidth - 1; ++x) {

			// This resets per column, so at most one stairwell is drawn in each column.
			boolean stairWellDone = false;

			for (int y = 0; y < mapHeight - 1; ++y) {

				int pos0 = x + (y + 0) * mapWidth;
				int pos1 = pos0 + mapWidth;

				byte tLeft = tiles[pos0];
				byte tRight = tiles[pos1];

				byte wTop = walls[pos0];
				byte wBottom = walls[pos1];

				if (wTop == 56 && wBottom == 60) {
					wBottom = halfwall_LT_Array[0];
				}

				if (wTop == 48 && wBottom == 60) {
					wBottom = halfwall_RT_Array[0];
				}

				if ((getTileIndex(wTop, 27) != -1 || AppEngine.indexOf(wTop, halfwall_LB_Array) != -1) && wBottom == 60) {
					wBottom = halfwall_LT_Array[0];

					int pos2 = pos0 + mapWidth;
					if (walls[pos2] == 60) {
						walls[pos2] = getTile(18, 0);
					}
				}

				if ((AppEngine.indexOf(wTop, blockedTileABArray) != -1 || AppEngine.indexOf(wTop, halfwall_RB_Array) != -1) && wBottom == 60) {
					wBottom = halfwall_RT_Array[0];

					int pos2 = pos0 + mapWidth;
					if (walls[pos2] == 60) {
						walls[pos2] = getTile(12, 0);
					}
				}

				// wall fixup
				int local_fitem = AppEngine.indexOf(wTop, halfwall_LT_Array);
				if (local_fitem != -1) {
					if (AppEngine.indexOf(wBottom, halfwall_RT_Array) == -1 && AppEngine.indexOf(wBottom, halfwall_LB_Array) == -1) {
						if (AppEngine.indexOf(tRight, floorTileArray) != -1 && wBottom == 60) {
							wBottom = getTile(18, local_fitem);
						}
					} else {
						wTop = halfwall_RB_Array[local_fitem];
					}
				}

				local_fitem = AppEngine.indexOf(wTop, halfwall_RT_Array);
				if (local_fitem != -1) {
					if (AppEngine.indexOf(wBottom, halfwall_LT_Array) == -1 && AppEngine.indexOf(wBottom, halfwall_RB_Array) == -1) {
						if (AppEngine.indexOf(tRight, floorTileArray) != -1 && wBottom == 60) {
							wBottom = getTile(12, local_fitem);
						}
					} else {
						wTop = halfwall_LB_Array[local_fitem];
					}
				}

				// floor fixup
				int floorIdx = AppEngine.indexOf(tLeft, floorTileArray);
				if (floorIdx != -1) {
					int rtIdx;
					if ((rtIdx = AppEngine.indexOf(wBottom, halfwall_RT_Array)) == -1 && (rtIdx = AppEngine.indexOf(wBottom, halfwall_LB_Array)) == -1) {
						int ltIdx;
						if ((ltIdx = AppEngine.indexOf(wBottom, halfwall_LT_Array)) == -1 && (ltIdx = AppEngine.indexOf(wBottom, halfwall_RB_Array)) == -1) {
							byte[] desertWallArray = getTileArray(24);

							// randomize the floor
							if (floorIdx == 3) {
								tLeft = floor_halfwall_Array[m_engine.rand(0, floor_halfwall_Array.length - 1)];
							}

							if (AppEngine.indexOf(walls[x + 1 + y * mapWidth], halfwall_LB_Array) != -1) {
								if (!stairWellDone) {
									byte wall1 = getTile(30, 0);
									byte wall2 = getTile(29, 0);
									for (int col = 0; col < 5; ++col) {
										walls[x + (y - col - 1) * mapWidth] = (col == 4) ? wall1 : wall2;
									}
									wTop = getTile(28, 0);
									walls[x + (y - 1 - 5) * mapWidth] = getTile(22, 0);
									stairWellDone = true;
								} else if (wTop == 60) {
									wTop = getTile(22, 0);
								}

								if (wBottom == 60) {
									wBottom = getTile(23, 0);
								}
							}

							byte wall_L = walls[x - 1 + y * mapWidth];
							if (AppEngine.indexOf(wall_L, halfwall_RB_Array) != -1) {
								if (wTop == 60) {
									int cntX = AppEngine.indexOf(walls[x - 1 + (y + 1) * mapWidth], halfwall_RT_Array);
									wTop = desertWallArray[cntX];
									wBottom = getTile(25, cntX);
								}
							} else {
								int cntX;
								if ((cntX = AppEngine.indexOf(wall_L, blockedTileABArray)) != -1) {
									if (!stairWellDone) {
										cntX = 0;
										byte wall1 = getTile(33, cntX);
										byte wall2 = getTile(32, cntX);
										for (int col = 0; col < 5; ++col) {
											walls[x + (y - col - 1) * mapWidth] = (col == 4) ? wall1 : wall2;
										}
										wTop = getTile(31, cntX);
										int pos2 = x + (y - 1 - 5) * mapWidth;
										walls[pos2] = desertWallArray[cntX];
										stairWellDone = true;

										int pos3 = pos2 - (mapWidth + 1);
										if (walls[pos3] == 52) {
											walls[pos3] = 56;
										}
									} else if (wTop == 60) {
										wTop = desertWallArray[cntX];
									}

									if (wBottom == 60) {
										wBottom = getTile(25, cntX);
									}
								}
							}
						} else if (!stairWellDone) {
							byte wall1 = getTile(16, ltIdx);
							byte wall2 = getTile(17, ltIdx);
							for (int col = 0; col < 5; ++col) {
								walls[x + (y - col - 1) * mapWidth] = (col == 3) ? wall1 : wall2;
							}
							wTop = wall2;

							int pos2 = x + (y - 5 - 1) * mapWidth;
							byte leftTop = walls[pos2 - 1];
							if (getTileIndex(leftTop, 15) == -1 && leftTop != 52) {
								walls[pos2] = 52;
							} else {
								walls[pos2] = 56;
							}
							walls[x + (y - 5 - 0) * mapWidth] = getTile(15, ltIdx);

							pos2--;
							if (walls[pos2] == 52) {
								walls[pos2] = 48;
							}

							int idx;
							if ((idx = AppEngine.indexOf(wBottom, halfwall_LT_Array)) != -1) {
								wBottom = getTile(19, idx);
							} else if ((idx = AppEngine.indexOf(wBottom, halfwall_RB_Array)) != -1) {
								wBottom = blockedTileABArray[idx];
							}

							stairWellDone = true;
						} else if (wTop == 60) {
							wTop = 56;
						}
					} else if (!stairWellDone) {
						byte wall1 = getTile(10, rtIdx);
						byte wall2 = getTile(11, rtIdx);
						for (int col = 0; col < 5; ++col) {
							walls[x + (y - col) * mapWidth] = (col == 4) ? wall1 : wall2;
						}
						wTop = wall2;

						walls[x + (y - 5 - 1) * mapWidth] = 52;

						int pos2 = x + (y - 5 - 0) * mapWidth;
						walls[pos2] = getTile(9, rtIdx);

						pos2--;
						if (walls[pos2] == 52) {
							walls[pos2] = 48;
						}

						int idx;
						if ((idx = AppEngine.indexOf(wBottom, halfwall_RT_Array)) != -1) {
							wBottom = getTile(13, idx);
						} else if ((idx = AppEngine.indexOf(wBottom, halfwall_LB_Array)) != -1) {
							wBottom = getTile(27, idx);
						}

						stairWellDone = true;
					} else if (wTop == 60) {
						wTop = 48;
					}
				}

				// write back
				tiles[pos0] = tLeft;
				tiles[pos1] = tRight;

				walls[pos0] = wTop;
				walls[pos1] = wBottom;
			}
		}
	}

	/**
	 * Init the attributes for a house from the wall layer.
	 */
	private void initAttributesHouse() {
		final TileMap tm = m_tileMapWalls;
		final byte[] tiles = tm.getTileMapData();

		int mapWidth = tm.getWidth();
		int mapHeight = tm.getHeight();

		// The blocked bit is copied into the wall bit before border and half-wall tiles are
		// blocked below. Only the room walls painted in prepareWorldHouse2D therefore count as
		// walls for isAgainstWall; the later tiles are blocked without being walls.
		byte[] attributes = m_attributesLayer;

		// mark all blocked tiles as wall tiles
		for (int i = 0; i < attributes.length; ++i) {
			if ((attributes[i] & 0x80) != 0) {
				attributes[i] |= 0x40;
			}
		}

		for (int x = 0; x < mapWidth; ++x) {
			for (int y = 0; y < mapHeight; ++y) {
				byte tileIndex = tiles[x + y * mapWidth];

				// block borders and half-walls
				if (x == 0 || x == mapWidth - 1 || y == 0 || y == mapHeight - 1 || getTileIndex(tileIndex, 11) != -1
						|| getTileIndex(tileIndex, 17) != -1 || getTileIndex(tileIndex, 31) != -1 || getTileIndex(tileIndex, 32) != -1
						|| getTileIndex(tileIndex, 33) != -1 || getTileIndex(tileIndex, 8) != -1 || getTileIndex(tileIndex, 10) != -1
						|| getTileIndex(tileIndex, 9) != -1 || getTileIndex(tileIndex, 14) != -1 || getTileIndex(tileIndex, 16) != -1
						|| getTileIndex(tileIndex, 15) != -1) {
					// Each tile-map cell is mapped back to a world tile through screen space, and
					// several cells can land on the same world tile.
					int x1 = tm.coordTileToWorldX(x);
					int y1 = tm.coordTileToWorldY(y);

					int wX = coordScreenToWorldX(x1, y1);
					int wY = coordScreenToWorldZ(x1, y1);

					setAttribute(coordWorldToWorldTileX(wX), coordWorldToWorldTileZ(wY), 255, 128);
				}
			}
		}
	}

	/**
	 * Init the attributes for a macro map.
	 */
	private void initAttributesMacromap() {
		TileMap tm = m_tileMap;
		byte[] tiles = tm.getTileMapData();

		int mapWidth = tm.getWidth();
		int mapHeight = tm.getHeight();

		// The order here matters. Everything starts blocked; walkable tiles get 0x20 and their
		// four neighbours 0x10. The final pass then unblocks every 0x10 tile and strips 0x10 from
		// 0x20 tiles. A walkable tile ends up with 0x20 alone and a neighbour with 0x10 alone, and
		// pathTileGCost prices the two differently.
		byte[] walkableTiles = getTileArray(34);

		// everything is blocked except the walkable tiles
		AppEngine.fillArray(m_attributesLayer, 128);

		for (int x = 0; x < mapWidth; ++x) {
			for (int y = 0; y < mapHeight; ++y) {
				if (AppEngine.indexOf(tiles[x + y * mapWidth], walkableTiles) != -1) {
					int x1 = tm.coordTileToWorldX(x);
					int y1 = tm.coordTileToWorldY(y);

					int wX = coordScreenToWorldX(x1, y1);
					int wY = coordScreenToWorldZ(x1, y1);

					int newX = coordWorldToWorldTileX(wX);
					int newZ = coordWorldToWorldTileZ(wY);

					// ~0x80 clears only the blocked bit. The neighbour marks use mask 255 and so
					// stay blocked until the pass below.
					setAttribute(newX, newZ, ~0x80, 0x20);

					setAttribute(newX + 1, newZ, 255, 0x10);
					setAttribute(newX - 1, newZ, 255, 0x10);
					setAttribute(newX, newZ + 1, 255, 0x10);
					setAttribute(newX, newZ - 1, 255, 0x10);
				}
			}
		}

		// neighbours of walkable tiles become walkable too
		byte[] attributes = m_attributesLayer;
		for (int i = 0; i < attributes.length; ++i) {
			byte attrib = attributes[i];
			int andMask = 255;

			if ((attrib & 0x20) != 0) {
				andMask &= ~0x10;
			}
			if ((attrib & 0x10) != 0) {
				andMask &= ~0x80;
			}
			attributes[i] = (byte) (attrib & andMask);
		}
	}

	/**
	 * Init the attributes for a zoom map.
	 * 
	 * @param chunkMapId
	 *            tile map ID
	 */
	private void initAttributesZoomMap(int chunkMapId) {
		// Map 41 uses its own blocker list.
		byte[] blockers = getTileArray((chunkMapId == 41) ? 36 : 35);

		TileMap tm = m_tileMap;
		byte[] tiles = tm.getTileMapData();

		int mapWidth = tm.getWidth();
		int mapHeight = tm.getHeight();

		for (int x = 0; x < mapWidth; ++x) {
			for (int y = 0; y < mapHeight; ++y) {
				boolean blocker = AppEngine.indexOf(tiles[x + y * mapWidth], blockers) != -1;

				if (x == 0 || x == mapWidth - 1 || y == 0 || y == mapHeight - 1 || blocker) {
					// right border is blocked one tile further out
					int tileX = x;
					// Border cells in the last column are projected one column further out before
					// blocking. Blocker tiles always use their own column.
					if (!blocker && tileX == mapWidth - 1) {
						tileX++;
					}

					int x1 = tm.coordTileToWorldX(tileX);
					int y1 = tm.coordTileToWorldY(y);

					int wX = coordScreenToWorldX(x1, y1);
					int wY = coordScreenToWorldZ(x1, y1);

					setAttribute(coordWorldToWorldTileX(wX), coordWorldToWorldTileZ(wY), 255, 128);
				}
			}
		}
	}

	// ---------------------------
	// *** OBJECT HANDLING
	// ---------------------------

	/**
	 * Z-Sort the objects in the scene (bubble sort).
	 */
	private void objectsZSort() {
		MapObject[] objects = m_engine.getSceneGame().getObjects();

		boolean check = false;

		// Each outer iteration is one bubble pass, and the loop stops after the first pass with no
		// swap, so an already sorted array costs a single pass.
		for (int outer = 0; outer < objects.length; ++outer) {
			for (int i = 1; i < objects.length; ++i) {
				MapObject l = objects[i];
				MapObject r = objects[i - 1];

				int leftX = coordWorldToScreenPixelsX(l.getPosX(), l.getPosZ());
				int rightX = coordWorldToScreenPixelsX(r.getPosX(), r.getPosZ());

				if (leftX < rightX) {
					if (l.getZSortOrderRight() < r.getZSortOrderLeft()) {
						objects[i - 1] = l;
						objects[i] = r;
						check = true;
					}

					// The extra swaps between type 99 anim objects and the type 0 sim apply only
					// when the scene has fewer than 25 objects and the sort value matches one of
					// those listed.
					if (l.getType() == 99 && r.getType() == 0 && objects.length < 25
							&& (l.getZSortOrderRight() == 176 || l.getZSortOrderRight() == 144
							|| l.getZSortOrderRight() == 112 || l.getZSortOrderRight() == 80
							|| l.getZSortOrderRight() == 48)) {
						objects[i - 1] = l;
						objects[i] = r;
						check = true;
					}
					if (l.getType() == 0 && r.getType() == 99 && objects.length < 25
							&& (r.getZSortOrderRight() == 400 || r.getZSortOrderRight() == 368
							|| r.getZSortOrderRight() == 336 || r.getZSortOrderRight() == 304
							|| r.getZSortOrderRight() == 272)) {
						objects[i - 1] = l;
						objects[i] = r;
						check = true;
					}
				} else {
					if (l.getZSortOrderLeft() < r.getZSortOrderRight()) {
						objects[i - 1] = l;
						objects[i] = r;
						check = true;
					}

					if (l.getType() == 99 && r.getType() == 0 && objects.length < 25
							&& (l.getZSortOrderRight() == 176 || l.getZSortOrderRight() == 144
							|| l.getZSortOrderRight() == 112 || l.getZSortOrderRight() == 80)) {
						objects[i - 1] = l;
						objects[i] = r;
						check = true;
					}
					if (l.getType() == 0 && r.getType() == 99 && objects.length < 25
							&& (r.getZSortOrderRight() == 400 || r.getZSortOrderRight() == 368
							|| r.getZSortOrderRight() == 336 || r.getZSortOrderRight() == 304
							|| r.getZSortOrderRight() == 272)) {
						objects[i - 1] = l;
						objects[i] = r;
						check = true;
					}
				}
			}

			if (!check)
				break;
			else
				check = false;
		}
	}

	/**
	 * Check which objects are currently visible.
	 */
	private void objectsCheckInView2D() {
		MapObject[] objects = m_engine.getSceneGame().getObjects();

		final int MARGIN = 50;
		final int MARGIN_HEIGHT = 20;

		final int MARGIN_HEIGHT_BIG = 60;

		// rect for clipping
		final int minX = m_viewportX - MARGIN;
		final int minY = m_viewportY - MARGIN_HEIGHT;
		final int maxX = m_viewportX + m_viewportWidth + MARGIN;
		// Margins are 50 px on each side, 20 above and 60 below the viewport.
		final int maxY = m_viewportY + m_viewportHeight + MARGIN_HEIGHT_BIG;

		final int cameraX = getCameraPixelX();
		final int cameraY = getCameraPixelY();

		// check for each object if it is in view
		for (int i = 0; i < objects.length; ++i) {
			MapObject obj = objects[i];
			int objPosX = obj.getPosX();
			int objPosZ = obj.getPosZ();

			int posX = cameraX + coordWorldToScreenPixelsX(objPosX, objPosZ);
			int posY = cameraY + coordWorldToScreenPixelsY(objPosX, objPosZ);

			boolean inView = (posX >= minX) && (posX <= maxX) && (posY >= minY) && (posY <= maxY);

			obj.setInView(inView);
		}
	}

	/**
	 * Render objects.
	 * 
	 * @param g
	 *            graphics to render to
	 */
	private void renderObjects2D(Graphics g) {
		// Sorting and visibility are recomputed every frame before drawing. Runtime flag 8192
		// hides an object.
		objectsZSort();
		objectsCheckInView2D();

		AppEngine engine = m_engine;

		// iterate over all objects in the scene
		MapObject[] objects = engine.getSceneGame().getObjects();
		for (int i = 0; i < objects.length; ++i) {
			MapObject obj = objects[i];

			AppEngine.ASSERT(obj != null, "null object in render");

			// object type 42 is only rendered while the reindeer sleigh is planted
			if (obj.isInView() && !obj.getRuntimeFlag(8192) && ((obj.getType() != 42) || engine.getSimData().plantReindeerSleigh())) {
				obj.render2D(g);
			}
		}
	} // renderObjects2D()

	/**
	 * Render two objects with a temporary camera position.
	 * 
	 * @param g
	 *            graphics to render to
	 * @param obj1
	 *            first object to render
	 * @param obj2
	 *            second object to render
	 * @param worldCamPosX
	 *            world camera position
	 * @param worldCamPosZ
	 *            world camera position
	 */
	public void renderObjects2D(Graphics g, MapObject obj1, MapObject obj2, int worldCamPosX, int worldCamPosZ) {
		// The camera is swapped only for these two render calls and then restored, so other
		// callers never see the temporary value.
		int oldCamX = m_cameraPosX;
		int oldCamZ = m_cameraPosZ;

		// set new temporary camera position
		m_cameraPosX = worldCamPosX;
		m_cameraPosZ = worldCamPosZ;

		MapObject[] objects = m_engine.getSceneGame().getObjects();
		for (int i = 0; i < objects.length; ++i) {
			MapObject obj = objects[i];

			if ((obj == obj1) || (obj == obj2)) {
				obj.render2D(g);
			}
		}

		// restore camera pos
		m_cameraPosX = oldCamX;
		m_cameraPosZ = oldCamZ;
	}

	/**
	 * Set the camera pos.
	 * This method does NOT enforce map boundaries!
	 * 
	 * @param x
	 *            new camera position
	 */
	public void setCameraPosX(int x) {
		m_cameraPosX = x;
	}

	/**
	 * Set the camera pos.
	 * This method does NOT enforce map boundaries!
	 * 
	 * @param z
	 *            new camera position
	 */
	public void setCameraPosZ(int z) {
		m_cameraPosZ = z;
	}

	/**
	 * Get the position of the camera center.
	 * 
	 * @return camera position <X>
	 */
	public int getCameraPosX() {
		return m_cameraPosX;
	}

	/**
	 * Get the position of the camera center.
	 * 
	 * @return camera position <Z>
	 */
	public int getCameraPosZ() {
		return m_cameraPosZ;
	}

	// ---------------------------
	// *** ACCESSOR FUNCTIONS
	// ---------------------------

	/**
	 * Get the number of object entries.
	 * 
	 * @return number of game object entries
	 */
	public int getObjectCount() {
		return d_objectStringIds.length;
	}

	/**
	 * Get an object's parent type.
	 * 
	 * @param type
	 *            object type
	 * @return parent object type
	 */
	public int getObjectParent(int type) {
		return d_objectParents[type];
	}

	/**
	 * Get an object's StringID.
	 * 
	 * @param type
	 *            object type
	 * @return string ID in the string array
	 */
	public int getObjectStringId(int type) {
		return d_objectStringIds[type];
	}

	/**
	 * Get an object's action icon.
	 * 
	 * @param type
	 *            object type
	 * @return object icon
	 */
	public int getObjectActionIcon(int type) {
		return d_objectActionIcons[type];
	}

	/**
	 * Get an object's behavior flags.
	 * 
	 * @param type
	 *            object type
	 * @return object behavior flag
	 */
	public int getObjectFlags(int type) {
		return d_objectFlags[type];
	}

	/**
	 * Get an object's need.
	 * 
	 * @param type
	 *            object type
	 * @return need ID
	 */
	public int getObjectNeed(int type) {
		return d_objectNeeds[type];
	}

	/**
	 * Get an object's buy price.
	 * 
	 * @param type
	 *            object type
	 * @return object buy price
	 */
	public int getObjectBuyPrice(int type) {
		return d_objectBuyPrices[type];
	}

	/**
	 * Get an object's sell price.
	 * 
	 * @param type
	 *            object type
	 * @return object sell price
	 */
	public int getObjectSellPrice(int type) {
		return d_objectSellPrices[type];
	}

	/**
	 * Get an object's footprint width.
	 * Note: this is the size in world tiles, NOT screen tiles!
	 * 
	 * @param type
	 *            object type
	 * @return tile footprint width
	 */
	public int getObjectFootprintWidth(int type) {
		return d_objectFootprintWidths[type];
	}

	/**
	 * Get an object's footprint height.
	 * Note: this is the size in world tiles, NOT screen tiles!
	 * 
	 * @param type
	 *            object type
	 * @return tile footprint height
	 */
	public int getObjectFootprintHeight(int type) {
		return d_objectFootprintHeights[type];
	}

	/**
	 * Get an object's animation ID.
	 * 
	 * @param type
	 *            object type
	 * @return animation ID
	 */
	public int getObjectAnimId(int type) {
		return d_objectAnimIds[type];
	}

	/**
	 * Get the animation set ID for an object's nth animation.
	 * Returns 0 if the index is invalid.
	 * 
	 * @param type
	 *            object type
	 * @param animationIdx
	 *            animation index
	 * @return animation set ID
	 */
	public int getObjectAnimSetId(int type, int animationIdx) {
		if (animationIdx < d_objectAnimSetIds[type].length) {
			return d_objectAnimSetIds[type][animationIdx];
		}
		return 0;
	}

	/**
	 * Get an object's number of interest points.
	 * 
	 * @param type
	 *            object type
	 * @return interest point count
	 */
	public int getObjectInterestPointCount(int type) {
		return d_objectInterestPointXs[type].length;
	}

	/**
	 * Get an object's interest point <X> position for a specific object rotation.
	 * 
	 * @param type
	 *            object type
	 * @param interestPoint
	 *            interest point ID
	 * @param facingDir
	 *            facing direction
	 * @return rotated interest point <X> position
	 */
	public int getObjectInterestPointX(int type, int interestPoint, int facingDir) {
		int posX = d_objectInterestPointXs[type][interestPoint];
		int posZ = d_objectInterestPointYs[type][interestPoint];

		// convert the interest points to the rotated object
		switch (facingDir) {
		case 0:
			break;
		case 1:
			posX = posZ;
			break;
		case 2:
			// max(..., 1) treats a zero-sized footprint as one tile. Example for facing 2: point X
			// 0 with a footprint depth of 2 gives 1 - 0 - 2 = -1.
			posX = 1 - posX - Math.max(d_objectFootprintHeights[type], 1);
			break;
		case 3:
			posX = 1 - Math.max(d_objectFootprintWidths[type], 1) - posZ;
			break;
		default:
			AppEngine.ASSERT(false, "invalid facing dir");
			break;
		}

		return posX;
	}

	/**
	 * Get an object's interest point <Z> position for a specific object rotation.
	 * 
	 * @param type
	 *            object type
	 * @param interestPoint
	 *            interest point ID
	 * @param facingDir
	 *            facing direction
	 * @return rotated interest point <Z> position
	 */
	public int getObjectInterestPointZ(int type, int interestPoint, int facingDir) {
		int posX = d_objectInterestPointXs[type][interestPoint];
		int posZ = d_objectInterestPointYs[type][interestPoint];

		// convert the interest points to the rotated object
		switch (facingDir) {
		case 0:
			break;
		case 1:
			posZ = posX;
			break;
		case 2:
			posZ = 1 - posZ - Math.max(d_objectFootprintWidths[type], 1);
			break;
		case 3:
			posZ = 1 - Math.max(d_objectFootprintHeights[type], 1) - posX;
			break;
		default:
			AppEngine.ASSERT(false, "invalid facing dir");
			break;
		}

		return posZ;
	}

	/**
	 * Get the array of available actions for an object.
	 * 
	 * @param type
	 *            object type
	 * @return array of available actions
	 */
	public short[] getObjectActions(int type) {
		return d_objectActions[type];
	}

	/**
	 * Find the quick link index for an object.
	 * 
	 * @param type
	 *            object type
	 * @return quick link index or -1 if object isn't quick-linked
	 */
	public int getObjectQuickLinkIndex(int type) {
		int[] objectFlags = d_objectFlags;

		if ((objectFlags[type] & 0x20) == 0) {
			return -1;
		}

		// The index is the rank among all types with flag 0x20. Example: if types 2, 5 and 9 are
		// flagged, type 9 gets index 2.
		int quickLinkIdx = 0;
		for (int i = 0; i < objectFlags.length; ++i) {
			if ((objectFlags[i] & 0x20) != 0) {
				if (i == type) {
					return quickLinkIdx;
				}
				++quickLinkIdx;
			}
		}

		AppEngine.ASSERT(false, "invalid object type");
		return -1;
	}

	/**
	 * Get sim animation as specified by the pose slot.
	 * 
	 * @param appearance
	 *            appearance index
	 * @param pose
	 *            pose index
	 * @return animation index
	 */
	public int getAnim(int appearance, int pose) {
		return d_animSetIndexes[(appearance << 2) + pose];
	}

	/**
	 * Map a random sub appearance (negative values) to a concrete one.
	 * 
	 * @param appearance
	 *            appearance index
	 * @param fullRotation
	 *            true if all variants are allowed
	 * @return concrete appearance index
	 */
	public int mapSubAppearance(int appearance, boolean fullRotation) {
		// Non-negative values pass through, as do negative values other than -2, -3 and -4.
		if (appearance < 0) {
			int rand = m_engine.randPercent();

			if (appearance == -2) {
				if (!fullRotation) {
					// limit randomness
					rand = rand * 75 / 100;
				}

				// Without full rotation, rand is scaled from 0..99 down to 0..74, which rules out
				// appearance 9: rand 99 becomes 74 and maps to 8.
				if (rand < 25) {
					appearance = 6;
				} else if (rand < 50) {
					appearance = 7;
				} else if (rand < 75) {
					appearance = 8;
				} else {
					appearance = 9;
				}
				AppEngine.ASSERT(appearance != 9 || fullRotation, "no north chat 04");
			} else if (appearance == -3) {
				appearance = (rand < 50) ? 10 : 11;
			} else if (appearance == -4) {
				appearance = (rand < 50) ? 13 : 14;
			}
		}

		return appearance;
	}

	/**
	 * Get an animset for a sub appearance.
	 * 
	 * @param appearance
	 *            appearance index
	 * @param slot
	 *            slot index
	 * @param mirrored
	 *            mirrored flag
	 * @return animset ID
	 */
	public int getSubAppearanceAnimSet(int appearance, int slot, boolean mirrored) {
		short[] list = d_appearances[appearance];
		int index = (slot << 1);
		if (mirrored) {
			index++;
		}
		if (index < list.length) {
			return list[index];
		}
		// A missing mirrored entry gives 0; a missing normal entry falls back to slot 0.
		return mirrored ? 0 : (int) list[0];
	}

	/**
	 * Check if the object is available in the current furniture stage.
	 * 
	 * @param objectIdx
	 *            object type
	 * @return true if the object can be bought
	 */
	public boolean isFurnitureAvailable(int objectIdx) {
		int excludeFlags = getFurnitureExcludeFlags();
		return (getObjectFlags(objectIdx) & excludeFlags) == 0;
	}

	/**
	 * Get exclude flags for the currently active furniture stage.
	 * 
	 * @return bitfield with flags to exclude
	 */
	private int getFurnitureExcludeFlags() {
		// NOTE: inverse bitfield: the fewer flags the more objects are shown!
		switch (m_engine.getSimData().getFurnitureStage()) {
		case 0:
			break;
		case 1:
			return 0x20000000;
		case 2:
			return 0;
		default:
			AppEngine.ASSERT(false, "invalid furniture stage");
			break;
		}

		// Stage 0 and any invalid stage exclude both 0x10000000 and 0x20000000. Stage 1 excludes
		// only the latter and stage 2 nothing.
		return 0x30000000;
	}

	/**
	 * Get the number of objects with a buy price.
	 * 
	 * @return number of purchasable objects
	 */
	public int getFurnitureNthCount() {
		// A buy price of -1 marks an object as not for sale; both the count and the nth lookup
		// skip it.
		return d_objectBuyPrices.length - AppEngine.countOf(-1, d_objectBuyPrices);
	}

	/**
	 * Get an index in the furniture purchase list.
	 * 
	 * @param n
	 *            n'th available furniture object
	 * @return index of the object
	 */
	public int getFurnitureNthItem(int n) {
		return AppEngine.indexOfNthElement(n, d_objectBuyPrices, -1);
	}

	// ---------------------------
	// *** TILE ARRAY HELPERS
	// ---------------------------

	/**
	 * Get a whole tile array.
	 * 
	 * @param array
	 *            array ID
	 * @return tile array
	 */
	private final byte[] getTileArray(int array) {
		return d_tileArrays[array];
	}

	/**
	 * Get a single tile from an array.
	 * 
	 * @param array
	 *            array ID
	 * @param tile
	 *            tile index
	 * @return tile value
	 */
	private final byte getTile(int array, int tile) {
		return d_tileArrays[array][tile];
	}

	/**
	 * Get the index of a tile in a tile array.
	 * 
	 * @param tile
	 *            tile value to search
	 * @param array
	 *            tile array to search in
	 * @return index in the array, or -1 if not found
	 */
	private final int getTileIndex(int tile, int array) {
		return AppEngine.indexOf(tile, d_tileArrays[array]);
	}

	// ---------------------------
	// *** ITEM HELPERS
	// ---------------------------

	public int getItemCount() {
		return d_itemDescStringIds.length;
	}

	public int getItemDescString(int itemType) {
		return d_itemDescStringIds[itemType];
	}

	public int getItemIcon(int itemType) {
		return d_itemIcons[itemType];
	}

	public int getItemFlags(int itemType) {
		return d_itemFlags[itemType];
	}

	public int getItemBuyPrice(int itemType) {
		return d_itemBuyPrices[itemType];
	}

	public int getItemSellPrice(int itemType) {
		return d_itemSellPrices[itemType];
	}

	public int getItemMaxInventory(int itemType) {
		return d_itemMaxInventory[itemType];
	}

	public int getItemByName(int descStringId) {
		return AppEngine.indexOf(descStringId, d_itemDescStringIds);
	}

	/**
	 * Get the item flags for a specific shop.
	 * 
	 * @param shopId
	 *            ID of the shop
	 * @return flags for that shop
	 */
	private int getShopFlags(int shopId) {
		int flags;

		switch (shopId) {
		case 112:
			flags = 32768;
			break;

		default:
			AppEngine.ASSERT(false, "unknown shop item");
		// After the assert, an unknown shop falls through to the 4096 flags of shop 113.
		case 113:
			flags = 4096;
			break;

		case 115:
			flags = 8192;
			break;

		case 116:
			flags = 16384;
			break;
		}

		return flags;
	}

	public int getItemNthCount(int shopId) {
		return AppEngine.countOfFlags(getShopFlags(shopId), d_itemFlags);
	}

	public int getItemNthItem(int shopId, int n) {
		int shopFlags = getShopFlags(shopId);
		return AppEngine.indexOfNthElementFlags(n, d_itemFlags, shopFlags);
	}

	/**
	 * Returns the amount a single item of the given recipe replenishes.
	 *
	 * @param recipeIdx
	 *            index of the recipe
	 * @return the replenish amount in fixed point
	 */
	public int getRecipeReplenishes(int recipeIdx) {
		// The byte amount is promoted to 16.16 before scaling. Example: 10 becomes 655360.
		return MathExt.Fmul(d_recipeReplenishes[recipeIdx] << 16, 22937);
	}

	public int getRecipeItem(int recipeIdx) {
		return d_recipeItems[recipeIdx];
	}

	public int getRecipeIngredientCount(int recipeIdx) {
		return d_recipeIngredients[recipeIdx].length;
	}

	public int getRecipeIngredient(int recipeIdx, int ingredientIdx) {
		return d_recipeIngredients[recipeIdx][ingredientIdx];
	}

	public int getRecipeForItem(int itemType) {
		return AppEngine.indexOf(itemType, d_recipeItems);
	}

	public int getRecipeDesc(int recipeIdx) {
		return d_itemDescStringIds[d_recipeItems[recipeIdx]];
	}

	public int getRecipeByName(int descStringId) {
		for (int recipeIdx = 0; recipeIdx < d_recipeItems.length; ++recipeIdx) {
			if (getRecipeDesc(recipeIdx) == descStringId) {
				return recipeIdx;
			}
		}

		return -1;
	}

	/**
	 * Init the color palette data.
	 */
	private void initColors() {
		ResourceManager rm = m_engine.getResourceManager();
		try {
			// open binary file
			DataInputStream stream = new DataInputStream(rm.loadBinaryFile(66));

			// allocate patches
			byte patchCount = stream.readByte();
			int[][] patches = new int[patchCount][];
			for (int i = 0; i < patchCount; ++i) {
				byte idCount = stream.readByte();
				int[] ids = new int[idCount];
				for (int j = 0; j < idCount; ++j) {
					ids[j] = stream.readInt();
				}
				patches[i] = ids;
			}

			// and power palettes
			byte palCount = stream.readByte();
			byte[][] pals = new byte[palCount][];
			for (int i = 0; i < palCount; ++i) {
				byte[] ids = new byte[stream.readByte()];
				stream.readFully(ids);
				pals[i] = ids;
			}

			stream.close();

			// initialized successfully, so store the data
			d_patches = patches;
			d_pals = pals;
		} catch (IOException e) {
		}
	}

	/**
	 * Clear the palette patch arrays.
	 */
	public void patchClear(int[] target, int[] replace) {
		AppEngine.ASSERT(target.length == replace.length, "sources and patches must be equal length");

		for (int i = 0; i < target.length; ++i) {
			// 0xFF00FF marks a free entry, and patchAdd starts filling at the first one.
			target[i] = 0xFF00FF;
			replace[i] = 0xFF00FF;
		}
	}

	/**
	 * Store a patch to the patch arrays.
	 * 
	 * @param target
	 * @param replace
	 * @param patchId
	 * @param newColorId
	 */
	public void patchAdd(int[] target, int[] replace, int patchId, int newColorId) {
		AppEngine.ASSERT(target.length == replace.length, "sources and patches must be equal length");

		// Negative IDs skip the patch. This includes palette bytes above 127, which read as
		// negative.
		if ((patchId < 0) || (newColorId < 0)) {
			// skip patches to identity
			return;
		}

		int[] targetIds = d_patches[patchId];
		int[] newIds = d_patches[newColorId];

		AppEngine.ASSERT(targetIds.length == newIds.length, "patches must be equal length");

		int index = -1;
		for (int i = 0; i < target.length; ++i) {
			if (target[i] == 0xFF00FF) {
				index = i;
				break;
			}
		}

		AppEngine.ASSERT(index != -1, "patches array full");

		// The whole patch is copied from the first free entry onward; it must fit in the remaining
		// room or arraycopy throws.
		System.arraycopy(targetIds, 0, target, index, targetIds.length);
		System.arraycopy(newIds, 0, replace, index, newIds.length);
	}

	public int[] getPatch(int id) {
		return d_patches[id];
	}

	public byte[] getPal(int id) {
		return d_pals[id];
	}

	public void getSimPatches(int idx, int[] target, int[] replace) {
		SimData simData = m_engine.getSimData();

		byte patch1 = d_pals[1][simData.getSimAttribute(idx, 3)];
		byte patch2 = d_pals[2][simData.getSimAttribute(idx, 4)];
		byte patch3 = d_pals[3][simData.getSimAttribute(idx, 5)];
		byte patch4 = d_pals[4][simData.getSimAttribute(idx, 6)];
		byte patch5 = d_pals[5][simData.getSimAttribute(idx, 7)];
		byte patch6 = d_pals[6][simData.getSimAttribute(idx, 8)];
		byte patch7 = d_pals[7][simData.getSimAttribute(idx, 9)];
		byte patch0 = d_pals[0][simData.getSimAttribute(idx, 1)];

		// Clearing first makes each call build the full set from scratch. Palette 0 is added last.
		patchClear(target, replace);

		patchAdd(target, replace, 11, patch1);
		patchAdd(target, replace, 35, patch2);
		patchAdd(target, replace, 20, patch3);
		patchAdd(target, replace, 31, patch4);
		patchAdd(target, replace, 32, patch5);
		patchAdd(target, replace, 33, patch6);
		patchAdd(target, replace, 34, patch7);
		patchAdd(target, replace, 5, patch0);
	}

	// ---------------------------
	// *** PATHFINDING
	// ---------------------------

	private void DEBUG_PATHFIND(String s) {
	}

	/**
	 * clear avoid tiles
	 */
	public void pathClearAvoidTiles() {
		m_pathNumAvoidTiles = 0;
	}

	/**
	 * add avoid tile
	 */
	public void pathAddAvoidTile(int x, int y) {
		AppEngine.ASSERT(m_pathNumAvoidTiles < 10, "not enough avoid tile slots");

		// Slot n uses entries 2n and 2n + 1.
		int index = m_pathNumAvoidTiles << 1;

		m_pathAvoidTiles[index] = x;
		m_pathAvoidTiles[index + 1] = y;

		m_pathNumAvoidTiles++;
	}

	/**
	 * Get a path to a given destination.
	 * 
	 * @param startX
	 *            world position <X> where the pathfind starts
	 * @param startY
	 *            world position <Z> where the pathfind starts
	 * @param destX
	 *            world position <X> where the pathfind ends
	 * @param destY
	 *            world position <Z> where the pathfind ends
	 * @param pathFlags
	 *            pathfind flags
	 * @return world positions (x, z pairs) of the path to the destination, empty if none was found
	 */
	public int[] pathFind(int startX, int startY, int destX, int destY, int pathFlags) {
		AppEngine.timerBegin();

		// reset the internal path data
		pathReset();

		m_pathFlags = pathFlags;

		// convert to world tiles
		m_pathStartX = coordWorldToWorldTileX(startX);
		m_pathStartY = coordWorldToWorldTileZ(startY);
		m_pathDestX = coordWorldToWorldTileX(destX);
		m_pathDestY = coordWorldToWorldTileZ(destY);

		// If either end lies on a blocked tile, including an off-map tile, the result is an empty
		// path and no search runs.
		if (!isWorldTileWalkable(m_pathStartX, m_pathStartY) || !isWorldTileWalkable(m_pathDestX, m_pathDestY)) {
			AppEngine.timerEnd("pathfind");
			return new int[0];
		}

		// set new offset so that start and destination are inside the [0, 32] area
		m_pathOffsetX = (m_pathStartX + m_pathDestX - 32) >> 1;
		m_pathOffsetY = (m_pathStartY + m_pathDestY - 32) >> 1;

		// check if start or end of path are out of pathfind range now
		int tmpStartX = m_pathStartX - m_pathOffsetX;
		int tmpStartY = m_pathStartY - m_pathOffsetY;

		if ((tmpStartX < 0) || (tmpStartY < 0) || (tmpStartX >= 32) || (tmpStartY >= 32)) {
			AppEngine.timerEnd("pathfind");
			return new int[0];
		}

		int tmpDestX = m_pathDestX - m_pathOffsetX;
		int tmpDestY = m_pathDestY - m_pathOffsetY;

		if ((tmpDestX < 0) || (tmpDestY < 0) || (tmpDestX >= 32) || (tmpDestY >= 32)) {
			AppEngine.timerEnd("pathfind");
			return new int[0];
		}

		// put start node in open list
		pathAddToOpenList(m_pathStartX - m_pathOffsetX, m_pathStartY - m_pathOffsetY);

		// iterated search algorithm
		boolean pathFindComplete = false;
		// The loop ends when the destination node is moved to the closed list, or returns early
		// when the open list runs dry.
		while (!pathFindComplete) {
			// find the tile on the open list with the lowest F cost
			int currentNode = pathFindLowestF();
			if (currentNode == -1) {
				DEBUG_PATHFIND("break");

				AppEngine.timerEnd("pathfind");
				return new int[0]; // destination not reachable
			}

			// Open, closed and parent entries pack a window node as x | (y << 8) in one short.
			// Both coordinates stay within 0..31, so the masks recover them without any sign
			// problems.
			int cx = m_pathOpenList[currentNode] & 0xff;
			int cy = (m_pathOpenList[currentNode] & 0xff00) >> 8;

			// check the adjacent path locations
			for (int i = 0; i < 4; ++i) {
				// Only the four orthogonal neighbours are expanded, in the order -X, +X, -Z, +Z.
				// There are no diagonal steps.
				int rx = cx + ((i == 0) ? (-1) : ((i == 1) ? 1 : 0));
				int ry = cy + ((i == 2) ? (-1) : ((i == 3) ? 1 : 0));

				// skip closed and non-walkable tiles
				if (!pathIsClosed(rx, ry)) {
					if (pathAddToOpenList(rx, ry)) {
						// path is added, give it a parent node for backtracking and calculate costs
						pathSetParent(rx, ry, cx, cy);

						pathCalculateGCost(rx, ry);
						pathCalculateHCost(rx, ry);
						pathCalculateFCost(rx, ry);
					} else if (pathBetterGCost(rx, ry, cx, cy)) {
						// G cost through the current node is lower, set it as parent
						pathSetParent(rx, ry, cx, cy);

						// For a node already on the open list, only the G and F costs are
						// recomputed. Its H cost does not depend on the parent.
						pathCalculateGCost(rx, ry);
						pathCalculateFCost(rx, ry);
					}
				}
			}

			// transfer path from open list to closed list
			pathSwitchToClosedList(currentNode);

			// check if we reached the destination yet
			if (cx == m_pathDestX - m_pathOffsetX && cy == m_pathDestY - m_pathOffsetY) {
				pathFindComplete = true;
			}
		}

		// backtrack from the destination
		// <x,y> of the last added path segment
		int segmentX1 = Integer.MAX_VALUE;
		int segmentY1 = Integer.MAX_VALUE;

		int rx = m_pathDestX - m_pathOffsetX;
		int ry = m_pathDestY - m_pathOffsetY;

		// start in path coordinates
		int dx = m_pathStartX - m_pathOffsetX;
		int dy = m_pathStartY - m_pathOffsetY;

		// current path index
		int index = 0;

		// Backtracking follows parent links from the destination and stops on reaching the start
		// tile, so the start tile itself is never emitted. The segment check stops when a node's
		// parent is the node itself. The bounds check stops on a parent that lies outside the
		// window.
		while (rx >= 0 && ry >= 0 && rx < 32 && ry < 32 && (rx != dx || ry != dy) && (segmentX1 != rx || segmentY1 != ry)) {
			short chainNode = m_pathParentArray[rx][ry];

			if (chainNode == -1) {
				break;
			}

			// save this path link
			m_pathList[index] = (short) (rx | (ry << 8));
			index++;

			// backtrack through node graph
			segmentX1 = rx;
			segmentY1 = ry;

			rx = chainNode & 0xff;
			ry = (chainNode & 0xff00) >> 8;
		}

		// output the final path
		int[] finalPath = new int[index << 1];
		// Nodes were collected destination first, so reading them in reverse gives
		// start-to-destination order. Each node is shifted back out of the window and turned into
		// the world position of its tile centre, two ints per node.
		for (int i = 0; i < index; ++i) {
			// take the nodes in reverse order
			int node = index - i - 1;

			int nx = (m_pathList[node] & 0xff) + m_pathOffsetX;
			int ny = ((m_pathList[node] & 0xff00) >> 8) + m_pathOffsetY;

			finalPath[(i << 1) + 0] = coordWorldTileToWorldCenterX(nx);
			finalPath[(i << 1) + 1] = coordWorldTileToWorldCenterZ(ny);
		}

		AppEngine.timerEnd("pathfind");
		return finalPath;
	}

	private void pathInit() {
		if (m_pathOpenList != null) {
			return;
		}

		// 1024 entries cover every node of the 32x32 window once. pathAddToOpenList refuses
		// duplicates and pathIsClosed keeps closed nodes out, so neither list can exceed this
		// size.
		m_pathOpenList = new short[1024];
		m_pathOpenCount = 0;

		m_pathClosedList = new short[1024];
		m_pathClosedCount = 0;

		m_pathParentArray = new short[32][];
		for (int i = 0; i < m_pathParentArray.length; ++i) {
			m_pathParentArray[i] = new short[32];
		}

		m_pathGCost = new int[32][];
		for (int i = 0; i < m_pathGCost.length; ++i) {
			m_pathGCost[i] = new int[32];
		}

		m_pathFCost = new int[32][];
		for (int i = 0; i < m_pathFCost.length; ++i) {
			m_pathFCost[i] = new int[32];
		}

		m_pathHCost = new int[32][];
		for (int i = 0; i < m_pathHCost.length; ++i) {
			m_pathHCost[i] = new int[32];
		}

		m_pathList = new short[256];

		m_pathNumAvoidTiles = 0;
		// Ten avoid tiles, stored as x, z pairs in world tile coordinates.
		m_pathAvoidTiles = new int[20];
	}

	/**
	 * add a node to the open list if it is not already on it.
	 * @return true if the node was added to the end of the open list
	 */
	private boolean pathAddToOpenList(int rx, int ry) {
		short xy = (short) (rx | (ry << 8));
		for (int i = 0; i < m_pathOpenCount; ++i) {
			if (m_pathOpenList[i] == xy) {
				return false;
			}
		}

		m_pathOpenList[m_pathOpenCount] = xy;
		++m_pathOpenCount;

		return true;
	}

	/**
	 * remove a node from the open list. Add the node to the closed list.
	 */
	private void pathSwitchToClosedList(int index) {
		m_pathClosedList[m_pathClosedCount] = m_pathOpenList[index];
		++m_pathClosedCount;

		// Later entries move down one place rather than swapping in the last one. This keeps the
		// open list in insertion order, which the tie-break in pathFindLowestF relies on.
		for (int i = index; i < m_pathOpenCount - 1; ++i) {
			m_pathOpenList[i] = m_pathOpenList[i + 1];
		}
		--m_pathOpenCount;
	}

	/**
	 * set the parent of a node.
	 */
	private void pathSetParent(int rx, int ry, int cx, int cy) {
		AppEngine.ASSERT(rx >= 0 && ry >= 0 && rx < 32 && ry < 32, "pathSetParent: rx, ry off pathfind");

		m_pathParentArray[rx][ry] = (short) (cx | (cy << 8));
	}

	/**
	 * returns weight/cost of a tile
	 */
	private int pathTileGCost(int rx, int ry) {
		AppEngine.ASSERT(rx >= 0 && ry >= 0 && rx < 32 && ry < 32, "pathTileGCost: rx, ry off pathfind");

		// Flags 2 and 4 make the step cost depend on the bits set by initAttributesMacromap. A
		// tile with 0x20 costs 5 under flag 2 and 50 otherwise, and a tile with only 0x10 costs
		// 10. Every other tile costs 15, as does every step when neither flag is set.
		if ((m_pathFlags & 6) != 0) {
			int attrib = getAttribute(rx + m_pathOffsetX, ry + m_pathOffsetY);

			if ((attrib & 0x20) != 0) {
				return (m_pathFlags & 2) != 0 ? 5 : 50;
			}
			if ((attrib & 0x10) != 0) {
				return 10;
			}
			return 15;
		}
		return 15;
	}

	/**
	 * calculate the g-cost for a node.
	 */
	private void pathCalculateGCost(int rx, int ry) {
		AppEngine.ASSERT(rx >= 0 && ry >= 0 && rx < 32 && ry < 32, "pathCalculateGCost: rx, ry off pathfind");

		// get parent node
		int parentX = m_pathParentArray[rx][ry] & 0xff;
		int parentY = (m_pathParentArray[rx][ry] & 0xff00) >> 8;

		AppEngine.ASSERT(parentX >= 0 && parentY >= 0 && parentX < 32 && parentY < 32, "pathCalculateGCost: parent off pathfind");

		int gcost = m_pathGCost[parentX][parentY];

		// add direction change bias
		int dirBias = 0;
		// With flag 8, a step that turns relative to the parent's own step costs 20 extra;
		// straight runs along X or Z pay nothing. Example: (3,4) to (4,4) to (4,5) turns and pays
		// the bias, while (3,4) to (4,4) to (5,4) does not.
		if ((m_pathFlags & 8) != 0) {
			int dirX = m_pathParentArray[parentX][parentY] & 0xff;
			int dirY = (m_pathParentArray[parentX][parentY] & 0xff00) >> 8;

			if ((dirX != parentX || parentX != rx) && (dirY != parentY || parentY != ry)) {
				dirBias = 20;
			}
		}

		m_pathGCost[rx][ry] = gcost + pathTileGCost(rx, ry) + dirBias;
	}

	/**
	 * check the G-cost for a node against another possible parent. Return true if the new parent tile 
	 * has a better G-cost
	 */
	private boolean pathBetterGCost(int rx, int ry, int cx, int cy) {
		AppEngine.ASSERT(rx >= 0 && ry >= 0 && rx < 32 && ry < 32 && cx >= 0 && cy >= 0 && cx < 32 && cy < 32, "pathBetterGCost: (rx, ry) or (cx, cy) off pathfind");

		int ownGCost = m_pathGCost[rx][ry];
		return m_pathGCost[cx][cy] + pathTileGCost(rx, ry) < ownGCost;
	}

	/**
	 * calculate the h-cost for a node.
	 */
	private void pathCalculateHCost(int rx, int ry) {
		AppEngine.ASSERT(rx >= 0 && ry >= 0 && rx < 32 && ry < 32, "pathCalculateHCost: rx, ry off pathfind");

		// get distance to destination in x and y direction
		int hx = m_pathDestX - m_pathOffsetX - rx;
		// The heuristic is the Manhattan distance at 10 per tile. Example: 3 tiles away in X and 2
		// in Z gives 3 * 10 + 2 * 10 = 50 before any avoid bias.
		int hy = m_pathDestY - m_pathOffsetY - ry;
		if (hx < 0) {
			hx = -hx;
		}
		if (hy < 0) {
			hy = -hy;
		}

		// add a penalty for the avoid tiles
		int avoidBias = 0;
		AppEngine.ASSERT(pathIsWalkable(rx, ry), "pathCalculateHCost: rx, ry non-walkable");
		// With flag 1, a node on an avoid tile gets 250 added to its heuristic. This steers the
		// search away from the tile without blocking it.
		if ((m_pathFlags & 1) != 0) {
			for (int i = 0; i < m_pathNumAvoidTiles; ++i) {
				int index = i << 1;

				if ((rx + m_pathOffsetX) == m_pathAvoidTiles[index] && (ry + m_pathOffsetY) == m_pathAvoidTiles[index + 1]) {
					avoidBias = 250;
					break;
				}
			}
		}

		// manhattan distance, 10 per step
		m_pathHCost[rx][ry] = hx * 10 + hy * 10 + avoidBias;
	}

	/**
	 * calculate the f-cost for a node.
	 */
	private void pathCalculateFCost(int rx, int ry) {
		AppEngine.ASSERT(rx >= 0 && ry >= 0 && rx < 32 && ry < 32, "pathCalculateFCost: rx, ry off pathfind");

		m_pathFCost[rx][ry] = m_pathHCost[rx][ry] + m_pathGCost[rx][ry];
	}

	/**
	 * returns the index of the open list node with lowest f-cost
	 */
	private int pathFindLowestF() {
		int index = -1;
		int currentF = Integer.MAX_VALUE;

		for (int i = 0; i < m_pathOpenCount; ++i) {
			// retrieve tile indices
			int x = m_pathOpenList[i] & 0xff;
			int y = (m_pathOpenList[i] & 0xff00) >> 8;

			AppEngine.ASSERT(x >= 0 && y >= 0 && x < 32 && y < 32, "pathFindLowestF: open tile rx, ry off pathfind");

			// The strict comparison keeps the earliest open node on ties. Because the open list
			// stays in insertion order, the oldest of the equal candidates wins.
			if (currentF > m_pathFCost[x][y]) {
				currentF = m_pathFCost[x][y];
				index = i;
			}
		}

		return index;
	}

	/**
	 * check if this tile is walkable
	 */
	private boolean pathIsWalkable(int rx, int ry) {
		return isWorldTileWalkable(rx + m_pathOffsetX, ry + m_pathOffsetY);
	}

	/**
	 * check if this tile is out of range, on the closed list OR is not walkable
	 */
	private boolean pathIsClosed(int rx, int ry) {
		// if the tile is out of bounds, return true
		if (rx < 0 || ry < 0 || rx >= 32 || ry >= 32) {
			return true;
		}

		// check tile flags
		if (!pathIsWalkable(rx, ry)) {
			return true;
		}

		// lookup in closed list
		int position = rx | (ry << 8);
		for (int i = 0; i < m_pathClosedCount; ++i) {
			if (position == m_pathClosedList[i]) {
				return true;
			}
		}

		return false;
	}

	/**
	 * reset pathfind
	 */
	private void pathReset() {
		// clear open & closed sets
		m_pathClosedCount = 0;
		m_pathOpenCount = 0;

		// Filling with 0 makes every parent read as node (0,0) until pathSetParent writes it.
		AppEngine.fillArray(m_pathParentArray, 0);
		AppEngine.fillArray(m_pathGCost, 0);
		AppEngine.fillArray(m_pathFCost, 0);
		AppEngine.fillArray(m_pathHCost, 0);
	}
}
