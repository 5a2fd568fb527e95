/*
 * Loads bundled resources by numeric id, taking each path from RESOURCE_PATHS and each expected
 * byte length from RESOURCE_SIZES. Resources can be returned as streams, as whole byte arrays or
 * as images. recolorPng reads an indexed PNG, rewrites matching palette colours in place,
 * recomputes the PLTE checksum and decodes the result. The CRC-32 table it needs is built by the
 * constructor, so a loader must be constructed before recoloring.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader implements ResourceSource, ImageSource, ResourceTable
{
	
	/**
	 * 256-entry CRC-32 lookup table filled by buildCrcTable and read only by recolorPng.
	 */
	private int[] crcTable;
	
	
	/**
	 * Any failure, including an out-of-range id or a missing file, is caught and yields null.
	 */
	public static Image loadImage(int id)
	{
		Image result = null;		
		
		try
		{
			result = Image.createImage(RESOURCE_PATHS[id]);
		}
		catch (Throwable t)
		{
		}
		
		return result;		
	}
	
	
	public final InputStream openResource(int id)
	{
		InputStream inputStream = getClass().getResourceAsStream(RESOURCE_PATHS[id]);
		return inputStream;
	}
	

	/**
	 * The buffer length comes from RESOURCE_SIZES, so a resource shorter than its listed size
	 * makes readFully throw EOFException and the method return null. Each call allocates a fresh
	 * array.
	 */
	public final byte[] readResource(int id)
	{
		DataInputStream dataInputStream = null;
		byte[] dataBuffer = new byte[RESOURCE_SIZES[id]];
		
		try
		{
			dataInputStream =  new DataInputStream(openResource(id));
			dataInputStream.readFully(dataBuffer);
			dataInputStream.close();
			return dataBuffer;			
		}
		catch (Exception e)
		{
		}
		
		return null;
	}
		
	// replaces palette colours of an indexed PNG and fixes the PLTE chunk's CRC
	public final Image recolorPng(int index, int[] colorsFrom, int[] colorsTo)
	{
		byte[] rawData = readResource(index);
		// Skips the 8-byte PNG signature so pos points at the first chunk, which PNG requires to
		// be IHDR.
		int pos =  8;
		
		if 
		(!
			(
				(
					  ((rawData[0] & 0xFF) == 0x89)
					&& ((rawData[1] & 0xFF) == 'P')
					&& ((rawData[2] & 0xFF) == 'N')
					&& ((rawData[3] & 0xFF) == 'G')
					&& ((rawData[4] & 0xFF) == '\r')
					&& ((rawData[5] & 0xFF) == '\n')
					&& ((rawData[6] & 0xFF) == 0x1a)
					&& ((rawData[7] & 0xFF) == '\n')
				)
			)
		)
		{
			return null;
		}
		
		// Every chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, all
		// big-endian.
		int chunkSize =  readInt(rawData, pos);
		int chunkType = readInt(rawData, pos + 4);
		byte    bitDepth    =  0;
		byte colourType    =  0;
		
		if (chunkSize > 0 && chunkType == 0x49484452)
		{
			// pos + 16 skips the 8 header bytes and the 4-byte width and height, giving bit depth
			// and colour type.
			bitDepth    =  rawData[pos + 16];
			colourType    =  rawData[pos + 17];
		}
		
		int chunkOffset = 0;
		int chunkLimit =  0;
		boolean paletteFound =  false;
		
		// Only paletted images (colour type 3) with 4- or 8-bit depth pass; if IHDR was not first,
		// bitDepth stays 0 and null is returned.
		if (((bitDepth != 4) & (bitDepth != 8))| (colourType != 3))
		{
			return null;
		}
				
		do
		{
			chunkSize =  readInt(rawData, pos);
			chunkType = readInt(rawData, pos + 4);
			
			paletteFound = false;
			if (chunkType == 0x504c5445)
			{
        		chunkOffset = pos;	
        		chunkLimit =  chunkSize;
        		paletteFound = true;
        		
        		break;
			}
			// Each step advances by the data length plus 12 header and CRC bytes. If no PLTE is
			// found, len becomes 0 and the unchanged image is decoded.
			pos += chunkSize + 12;
		}
		while (pos < rawData.length);
						
		int[] decodedTo = colorsTo;
		int[] decodedFrom = colorsFrom;
		int palSize = chunkLimit;
		// Entries start after the length and type fields and are 3 bytes each, so a 48-byte PLTE
		// holds 16 colours.
		int palStart = chunkOffset + 8;
		byte[] imgData = rawData;
		int count = decodedFrom.length;
		int len =  palSize/3;
		
		// colorsFrom[i] and colorsTo[i] are 0xRRGGBB pairs, and 0xFF00FF entries are skipped.
		// Pairs apply in order over the same palette, so an entry already rewritten to colorsTo[0]
		// is rewritten again if that colour also appears later in colorsFrom.
		for (int p0 = 0; p0< count;p0++)
		{
				
			if (decodedFrom[p0]!= 0xFF00FF)
			{
				
	   			int pp1 =  (decodedFrom[p0]>>16) & 255;
	   			int pp2 =  (decodedFrom[p0]>>8) & 255;
	   			int pp3 =  (decodedFrom[p0]) & 255;
	   			int offset =   palStart;
			
				for (int p4 = 0; p4 < len; p4++)
				{
					int fp1 =  imgData[offset] & 255;
					int fp2 =  imgData[offset + 1] & 255;
					int fp3 =  imgData[offset + 2] & 255;
								
					if (fp1 == pp1 && fp2 == pp2 && fp3 == pp3)
					{
							
						int t1 =  (decodedTo[p0]>>16) & 255;
						int t2 =  (decodedTo[p0]>>8) & 255;
						int t3 =  (decodedTo[p0]) & 255;
							
						imgData[offset] =  (byte) (t1);
						imgData[offset + 1] =  (byte) (t2);
						imgData[offset + 2] =  (byte) (t3);
												
					}
					offset += 3;	
				}
			}
		}
				
		if (paletteFound)
		{
					
			// The CRC covers the type field and data, from chunkOffset + 4 up to the CRC field
			// that follows the palette.
			int len1 =  8 + palSize;
			pos =  chunkOffset + len1;
					
			int crc =  0xFFFFFFFF;
			int end =  chunkOffset + 8 + palSize;
			int start =  chunkOffset + 4;
			byte[] cache =  imgData;
			int b =  0;
			
			for(int o = start; o < end; o++)
			{
				int u =  cache[o] & 0xFF;
				b = (crc ^ u)& 0xFF;
				// Masking after the signed shift gives the same result as an unsigned shift.
				crc =  (((crc>>8)& 0xFFFFFF)  ^ crcTable[b]);
			}
			crc =  ~crc;
			
			// Stored big-endian; the byte casts keep only the low 8 bits, so signed and unsigned
			// shifts agree.
			imgData[pos]= (byte) (crc >> 24);
			imgData[pos + 1]= (byte)(crc >>> 16);
			imgData[pos + 2]= (byte)(crc >>>      8);
			imgData[pos + 3]= (byte)crc;
					
		}
				
		rawData = imgData;
		Image tmp =   null;
				
		try
		{
					
			tmp =  Image.createImage(rawData,0,rawData.length);
			if (tmp == null)
			{
				return null;
			}
		}
		catch (Exception e)
		{
			return null;
		}
		return tmp;
	}
    
    public ResourceLoader()
    {
      buildCrcTable();
    }
	

    /**
     * Big-endian read of 4 bytes; for example, 00 00 00 0D gives 13.
     */
    private static final int readInt(byte[] b, int pos)
    {
        return ((int)(b[pos] & 0xFF)<<24) | ((int)(b[pos + 1] & 0xFF)<<16) | ((int)(b[pos + 2] & 0xFF)<<8) | (int)(b[pos+3] & 0xFF);
    }
	
    /**
     * For each byte value, eight shifts XOR in the reflected CRC-32 polynomial whenever the low
     * bit is set.
     */
    private final void buildCrcTable()
    {
      crcTable = new int[256];
      int tmp;
      for (int n = 0; n<=255 ;n++)
      {
          tmp = n;
          
          for (int k = 8; k > 0; k--)
          {
              if ((tmp & 1) == 1)
              {
                  tmp=(tmp>>>1)^0xedb88320;
              }
              else
              {
                  tmp>>>=1;
              }
          }
          crcTable[n] = tmp;
      }
    }	
}
