/*
 * Starts level 4 (index 3 for play) at each anchor mark and taps FIRE there. It then checks the
 * hero's state and the target object that DataGen.level4 links to that mark. Targets are found
 * with find(cls, action) by their starting class and action, before they change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 4's anchor marks: the swing, the grapples on the door, the crate and the pad, the smash; the rope effect. */
public class RopeTest extends GameTestBase {
    /**
     * The pit spans x 736 to 847. The swing (state 18) must carry the hero past 840, UP lets go
     * into state 4, and he lands at y 320 beyond 848.
     */
    @Test
    public void swingCrossesThePitAndLetsGoWithUp() throws Exception {
        game = GameDriver.play(3, 712);
        assertNotNull(game.find(5));
        game.tap(GameDriver.FIRE);
        assertEquals(18, hero("state"));
        assertTrue(game.until(40, () -> hero("actionId") == 25 && hero("x") >> 8 > 840));
        game.tap(GameDriver.UP);
        assertEquals(4, hero("state"));
        assertTrue(game.until(40, () -> hero("state") == 0));
        assertEquals(320, hero("y") >> 8);
        assertTrue(hero("x") >> 8 > 848);
    }

    /**
     * The door and gate are found by their starting actions 4 and 7. The rope action 26 in state
     * 17 must bring both to action 6 and leave the hero standing.
     */
    @Test
    public void grappleOpensTheDoorAndItsGate() throws Exception {
        game = GameDriver.play(3, 904);
        Object door = game.find(8, 4);
        Object gate = game.find(8, 7);
        game.tap(GameDriver.FIRE);
        assertTrue(game.until(5, () -> hero("state") == 17 && hero("actionId") == 26));
        assertTrue(game.until(30, () -> GameDriver.intOf(door, "actionId") == 6));
        assertEquals(6, GameDriver.intOf(gate, "actionId"));
        assertEquals(0, hero("state"));
    }

    /**
     * The crate drops into the two-row hole that level4 opens at columns 69-70 and comes to rest
     * with its base at y 352. The hero then walks over it at y 320 to past 1160.
     */
    @Test
    public void grappleDropsTheCrateIntoThePit() throws Exception {
        game = GameDriver.play(3, 1064);
        Object crate = game.find(24, 3);
        game.tap(GameDriver.FIRE);
        assertTrue(game.until(30, () -> GameDriver.intOf(crate, "y") >> 8 == 352));
        game.hold(GameDriver.RIGHT, 40);
        assertEquals(320, hero("y") >> 8);
        assertTrue(hero("x") >> 8 > 1160);
    }

    /**
     * The grapple turns the pad from action 12 into action 13, and the hero then walks at y 320
     * across the pit of columns 79-82.
     */
    @Test
    public void grappledPlatformBecomesALandingPad() throws Exception {
        game = GameDriver.play(3, 1224);
        Object pad = game.find(6, 12);
        game.tap(GameDriver.FIRE);
        assertTrue(game.until(30, () -> GameDriver.intOf(pad, "actionId") == 13));
        game.hold(GameDriver.RIGHT, 40);
        assertEquals(320, hero("y") >> 8);
        assertTrue(hero("x") >> 8 > 1330);
    }

    /**
     * The same start without FIRE walks into that pit and ends on screen 12.
     */
    @Test
    public void withoutTheGrappleThePitKills() throws Exception {
        game = GameDriver.play(3, 1224);
        game.down(GameDriver.RIGHT);
        assertTrue(game.until(80, () -> game.screen() == 12));
    }

    /**
     * Action 32 is the hero's smash. Both the class 24 rock and the mark itself (class 3, action
     * 4) must be gone before the hero can walk past 1480.
     */
    @Test
    public void smashBreaksTheRockAndItsMark() throws Exception {
        game = GameDriver.play(3, 1416);
        game.tap(GameDriver.FIRE);
        assertEquals(32, hero("actionId"));
        assertTrue(game.until(30, () -> game.find(24) == null && game.find(3, 4) == null));
        game.hold(GameDriver.RIGHT, 30);
        assertTrue(hero("x") >> 8 > 1480);
    }

    /**
     * This runs on level 1 with the random source replaced. FIRE is pressed once per round until a
     * class 12 effect appears, and that effect must vanish within 10 frames.
     */
    @Test
    public void firstComboHitsShowTheRopeEffectUntilItsAnimationEnds() throws Exception {
        game = GameDriver.play(0, 372);
        // the hero picks his combo at random: a source that always draws 0 picks the first one
        game.set("World", "random", new java.util.Random() {
            @Override
            public int nextInt() {
                return 0;
            }
        });
        for (int i = 0; i < 20 && !game.until(2, () -> game.find(12) != null); i++) {
            game.down(GameDriver.FIRE);
            game.frames(1);
            game.up(GameDriver.FIRE);
        }
        assertNotNull(game.find(12));
        assertTrue(game.until(10, () -> game.find(12) == null));
    }
}
