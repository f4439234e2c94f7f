/*
 * Drives level 3 (index 2 for GameDriver.play) from fixed start points and checks how its moving
 * objects act on the hero and on enemies, by reading actor and hero fields through reflection.
 * Each test starts its own game, so no state carries between tests, and GameTestBase stops that
 * game afterwards. Positions and speeds are read shifted right by 8, so x >> 8 is in the same
 * whole units as the x that play is given.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 3's objects: logs, wind, the plank, the rising platform, blocks, floors, crushers, the falling block. */
public class BlockTest extends GameTestBase {
    @Test
    public void logsRollOffTheLedgeAndBreakTheSpearmenInTheirWay() throws Exception {
        game = GameDriver.play(2, 600);
        // find(7, 0) is run again on every check because the actor may not be active yet; the null
        // test keeps intOf from failing before it appears.
        assertTrue(game.until(40, () -> game.find(7, 0) != null && GameDriver.intOf(game.find(7, 0), "state") == 1));
        // find(11) returns null once no active actor of class 11 is left in the active list.
        assertTrue(game.until(120, () -> game.find(11) == null));
        assertEquals(50, hero("health"));
    }

    @Test
    public void aRollingLogHurtsTheHero() throws Exception {
        game = GameDriver.play(2, 770);
        // Exactly 45 is one loss of 5 from the starting 50.
        assertTrue(game.until(120, () -> hero("health") == 45));
    }

    @Test
    public void windDriftsTheHeroStandingOrWalking() throws Exception {
        game = GameDriver.play(2, 1090);
        // x is sampled with no key held, so any change over the next three frames comes from the
        // level, not from input.
        int x = hero("x");
        game.frames(3);
        assertTrue(hero("x") < x);
        game.down(GameDriver.RIGHT);
        game.frames(2);
        // -1 << 8 is -256, one whole unit leftwards, even though RIGHT is held.
        assertEquals(-1 << 8, hero("velX"));
        game.up(GameDriver.RIGHT);
    }

    @Test
    public void plankRidesTheHeroWithItsStoneAndThrowsHim() throws Exception {
        game = GameDriver.play(2, 1195);
        // The stone is captured once, so its own y is followed even if another class 21 actor
        // later comes nearer to the hero.
        Object stone = game.find(21);
        int stoneY = GameDriver.intOf(stone, "y");
        game.hold(GameDriver.RIGHT, 4);
        game.tap(GameDriver.UP);
        assertTrue(game.until(10, () -> hero("state") == 22 && hero("actionId") == 42));
        // 40 << 8 is 10240, so the stone must rise more than 40 whole units above where it
        // started.
        assertTrue(game.until(20, () -> GameDriver.intOf(stone, "y") < stoneY - (40 << 8)));
        assertTrue(game.until(40, () -> hero("state") == 12 && hero("actionId") == 45));
        // Past 1244 is at least 49 units right of the 1195 start.
        assertTrue(game.until(60, () -> hero("state") == 0 && hero("x") >> 8 > 1244));
    }

    @Test
    public void platformRisesFromTheBottomAndTurnsIntoGround() throws Exception {
        game = GameDriver.play(2, 1275);
        Object platform = game.find(19);
        // The platform is first checked to be below the 320 line, then waited on until it sits
        // exactly at 320.
        assertTrue(GameDriver.intOf(platform, "y") >> 8 > 320);
        assertTrue(game.until(40, () -> GameDriver.intOf(platform, "y") >> 8 == 320));
        game.hold(GameDriver.RIGHT, 40);
        assertTrue(hero("x") >> 8 > 1392);
        assertEquals(320, hero("y") >> 8);
        assertEquals(50, hero("health"));
    }

    @Test
    public void pushedBlockFallsAndBreaksTheNinjaInItsWay() throws Exception {
        // The third argument puts the hero's record at y 270 instead of the default 300.
        game = GameDriver.play(2, 1436, 270);
        Object block = game.find(24);
        game.down(GameDriver.RIGHT);
        assertTrue(game.until(10, () -> hero("state") == 20));
        // find(24) is re-run on each check, so whichever class 24 actor is nearest at that moment
        // is the one tested.
        assertTrue(game.until(60, () -> GameDriver.intOf(game.find(24), "state") == 2));
        game.up(GameDriver.RIGHT);
        // Either outcome counts: the class 31 actor has left the active list, or its health is 0
        // or less.
        assertTrue(game.until(60, () -> game.find(31) == null || GameDriver.intOf(game.find(31), "health") <= 0));
        game.down(GameDriver.RIGHT);
        // Screen 12 is the one LevelFlowTest reaches once the hero's health has run out.
        assertTrue(game.until(60, () -> game.screen() == 12));
        game.up(GameDriver.RIGHT);
    }

    @Test
    public void heroClimbsOntoTheCrateAndWalksOff() throws Exception {
        game = GameDriver.play(2, 1590);
        game.hold(GameDriver.RIGHT, 4);
        game.tap(GameDriver.UP);
        // A y below 300 shows the hero is higher than the start line while in state 19.
        assertTrue(game.until(40, () -> hero("state") == 19 && hero("y") >> 8 < 300));
        game.down(GameDriver.RIGHT);
        assertTrue(game.until(30, () -> hero("y") >> 8 == 320));
        game.up(GameDriver.RIGHT);
    }

    @Test
    public void touchingTheSpawnerReleasesARollingBlock() throws Exception {
        game = GameDriver.play(2, 1645);
        game.hold(GameDriver.RIGHT, 6);
        // Each find call repeats the search; a positive velX means the released actor moves right.
        assertTrue(game.until(10, () -> game.find(24) != null && GameDriver.intOf(game.find(24), "state") == 1
            && GameDriver.intOf(game.find(24), "velX") > 0));
        assertTrue(game.until(60, () -> game.find(28) == null || GameDriver.intOf(game.find(28), "health") <= 0));
    }

    @Test
    public void floorGivesWayUnderTheHeroAndComesBack() throws Exception {
        game = GameDriver.play(2, 1790);
        Object floor = game.find(26);
        game.hold(GameDriver.RIGHT, 14);
        assertTrue(game.until(30, () -> hero("state") == 6));
        // 368 is 48 units below the 320 that the hero stands at in other tests.
        assertTrue(game.until(30, () -> hero("y") >> 8 == 368));
        // floor keeps the reference taken at the start, so this same actor must return to state 0
        // and action 0.
        assertTrue(game.until(120, () -> GameDriver.intOf(floor, "state") == 0 && GameDriver.intOf(floor, "actionId") == 0));
    }

    @Test
    public void crusherHurtsAndTheLeafFalls() throws Exception {
        game = GameDriver.play(2, 1880);
        Object leaf = game.find(27);
        game.hold(GameDriver.RIGHT, 4);
        // 40 is a loss of 10 from 50.
        assertTrue(game.until(30, () -> hero("health") == 40));
        assertTrue(game.until(40, () -> GameDriver.intOf(leaf, "state") == 1));
    }

    @Test
    public void fallingBlockHurtsLandsAndCanBeClimbed() throws Exception {
        game = GameDriver.play(2, 1915);
        Object block = game.find(30);
        game.hold(GameDriver.RIGHT, 12);
        assertTrue(game.until(30, () -> hero("health") == 45));
        assertTrue(game.until(30, () -> GameDriver.intOf(block, "state") == 2));
        // LEFT is held for one frame, then RIGHT and UP are tapped, each tap adding two frames
        // after its release.
        game.hold(GameDriver.LEFT, 1);
        game.tap(GameDriver.RIGHT);
        game.tap(GameDriver.UP);
        assertTrue(game.until(20, () -> hero("state") == 12 && hero("actionId") == 33));
    }
}
