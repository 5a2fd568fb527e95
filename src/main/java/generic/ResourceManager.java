package generic;

import com.ea.sdk.ResourceLoader;

import constants.AnimConstants;
import constants.ResourceConstants;
import constants.SoundEventConstants;

import game.AppEngine;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads resources by ID through RESOURCE_FILENAMES_LIST, and can recolour the palette of an
 * indexed PNG before decoding it.
 */
public final class ResourceManager implements ResourceLoader, AnimConstants, ResourceConstants, SoundEventConstants
{
	private int[] m_crcTable;

	public ResourceManager()
	{
		buildCRC32LUT();
	}
	
	public static final int getFileSize(int i)
	{
		return ResourceConstants.RESOURCE_FILESIZE_LIST[i];
	}

	public static final String getFileName(int i)
	{
		return RESOURCE_FILENAMES_LIST[i];
	}
	
	public final Image loadImage(int rsrcID)
	{
		Image img = null;
		try
		{
			// Any failure, including a missing file, gives null instead of an exception.
			img = Image.createImage(getFileName(rsrcID));
		}
		catch (Throwable ex)
		{
			// image will be null
		}
		return img;
	}

	public final InputStream loadBinaryFile(int rsrcID)
	{
		return getClass().getResourceAsStream(getFileName(rsrcID));
	}
	
	public byte[] loadResource(int rsrcID)
	{
		// rsrcID here is a sound data set index, translated through SOUND_DATA_SETS.
		return loadFileIntoByteArray(SoundEventConstants.SOUND_DATA_SETS[rsrcID]);
	}

	public byte[] loadFileIntoByteArray(int rsrcID)
	{
		// The size comes from the table, not the stream. readFully failing on a shorter file
		// returns null, and bytes past the size are not read.
		byte[] toReturn = new byte[RESOURCE_FILESIZE_LIST[rsrcID]];

		if (toReturn == null)
		{
			return null;
		}

		final DataInputStream inStream = new DataInputStream(loadBinaryFile(rsrcID));
		if (inStream == null)
		{
			return null;
		}

		try
		{
			inStream.readFully(toReturn);
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				inStream.close();
			}
			catch (Exception e)
			{
			}
		}

		return toReturn;
	}

	private static final int unsignedByteToInt(byte in)
	{
		return 0xff & in;
	}

	private static final int readBigEndianInt(byte[] data, int offset)
	{
		return ((0xff & data[offset + 0]) << 24) |
					 ((0xff & data[offset + 1]) << 16) |
					 ((0xff & data[offset + 2]) << 8)  |
					 ((0xff & data[offset + 3]) << 0);  //  (0x..) << 0 here purely for aesthetic purposes
	}


	/**
	 * Reflected CRC-32 table with polynomial 0xEDB88320, the CRC PNG uses for its chunks.
	 */
	private final void buildCRC32LUT()
	{
		// Pre-compute our polynomial lookup table
        m_crcTable = new int[256];
        for (int n = 0; n <= 255; n++)
		{
            int c = n;
            for (int k = 8; k > 0; k--)
			{
                if ((c & 1) == 1)
				{
                    c = 0xedb88320 ^ (c >>> 1);
				}
                else
				{
                    c = c >>> 1;
				}
            }
            m_crcTable[n] = c;
        }
	}


	public int calcCRC32(byte[] bytes, int offset, int length)
	{
		// Standard CRC-32 with pre- and post-inversion. The ASCII bytes "123456789" give
		// 0xCBF43926.
		int crc = 0xFFFFFFFF;		// Pre inversion

        // Perform our CRC algorithm
		for (int n = offset; n < offset + length; n++)
		{
			// & binds tighter than ^, so this is (byte & 0xff) ^ (crc & 0xff).
			int tableOffset = 0xff & bytes[n] ^ (crc & 0xff);
			crc = (crc >>> 8) ^ m_crcTable[tableOffset];
		}

		return ~crc;  		// Post inversion
	}

	/**
	 * paletteEntryCount is the PLTE data length in bytes, 3 per entry. Pairs apply in order over
	 * the same data, so a colour written by one pair can be matched by a later one.
	 */
	private void patchPalette(byte[] data, int offset, int paletteEntryCount, int[] fromColourArray, int[] toColourArray)
	{
		// # colours
		AppEngine.ASSERT(fromColourArray.length == toColourArray.length, "sources and patches must be equal length");
		final int numColours = fromColourArray.length;

		final int PALETTE_ENTRY_SIZE = 3;		// r, g, b
		final int totalPaletteEntries = paletteEntryCount / PALETTE_ENTRY_SIZE;

		// go thru each palette entry, looking for from colour matches
		int red, green, blue;
		for (int idx = 0; idx < numColours; idx++)
		{
			// ignore it if the colour to detect is set to 0xff00ff
			if (fromColourArray[idx] == 0x00ff00ff)
			{
				// 0xff00ff marks a pair to leave out.
				continue;
			}

			// unpack the colour to detect into its red, green and blue parts
			int detR = (fromColourArray[idx] & 0x00ff0000) >> 16;
			int detG = (fromColourArray[idx] & 0x0000ff00) >>  8;
			int detB = (fromColourArray[idx] & 0x000000ff) >>  0;
			int handleFirst = offset;
			for (int loop = 0; loop < totalPaletteEntries; loop++)
			{
				red   = unsignedByteToInt(data[handleFirst + 0]);
				green = unsignedByteToInt(data[handleFirst + 1]);
				blue  = unsignedByteToInt(data[handleFirst + 2]);

				if (red == detR && green == detG && blue == detB)
				{
					// We have a match thru this whole palette entry
					// Construct a patch colour by unpacking the to colour array
					red =  (toColourArray[idx] & 0x00ff0000) >> 16;
					green = (toColourArray[idx] & 0x0000ff00) >>  8;
					blue =  (toColourArray[idx] & 0x000000ff) >>  0;

					// patch into palette
					data[handleFirst + 0] = (byte) (red & 0xff);
					data[handleFirst + 1] = (byte) (green & 0xff);
					data[handleFirst + 2] = (byte) (blue & 0xff);
				}

				// Move thru to next palette entry
				handleFirst = handleFirst + PALETTE_ENTRY_SIZE;
			}
		}
	}


	private static final void DEBUG_LOADPALIMAGE(String str)
	{
	}


	public Image loadImage(int rsrcID, int[] fromColourArray, int[] toColourArray)
	{
		byte[] data = loadFileIntoByteArray(rsrcID);
		if (data == null)
		{
			return null;
		}

		// check if the 8 byte header is the header for a png
		int PNG_FILE_HEADER[] = {137,80,78,71,13,10,26,10};
		boolean signatureMatch = true;
		int offset = 0;
		for (int chkByte : PNG_FILE_HEADER)
		{
			if (unsignedByteToInt(data[offset]) != chkByte)
			{
				signatureMatch = false;
				break;
			}
			++offset;
		}

		if (!signatureMatch)
		{
			return null;
		}

		// Chunks start after the 8-byte signature. Each chunk is length (4), type (4), data, then
		// CRC (4).
		offset = 8;
		byte bitDepth = 0, colourType = 0;

		// get the header bit depth and colour information
		// this byte offset within the IHDR chunk should be 8, then 9 for the following data
		int len			= readBigEndianInt(data, offset);
		int chunkName = readBigEndianInt(data, offset + 4);
		final int IHDR = 0x49484452;

		// These stay 0 if no PLTE is found. A length of 0 makes patchPalette change nothing, and
		// the CRC is then not rewritten.
		int PLTEptr = 0;
		int PLTElength = 0;

		// Only the first chunk is checked for being the IHDR header
		if ((len > 0) && (chunkName == IHDR))
		{
			// Skips the signature, length, type, and then width and height (4 bytes each), which
			// reaches bit depth and colour type.
			bitDepth 	= data[ 8 + 4 + 4 + 8 + 0 ];
			colourType = data[ 8 + 4 + 4 + 8 + 1 ];
		}

		// Only indexed colour images (colour type 3) with a bit depth of 4 or 8 are accepted
		if (!(bitDepth == 4 || bitDepth == 8) || colourType != 3)
		{
			DEBUG_LOADPALIMAGE("Unable to read IHDR information");
			return null;
		}

		final int PLTE = 0x504c5445;

		// Read chunks until the PLTE is found...
		do
		{
			len = readBigEndianInt(data, offset);
			chunkName = readBigEndianInt(data, offset + 4);

			if (chunkName == PLTE)
			{
				// we're _supposed_ to have only one PLTE per file
				DEBUG_LOADPALIMAGE("found PLTE");
				PLTEptr = offset;
				PLTElength = len;
				break;
			}
			// 12 covers the length, type and CRC fields around the data. The scan starts at the
			// IHDR again and steps past it.
			offset += 12 + len;
		} while (offset < data.length);

		// If we work through the PLTE now then offsets shouldn't change
		patchPalette(data, PLTEptr + 4 + 4, PLTElength, fromColourArray, toColourArray);

		// If we did find PLTE then we do need to recalculate CRC32 for it...
		if (PLTEptr > 0)
		{
			DEBUG_LOADPALIMAGE("doing new CRC32 for PLTE");
			// The CRC covers the chunk type and data but not the length, and is stored big-endian
			// after the data. A decoder that checks CRCs would reject the patched palette without
			// it.
			int crc = calcCRC32(data, PLTEptr + 4, PLTElength + 4);
			offset = PLTEptr + 4 + 4 + PLTElength;
			data[offset + 0] = (byte)((crc & 0xFF000000) >>> 24);
			data[offset + 1] = (byte)((crc & 0x00FF0000) >>> 16);
			data[offset + 2] = (byte)((crc & 0x0000FF00) >>>  8);
			data[offset + 3] = (byte)(crc & 0x000000FF);
		}
		
		try
		{
			// create a new image out of the color-converted png data
			Image image;
			// Decodes the patched bytes. A null result or any exception gives null.
			image = Image.createImage(data, 0, data.length);
			if (image != null)
			{
				return image;
			}
			DEBUG_LOADPALIMAGE("FAIL: Image from shifted byte array is null");
		}
		catch (Exception x)
		{
			DEBUG_LOADPALIMAGE("FAIL: Created Image from shifted byte array is FORCED null");
		}
		return null;
	}
}
