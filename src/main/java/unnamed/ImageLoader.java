/*
 * Reads the resources listed in ResourceIndex by position, as a decoded Image, an open stream, or
 * a byte array of exactly the listed size. recolorPng builds on readResource: it accepts only
 * palette PNGs of bit depth 4 or 8, walks the chunks to the palette, rewrites matching RGB
 * entries, recomputes that chunk's CRC-32 with the table the constructor fills, and decodes the
 * edited bytes. loadImage, readResource and the final decode return null on failure.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader implements SoundTable, AnimIndexTable, ResourceIndex {
   private int[] crcTable;

   public ImageLoader() {
      this.initCrcTable();
   }

   /**
    * Any Throwable, including a position outside ResourceIndex, yields null instead of
    * propagating.
    */
   public static Image loadImage(int index) {
      try {
         return Image.createImage(ResourceIndex.resourcePaths[index]);
      } catch (Throwable e) {
         return null;
      }
   }

   public final InputStream openResource(int index) {
      return this.getClass().getResourceAsStream(ResourceIndex.resourcePaths[index]);
   }

   /**
    * The buffer length comes from resourceSizes, so a shorter or missing stream makes readFully or
    * the wrapper throw and the method return null; bytes past that size are never read.
    */
   public final byte[] readResource(int index) {
      int size = ResourceIndex.resourceSizes[index];
      byte[] data = new byte[size];
      InputStream stream = null;

      try {
         stream = this.openResource(index);
         DataInputStream in = new DataInputStream(stream);
         in.readFully(data);
         return data;
      } catch (Exception e) {
         return null;
      } finally {
         if(stream != null) {
            try {
               stream.close();
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Big-endian 32-bit read, as PNG stores lengths and chunk types: bytes 0, 0, 0x01, 0x2C give
    * 300.
    */
   private static final int readInt(byte[] data, int offset) {
      int value = (data[offset] & 255) << 24;
      int part = (data[offset + 1] & 255) << 16;
      value |= part;
      part = (data[offset + 2] & 255) << 8;
      value |= part;
      part = data[offset + 3] & 255;
      return value | part;
   }

   // Table for the PNG chunk CRC-32.
   private final void initCrcTable() {
      this.crcTable = new int[256];

      for(int n = 0; n <= 255; ++n) {
         int value = n;

         for(int bit = 8; bit > 0; --bit) {
            if((value & 1) == 1) {
               // -306674912 is the reflected CRC-32 polynomial 0xEDB88320 as a signed int; each of
               // the eight steps shifts one bit out and folds in the polynomial when that bit was
               // 1.
               value = -306674912 ^ value >>> 1;
            } else {
               value >>>= 1;
            }
         }

         this.crcTable[n] = value;
      }

   }

   // Loads an indexed PNG, replaces palette entries fromColors[k] with toColors[k] and fixes the palette CRC.
   public final Image recolorPng(int index, int[] fromColors, int[] toColors) {
      byte[] data = this.readResource(index);
      // PNG signature
      if((0xff & data[0]) == 137 && (0xff & data[1]) == 80 && (0xff & data[2]) == 78 && (0xff & data[3]) == 71
            && (0xff & data[4]) == 13 && (0xff & data[5]) == 10 && (0xff & data[6]) == 26 && (0xff & data[7]) == 10) {
         // The first chunk follows the 8-byte signature: length at 8, type at 12, data at 16, so
         // IHDR's bit depth and color type sit at 24 and 25, after width and height.
         int headerLength = readInt(data, 8);
         int headerType = readInt(data, 12);
         byte bitDepth = 0;
         byte colorType = 0;
         // IHDR
         if(headerLength > 0 && headerType == 1229472850) {
            bitDepth = data[24];
            colorType = data[25];
         }

         // If the first chunk is not IHDR both values stay 0 and the file is rejected.
         if(bitDepth != 4 && bitDepth != 8 || colorType != 3) {
            return null;
         }

         int paletteOffset = 0;
         int paletteLength = 0;
         // Each chunk takes length + 12 bytes (length, type, data, CRC), so a 13-byte IHDR moves
         // the walk from 8 to 33.
         int offset = 8;
         int chunkLength;
         do {
            chunkLength = readInt(data, offset);
            int chunkType = readInt(data, offset + 4);
            // PLTE
            if(chunkType == 1347179589) {
               paletteOffset = offset;
               paletteLength = chunkLength;
               break;
            }
         } while((offset += chunkLength + 12) < data.length);

         // Without a PLTE chunk paletteLength stays 0, so entryCount is 0 and nothing is recolored
         // or rechecksummed.
         int paletteStart = paletteOffset + 4 + 4;
         int entryCount = paletteLength / 3;
         // fromColors[c] pairs with toColors[c], so toColors needs at least as many entries; every
         // matching palette entry is replaced, and later pairs see earlier replacements.
         for(int c = 0; c < fromColors.length; ++c) {
            // magenta entries are left unchanged
            if(fromColors[c] != 16711935) {
               int color = fromColors[c];
               // Colors are 0xRRGGBB with the top byte ignored: 0xFF8040 gives red 255, green 128,
               // blue 64.
               int red = color >> 16 & 255;
               int green = color >> 8 & 255;
               int blue = color & 255;
               int pos = paletteStart;
               for(int entry = 0; entry < entryCount; ++entry) {
                  int entryRed = data[pos] & 255;
                  int entryGreen = data[pos + 1] & 255;
                  int entryBlue = data[pos + 2] & 255;
                  if(entryRed == red && entryGreen == green && entryBlue == blue) {
                     int newRed = toColors[c] >> 16 & 255;
                     int newGreen = toColors[c] >> 8 & 255;
                     int newBlue = toColors[c] & 255;
                     data[pos] = (byte)newRed;
                     data[pos + 1] = (byte)newGreen;
                     data[pos + 2] = (byte)newBlue;
                  }

                  pos += 3;
               }
            }
         }

         if(paletteOffset > 0) {
            // CRC covers the chunk type and data
            int crcLength = paletteLength + 4;
            int crcStart = paletteOffset + 4;
            int crc = -1;
            for(int i = crcStart; i < crcStart + crcLength; ++i) {
               // The low byte of the running value XOR the data byte picks the table entry, which
               // is folded into the value shifted right by 8; the complement below finishes the
               // CRC.
               int tableIndex = 0xff & data[i] ^ crc & 0xff;
               crc = crc >>> 8 ^ this.crcTable[tableIndex];
            }

            int checksum = ~crc;
            // The CRC sits after the length, type and data fields and is written most significant
            // byte first.
            int crcOffset = paletteOffset + 4 + 4 + paletteLength;
            data[crcOffset] = (byte)(checksum >> 24);
            data[crcOffset + 1] = (byte)(checksum >>> 16);
            data[crcOffset + 2] = (byte)(checksum >>> 8);
            data[crcOffset + 3] = (byte)checksum;
         }

         Image image = null;

         try {
            image = Image.createImage(data, 0, data.length);
         } catch (Exception e) {
            return null;
         }

         return image != null ? image : null;
      }

      return null;
   }
}
