/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves.
 * drawPixels turns ARGB 4444 pixels into ARGB 8888, applies the manipulation
 * (flips 8192 and 16384, then a counter-clockwise turn of 90, 180 or 270)
 * and draws them with MIDP 2.0's Graphics.drawRGB, cut to the clip (MicroEmulator's drawRGB
 * does not clip).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * The format argument is ignored, so every pixel is read as ARGB 4444, whereas Nokia's API
     * decodes pixels in the format it is given, such as 444 or 565 RGB.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        boolean flipX = (manipulation & 8192) != 0;
        boolean flipY = (manipulation & 16384) != 0;
        int turns = (manipulation & 8191) / 90 % 4;
        int outWidth = turns % 2 == 0 ? width : height;
        int outHeight = turns % 2 == 0 ? height : width;
        int[] argb = new int[outWidth * outHeight];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int color = ((p >> 12) & 15) * 17 << 24 | ((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
                int sx = flipX ? width - 1 - col : col;
                int sy = flipY ? height - 1 - row : row;
                int dx = sx;
                int dy = sy;
                if (turns == 1) {
                    dx = sy;
                    dy = width - 1 - sx;
                } else if (turns == 2) {
                    dx = width - 1 - sx;
                    dy = height - 1 - sy;
                } else if (turns == 3) {
                    dx = height - 1 - sy;
                    dy = sx;
                }
                argb[dy * outWidth + dx] = transparency ? color : color | 0xff000000;
            }
        }
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + outWidth, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + outHeight, graphics.getClipY() + graphics.getClipHeight());
        if (left < right && top < bottom) {
            graphics.drawRGB(argb, (top - y) * outWidth + left - x, outWidth, left, top, right - left, bottom - top, transparency);
        }
    }
}
