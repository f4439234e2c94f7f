import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Sprite2
{
    private short frameCount;
    public Sprite[] frames;
    private short tileCount;
    private short[] indices;
    private short cellCount;
    private byte[] cellCodes;
    private byte[] cellSizes;
    public short[] cellOffsets;
    private short entryCount;
    private int[] entries;
    private short pointCount;
    public byte[] pointX;
    public byte[] pointY;
    public short[] pointOffsets;
    private short linkCount;
    public short[] links;
    private short rectCountA;
    private short rectCountB;
    private short[] rectsA;
    private short[] rectsB;
    private short paletteCount;
    public byte[] paletteData;
    public static int loadedFrames = -1;
    public int[] frameIndices;

	public Sprite2 ()
    {}

    public final void drawFrame( final Graphics g, final int frame, final int part, final int offX, final int offY, final boolean mirror )
    {
        final int animId = links[ ( pointOffsets[ frame ] + ( part << 1 ) ) ] & 0x3ff;
        for( int part2 = 0; part2 < cellSizes[ animId ]; ++part2 )
        {
            final int seg = cellOffsets[ animId ] + part2;
            int idx = ( entries[ seg ] >> 0x12 ) & 0x3ff;
            int x = ( entries[ seg ] >> 9 ) & 0x1ff;
            int y = entries[ seg ] & 0x1ff;
            int trans = ( entries[ seg ] >> 0x1c ) & 7;
            if( ( x & 0x100 ) != 0 ) x |= 0xffffff00;
            if( ( y & 0x100 ) != 0 ) y |= 0xffffff00;
            // Indices from 700 up refer to the shared tile set.
            Sprite2 tileSet;
            if( idx >= 700 ) {
                tileSet = World.sprites[0];
                idx -= 700;
            } else {
                tileSet = this;
            }
            int idx0 = ( tileSet.indices[ idx ] >> 0xd ) & 7;
            final int idx1 = tileSet.indices[ idx ] & 0x1fff;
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
                    x = x * -1 - tileSet.frames[idx0].frameWidthAt( idx1 );
                } else {
                    x = x * -1 - tileSet.frames[idx0].frameHeightAt( idx1 );
                }
            }
            if( ( ( x + offX + tileSet.frames[ idx0 ].frameWidthAt( idx1 ) ) < 0 ) ||
                ( ( ( x + offX ) - tileSet.frames[ idx0 ].frameWidthAt( idx1 ) ) > ( 240 ) ) ||
                ( ( ( y + offY + tileSet.frames[ idx0 ].frameHeightAt( idx1 ) ) < 0 ) ||
                ( ( ( y + offY ) - tileSet.frames[ idx0 ].frameHeightAt( idx1 ) ) > ( 320 ) ) ) )
            {
                continue;
            }
            g.setClip( 0, 0, 240, 320 );
            tileSet.frames[ idx0 ].draw( g, idx1, x + offX, y + offY, 0x14, trans );
        }
        
    }
    
    private static short[] tmpRect = new short[ 4 ];
    private static short[] tmpRect2 = new short[ 4 ];

    public final short[] getOffsetRect( final int mode, final int frame, final int part )
    {
        final int animId = links[ ( pointOffsets[ frame ] + ( part << 1 ) ) ] & 0x3ff;
        switch( mode )
        {
            case 1:
                {
                    final int pos = ( cellCodes[ ( animId << 1 ) ] & 0xff ) << 2;
                    System.arraycopy( rectsA, pos, tmpRect, 0, 4 );
                    return tmpRect;
                }
            case 2:
                {
                    final int pos = ( cellCodes[ ( ( animId << 1 ) + 1 ) ] & 0xff ) << 2;
                    System.arraycopy( rectsB, pos, tmpRect2, 0, 4 );
                    return tmpRect2;
                }
        }
        return null;
    }

    public final void load( final DataInputStream in ) throws Exception
    {
        frameCount = in.readByte();
        frames = new Sprite[ frameCount ];
        frameIndices = new int [ frameCount ];
        for( int i = 0; i < frameCount; ++i )
        {
            frames[ i ] = Sprite.read( in );
            if( GameCanvas.cacheSprites ) frames[i].cacheAll(true);
            World.frames[++loadedFrames] = frames[i];
            frameIndices[i] = loadedFrames;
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
        pointCount = in.readShort();
        pointX = new byte[ pointCount ];
        in.readFully( pointX );
        pointY = new byte[ pointCount ];
        in.readFully( pointY );
        pointOffsets = new short[ pointCount + 1 ];
        for( int i = 0; i < pointOffsets.length; ++i )
        {
            pointOffsets[ i ] = in.readShort();
        }
        linkCount = in.readShort();
        links = new short[ linkCount << 1 ];
        for( int i = 0; i < links.length; ++i )
        {
            links[ i ] = in.readShort();
        }
        rectCountA = in.readShort();
        rectCountB = in.readShort();
        rectsA = new short[ rectCountA << 2 ];
        rectsB = new short[ rectCountB << 2 ];
        for( int i = 0; i < rectsA.length; ++i )
        {
            rectsA[ i ] = in.readShort();
        }
        for( int i = 0; i < rectsB.length; ++i )
        {
            rectsB[ i ] = in.readShort();
        }
        paletteCount = in.readShort();
        paletteData = new byte[ paletteCount * 5 ];
        in.readFully( paletteData );
        
    }

    public final void release()
    {
        if( frames != null )
        {
            for( int i = 0; i < frames.length; ++i )
            {
                frames[ i ].release();
            }
            frames = null;
        }
        indices = null;
        cellCodes = null;
        cellSizes = null;
        entries = null;
        pointX = null;
        pointY = null;
        links = null;
        rectsA = null;
        rectsB = null;
        paletteData = null;
        System.gc();
        
    }

    public final boolean hasFlag( final int frame, final int part )
    {
        final int flags = links[ ( pointOffsets[ frame ] + ( ( part << 1 ) + 1 ) ) ];
        return ( flags > 0 );
    }

    public final int getNibble0( final int frame, final int part )
    {
        final int flags = links[ ( pointOffsets[ frame ] + ( ( part << 1 ) + 1 ) ) ];
        return flags & 0xf;
    }

    public final int getNibble1( final int frame, final int part )
    {
        final int flags = links[ ( pointOffsets[ frame ] + ( ( part << 1 ) + 1 ) ) ];
        return ( flags & 0xf0 ) >> 4;
    }

    public final int getNibble2( final int frame, final int part )
    {
        final int flags = links[ ( pointOffsets[ frame ] + ( ( part << 1 ) + 1 ) ) ];
        return ( flags & 0xf00 ) >> 8;
    }

    public final int getNibble3( final int frame, final int part )
    {
        final int flags = links[ ( pointOffsets[ frame ] + ( ( part << 1 ) + 1 ) ) ];
        return ( flags & 0xf000 ) >> 12;
    }

}
