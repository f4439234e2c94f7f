/*
 * Plays until the hero walks into a scripted scene, tracked through World.currentGroup (zero or
 * more while a scene runs), and closes each dialog line with readLine. Record flags are read
 * straight from World.records at the offsets in recordStart; slot 2 of a record is where
 * DataGen.actor writes the flags. The tests cover the director types 0, 2 and 3 that DataGen gives
 * its levels' scenes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** Scripted scenes and the dialog screen. */
public class SceneTest extends GameTestBase {
    int group() throws Exception {
        return game.getInt("World", "currentGroup");
    }

    /** Waits for the dialog screen on the line, checks that its page is drawn at once, closes it. */
    void readLine(int line) throws Exception {
        assertTrue(game.until(200, () -> game.screen() == 14));
        assertEquals(line, game.getInt("GameCanvas", "dialogIndex"));
        game.frames(2);
        assertFalse((Boolean) game.get("GameCanvas", "dialogDirty"));
        BufferedImage screen = game.display();
        // Alpha is masked off, so only the RGB at (4, 300) is compared with black.
        assertEquals(0, screen.getRGB(4, 300) & 0xffffff);
        game.tap(GameDriver.FIRE);
    }

    /**
     * Level 1's scene starts from x 150. Record 1 is the gift that level1 adds first, and its bit
     * 8 (DRAWN) stays clear until the third line has been read. Between lines the class 21 figure,
     * shown by bit 8 of stateFlags, moves to its next key. Once the group ends, the hero is where
     * the scene found him, the transition is off, the class 13 director is gone and RIGHT moves
     * him again.
     */
    @Test
    public void sceneFramesItsFiguresShowsItsLinesAndEnds() throws Exception {
        game = GameDriver.play(0, 150);
        short[] slots = (short[]) game.get("World", "records");
        short[] base = (short[]) game.get("World", "recordStart");
        assertEquals(0, slots[base[1] + 2] & 8);
        game.down(GameDriver.RIGHT);
        assertTrue(game.until(30, () -> group() >= 0));
        game.up(GameDriver.RIGHT);
        assertEquals(true, game.get("GameCanvas", "showTransition"));
        int x = game.heroInt("x");
        readLine(0);
        Object figure = game.find(21);
        int figureX = GameDriver.intOf(figure, "x");
        assertEquals(8, GameDriver.intOf(figure, "stateFlags") & 8);
        readLine(1);
        assertTrue(GameDriver.intOf(figure, "x") != figureX);
        readLine(2);
        assertEquals(8, slots[base[1] + 2] & 8);
        assertTrue(game.until(60, () -> group() < 0));
        assertEquals(x, game.heroInt("x"));
        assertFalse((Boolean) game.get("GameCanvas", "showTransition"));
        assertNull(game.find(13));
        game.hold(GameDriver.RIGHT, 5);
        assertTrue(game.heroInt("x") > x);
    }

    /**
     * Level 3's type 0 scene is still on screen 6 with no dialog open, and one FIRE ends the group
     * at once and removes the director.
     */
    @Test
    public void aSkippableSceneEndsWithFire() throws Exception {
        game = GameDriver.play(2, 80);
        game.down(GameDriver.RIGHT);
        assertTrue(game.until(30, () -> group() >= 0));
        game.up(GameDriver.RIGHT);
        game.frames(2);
        assertEquals(6, game.screen());
        game.tap(GameDriver.FIRE);
        assertTrue(group() < 0);
        assertNull(game.find(13));
    }

    /**
     * Level 2's type 3 scene ignores FIRE. Its linked statue is record 1, whose bit 2 is set only
     * after the third line, and the scene closes after transitionDir reaches -1.
     */
    @Test
    public void aFixedSceneCannotBeSkippedAndRemovesItsLinkedActor() throws Exception {
        game = GameDriver.play(1, 80);
        short[] slots = (short[]) game.get("World", "records");
        short[] base = (short[]) game.get("World", "recordStart");
        game.down(GameDriver.RIGHT);
        assertTrue(game.until(30, () -> group() >= 0));
        game.up(GameDriver.RIGHT);
        game.tap(GameDriver.FIRE);
        assertTrue(group() >= 0);
        readLine(0);
        readLine(1);
        assertEquals(0, slots[base[1] + 2] & 2);
        readLine(2);
        assertEquals(2, slots[base[1] + 2] & 2);
        assertTrue(game.until(30, () -> game.getInt("GameCanvas", "transitionDir") == -1));
        assertTrue(game.until(30, () -> group() < 0));
    }

    /**
     * Level 5's type 2 scene runs without a transition and leaves LEFT and RIGHT to the hero. Its
     * figure in action 4 walks from 300 toward 60, takes the hero's health to 0, and screen 12
     * follows.
     */
    @Test
    public void aFreeSceneLetsTheHeroMoveAndItsDeadlyFigureKills() throws Exception {
        game = GameDriver.play(4, 60);
        game.down(GameDriver.RIGHT);
        assertTrue(game.until(30, () -> group() >= 0));
        game.up(GameDriver.RIGHT);
        assertFalse((Boolean) game.get("GameCanvas", "showTransition"));
        readLine(0);
        int x = game.heroInt("x");
        game.hold(GameDriver.LEFT, 3);
        assertTrue(game.heroInt("x") < x);
        game.hold(GameDriver.RIGHT, 3);
        assertTrue(game.until(120, () -> game.heroInt("health") == 0));
        assertTrue(game.until(60, () -> game.screen() == 12));
    }

    @Test
    public void speakerAndZoneOpenTheirLinesEachWithItsFirstPageAtOnce() throws Exception {
        game = GameDriver.play(0, 1460);
        short[] slots = (short[]) game.get("World", "records");
        short[] base = (short[]) game.get("World", "recordStart");
        Object speaker = game.find(16);
        // level1 adds the coin right before the speaker, and the test requires the speaker's
        // actorId minus 1 to be the coin's record index.
        int coin = GameDriver.intOf(speaker, "actorId") - 1;
        assertEquals(0, slots[base[coin] + 2] & 8);
        game.down(GameDriver.RIGHT);
        assertTrue(game.until(30, () -> game.screen() == 14));
        game.up(GameDriver.RIGHT);
        assertEquals(4, game.getInt("GameCanvas", "dialogLast"));
        game.frames(1);
        assertEquals(0, game.heroInt("state"));
        assertEquals(0, game.heroInt("stateFlags") & 1);
        readLine(3);
        readLine(4);
        assertTrue(game.until(5, () -> game.screen() == 6));
        assertEquals(8, slots[base[coin] + 2] & 8);
        assertNull(game.find(16));
        game.down(GameDriver.RIGHT);
        readLine(5);
        game.up(GameDriver.RIGHT);
        readLine(6);
        assertTrue(game.until(5, () -> game.screen() == 6));
    }
}
