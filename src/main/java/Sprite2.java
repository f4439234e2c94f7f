/*
 * Holds one animation set read from a stream and draws or queries its frames. load fills a chain
 * of tables in stream order: image sheets, tile indices, cells with their packed part entries,
 * actions, a frame table, body and attack boxes and velocity rows. An action's frames start in
 * frameTable at actionStarts[action], two shorts per frame: a cell index and a hit word. drawFrame
 * draws that cell's parts, getOffsetRect reads its boxes and the getHit methods unpack the hit
 * word. Tile indices from 700 up are looked up in World.sprites[0] instead of this set.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Sprite2
{
    private short sheetCount;
    /**
     * Image sheets owned by this set; load also appends each one to World.sheets and records its
     * slot there in sheetSlots.
     */
    public Sprite[] sheets;
    private short tileCount;
    /**
     * One short per tile: bits 13 to 15 pick the sheet, the low 13 bits pick the frame within that
     * sheet.
     */
    private short[] indices;
    private short cellCount;
    /**
     * Two bytes per cell: the first is the body box index, the second the attack box index, both
     * read by getOffsetRect.
     */
    private byte[] cellCodes;
    private byte[] cellSizes;
    /**
     * Index of each cell's first part in entries; cellSizes gives how many consecutive parts
     * follow.
     */
    public short[] cellOffsets;
    private short entryCount;
    /**
     * Packed parts: bits 18 to 27 tile index, bits 9 to 17 signed x, bits 0 to 8 signed y, bits 28
     * to 30 transform code.
     */
    private int[] entries;
    private short actionCount;
    public byte[] actionVelocityRows;
    public byte[] actionFrameCounts;
    /**
     * Start of each action in frameTable, counted in shorts; frame n of an action is at
     * actionStarts[action] + 2n.
     */
    public short[] actionStarts;
    private short frameCount;
    /**
     * Two shorts per frame: the low 10 bits of the first are the cell index, the second is the hit
     * word.
     */
    public short[] frameTable;
    private short bodyBoxCount;
    private short attackBoxCount;
    private short[] bodyBoxes;
    private short[] attackBoxes;
    private short velocityRowCount;
    public byte[] velocityRows;
    /**
     * Last filled index of World.sheets, shared by every instance; it starts at -1 so the first
     * sheet lands at 0, and World.unloadLevel sets it back to -1.
     */
    public static int loadedSheets = -1;
    public int[] sheetSlots;

	public Sprite2 ()
    {}

    public final void drawFrame( final Graphics g, final int action, final int frame, final int offX, final int offY, final boolean mirror )
    {
        // Low 10 bits of the frame's first short; higher bits are ignored here.
        final int cell = frameTable[ ( actionStarts[ action ] + ( frame << 1 ) ) ] & 0x3ff;
        for( int part = 0; part < cellSizes[ cell ]; ++part )
        {
            final int seg = cellOffsets[ cell ] + part;
            int tile = ( entries[ seg ] >> 0x12 ) & 0x3ff;
            int x = ( entries[ seg ] >> 9 ) & 0x1ff;
            int y = entries[ seg ] & 0x1ff;
            int trans = ( entries[ seg ] >> 0x1c ) & 7;
            // Sign-extends the 9-bit offsets, so a stored x of 0x1F0 becomes -16.
            if( ( x & 0x100 ) != 0 ) x |= 0xffffff00;
            if( ( y & 0x100 ) != 0 ) y |= 0xffffff00;
            // Indices from 700 up refer to the shared tile set.
            Sprite2 tileSet;
            if( tile >= 700 ) {
                tileSet = World.sprites[0];
                tile -= 700;
            } else {
                tileSet = this;
            }
            // Sheet and frame are read from the tile table of the set chosen above, so shared
            // tiles use the shared set's sheets.
            int sheet = ( tileSet.indices[ tile ] >> 0xd ) & 7;
            final int sheetFrame = tileSet.indices[ tile ] & 0x1fff;
            // Mirroring swaps transform codes in pairs (0 and 4, 2 and 5), maps 1 to 6 and 3 to 7,
            // and leaves 6 and 7 as they are. The offset is reflected and shifted back by the
            // tile's extent, so x = 10 with a 16-pixel-wide tile becomes -26. Codes 6 and 7 use
            // the frame height as that extent.
            if( mirror )
            {
                if( trans == 0 ) {
                    trans = 4;
                } else if( trans == 4 ) {
                    trans = 0;
                } else if( trans == 2 ) {
                    trans = 5;
                } else if( trans == 5 ) {
                    trans = 2;
                } else if( trans == 1 ) {
                    trans = 6;
                } else if( trans == 3 ) {
                    trans = 7;
                }
                if( trans != 6 && trans != 7 ) {
                    x = x * -1 - tileSet.sheets[sheet].frameWidthAt( sheetFrame );
                } else {
                    x = x * -1 - tileSet.sheets[sheet].frameHeightAt( sheetFrame );
                }
            }
            // Skips a part whose position lies more than its own width or height outside the 240
            // by 320 screen.
            if( ( ( x + offX + tileSet.sheets[ sheet ].frameWidthAt( sheetFrame ) ) < 0 ) ||
                ( ( ( x + offX ) - tileSet.sheets[ sheet ].frameWidthAt( sheetFrame ) ) > ( 240 ) ) ||
                ( ( ( y + offY + tileSet.sheets[ sheet ].frameHeightAt( sheetFrame ) ) < 0 ) ||
                ( ( ( y + offY ) - tileSet.sheets[ sheet ].frameHeightAt( sheetFrame ) ) > ( 320 ) ) ) )
            {
                continue;
            }
            // Restores the full-screen clip before each part, so a clip left by earlier drawing
            // does not cut this tile.
            g.setClip( 0, 0, 240, 320 );
            tileSet.sheets[ sheet ].draw( g, sheetFrame, x + offX, y + offY, 0x14, trans );
        }
        
    }
    
    /**
     * Shared result buffers. Each call overwrites the buffer for its kind, so a caller must copy
     * the values before asking for the same kind again.
     */
    private static short[] tmpRect = new short[ 4 ];
    private static short[] tmpRect2 = new short[ 4 ];

    public final short[] getOffsetRect( final int kind, final int action, final int frame )
    {
        final int cell = frameTable[ ( actionStarts[ action ] + ( frame << 1 ) ) ] & 0x3ff;
        switch( kind )
        {
            case 1:
                {
                    // Box index times four gives the start of its four shorts; a code byte of 3
                    // reads bodyBoxes[12..15].
                    final int pos = ( cellCodes[ ( cell << 1 ) ] & 0xff ) << 2;
                    System.arraycopy( bodyBoxes, pos, tmpRect, 0, 4 );
                    return tmpRect;
                }
            case 2:
                {
                    final int pos = ( cellCodes[ ( ( cell << 1 ) + 1 ) ] & 0xff ) << 2;
                    System.arraycopy( attackBoxes, pos, tmpRect2, 0, 4 );
                    return tmpRect2;
                }
        }
        // Any kind other than 1 or 2 yields null.
        return null;
    }

    public final void load( final DataInputStream in ) throws Exception
    {
        // The reads below must follow the stream's layout exactly; each count comes just before
        // its table.
        sheetCount = in.readByte();
        sheets = new Sprite[ sheetCount ];
        sheetSlots = new int [ sheetCount ];
        for( int i = 0; i < sheetCount; ++i )
        {
            sheets[ i ] = Sprite.read( in );
            if( GameCanvas.cacheSprites ) sheets[i].cacheAll(true);
            // Each sheet takes the next free World.sheets slot. That array has 50 entries, so all
            // sets loaded between unloads share that room.
            World.sheets[++loadedSheets] = sheets[i];
            sheetSlots[i] = loadedSheets;
        }
        tileCount = in.readShort();
        indices = new short[ tileCount ];
        for( int i = 0; i < tileCount; ++i )
        {
            indices[ i ] = in.readShort();
        }
        cellCount = in.readShort();
        cellCodes = new byte[ cellCount << 1 ];
        in.readFully( cellCodes );
        cellSizes = new byte[ cellCount ];
        in.readFully( cellSizes );
        // The stream holds cellCount + 1 offsets, one more than there are cells.
        cellOffsets = new short[ cellCount + 1 ];
        for( int i = 0; i < cellOffsets.length; ++i )
        {
            cellOffsets[ i ] = in.readShort();
        }
        entryCount = in.readShort();
        entries = new int[ entryCount ];
        for( int i = 0; i < entryCount; ++i )
        {
            entries[ i ] = in.readInt();
        }
        actionCount = in.readShort();
        actionVelocityRows = new byte[ actionCount ];
        in.readFully( actionVelocityRows );
        actionFrameCounts = new byte[ actionCount ];
        in.readFully( actionFrameCounts );
        actionStarts = new short[ actionCount + 1 ];
        for( int i = 0; i < actionStarts.length; ++i )
        {
            actionStarts[ i ] = in.readShort();
        }
        frameCount = in.readShort();
        frameTable = new short[ frameCount << 1 ];
        for( int i = 0; i < frameTable.length; ++i )
        {
            frameTable[ i ] = in.readShort();
        }
        bodyBoxCount = in.readShort();
        attackBoxCount = in.readShort();
        bodyBoxes = new short[ bodyBoxCount << 2 ];
        attackBoxes = new short[ attackBoxCount << 2 ];
        for( int i = 0; i < bodyBoxes.length; ++i )
        {
            bodyBoxes[ i ] = in.readShort();
        }
        for( int i = 0; i < attackBoxes.length; ++i )
        {
            attackBoxes[ i ] = in.readShort();
        }
        velocityRowCount = in.readShort();
        // Five bytes per velocity row.
        velocityRows = new byte[ velocityRowCount * 5 ];
        in.readFully( velocityRows );
        
    }

    /**
     * Releases every sheet and drops the tables. Drawing and the hit lookups need load to run
     * again afterwards; a second call only clears fields that are already null.
     */
    public final void release()
    {
        if( sheets != null )
        {
            for( int i = 0; i < sheets.length; ++i )
            {
                sheets[ i ].release();
            }
            sheets = null;
        }
        indices = null;
        cellCodes = null;
        cellSizes = null;
        entries = null;
        actionVelocityRows = null;
        actionFrameCounts = null;
        frameTable = null;
        bodyBoxes = null;
        attackBoxes = null;
        velocityRows = null;
        System.gc();
        
    }

    public final boolean hasHit( final int action, final int frame )
    {
        // The hit word is the second short of the frame pair. A word with bit 15 set is negative
        // after widening, so it counts as no hit.
        final int hit = frameTable[ ( actionStarts[ action ] + ( ( frame << 1 ) + 1 ) ) ];
        return ( hit > 0 );
    }

    public final int getHitReaction( final int action, final int frame )
    {
        // The hit word packs four nibbles: 0x3521 gives reaction 1, stop 2, push 5 and damage 3.
        final int hit = frameTable[ ( actionStarts[ action ] + ( ( frame << 1 ) + 1 ) ) ];
        return hit & 0xf;
    }

    public final int getHitStop( final int action, final int frame )
    {
        final int hit = frameTable[ ( actionStarts[ action ] + ( ( frame << 1 ) + 1 ) ) ];
        return ( hit & 0xf0 ) >> 4;
    }

    public final int getHitPush( final int action, final int frame )
    {
        final int hit = frameTable[ ( actionStarts[ action ] + ( ( frame << 1 ) + 1 ) ) ];
        return ( hit & 0xf00 ) >> 8;
    }

    public final int getHitDamage( final int action, final int frame )
    {
        final int hit = frameTable[ ( actionStarts[ action ] + ( ( frame << 1 ) + 1 ) ) ];
        // Masking before the shift keeps the result 0 to 15 even though the short was
        // sign-extended.
        return ( hit & 0xf000 ) >> 12;
    }

}
