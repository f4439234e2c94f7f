/*
 * Starts level 2 (index 1 for play) at chosen x positions and follows the state and actionId
 * numbers of the hero and of the objects that DataGen.level2 places. Objects are looked up by
 * class with find, and a reference taken once keeps reading the same live actor over later frames.
 * When a test needs a second start, it stops the first game before calling play again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 2's objects: springboards and the platforms of classes 6, 22 and 23 by subtype. */
public class PlatformTest extends GameTestBase {
    /**
     * The class 1 board sits at x 803. Landing on it puts the hero in state 12 with action 40 and
     * the board in its pressed action 3. Action 36 then throws him upward (velY below zero) onto
     * raised ground whose top is y 208, and the board returns to action 2. The class 2 board at
     * 920 throws with action 35, and LEFT still steers during that throw at -3 pixels per frame.
     */
    @Test
    public void springboardsThrowTheHeroAndBounceBack() throws Exception {
        game = GameDriver.play(1, 770);
        Object board = game.find(1);
        game.down(GameDriver.RIGHT);
        assertTrue(game.until(20, () -> hero("state") == 12 && hero("actionId") == 40));
        game.up(GameDriver.RIGHT);
        assertEquals(3, GameDriver.intOf(board, "actionId"));
        assertTrue(game.until(10, () -> hero("actionId") == 36 && hero("velY") < 0));
        assertTrue(game.until(20, () -> GameDriver.intOf(board, "actionId") == 2));
        assertTrue(game.until(40, () -> hero("state") == 0 && hero("y") >> 8 == 208));
        game.stop();

        game = GameDriver.play(1, 890);
        game.down(GameDriver.RIGHT);
        assertTrue(game.until(20, () -> hero("actionId") == 35));
        game.up(GameDriver.RIGHT);
        game.down(GameDriver.LEFT);
        assertTrue(game.until(5, () -> hero("velX") == -3 << 8));
        game.up(GameDriver.LEFT);
    }

    /**
     * The class 4 board at 1016 throws with action 35. The hero must land at x 1040 or beyond and
     * still be standing ten frames later.
     */
    @Test
    public void forwardBoardThrowsTheHeroClearOfItself() throws Exception {
        game = GameDriver.play(1, 980);
        game.down(GameDriver.RIGHT);
        assertTrue(game.until(20, () -> hero("actionId") == 35));
        game.up(GameDriver.RIGHT);
        assertTrue(game.until(40, () -> hero("state") == 0));
        game.frames(10);
        assertEquals(0, hero("state"));
        assertTrue(hero("x") >> 8 >= 1040);
    }

    /**
     * The barrier at 1080 spans x 1070 to 1090. The hero is 8 pixels wide on each side, so he
     * stops at 1070 - 8 = 1062 until fireUntilGone removes the class 6 actor.
     */
    @Test
    public void breakableBlocksTheWayUntilItIsHit() throws Exception {
        game = GameDriver.play(1, 1050);
        game.hold(GameDriver.RIGHT, 10);
        assertEquals(1062, hero("x") >> 8);
        assertTrue(game.fireUntilGone(6, 20));
        game.hold(GameDriver.RIGHT, 10);
        assertTrue(hero("x") >> 8 > 1080);
    }

    /**
     * The class 22 pillar at 1144 is looked up only once it exists. Its left edge at 1134 must be
     * left of the view's right edge (cameraX + 240) before it turns to action 8.
     */
    @Test
    public void pillarCollapsesOnceItIsOnScreen() throws Exception {
        game = GameDriver.play(1, 950);
        game.down(GameDriver.RIGHT);
        assertTrue(game.until(40, () -> game.find(22) != null));
        Object pillar = game.find(22);
        assertTrue(1144 - 10 < game.getInt("World", "cameraX") + 240);
        game.up(GameDriver.RIGHT);
        assertTrue(game.until(20, () -> GameDriver.intOf(pillar, "actionId") == 8));
    }

    /**
     * Walking into the class 23 spikes at 1192 costs 10 health (50 to 40). Kept on them, the hero
     * dies and screen 12 appears.
     */
    @Test
    public void spikesHurtUntilTheHeroDiesAndTheContinueQuestionShows() throws Exception {
        game = GameDriver.play(1, 1160);
        game.down(GameDriver.RIGHT);
        assertTrue(game.until(20, () -> hero("health") == 40));
        game.up(GameDriver.RIGHT);
        assertTrue(game.until(100, () -> game.screen() == 12));
    }

    /**
     * UP from 1160 carries the hero over the spikes to land past 1200 with all 50 health.
     */
    @Test
    public void aJumpFromInFrontClearsTheSpikes() throws Exception {
        game = GameDriver.play(1, 1160);
        game.tap(GameDriver.UP);
        assertTrue(game.until(30, () -> hero("state") == 0 && hero("x") >> 8 > 1200));
        game.frames(10);
        assertEquals(50, hero("health"));
    }

    /**
     * The class 22 platform at 1272 carries the hero (state 19) over the pit to 1272 + 96 = 1368.
     * The '3' jump lands him on the ground past the pit at y 320, and the platform then returns to
     * 1272.
     */
    @Test
    public void movingPlatformCarriesTheHeroAndGoesBack() throws Exception {
        game = GameDriver.play(1, 1220);
        game.hold(GameDriver.RIGHT, 12);
        assertTrue(game.until(10, () -> hero("state") == 19));
        Object platform = game.find(22);
        assertTrue(game.until(120, () -> GameDriver.intOf(platform, "x") >> 8 == 1368));
        assertEquals(19, hero("state"));
        game.tap('3');
        assertTrue(game.until(40, () -> hero("state") == 0 && hero("y") >> 8 == 320 && hero("x") >> 8 > 1392));
        assertTrue(game.until(120, () -> GameDriver.intOf(platform, "x") >> 8 == 1272));
    }

    /**
     * From 1395 a jump toward the raised ground at column 89 is caught by the class 23 lip at
     * (1424, 224). Action 33 holds, action 34 climbs, and the hero ends standing at y 224.
     */
    @Test
    public void ledgeCatchesTheJumpingHeroWhoClimbsUp() throws Exception {
        game = GameDriver.play(1, 1395);
        game.hold(GameDriver.RIGHT, 8);
        game.tap(GameDriver.UP);
        assertTrue(game.until(20, () -> hero("state") == 12 && hero("actionId") == 33));
        assertTrue(game.until(20, () -> hero("actionId") == 34));
        assertTrue(game.until(30, () -> hero("state") == 0 && hero("y") >> 8 == 224));
    }

    /**
     * The three-argument play starts the hero at (1440, 200), next to the class 6 crate at 1480.
     * Pushing (state 20, action 41) moves the crate off the raised ground's edge into its falling
     * state 2, and it comes to rest with its base at y 320.
     */
    @Test
    public void pushBlockFallsOffTheEdgeAndLands() throws Exception {
        game = GameDriver.play(1, 1440, 200);
        Object block = game.find(6);
        game.down(GameDriver.RIGHT);
        assertTrue(game.until(10, () -> hero("state") == 20 && hero("actionId") == 41));
        assertTrue(game.until(60, () -> GameDriver.intOf(block, "state") == 2));
        game.up(GameDriver.RIGHT);
        assertTrue(game.until(30, () -> GameDriver.intOf(block, "state") == 0));
        assertEquals(320, GameDriver.intOf(block, "y") >> 8);
    }
}
