/*
 * Loads one map from the /map.bin resource, with its background, overlay and collision layers and
 * the background and foreground sprite sets those layers draw from, and renders it for a 240 by
 * 320 view. Drawing goes through an off-screen buffer larger than the view that wraps around on
 * both axes. createBuffer must run after load has set the tile size. refreshView paints only the
 * tile columns and rows that scrolled in, and render copies the visible part to the screen in up
 * to four pieces. Collision queries read the remapped collision layer and count cells outside the
 * map as 1.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
   private static byte bgSpriteCount;
   private static Sprite[] bgSprites;
   private static byte[] bgFrames;
   private static byte[] bgTiles;
   private static byte fgSpriteCount;
   private static Sprite[] fgSprites;
   private static byte[] fgFrames;
   private static byte[] fgTiles;
   public static int tileWidth = 16;
   public static int tileHeight = 16;
   public static boolean useBuffer = true;
   public static byte[] columnBuffer;

   public static final void load(int mapIndex) {
      try {
         DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/map.bin"));
         // The first offset table is read only to move past it; its values are replaced by the map
         // table below.
         int[] offsets = new int[in.readByte() + 1];

         for(int i = 0; i < offsets.length; ++i) {
            offsets[i] = in.readInt();
         }

         byte mapCount = in.readByte();
         offsets = new int[mapCount + 1];

         for(int i = 0; i < offsets.length; ++i) {
            offsets[i] = in.readInt();
         }

         // Map offsets count from the end of the map table, so skipping offsets[mapIndex] lands on
         // the chosen map's header.
         in.skip(offsets[mapIndex]);
         mapCols = in.readByte() & 255;
         mapRows = in.readByte() & 255;
         tileWidth = in.readByte();
         tileHeight = in.readByte();
         mapPixelWidth = (short)(mapCols * tileWidth);
         mapPixelHeight = (short)(mapRows * tileHeight);
         byte bgSet = in.readByte();
         byte fgSet = in.readByte();
         tileLayer = new byte[mapCols * mapRows];
         in.readFully(tileLayer);
         overlayLayer = new byte[mapCols * mapRows];
         in.readFully(overlayLayer);
         collisionLayer = new byte[mapCols * mapRows];
         collisionCopy = new byte[mapCols * mapRows];
         in.readFully(collisionLayer);

         // Remap the collision codes stored in the file to the codes used at run time
         for(int i = 0; i < collisionLayer.length; ++i) {
            // Values 0 and 1 stay the same, the listed codes are renumbered, and any other value
            // passes through unchanged; collisionCopy keeps the remapped starting state.
            if(collisionLayer[i] == 0) {
               collisionLayer[i] = 0;
            }
            else if(collisionLayer[i] == 1) {
               collisionLayer[i] = 1;
            }
            else if(collisionLayer[i] == 7) {
               collisionLayer[i] = 10;
            }
            else if(collisionLayer[i] == 6) {
               collisionLayer[i] = 9;
            }
            else if(collisionLayer[i] == 5) {
               collisionLayer[i] = 8;
            }
            else if(collisionLayer[i] == 2) {
               collisionLayer[i] = 13;
            }
            else if(collisionLayer[i] == 3) {
               collisionLayer[i] = 12;
            }
            else if(collisionLayer[i] == 4) {
               collisionLayer[i] = 11;
            }
            else if(collisionLayer[i] == 10) {
               collisionLayer[i] = 4;
            }
            else if(collisionLayer[i] == 11) {
               collisionLayer[i] = 14;
            }
            else if(collisionLayer[i] == 12) {
               collisionLayer[i] = 2;
            }

            collisionCopy[i] = collisionLayer[i];
         }

         // Skips the rest of the maps block, which relies on exactly offsets[mapIndex + 1] -
         // offsets[mapIndex] bytes having been consumed above.
         in.skip(offsets[mapCount] - offsets[mapIndex + 1]);
         byte bgSetCount = in.readByte();
         offsets = new int[bgSetCount + 1];

         for(int i = 0; i < offsets.length; ++i) {
            offsets[i] = in.readInt();
         }

         in.skip(offsets[bgSet]);
         bgSpriteCount = in.readByte();
         bgSprites = new Sprite[bgSpriteCount];

         for(int i = 0; i < bgSpriteCount; ++i) {
            bgSprites[i] = Sprite.read(in);
            if(GameCanvas.cacheSprites) {
               bgSprites[i].cacheAll(true);
            }
         }

         // bgFrames holds pairs of sprite index and frame number, and bgTiles holds pairs of
         // bgFrames pair index and transform. A tile number picks a bgTiles pair, which in turn
         // picks a bgFrames pair.
         bgFrames = new byte[in.readByte() << 1];
         in.readFully(bgFrames);
         bgTiles = new byte[(in.readByte() & 255) << 1];
         in.readFully(bgTiles);
         in.skip(offsets[bgSetCount] - offsets[bgSet + 1]);
         byte fgSetCount = in.readByte();
         offsets = new int[fgSetCount + 1];

         for(int i = 0; i < offsets.length; ++i) {
            offsets[i] = in.readInt();
         }

         in.skip(offsets[fgSet]);
         fgSpriteCount = in.readByte();
         fgSprites = new Sprite[fgSpriteCount];

         for(int i = 0; i < fgSpriteCount; ++i) {
            fgSprites[i] = Sprite.read(in);
            if(GameCanvas.cacheSprites) {
               fgSprites[i].cacheAll(true);
            }
         }

         fgFrames = new byte[in.readByte() << 1];
         in.readFully(fgFrames);
         fgTiles = new byte[(in.readByte() & 255) << 1];
         in.readFully(fgTiles);
         in.skip(offsets[fgSetCount] - offsets[fgSet + 1]);
         in.close();
      } catch (Exception e) {
         e.printStackTrace();
         return;
      }
   }

   /**
    * Clears map and tile-set references so they can be collected; the buffer image from
    * createBuffer is kept.
    */
   public static final void unload() {
      mapRows = 0;
      mapCols = 0;
      tileLayer = null;
      overlayLayer = null;
      collisionLayer = null;
      collisionCopy = null;

      for(int i = 0; i < bgSpriteCount; ++i) {
         bgSprites[i] = null;
      }

      bgSprites = null;
      bgFrames = null;
      bgTiles = null;
      bgSpriteCount = 0;

      for(int i = 0; i < fgSpriteCount; ++i) {
         fgSprites[i] = null;
      }

      fgSprites = null;
      fgFrames = null;
      fgTiles = null;
      fgSpriteCount = 0;
      System.gc();
   }

   public static final void createBuffer() {
      // Each buffer dimension is a whole number of tiles larger than the view. With 16-pixel tiles
      // it is 256 wide and 352 high. With 18-pixel tiles, 240 / 18 + 2 = 15 tiles, so 270 wide.
      if(240 % tileWidth == 0) {
         bufferWidth = 240 + tileWidth;
      }
      else {
         bufferWidth = (240 / tileWidth + 2) * tileWidth;
      }

      if(320 % tileHeight == 0) {
         bufferHeight = 320 + 2 * tileHeight;
      }
      else {
         bufferHeight = (320 / tileHeight + 2) * tileHeight;
      }

      buffer = Image.createImage(bufferWidth, bufferHeight);
      bufferGraphics = buffer.getGraphics();
   }

   public static final void refreshView(int cameraX, int cameraY, boolean forceFullRedraw) {
      if(DebugConfig.collisionView) {
         return;
      }
      else {
         int colStart;
         // colEnd and rowEnd are inclusive. With 16-pixel tiles and cameraX 40, columns 2 to 17
         // cover pixels 32 to 287, enough for the 240 visible pixels from 40.
         int colEnd = (colStart = cameraX / tileWidth) + (240 + tileWidth - 1) / tileWidth;
         int rowStart;
         int rowEnd = (rowStart = cameraY / tileHeight) + 320 / tileHeight + 1;
         // After a full redraw the stored range equals the new one, so the incremental checks
         // below draw nothing.
         if(forceFullRedraw) {
            drawTileRange(colStart, rowStart, colEnd, rowEnd);
            viewCol = colStart;
            viewRow = rowStart;
            viewColEnd = colEnd;
            viewRowEnd = rowEnd;
         }

         // Only redraw the columns and rows that scrolled into view
         if(viewCol != colStart || viewColEnd != colEnd) {
            // Moving right draws from the old last column plus one to the new last column. Moving
            // left draws from the new first column to the old first minus one. Tiles land at
            // positions modulo the buffer size, so they overwrite the columns that scrolled out.
            if(viewCol < colStart) {
               drawTileRange(viewColEnd + 1, rowStart, colEnd, rowEnd);
            }
            else {
               drawTileRange(colStart, rowStart, viewCol - 1, rowEnd);
            }
            viewCol = colStart;
            viewColEnd = colEnd;
         }

         if(viewRow != rowStart || viewRowEnd != rowEnd) {
            if(viewRow < rowStart) {
               drawTileRange(colStart, viewRowEnd + 1, colEnd, rowEnd);                 
            }
            else {
               drawTileRange(colStart, rowStart, colEnd, viewRow - 1);                 
            }
            viewRow = rowStart;
            viewRowEnd = rowEnd;
         }
         return;
      }
   }
   
   public static final void drawTileRange(int colStart, int rowStart, int colEnd, int rowEnd) {
		int tile = 0;
		if(colStart < 0) {
			colStart = 0;
		}
		if(rowStart < 0) {
			rowStart = 0;
		}
		if(colEnd >= mapCols) {
			colEnd = mapCols - 1;
		}
		if(rowEnd >= mapRows) {
			rowEnd = mapRows - 1;
		}
		// Positions wrap modulo the buffer size, matching where render reads each tile. Row 23
		// with 16-pixel tiles and a 352-high buffer goes at y 368 - 352 = 16.
		int y = rowStart * tileHeight % bufferHeight;
		for (int rowIndex = rowStart; rowIndex <= rowEnd; rowIndex++) {
			int x = colStart * tileWidth % bufferWidth;
			for (int colIndex = colStart; colIndex <= colEnd; colIndex++) {
				// Layer 0 is the background tile layer, 1 the overlay and 2 the collision layer,
				// which is drawn only as a colour overlay when DebugConfig.collisionOverlay is
				// set.
				for (int layer = 0; layer < layerCount; layer++) {
					int tilePos = mapCols * rowIndex + colIndex;
					if (layer == 0) {
						// Stored bytes below -1 are read as unsigned, so -2 becomes 254, while -1
						// stays negative and marks an empty cell.
						if ((tile = tileLayer[tilePos]) < -1) {
							tile &= 255;
						}
					} else if (layer == 1) {
						if ((tile = overlayLayer[tilePos]) < -1) {
							tile &= 255;
						}
					} else if (layer == 2) {
						tile = tileAt(colIndex, rowIndex);
					}
					if (tile >= 0) {
						if (layer == 0) {
							try {
								int sprite = bgTiles[tile << 1];
								int transform = bgTiles[(tile << 1) + 1];
								tile = sprite << 1;
								sprite = bgFrames[tile++];
								tile = bgFrames[tile];
								// Anchor 20 is TOP | LEFT, so the tile's top-left corner sits at
								// the buffer position.
								bgSprites[sprite].draw(bufferGraphics, tile, x, y, 20, transform);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (layer == 1) {
							int sprite = fgTiles[tile << 1];
							int transform = fgTiles[(tile << 1) + 1];
							tile = sprite << 1;
							sprite = fgFrames[tile++];
							tile = fgFrames[tile];
							fgSprites[sprite].draw(bufferGraphics, tile, x, y, 20, transform);
						} else if (layer == 2) {
							if (DebugConfig.collisionOverlay) {
								switch (tile) {
								case 1:
								case 14:
									bufferGraphics.setColor(0xff00);
									bufferGraphics.fillRect(x, y, tileWidth - 1, tileHeight - 1);
 									bufferGraphics.setColor(0);
									bufferGraphics.drawString(String.valueOf(rowIndex), x, y, 20);
									break;
								case 2:
									bufferGraphics.setColor(0xffff00);
									bufferGraphics.fillRect(x, y, tileWidth - 1, tileHeight - 1);
 									break;
								case 4:
									bufferGraphics.setColor(0xff0000);
									bufferGraphics.fillRect(x, y, tileWidth - 1, tileHeight - 1);
									break;
								case 11:
								case 12:
								case 13:
									bufferGraphics.setColor(0xff00ff);
									bufferGraphics.fillRect(x, y, tileWidth - 1, tileHeight - 1);
									bufferGraphics.setColor(0);
									bufferGraphics.drawString(String.valueOf(rowIndex), x, y, 20);
									break;
								default:
									break;
								}
							}
						}
					}
				}
				// Stepping past the right edge wraps to the buffer's left side, where this
				// column's tiles belong.
				if ((x += tileWidth) >= bufferWidth) {
					x -= bufferWidth;
				}
			}
			if ((y += tileHeight) >= bufferHeight) {
				y -= bufferHeight;
			}
		}
	}

   /**
    * Draws background tiles straight to the screen without the buffer, used when useBuffer is
    * false; a tile byte of 255 means no tile. offsetX and offsetY shift everything left and up by
    * the camera's position within its first tile.
    */
   private static void drawSpriteLayer(Graphics g, int startCol, int startRow, int offsetX, int offsetY) {
      int maxCol = startCol + mapCols - 1;
      int maxRow = startRow + mapRows - 1;

      for(int row = startRow; row < maxRow; ++row) {
         if(row < 0) {
            continue;
         }

         if(row >= mapRows) {
            return;
         }

         for(int col = startCol; col < maxCol; ++col) {
            if(col < 0) {
               continue;
            }

            if(col >= mapCols) {
               break;
            }

            int drawX = (col - startCol) * tileWidth - offsetX;
            int drawY = (row - startRow) * tileHeight - offsetY;
            int tile;
            if((tile = tileLayer[row * mapCols + col] & 255) != 255) {
               int spriteRef = bgTiles[tile << 1];
               int transform = bgTiles[(tile << 1) + 1];
               int refPos = spriteRef << 1;
               int setIndex = bgFrames[refPos++];
               int frame = bgFrames[refPos];
               bgSprites[setIndex].draw(g, frame, drawX, drawY, 20, transform);
            }
         }
      }
   }

   public static final void render(Graphics g, int cameraX, int cameraY) {
      int xCamStart;
      int yCamStart;
      if(DebugConfig.collisionView) {
         g.setClip(0, 0, 240, 320);
         g.setColor(10461087);
         g.fillRect(0, 0, 240, 320);
         renderGrid(cameraX, cameraY, g);
      }
      else {
         // Camera positions reduced modulo the buffer size locate the view inside the wrapped
         // buffer. When the end comes out smaller than the start, the view crosses the buffer's
         // edge on that axis.
         xCamStart = cameraX % bufferWidth;
         yCamStart = cameraY % bufferHeight;
         int xCamEnd = (cameraX + 240) % bufferWidth;
         int yCamEnd = (cameraY + 320) % bufferHeight;
         short startRow = (short)(cameraY / tileHeight);
         short startCol = (short)(cameraX / tileWidth);
         byte offsetY = (byte)(cameraY % tileHeight);
         byte offsetX = (byte)(cameraX % tileWidth);
         if(!useBuffer) {
            drawSpriteLayer(g, startCol, startRow, offsetX, offsetY);
         }
         else {
            // The buffer wraps around, so the view may need up to four pieces
            if(xCamEnd > xCamStart) {
               if(yCamEnd > yCamStart) {
                  drawBuffer(g, xCamStart, yCamStart, 240, 320, 0, 0);
               }
               else {
                  drawBuffer(g, xCamStart, yCamStart, 240, 320 - yCamEnd, 0, 0);
                  drawBuffer(g, xCamStart, 0, 240, yCamEnd, 0, 320 - yCamEnd);
               }
            }
            else if(yCamEnd > yCamStart) {
               // With a 256-wide buffer and cameraX 200, xCamEnd is 440 % 256 = 184. So 56 columns
               // come from buffer x 200 onward, and the remaining 184 come from buffer x 0, drawn
               // at screen x 56.
               drawBuffer(g, xCamStart, yCamStart, 240 - xCamEnd, 320, 0, 0);
               drawBuffer(g, 0, yCamStart, xCamEnd, 320, 240 - xCamEnd, 0);
            }
            else {
               drawBuffer(g, xCamStart, yCamStart, 240 - xCamEnd, 320 - yCamEnd, 0, 0);
               drawBuffer(g, xCamStart, 0, 240 - xCamEnd, yCamEnd, 0, 320 - yCamEnd);
               drawBuffer(g, 0, yCamStart, xCamEnd, 320 - yCamEnd, 240 - xCamEnd, 0);
               drawBuffer(g, 0, 0, xCamEnd, yCamEnd, 240 - xCamEnd, 320 - yCamEnd);
            }
         }
      }
   }

   /**
    * Draws the collision layer as coloured cells for the collision view, relative to the camera
    * position xPos and yPos.
    */
   public static final void renderGrid(int xPos, int yPos, Graphics g) {
      int colStart = xPos / tileWidth;
      int colEnd = (xPos + 240) / tileWidth;
      int rowStart = yPos / tileHeight;
      int rowEnd = (yPos + 320) / tileHeight;

      for(int row = rowStart; row <= rowEnd; ++row) {
         for(int col = colStart; col <= colEnd; ++col) {
            int tileX = col * tileWidth;
            int tileY = row * tileHeight;
            g.setClip(0, 0, 240, 320);
            switch(tileAt(col, row)) {
            case -3:
               g.setColor(255);
               g.fillRect(tileX - xPos, tileY - yPos, tileWidth - 1, tileHeight - 1);
               break;
            case 1:
               if((tileAt(col, row) & 64) == 64) {
                  g.setColor(11141290);
                  g.fillRect(tileX - xPos, tileY - yPos, tileWidth - 1, tileHeight - 1);
               }
               else {
                  g.setColor(11141120);
                  g.fillRect(tileX - xPos, tileY - yPos, tileWidth - 1, tileHeight - 1);
               }
               break;
            case 8:
            case 9:
            case 10:
               g.setColor(16777184);
               g.fillRect(tileX - xPos, tileY - yPos, tileWidth - 1, tileHeight - 1);
               break;
            default:
               break;
            }
         }
      }

   }

   public static final void drawBuffer(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
      // The clip limits drawing to the destination rectangle, and the image offset puts buffer
      // point (srcX, srcY) at (destX, destY).
      g.setClip(destX, destY, width, height);
      g.drawImage(buffer, destX - srcX, destY - srcY, 20);
   }

   public static final int tileAt(int col, int row) {
      return col >= 0 && col < mapCols && row >= 0 && row < mapRows?collisionLayer[mapCols * row + col]:1;
   }

   public static final byte[] columnTiles(int x, int y, int rows) {
      // A new ten-byte array is made on each call, so rows may be at most 9; entry i holds the
      // cell i rows above the starting one.
      columnBuffer = new byte[10];
      // Positions carry 8 fractional bits. Negatives are mapped to -1 explicitly because integer
      // division rounds toward zero and would otherwise put x = -100 in column 0.
      int col = x < 0?-1:(x >> 8) / tileWidth;
      int row = y < 0?-1:(y >> 8) / tileHeight;
		for (int i = 0; i <= rows; ++i) {
			columnBuffer[i] = (byte) tileAt(col, row - i);
		}
      return columnBuffer;
   }

   public static final int tileAtPixel(int xPos, int yPos) {
      // xPos 10240 is pixel 40, which with 16-pixel tiles is column 2.
      return tileAt((xPos >> 8) / tileWidth, (yPos >> 8) / tileHeight);
   }

   public static final int collisionAt(int col, int row) {
       int index;
       // Out-of-map cells give 1, and a stored -1 reads as 0.
       if((index = cellIndex(col, row, 2)) < 0) {
          return 1;
       }
       else {
           byte tile;
           if((tile = collisionLayer[index]) == -1) {
               return 0;
           }
           else {
               return tile;
           }
       }
   }

   public static final int cellIndex(int col, int row, int layer) {
      return col >= 0 && col < mapCols && row >= 0 && row < mapRows?row * mapCols + col:-1;
   }

   /**
    * Writes collision values over a rectangle of cells given in pixels, and changes the box array
    * in place.
    */
   public static final void setCollision(short[] box, int tileValue, boolean solid) {
       World.moveRect(box, tileWidth / 2, tileHeight / 2);
       
       // Dividing by the tile size turns pixel bounds into cells: box[0] and box[2] become
       // columns, box[1] and box[3] rows.
       box[0] /= tileWidth;
       box[2] /= tileWidth;
       box[1] /= tileHeight;
       box[3] /= tileHeight;
       
       int index = mapCols * box[1] + box[0];
       
       // Rows run inclusively to box[3], but columns stop before box[2]. There is no bounds check,
       // so the box must lie inside the map. Solid cells get 4 when tileValue is 1 and 1
       // otherwise; clearing writes 0.
       for (int row = box[1]; row <= box[3]; row++) {
           int tempIndex = index;
           
           for (int i = box[0]; i < box[2]; i++) {
               if (solid) {
                   if (tileValue == 1) {
                       collisionLayer[tempIndex] = 4;
                   } else {
                       collisionLayer[tempIndex] = 1;
                   }
               } else {
                   collisionLayer[tempIndex] = 0;
               }

               tempIndex++;
           }
           index += mapCols;
       }
   }

   public static byte[] tileLayer;
   public static byte[] overlayLayer;
   public static byte[] collisionLayer;
   public static byte[] collisionCopy;
   /**
    * Number of layers drawTileRange paints per cell: background, overlay, then collision overlay.
    */
   public static int layerCount = 3;
   public static int mapPixelWidth;
   public static int mapPixelHeight;
   /**
    * Inclusive tile range currently painted into the buffer, kept by refreshView.
    */
   public static int viewCol;
   public static int viewRow;
   public static int viewColEnd;
   public static int viewRowEnd;
   public static int bufferHeight;
   public static int bufferWidth;
   public static Image buffer;
   public static Graphics bufferGraphics;
   public static int mapCols;
   public static int mapRows;
}
