/*
 * Carries levels past normal play into the screens that follow: death and continue, the exit
 * tally, the next level, and the ending with a name entered into the ranking. Outcomes are checked
 * through screenId, World fields and GameCanvas fields, and saved progress is re-read with
 * loadProgress. The ranking test restarts the game on file storage to show that the name was kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Death and continue, the level end, the tally, the next level, the ending and the ranking. */
public class LevelFlowTest extends GameTestBase {
    @Test
    public void deathInThePitContinuesFromTheCheckpoint() throws Exception {
        game = GameDriver.play(0, 1130);
        game.down(GameDriver.RIGHT);
        assertTrue(game.until(40, () -> game.heroInt("state") == 8));
        game.up(GameDriver.RIGHT);
        // Health must already be 0 when state 8 is reached.
        assertEquals(0, game.heroInt("health"));
        assertTrue(game.until(40, () -> game.screen() == 12));
        game.tap(GameDriver.FIRE);
        assertEquals(6, game.screen());
        // Index 2 of savedStats must read 1 after this single death and continue.
        assertEquals(1, ((int[]) game.get("World", "savedStats"))[2]);
        assertEquals(50, game.heroInt("health"));
        // 1160 differs from the 1130 start, so the hero is put back at a fixed place rather than
        // where the test began.
        assertEquals(1160, game.heroInt("x") >> 8);
    }

    @Test
    public void deathThenNoReturnsToTheMainMenu() throws Exception {
        game = GameDriver.play(0, 1190);
        game.down(GameDriver.RIGHT);
        assertTrue(game.until(60, () -> game.screen() == 12));
        game.up(GameDriver.RIGHT);
        game.tap(GameDriver.RIGHT_SOFT);
        // Screen 3 is the main menu that toMenu waits for.
        assertEquals(3, game.screen());
    }

    @Test
    public void exitShowsTheTallyThenTheNextLevelIsUnlocked() throws Exception {
        game = GameDriver.play(0, 1980);
        game.down(GameDriver.RIGHT);
        assertTrue(game.until(30, () -> game.screen() == 15));
        game.up(GameDriver.RIGHT);
        game.frames(30);
        game.tap(GameDriver.FIRE);
        assertTrue(game.until(30, () -> game.screen() == 6));
        assertEquals(1, game.getInt("GameCanvas", "level"));
        // loadProgress re-reads the stored record, so reading 2 shows that the unlock was saved
        // and not only set in memory.
        game.callStatic("GameCanvas", "loadProgress");
        assertEquals(2, game.getInt("GameCanvas", "unlockedLevels"));
    }


    @Test
    public void lastLevelEndsInTheStoryThenTheNameGoesToTheRankingAndStays() throws Exception {
        java.io.File home = new java.io.File(System.getProperty("user.home"), ".microemulator");
        // The emulator's home folder is wiped and the driver started with "--rms file", so the
        // ranking is written to disk, can survive the restart below, and starts without earlier
        // runs' entries.
        deleteAll(home);
        game = new GameDriver("--rms", "file");
        game.startLevel(4, 1980, 300);
        game.down(GameDriver.RIGHT);
        assertTrue(game.until(30, () -> game.screen() == 15));
        game.up(GameDriver.RIGHT);
        game.frames(30);
        game.tap(GameDriver.FIRE);
        assertEquals(16, game.screen());
        game.tap(GameDriver.FIRE);
        assertEquals(18, game.screen());
        int row = game.getInt("GameCanvas", "newScoreRow");
        assertTrue(row >= 0);
        // '2','2' give B, RIGHT moves on, '3' gives D, RIGHT again, then '*', so the buffer reads
        // BD*.
        game.tap('2');
        game.tap('2');
        game.tap(GameDriver.RIGHT);
        game.tap('3');
        game.tap(GameDriver.RIGHT);
        game.tap('*');
        assertEquals("BD*", game.get("GameCanvas", "nameBuffer").toString());
        game.tap(GameDriver.LEFT_SOFT);
        assertEquals(3, game.screen());
        game.stop();

        // A new driver on the same files starts the game afresh, so the name read back must come
        // from disk.
        game = new GameDriver("--rms", "file");
        game.toMenu();
        // Two UPs from row 0 wrap to row 5, the ranking that MenuTest opens the same way.
        game.tap(GameDriver.UP);
        game.tap(GameDriver.UP);
        game.tap(GameDriver.FIRE);
        assertEquals(19, game.screen());
        assertEquals("BD*", ((String[]) game.get("GameCanvas", "scoreNames"))[row]);
    }

    /**
     * listFiles returns null for a plain file or a missing path, which ends the recursion, so a
     * folder that does not exist yet is harmless.
     */
    static void deleteAll(java.io.File file) {
        java.io.File[] children = file.listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
