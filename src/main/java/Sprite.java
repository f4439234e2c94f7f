/*
 * Holds a paletted, run-length encoded sprite strip read from a stream and draws its frames
 * through Nokia DirectGraphics as 16-bit ARGB 4444 pixels. read parses colours, frame sizes,
 * per-frame byte ranges and packed pixel data. setPalette picks the active colour offset and the
 * matching slice of the frame cache. Frames are decoded on first draw, or all at once by cacheAll,
 * through a shared scratch buffer into cache, indexed by palette times frameCount plus frame.
 * release drops all data, after which the object can no longer draw.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
   private byte bitDepth;
   private byte paletteCount;
   private short colorCount;
   private short[] colors;
   private short frameCount;
   private short[] frameRects;
   private int[] frameStart;
   private byte[] pixelData;
   private int pixelMask;
   private int indexMask;
   private int stride;
   private int paletteOffset;
   private int paletteBase;
   public short[][] cache;
   /**
    * Scratch buffer shared by every instance; frames of 4000 pixels or more get their own array
    * instead.
    */
   private static short[] decodeBuffer = new short[4000];
   private static short[] tempBuffer;
   private int frameWidth;
   private int frameHeight;
   public static int cacheCount = 0;
   public static int cachedPixels = 0;

   public final void setPalette(int palette) {
      if(palette >= 0 && palette < paletteCount) {
         stride = palette;
         paletteOffset = palette * colorCount;
         paletteBase = palette * frameCount;
      }
      else {
         throw new IllegalArgumentException("Pallette index is illegal!");
      }
   }

   public final void draw(Graphics g, int frameIndex, int startX, int startY, int anchor, int transform) {
      frameWidth = frameRects[frameIndex << 1];
      frameHeight = frameRects[(frameIndex << 1) + 1];
      if(cache[paletteBase + frameIndex] == null) {
         cache[paletteBase + frameIndex] = decodeFrame(frameIndex, frameWidth * frameHeight);
      }

      if(cache[paletteBase + frameIndex] != null) {
         // Drawn with alpha, a scan length equal to the frame width, and the transform looked up
         // in GameCanvas.angles.
         DirectUtils.getDirectGraphics(g).drawPixels(cache[paletteBase + frameIndex], true, 0, frameWidth, startX, startY, frameWidth, frameHeight, GameCanvas.angles[transform], 4444);
      }
   }

   public final short[][] cacheAll(boolean releaseSource) {
      // stride holds the active palette index, restored after the loop so the caller keeps its
      // palette.
      int savedPalette = stride;

      for(int palette = 0; palette < paletteCount; ++palette) {
         setPalette(palette);

         for(int frame = 0; frame < frameCount; ++frame) {
            if(cache[paletteBase + frame] == null) {
               int pixelCount = frameRects[frame << 1] * frameRects[(frame << 1) + 1];
               cache[paletteBase + frame] = decodeFrame(frame, pixelCount);
               ++cacheCount;
               cachedPixels += pixelCount * 2 / 3;
            }
         }
      }

      setPalette(savedPalette);
      // With releaseSource the packed data is dropped, so later draws rely entirely on the entries
      // just cached.
      if(releaseSource) {
         colors = null;
         frameStart = null;
         pixelData = null;
      }

      return cache;
   }

   public final short[] decodeFrame(int frameIndex, int pixelCount) {
      decodeInto(frameIndex, pixelCount);
      short[] result = new short[pixelCount];
      // The scratch buffer is overwritten by the next decode, so the frame is copied into its own
      // array.
      System.arraycopy(tempBuffer, 0, result, 0, result.length);
      return result;
   }

   public final int frameWidthAt(int index) {
      return frameRects[index << 1];
   }

   public final int frameHeightAt(int index) {
      return frameRects[(index << 1) + 1];
   }

   // Run-length decode: high bits hold the run length, low bits the palette colour index
   private void decodeInto(int frameIndex, int pixelCount) {
      if(pixelCount < 4000){
          tempBuffer = decodeBuffer;
      } else{
          tempBuffer = new short[pixelCount];
      }
      int pos = 0;

      for(int i = frameStart[frameIndex]; i < frameStart[frameIndex + 1]; ++i) {
         // Each byte is one run: with bitDepth 4, byte 0x3A gives 3 + 1 = 4 pixels of colour index
         // 10. Masking with pixelMask strips the sign extension of negative bytes.
         int run = (pixelData[i] >> bitDepth & pixelMask) + 1;

         for(short color = colors[paletteOffset + (pixelData[i] & indexMask)]; run-- > 0; tempBuffer[pos++] = color) {
         }
      }
   }

   public static final Sprite read(DataInputStream input) throws Exception {
      Sprite sprite = new Sprite();
      int validation = input.readByte();
      sprite.bitDepth = input.readByte();
      sprite.paletteCount = input.readByte();
      sprite.colorCount = input.readShort();
      sprite.colors = new short[sprite.colorCount];

      // Convert each 32-bit ARGB colour to 16-bit ARGB 4444
      for(int i = 0; i < sprite.colorCount; ++i) {
         int argb = input.readInt();
         // Keeps the top four bits of each channel, so 0xFF336699 becomes 0xF369.
         short color = (short)(((argb >> 24 & 255) >> 4 << 12 | (argb >> 16 & 255) >> 4 << 8 | (argb >> 8 & 255) >> 4 << 4 | (argb & 255) >> 4));
         sprite.colors[i] = color;
      }

      sprite.frameCount = input.readShort();
      sprite.frameRects = new short[sprite.frameCount << 1];

      for(int i = 0; i < sprite.frameCount; ++i) {
         sprite.frameRects[i << 1] = input.readShort();
         sprite.frameRects[(i << 1) + 1] = input.readShort();
      }

      // Holds frameCount + 1 offsets, so frame i spans frameStart[i] up to frameStart[i + 1], and
      // the last entry is the total pixel data length.
      sprite.frameStart = new int[sprite.frameCount + 1];

      for(int i = 0; i < sprite.frameStart.length; ++i) {
         sprite.frameStart[i] = input.readInt();
      }

      sprite.pixelData = new byte[sprite.frameStart[sprite.frameCount]];
      input.readFully(sprite.pixelData);
      sprite.pixelMask = 255 >> sprite.bitDepth;
      sprite.indexMask = ~(-1 << sprite.bitDepth);
      sprite.setPalette(0);
      sprite.cache = new short[sprite.frameCount * sprite.paletteCount][];
      return sprite;
   }

   public final void release() {
      colors = null;
      frameRects = null;
      frameStart = null;
      pixelData = null;

      for(int i = 0; i < cache.length; ++i) {
         cache[i] = null;
      }

      cache = null;
      System.gc();
   }
}
