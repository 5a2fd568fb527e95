package generic;

import constants.AnimConstants;

import game.AppEngine;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static-only store for animation data: the colour table, the sub-image rectangles, the packed
 * prim data of every anim, and up to 4 banks of images. Load the sub-images and anims before any
 * draw or query call.
 */
public final class AnimationManager implements AnimConstants {
	private static final void ASSERT(boolean condition, String message) {
		AppEngine.ASSERT(condition, message);
	}

	/**
	 * Never instantiated; every member is static.
	 */
	private AnimationManager() {

	}

	// RGB triplets, one per colour index
	private static byte[] s_colourData;
	// sub-image rectangles: image index, x, y, width, height
	private static short[][] s_subImages;
	// this stores all of the prim-specific data in compact arrays, one for each anim, with the
	// offset of each frame represented by another array
	private static short[][] s_frameData;
	// this stores the frame-specific (not prim-specific) data; these two arrays are indexed by the anim ID
	private static short[][] s_frameOffsets;
	private static short[][] s_frameDurations;

	// the image bank used by the draw calls
	private static int s_curBank;

	// one array of images per bank
	private static Image[/* s_curBank */][/* image index */] s_animImageArray = new Image[4][70];

	// reads the color data from file
	public static final boolean loadColorsFile(ResourceManager resMgr) {
		// Open the colour file
		final DataInputStream dis = new DataInputStream(resMgr.loadBinaryFile(6));
		// Allocate space for the colour data and read in the file
		s_colourData = new byte[(ResourceManager.getFileSize(6))];
		// The colour file's size sets the table length, three bytes per colour index.
		try {
			dis.read(s_colourData);
			dis.close();
			return true;
		} catch (final Throwable e) {
			return false;
		}
	}

	// does NOT check bounds!
	public static final void setColor(Graphics graphics, int index) {
		// Example: index 5 reads bytes 15, 16 and 17; the & 0xFF turns each signed byte into
		// 0..255.
		final int colourPos = index * 3; // 3=RGB
		graphics.setColor(
				(s_colourData[colourPos + 0] & 0xFF),
				(s_colourData[colourPos + 1] & 0xFF),
				(s_colourData[colourPos + 2] & 0xFF));
	}

	// reads the sub image data from file
	public static final boolean loadSubimageFile(ResourceManager resMgr) {
		// Each record takes 9 bytes in the file: one unsigned byte of image index, then four
		// 2-byte shorts.
		try {
			// Allocate space for the subimage data
			final short[][] subImages = new short[1433][5]; // 5=imageID,x,y,width,height
			// Open the sub-image file
			final DataInputStream dis = new DataInputStream(resMgr.loadBinaryFile(33));
			try {
				// Read data from file
				for (int subImageNum = 0; subImageNum < 1433; ++subImageNum) {
					// The image index is stored as a short, but as an unsigned byte it is always
					// 0..255.
					subImages[subImageNum][0] = (short) dis.readUnsignedByte();
					subImages[subImageNum][1] = dis.readShort();
					subImages[subImageNum][2] = dis.readShort();
					subImages[subImageNum][3] = dis.readShort();
					subImages[subImageNum][4] = dis.readShort();
				}
			} finally {
				dis.close();
			}
			// Published only after all 1433 records are read, so a failed load keeps the previous
			// table.
			s_subImages = subImages;
			return true;
		} catch (final Throwable e) {
			return false;
		}
	}

	private static final void DEBUG_LOADANIMS(String message) {
	}

	// loads the animation file
	public static final boolean loadAnimFile(ResourceManager resMgr) {
		DEBUG_LOADANIMS("loadAnimFile");
		// Only IOException is caught here; any other exception goes to the caller.
		try {
			final DataInputStream dis;
			int numberFrames;
			int numberOfPrims;
			int packedPrimDataSize;
			int primDataType;
			short[][] frameDurations;
			short[][] frameOffsets;
			short[] animPrimData;
			short[] durations;
			short[] offsets;
			short[][] animData;
			// Open the animation file
			dis = new DataInputStream(resMgr.loadBinaryFile(5));
			// The first pass only measures the data, so that the arrays can be allocated
			animData = new short[719][];
			frameOffsets = new short[719][];
			frameDurations = new short[719][];
			// Both passes must walk the file the same way. Each prim's byte count in pass one must
			// match the reads in pass two, or the stream falls out of step with the arrays.
			for (int animNum = 0; animNum != 719; ++animNum) {
				packedPrimDataSize = 0;
				// Frame and prim counts are single unsigned bytes, so each is at most 255.
				numberFrames = dis.readUnsignedByte();
				for (int frameNum = 0; frameNum < numberFrames; ++frameNum) {
					dis.readShort(); // FRAME DURATION
					numberOfPrims = dis.readUnsignedByte();
					for (int primNum = 0; primNum < numberOfPrims; ++primNum) {
						primDataType = dis.readUnsignedByte();
						// Skips the prim's payload without storing it. A type missing from both
						// count switches takes no bytes and no space.
						for (int itemNum = 0, extraBinaryDataCount = getPrimitiveBinaryDataCount(primDataType); itemNum < extraBinaryDataCount; ++itemNum) {
							dis.readByte();
						}
						packedPrimDataSize += getPrimitiveDataCount(primDataType);
					}
				}
				frameDurations[animNum] = new short[numberFrames]; // ensuing loop will read into this array
				frameOffsets[animNum] = new short[numberFrames]; // ensuing loop will read into this array
				animData[animNum] = new short[packedPrimDataSize]; // ensuing loop will read into this array
			}
			// The statics point at these arrays before the second pass fills them. If that pass
			// fails, they keep partly filled, zeroed data.
			s_frameDurations = frameDurations;
			s_frameOffsets = frameOffsets;
			s_frameData = animData;
			dis.close();
			// reopen the file for the second pass
			final DataInputStream dis2 = new DataInputStream(resMgr.loadBinaryFile(5));
			// now, actually read the data in to the arrays
			for (int animNum = 0; animNum != 719; ++animNum) {
				int animArrayPos = 0; // resets to 0 at beginning of each animation
				animPrimData = animData[animNum];
				durations = frameDurations[animNum];
				offsets = frameOffsets[animNum];
				numberFrames = dis2.readUnsignedByte();
				for (int frameNum = 0; frameNum < numberFrames; ++frameNum) {
					durations[frameNum] = dis2.readShort(); // FRAME DURATION
					// Offsets are stored as shorts, so an anim's packed data must stay below 32768
					// shorts. Example: a sprite (4 shorts) then a colour (2 shorts) make the next
					// frame start at 6.
					offsets[frameNum] = (short) animArrayPos; // the start offset of this frame's data (prims)
					numberOfPrims = dis2.readUnsignedByte();
					for (int primNum = 0; primNum < numberOfPrims; ++primNum) {
						switch (primDataType = dis2.readUnsignedByte()) {
						case 0: // sprite
						case 11: // x-flipped sprite
							// The file holds the sub-image number first, but it is stored at +3 so
							// that x and y sit at +1 and +2 for every prim type. The getPrimitive*
							// helpers rely on this layout.
							animPrimData[animArrayPos + 3] = dis2.readShort(); // subImageNum
							animPrimData[animArrayPos + 1] = dis2.readShort(); // xOffs
							animPrimData[animArrayPos + 2] = dis2.readShort(); // yOffs
							break;
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 8:
							animPrimData[animArrayPos + 1] = dis2.readShort();
							animPrimData[animArrayPos + 2] = dis2.readShort();
							animPrimData[animArrayPos + 3] = dis2.readShort();
							animPrimData[animArrayPos + 4] = dis2.readShort();
							break;
						case 7: // fire point
							animPrimData[animArrayPos + 1] = dis2.readShort(); // xOffs
							animPrimData[animArrayPos + 2] = dis2.readShort(); // yOffs
							break;
						case 10: // colour
							// One byte, matching the count of 1 in getPrimitiveBinaryDataCount.
							animPrimData[animArrayPos + 1] = (short) dis2.readByte(); // colIdx
							break;
						}
						// The type flag is written after the switch. An unknown type stores no
						// payload and adds 0 to the position.
						animPrimData[animArrayPos] = (short) primDataType;
						animArrayPos += getPrimitiveDataCount(primDataType);
					}
				}
			}
			dis2.close();
		} catch (final IOException e) {
			return false;
		}
		DEBUG_LOADANIMS("finished, loadAnimFile");
		return true;
	}

	// returns the number of bytes a prim's data takes in the file, after its type byte
	private static final int getPrimitiveBinaryDataCount(int packedData) {
		// Bytes after the type byte. This must stay in step with the reads in loadAnimFile's
		// second pass.
		switch (packedData) {
		case 0:
		case 11:
			return 2 + 2 + 2;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
			return 4 * 2;
		case 7:
			return 2 + 2;
		case 10:
			return 1;
		}
		return 0;
	}

	/*
	 * returns the number of shorts needed to store a packed prim's data, including the type-flag
	 */
	private static final int getPrimitiveDataCount(int packed) {
		// Shorts per stored prim. Every loop over frame data steps by this value, so it must match
		// the layout written in loadAnimFile.
		switch (packed) {
		case 0:
		case 11:
			return 1 + 3; // type-flag then 3 shorts (x, y, subImageNum)
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
			return 1 + 4; // type-flag then 4 shorts
		case 7:
			return 1 + 2; // type-flag then 2 shorts (x, y)
		case 10:
			return 1 + 1; // type-flag then 1 short (color index)
		}
		return 0;
	}

	// gets the start offset in s_frameData of a frame of a particular animation
	private static final int getFrameOffsetStart(int animIndex, int frameIndex) {
		// With offsets {0, 8, 13} and 20 shorts of data, frame 1 spans 8 to 13 and frame 2 spans
		// 13 to 20 (the data length).
		return s_frameOffsets[animIndex][frameIndex];
	}

	// gets the end anim data offset of the current frame of a particular animation
	private static final int getFrameOffsetEnd(int animIndex, int frameIndex) {
		// if frameIndex is the second-last or lower
		if (frameIndex < s_frameOffsets[animIndex].length - 1) {
			// get the start of the next frame as a non-inclusive end
			return (int) s_frameOffsets[animIndex][frameIndex + 1];
		}
		// else, if it IS the last frame, the end is denoted by the length of the animationData array
		return s_frameData[animIndex].length;
	}

	private static final void DEBUG_LOADIMAGE(String msg) {
	}

	// loads the indicated image into bank 0
	// returns true on success, false on fail
	public static final boolean loadImage(ResourceManager resMgr, int resID) {
		return loadImage(resMgr, resID, null, null, 0);
	}

	/**
	 * Loads into the given bank (0..3). A slot that already holds an image is kept, so rgbData and
	 * transform are not applied to it again.
	 */
	public static final boolean loadImage(ResourceManager resMgr, int resID, int[] rgbData, int[] transform, int arrayNum) {
		int imageIndex = 0;
		// find the slot of this resource
		while (imageIndex < 70 && resID != IMAGE_RES_IDS[imageIndex]) {
			++imageIndex;
		}
		DEBUG_LOADIMAGE(ResourceManager.getFileName(resID));
		// The resource is not listed in IMAGE_RES_IDS, so it has no slot.
		if (70 == imageIndex) {
			return false;
		}
		Image[] imageArray = s_animImageArray[arrayNum];
		// only load if the slot is still empty
		if (imageArray[imageIndex] == null) {
			// With rgbData set, the resource manager's three-argument overload loads the image.
			Image im = (rgbData != null) ? resMgr.loadImage(resID, rgbData, transform) : resMgr.loadImage(resID);
			imageArray[imageIndex] = im;
			// A failed load leaves the slot null, so a later call tries again.
			if (im == null) {
				DEBUG_LOADIMAGE("load fail");
				return false;
			}
		}
		if (imageArray[imageIndex] == null) {
			DEBUG_LOADIMAGE("load 'success', but image is null!");
		}
		// image loaded correctly
		return true;
	}

	private static final void DEBUG_UNLOADIMAGE(String msg) {
	}

	// unloads the indicated image from the image array
	// returns true on success, false on fail
	public static final boolean unloadImage(int resID, int arrayNum) {
		int i = 0;
		// find the slot of this resource
		while (i < 70 && resID != IMAGE_RES_IDS[i]) {
			++i;
		}
		if (70 == i) {
			DEBUG_UNLOADIMAGE("unload aborted (resID not found)");
			return false;
		}
		// The next loadImage for this resource and bank reloads it. This returns true even if the
		// slot was already empty.
		s_animImageArray[arrayNum][i] = null;
		return true;
	}

	// draws the passed anim frame; bit 0x4000 of the anim ID mirrors it horizontally
	public static final void drawAnimFrame(Graphics g, int animID, int frameNum, int x, int y) {
		// A negative ID draws nothing.
		if (animID < 0) {
			return;
		}
		// Only bit 0x4000 is cleared; the rest of the ID indexes the anim tables.
		if ((animID & 0x4000) != 0) {
			drawXFlippedAnimFrame(g, animID & ~0x4000, frameNum, x, y);
		} else {
			drawNormalAnimFrame(g, animID, frameNum, x, y);
		}
	}

	// draws the passed anim frame
	// REFACTOR this is code duplication (and could be ripe for optimization)
	private static final void drawNormalAnimFrame(Graphics g, int animID, int frameNum, int x, int y) {
		Image[] src = s_animImageArray[s_curBank];
		short[][] subs = s_subImages;
		// Draws from the bank chosen by setBank. A sprite whose image is not loaded in that bank
		// is skipped silently.
		short[] packed = s_frameData[animID];
		// draw this...
		for (int i = getFrameOffsetStart(animID, frameNum), e = getFrameOffsetEnd(animID, frameNum); i < e; i += getPrimitiveDataCount(packed[i + 0])) {
			switch (packed[i + 0]) {
			case 0:
			case 11: {
				// draws the requested sprite section for the passed arguments
				final short[] s = subs[packed[i + 3]];
				final Image srcImg = src[(s[0] & 0xFFFF)];
				if (srcImg != null) {
					int drawX = x + packed[i + 1];
					int drawY = y + packed[i + 2];
					int snap = Graphics.TOP | Graphics.LEFT;
					// Type 11 holds a sprite that is already mirrored, so it is drawn with
					// TRANS_MIRROR.
					switch (packed[i + 0]) {
					case 0:
						g.drawRegion(srcImg, s[1], s[2], s[3], s[4], Sprite.TRANS_NONE, drawX, drawY, snap);
						break;
					case 11:
						g.drawRegion(srcImg, s[1], s[2], s[3], s[4], Sprite.TRANS_MIRROR, drawX, drawY, snap);
						break;
					}
				}
				break;
			}
			// Collision boxes and fire points carry data only and are never drawn.
			case 2: // collision box
			case 7: // fire point
				break;
			default:
				// A colour prim changes g's colour for the prims after it, and that colour stays
				// set after this call returns.
				drawPrimitive(g, x, y, packed, i);
				break;
			}
		}
	}

	// draws the passed anim frame, mirrored horizontally around x
	// REFACTOR this is code duplication (and could be ripe for optimization)
	private static final void drawXFlippedAnimFrame(Graphics g, int animID, int frameNum, int x, int y) {
		Image[] src = s_animImageArray[s_curBank];
		short[][] subs = s_subImages;
		short[] packed = s_frameData[animID];

		// draw this...
		for (int i = getFrameOffsetStart(animID, frameNum), e = getFrameOffsetEnd(animID, frameNum); i < e; i += getPrimitiveDataCount(packed[i + 0])) {
			switch (packed[i + 0]) {
			case 0:
			case 11: {
				// draws the requested sprite section for the passed arguments
				final short[] s = subs[packed[i + 3]];
				final Image srcImg = src[(s[0] & 0xFFFF)];
				if (srcImg != null) {
					// Mirrors the sprite's box around x. Example: x=100, xOffs=10, width=16 gives
					// 74, so the sprite spans 74..90 instead of 110..126.
					int drawX = x - packed[i + 1] - s[3];
					int drawY = y + packed[i + 2];

					int snap = Graphics.TOP | Graphics.LEFT;
					switch (packed[i + 0]) {
					case 0:
						// The transforms swap with the unflipped draw: type 0 is mirrored and type
						// 11 is drawn plain.
						g.drawRegion(srcImg, s[1], s[2], s[3], s[4], Sprite.TRANS_MIRROR, drawX, drawY, snap);
						break;
					case 11:
						g.drawRegion(srcImg, s[1], s[2], s[3], s[4], Sprite.TRANS_NONE, drawX, drawY, snap);
						break;
					}
				}
				break;
			}
			case 2: // collision box
			case 7: // fire point
				break;
			default:
				drawXFlippedPrimitive(g, x, y, packed, i);
				break;
			}
		}
	}

	/**
	 * Returns true only when fp is given and some sprite matched a lookup frame. A negative
	 * lookupAnimNum draws the frame with no lookup.
	 */
	public static final boolean drawAnimFrameExt(Graphics g, int animID, int frameNum, int x, int y, int lookupAnimNum, int lookupItemNum, int[] fp) {
		if (animID < 0) {
			return false;
		}
		if ((animID & 0x4000) != 0) {
			return drawXFlippedAnimFrameExt(g, animID & ~0x4000, frameNum, x, y, lookupAnimNum, lookupItemNum, fp);
		} else {
			return drawNormalAnimFrameExt(g, animID, frameNum, x, y, lookupAnimNum, lookupItemNum, fp);
		}
	}

	// draws the passed anim frame
	// for each sprite, it looks for the lookup anim frame whose first sprite uses the same
	// sub-image, and draws the lookupItemNum'th sprite of that frame relative to it
	// if fp is given, it receives the fire point at the end of that lookup frame
	private static final boolean drawNormalAnimFrameExt(Graphics g, int animID, int frameNum, int x, int y, int lookupAnimNum, int lookupItemNum, int[] fp) {
		Image[] src = s_animImageArray[s_curBank];
		short[][] subs = s_subImages;
		boolean fpFound = false; // true if fire point was found
		final short[] packed = s_frameData[animID];
		final short[] lookup = lookupAnimNum >= 0 ? s_frameData[lookupAnimNum] : null;

		// draw this...
		for (int i = getFrameOffsetStart(animID, frameNum), e = getFrameOffsetEnd(animID, frameNum); i < e; i += getPrimitiveDataCount(packed[i + 0])) {
			switch (packed[i + 0]) {
			case 0:
			case 11: {
				final short first = packed[i + 3];
				final short[] s = subs[first];
				int drawX = x + packed[i + 1];
				int drawY = y + packed[i + 2];
				final Image srcImg = src[(s[0] & 0xFFFF)];
				if (srcImg != null) {
					int snap = Graphics.TOP | Graphics.LEFT;
					switch (packed[i + 0]) {
					case 0:
						g.drawRegion(srcImg, s[1], s[2], s[3], s[4], Sprite.TRANS_NONE, drawX, drawY, snap);
						break;
					case 11:
						g.drawRegion(srcImg, s[1], s[2], s[3], s[4], Sprite.TRANS_MIRROR, drawX, drawY, snap);
						break;
					}
				}
				if (lookup != null) {
					int lookupFrameCount = getAnimFrameCount(lookupAnimNum);
					// search the lookup anim for a frame whose first sprite uses the same sub-image as this prim
					for (int f = 0; f < lookupFrameCount; ++f) {
						int lookupStart = getFrameOffsetStart(lookupAnimNum, f);
						// Every lookup frame must start with a plain sprite, because its sub-image
						// number is the match key.
						ASSERT(lookup[lookupStart + 0] == 0, "non-sprite in extras anim");
						if (first != (lookup[lookupStart + 3] & 0xFFFF)) {
							continue;
						}
						int lookupEnd = getFrameOffsetEnd(lookupAnimNum, f);
						// the first sprite of the lookup frame is the reference point for the others
						short lIx = lookup[lookupStart + 1]; // lookup item x
						short lIy = lookup[lookupStart + 2]; // lookup item y
						int lookupImNumFound = 0;
						// skip forward over the prims until the lookupItemNum'th sprite after the first one
						do {
							// Always steps at least once. For n ≥ 1, it stops on the n'th type-0
							// sprite after the first; type-11 sprites are not counted.
							lookupStart += getPrimitiveDataCount(lookup[lookupStart + 0]);
							if (lookupStart < lookupEnd && lookup[lookupStart + 0] == 0) {
								++lookupImNumFound;
							}
						} while (lookupImNumFound < lookupItemNum && lookupStart < lookupEnd);
						// take the fire point, if the caller has requested it
						if (fp != null) {
							// The fire point is written even when the requested item is not found.
							// If several sprites match, the last match overwrites fp.
							fpFound = true;
							// The fire point must be the last prim of the lookup frame. It is
							// located by stepping back 3 shorts from the frame end.
							int fpStart = lookupEnd - getPrimitiveDataCount(7);
							ASSERT(lookup[fpStart + 0] == 7, "non-firepoint at end of lookup anim frame");
							// Taken relative to the lookup frame's first sprite. Example: first
							// sprite at (5,3) and fire point at (9,7) give drawX+4, drawY+4.
							fp[0] = drawX + lookup[fpStart + 1] - lIx; // x
							fp[1] = drawY + lookup[fpStart + 2] - lIy; // y
						}
						// if the requested item was not found
						if (lookupStart >= lookupEnd) {
							break;
						}
						// Same offset rule as the fire point: the item is placed relative to the
						// lookup frame's first sprite.
						int offsX = lookup[lookupStart + 1] - lIx;
						int offsY = lookup[lookupStart + 2] - lIy;
						final short[] lookupS = subs[lookup[lookupStart + 3]];
						final Image lookupImage = src[(lookupS[0] & 0xFFFF)];
						if (lookupImage != null) {
							int trans;
							if (packed[i + 0] == 11) {
								trans = Sprite.TRANS_MIRROR;
								// Mirrors the item inside the sprite's box: new offset = sprite
								// width - offset - item width. Example: 16 - 2 - 8 = 6.
								offsX = -offsX - (lookupS[3] - s[3]);
							} else {
								trans = Sprite.TRANS_NONE;
							}
							g.drawRegion(lookupImage, lookupS[1], lookupS[2], lookupS[3], lookupS[4], trans, offsX + drawX, offsY + drawY, Graphics.TOP | Graphics.LEFT);
						}
						// only the first matching lookup frame is used
						break;
					}
				}
				break;
			}
			default:
				drawPrimitive(g, x, y, packed, i);
				break;
			}
		}
		return fpFound;
	}

	// mirrored version of drawNormalAnimFrameExt
	private static final boolean drawXFlippedAnimFrameExt(Graphics g, int animID, int frameNum, int x, int y, int lookupAnimNum, int lookupItemNum, int[] fp) {
		Image[] src = s_animImageArray[s_curBank];
		short[][] subs = s_subImages;
		boolean fpFound = false; // true if fire point was found
		final short[] packed = s_frameData[animID];
		final short[] lookup = lookupAnimNum >= 0 ? s_frameData[lookupAnimNum] : null;

		// draw this...
		for (int i = getFrameOffsetStart(animID, frameNum), e = getFrameOffsetEnd(animID, frameNum); i < e; i += getPrimitiveDataCount(packed[i + 0])) {
			switch (packed[i + 0]) {
			case 0:
			case 11: {
				final short first = packed[i + 3];
				final short[] s = subs[first];
				// Same mirrored placement as drawXFlippedAnimFrame; the lookup item offsets below
				// are measured from this x.
				int drawX = x - packed[i + 1] - s[3];
				int drawY = y + packed[i + 2];
				final Image srcImg = src[(s[0] & 0xFFFF)];
				if (srcImg != null) {
					int snap = Graphics.TOP | Graphics.LEFT;
					switch (packed[i + 0]) {
					case 0:
						g.drawRegion(srcImg, s[1], s[2], s[3], s[4], Sprite.TRANS_MIRROR, drawX, drawY, snap);
						break;
					case 11:
						g.drawRegion(srcImg, s[1], s[2], s[3], s[4], Sprite.TRANS_NONE, drawX, drawY, snap);
						break;
					}
				}
				if (lookup != null) {
					int lookupFrameCount = getAnimFrameCount(lookupAnimNum);
					// search the lookup anim for a frame whose first sprite uses the same sub-image as this prim
					for (int f = 0; f < lookupFrameCount; ++f) {
						int lookupStart = getFrameOffsetStart(lookupAnimNum, f);
						ASSERT(lookup[lookupStart + 0] == 0, "non-sprite in extras anim");
						if (first != (lookup[lookupStart + 3] & 0xFFFF)) {
							continue;
						}
						int lookupEnd = getFrameOffsetEnd(lookupAnimNum, f);
						// the first sprite of the lookup frame is the reference point for the others
						short lIx = lookup[lookupStart + 1]; // lookup item x
						short lIy = lookup[lookupStart + 2]; // lookup item y
						int lookupImNumFound = 0;
						// skip forward over the prims until the lookupItemNum'th sprite after the first one
						do {
							lookupStart += getPrimitiveDataCount(lookup[lookupStart + 0]);
							if (lookupStart < lookupEnd && lookup[lookupStart + 0] == 0) {
								++lookupImNumFound;
							}
						} while (lookupImNumFound < lookupItemNum && lookupStart < lookupEnd);
						// take the fire point, if the caller has requested it
						if (fp != null) {
							fpFound = true;
							int fpStart = lookupEnd - getPrimitiveDataCount(7);
							ASSERT(lookup[fpStart + 0] == 7, "non-firepoint at end of lookup anim frame");
							fp[0] = drawX + lookup[fpStart + 1] - lIx; // x
							fp[1] = drawY + lookup[fpStart + 2] - lIy; // y
						}
						// if the requested item was not found
						if (lookupStart >= lookupEnd) {
							break;
						}
						int offsX = lookup[lookupStart + 1] - lIx;
						int offsY = lookup[lookupStart + 2] - lIy;
						final short[] lookupS = subs[lookup[lookupStart + 3]];
						final Image lookupImage = src[(lookupS[0] & 0xFFFF)];
						if (lookupImage != null) {
							int trans;
							if (packed[i + 0] == 11) {
								trans = Sprite.TRANS_NONE;
							} else {
								trans = Sprite.TRANS_MIRROR;
								// In the flipped draw, the mirroring applies to type 0 sprites,
								// the reverse of the unflipped version.
								offsX = -offsX - (lookupS[3] - s[3]);
							}
							g.drawRegion(lookupImage, lookupS[1], lookupS[2], lookupS[3], lookupS[4], trans, offsX + drawX, offsY + drawY, Graphics.TOP | Graphics.LEFT);
						}
						// only the first matching lookup frame is used
						break;
					}
				}
				break;
			}
			default:
				drawXFlippedPrimitive(g, x, y, packed, i);
				break;
			}
		}
		return fpFound;
	}

	// does no bounds checking on the colour index
	// draws the specific primitive in the frame data specified
	private static final void drawPrimitive(Graphics g, int x, int y, short[] packed, int dataIx) {
		switch (packed[dataIx + 0]) {
		case 3:
		case 4:
		case 5:
		case 6: {
			final int drawX = x + packed[dataIx + 1];
			final int drawY = y + packed[dataIx + 2];
			final short width = packed[dataIx + 3];
			final short height = packed[dataIx + 4];
			switch (packed[dataIx + 0]) {
			case 3:
				// MIDP outlines cover width+1 by height+1 pixels, so the -1 makes the outline
				// match the filled shape.
				g.drawRect(drawX, drawY, width - 1, height - 1);
				break;
			case 4:
				g.fillRect(drawX, drawY, width, height);
				break;
			case 5:
				g.drawArc(drawX, drawY, width - 1, height - 1, 0, 360);
				break;
			case 6:
				g.fillArc(drawX, drawY, width, height, 0, 360);
				break;
			}
			break;
		}
		case 8:
			g.drawLine(x + packed[dataIx + 1], y + packed[dataIx + 2], x + packed[dataIx + 3], y + packed[dataIx + 4]);
			break;
		case 10:
			// Changes g's colour for everything drawn after this, until the next colour prim.
			setColor(g, packed[dataIx + 1]);
			break;
		}
	}

	// does no bounds checking on the colour index
	// draws the specific primitive in the frame data specified, mirrored around x
	private static final void drawXFlippedPrimitive(Graphics g, int x, int y, short[] packed, int dataIx) {
		switch (packed[dataIx + 0]) {
		case 3:
		case 4:
		case 5:
		case 6: {
			final short width = packed[dataIx + 3];
			final short height = packed[dataIx + 4];
			final int drawX = x - (packed[dataIx + 1] + width); // to the left of the passed value, by the full width
			final int drawY = y + packed[dataIx + 2];
			switch (packed[dataIx + 0]) {
			case 3:
				g.drawRect(drawX, drawY, width - 1, height - 1);
				break;
			case 4:
				g.fillRect(drawX, drawY, width, height);
				break;
			case 5:
				g.drawArc(drawX, drawY, width - 1, height - 1, 0, 360);
				break;
			case 6:
				g.fillArc(drawX, drawY, width, height, 0, 360);
				break;
			}
			break;
		}
		case 8:
			// Line ends are points, so only their x is negated, with no width shift.
			g.drawLine(x - packed[dataIx + 1], y + packed[dataIx + 2], x - packed[dataIx + 3], y + packed[dataIx + 4]);
			break;
		case 10:
			setColor(g, packed[dataIx + 1]);
			break;
		}
	}

	// returns the total number of frames in the passed animation ID
	public static final int getAnimFrameCount(int animID) {
		return s_frameDurations[animID & ~0x4000].length;
	}

	// returns the frame duration of the passed anim
	// function doesn't check the end condition of frameNum
	public static final short getAnimFrameDuration(int animID, int frameNum) {
		return s_frameDurations[animID & ~0x4000][frameNum];
	}

	// returns the x-pixel that is the origin of the specified prim
	private static final int getPrimitiveX(short[] data, int ix) {
		switch (data[ix + 0]) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 9:
		case 11:
			return (int) data[ix + 1];
		case 8: {
			short xFrom = data[ix + 1];
			short xTo = data[ix + 3];
			// A line's origin is its leftmost end; its width in getPrimitiveWidth is the distance
			// between the two ends.
			return (xFrom < xTo) ? xFrom : xTo;
		}
		}
		return 0;
	}

	// returns the y-pixel that is the origin of the specified prim
	private static final int getPrimitiveY(short[] data, int ix) {
		switch (data[ix + 0]) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 9:
		case 11:
			return (int) data[ix + 2]; // regular prim
		case 8: {
			short yFrom = data[ix + 2];
			short yTo = data[ix + 4];
			return (yFrom < yTo) ? yFrom : yTo; // line origin is the upper of the two endpoints
		}
		}
		return 0;
	}

	// returns the pixel-width of the specified prim
	private static final int getPrimitiveWidth(short[] data, int ix) {
		switch (data[ix + 0]) {
		case 0:
		case 11: {
			int subNum = data[ix + 3] & 0xFFFF;
			// The sub-image number is read as unsigned, then the table's width is used.
			return s_subImages[subNum][3];
		}
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			return (int) (data[ix + 3]);
		case 8:
			return Math.abs((int) (data[ix + 1] - data[ix + 3]));
		case 9:
			return 0;
		}
		return 0;
	}

	// returns the pixel-height of the specified prim
	private static final int getPrimitiveHeight(short[] data, int ix) {
		switch (data[ix + 0]) {
		case 0:
		case 11: {
			int subNum = data[ix + 3] & 0xFFFF;
			return s_subImages[subNum][4];
		}
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			return (int) data[ix + 4];
		case 8:
			return Math.abs((int) (data[ix + 2] - data[ix + 4]));
		case 9:
			return 0;
		}
		return 0;
	}

	// returns the leftmost x value of the boundary of all primitives in the indicated frame
	public final static int getAnimFrameX(int animID, int frameNum) {
		// The mirror flag is cleared, so the bounds are always those of the unmirrored frame.
		animID &= ~0x4000;
		int x = Integer.MAX_VALUE;
		short[] packed = s_frameData[animID];
		int ix = getFrameOffsetStart(animID, frameNum);
		int e = getFrameOffsetEnd(animID, frameNum);
		// frames with no prims return 0 x
		if (ix == e) {
			return 0;
		}
		for (; ix < e; ix += getPrimitiveDataCount(packed[ix + 0])) {
			// Only colour prims are skipped. Collision boxes count fully, and fire points count as
			// points of zero size.
			if (packed[ix] == 10) {
				continue; // colour prims have no image so they have no 'bounds'
			}
			int primX = getPrimitiveX(packed, ix);
			if (primX < x) {
				x = primX;
			}
		}
		return x;
	}

	// returns the top y value of the boundary of all primitives in the indicated frame
	public final static int getAnimFrameY(int animID, int frameNum) {
		animID &= ~0x4000;
		int y = Integer.MAX_VALUE;
		short[] packed = s_frameData[animID];
		int ix = getFrameOffsetStart(animID, frameNum);
		int e = getFrameOffsetEnd(animID, frameNum);
		// frames with no prims return 0 y
		if (ix == e) {
			return 0;
		}
		for (; ix < e; ix += getPrimitiveDataCount(packed[ix + 0])) {
			if (packed[ix] == 10) {
				continue; // colour prims have no image (and so they have no 'bounds')
			}
			int primY = getPrimitiveY(packed, ix);
			if (primY < y) {
				y = primY;
			}
		}
		return y;
	}

	// returns the width value of the boundary of all primitives in the indicated frame
	public final static int getAnimFrameWidth(int animID, int frameNum) {
		animID &= ~0x4000;
		int x = Integer.MAX_VALUE;
		int xN = Integer.MIN_VALUE;
		short[] packed = s_frameData[animID];
		int ix = getFrameOffsetStart(animID, frameNum);
		int e = getFrameOffsetEnd(animID, frameNum);
		// frames with no prims return 0 width
		if (ix == e) {
			return 0;
		}
		for (; ix < e; ix += getPrimitiveDataCount(packed[ix + 0])) {
			if (packed[ix] == 10) {
				continue; // colour prims have no image so they have no 'bounds'
			}
			int primX = getPrimitiveX(packed, ix);
			int primWidth = getPrimitiveWidth(packed, ix);
			int primXN = primX + primWidth;
			if (primX < x) {
				x = primX;
			}
			if (primXN > xN) {
				xN = primXN;
			}
		}
		return xN - x;
	}

	// returns the height value of the boundary of all primitives in the indicated frame
	public final static int getAnimFrameHeight(int animID, int frameNum) {
		animID &= ~0x4000;
		int y = Integer.MAX_VALUE;
		int yN = Integer.MIN_VALUE;
		short[] packed = s_frameData[animID];
		int ix = getFrameOffsetStart(animID, frameNum);
		int e = getFrameOffsetEnd(animID, frameNum);
		// frames with no prims return 0 height
		if (ix == e) {
			return 0;
		}
		for (; ix < e; ix += getPrimitiveDataCount(packed[ix + 0])) {
			if (packed[ix] == 10) {
				continue; // colour prims have no image so they have no 'bounds'
			}
			int primY = getPrimitiveY(packed, ix);
			int primHeight = getPrimitiveHeight(packed, ix);
			int primYN = primY + primHeight;
			if (primY < y) {
				y = primY;
			}
			if (primYN > yN) {
				yN = primYN;
			}
		}
		return yN - y;
	}

	// returns the number of fire points in the specified (frameNum'th) frame
	public final static int getAnimFrameFirePointCount(int animNum, int frameNum) {
		animNum &= ~0x4000;
		int count = 0;
		final short[] packed = s_frameData[animNum];
		int ix = getFrameOffsetStart(animNum, frameNum);
		int e = getFrameOffsetEnd(animNum, frameNum);
		for (; ix < e; ix += getPrimitiveDataCount(packed[ix + 0])) {
			switch (packed[ix]) {
			case 7: // fire point
				++count;
				break;
			}
		}
		return count;
	}

	// gets the offset of the fireNum'th fire point of the frame, mirrored in x if the anim is
	// returns false if the fireNum'th fire point doesn't exist, else true
	public final static boolean getAnimFrameFirePoint(int[] fpAbsXY, int animNum, int frameNum, int fireNum) {
		boolean mirrored = false;
		if ((animNum & 0x4000) != 0) {
			mirrored = true;
			animNum &= ~0x4000;
		}
		int found = 0;
		final short[] packed = s_frameData[animNum];
		int ix = getFrameOffsetStart(animNum, frameNum);
		int e = getFrameOffsetEnd(animNum, frameNum);
		for (; ix < e; ix += getPrimitiveDataCount(packed[ix + 0])) {
			switch (packed[ix]) {
			case 7: // fire point
				if (found == fireNum) {
					fpAbsXY[0] = packed[ix + 1];
					fpAbsXY[1] = packed[ix + 2];
					if (mirrored) {
						// Only x is negated, mirroring around the anim origin; a point needs no
						// width shift.
						fpAbsXY[0] = -fpAbsXY[0];
					}
					return true;
				}
				++found;
				break;
			}
		}
		// The output is zeroed when the frame has fewer fire points than fireNum + 1.
		fpAbsXY[0] = 0;
		fpAbsXY[1] = 0;
		return false;
	}

	// returns the image for the specified (frameNum'th frame), (imageNum'th image)	
	public final static Image getAnimFrameImage(int animID, int frameNum, int imageNum) {
		animID &= ~0x4000;
		short[] packed = s_frameData[animID];
		int ix = getFrameOffsetStart(animID, frameNum);
		int e = getFrameOffsetEnd(animID, frameNum);
		for (; ix < e; ix += getPrimitiveDataCount(packed[ix + 0])) {
			// Both plain and mirrored sprites count toward imageNum.
			if ((packed[ix + 0] == 0 || packed[ix + 0] == 11)) {
				if (0 == imageNum) {
					short subNum = packed[ix + 3];
					short imNum = s_subImages[subNum][0];
					// This comes from the current bank, so it is null if the image is not loaded
					// there.
					return s_animImageArray[s_curBank][imNum];
				}
				--imageNum;
			}
		}
		return null;
	}

	// gets the values of the cbNum'th collision box of the frame, if it exists
	// returns false if the cbNum'th collision box doesn't exist, otherwise, modifies the "boundingBox" argument and returns true
	public final static boolean getAnimFrameCollisionBox(int[] boundingBox, int animNum, int frameNum, int cbNum) {
		boolean mirrored = false;
		if ((animNum & 0x4000) != 0) {
			mirrored = true;
			animNum &= ~0x4000;
		}
		int found = 0;
		final short[] packed = s_frameData[animNum];
		int ix = getFrameOffsetStart(animNum, frameNum);
		int e = getFrameOffsetEnd(animNum, frameNum);
		for (; ix < e; ix += getPrimitiveDataCount(packed[ix + 0])) {
			switch (packed[ix]) {
			case 2: // collision box
				if (found == cbNum) {
					// Output order is the stored x, y, width, height.
					boundingBox[0] = packed[ix + 1];
					boundingBox[1] = packed[ix + 2];
					boundingBox[2] = packed[ix + 3];
					boundingBox[3] = packed[ix + 4];
					if (mirrored) {
						// mirrored around the anim origin, shifted by the full width
						boundingBox[0] = -(boundingBox[0] + boundingBox[2]);
					}
					return true;
				}
				++found;
				break;
			}
		}
		// The output is zeroed when the requested box does not exist.
		boundingBox[0] = 0;
		boundingBox[1] = 0;
		boundingBox[2] = 0;
		boundingBox[3] = 0;
		return false;
	}

	// draws the current frame of the passed animation player
	public final static void drawAnim(Graphics g, AnimPlayer player, int absX, int absY) {
		drawAnimFrame(g, player.getAnimID(), player.getCurrAnimFrame(), absX, absY);
	}

	// selects the bank of images that the draw calls use until the next call to this function
	public final static void setBank(int bankID) {
		ASSERT(bankID >= 0 && bankID < 4, "invalid bank");
		// Stays in effect for all later draws and getAnimFrameImage calls until this is called
		// again.
		s_curBank = bankID;
	}

}
