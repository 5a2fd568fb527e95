package gen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Blank placeholder PNGs: 8-bit indexed (IHDR bit depth 8, colour type 3), every pixel index 0.
 * With a tRNS chunk index 0 is fully transparent, so the image draws nothing.
 *
 * Chunk order: IHDR, PLTE, [tRNS], IDAT, [tEXt filler], IEND. The palette length, the tRNS
 * length and the tEXt filler are chosen so that the file is exactly the requested size; that is
 * what the palette loader (ResourceManager.loadImage(id, from, to)) and the file-size list ask for.
 */
public final class Png
{
	private Png()
	{
	}

	/** A blank w x h indexed PNG as small as it goes (tRNS present: index 0 transparent). */
	public static byte[] indexed(int w, int h)
	{
		return indexed(w, h, 0);
	}

	/** A w x h indexed PNG, every pixel opaque black (no tRNS chunk). */
	public static byte[] opaque(int w, int h)
	{
		return build(w, h, zeros(w, h), 1, 0, -1);
	}

	/**
	 * A blank w x h indexed PNG of exactly fileSize bytes (fileSize <= 0: as small as it goes).
	 * Throws IllegalArgumentException when fileSize is smaller than the smallest such PNG.
	 */
	public static byte[] indexed(int w, int h, int fileSize)
	{
		byte[] idat = zeros(w, h);
		int fixed = 8 + chunkLen(13) + chunkLen(idat.length) + chunkLen(0); // sig, IHDR, IDAT, IEND
		if (fileSize <= 0)
			return build(w, h, idat, 1, 1, -1);
		// palette entries p (1..256), tRNS entries t (1..p; 0 = no tRNS chunk: opaque black),
		// tEXt chunk of 0 or >= 14 bytes. Prefer a transparent image.
		for (int pass = 0; pass < 2; pass++)
		{
			for (int p = 1; p <= 256; p++)
			{
				int tFrom = pass == 0 ? 1 : 0;
				int tTo = pass == 0 ? p : 0;
				for (int t = tFrom; t <= tTo; t++)
				{
					int size = fixed + chunkLen(3 * p) + (t > 0 ? chunkLen(t) : 0);
					int gap = fileSize - size;
					if (gap == 0)
						return check(build(w, h, idat, p, t, -1), fileSize);
					if (gap >= TEXT_MIN)
						return check(build(w, h, idat, p, t, gap), fileSize);
				}
			}
		}
		throw new IllegalArgumentException("no " + w + "x" + h + " PNG of " + fileSize + " bytes");
	}

	/** Smallest tEXt chunk: length, type, keyword "c", NUL separator, CRC. */
	private static final int TEXT_MIN = 12 + 2;

	private static int chunkLen(int dataLen)
	{
		return 12 + dataLen;
	}

	private static byte[] check(byte[] png, int fileSize)
	{
		if (png.length != fileSize)
			throw new IllegalStateException("PNG is " + png.length + " bytes, wanted " + fileSize);
		return png;
	}

	/** Deflated image data: each row = filter byte 0 + w index bytes 0. */
	private static byte[] zeros(int w, int h)
	{
		if (w < 1 || h < 1)
			throw new IllegalArgumentException("size " + w + "x" + h);
		byte[] raw = new byte[(w + 1) * h];
		Deflater d = new Deflater(9);
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished())
			out.write(buf, 0, d.deflate(buf));
		d.end();
		return out.toByteArray();
	}

	/** textChunk: total tEXt chunk length in bytes (>= 14), or -1 for none. */
	private static byte[] build(int w, int h, byte[] idat, int paletteEntries, int trnsEntries, int textChunk)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });

			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream ih = new DataOutputStream(ihdr);
			ih.writeInt(w);
			ih.writeInt(h);
			ih.writeByte(8); // bit depth
			ih.writeByte(3); // colour type: indexed
			ih.writeByte(0); // compression
			ih.writeByte(0); // filter
			ih.writeByte(0); // interlace
			chunk(out, "IHDR", ihdr.toByteArray());

			byte[] plte = new byte[3 * paletteEntries]; // every entry black
			chunk(out, "PLTE", plte);
			if (trnsEntries > 0)
			{
				byte[] trns = new byte[trnsEntries];
				for (int i = 1; i < trnsEntries; i++)
					trns[i] = (byte) 0xFF; // index 0 transparent, the others opaque
				chunk(out, "tRNS", trns);
			}
			chunk(out, "IDAT", idat);
			if (textChunk >= TEXT_MIN)
			{
				byte[] text = new byte[textChunk - 12];
				text[0] = 'c'; // keyword "c", then NUL, then filler text
				text[1] = 0;
				for (int i = 2; i < text.length; i++)
					text[i] = '.';
				chunk(out, "tEXt", text);
			}
			chunk(out, "IEND", new byte[0]);
			out.flush();
			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException
	{
		byte[] t = type.getBytes("US-ASCII");
		out.writeInt(data.length);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}
}
