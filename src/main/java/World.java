/*
 * Keeps the live level state in static fields and drives each tick. Level objects are stored as
 * records of shorts in records, each starting at recordStart. updateActors spawns an Actor for a
 * record whose bounds meet the view and frees it when they leave, tracking the pairing in
 * recordActor. Actor slots move between a free list and an active list that share nextActive and
 * prevActive. While a group runs, its member actors follow keyframes and stepGroup drives the
 * camera; otherwise updateCamera follows cameraTargetX/Y. saveState and restoreState copy the
 * record array to and from checkpoint buffers.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class World
{
    public static Hero hero;
    public static int levelIndex = 0;
    
    public static Sprite2[] sprites;
    /**
     * Filled in order by Sprite2.load through Sprite2.loadedSheets.
     */
    public static Sprite[] sheets = new Sprite[50];   
    public static byte[] classFlags;   
    public static int actorCount;
    /**
     * Flat store of all record words; word 2 of a record holds its flags and words 10 to 13 its
     * bounds.
     */
    public static short[] records;
    public static short[] recordStart;
    public static byte[] classAnimations;
    public static byte[] classDrawOrder;
    /**
     * Actor slot spawned for each record, or -1 when none is.
     */
    public static short[] recordActor;
    /**
     * Coarse map-cell mask of each record's bounds, built by rectToMask and tested before the
     * exact overlap check.
     */
    public static long[] recordMasks;
    public static int[] nextActive;
    public static int[] prevActive;
    public static int activeHead;
    public static int freeHead;
    /**
     * Next link of the per-frame paint list built in paintActors, indexed by slot.
     */
    public static int[] drawOrder;
    public static int drawCursor;
    public static int slotCount = 36;
    /**
     * Thirty-six Actor objects exist, but the free and active lists only link slots 0 to 31.
     */
    public static Actor[] actors = new Actor[slotCount];
    public static Random random = new Random();
    public static boolean forceRedraw = true;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraX;
    public static int cameraY;
    public static short[] viewRect;
    public static int activeCount;
    public static int currentGroup;
    public static int groupStep;
    public static int groupTicks;
    public static int groupCount;
    public static short[] groupLengths;
    public static byte[] groupSizes;
    public static short[][] groupIds;
    public static byte[][][] groupData;
    public static int pendingGroup;
    public static Actor leader;

    static
    {
		TileMap.createBuffer();
		
		nextActive = new int[ 32 ];
		prevActive = new int[ 32 ];
		drawOrder = new int[ 32 ];
		for ( int i = 0; i < actors.length; ++i ) { actors[i] = new Actor(); }
		// Slot 0 is replaced by the Hero, so hero and actors[0] are the same object.
		hero = (Hero)( actors[0] = new Hero() );
        // Starts the camera target at the screen centre, 120 by 160.
        cameraTargetX = 240 >> 1;
        cameraTargetY = 320 >> 1;
        viewRect = new short[ 4 ];
        
        checkpointRecords = new short[ 4000 ];
        startRecords = new short[ 4000 ];
        savedPos = new short[ 32 ];
        savedStats = new int[ 6 ];
    }

	public World (GameCanvas gc)
    {
    }

    /**
     * Begins a level: clears message and dialog state, rebuilds the slot lists, resets record
     * pairings and masks, spawns the level's starting actor and snaps the camera to the hero
     * before one update pass.
     */
    public static final void reset()
    {
        GameCanvas.showTransition = false;

        World.hero.heldEntity = null;
        GameCanvas.message = null;
        GameCanvas.charCount = 0;
        GameCanvas.toastTicks = 0;
        GameCanvas.toastCount = 0;
        GameCanvas.dialogIndex = -1;
        GameCanvas.dialogLast = -1;
        GameCanvas.shaking = false;
        // The lists must be rebuilt before allocActor below takes a free slot.
        initActorLists();
        for( int i = 0; i < actorCount; ++i )
        {
            World.recordActor[i] = -1;
            // Masks depend on TileMap's map size, so the level map must already be loaded;
            // updateActors reads these masks.
            World.recordMasks[i] = rectToMask( World.readRecordRect( i, Actor.boxA ) );
        }
        allocActor( World.levelIndex, true );
        World.hero.reset();

        setCameraTarget(World.hero.x >> 8, World.hero.y >> 8);
        // An unsmoothed update places the camera on the hero at once instead of easing toward it.
        updateCamera( false );
        if( TileMap.useBuffer ) {
            TileMap.refreshView( World.cameraX, World.cameraY, true );
        }

        updateActors();
        System.gc();
    }

    public static final void unloadLevel( boolean all )
    {
        records = null;
        recordStart = null;
        recordActor = null;
        recordMasks = null;
        TileMap.unload();
        // With all set, every animation set up to animCount is released; otherwise only the ones
        // the previous level used and the current one does not.
        if( all )
        {
            for( int i = 0; i < GameCanvas.animCount; ++i )
            {
                if( sprites[i] != null ) {
                    sprites[i].release();
                }
            }
        }
        else if( GameCanvas.levelMasks != null )
        {
            releaseAnimations( GameCanvas.level, GameCanvas.previousLevel );
        }
        
        groupLengths = null;
        groupSizes = null;
        groupIds = null;
        groupData = null;
        currentGroup = -1;
        groupStep = -1;
        pendingGroup = -1;
        
        GameCanvas.message = null;
        GameCanvas.charCount = 0;
        GameCanvas.shaking = false;
        GameCanvas.showTransition = false;
        World.hero.heldEntity = null;
        
        Actor.shadow = null;
        // The next Sprite2.load starts filling World.sheets from slot 0 again.
        Sprite2.loadedSheets = -1;
        System.gc();
    }

    public static final void releaseAnimations( int level, int previousLevel )
    {
        // Each level mask has one bit per animation. remaining equals previous & ~current:
        // previous 0b1011 and current 0b0110 give 0b1001, releasing sets 0 and 3. A previous level
        // of -1 releases nothing.
        long changed = ( previousLevel == -1 ? 0L : GameCanvas.levelMasks[previousLevel] ) ^ GameCanvas.levelMasks[level];
        long remaining = changed & ( previousLevel == -1 ? 0L : GameCanvas.levelMasks[previousLevel] );
        for( int i = 0; i < GameCanvas.animCount && remaining != 0L; ++i )
        {
            if( ( remaining & 1L << i ) != 0L )
            {
                World.sprites[i].release();
                remaining &= ~( 1L << i );
            }
        }

    }

    /**
     * Runs one tick. Records are scanned from last to first to spawn actors that came into view
     * and free those that left it; then every active actor is updated and the camera is moved by
     * the running group or by the smooth follow.
     */
    public static final void updateActors()
    {
        long mask = rectToMask( viewRect );
        for( int index = actorCount - 1; index >= 0; --index )
        {
            final int rawFlags = World.records[ ( World.recordStart[ index ] + 2 ) ];
            // Flag bit 4 keeps a record active everywhere; otherwise the cheap mask test must pass
            // before the exact rectangle test runs.
            final boolean visible = ( ( rawFlags & 4 ) == 4 ) || ( ( ( mask & World.recordMasks[ index ] ) != 0L ) && rectsOverlap( viewRect, readRecordRect( index, Actor.boxA ) ) );
            final int targetId = World.recordActor[ index ];
            if( visible )
            {
                if( targetId < 0 )
                {
                    Actor spawned = allocActor( index, false );
                    if( spawned != null )
                    {
                        spawned.reset();
                    }
                }
            }
            else
            {
                Actor actor;
                // freeActor returns null when the actor refuses to deactivate, and then it stays
                // paired with its record.
                if( ( targetId >= 0 ) && ( ( actor = freeActor( targetId ) ) != null ) )
                {
                    actor.clearTargets();
                }
                // When flag bits 0x10 and 0x2 are both set, leaving the view clears bit 2 in the
                // record, word offset 2 with the 0x4000 marker.
                if( ( rawFlags & 0x12 ) == 0x12 )
                {
                    setRecordValue( index, (short) 0x4002, ( rawFlags & ~2 ) );
                }
            }
        }

        final boolean capturing = ( World.groupStep >= 0 ) && ( World.currentGroup >= 0 );
        int slot = World.activeHead;
        while( slot >= 0 )
        {
            // The next slot is saved first: if this actor is freed during its update, freeActor
            // rewrites nextActive[slot] to point into the free list, and the saved value keeps the
            // walk on the active list.
            World.drawCursor = World.nextActive[ slot ];
            final Actor actor = actors[ slot ];
            actor.advanceAnimation();
            // Only during a running group step do actors with a keyframe index follow keyframes
            // instead of their own update.
            if( capturing && ( actor.keyframeIndex >= 0 ) )
            {
                actor.updateKeyframes();
            }
            else
            {
                actor.update();
            }
            slot = World.drawCursor;
        }
        if( World.currentGroup >= 0 )
        {
            stepGroup();
        }
        else
        {
            updateCamera( true );
        }
        // forceRedraw is cleared after one use, so a forced full refresh lasts one tick.
        TileMap.refreshView( World.cameraX, World.cameraY, World.forceRedraw );
        World.forceRedraw = false;
        
    }

    public final void paintWorld( final Graphics canvas )
    {
        // The map goes to GameCanvas.graphics while actors go to the given canvas.
        TileMap.render( GameCanvas.graphics, World.cameraX, World.cameraY );
        paintActors( canvas );
    }

    /**
     * Builds a list of the drawable active actors sorted by ascending drawPriority, then renders
     * them in that order so higher priorities paint on top.
     */
    public final void paintActors( final Graphics canvas )
    {
        int head = -1;
        int index = World.activeHead;
        while( index >= 0 )
        {
            final int pri = actors[ index ].drawPriority;
            // Actors with a negative priority or without one of the 0x80000008 flag bits are left
            // out of this frame.
            if( ( pri >= 0 ) && actors[ index ].hasFlag( 0x80000008 ) )
            {
                int node = head;
                int previous = -1;
                // The scan stops at the first equal or higher priority, so among equal priorities
                // the actor met later in the active list draws earlier.
                while( ( node >= 0 ) && ( actors[ node ].drawPriority < pri ) )
                {
                    previous = node;
                    node = World.drawOrder[ node ];
                }
                if( previous < 0 )
                {
                    head = index;
                }
                else
                {
                    World.drawOrder[ previous ] = index;
                }
                World.drawOrder[ index ] = node;
            }
            index = World.nextActive[ index ];
        }
        World.drawCursor = head;
        while( World.drawCursor >= 0 )
        {
            actors[ World.drawCursor ].render( canvas );
            World.drawCursor = World.drawOrder[ World.drawCursor ];
        }

    }

    /**
     * Moves the camera toward the view whose centre is the target, clamped to the map, and
     * refreshes viewRect; nothing moves while Hero.cameraLocked is set.
     */
    public static final void updateCamera( final boolean smooth )
    {
        if( Hero.cameraLocked )
        {
            return;
        }
        // Converts the target centre to a top-left corner and clamps it between 0 and one pixel
        // short of the map size minus the screen size.
        int snapX = cameraTargetX - ( 240 >> 1 );
        if( snapX < 0 )
        {
            snapX = 0;
        }
        if( snapX >= ( TileMap.mapPixelWidth - ( 240 ) ) )
        {
            snapX = ( TileMap.mapPixelWidth - ( 240 ) ) - 1;
        }
        int snapY = cameraTargetY - ( 320 >> 1 );
        if( snapY < 0 )
        {
            snapY = 0;
        }
        if( snapY >= ( TileMap.mapPixelHeight - ( 320 ) ) )
        {
            snapY = ( TileMap.mapPixelHeight - ( 320 ) ) - 1;
        }
        if( smooth )
        {
            int dx = snapX - cameraX;
            int dy = snapY - cameraY;
            final int ax = ( dx >= 0 ) ? dx : -dx;
            final int ay = ( dy >= 0 ) ? dy : -dy;
            // Limits the larger axis to 40 and scales the other by their 8.8 fixed-point ratio,
            // then moves half of it. For dx 100 and dy 50 the ratio is 128, the step becomes 40 by
            // 20, and the camera moves 20 by 10. Equal axes are not limited.
            if( ax > ay )
            {
                if( ax > 40 )
                {
                    final int ratio = ( dy << 8 ) / dx;
                    dx = ( dx > 0 ) ? 40 : -40;
                    dy = ( dx * ratio ) >> 8;
                }
            }
            else if( ( ax < ay ) && ( ay > 40 ) )
            {
                final int ratio = ( dx << 8 ) / dy;
                dy = ( dy > 0 ) ? 40 : -40;
                dx = ( dy * ratio ) >> 8;
            }
            cameraX += ( dx / 2 );
            cameraY += ( dy / 2 );
        }
        else
        {
            cameraX = snapX;
            cameraY = snapY;
            // After a snap the target is reset to the centre of the clamped view, 120 and 160
            // pixels in.
            cameraTargetX = snapX + 0x78;
            cameraTargetY = snapY + 0xa0;
        }
        World.viewRect[0] = (short) cameraX;
        World.viewRect[1] = (short) cameraY;
        World.viewRect[2] = (short) ( cameraX + ( 240 ) );
        World.viewRect[3] = (short) ( cameraY + ( 320 ) );
        
    }

    public static final void setCameraTarget( final int px, final int py )
    {
        cameraTargetX = px;
        cameraTargetY = py;
    }

    /**
     * Writes one word of a record. The offset must carry the 0x4000 marker or the call does
     * nothing; its low byte is the word index, so 0x4002 writes the flags word.
     */
    public static final void setRecordValue( final int slot, final short offset, final int value )
    {
        if( ( offset & 0x4000 ) != 0x4000 )
        {
            return;
        }
        World.records[ ( offset & 0xff ) + World.recordStart[ slot ] ] = (short) value;
    }

    /**
     * Marks every slot free: slots 0 to 31 are chained in order as the free list with slot 0 at
     * its head, and the active list is empty. Actor objects themselves are not touched.
     */
    private static void initActorLists()
    {
        activeCount = 0;
        for( int index = 0; index < 32; ++index )
        {
            World.nextActive[ index ] = index + 1;
            World.prevActive[ index ] = index - 1;
        }
        World.prevActive[ 0 ] = -1;
        World.nextActive[ 31 ] = -1;
        World.activeHead = -1;
        World.freeHead = 0;
    }

    /**
     * Takes the free-list head, lets that actor load itself from the record, and on success pushes
     * the slot onto the front of the active list. It returns null when no slot is free or loading
     * fails, and the slot then stays free. A negative slotIndex skips the record pairing.
     */
    public static final Actor allocActor( final int slotIndex, final boolean search )
    {
        final int index = World.freeHead;
        if( index < 0 )
        {
            return null;
        }
        if( !actors[ index ].loadFromWorld( index, slotIndex, search ) )
        {
            return null;
        }
        if( slotIndex >= 0 )
        {
            World.recordActor[ slotIndex ] = (short) index;
        }
        // The head of either list always has prevActive -1: it is set here for the new free head,
        // and this slot already had -1 as the old free head.
        World.freeHead = World.nextActive[ index ];
        if( World.freeHead >= 0 )
        {
            World.prevActive[ World.freeHead ] = -1;
        }
        World.nextActive[ index ] = World.activeHead;
        if( World.activeHead >= 0 )
        {
            World.prevActive[ World.activeHead ] = index;
        }
        World.activeHead = index;
        ++activeCount;
        return actors[ index ];
    }

    /**
     * Unlinks an actor from the active list and pushes its slot onto the free list, clearing its
     * record pairing. Nothing changes and null is returned when deactivate refuses.
     */
    public static final Actor freeActor( final int index )
    {
        final int id = actors[ index ].actorId;
        if( !actors[ index ].deactivate() )
        {
            return null;
        }
        if( id >= 0 )
        {
            World.recordActor[ id ] = -1;
        }
        if( World.prevActive[ index ] >= 0 )
        {
            World.nextActive[ World.prevActive[ index ] ] = World.nextActive[ index ];
        }
        else
        {
            World.activeHead = World.nextActive[ index ];
        }
        if( World.nextActive[ index ] >= 0 )
        {
            World.prevActive[ World.nextActive[ index ] ] = World.prevActive[ index ];
        }
        World.prevActive[ index ] = -1;
        World.nextActive[ index ] = World.freeHead;
        if( World.freeHead >= 0 )
        {
            World.prevActive[ World.freeHead ] = index;
        }
        World.freeHead = index;
        --activeCount;
        if( DebugConfig.enabled )
        {
            DebugConfig.log( new StringBuffer().append( " -- _active_actors_count " ).append( activeCount ).toString() );
        }
        return actors[ index ];
    }

    /**
     * Returns the actor for a record, spawning and resetting one on demand; null when no slot is
     * free or loading fails.
     */
    public static final Actor getActor( final int slotIndex )
    {
        if( World.recordActor[ slotIndex ] < 0 )
        {
            final Actor spawned = allocActor( slotIndex, true );
            if( spawned == null )
            {
                return null;
            }
            spawned.reset();
        }
        return actors[ World.recordActor[ slotIndex ] ];
    }

    /**
     * Copies record words 10 to 13 into the caller's array as left, top, right, bottom.
     */
    public static final short[] readRecordRect( final int slot, final short[] rect )
    {
        System.arraycopy( World.records, World.recordStart[ slot ] + 10, rect, 0, 4 );
        return rect;
    }

    // One bit per 256-pixel map cell covered by the rectangle.
    public static final long rectToMask( final short[] bounds )
    {
        // Bit index is row times columns plus column. For a 1024 by 768 map (4 by 3 cells) the
        // rectangle 300,100 to 600,400 sets bits 1, 2, 5 and 6, giving 0x66. Indexes must stay
        // below 64 because Java uses only the low six bits of a long shift count.
        long mask = 0L;
        final int maxTx = ( TileMap.mapPixelWidth - 1 ) >> 8;
        final int maxTy = ( TileMap.mapPixelHeight - 1 ) >> 8;
        int right = bounds[ 2 ] >> 8;
        if( right > maxTx )
        {
            right = maxTx;
        }
        int bottom = bounds[ 3 ] >> 8;
        if( bottom > maxTy )
        {
            bottom = maxTy;
        }
        int top = bounds[ 1 ] >> 8;
        if( top < 0 )
        {
            top = 0;
        }
        int left = bounds[ 0 ] >> 8;
        if( left < 0 )
        {
            left = 0;
        }
        final int rowStride = maxTx + 1;
        long row = 1L << ( top * rowStride );
        while( top <= bottom )
        {
            for( int col = left; col <= right; ++col )
            {
                mask |= ( row << col );
            }
            row <<= rowStride;
            ++top;
        }
        return mask;
    }

    /**
     * Octagonal distance estimate: the sum of the axes minus five eighths of the smaller one. For
     * 30 by 40 it gives 70 - 15 - 7 + 3 = 51, against a true 50.
     */
    public static final int approxDistance( final int dx, final int dy )
    {
        final int ax = ( dx >= 0 ) ? dx : -dx;
        final int ay = ( dy >= 0 ) ? dy : -dy;
        final int diagonal = ( ax > ay ) ? ay : ax;
        return ( ( ax + ay ) - ( diagonal >> 1 ) - ( diagonal >> 2 ) + ( diagonal >> 3 ) );
    }

    public static final boolean rectsOverlap( final short[] r1, final short[] r2 )
    {
        // A rectangle of zero width never overlaps anything, and the strict comparisons mean
        // rectangles that only touch at an edge do not overlap.
        if( ( ( r1[ 0 ] != r1[ 2 ] ) && ( r2[ 0 ] != r2[ 2 ] ) ) && ( r1[ 0 ] < r2[ 2 ] ) && ( r1[ 2 ] > r2[ 0 ] ) )
        {
            return ( ( r1[ 1 ] < r2[ 3 ] ) && ( r1[ 3 ] > r2[ 1 ] ) );
        }
        return false;
    }

    public static final void moveRect( final short[] bounds, final int dx, final int dy )
    {
        bounds[ 0 ] += dx;
        bounds[ 2 ] += dx;
        bounds[ 1 ] += dy;
        bounds[ 3 ] += dy;
    }

    public static final boolean clearPath( int x, int y, final int toX, final int toY )
    {
        int steps;
        // Samples twice per whole tile along the longer axis, with at least one sample, stepping
        // in 8.8 fixed point. From 0,0 to 64,0 with 16-pixel tiles that is 8 samples 8 pixels
        // apart.
        final int wholeSteps = Math.max( Math.abs( ( toX - x ) / TileMap.tileWidth ), Math.abs( ( toY - y ) / TileMap.tileHeight ) );
        if( ( steps = ( wholeSteps << 1 ) ) < 1 )
        {
            steps = 1;
        }
        final int stepX = ( ( toX - x ) << 8 ) / steps;
        final int stepY = ( ( toY - y ) << 8 ) / steps;
        x <<= 8;
        y <<= 8;
        for( int i = 0; i < steps; ++i )
        {
            x += stepX;
            y += stepY;
            final int tx = ( x >> 8 ) / TileMap.tileWidth;
            final int ty = ( y >> 8 ) / TileMap.tileHeight;
            // The start point is never tested and the end point is; any sample on tile value 1
            // blocks the path.
            if( TileMap.tileAt( tx, ty ) == 1 )
            {
                return false;
            }
        }
        return true;
    }

    public static final void unionRect( final short[] dst, final short[] src )
    {
        dst[ 0 ] = ( dst[ 0 ] < src[ 0 ] ) ? dst[ 0 ] : src[ 0 ];
        dst[ 1 ] = ( dst[ 1 ] < src[ 1 ] ) ? dst[ 1 ] : src[ 1 ];
        dst[ 2 ] = ( dst[ 2 ] > src[ 2 ] ) ? dst[ 2 ] : src[ 2 ];
        dst[ 3 ] = ( dst[ 3 ] > src[ 3 ] ) ? dst[ 3 ] : src[ 3 ];
    }

    public static final int randomRange( final int lo, final int hi )
    {
        // The result is inclusive of both ends, so hi must be at least lo.
        return ( Math.abs( random.nextInt() ) % ( hi - lo + 1 ) ) + lo;
    }

    public static final boolean rectContains( final short[] r, final int px, final int py )
    {
        // Edges count as inside, unlike the strict test in rectsOverlap.
        if( ( ( r[ 0 ] <= px ) && ( r[ 2 ] >= px ) ) && ( r[ 1 ] <= py ) )
        {
            return ( r[ 3 ] >= py );
        }
        return false;
    }

    public final void paintHud( final Graphics g )
    {
        final int val = hero.health;
        if( GameCanvas.sprites[1] != null )
        {
            GameCanvas.sprites[1].drawFrame( g, 0, 0, 0x78, 0xa0, false );
            g.setClip( 0x23, 0x11, 0x24, 7 );
            g.setColor( 0xff00 );
            // A full bar is 36 pixels at 50 health, so 25 health draws 18 pixels; the clip keeps
            // higher values inside the 36-pixel area.
            g.fillRect( 0x23, 0x11, ( val * 0x24 ) / 50, 7 );
            g.setClip( 0, 0, 240, 320 );
        }
    }

    /**
     * Per group the stream holds a length short and a member count byte; each member holds an id
     * short, a length byte and that many eight-byte blocks.
     */
    public static final void loadGroups( final DataInputStream in ) throws IOException
    {
        groupCount = in.readByte();
        groupLengths = new short[ groupCount ];
        groupSizes = new byte[ groupCount ];
        groupIds = new short[ groupCount ][];
        groupData = new byte[ groupCount ][][];
        for( int i = 0; i < groupCount; ++i )
        {
            groupLengths[ i ] = in.readShort();
            final byte count = in.readByte();
            groupSizes[ i ] = count;
            groupIds[ i ] = new short[ count ];
            groupData[ i ] = new byte[ count ][];
            for( int j = 0; j < count; ++j )
            {
                groupIds[ i ][ j ] = in.readShort();
                final byte dataLen = in.readByte();
                groupData[ i ][ j ] = new byte[ dataLen * 8 ];
                in.readFully( groupData[ i ][ j ] );
            }
        }
        
    }

    /**
     * Returns the first group listing the id, or -1.
     */
    public static final int findGroup( final int id )
    {
        for( int group = 0; group < groupCount; ++group )
        {
            for( int i = 0; i < groupSizes[ group ]; ++i )
            {
                if( groupIds[ group ][ i ] == id )
                {
                    return group;
                }
            }
        }
        return -1;
    }

    /**
     * Begins the current group: clears keyframeIndex on every active actor, then spawns each
     * member record through getActor and gives it its member index. World.leader must be set
     * before this runs.
     */
    public static final void startGroup()
    {
        int slot = World.activeHead;
        while( slot >= 0 )
        {
            actors[ slot ].keyframeIndex = -1;
            slot = World.nextActive[ slot ];
        }
        groupStep = 0;
        World.groupTicks = 0;
        for( int i = 0; i < World.groupSizes[ World.currentGroup ]; ++i )
        {
            final Actor actor = getActor( World.groupIds[ World.currentGroup ][ i ] );
            if( actor == null )
            {
                continue;
            }
            actor.keyframeIndex = i;
            actor.keyIndex = 0;
            actor.updateKeyframes();
        }
        GameCanvas.message = null;
        if( ( ( World.leader.getWorldValue( 0x400e ) == 0 ) || ( World.leader.getWorldValue( 0x400e ) == 3 ) ) )
        {
            GameCanvas.showTransition = true;
        }
        
    }

    /**
     * Ends the running group, kills the actor paired with the pendingGroup record and returns the
     * hero to normal play if it took part. pendingGroup must be a valid record index when this
     * runs.
     */
    public static final void endGroup()
    {
        World.currentGroup = -1;
        World.groupStep = -1;
        final int slot = World.recordActor[ World.pendingGroup ];
        if( slot >= 0 )
        {
            actors[ slot ].kill( false );
        }
        World.pendingGroup = -1;
        World.leader = null;
        GameCanvas.showTransition = false;
        GameCanvas.message = null;
        if( World.hero.keyframeIndex >= 0 )
        {
            final int action = World.hero.actionId;
            if( action == 0 )
            {
                World.hero.snapToGround();
                World.hero.setState( 0 );
            }
            // Keeps only the hero's flag bits in 0x300000ff before setting 0x42000000.
            World.hero.stateFlags &= 0x300000ff;
            World.hero.setFlags( 0x42000000 );
        }
        
    }

    /**
     * Ticks the world until the group finishes, which happens once stepGroup reaches the group's
     * length.
     */
    public static final void runGroupToEnd()
    {
        while( ( World.currentGroup >= 0 ) && ( World.groupStep >= 0 ) )
        {
            updateActors();
        }
        
    }

    public static final void advanceIfReady( final boolean manual )
    {
        if( ( World.leader != null ) && ( World.leader.getWorldValue( 0x400e ) == 0 ) )
        {
            // The group can be skipped only when the leader's value at 0x400e is 0 and key 0x5000
            // is pressed.
            if( manual && KeyInput.isPressed( 0x5000 ) )
            {
                runGroupToEnd();
            }
        }
        
    }

    public static final void advanceScene()
    {
        GameCanvas.dialogIndex = GameCanvas.dialogStep;
        // dialogIndex and dialogLast both take the current step before it advances by one.
        GameCanvas.dialogLast = GameCanvas.dialogStep++;
        GameCanvas.messageReady = true;
    }

    /**
     * A first call with groupStep -1 starts the group; each later call advances one step and three
     * ticks, ends the group at its length, and otherwise moves the camera.
     */
    public static final void stepGroup()
    {
        if( World.groupStep < 0 )
        {
            startGroup();
            return;
        }
        World.groupTicks += 3;
        ++World.groupStep;
        if( World.groupStep >= World.groupLengths[ World.currentGroup ] )
        {
            endGroup();
            return;
        }
        // With leader value 2 the camera keeps easing toward its existing target instead of
        // following the leader.
        if( World.leader.getWorldValue( 0x400e ) == 2 )
        {
            updateCamera( true );
            return;
        }
        // Leader positions are stored shifted left by 8, so shifting back gives pixels.
        World.cameraTargetX = World.leader.x >> 8;
        World.cameraTargetY = World.leader.y >> 8;
        // Smooth following only at keyframe index 0; otherwise the camera snaps to the leader.
        if( World.leader.keyIndex == 0 )
        {
            updateCamera( true );
        }
        else
        {
            updateCamera( false );
        }
        
    }

    /**
     * Both buffers hold 4000 words, so a level's record array must not be longer.
     */
    public static short[] checkpointRecords;
    public static short[] startRecords;
    public static short[] savedPos;
    public static int[] savedStats;

    /**
     * Stores position stats 0 and 3 as shorts, writes each active actor's kept flag bits back to
     * its record, then copies all records to the checkpoint buffer.
     */
    public static final void saveState()
    {
        World.savedPos[ 0 ] = (short) World.savedStats[ 0 ];
        World.savedPos[ 1 ] = (short) World.savedStats[ 3 ];
        int slot = World.activeHead;
        while( slot >= 0 )
        {
            actors[ slot ].clearFlags( 0x80000002 );
            actors[ slot ].setWorldValue( (short) 2, actors[ slot ].stateFlags & 0x300000ff );
            slot = World.nextActive[ slot ];
        }
        System.arraycopy( World.records, 0, World.checkpointRecords, 0, World.records.length );
        
    }

    public static final void restoreState( final int mode )
    {
        // Every slot becomes free, so the rest of this method and any saveState it calls see an
        // empty active list.
        initActorLists();
        if( mode == 0 )
        {
            System.arraycopy( World.checkpointRecords, 0, World.records, 0, World.records.length );
            World.savedStats[ 0 ] = World.savedPos[ 0 ];
            World.savedStats[ 3 ] = World.savedPos[ 1 ];
            return;
        }
        // Any mode other than 0 restarts from startRecords, clears the play timer and stats, then
        // makes that state the new checkpoint; with the active list empty, saveState only stores
        // zeroed positions and copies the records.
        System.arraycopy( World.startRecords, 0, World.records, 0, World.records.length );
        GameCanvas.playedMillis = System.currentTimeMillis();
        for( int i = 0; i < World.savedStats.length; ++i )
        {
            World.savedStats[ i ] = 0;
        }
        saveState();
        
    }
}
