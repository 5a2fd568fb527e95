package gen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the placeholder resources the game loads to start and to run its menus (and the
 * art/anim/text the game scene needs so it is not blocked), then calls {@link GameData#write}
 * for the game-data files.
 *
 * <pre>
 *   javac -d target/gen tools/gen/*.java && java -cp target/gen gen.ResourceGenerator src/main/resources
 * </pre>
 *
 * Resource ids, file names and sizes are read from the program's own tables
 * (src/main/java/constants/*.java, found next to the output directory), so they cannot drift.
 * Every other value is written out below. Layouts: ../shared/notes/resources.md; all big-endian.
 */
public final class ResourceGenerator
{
	private ResourceGenerator()
	{
	}

	// ------------------------------------------------------------------------------------------
	// The program's tables (constants/ResourceConstants.java, AnimConstants.java,
	// SoundEventConstants.java), parsed from the source.

	static int[] FILE_SIZES;
	static String[] FILE_NAMES;
	/** AnimConstants.IMAGE_RES_IDS: anim image slot -> resource id. */
	static int[] IMAGE_RES_IDS;
	/** SoundEventConstants.SOUND_DATA_SETS: sound index -> resource id. */
	static int[] SOUND_RES_IDS;

	/** File size the program expects for resource id (RESOURCE_FILESIZE_LIST). */
	public static int size(int id)
	{
		return FILE_SIZES[id];
	}

	/** File name of resource id (RESOURCE_FILENAMES_LIST), e.g. "/bg". */
	public static String fileName(int id)
	{
		return FILE_NAMES[id];
	}

	public static void main(String[] args) throws IOException
	{
		String out = args.length > 0 ? args[0] : "src/main/resources";
		readProgramTables(new File(new File(out).getAbsoluteFile().getParentFile(), "java/constants"));
		new File(out).mkdirs();

		writeColours(out);
		writeAnimsAndSubImages(out);
		writeAnimImages(out);
		writeNamedImages(out);
		writeFonts(out);
		writeText(out);
		writeSounds(out);
		writeUIPanels(out);
		writeMoreGames(out);

		GameData.write(out);
	}

	// ------------------------------------------------------------------------------------------
	// Colour table: resource 6, 100 x (R, G, B). Colours not named here form a grey ramp.

	/** Colour index -> 0xRRGGBB, for the indices the menus fill with. */
	static final int[][] COLOURS = {
		{ 0, 0x000000 }, // black: intro clear, box borders
		{ 1, 0xFFFFFF }, // inner box fill, highlight bar
		// create-a-sim list gradient 11..15, sky 16..30, ground 31..39 (SceneMenu GRAD_CAS_*)
		{ 11, 0x9CB8DC }, { 12, 0xA8C4E4 }, { 13, 0xB4CEEA }, { 14, 0xC0D8F0 }, { 15, 0xCCE2F6 },
		{ 16, 0x3C78C8 }, { 17, 0x4480CC }, { 18, 0x4C88D0 }, { 19, 0x5490D4 }, { 20, 0x5C98D8 },
		{ 21, 0x64A0DC }, { 22, 0x6CA8E0 }, { 23, 0x74B0E4 }, { 24, 0x7CB8E8 }, { 25, 0x84C0EC },
		{ 26, 0x8CC8F0 }, { 27, 0x94D0F4 }, { 28, 0x9CD8F8 }, { 29, 0xA4E0FA }, { 30, 0xACE8FC },
		{ 31, 0x4C9A3C }, { 32, 0x48943A }, { 33, 0x448E38 }, { 34, 0x408836 }, { 35, 0x3C8234 },
		{ 36, 0x387C32 }, { 37, 0x347630 }, { 38, 0x30702E }, { 39, 0x2C6A2C },
		{ 43, 0x808080 },
		{ 60, 0x1E3C78 }, // frame edges, publisher logo background
		{ 61, 0x5078B4 }, // menu border inner
		{ 62, 0xA0C8F0 }, // menu selector top line
		{ 64, 0x284C8C }, // menu selector bottom line
		{ 73, 0xE6F0FA }, { 74, 0xC8DCF0 }, // description box
		{ 75, 0x3C64A0 },
		{ 76, 0xDCE6F0 }, // panel fill
		{ 77, 0x2850A0 }, // panel frame, selection, language/sound screen clear
		{ 81, 0xB4C8E6 }, // inner title box fill
		{ 82, 0x6E8CBE },
		{ 90, 0xB4D2F0 }, // button fill
		{ 94, 0xFFE68C }, // selected button fill
		{ 99, 0x0A1E50 }, // title screen background
	};

	static void writeColours(String out) throws IOException
	{
		int count = size(6) / 3; // 100
		int[] rgb = new int[count];
		for (int i = 0; i < count; i++)
		{
			int grey = i * 255 / (count - 1);
			rgb[i] = (grey << 16) | (grey << 8) | grey;
		}
		for (int[] c : COLOURS)
			rgb[c[0]] = c[1];
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c : rgb)
		{
			b.write(c >> 16);
			b.write((c >> 8) & 0xFF);
			b.write(c & 0xFF);
		}
		write(out, fileName(6), exact(b.toByteArray(), size(6)));
	}

	// ------------------------------------------------------------------------------------------
	// Anim images: one blank 8-bit indexed PNG per slot of IMAGE_RES_IDS, exactly its listed
	// size (the palette loader needs that). Slot 0 is the sheet every sub-image is cut from
	// (except the more-games icons), the others only need to exist.

	static final int UI_SHEET_SLOT = 0;
	static final int UI_SHEET_W = 320, UI_SHEET_H = 240;
	/** Slot of the more-games product icons (anim 202): MoreGames hands the whole image out. */
	static final int ICON_SLOT = 1;
	static final int ICON_SIZE = 32;
	static final int OTHER_IMAGE_SIZE = 64;

	static void writeAnimImages(String out) throws IOException
	{
		for (int slot = 0; slot < IMAGE_RES_IDS.length; slot++)
		{
			int id = IMAGE_RES_IDS[slot];
			int w = OTHER_IMAGE_SIZE, h = OTHER_IMAGE_SIZE;
			if (slot == UI_SHEET_SLOT)
			{
				w = UI_SHEET_W;
				h = UI_SHEET_H;
			}
			else if (slot == ICON_SLOT)
			{
				w = h = ICON_SIZE;
			}
			write(out, fileName(id), Png.indexed(w, h, size(id)));
		}
	}

	// ------------------------------------------------------------------------------------------
	// Sub-images (resource 33): exactly 1433 records {u8 slot; s16 x, y, w, h}. Records are
	// handed out as the anims below ask for rectangles; the rest repeat record 0.

	static final int SUBIMAGE_COUNT = 1433;
	static final List<int[]> SUBIMAGES = new ArrayList<int[]>();

	/** Index of the sub-image (slot, x, y, w, h), adding it to the table if new. */
	static int subImage(int slot, int x, int y, int w, int h)
	{
		for (int i = 0; i < SUBIMAGES.size(); i++)
		{
			int[] s = SUBIMAGES.get(i);
			if (s[0] == slot && s[1] == x && s[2] == y && s[3] == w && s[4] == h)
				return i;
		}
		SUBIMAGES.add(new int[] { slot, x, y, w, h });
		return SUBIMAGES.size() - 1;
	}

	// ------------------------------------------------------------------------------------------
	// Anims (resource 5): 719 anims, each u8 frames; per frame s16 durationMs, u8 prims; prims
	// type 0 sprite {s16 sub, x, y}, type 2 collision box {s16 x, y, w, h}, type 7 fire point
	// {s16 x, y}, type 10 colour {s8 index}, type 4 filled rectangle {s16 x, y, w, h}.
	// Every frame is [sprite, box 0, (box 1), (colour, fill), fire points...]: it starts with a
	// sprite and (but for frames 1.. of the pot anims 30..32) ends with a fire point (lookup
	// anims 392/499 need that), and is never empty.

	static final int ANIM_COUNT = 719;
	static final int DEFAULT_FRAMES = 10; // largest literal frame index outside 696/697 is 9
	static final int FRAME_MS = 100;
	/** Hair styles: frames of 701..704, and hair/HUD anims 714, 717, 601..604 have at least this. */
	static final int HAIR_STYLES = 4;

	/** Frame count of an anim; counts the code uses as a menu size or index range. */
	static int frameCount(int anim)
	{
		switch (anim)
		{
		case 696: // create-a-sim buttons: one frame per row of BUTTON_STRINGS (13)
		case 697:
			return 13;
		case 684: // soft-key press anims: the command runs when they end, keep them short
		case 685:
		case 686:
		case 699: // sex, on/off toggles (2 values)
		case 700:
		case 707:
		case 708:
		case 709:
		case 710:
			return 2;
		case 701: // hair style choosers
		case 702:
		case 703:
		case 704:
			return HAIR_STYLES;
		case 275: // ground plant growing: each frame with a fire point shows fruit player
			// 2 + 5 - frame (MapObject.spawnEffects), which must stay within 2..9
			return 6;
		case 283: // pot plant growing: the same with 8 fruit
			return 9;
		case 628: // fishing level bar: frame = level / (1.0 / frames) while the fish is in the
			// zone, and the level runs down to -0.25: with 3 frames that is never below 0
		case 615: // cleaning dirt stages: one spray (anim 613, 1 s) each, 5 spots in 30..45 s
		case 592: // title strip: caps 0, 2, middle 1
		case 607: // scroll bar pieces: frames 0..2
		case 608:
		case 609:
		case 610:
		case 611:
			return 3;
		case 586: // nine-piece boxes: frames 0..7
		case 587:
		case 588:
		case 589:
		case 590:
		case 591:
			return 8;
		default:
			return DEFAULT_FRAMES;
		}
	}

	/**
	 * Sprite rectangle of an anim's frame relative to the draw point: {x, y, w, h}. Default: a
	 * 16x16 sprite standing on the draw point. Menu pieces get the sizes their layout code uses.
	 */
	static int[] shape(int anim, int frame)
	{
		switch (anim)
		{
		case 566: // publisher logo, centred
			return new int[] { -60, -30, 120, 60 };
		case 567: // title logo pieces, centred; frame 8 is the menu background, frame 9 the menu logo
		case 568:
			if (frame == 8)
				return new int[] { -160, -120, 320, 240 };
			return new int[] { -80, -20, 160, 40 };
		case 586: // nine-piece boxes: corners/edges of 4 px, drawn from their top-left
		case 587:
		case 588:
		case 589:
		case 590:
		case 591:
			return new int[] { 0, 0, 4, 4 };
		case 592: // title strip, 22 px high (title boxes inset their content by 22)
			return new int[] { 0, 0, 8, 22 };
		case 607: // scroll arrows
		case 608:
			return new int[] { 0, 0, 8, 6 };
		case 609: // scroll caps
		case 610:
			return new int[] { 0, 0, 8, 3 };
		case 611: // scroll middle
			return new int[] { 0, 0, 8, 8 };
		case 683: // soft-key bar, 15 px high, drawn at the screen bottom and tiled by its width
		case 685:
			return new int[] { 0, -15, 16, 15 };
		case 684: // soft-key label caps
		case 686:
			return new int[] { 0, -15, 4, 15 };
		case 687: // create-a-sim up/down arrows
		case 688:
		case 689:
		case 690:
			return new int[] { -4, 0, 8, 8 };
		case 693: // create-a-sim buttons, 20 px rows, drawn at the list centre
		case 694:
		case 695:
		case 696:
		case 697:
			return new int[] { -28, 0, 56, 20 };
		case 705: // create-a-sim button list ends (bottom, top)
			return new int[] { 0, -16, 64, 16 };
		case 706:
			return new int[] { 0, 0, 64, 16 };
		case 698: // create-a-sim value strip; its box 0 is the strip's clip
			return new int[] { -60, -12, 120, 24 };
		case 202: // more-games product icons (frames 0..3)
			return new int[] { -ICON_SIZE / 2, -ICON_SIZE, ICON_SIZE, ICON_SIZE };
		default:
			return new int[] { -8, -16, 16, 16 };
		}
	}

	/**
	 * Fire points per frame: 605 (date plaque) reads 0..4, the rest at most 0..2. The cooking pot
	 * anims 30..32 puff a steam anim (43, 10 frames) at each frame with a fire point: only their
	 * first frame has one, else the 24-slot minigame anim pool fills up. The plant anims 278..282
	 * have fire point 0 only: from index 1 on, a plant's main anim would show a fruit too.
	 */
	static int firePoints(int anim, int frame)
	{
		if (anim >= 30 && anim <= 32 && frame > 0)
			return 0;
		if (anim >= 278 && anim <= 282) // plants: fruit come from the growing anims 275/283 alone
			return 1;
		return anim == 605 ? 5 : 3;
	}

	/** Collision boxes per frame: 597 reads boxes 0 and 1, the rest box 0. */
	static int boxes(int anim)
	{
		return anim == 597 ? 2 : 1;
	}

	/**
	 * Colour index of a filled rectangle drawn over the frame's sprite rectangle, or -1. The title
	 * anims' frame 8 is the backdrop of the intro and every menu screen (SceneMenu.drawBG): with
	 * blank art it is a plain fill, so each screen starts from a clean background.
	 */
	static int fillColour(int anim, int frame)
	{
		if ((anim == 567 || anim == 568) && frame == 8)
			return 99;
		return -1;
	}

	static void writeAnimsAndSubImages(String out) throws IOException
	{
		SUBIMAGES.clear();
		subImage(UI_SHEET_SLOT, 0, 0, 16, 16); // record 0, also the filler
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream a = new DataOutputStream(bytes);
		for (int anim = 0; anim < ANIM_COUNT; anim++)
		{
			int frames = frameCount(anim);
			a.writeByte(frames);
			for (int f = 0; f < frames; f++)
			{
				int[] r = shape(anim, f);
				int x = r[0], y = r[1], w = r[2], h = r[3];
				int slot = anim == 202 ? ICON_SLOT : UI_SHEET_SLOT;
				int sub = subImage(slot, 0, 0, w, h);
				int nBoxes = boxes(anim), nFire = firePoints(anim, f);
				int fill = fillColour(anim, f);
				a.writeShort(FRAME_MS);
				a.writeByte(1 + nBoxes + (fill >= 0 ? 2 : 0) + nFire);
				a.writeByte(0); // sprite
				a.writeShort(sub);
				a.writeShort(x);
				a.writeShort(y);
				for (int i = 0; i < nBoxes; i++)
				{
					a.writeByte(2); // collision box = the sprite's rectangle
					a.writeShort(x);
					a.writeShort(y);
					a.writeShort(w);
					a.writeShort(h);
				}
				if (fill >= 0)
				{
					a.writeByte(10); // colour
					a.writeByte(fill);
					a.writeByte(4); // filled rectangle
					a.writeShort(x);
					a.writeShort(y);
					a.writeShort(w);
					a.writeShort(h);
				}
				for (int i = 0; i < nFire; i++)
				{
					// top centre, middle, bottom centre, then again from the top
					a.writeByte(7);
					a.writeShort(x + w / 2);
					a.writeShort(y + (i % 3) * h / 2);
				}
			}
		}
		a.flush();
		write(out, fileName(5), bytes.toByteArray());

		if (SUBIMAGES.size() > SUBIMAGE_COUNT)
			throw new IllegalStateException("too many sub-images: " + SUBIMAGES.size());
		ByteArrayOutputStream subBytes = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(subBytes);
		for (int i = 0; i < SUBIMAGE_COUNT; i++)
		{
			int[] r = SUBIMAGES.get(i < SUBIMAGES.size() ? i : 0);
			s.writeByte(r[0]);
			for (int k = 1; k < 5; k++)
				s.writeShort(r[k]);
		}
		s.flush();
		write(out, fileName(33), exact(subBytes.toByteArray(), size(33)));
	}

	// ------------------------------------------------------------------------------------------
	// Images loaded by name (AppEngine constructor): winter decorations and the skiing minigame,
	// which is laid out for 320x240 (track 120 px wide, skier 40x47, HUD 20 px high).

	static final Object[][] NAMED_IMAGES = {
		{ "/snow_man.png", 24, 32 },
		{ "/sleigh-large.png", 96, 48 },
		{ "/reindeersleigh.png", 48, 24 },
		{ "/xmas.png", 32, 32 },
		{ "/skier1_1.png", 40, 47 },
		{ "/skier2_2.png", 40, 47 },
		{ "/skier3_3.png", 40, 47 },
		{ "/skier1.png", 40, 47 },
		{ "/skier2.png", 40, 47 }, // SceneGame.SKEER_X is centred by its width
		{ "/skier3.png", 40, 47 },
		{ "/skier4.png", 40, 47 },
		{ "/skier5.png", 40, 47 },
		{ "/obstacle1.png", 24, 24 },
		{ "/obstacle3.png", 24, 24 },
		{ "/obstacle4.png", 24, 24 },
		{ "/hud_flag.png", 16, 16 },
		{ "/chronometer.png", 16, 16 },
		{ "/life.png", 16, 16 },
		{ "/flag.png", 16, 24 },
		{ "/ski-slope.png", 32, 32 },
		{ "/tree.png", 32, 48 },
		{ "/tree1.png", 32, 48 },
		{ "/tree2.png", 32, 48 },
		{ "/ball.png", 6, 6 }, // track border points are 6 px
		{ "/countdown.png", 64, 4 * 48 }, // four stacked frames: 3, 2, 1, go
		{ "/ad_red.png", 12, 20 },
		{ "/ad_green.png", 12, 20 },
		{ "/ad_orange.png", 12, 20 },
		{ "/fence.png", 8, 12 },
		{ "/fence2.png", 8, 4 },
		{ "/crowd1.png", 40, 40 },
		{ "/crowd2.png", 40, 40 },
		{ "/crowd3.png", 40, 40 },
		{ "/ad_EA.png", 12, 40 },
		{ "/start-point.png", 120, 24 },
	};

	static void writeNamedImages(String out) throws IOException
	{
		for (Object[] img : NAMED_IMAGES)
		{
			String name = (String) img[0];
			// the skier sprites, obstacles and flags meet by pixel collision (Sprite.collidesWith
			// with pixelLevel true): blank transparent ones never would
			boolean solid = name.matches("/skier[1-5]\\.png|/obstacle\\d\\.png|/flag\\.png");
			int w = (Integer) img[1], h = (Integer) img[2];
			write(out, name, solid ? Png.opaque(w, h) : Png.indexed(w, h));
		}
	}

	// ------------------------------------------------------------------------------------------
	// Fonts: "/" + prefix ("") + name + ".png" / ".rff". Metrics (SDK format, <= 2600 bytes):
	// u8 version 1; u8 lineSize; s8 leading; s8 charSpacing; u16 glyphCount;
	// glyphCount x {u16 char; u16 x; u16 y; u8 width}. Fixed-width glyphs for ASCII 32..126,
	// 16 per row of the (blank) PNG; a glyph is the region (x, y, width, lineSize).

	/** {name, lineSize, leading, charSpacing, glyph width} in the order of AppEngine.m_fonts. */
	static final Object[][] FONTS = {
		{ "font_sims_white_outline", 16, 0, 0, 8 },
		{ "font_sims_black", 16, 0, 0, 7 }, // body font: layout uses its line height
		{ "font_sims_white_smallcaps", 14, 0, 0, 7 },
		{ "font_the", 20, 0, 0, 10 },
		{ "font_thesmall", 12, 0, 0, 6 },
	};
	static final int FIRST_CHAR = 32, LAST_CHAR = 126, GLYPHS_PER_ROW = 16;

	static void writeFonts(String out) throws IOException
	{
		int glyphs = LAST_CHAR - FIRST_CHAR + 1;
		int rows = (glyphs + GLYPHS_PER_ROW - 1) / GLYPHS_PER_ROW;
		for (Object[] font : FONTS)
		{
			String name = (String) font[0];
			int line = (Integer) font[1], width = (Integer) font[4];
			write(out, "/" + name + ".png", Png.indexed(GLYPHS_PER_ROW * width, rows * line));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(bytes);
			d.writeByte(1);
			d.writeByte(line);
			d.writeByte((Integer) font[2]);
			d.writeByte((Integer) font[3]);
			d.writeShort(glyphs);
			for (int c = FIRST_CHAR; c <= LAST_CHAR; c++)
			{
				int i = c - FIRST_CHAR;
				d.writeShort(c);
				d.writeShort((i % GLYPHS_PER_ROW) * width);
				d.writeShort((i / GLYPHS_PER_ROW) * line);
				d.writeByte(width);
			}
			d.flush();
			write(out, "/" + name + ".rff", max(bytes.toByteArray(), 2600));
		}
	}

	// ------------------------------------------------------------------------------------------
	// Text. Two languages; each string is a placeholder naming its id: "T<id>" in language 0,
	// "[<id>]" in language 1, followed by the %1..%3 parameters the code fills in.
	// /hdr: u8 languages; u8 header strings (4); per language UTF font prefix, 4 x UTF
	// (0 language name, 1 select/OK, 2 back, 3 language menu title).
	// /s<lang>_2: u16 firstId; u16 count; count x UTF: every id from 4 to LAST_STRING_ID.
	// Chunk 1 is not written (the SDK treats a missing chunk as empty).

	static final int LANGUAGES = 2;
	static final int HEADER_STRINGS = 4;
	static final int FIRST_CHUNK_ID = 4;
	/**
	 * Last id in the chunk: the code's largest literal string id is 995 (MapObjectSim); the game
	 * data's own text runs from GameData.STR_OBJECT (1000) to GameData.STR_LAST (inclusive).
	 */
	static final int LAST_STRING_ID = Math.max(999, GameData.STR_LAST);

	/** Parameters (%1..%3) of the code's strings that get them filled in. */
	static final int[][] STRING_PARAMS = {
		{ 33, 1 }, // money format, %1 = amount (AppEngine.appendMoneyToBuffer)
		{ 92, 1 }, // help text, %1 = MIDlet-Version (AppEngine.wrapString)
		{ 209, 1 }, // sim name (MapObject)
		{ 210, 2 }, // two sim names (MapObject)
		{ 419, 2 }, // npc name, text (SimData)
		{ 641, 3 }, // new job: day, start time, workplace (SimData)
		{ 642, 3 }, // promotion: same
		{ 644, 3 }, // demotion: same
		{ 800, 1 }, // skill maxed: skill name (SceneGame)
		{ 809, 1 }, // death messages: sim name (SceneGame.killPlayer, SimData)
		{ 810, 1 },
		{ 811, 1 },
		{ 812, 1 },
	};

	/** Number of %k parameters of a string id, including the game data's text (GameData.STR_*). */
	static int params(int id)
	{
		for (int[] p : STRING_PARAMS)
			if (p[0] == id)
				return p[1];
		// career death texts 1 and 2 (SceneGame.killPlayer: %1 = sim name)
		if (id >= GameData.STR_CAREER && id < GameData.STR_PERSONA)
		{
			int k = (id - GameData.STR_CAREER) % 10;
			if (k == 1 || k == 2)
				return 1;
		}
		// relationship "to" texts (SimData: %1 = NPC name)
		if (id >= GameData.STR_RELSTATE && id < GameData.STR_SIM && (id - GameData.STR_RELSTATE) % 2 == 1)
			return 1;
		// dominant commodity texts (SimData ticker: %1 = NPC name)
		if (id >= GameData.STR_COMMODITY && id < GameData.STR_CARD)
			return 1;
		return 0;
	}

	/** Help page texts (AppEngine.processSharedMenuItem): 150 words each, so a page scrolls. */
	static final int[] HELP_TEXTS = { 92, 94, 100, 102, 104, 106, 111, 113 };

	static String text(int lang, int id)
	{
		String s = lang == 0 ? "T" + id : "[" + id + "]";
		for (int h : HELP_TEXTS)
			for (int i = 1; h == id && i < 150; i++)
				s += lang == 0 ? " T" + id : " [" + id + "]";
		for (int k = 1; k <= params(id); k++)
			s += " %" + k;
		return s;
	}

	static void writeText(String out) throws IOException
	{
		ByteArrayOutputStream hdr = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(hdr);
		h.writeByte(LANGUAGES);
		h.writeByte(HEADER_STRINGS);
		for (int lang = 0; lang < LANGUAGES; lang++)
		{
			h.writeUTF(""); // font prefix: every language uses the fonts at the jar root
			for (int id = 0; id < HEADER_STRINGS; id++)
				h.writeUTF(text(lang, id));
		}
		h.flush();
		write(out, "/hdr", max(hdr.toByteArray(), 2600));

		for (int lang = 0; lang < LANGUAGES; lang++)
		{
			ByteArrayOutputStream chunk = new ByteArrayOutputStream();
			DataOutputStream c = new DataOutputStream(chunk);
			c.writeShort(FIRST_CHUNK_ID);
			c.writeShort(LAST_STRING_ID - FIRST_CHUNK_ID + 1);
			for (int id = FIRST_CHUNK_ID; id <= LAST_STRING_ID; id++)
				c.writeUTF(text(lang, id));
			c.flush();
			write(out, "/s" + lang + "_2", chunk.toByteArray());
		}
	}

	// ------------------------------------------------------------------------------------------
	// Sounds: every SOUND_DATA_SETS resource as silent WAV (RIFF, PCM, mono, 8 bits, 8000 Hz),
	// exactly its listed size (loadFileIntoByteArray reads that many bytes).

	static final int SAMPLE_RATE = 8000;

	static void writeSounds(String out) throws IOException
	{
		for (int id : SOUND_RES_IDS)
		{
			int n = size(id);
			int data = n - 44;
			int pad = data & 1; // RIFF chunks are word aligned
			data -= pad;
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write("RIFF".getBytes(StandardCharsets.US_ASCII));
			le32(b, n - 8);
			b.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
			le32(b, 16);
			le16(b, 1); // PCM
			le16(b, 1); // mono
			le32(b, SAMPLE_RATE);
			le32(b, SAMPLE_RATE); // byte rate
			le16(b, 1); // block align
			le16(b, 8); // bits per sample
			b.write("data".getBytes(StandardCharsets.US_ASCII));
			le32(b, data);
			for (int i = 0; i < data; i++)
				b.write(0x80); // 8-bit silence
			for (int i = 0; i < pad; i++)
				b.write(0);
			write(out, fileName(id), exact(b.toByteArray(), n));
		}
	}

	// ------------------------------------------------------------------------------------------
	// UI panels + image list: resource 69.
	// s8 panels; per panel s8 n, n x {s8 element; s16 value}; s8 images; images x {s16 res; s32 mask}.
	// Values -13 - k name placeholder slot k; title value 36 draws no title text.
	// Lists (element 27) only in panels whose screens call initList first.

	static final int TITLE = 1, TITLE_ARROWS = 2, TITLE_MSGBOX = 4, INNER_BOX = 6, TEXT_CENTRE = 11,
			WRAPPED = 16, GAP = 26, LIST = 27, TEXT_BOX = 28, PERSONA_DESC = 30, TRAITS = 31, SKILL = 34,
			GET_ITEM = 38;
	static final int NO_TITLE = 36;

	static int slot(int k)
	{
		return -13 - k;
	}

	static final int[][][] PANELS = {
		/* 0 unused */ {},
		/* 1 message box */ { { TITLE_MSGBOX, slot(0) }, { WRAPPED, 3 } },
		/* 2 text screen (help) */ { { TITLE, slot(0) }, { TEXT_BOX, 0 } },
		/* 3 dreams gallery: completed, discovered, goals list */
		{ { TITLE, 62 }, { TEXT_CENTRE, slot(1) }, { TEXT_CENTRE, slot(2) }, { LIST, 2 } },
		/* 4 unused */ {},
		/* 5 career, no job */ { { TITLE_ARROWS, slot(1) }, { GAP, 8 } },
		/* 6 career: title, career, level, pay, workplace, boss, days, hours, perks */
		{ { TITLE_ARROWS, slot(1) }, { TEXT_CENTRE, slot(2) }, { TEXT_CENTRE, slot(3) },
			{ TEXT_CENTRE, slot(4) }, { TEXT_CENTRE, slot(5) }, { TEXT_CENTRE, slot(6) },
			{ TEXT_CENTRE, slot(7) }, { TEXT_CENTRE, slot(8) }, { TEXT_CENTRE, slot(9) } },
		/* 7 unused */ {},
		/* 8 job offer: as 6 without perks */
		{ { TITLE, slot(1) }, { TEXT_CENTRE, slot(2) }, { TEXT_CENTRE, slot(3) },
			{ TEXT_CENTRE, slot(4) }, { TEXT_CENTRE, slot(5) }, { TEXT_CENTRE, slot(6) },
			{ TEXT_CENTRE, slot(7) }, { TEXT_CENTRE, slot(8) } },
		/* 9 unused */ {},
		/* 10 status: mood, day, money, status list */
		{ { TITLE_ARROWS, NO_TITLE }, { TEXT_CENTRE, slot(1) }, { TEXT_CENTRE, slot(2) },
			{ TEXT_CENTRE, slot(3) }, { LIST, 3 } },
		/* 11 dreams (promises list) */ { { TITLE_ARROWS, NO_TITLE }, { LIST, 8 } },
		/* 12 inventory */ { { TITLE_ARROWS, NO_TITLE }, { LIST, 5 } },
		/* 13 recipe: item, ingredients */ { { TEXT_CENTRE, slot(1) }, { LIST, 6 } },
		/* 14 relationships */ { { TITLE_ARROWS, NO_TITLE }, { LIST, 7 } },
		/* 15 one relationship: name, states, partner/career */
		{ { TITLE, slot(1) }, { TEXT_CENTRE, slot(2) }, { TEXT_CENTRE, slot(3) }, { TEXT_CENTRE, slot(4) } },
		/* 16 persona: name, persona, persona goals */
		{ { TITLE_ARROWS, slot(1) }, { TEXT_CENTRE, slot(2) }, { LIST, 4 } },
		/* 17 skills 0..5 */
		{ { TITLE_ARROWS, NO_TITLE }, { SKILL, 0 }, { SKILL, 1 }, { SKILL, 2 }, { SKILL, 3 }, { SKILL, 4 },
			{ SKILL, 5 } },
		/* 18 create-a-sim persona */ { { TITLE, NO_TITLE }, { LIST, 0 }, { PERSONA_DESC, 0 } },
		/* 19 create-a-sim traits */ { { TITLE, NO_TITLE }, { LIST, 1 }, { TRAITS, 0 } },
		/* 20 confirm: three lines */
		{ { TITLE_MSGBOX, slot(0) }, { TEXT_CENTRE, slot(1) }, { TEXT_CENTRE, slot(2) }, { TEXT_CENTRE, slot(3) } },
		/* 21 confirm: five lines */
		{ { TITLE_MSGBOX, slot(0) }, { TEXT_CENTRE, slot(1) }, { TEXT_CENTRE, slot(2) }, { TEXT_CENTRE, slot(3) },
			{ TEXT_CENTRE, slot(4) }, { TEXT_CENTRE, slot(5) } },
		/* 22 shop: item, buy, sell, owned, trade, value, shop list */
		{ { TITLE, slot(1) }, { TEXT_CENTRE, slot(2) }, { TEXT_CENTRE, slot(3) }, { TEXT_CENTRE, slot(4) },
			{ TEXT_CENTRE, slot(5) }, { TEXT_CENTRE, slot(6) }, { LIST, 9 } },
		/* 23 buy mode: price, furniture list */ { { TITLE, slot(1) }, { LIST, 10 } },
		/* 24 new dream */ { { TITLE_MSGBOX, NO_TITLE }, { WRAPPED, 3 } },
		/* 25 got an item */ { { TITLE_MSGBOX, NO_TITLE }, { GET_ITEM, 0 } },
	};

	/** Image list mask: 1 = loaded into bank 0 at start-up and never unloaded. */
	static final int MASK_STARTUP = 1;

	static void writeUIPanels(String out) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeByte(PANELS.length);
		for (int[][] panel : PANELS)
		{
			d.writeByte(panel.length);
			for (int[] e : panel)
			{
				d.writeByte(e[0]);
				d.writeShort(e[1]);
			}
		}
		d.writeByte(IMAGE_RES_IDS.length);
		for (int id : IMAGE_RES_IDS)
		{
			d.writeShort(id);
			d.writeInt(MASK_STARTUP);
		}
		d.flush();
		write(out, fileName(69), bytes.toByteArray());
	}

	// ------------------------------------------------------------------------------------------
	// More games product data: resource 58, exactly its listed size (70), zero padded.
	// UTF url prefix; u8 count; count x UTF code (game/MoreGames.MG_PROD_CODE).

	static final String MORE_GAMES_URL = "http://localhost/moregames/";
	static final String[] MORE_GAMES_CODES = { "28182", "24171", "33322", "LOG" };

	static void writeMoreGames(String out) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeUTF(MORE_GAMES_URL);
		d.writeByte(MORE_GAMES_CODES.length);
		for (String code : MORE_GAMES_CODES)
			d.writeUTF(code);
		d.flush();
		byte[] data = bytes.toByteArray();
		if (data.length > size(58))
			throw new IllegalStateException("more-games data longer than " + size(58));
		write(out, fileName(58), exact(data, size(58)));
	}

	// ------------------------------------------------------------------------------------------
	// Helpers.

	static void readProgramTables(File constantsDir) throws IOException
	{
		String res = read(new File(constantsDir, "ResourceConstants.java"));
		FILE_SIZES = ints(array(res, "RESOURCE_FILESIZE_LIST"));
		FILE_NAMES = strings(array(res, "RESOURCE_FILENAMES_LIST"));
		IMAGE_RES_IDS = ints(array(read(new File(constantsDir, "AnimConstants.java")), "IMAGE_RES_IDS"));
		SOUND_RES_IDS = ints(array(read(new File(constantsDir, "SoundEventConstants.java")), "SOUND_DATA_SETS"));
		if (FILE_SIZES.length != FILE_NAMES.length)
			throw new IllegalStateException("size and name lists differ");
	}

	static String read(File f) throws IOException
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** The text between the braces of "NAME[] = { ... }". */
	static String array(String source, String name)
	{
		Matcher m = Pattern.compile(name + "\\s*\\[\\]\\s*=\\s*\\{([^}]*)\\}").matcher(source);
		if (!m.find())
			throw new IllegalStateException("no array " + name);
		return m.group(1);
	}

	static int[] ints(String body)
	{
		List<Integer> list = new ArrayList<Integer>();
		Matcher m = Pattern.compile("-?\\d+").matcher(body);
		while (m.find())
			list.add(Integer.parseInt(m.group()));
		int[] a = new int[list.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = list.get(i);
		return a;
	}

	static String[] strings(String body)
	{
		List<String> list = new ArrayList<String>();
		Matcher m = Pattern.compile("\"([^\"]*)\"").matcher(body);
		while (m.find())
			list.add(m.group(1));
		return list.toArray(new String[0]);
	}

	static byte[] exact(byte[] data, int n)
	{
		if (data.length > n)
			throw new IllegalStateException(data.length + " bytes, more than " + n);
		byte[] a = new byte[n];
		System.arraycopy(data, 0, a, 0, data.length);
		return a;
	}

	static byte[] max(byte[] data, int n)
	{
		if (data.length > n)
			throw new IllegalStateException(data.length + " bytes, more than " + n);
		return data;
	}

	static void le16(ByteArrayOutputStream b, int v)
	{
		b.write(v & 0xFF);
		b.write((v >> 8) & 0xFF);
	}

	static void le32(ByteArrayOutputStream b, int v)
	{
		le16(b, v & 0xFFFF);
		le16(b, (v >>> 16) & 0xFFFF);
	}

	/** Writes out + name (name starts with '/'). */
	public static void write(String out, String name, byte[] data) throws IOException
	{
		File f = new File(out + name);
		f.getParentFile().mkdirs();
		OutputStream o = new FileOutputStream(f);
		try
		{
			o.write(data);
		}
		finally
		{
			o.close();
		}
	}
}
