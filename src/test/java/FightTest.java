/*
 * Plays single enemies from start points near them, waits for the hero to lose health, then fires
 * until the enemy leaves the active list. The shared helpers also check that the hero survives and
 * that a class 3 actor then sits at y 300. The hard-mode test sets the flag on a fresh driver
 * before the level starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each enemy kind: it hurts the hero, twice as much on hard, and it dies. */
public class FightTest extends GameTestBase {
    /** Waits for the enemy's blow, then fights it with fire until it dies and drops a pickup. */
    void fightAndKill(int level, int x, int classId) throws Exception {
        game = GameDriver.play(level, x);
        assertNotNull(game.find(classId));
        // Any loss counts, so the helper fits enemies that hit for different amounts.
        assertTrue(game.until(150, () -> game.heroInt("health") < 50));
        killAndDrop(classId);
    }

    void killAndDrop(int classId) throws Exception {
        // fireUntilGone taps fire at most 80 times, stopping early once the nearest class actor is
        // missing or has no health left, then waits up to 60 frames for it to leave.
        assertTrue(game.fireUntilGone(classId, 80));
        assertTrue(game.heroInt("health") > 0);
        // Only five frames are allowed, so the class 3 actor must appear almost at once, at
        // whole-unit y 300.
        assertTrue(game.until(5, () -> game.find(3) != null && GameDriver.intOf(game.find(3), "y") >> 8 == 300));
    }

    @Test
    public void patrollingNinjaHurtsAndDies() throws Exception {
        fightAndKill(0, 372, 31);
    }

    @Test
    public void guardNinjaAttacksInItsZone() throws Exception {
        game = GameDriver.play(1, 660);
        // 47 is a loss of 3 from 50.
        assertTrue(game.until(40, () -> game.heroInt("health") == 47));
        assertTrue(game.fireUntilGone(31, 80));
    }

    @Test
    public void swordsmanIsHitWhileItRestsAndDies() throws Exception {
        game = GameDriver.play(0, 1350);
        // The reference is kept, so the same actor is checked even if another of class 28 comes
        // nearer.
        Object swordsman = game.find(28);
        assertTrue(game.until(150, () -> GameDriver.intOf(swordsman, "actionId") == 6));
        game.tap(GameDriver.FIRE);
        // A single fire tap must leave its health at 9 within five frames.
        assertTrue(game.until(5, () -> GameDriver.intOf(swordsman, "health") == 9));
        killAndDrop(28);
    }

    @Test
    public void throwerThrowsBetweenBlowsAndDies() throws Exception {
        game = GameDriver.play(3, 1610);
        assertTrue(game.until(120, () -> game.find(29) != null));
        assertTrue(game.until(120, () -> game.heroInt("health") == 45));
        Object thrower = game.find(28);
        // The hero must be back in state 0 before walking right and firing.
        assertTrue(game.until(10, () -> game.heroInt("state") == 0));
        game.hold(GameDriver.RIGHT, 8);
        game.tap(GameDriver.FIRE);
        assertTrue(game.until(5, () -> GameDriver.intOf(thrower, "health") == 9));
        assertTrue(game.until(100, () -> GameDriver.intOf(thrower, "actionId") == 13));
        killAndDrop(28);
    }

    @Test
    public void casterCallsABlastUnderTheHero() throws Exception {
        game = GameDriver.play(1, 1660);
        assertTrue(game.until(120, () -> game.find(29) != null
            && GameDriver.intOf(game.find(29), "actionId") == 17));
        assertTrue(game.until(60, () -> game.heroInt("health") == 45));
    }

    @Test
    public void spearmanHurtsAndDies() throws Exception {
        fightAndKill(0, 1590, 11);
    }

    @Test
    public void chargerHurtsAndDies() throws Exception {
        game = GameDriver.play(0, 1700);
        assertTrue(game.until(100, () -> game.heroInt("health") < 50));
        assertTrue(game.fireUntilGone(33, 80));
    }

    @Test
    public void turretFiresOnceAndIsGone() throws Exception {
        game = GameDriver.play(0, 1830);
        // The class 15 actor must reach action 5 before the damage and its disappearance are
        // checked.
        assertTrue(game.until(60, () -> game.find(15) != null && GameDriver.intOf(game.find(15), "actionId") == 5));
        assertTrue(game.until(60, () -> game.heroInt("health") < 50));
        assertTrue(game.until(60, () -> game.find(15) == null));
    }

    @Test
    public void hardDifficultyDoublesTheDamage() throws Exception {
        // play() cannot be used here, because it starts the level at once and the flag must
        // already be set when the level begins.
        game = new GameDriver();
        game.set("GameCanvas", "hardMode", true);
        game.startLevel(0, 1350, 300);
        assertTrue(game.until(150, () -> game.heroInt("health") < 50));
        // 44 is a loss of 6 from 50.
        assertEquals(44, game.heroInt("health"));
    }

}
