/*
 * Plays level 1 through GameDriver, pressing and releasing keys, then letting frames pass with
 * until until a condition on the hero, World, GameCanvas or the screen number holds. Positions are
 * fixed point with 8 fraction bits, so heroInt("y") >> 8 is a pixel row and 305 << 8 is pixel 305.
 * Each test starts a new game at a chosen level and x, and every lambda reads that game through
 * the inherited game field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** Moving, the camera, the HUD, attacks and combos, pickups and the pause menu. */
public class MoveTest extends GameTestBase {
    /**
     * From x 620 the slope that level1 puts at column 41 lifts the hero to y 304 (the top of row
     * 19), and the step at column 58 (x 928) stops him. UP lands him on its top at y 288. After
     * the '3' jump he stands on the top of columns 61-68 at y 240, then falls back to the ground
     * at 320. Bit 1 of stateFlags follows the last LEFT or RIGHT tap.
     */
    @Test
    public void walkSlopeJumpClimbFallAndTheCameraFollows() throws Exception {
        game = GameDriver.play(0, 620);
        int camera = game.getInt("World", "cameraX");
        BufferedImage screen = game.display();
        // The alpha byte is masked off, so the pixel at (70, 20) must be pure green in RGB.
        assertEquals(0x00ff00, screen.getRGB(36 + 34, 20) & 0xffffff);
        game.down(GameDriver.RIGHT);
        assertTrue(game.until(40, () -> game.heroInt("y") < 305 << 8));
        assertTrue(game.until(120, () -> game.heroInt("x") >> 8 > 900 && game.heroInt("velX") == 0));
        game.up(GameDriver.RIGHT);
        assertEquals(320, game.heroInt("y") >> 8);
        // While the hero walked right, the camera must have moved more than 200 pixels.
        assertTrue(game.getInt("World", "cameraX") > camera + 200);
        game.tap(GameDriver.UP);
        assertTrue(game.until(30, () -> game.heroInt("state") == 0 && game.heroInt("y") >> 8 == 288));
        game.tap(GameDriver.LEFT);
        assertEquals(1, game.heroInt("stateFlags") & 1);
        game.tap(GameDriver.RIGHT);
        assertEquals(0, game.heroInt("stateFlags") & 1);
        game.hold(GameDriver.RIGHT, 12);
        game.tap('3');
        assertTrue(game.until(20, () -> { System.out.println("DBG " + game.heroInt("x") / 256 + "," + game.heroInt("y") / 256 + " st" + game.heroInt("state") + " a" + game.heroInt("actionId")); return game.heroInt("state") == 16; }));
        assertTrue(game.until(30, () -> game.heroInt("state") == 0 && game.heroInt("y") >> 8 == 240));
        game.down(GameDriver.RIGHT);
        assertTrue(game.until(60, () -> game.heroInt("state") == 6));
        assertTrue(game.until(30, () -> game.heroInt("state") != 6 && game.heroInt("y") >> 8 == 320));
        game.up(GameDriver.RIGHT);
    }

    /**
     * From x 372 the class 31 enemy placed at 424 walks into reach. Each FIRE press lasts one
     * frame, and the loop stops once screen 13 shows, the flash of a combo's last hit. Actions 21
     * and 31 are the fourth steps of the two combos that DataGen.hero builds, and play then
     * returns to screen 6.
     */
    @Test
    public void repeatedFireRunsAComboWhoseLastHitFlashes() throws Exception {
        game = GameDriver.play(0, 372);
        assertTrue(game.until(60, () -> GameDriver.intOf(game.find(31), "x") >> 8 < 400));
        boolean flashed = false;
        for (int i = 0; i < 40 && !flashed; i++) {
            game.down(GameDriver.FIRE);
            game.frames(1);
            game.up(GameDriver.FIRE);
            flashed = game.until(1, () -> game.screen() == 13);
        }
        assertTrue(flashed);
        int last = game.heroInt("actionId");
        assertTrue(last == 21 || last == 31);
        assertTrue(game.until(10, () -> game.screen() == 6));
    }

    /**
     * Holding RIGHT from 500 passes the pickups at x 536, 568 and 600. The first sets
     * savedStats[0] to 1 and shows its MENU_TEXTS name. By the time savedStats[3] reads 2, a
     * second, different toast is up, so toastCount reads 2 after three pickups.
     */
    @Test
    public void pickupsCountAndShowTheirToast() throws Exception {
        game = GameDriver.play(0, 500);
        game.down(GameDriver.RIGHT);
        assertTrue(game.until(20, () -> ((int[]) game.get("World", "savedStats"))[0] == 1));
        assertTrue(game.until(10, () -> "卷轴".equals(game.get("GameCanvas", "message"))));
        assertEquals(1, game.getInt("GameCanvas", "toastCount"));
        assertTrue(game.until(30, () -> ((int[]) game.get("World", "savedStats"))[3] == 2));
        game.up(GameDriver.RIGHT);
        assertTrue(game.until(10, () -> "金币".equals(game.get("GameCanvas", "message"))));
        assertEquals(2, game.getInt("GameCanvas", "toastCount"));
    }

    /**
     * Health is forced to 35 before the hero walks over the two action 13 pickups at x 1288 and
     * 1320. The first gives 45. The second would give 55 but stops at 50.
     */
    @Test
    public void healthPickupsAddTenUpToFifty() throws Exception {
        game = GameDriver.play(0, 1264);
        GameDriver.put(game.hero(), "health", (short) 35);
        game.down(GameDriver.RIGHT);
        assertTrue(game.until(20, () -> game.heroInt("health") == 45));
        assertTrue(game.until(20, () -> game.heroInt("health") == 50));
        game.up(GameDriver.RIGHT);
        assertTrue(game.until(10, () -> "生命".equals(game.get("GameCanvas", "message"))));
    }

    /**
     * LEFT_SOFT opens screen 7 and FIRE on the first item resumes screen 6. After three DOWN
     * presses FIRE opens screen 9, and after four it opens screen 17, where each FIRE flips
     * musicOn. RIGHT_SOFT returns from both to screen 7, and FIRE with the cursor at 1 leaves to
     * screen 3.
     */
    @Test
    public void pauseMenuResumesHelpsSetsMusicAndLeaves() throws Exception {
        game = GameDriver.play(0, 40);
        game.tap(GameDriver.LEFT_SOFT);
        assertEquals(7, game.screen());
        game.tap(GameDriver.FIRE);
        assertEquals(6, game.screen());
        game.tap(GameDriver.LEFT_SOFT);
        for (int i = 0; i < 3; i++) {
            game.tap(GameDriver.DOWN);
        }
        game.tap(GameDriver.FIRE);
        assertEquals(9, game.screen());
        game.tap(GameDriver.RIGHT_SOFT);
        assertEquals(7, game.screen());
        for (int i = 0; i < 4; i++) {
            game.tap(GameDriver.DOWN);
        }
        game.tap(GameDriver.FIRE);
        assertEquals(17, game.screen());
        boolean music = (Boolean) game.get("GameCanvas", "musicOn");
        game.tap(GameDriver.FIRE);
        assertEquals(!music, game.get("GameCanvas", "musicOn"));
        game.tap(GameDriver.RIGHT_SOFT);
        assertEquals(7, game.screen());
        game.tap(GameDriver.DOWN);
        assertEquals(1, game.getInt("GameCanvas", "cursor"));
        game.tap(GameDriver.FIRE);
        assertEquals(3, game.screen());
    }

}
