/*
 * Checks start-up and every main menu screen by tapping the phone's key codes and reading
 * GameCanvas fields such as screenId, cursor and the settings flags. A fresh driver is made before
 * each test, so seedProgress can save progress before the logo reads it. The cursor numbers
 * asserted below show the menu's row order, its wrapping, and how saved progress changes which
 * rows can be reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start-up and the menu screens, driven with the phone's keys. */
public class MenuTest extends GameTestBase {
    @Before
    public void start() throws Exception {
        // Made in @Before rather than through play, so each test begins at the logo.
        game = new GameDriver();
    }

    @Test
    public void logoThenSoundQuestionThenMenu() throws Exception {
        assertTrue(game.until(10, () -> game.screen() == 0));
        assertTrue(game.get("GameCanvas", "strings") != null);
        // frame > 21 is the same point toMenu waits for, and the screen is still 0 then.
        assertTrue(game.until(100, () -> game.getInt("GameCanvas", "frame") > 21));
        assertEquals(0, game.screen());
        // FIRE answers the sound question with yes, which sets musicOn; toMenu's RIGHT_SOFT leaves
        // it false, as the next test shows.
        game.tap(GameDriver.FIRE);
        assertTrue(game.until(20, () -> game.screen() == 3));
        assertEquals(true, game.get("GameCanvas", "musicOn"));
    }

    @Test
    public void noSoundLeavesMusicOff() throws Exception {
        game.toMenu();
        assertEquals(false, game.get("GameCanvas", "musicOn"));
    }

    @Test
    public void mainMenuCursorSkipsContinueAndWraps() throws Exception {
        game.toMenu();
        assertEquals(0, game.getInt("GameCanvas", "cursor"));
        // With no progress saved, row 1 is skipped: DOWN goes from 0 to 2, four more reach 6, one
        // more wraps to 0, and UP from 0 wraps back to 6.
        game.tap(GameDriver.DOWN);
        assertEquals(2, game.getInt("GameCanvas", "cursor"));
        for (int i = 0; i < 4; i++) {
            game.tap(GameDriver.DOWN);
        }
        assertEquals(6, game.getInt("GameCanvas", "cursor"));
        game.tap(GameDriver.DOWN);
        assertEquals(0, game.getInt("GameCanvas", "cursor"));
        game.tap(GameDriver.UP);
        assertEquals(6, game.getInt("GameCanvas", "cursor"));
        // LEFT_SOFT opens screen -1, the same screen that FIRE on row 6 opens.
        game.tap(GameDriver.LEFT_SOFT);
        assertEquals(-1, game.screen());
    }

    @Test
    public void helpFlipsItsTwoPagesAndGoesBack() throws Exception {
        game.toMenu();
        // One DOWN lands on row 2 because of the skip, and FIRE there opens screen 9.
        game.tap(GameDriver.DOWN);
        game.tap(GameDriver.FIRE);
        assertEquals(9, game.screen());
        assertEquals(0, game.getInt("GameCanvas", "helpPage"));
        game.tap(GameDriver.RIGHT);
        assertEquals(1, game.getInt("GameCanvas", "helpPage"));
        game.tap(GameDriver.LEFT);
        assertEquals(0, game.getInt("GameCanvas", "helpPage"));
        game.tap(GameDriver.RIGHT_SOFT);
        assertEquals(3, game.screen());
    }

    @Test
    public void settingsToggleMusicAndDifficulty() throws Exception {
        game.toMenu();
        // Two DOWNs go 0, 2, 3, and FIRE on row 3 opens screen 17.
        for (int i = 0; i < 2; i++) {
            game.tap(GameDriver.DOWN);
        }
        game.tap(GameDriver.FIRE);
        assertEquals(17, game.screen());
        // musicOn was false after toMenu, so FIRE on the first row sets it; the second row flips
        // hardMode on each press.
        game.tap(GameDriver.FIRE);
        assertEquals(true, game.get("GameCanvas", "musicOn"));
        game.tap(GameDriver.DOWN);
        game.tap(GameDriver.FIRE);
        assertEquals(true, game.get("GameCanvas", "hardMode"));
        game.tap(GameDriver.FIRE);
        assertEquals(false, game.get("GameCanvas", "hardMode"));
        game.tap(GameDriver.RIGHT_SOFT);
        assertEquals(3, game.screen());
    }

    @Test
    public void aboutScrollsAndGoesBack() throws Exception {
        game.toMenu();
        // Three UPs go 0, 6, 5, 4.
        game.tap(GameDriver.UP);
        game.tap(GameDriver.UP);
        game.tap(GameDriver.UP);
        assertEquals(4, game.getInt("GameCanvas", "cursor"));
        game.tap(GameDriver.FIRE);
        assertEquals(2, game.screen());
        // A rising frame counter over five frames shows that screen 2 keeps animating.
        int first = game.getInt("GameCanvas", "frame");
        game.frames(5);
        assertTrue(game.getInt("GameCanvas", "frame") > first);
        game.tap(GameDriver.RIGHT_SOFT);
        assertEquals(3, game.screen());
    }

    @Test
    public void rankingShowsSixEmptyRows() throws Exception {
        game.toMenu();
        // Two UPs go 0, 6, 5, and FIRE on row 5 opens screen 19.
        game.tap(GameDriver.UP);
        game.tap(GameDriver.UP);
        game.tap(GameDriver.FIRE);
        assertEquals(19, game.screen());
        String[] names = (String[]) game.get("GameCanvas", "scoreNames");
        int[] values = (int[]) game.get("GameCanvas", "scoreValues");
        // Every one of the six rows must hold the name AAA and the score 0.
        assertEquals(6, names.length);
        for (int i = 0; i < 6; i++) {
            assertEquals("AAA", names[i]);
            assertEquals(0, values[i]);
        }
        game.tap(GameDriver.RIGHT_SOFT);
        assertEquals(3, game.screen());
    }

    @Test
    public void exitAsksBackReturnsOkEnds() throws Exception {
        game.toMenu();
        // UP from 0 reaches row 6, and FIRE asks at screen -1.
        game.tap(GameDriver.UP);
        game.tap(GameDriver.FIRE);
        assertEquals(-1, game.screen());
        game.tap(GameDriver.RIGHT_SOFT);
        assertEquals(3, game.screen());
        // Another single UP reaches row 6 again, so returning from screen -1 puts the cursor back
        // on 0.
        game.tap(GameDriver.UP);
        game.tap(GameDriver.FIRE);
        assertEquals(-1, game.screen());
        assertEquals("CMIDlet", MIDletBridge.getCurrentMIDlet().getClass().getName());
        // FIRE on screen -1 confirms the exit, and 300 ms is allowed for the MIDlet to end.
        game.tap(GameDriver.FIRE);
        Thread.sleep(300);
        // the ended game's loop goes on notifying its end, so there may be no current MIDlet at all
        Object current = MIDletBridge.getCurrentMIDlet();
        assertNotEquals("CMIDlet", current == null ? null : current.getClass().getName());
    }

    @Test
    public void newGameWithoutProgressTellsTheStoryThenLoadsLevelOne() throws Exception {
        game.toMenu();
        // With no progress saved, FIRE on row 0 goes straight to screen 1, which stays for three
        // frames without input until FIRE moves on to loading level 0.
        game.tap(GameDriver.FIRE);
        assertEquals(1, game.screen());
        game.frames(3);
        assertEquals(1, game.screen());
        game.tap(GameDriver.FIRE);
        assertTrue(game.until(3, () -> game.screen() == 5));
        assertEquals(0, game.getInt("GameCanvas", "level"));
    }

    /** Saves progress through the game's own record code before the logo has read it. */
    void seedProgress(int unlocked, int level) throws Exception {
        game.set("GameCanvas", "unlockedLevels", unlocked);
        game.set("GameCanvas", "progress", level);
        // saveProgress stores the two values just set, before the logo reads them.
        game.callStatic("GameCanvas", "saveProgress");
    }

    @Test
    public void newGameWithProgressAsksFirstAndErasesIt() throws Exception {
        seedProgress(2, 1);
        game.toMenu();
        assertEquals(2, game.getInt("GameCanvas", "unlockedLevels"));
        game.tap(GameDriver.FIRE);
        // With progress saved, FIRE first shows screen 20; RIGHT_SOFT backs out to the menu, and
        // FIRE twice goes through to screen 1.
        assertEquals(20, game.screen());
        game.tap(GameDriver.RIGHT_SOFT);
        assertEquals(3, game.screen());
        game.tap(GameDriver.FIRE);
        game.tap(GameDriver.FIRE);
        assertEquals(1, game.screen());
        // unlockedLevels is zeroed first, so reading 1 after loadProgress proves the stored record
        // was rewritten, along with progress 0.
        game.set("GameCanvas", "unlockedLevels", 0);
        game.callStatic("GameCanvas", "loadProgress");
        assertEquals(1, game.getInt("GameCanvas", "unlockedLevels"));
        assertEquals(0, game.getInt("GameCanvas", "progress"));
    }

    @Test
    public void continueListsTheUnlockedLevels() throws Exception {
        seedProgress(2, 1);
        game.toMenu();
        // With two levels unlocked, DOWN now stops on row 1.
        game.tap(GameDriver.DOWN);
        assertEquals(1, game.getInt("GameCanvas", "cursor"));
        game.tap(GameDriver.FIRE);
        assertEquals(4, game.screen());
        // The list on screen 4 starts at 0, so DOWN gives 1 and a second DOWN wraps back to 0 with
        // two unlocked levels.
        game.tap(GameDriver.DOWN);
        assertEquals(1, game.getInt("GameCanvas", "cursor"));
        game.tap(GameDriver.DOWN);
        assertEquals(0, game.getInt("GameCanvas", "cursor"));
        game.tap(GameDriver.RIGHT_SOFT);
        assertEquals(3, game.screen());
        // Leaving the list must not leave the game paused.
        assertFalse((Boolean) game.get("GameCanvas", "paused"));
    }
}
