/*
 * Plays level 5 (index 4) for the flight and the camera, reading World.cameraX alongside the
 * hero's fields. Flight is started with a fire tap and steered by holding UP and RIGHT for counted
 * frames. The camera tests compare cameraX before and after frames pass, and the boss test waits
 * through its actions before firing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 5: the flight over the chasm, the arena's camera zone, the moving camera and the boss. */
public class FlightTest extends GameTestBase {
    @Test
    public void flightTakesOffAndLandsAtTheFarColumn() throws Exception {
        game = GameDriver.play(4, 784);
        game.tap(GameDriver.FIRE);
        // These asserts run right after the tap's two trailing frames, so state 24 and action 54
        // must already hold.
        assertEquals(24, hero("state"));
        assertEquals(54, hero("actionId"));
        assertTrue(game.until(20, () -> hero("actionId") == 52));
        // UP is held twelve frames, then RIGHT is pressed and UP held twelve more; RIGHT stays
        // down until action 55.
        game.hold(GameDriver.UP, 12);
        game.down(GameDriver.RIGHT);
        game.hold(GameDriver.UP, 12);
        assertTrue(game.until(60, () -> hero("actionId") == 55));
        game.up(GameDriver.RIGHT);
        assertTrue(game.until(20, () -> hero("state") == 0));
        assertEquals(320, hero("y") >> 8);
        assertTrue(hero("x") >> 8 > 1024);
        assertEquals(50, hero("health"));
    }

    @Test
    public void hazardHurtsTheFlyingHeroAndThrowsHimBack() throws Exception {
        game = GameDriver.play(4, 784);
        game.tap(GameDriver.FIRE);
        assertTrue(game.until(20, () -> hero("actionId") == 52));
        game.down(GameDriver.RIGHT);
        game.down(GameDriver.UP);
        assertTrue(game.until(40, () -> hero("actionId") == 53));
        game.up(GameDriver.UP);
        game.up(GameDriver.RIGHT);
        // 40 is a loss of 10 from 50, and a negative velX means the hero is thrown leftwards.
        assertEquals(40, hero("health"));
        assertTrue(hero("velX") < 0);
    }

    @Test
    public void arenaHoldsTheCameraUntilItsGuardDies() throws Exception {
        game = GameDriver.play(4, 1250);
        game.hold(GameDriver.RIGHT, 10);
        // After ten frames of walking right, the camera must sit at exactly 1135.
        assertEquals(1135, game.getInt("World", "cameraX"));
        assertTrue(game.fireUntilGone(31, 80));
        // Classes 14 and 17 must both be gone within five frames of the class 31 actor's removal.
        assertTrue(game.until(5, () -> game.find(14) == null && game.find(17) == null));
        game.hold(GameDriver.RIGHT, 20);
        assertTrue(game.getInt("World", "cameraX") > 1135);
    }

    @Test
    public void movingCameraLeavesTheStandingHeroToDie() throws Exception {
        game = GameDriver.play(4, 1420);
        assertNotNull(game.find(18));
        // Thirty frames pass before sampling; over 20 more the camera must advance by more than 20
        // while the hero, with no key held, stays in state 0.
        game.frames(30);
        int cameraX = game.getInt("World", "cameraX");
        game.frames(20);
        assertTrue(game.getInt("World", "cameraX") > cameraX + 20);
        assertEquals(0, hero("state"));
        assertTrue(game.until(150, () -> game.screen() == 12));
    }

    @Test
    public void movingCameraFollowsTheHeroWhoRunsAhead() throws Exception {
        game = GameDriver.play(4, 1620);
        assertNotNull(game.find(18));
        game.hold(GameDriver.RIGHT, 40);
        // The hero's whole-unit x minus cameraX must stay under 240, the device's screen width.
        assertTrue((hero("x") >> 8) - game.getInt("World", "cameraX") < 240);
    }

    @Test
    public void bossThrowsRestsIsHurtAndDies() throws Exception {
        game = GameDriver.play(4, 1768);
        Object boss = game.find(34);
        game.hold(GameDriver.RIGHT, 4);
        // find(34, 6) matches any class 34 actor in action 6, not just the nearest one.
        assertTrue(game.until(60, () -> game.find(34, 6) != null));
        assertTrue(game.until(60, () -> hero("health") == 45));
        assertTrue(game.until(150, () -> GameDriver.intOf(boss, "state") == 4));
        game.hold(GameDriver.RIGHT, 20);
        // 100 presses are allowed here instead of the 80 used elsewhere.
        assertTrue(game.fireUntilGone(34, 100));
        assertTrue(hero("health") > 0);
    }
}
