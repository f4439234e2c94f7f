/*
 * Runs a game's whole screen flow on one canvas. A thread calls repaint about every 80 ms, and
 * each paint switches on screenId to draw the current screen and act on the keys polled from
 * KeyInput: splash, menus, level select, staged level loading, gameplay, dialog, results, ending
 * and high scores. setScreen is the one place screens change. It records the previous screen,
 * times play while the pause menu is left, saves progress on some transitions, and loads or frees
 * the images, sprites and music the new screen needs before resetting cursor and frame. Progress
 * and the score table persist in two record stores. The text helpers draw through the Graphics
 * stored by the latest paint, not through one passed in.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Read by startGame to decide whether the canvas switches to full-screen mode.
     */
    public static boolean fullScreen;
    public static boolean cacheSprites;
    /**
     * Created once by the first GameCanvas constructor and kept in a static, so later canvases
     * share the same World.
     */
    public static World gameState;
    /**
     * Set at the start of every paint; drawText, drawWrapped, drawTransition, drawBitmapText,
     * drawDigits and drawOutlined draw through it, so they depend on the most recent paint's
     * Graphics.
     */
    public static Graphics graphics;
    /**
     * Active screen id that paint switches on; -3 is the start value, and the run loop keeps going
     * until it becomes -2.
     */
    public static int screenId;
    /**
     * Written by setScreen before each change, but screens 3 and 7 and the new-game paths
     * overwrite it after calling setScreen so that Back and loading know where the player came
     * from.
     */
    public static int previousScreen;
    public static boolean paused;
    public static int helpPage;
    public static boolean showTransition;
    /**
     * Sprite slots used here: 1 from ui.bin, 2 from face.bin (dialog frame and faces), 3 from
     * loading.bin (results screen) and 4 from font.bin (score table).
     */
    public static Sprite2[] sprites;
    /**
     * String ids shown on the pause menu; handleMainKey switches on these ids, not on the row
     * position.
     */
    public static final int[] menuItems;
    /**
     * Four image slots; slot 3 holds the "blackman" picture used as backdrop by most screens, and
     * slots 0 and 1 hold per-screen art.
     */
    public static Image[] images;
    public Actor flash;
    public static String message;
    /**
     * Changed by showNotify with the time spent hidden and by setScreen whenever screen 7 is left;
     * nextLevel derives savedStats[1] in seconds from the current time minus this value.
     */
    public static long playedMillis;
    public static long sessionStart;
    public static boolean hardMode;
    /**
     * When true, the level select lists levelCount - 1 levels no matter how many are unlocked.
     */
    public boolean allLevelsOpen = false;
    /**
     * Set elsewhere during play; the next gameplay paint's flushSave then unloads the level and
     * calls nextLevel once.
     */
    public static boolean pendingSave;
    /**
     * Selected row of the current menu; setScreen resets it to 0 after every change, so a value
     * set before calling setScreen is lost.
     */
    public static int cursor;
    /**
     * Paint counter since the last setScreen; drives the splash loading steps, text scrolling,
     * results reveal and blinking prompts.
     */
    public static int frame;
    /**
     * String ids for the settings rows; drawMenu recognises this exact array by reference to
     * append the on/off labels.
     */
    public static final int[] settingsMenu;
    public static final int[] musicMenu;
    public static Image titleImage;
    public static final String[] mainMenuLabels;
    /**
     * Level whose animations are currently loaded, or -1 for none, in which case loadAnimations
     * loads every animation the new level's mask names.
     */
    public static int previousLevel;
    public static int level;
    /**
     * Stage marker for loadStep: 0, 10, 20, 40, 60, 70, 80, then 100 when the level is ready.
     */
    public static int loadPercent;
    public static int levelCount;
    /**
     * Byte offsets into scenes.bin, one per level plus an end entry, read from config.bin.
     */
    public static int[] sceneOffsets;
    public static int animCount;
    public static int classCount;
    /**
     * One bitmask per level naming the animations it uses; loadConfig sets bit 0 in every mask.
     */
    public static long[] levelMasks;
    /**
     * String section for the current level, read from scenes.bin by loadScenes and then passed to
     * loadStrings during the same load stage.
     */
    public static int dialogSection;
    /**
     * Game text indexed by string id; loadStrings starts filling it at index 3, so ids 0 to 2 stay
     * null.
     */
    public static String[] strings;
    /**
     * Dialog lines for the current level, each in the "faceId|text" form parseMessage expects.
     */
    public static String[] dialogLines;
    /**
     * frameStart and frameTime let run pace the loop at 80 ms per frame.
     */
    public static long frameStart;
    public static long frameTime;
    /**
     * Raw key code of the last press, cleared to 0 on release; the name entry screen feeds it to
     * editName.
     */
    public static int lastKey;
    public static final int[] angles;
    /**
     * Highest number of playable levels, at least 1; persisted as a single byte by syncProgress.
     */
    public static int unlockedLevels;
    /**
     * Level index saved so play can resume; persisted as a single byte next to unlockedLevels.
     */
    public static int progress;
    /**
     * While shaking is true, applyShake offsets each frame vertically by shakeOffset, flipping its
     * sign every frame, until shakeTicks runs out.
     */
    public static boolean shaking;
    public static int shakeTicks;
    public static int shakeOffset;
    public static int charCount;
    /**
     * drawTransition moves transitionStep down when transitionDir is 1 and up by 2 when it is -1;
     * any other direction resets the step to 0.
     */
    public static int transitionStep;
    public static int transitionDir;
    /**
     * Dialog state: dialogDirty asks drawMessage to redraw, dialogIndex and dialogLast bound the
     * current run of lines, dialogPage counts two-line pages from 1, and messageReady tells the
     * gameplay screen to open the dialog.
     */
    public static boolean dialogDirty;
    public static int dialogIndex;
    public static int dialogLast;
    public static int dialogPage;
    public static int dialogStep;
    public static boolean messageReady;
    /**
     * Face to draw beside the dialog, parsed from the current line; -1 or values above 28 draw
     * only the frame.
     */
    public static int faceId;
    /**
     * Colours are 0xRRGGBB values for Graphics.setColor; outlineColor is also checked for a
     * negative value, which turns off the outline.
     */
    public static int outlineColor;
    public static int textColor;
    public static int highlightColor;
    public static int selectColor;
    public static int bgColor;
    /**
     * Music switch; playMusic does nothing while it is false.
     */
    public static boolean musicOn;
    /**
     * One Player per entry in trackFiles, created and prefetched by loadMusic.
     */
    public static Player[] players;
    public static int currentTrack;
    public static String[] trackFiles;
    /**
     * Countdown in frames for the floating toast; kept as a byte, so with no message showing it
     * keeps counting down and wraps from -128 to 127.
     */
    public static byte toastTicks;
    public static int toastCount;
    public static String[] scoreNames;
    public static int[] scoreValues;
    /**
     * Row of the score table being named, or -1 when the last score did not make the table.
     */
    public static int newScoreRow;
    /**
     * Three-letter name being edited on the score screen, copied into scoreNames by commitName.
     */
    public static StringBuffer nameBuffer;
    public static int nameCursor;
    public static int blinkCounter;
    /**
     * Both bases come out as 0 here, because '0' and 'A' are the first characters of their lookup
     * strings.
     */
    public static final int digitBase;
    public static final int letterBase;
    /**
     * Letters cycled by each phone key in multi-tap entry, indexed by keyToIndex.
     */
    private static final String[] keyLetters;
    private static int lastKeyIndex;
    /**
     * Press count per key for multi-tap; -1 means not pressed since the last key change.
     */
    private static int[] keyPresses;
    public static int[] digits;
    /**
     * score is the running total; score - scoreBase is what the last finished level added.
     */
    public static int score;
    public static int scoreBase;
    /**
     * Opened once by loadScores and kept open; scoreStoreFilled records whether record 1 already
     * exists.
     */
    public static RecordStore scoreStore;
    public static boolean scoreStoreFilled;

    /**
     * Notes when the canvas was hidden so showNotify can add the hidden interval to playedMillis,
     * and stops the current track.
     */
    public final void hideNotify() {
        sessionStart = System.currentTimeMillis();
        stopMusic(currentTrack);
        System.gc();
    }

    /**
     * Resumes music and adds the time hidden to playedMillis. A game in progress on screen 6 is
     * moved to the pause menu, and KeyInput is reset so a key held across the interruption does
     * not act.
     */
    public final void showNotify() {
        if (musicOn) {
            playMusic(currentTrack);
        }
        playedMillis += System.currentTimeMillis() - sessionStart;
        if (screenId == 6) {
            setScreen(7);
        }
        KeyInput.reset();
        System.gc();
    }

    /**
     * Creates the shared World only on first construction, then enters screen -3, which loads
     * string section 1 and the logo before the first paint switches to the splash.
     */
    public GameCanvas(final CMIDlet midlet) {
        if (GameCanvas.gameState == null) {
            GameCanvas.gameState = new World(this);
        }
        this.flash = new Actor();
        setScreen(-3);
    }

    /**
     * Draws the initial view of the tile map, applies full-screen mode if configured and starts
     * the paint loop thread; each call starts another thread.
     */
    public final void startGame() {
        TileMap.refreshView(0, 0, true);
        if (GameCanvas.fullScreen) {
            this.setFullScreenMode(true);
        }
        new Thread(this).start();
    }

    /**
     * Single entry point for screen changes. Leaving screen 7 adds the time since sessionStart to
     * playedMillis, and entering it restarts sessionStart. Entering results (15) saves progress,
     * and leaving the loading screen (5) stores the level as progress and saves it. It then loads
     * or frees the new screen's resources and resets cursor and frame.
     */
    public static final void setScreen(final int screen) {
        // The game-over screen cannot be replaced by the pause menu, for example by showNotify
        // after an interruption.
        if (GameCanvas.screenId == 12 && screen == 7) {
            return;
        }
        // The time is added before screenId changes, because the check needs the screen being
        // left.
        if (GameCanvas.screenId == 7) {
            GameCanvas.playedMillis += System.currentTimeMillis() - GameCanvas.sessionStart;
        }
        if (screen == 7) {
            GameCanvas.sessionStart = System.currentTimeMillis();
        }
        if (screen == 15) {
            saveProgress();
        }
        if (GameCanvas.screenId == 5) {
            GameCanvas.progress = GameCanvas.level;
            saveProgress();
        }
        GameCanvas.previousScreen = GameCanvas.screenId;
        GameCanvas.screenId = screen;
        switch (screen) {
            // Start-up screen: loads the main string section once (strings stays non-null
            // afterwards) and the logo shown by the splash.
            case -3: {
                loadStrings(1);
                GameCanvas.images[0] = loadImage("logo");
                break;
            }
            case -1: {
                GameCanvas.images[3] = loadImage("blackman");
                break;
            }
            case 1: {
                GameCanvas.images[0] = loadImage("start");
                GameCanvas.images[1] = loadImage("back");
                break;
            }
            case 2: {
                GameCanvas.images[3] = loadImage("blackman");
                break;
            }
            // Main menu: frees the face and results sprites and the per-screen images, loads the
            // score table from its record store, starts track 0 and loads the title art only once.
            case 3: {
                releaseSprite(2);
                releaseSprite(3);
                loadScores();
                playMusic(0);
                releaseImage(0);
                releaseImage(1);
                releaseImage(3);
                if (GameCanvas.titleImage == null) {
                    GameCanvas.titleImage = loadImage("menu");
                }
                break;
            }
            case 4: {
                GameCanvas.images[3] = loadImage("blackman");
                break;
            }
            // Loading screen: frees everything the menus used, marks the sprite sheets as not
            // loaded, loads the ui and face sprites if missing and silences music while the level
            // loads.
            case 5: {
                releaseSprite(0);
                releaseSprite(3);
                releaseImage(0);
                releaseImage(1);
                releaseImage(2);
                releaseImage(3);
                Sprite2.loadedSheets = -1;
                if (GameCanvas.sprites[1] == null) {
                    loadSprite("/ui.bin", 1);
                }
                if (GameCanvas.sprites[2] == null) {
                    loadSprite("/face.bin", 2);
                }
                stopMusic(GameCanvas.currentTrack);
                if (GameCanvas.images[3] == null) {
                    GameCanvas.images[3] = loadImage("blackman");
                }
                break;
            }
            // Gameplay music by level: levels 0 and 1 use track 1, levels 2 and 3 track 2, and
            // every later level track 3.
            case 6: {
                releaseImage(2);
                releaseImage(3);
                if (GameCanvas.level == 0 || GameCanvas.level == 1) {
                    playMusic(1);
                } else if (GameCanvas.level == 2 || GameCanvas.level == 3) {
                    playMusic(2);
                } else {
                    playMusic(3);
                }
                break;
            }
            case 7: {
                GameCanvas.images[3] = loadImage("blackman");
                break;
            }
            case 9: {
                GameCanvas.images[3] = loadImage("blackman");
                break;
            }
            case 12: {
                playMusic(5);
                GameCanvas.images[3] = loadImage("blackman");
                break;
            }
            // Dialog screen: restarting charCount and marking the dialog dirty makes drawMessage
            // draw the first page from the start of the message.
            case 14: {
                GameCanvas.charCount = 0;
                GameCanvas.dialogDirty = true;
                break;
            }
            // Results screen: plays track 4 (it plays once, see playMusic) and needs the results
            // sprite in slot 3.
            case 15: {
                playMusic(4);
                GameCanvas.images[2] = loadImage("blackman");
                if (GameCanvas.sprites[3] == null) {
                    loadSprite("/loading.bin", 3);
                }
                break;
            }
            case 16: {
                GameCanvas.images[0] = loadImage("end");
                GameCanvas.images[1] = loadImage("back");
                break;
            }
            case 17: {
                GameCanvas.images[3] = loadImage("blackman");
                break;
            }
            case 18: {
                GameCanvas.images[3] = loadImage("blackman");
                if (GameCanvas.sprites[4] == null) {
                    loadSprite("/font.bin", 4);
                }
                break;
            }
            case 19: {
                GameCanvas.images[3] = loadImage("blackman");
                if (GameCanvas.sprites[4] == null) {
                    loadSprite("/font.bin", 4);
                }
                break;
            }
            case 20: {
                GameCanvas.images[3] = loadImage("blackman");
                break;
            }
            default:
                break;
        }
        // The reset runs after the resource loading for every screen, so each screen's paint sees
        // frame counting up from 1.
        GameCanvas.cursor = 0;
        GameCanvas.frame = 0;
    }

    /**
     * Mask 4096 opens the pause menu, but not while a group is active (inGroup, taken from
     * World.currentGroup before the actor update).
     */
    public final void onBackKey(final boolean inGroup) {
        if (KeyInput.isPressed(4096) && !inGroup) {
            stopMusic(GameCanvas.currentTrack);
            setScreen(7);
        }
    }

    /**
     * Turns a pending save into a level advance: unloads the level without the flag set by the
     * true case, clears the flag first so it fires once, then nextLevel moves to the results
     * screen.
     */
    public final void flushSave() {
        if (GameCanvas.pendingSave) {
            World.unloadLevel(false);
            GameCanvas.pendingSave = false;
            nextLevel();
        }
    }

    /**
     * Moves the cursor with wrap-around: mask 5 moves up, mask 10 moves down, and only the up move
     * returns true. On the main menu with one level unlocked, row 1 is stepped over. Worked
     * example: up from 2 lowers it to 1 and then to 0; down from 0 raises it to 1 and then to 2.
     */
    public final boolean moveCursor(final int count) {
        if (KeyInput.isPressed(5)) {
            // "continue" is skipped on the main menu while only one level is open
            if (screenId == 3 && unlockedLevels <= 1 && cursor == 2) {
                cursor--;
            }
            // Up from row 0 wraps to count - 1, for example row 6 on the seven-row main menu.
            cursor = ((cursor == 0) ? (count - 1) : (--cursor));
            return true;
        }
        if (KeyInput.isPressed(10)) {
            if (screenId == 3 && unlockedLevels <= 1 && cursor == 0) {
                cursor++;
            }
            cursor = ((cursor == count - 1) ? 0 : (++cursor));
        }
        return false;
    }

    /**
     * Called for each repaint from run: stores the Graphics, counts the frame and polls KeyInput
     * before handling the current screen. Screens change through setScreen, and most return right
     * after a change so the new screen first draws on the next frame.
     */
    public final void paint(final Graphics g) {
        graphics = g;
        GameCanvas.frame++;
        KeyInput.update();
        switch (GameCanvas.screenId) {
            // Switches straight to the splash on the first paint, after the constructor's
            // setScreen(-3) loaded its text and logo.
            case -3: {
                setScreen(0);
                return;
            }
            // Quit confirmation: mask 20480 calls quit, which only pauses on its first call; the
            // run loop then calls quit again to end the app. Mask 8192 returns to the screen that
            // opened it.
            case -1: {
                drawScene(g, null, GameCanvas.images[3]);
                if (GameCanvas.previousScreen == 3) {
                    drawScene(g, null, GameCanvas.images[3]);
                    drawWrapped(strings[15], 0, 120, 160, 1, 1, 11, false, 1, 0);
                } else {
                    drawScene(g, null, GameCanvas.images[3]);
                    drawWrapped(strings[15], 0, 120, 142, 1, 1, 11, false, 1, 0);
                }
                drawFooter(strings[11], strings[12]);
                if (KeyInput.isPressed(20480)) {
                    quit();
                    return;
                }
                if (KeyInput.isPressed(8192)) {
                    GameCanvas.cursor = 0;
                    setScreen(GameCanvas.previousScreen);
                    return;
                }
                break;
            }
            // Splash: for the first 20 frames it only shows the logo, loading config.bin at frame
            // 4 and the music at frame 6, and it reads saved progress on each of those frames.
            // After that it asks whether to play with music and goes to the main menu either way.
            case 0: {
                g.drawImage(GameCanvas.images[0], 120, 160, 3);
                if (GameCanvas.frame <= 20) {
                    if (GameCanvas.frame == 4) {
                        loadConfig();
                    } else if (GameCanvas.frame == 6) {
                        loadMusic();
                    }
                    try {
                        loadProgress();
                        return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    }
                }
                fillBand(g, 0, 0, 320);
                drawWrapped(strings[21], 0, 120, 160, 1, 20, 11, false, 0, 0);
                drawFooter(strings[22], strings[23]);
                if (KeyInput.isPressed(20480)) {
                    GameCanvas.musicOn = true;
                    setScreen(3);
                    return;
                }
                if (KeyInput.isPressed(8192)) {
                    GameCanvas.musicOn = false;
                    setScreen(3);
                    return;
                }
                break;
            }
            // Intro scroll: the text starts at y 320 and rises 2 pixels per frame. It ends when
            // 2*frame - 80 reaches lineCount*18; with 10 lines that is frame 130. It then starts
            // level 0 from a zero score, and mask 20480 skips ahead.
            case 1: {
                fillBand(g, 0, 0, 320);
                final int lineCount = countLines(strings[16], 0, 11, false);
                g.drawImage(GameCanvas.images[1], 0, 320 - GameCanvas.images[1].getHeight(), 20);
                drawWrapped(strings[16], 0, 120, 320 - 2 * GameCanvas.frame, 1, lineCount, 11, false, 1, GameCanvas.highlightColor);
                g.drawImage(GameCanvas.images[0], 120, GameCanvas.images[0].getHeight() / 2, 3);
                if (2 * GameCanvas.frame - 80 >= lineCount * 18) {
                    GameCanvas.frame = 0;
                    GameCanvas.score = 0;
                    GameCanvas.scoreBase = 0;
                    GameCanvas.level = 0;
                    GameCanvas.previousLevel = -1;
                    setScreen(5);
                    // Set after setScreen so the loading screen believes it came from the main
                    // menu.
                    GameCanvas.previousScreen = 3;
                }
                if (KeyInput.isPressed(20480)) {
                    GameCanvas.level = 0;
                    GameCanvas.previousLevel = -1;
                    setScreen(5);
                    GameCanvas.previousScreen = 3;
                    return;
                }
                break;
            }
            // About screen: the text scrolls up 2 pixels per frame and restarts once 2*frame - 320
            // reaches lineCount*18. Bands at the top and bottom are painted over it afterwards so
            // the scroll stays between them.
            case 2: {
                drawScene(g, null, GameCanvas.images[3]);
                final int lineCount = countLines("示例-中国地区发行商|网址：|www.pub.example|客服电话：|000-00000000|客服邮箱:|support@p|ub.example", 0, 11, true);
                drawWrapped("示例-中国地区发行商|网址：|www.pub.example|客服电话：|000-00000000|客服邮箱:|support@p|ub.example", 0, 120, 320 - 2 * GameCanvas.frame, 1, lineCount, 11, true, 1, 0);
                if (2 * GameCanvas.frame - 320 >= lineCount * 18) {
                    GameCanvas.frame = 0;
                }
                fillBand(g, 0, 0, 18);
                fillBand(g, 0, 302, 18);
                drawFooter("", GameCanvas.strings[12]);
                if (KeyInput.isPressed(8192)) {
                    setScreen(GameCanvas.previousScreen);
                    return;
                }
                break;
            }
            // Main menu: shows only the label at the cursor over the title art, moves over its
            // seven rows and acts on the choice each frame.
            case 3: {
                fillBand(g, 0, 0, 320);
                g.drawImage(GameCanvas.titleImage, 120, 160, 3);
                drawText(GameCanvas.mainMenuLabels[GameCanvas.cursor], 120, 245, GameCanvas.textColor, GameCanvas.outlineColor, 20);
                moveCursor(7);
                handleMenuChoice(GameCanvas.cursor);
                GameCanvas.previousScreen = 3;
                return;
            }
            // Level select: one row per playable level at y = 10 + (i + 2) * 18, so row 0 sits at
            // 46. The highlighted row gets highlightColor, the rest outlineColor.
            case 4: {
                drawScene(g, null, GameCanvas.images[3]);
                int count = GameCanvas.unlockedLevels;
                if (this.allLevelsOpen) {
                    count = GameCanvas.levelCount - 1;
                }
                for (int i = 0; i < count; ++i) {
                    final int y = 10 + (i + 2) * 18;
                    if (GameCanvas.cursor == i) {
                        drawWrapped("关卡 " + (i + 1), 0, 120, y, 1, 1, 11, true, 0, GameCanvas.highlightColor);
                    } else {
                        drawWrapped("关卡 " + (i + 1), 0, 120, y, 1, 1, 11, true, 0, GameCanvas.outlineColor);
                    }
                }
                drawFooter(GameCanvas.strings[11], GameCanvas.strings[12]);
                moveCursor(count);
                // The chosen level is loaded from a zero score; previousScreen is set before
                // setScreen here, and setScreen overwrites it with 4 again.
                if (KeyInput.isPressed(20480)) {
                    GameCanvas.level = GameCanvas.cursor;
                    GameCanvas.previousScreen = 4;
                    setScreen(5);
                    GameCanvas.score = 0;
                    GameCanvas.scoreBase = 0;
                    return;
                }
                if (KeyInput.isPressed(8192)) {
                    GameCanvas.cursor = 0;
                    setScreen(3);
                    return;
                }
                break;
            }
            // Loading screen: each paint runs one loadStep stage and shows the percentage. At 100
            // it restores saved state slot 1, enters gameplay, resets World and puts loadPercent
            // back to 0 for the next load.
            case 5: {
                fillBand(g, GameCanvas.bgColor, 0, 320);
                g.drawImage(GameCanvas.images[3], 120, 157, 3);
                final int loadStep = loadStep(GameCanvas.level, GameCanvas.previousLevel);
                drawText(GameCanvas.loadPercent + "%", 120, 280, GameCanvas.textColor, GameCanvas.outlineColor, 20);
                if (loadStep == 100) {
                    World.restoreState(1);
                    setScreen(6);
                    World.reset();
                    GameCanvas.loadPercent = 0;
                }
                g.setClip(0, 0, 240, 320);
                return;
            }
            // Gameplay frame: inGroup is taken before updateActors so the back-key check and
            // World.advanceIfReady see the group state from the start of the frame. Then the
            // actors update, the shake applies, world and HUD draw, any transition or toast is
            // overlaid, pending saves are flushed and dialogs opened.
            case 6: {
                final boolean inGroup = World.currentGroup >= 0;
                World.updateActors();
                applyShake(g);
                GameCanvas.gameState.paintWorld(g);
                GameCanvas.gameState.paintHud(g);
                if (GameCanvas.showTransition) {
                    drawTransition();
                }
                World.advanceIfReady(inGroup);
                onBackKey(inGroup);
                flushSave();
                updateToast();
                if (GameCanvas.messageReady) {
                    GameCanvas.messageReady = false;
                    setScreen(14);
                }
                return;
            }
            // Pause menu: lists every item, moves the cursor over them and acts on the string id
            // under the cursor, not its row number.
            case 7: {
                drawScene(g, null, GameCanvas.images[3]);
                drawChoices(GameCanvas.menuItems);
                drawFooter(GameCanvas.strings[11], "");
                moveCursor(GameCanvas.menuItems.length);
                handleMainKey(GameCanvas.menuItems[GameCanvas.cursor]);
                GameCanvas.previousScreen = 7;
                return;
            }
            // Help: two pages; masks 4 and 8 both flip to the other page, and mask 8192 returns to
            // page 0 of the screen that opened it.
            case 9: {
                drawScene(g, null, GameCanvas.images[3]);
                switch (GameCanvas.helpPage) {
                    case 0: {
                        drawWrapped(GameCanvas.strings[34], 0, 120, 97, 1, 14, 11, true, 1, 0);
                        break;
                    }
                    case 1: {
                        drawWrapped(GameCanvas.strings[35], 0, 120, 97, 1, 14, 11, true, 1, 0);
                        break;
                    }
                    default:
                        break;
                }
                drawWrapped("<" + (GameCanvas.helpPage + 1) + " / 2" + ">", 0, 120, 304, 1, 1, 11, false, 1, 0);
                drawFooter("", GameCanvas.strings[12]);
                if (KeyInput.isPressed(8192)) {
                    GameCanvas.helpPage = 0;
                    setScreen(GameCanvas.previousScreen);
                    return;
                }
                if (KeyInput.isPressed(4)) {
                    GameCanvas.helpPage = (GameCanvas.helpPage + 1) % 2;
                    return;
                }
                if (KeyInput.isPressed(8)) {
                    GameCanvas.helpPage = (GameCanvas.helpPage + 1) % 2;
                    return;
                }
                break;
            }
            // Goes on to the next level: remembers the current one so loadAnimations can reuse its
            // animations, then loads.
            case 10: {
                GameCanvas.previousLevel = GameCanvas.level;
                ++GameCanvas.level;
                setScreen(5);
                return;
            }
            // Game over: mask 20480 retries. It counts the retry in savedStats[2], restores state
            // slot 0, resets World and keys, and copies collisionCopy back over collisionLayer so
            // collision changes from the failed run are rolled back. Mask 8192 unloads a level
            // reached from gameplay and goes to the main menu.
            case 12: {
                drawScene(g, null, GameCanvas.images[3]);
                final int lineCount = countLines(GameCanvas.strings[10], 0, 11, true);
                drawWrapped(GameCanvas.strings[10], 0, 120, 124, 1, lineCount, 11, true, 1, 0);
                drawFooter(GameCanvas.strings[22], GameCanvas.strings[23]);
                if (KeyInput.isPressed(20480)) {
                    World.savedStats[2] = World.savedStats[2] + 1;
                    World.restoreState(0);
                    World.reset();
                    KeyInput.reset();
                    System.arraycopy(TileMap.collisionCopy, 0, TileMap.collisionLayer, 0, TileMap.collisionCopy.length);
                    setScreen(6);
                    return;
                }
                if (KeyInput.isPressed(8192)) {
                    if (GameCanvas.previousScreen == 6) {
                        World.unloadLevel(true);
                    }
                    setScreen(3);
                    return;
                }
                break;
            }
            // Flash effect over a black screen. It sits at the hero's position plus bounds offsets
            // scaled by 256 to match the actor coordinates, and starts its animation on the first
            // frame, which is frame 1 because paint counts before switching. Gameplay returns
            // after frame 5.
            case 13: {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                this.flash.x = World.hero.x + (World.hero.bounds[8] << 8);
                this.flash.y = World.hero.y + (World.hero.bounds[1] << 8);
                if (GameCanvas.frame == 1) {
                    this.flash.setAction(0);
                }
                GameCanvas.gameState.paintActors(g);
                this.flash.advanceAnimation();
                this.flash.render(g);
                if (GameCanvas.frame > 5) {
                    setScreen(6);
                    return;
                }
                break;
            }
            // While dialog shows, the hero is held in state 0 on every frame.
            case 14: {
                World.hero.setState(0);
                drawMessage(g);
                return;
            }
            // Results: one stat row appears every 4 frames until all five show at frame 24. Row 1
            // is play time, row 3 shows only on levels 1 and 3, and row 4 shows a medal. After
            // frame 24 the level's score gain and a blinking prompt appear. Any key goes to the
            // ending after the last level, or else frees the results sprite and loads the next
            // level, which nextLevel already selected.
            case 15: {
                fillBand(g, GameCanvas.bgColor, 0, 320);
                GameCanvas.sprites[3].drawFrame(g, 1, 0, 120, 160, false);
                final int[] savedStats = World.savedStats;
                if (GameCanvas.images[2] != null) {
                    g.drawImage(GameCanvas.images[2], 60, 160, 3);
                }
                for (int row = 0; row < ((GameCanvas.frame >= 24) ? 5 : (GameCanvas.frame / 4)); ++row) {
                    String s;
                    if (row == 1) {
                        // play time as h:mm:ss
                        final int seconds = savedStats[row];
                        // Worked example: 3725 seconds gives 1 hour, 125 seconds left, 2 minutes
                        // and 5 seconds, printed as 1:02:05.
                        final int hours = seconds / 3600;
                        final int rest = seconds - hours * 3600;
                        String clock = hours + ":";
                        final int minutes = rest / 60;
                        final int secs = rest - minutes * 60;
                        if (minutes < 10) {
                            clock += "0";
                        }
                        clock = clock + minutes + ":";
                        if (secs < 10) {
                            clock += "0";
                        }
                        s = clock + secs;
                    } else {
                        s = String.valueOf(savedStats[row]);
                    }
                    if (row == 3 && (GameCanvas.level == 1 || GameCanvas.level == 3)) {
                        GameCanvas.sprites[3].drawFrame(g, 1, (GameCanvas.level == 1) ? (row + 2) : (row + 1), 80, 64 + row * 21, false);
                        drawDigits(s, GameCanvas.sprites[3], 115, 64 + row * 21 - 5);
                    } else if (row == 4) {
                        GameCanvas.sprites[3].drawFrame(g, 1, row + 2, 100, 64 + row * 21, false);
                        final int medal = getMedal();
                        GameCanvas.sprites[3].drawFrame(g, 1, medal, 150, 64 + row * 21, false);
                    } else if (row != 3) {
                        GameCanvas.sprites[3].drawFrame(g, 1, row + 1, 80, 64 + row * 21, false);
                        drawDigits(s, GameCanvas.sprites[3], 115, 64 + row * 21 - 5);
                    }
                }
                if (GameCanvas.frame > 24) {
                    GameCanvas.sprites[3].drawFrame(g, 1, 7, 80, 32, false);
                    drawDigits(String.valueOf(GameCanvas.score - GameCanvas.scoreBase), GameCanvas.sprites[3], 125, 39);
                    if (GameCanvas.frame % 8 >= 4) {
                        drawText(GameCanvas.strings[28], 125, 320 - Fonts.lineHeight - 5, GameCanvas.textColor, GameCanvas.outlineColor, 20);
                    }
                    if (KeyInput.anyPressed()) {
                        if (GameCanvas.level == GameCanvas.levelCount) {
                            setScreen(16);
                            return;
                        }
                        releaseSprite(3);
                        setScreen(5);
                        System.gc();
                        return;
                    }
                }
                break;
            }
            // Ending scroll, timed like the intro: the text rises 2 pixels per frame and ends when
            // 2*frame - 80 reaches lineCount*18, or on mask 20480. Both paths unload the level,
            // once more when it was reached from gameplay, and go on to name entry.
            case 16: {
                fillBand(g, 0, 0, 320);
                final int lineCount = countLines(GameCanvas.strings[17], 0, 11, false);
                g.drawImage(GameCanvas.images[1], 0, 320 - GameCanvas.images[1].getHeight(), 20);
                drawWrapped(GameCanvas.strings[17], 0, 120, 320 - 2 * GameCanvas.frame, 1, lineCount, 11, false, 1, GameCanvas.highlightColor);
                g.drawImage(GameCanvas.images[0], 120, GameCanvas.images[0].getHeight() / 2, 3);
                if (2 * GameCanvas.frame - 80 >= lineCount * 18) {
                    GameCanvas.frame = 0;
                    if (GameCanvas.previousScreen == 6) {
                        World.unloadLevel(true);
                    }
                    World.unloadLevel(true);
                    setScreen(18);
                }
                if (KeyInput.isPressed(20480)) {
                    if (GameCanvas.previousScreen == 6) {
                        World.unloadLevel(true);
                    }
                    World.unloadLevel(true);
                    setScreen(18);
                    return;
                }
                break;
            }
            // Settings: opened from the pause menu it offers only the music row, otherwise music
            // and difficulty. Mask 20480 on row 0 toggles music and stops the current track when
            // switching off. Row 1 toggles hardMode.
            case 17: {
                drawScene(g, null, GameCanvas.images[3]);
                drawFooter(GameCanvas.strings[11], GameCanvas.strings[12]);
                if (GameCanvas.previousScreen == 7) {
                    drawMenu(GameCanvas.musicMenu);
                    moveCursor(GameCanvas.musicMenu.length);
                } else {
                    drawMenu(GameCanvas.settingsMenu);
                    moveCursor(GameCanvas.settingsMenu.length);
                }
                if (KeyInput.isPressed(20480)) {
                    if (GameCanvas.cursor == 0) {
                        GameCanvas.musicOn = !GameCanvas.musicOn;
                        if (!GameCanvas.musicOn) {
                            stopMusic(GameCanvas.currentTrack);
                            return;
                        }
                        break;
                    }
                    if (GameCanvas.cursor == 1) {
                        GameCanvas.hardMode = !GameCanvas.hardMode;
                        return;
                    }
                    break;
                }
                if (KeyInput.isPressed(8192)) {
                    setScreen(GameCanvas.previousScreen);
                    return;
                }
                break;
            }
            // Name entry for a new high score: any key goes to editName, and mask 4096 copies the
            // name into the table, saves it and returns to the main menu with the score cleared.
            // The message line depends on whether a new row exists, and the bottom prompt blinks
            // on frames 4 to 7 of every 8.
            case 18: {
                drawScene(g, null, GameCanvas.images[3]);
                drawText("木叶忍者榜", 120, 53, GameCanvas.outlineColor, GameCanvas.highlightColor, 33);
                g.setColor(16777215);
                drawScoreTable(g, 40, 50);
                if (KeyInput.anyPressed()) {
                    editName(GameCanvas.lastKey);
                }
                if (KeyInput.isPressed(4096)) {
                    commitName();
                    saveScores();
                    setScreen(3);
                    GameCanvas.score = 0;
                    GameCanvas.scoreBase = 0;
                }
                if (GameCanvas.newScoreRow == -1) {
                    drawText(GameCanvas.strings[37], 120, 320 - 2 * Fonts.lineHeight - 5, GameCanvas.highlightColor, GameCanvas.outlineColor, 33);
                } else {
                    drawText(GameCanvas.strings[38], 120, 320 - 2 * Fonts.lineHeight - 5, GameCanvas.highlightColor, GameCanvas.outlineColor, 33);
                }
                if (GameCanvas.frame % 8 >= 4) {
                    drawText(GameCanvas.strings[36], 120, 320 - Fonts.lineHeight - 5, GameCanvas.textColor, GameCanvas.outlineColor, 33);
                    return;
                }
                break;
            }
            // Score table view: clearing newScoreRow makes every row draw its stored name, with no
            // editing cursor.
            case 19: {
                drawScene(g, null, GameCanvas.images[3]);
                drawText("木叶忍者榜", 120, 53, GameCanvas.outlineColor, GameCanvas.highlightColor, 33);
                g.setColor(16777215);
                GameCanvas.newScoreRow = -1;
                drawScoreTable(g, 40, 50);
                if (KeyInput.isPressed(8192)) {
                    setScreen(3);
                }
                drawFooter("", GameCanvas.strings[12]);
                break;
            }
            // New-game confirmation when progress exists: mask 20480 resets unlocks, progress and
            // score, saves that and starts the intro; mask 8192 returns to the main menu.
            case 20: {
                drawScene(g, null, GameCanvas.images[3]);
                final int lineCount = countLines(GameCanvas.strings[39], 0, 11, true);
                drawWrapped(GameCanvas.strings[39], 0, 120, 160, 1, lineCount, 11, true, 0, 0);
                if (KeyInput.isPressed(20480)) {
                    setScreen(1);
                    GameCanvas.unlockedLevels = 1;
                    GameCanvas.progress = 0;
                    GameCanvas.score = 0;
                    GameCanvas.scoreBase = 0;
                    saveProgress();
                } else if (KeyInput.isPressed(8192)) {
                    setScreen(3);
                }
                drawFooter(GameCanvas.strings[22], GameCanvas.strings[23]);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Loads a level over several paints, one stage per call, and returns the new percentage. Calls
     * from 0 return 10, 20, 40, 60, 70, 80 and then 100, so loading takes seven paints. The order
     * matters: loadScenes sets dialogSection before loadStrings reads it, and the last stage
     * snapshots World.records into startRecords once everything is read.
     */
    public final int loadStep(final int levelIndex, final int previousLevel) {
        if (GameCanvas.loadPercent < 10) {
            // The first stage unloads the old level before anything new is read.
            World.unloadLevel(false);
            GameCanvas.loadPercent = 10;
        } else if (GameCanvas.loadPercent < 20) {
            GameCanvas.loadPercent = 20;
        } else if (GameCanvas.loadPercent < 40) {
            loadScenes(levelIndex);
            loadStrings(GameCanvas.dialogSection);
            GameCanvas.loadPercent = 40;
        } else if (GameCanvas.loadPercent < 60) {
            GameCanvas.loadPercent = 60;
        } else if (GameCanvas.loadPercent < 70) {
            TileMap.load(levelIndex);
            GameCanvas.loadPercent = 70;
        } else if (GameCanvas.loadPercent < 80) {
            loadAnimations(levelIndex, previousLevel);
            GameCanvas.loadPercent = 80;
        } else {
            // The flash actor is given class 12 in the last stage, after loadAnimations has read
            // this level's animations.
            this.flash.setClassId(12);
            System.arraycopy(World.records, 0, World.startRecords, 0, World.records.length);
            GameCanvas.loadPercent = 100;
        }
        // Debug memory output, drawn through the static graphics of the current paint.
        if (DebugConfig.memoryLog) {
            System.out.println(" ++++ System Total Memory " + Runtime.getRuntime().totalMemory());
            GameCanvas.graphics.setColor(16711680);
            GameCanvas.graphics.drawString(" ++++ System Total Memory " + Runtime.getRuntime().totalMemory(), 20, 20, 20);
        }
        if (DebugConfig.memoryLog) {
            System.out.println(" ++++ System free Memory " + Runtime.getRuntime().freeMemory());
            GameCanvas.graphics.setColor(16711680);
            GameCanvas.graphics.drawString(" ++++ System free Memory " + Runtime.getRuntime().freeMemory(), 20, 20, 20);
        }
        return GameCanvas.loadPercent;
    }

    /**
     * Reads one sprite resource into the given slot. Errors are printed only when traceErrors is
     * set, and the slot then keeps whatever Sprite2 was created before the failure.
     */
    private static void loadSprite(final String path, final int slot) {
        try {
            final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(path));
            GameCanvas.sprites[slot] = new Sprite2();
            GameCanvas.sprites[slot].load(dataInputStream);
            dataInputStream.close();
        } catch (Exception ex) {
            if (DebugConfig.traceErrors) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Releases the sprite and clears the slot so later "== null" checks load it again.
     */
    private static void releaseSprite(final int slot) {
        if (GameCanvas.sprites[slot] != null) {
            GameCanvas.sprites[slot].release();
            GameCanvas.sprites[slot] = null;
        }
    }

    /**
     * Loads only the animations this level needs that the previous level did not have. Worked
     * example: previous mask 0b0111 and new mask 0b1101 XOR to 0b1010, and AND with the new mask
     * leaves 0b1000, so only animation 3 is read. Animations the new level drops are not released
     * here.
     */
    private static void loadAnimations(final int levelIndex, final int previousLevel) {
        // only animations needed by this level and not already loaded for the previous one
        final long changed = ((previousLevel == -1) ? 0L : GameCanvas.levelMasks[previousLevel]) ^ GameCanvas.levelMasks[levelIndex];
        final long needed;
        if ((needed = (changed & GameCanvas.levelMasks[levelIndex])) != 0L) {
            try {
                // animation.bin starts with a short count, then count + 1 int offsets, then the
                // sprite blobs back to back. Blobs that are not needed are skipped by the
                // difference of neighbouring offsets.
                final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/animation.bin"));
                final int[] offsets = new int[dataInputStream.readShort() + 1];
                for (int i = 0; i < offsets.length; ++i) {
                    offsets[i] = dataInputStream.readInt();
                }
                for (int anim = 0; anim < GameCanvas.animCount; ++anim) {
                    if ((needed & 1L << anim) != 0L) {
                        if (DebugConfig.memoryLog) {
                            DebugConfig.freeBefore = Runtime.getRuntime().freeMemory();
                            System.out.println("before read a ANIMATION free memory is:" + DebugConfig.freeBefore);
                        }
                        World.sprites[anim] = new Sprite2();
                        World.sprites[anim].load(dataInputStream);
                        if (DebugConfig.memoryLog) {
                            DebugConfig.usedMemory = DebugConfig.freeBefore - Runtime.getRuntime().freeMemory();
                            System.out.println("after read a ANIMATION used memory is:" + DebugConfig.usedMemory);
                        }
                    } else {
                        dataInputStream.skip(offsets[anim + 1] - offsets[anim]);
                    }
                }
                dataInputStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads config.bin in this order: a byte level count and count + 1 int scene offsets, a byte
     * animation count, one long animation mask per level, then a byte class count with three bytes
     * per class (animation, draw order, flags). Errors are logged only when configLog is set.
     */
    private static void loadConfig() {
        try {
            final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/config.bin"));
            GameCanvas.levelCount = dataInputStream.readByte();
            GameCanvas.sceneOffsets = new int[GameCanvas.levelCount + 1];
            for (int i = 0; i < GameCanvas.sceneOffsets.length; ++i) {
                GameCanvas.sceneOffsets[i] = dataInputStream.readInt();
            }
            GameCanvas.animCount = dataInputStream.readByte();
            // The animation table is sized once, on the first load only.
            if (World.sprites == null) {
                World.sprites = new Sprite2[GameCanvas.animCount];
            }
            GameCanvas.levelMasks = new long[GameCanvas.levelCount];
            for (int j = 0; j < GameCanvas.levelCount; ++j) {
                GameCanvas.levelMasks[j] = dataInputStream.readLong();
                // Bit 0 is forced on in every level mask, so animation 0 is part of every level.
                GameCanvas.levelMasks[j] = GameCanvas.levelMasks[j] | 1L;
            }
            GameCanvas.classCount = dataInputStream.readByte();
            World.classAnimations = new byte[GameCanvas.classCount];
            World.classDrawOrder = new byte[GameCanvas.classCount];
            World.classFlags = new byte[GameCanvas.classCount];
            for (int k = 0; k < GameCanvas.classCount; ++k) {
                World.classAnimations[k] = dataInputStream.readByte();
                World.classDrawOrder[k] = dataInputStream.readByte();
                World.classFlags[k] = dataInputStream.readByte();
            }
            dataInputStream.close();
        } catch (Exception ex) {
            if (DebugConfig.configLog) {
                System.out.println("/config.binis  failing Load");
                ex.printStackTrace();
            }
        }
    }

    /**
     * string.bin holds a short count and count + 1 int offsets measured from the end of that
     * table, followed by the sections. Section 1 fills strings from index 3 while strings is still
     * null. Any other section, or section 1 once strings exists, replaces dialogLines.
     */
    private static void loadStrings(final int section) {
        try {
            final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/string.bin"));
            final int[] offsets = new int[dataInputStream.readShort() + 1];
            for (int i = 0; i < offsets.length; ++i) {
                offsets[i] = dataInputStream.readInt();
            }
            // A negative section reads from the start of the data, just after the offset table.
            if (section >= 0) {
                dataInputStream.skip(offsets[section]);
            }
            if (section == 1 && GameCanvas.strings == null) {
                GameCanvas.strings = new String[dataInputStream.readShort() + 3];
                for (int j = 3; j < GameCanvas.strings.length; ++j) {
                    GameCanvas.strings[j] = dataInputStream.readUTF();
                }
            } else {
                GameCanvas.dialogLines = new String[dataInputStream.readShort()];
                for (int k = 0; k < GameCanvas.dialogLines.length; ++k) {
                    GameCanvas.dialogLines[k] = dataInputStream.readUTF();
                }
            }
            dataInputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads one level's block from scenes.bin at its offset in sceneOffsets: a short dialog
     * section, an int, a short actor count, count + 1 int byte offsets into the record data, the
     * shorts of that data, and then the groups read by World.loadGroups.
     */
    private static void loadScenes(final int levelIndex) {
        try {
            final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/scenes.bin"));
            dataInputStream.skip(GameCanvas.sceneOffsets[levelIndex]);
            GameCanvas.dialogSection = dataInputStream.readShort();
            dataInputStream.readInt();
            World.actorCount = dataInputStream.readShort();
            World.recordActor = new short[World.actorCount];
            final int[] offsets = new int[World.actorCount + 1];
            World.recordStart = new short[World.actorCount + 1];
            World.recordMasks = new long[World.actorCount];
            for (int i = 0; i < offsets.length; ++i) {
                offsets[i] = dataInputStream.readInt();
                // The offsets count bytes while records holds shorts, so each is halved; an offset
                // of 40 bytes gives record index 20.
                World.recordStart[i] = (short) (offsets[i] >> 1);
            }
            World.records = new short[offsets[World.actorCount] >> 1];
            for (int j = 0; j < World.records.length; ++j) {
                World.records[j] = dataInputStream.readShort();
            }
            World.loadGroups(dataInputStream);
            dataInputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Paint loop: repaint and serviceRepaints draw one frame synchronously, then the thread sleeps
     * for the rest of an 80 ms frame. A 30 ms paint sleeps 50 ms, and a paint over 80 ms, or a
     * clock stepping backwards, skips the sleep. While paused it calls quit, which ends the app.
     */
    public final void run() {
        while (GameCanvas.screenId != -2) {
            GameCanvas.frameStart = System.currentTimeMillis();
            if (!GameCanvas.paused) {
                this.repaint();
                this.serviceRepaints();
                GameCanvas.frameTime = System.currentTimeMillis() - GameCanvas.frameStart;
                if (GameCanvas.frameTime >= 0L && GameCanvas.frameTime <= 80L) {
                    try {
                        Thread.sleep(80L - GameCanvas.frameTime);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                continue;
            }
            quit();
        }
    }

    /**
     * Adds the key's mask to the held-key buffer and remembers the raw code for name entry, then
     * passes a snapshot of the buffer to KeyInput.
     */
    public final void keyPressed(final int keyCode) {
        final int keyMask = KeyInput.keyToMask(keyCode);
        KeyInput.keyBuffer |= keyMask;
        GameCanvas.lastKey = keyCode;
        if (DebugConfig.keyLog) {
            System.out.print("press -----> ");
        }
        KeyInput.offer(KeyInput.keyBuffer);
    }

    /**
     * Clears that key's mask from the held-key buffer and hands KeyInput the new snapshot.
     */
    public final void keyReleased(final int keyCode) {
        GameCanvas.lastKey = 0;
        KeyInput.keyBuffer &= ~KeyInput.keyToMask(keyCode);
        if (DebugConfig.keyLog) {
            System.out.print("release <----- ");
        }
        KeyInput.offer(KeyInput.keyBuffer);
    }

    /**
     * Loads "/name.png" from the jar, returning null instead of throwing when it is missing or
     * unreadable.
     */
    public static final Image loadImage(final String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Drops the image reference and requests a collection so its memory can be reclaimed.
     */
    public static final void releaseImage(final int slot) {
        GameCanvas.images[slot] = null;
        System.gc();
    }

    /**
     * Moves to the next level after one is won and shows the results. After the last level the
     * score gain is added only when that was the furthest level reached; the total always goes
     * into the score table, every level is unlocked and progress returns to 0. Otherwise the gain
     * is added, progress becomes the new level and the next level unlocks. Progress is saved in
     * both cases.
     */
    public static final void nextLevel() {
        ++GameCanvas.level;
        if (GameCanvas.level == GameCanvas.levelCount) {
            if (GameCanvas.level >= GameCanvas.unlockedLevels) {
                World.savedStats[1] = (int) ((System.currentTimeMillis() - GameCanvas.playedMillis) / 1000L);
                GameCanvas.scoreBase = GameCanvas.score;
                GameCanvas.score += computeScore();
            }
            insertScore(GameCanvas.score);
            saveScores();
            if (GameCanvas.unlockedLevels < GameCanvas.levelCount) {
                GameCanvas.unlockedLevels = GameCanvas.levelCount;
            }
            GameCanvas.progress = 0;
            setScreen(15);
        } else {
            World.savedStats[1] = (int) ((System.currentTimeMillis() - GameCanvas.playedMillis) / 1000L);
            GameCanvas.scoreBase = GameCanvas.score;
            GameCanvas.score += computeScore();
            GameCanvas.progress = GameCanvas.level;
            if (GameCanvas.unlockedLevels < GameCanvas.level + 1) {
                GameCanvas.unlockedLevels = GameCanvas.level + 1;
            }
            setScreen(15);
        }
        saveProgress();
    }

    /**
     * Moves the frame by shakeOffset and flips its sign so the picture jumps up and down.
     * shakeTicks is compared before it is decremented, so a value of 3 shakes four frames.
     */
    public final void applyShake(final Graphics g) {
        if (GameCanvas.shaking) {
            g.translate(0, GameCanvas.shakeOffset);
            GameCanvas.shakeOffset = -GameCanvas.shakeOffset;
            if (GameCanvas.shakeTicks-- == 0) {
                GameCanvas.shaking = false;
            }
        }
    }

    /**
     * Acts on a pause-menu item, given as its string id: 4 resumes play, 5 opens help, 6 opens
     * about, 7 asks to quit, 8 opens settings, and 14 unloads the level and returns to the main
     * menu starting from level 0.
     */
    public final void handleMainKey(final int item) {
        if (KeyInput.isPressed(20480)) {
            GameCanvas.frame = -1;
            switch (item) {
                case 4: {
                    setScreen(6);
                    return;
                }
                case 5: {
                    setScreen(9);
                    return;
                }
                case 6: {
                    setScreen(2);
                    return;
                }
                case 7: {
                    System.gc();
                    setScreen(-1);
                    break;
                }
                case 8: {
                    setScreen(17);
                    return;
                }
                case 14: {
                    GameCanvas.level = 0;
                    GameCanvas.previousLevel = -1;
                    World.unloadLevel(true);
                    setScreen(3);
                    return;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Acts on a main-menu row whose order matches mainMenuLabels. Row 0 goes straight to the intro
     * when there is no score, progress or extra unlock, and otherwise asks for confirmation first
     * because starting over overwrites the saved progress.
     */
    public final void handleMenuChoice(final int item) {
        if (KeyInput.isPressed(20480)) {
            GameCanvas.frame = -1;
            switch (item) {
                case 0: {
                    if (GameCanvas.score <= 0 && GameCanvas.unlockedLevels <= 1 && GameCanvas.progress <= 0) {
                        setScreen(1);
                        return;
                    }
                    setScreen(20);
                    return;
                }
                case 1: {
                    setScreen(4);
                    return;
                }
                case 2: {
                    setScreen(9);
                    return;
                }
                case 3: {
                    setScreen(17);
                    return;
                }
                case 4: {
                    setScreen(2);
                    return;
                }
                case 5: {
                    setScreen(19);
                    return;
                }
                case 6: {
                    System.gc();
                    setScreen(-1);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Draws black bars closing in from the top and bottom, sized by the transition step capped at
     * 8. Step 0 gives bars of 64 and 32 pixels; step 4 gives 64 + 48 = 112 and 32 + 64 = 96. At
     * step 8 the bars are 161 each and cover all 320 rows, so the edge lines are left out.
     */
    public static final void drawTransition() {
        if (GameCanvas.transitionDir == 1) {
            GameCanvas.transitionStep--;
            if (GameCanvas.transitionStep < 0) {
                GameCanvas.transitionStep = 0;
                GameCanvas.transitionDir = 0;
            }
        } else if (GameCanvas.transitionDir == -1) {
            GameCanvas.transitionStep += 2;
        } else {
            GameCanvas.transitionStep = 0;
        }
        final int step = (GameCanvas.transitionStep > 8) ? 8 : GameCanvas.transitionStep;
        final int topHeight = 64 + step * 97 / 8;
        final int bottomHeight = 32 + step * 129 / 8;
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 240, topHeight);
        GameCanvas.graphics.fillRect(0, 320 - bottomHeight, 240, bottomHeight);
        if (step == 8) {
            return;
        }
        // Two-pixel edge on each bar: a darker line against the bar and a lighter one beside it.
        GameCanvas.graphics.setColor(4276545);
        GameCanvas.graphics.drawLine(0, topHeight, 240, topHeight);
        GameCanvas.graphics.drawLine(0, 320 - bottomHeight - 1, 240, 320 - bottomHeight - 1);
        GameCanvas.graphics.setColor(6974058);
        GameCanvas.graphics.drawLine(0, topHeight + 1, 240, topHeight + 1);
        GameCanvas.graphics.drawLine(0, 320 - bottomHeight - 2, 240, 320 - bottomHeight - 2);
    }

    // dialog lines are stored as "faceId|text"
    public static final void parseMessage() {
        if (GameCanvas.dialogIndex == -1 || GameCanvas.dialogIndex > GameCanvas.dialogLast) {
            return;
        }
        final String line = GameCanvas.dialogLines[GameCanvas.dialogIndex];
        int n = 0;
        while (line.charAt(n) != '|') {
            ++n;
        }
        final String faceText = GameCanvas.dialogLines[GameCanvas.dialogIndex].substring(0, n);
        GameCanvas.message = GameCanvas.dialogLines[GameCanvas.dialogIndex].substring(n + 1, GameCanvas.dialogLines[GameCanvas.dialogIndex].length());
        GameCanvas.faceId = Integer.parseInt(faceText);
    }

    /**
     * Draws the dialog frame, then the speaker's face from set faceId + 1, but only for ids 0 to
     * 28.
     */
    public static final void drawMessageIcon(final Graphics g) {
        GameCanvas.graphics.setColor(16711680);
        GameCanvas.sprites[2].drawFrame(g, 0, 0, 120, 160, false);
        if (GameCanvas.faceId > 28 || GameCanvas.faceId == -1) {
            return;
        }
        if (GameCanvas.faceId == 0) {
            GameCanvas.sprites[2].drawFrame(g, GameCanvas.faceId + 1, 0, 120, 160, false);
            return;
        }
        GameCanvas.sprites[2].drawFrame(g, GameCanvas.faceId + 1, 0, 120, 160, false);
    }

    /**
     * Runs one frame of dialog with two lines per page, so 5 lines need 3 pages. A key press
     * advances to the next page, then to the next line, and past the last line closes the dialog
     * and returns to gameplay. Drawing happens only when dialogDirty is set, so a page changed by
     * a key press is drawn on the following frame.
     */
    public static final void drawMessage(final Graphics g) {
        if (GameCanvas.dialogIndex == -1 || GameCanvas.dialogLast == -1 || GameCanvas.dialogIndex > GameCanvas.dialogLast) {
            return;
        }
        parseMessage();
        final int lineCount = countLines(GameCanvas.message, 0, 0, true);
        // two lines per page
        int pages;
        if (lineCount % 2 == 0) {
            pages = lineCount / 2;
        } else {
            pages = lineCount / 2 + 1;
        }
        if (pages <= 0) {
            return;
        }
        // Presses count only when the current page is already drawn, so a key cannot skip a page
        // before it shows.
        if (KeyInput.anyPressed() && !GameCanvas.dialogDirty) {
            if (GameCanvas.dialogPage < pages) {
                ++GameCanvas.dialogPage;
                GameCanvas.dialogDirty = true;
            } else if (GameCanvas.dialogPage == pages) {
                if (GameCanvas.dialogIndex < GameCanvas.dialogLast && GameCanvas.dialogIndex != GameCanvas.dialogLast) {
                    ++GameCanvas.dialogIndex;
                    GameCanvas.dialogPage = 1;
                    GameCanvas.charCount = 0;
                    GameCanvas.dialogDirty = true;
                } else if (GameCanvas.dialogIndex >= GameCanvas.dialogLast) {
                    setScreen(6);
                    GameCanvas.dialogLast = -1;
                    GameCanvas.dialogIndex = -1;
                    GameCanvas.message = null;
                    GameCanvas.charCount = 0;
                    GameCanvas.dialogPage = 1;
                    GameCanvas.faceId = -1;
                    GameCanvas.dialogDirty = false;
                }
            }
        } else if (GameCanvas.dialogDirty) {
            // Redraws the world, clears a band from y 281 down and draws two lines from charCount.
            // drawWrappedTo advances charCount as it consumes characters, which is how the next
            // page starts where this one ended.
            GameCanvas.gameState.paintWorld(g);
            fillBand(GameCanvas.graphics, 0, 281, 39);
            drawWrapped(GameCanvas.message, GameCanvas.charCount, 19, 279, 4, 2, 11, true, 1, GameCanvas.highlightColor);
            drawMessageIcon(g);
            GameCanvas.dialogDirty = false;
        }
    }

    /**
     * Joins two bytes big-endian; the low byte is masked so its sign does not spread, for example
     * 0x01 and 0xFF give 511.
     */
    public static final short bytesToShort(final byte high, final byte low) {
        return (short) (high << 8 | (low & 0xFF));
    }

    // record layout: unlocked levels, saved level, score as a big-endian int
    public static final void syncProgress(final boolean save) {
        RecordStore store = null;
        if (!save) {
            GameCanvas.unlockedLevels = 1;
            GameCanvas.progress = 0;
        }
        try {
            store = RecordStore.openRecordStore("r", true);
            final RecordEnumeration enumerateRecords = store.enumerateRecords(null, null, false);
            if (save) {
                final byte[] array = new byte[6];
                array[0] = (byte) GameCanvas.unlockedLevels;
                array[1] = (byte) GameCanvas.progress;
                writeInt(array, 2, GameCanvas.score);
                if (enumerateRecords.hasNextElement()) {
                    store.setRecord(enumerateRecords.nextRecordId(), array, 0, 6);
                } else {
                    store.addRecord(array, 0, 6);
                }
            } else if (enumerateRecords.hasNextElement()) {
                final byte[] record = store.getRecord(enumerateRecords.nextRecordId());
                GameCanvas.unlockedLevels = record[0];
                GameCanvas.progress = record[1];
                GameCanvas.score = readInt(record, 2);
            }
            enumerateRecords.destroy();
        } catch (Exception ex) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex2) {}
    }

    public static final void saveProgress() {
        syncProgress(true);
    }

    public static final void loadProgress() throws Exception {
        syncProgress(false);
    }

    /**
     * Centres n rows of 18 pixels vertically: y = (320 - n*18)/2 + (i + 2)*18, so for two rows i =
     * 0 sits at 178 and i = 1 at 196. Settings rows get the on/off or difficulty label appended,
     * and the cursor row is drawn in selectColor.
     */
    public final void drawMenu(final int[] items) {
        final int length = items.length;
        for (int i = 0; i < length; ++i) {
            final int y = (320 - length * 18) / 2 + (i + 2) * 18;
            String s = GameCanvas.strings[items[i]];
            if (items == GameCanvas.settingsMenu) {
                if (i == 0) {
                    s = s + " : " + GameCanvas.strings[GameCanvas.musicOn ? 19 : 20];
                } else if (i == 1) {
                    s = s + " : " + GameCanvas.strings[GameCanvas.hardMode ? 42 : 41];
                }
            } else if (items == GameCanvas.musicMenu) {
                s = s + " : " + GameCanvas.strings[GameCanvas.musicOn ? 19 : 20];
            }
            if (GameCanvas.cursor == i) {
                drawText(s, 120, y, GameCanvas.selectColor, GameCanvas.outlineColor, 33);
            } else {
                drawText(s, 120, y, GameCanvas.highlightColor, GameCanvas.outlineColor, 33);
            }
        }
    }

    /**
     * Draws every label at y = 62 + 18*j, then redraws the selected one on top in textColor and
     * outlined so it stands out.
     */
    public final void drawChoices(final int[] items) {
        final String selected = GameCanvas.strings[items[GameCanvas.cursor]];
        final String[] labels = new String[items.length];
        for (int i = 0; i < items.length; ++i) {
            labels[i] = GameCanvas.strings[items[i]];
        }
        for (int j = 0; j < items.length; ++j) {
            drawWrapped(labels[j], 0, 120, 62 + 18 * j, 1, 1, 11, false, 1, 0);
        }
        drawText(selected, 120, 62 + 18 * GameCanvas.cursor, GameCanvas.textColor, GameCanvas.outlineColor, 17);
    }

    /**
     * Creates, realizes and prefetches a MIDI player for every track file; an exception leaves the
     * remaining tracks without players.
     */
    public final void loadMusic() {
        try {
            if (GameCanvas.players == null) {
                GameCanvas.players = new Player[GameCanvas.trackFiles.length];
            }
            for (int i = 0; i < GameCanvas.trackFiles.length; ++i) {
                GameCanvas.players[i] = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/" + GameCanvas.trackFiles[i]), "audio/midi");
                GameCanvas.players[i].realize();
                GameCanvas.players[i].prefetch();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts a track unless music is off, the player is missing or it is already started (state
     * 400 is STARTED in the media API). It stops the current track first. A player not in
     * PREFETCHED (300) is realized and prefetched before it starts. Tracks 0 to 3 loop forever and
     * tracks 4 and 5 play once.
     */
    public static final void playMusic(final int track) {
        if (!GameCanvas.musicOn) {
            return;
        }
        if (GameCanvas.players[track] == null || GameCanvas.players[track].getState() == 400) {
            return;
        }
        if (GameCanvas.currentTrack >= 0) {
            stopMusic(GameCanvas.currentTrack);
        }
        GameCanvas.currentTrack = track;
        try {
            if (GameCanvas.players[track].getState() != 300) {
                GameCanvas.players[track].realize();
                GameCanvas.players[track].prefetch();
                if (track <= 3) {
                    GameCanvas.players[track].setLoopCount(-1);
                } else {
                    GameCanvas.players[track].setLoopCount(1);
                }
                GameCanvas.players[track].start();
            } else {
                if (track <= 3) {
                    GameCanvas.players[track].setLoopCount(-1);
                } else {
                    GameCanvas.players[track].setLoopCount(1);
                }
                GameCanvas.players[track].start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops the track only if it is running; a null player array or any player error is ignored.
     */
    public static final void stopMusic(final int track) {
        try {
            if (GameCanvas.players[track] == null) {
                return;
            }
            if (GameCanvas.players[track].getState() == 400) {
                GameCanvas.players[track].stop();
            }
        } catch (Exception ex) {}
    }

    /**
     * Shows a string for 16 frames together with a count taken from the stat that goes with that
     * string id (fixed at 10 for id 27).
     */
    public static final void showToast(final int stringId) {
        GameCanvas.toastTicks = 16;
        GameCanvas.message = GameCanvas.strings[stringId];
        if (stringId == 25 || stringId == 24) {
            GameCanvas.toastCount = World.savedStats[3];
        } else if (stringId == 26) {
            GameCanvas.toastCount = World.savedStats[0];
        } else if (stringId == 27) {
            GameCanvas.toastCount = 10;
        }
    }

    /**
     * Counts the toast down one frame and clears it when the counter reaches 0. While it shows,
     * the text is drawn at y 160 + ticks, so it rises one pixel per frame.
     */
    public static final void updateToast() {
        --GameCanvas.toastTicks;
        if (GameCanvas.toastTicks == 0) {
            GameCanvas.toastTicks = 0;
            GameCanvas.toastCount = 0;
            GameCanvas.message = null;
        }
        if (GameCanvas.message != null) {
            drawText(GameCanvas.message + " x " + String.valueOf(GameCanvas.toastCount), 120, 160 + GameCanvas.toastTicks, GameCanvas.textColor, GameCanvas.outlineColor, 33);
        }
    }

    /**
     * Inserts a score into the table, which is kept in descending order, at the first row whose
     * value it equals or beats. The rows below move down and the last one is dropped. Worked
     * example: 300 into [500,300,100,0,0,0] lands at row 1, giving [500,300,300,100,0,0]. The new
     * row gets the name "AAA", which is also loaded into the edit buffer. Returns -1 and changes
     * nothing when the score beats no row.
     */
    public static final int insertScore(final int value) {
        int row = -1;
        int i = 0;
        while (i < GameCanvas.scoreValues.length) {
            if (value < GameCanvas.scoreValues[i]) {
                i++;
                continue;
            }
            for (int j = GameCanvas.scoreValues.length - 2; j >= i; --j) {
                GameCanvas.scoreValues[j + 1] = GameCanvas.scoreValues[j];
                GameCanvas.scoreNames[j + 1] = GameCanvas.scoreNames[j];
            }
            GameCanvas.scoreValues[i] = value;
            GameCanvas.scoreNames[i] = "AAA";
            GameCanvas.nameBuffer.delete(0, GameCanvas.nameBuffer.length());
            GameCanvas.nameBuffer.insert(0, GameCanvas.scoreNames[i]);
            row = i;
            break;
        }
        GameCanvas.newScoreRow = row;
        return row;
    }

    /**
     * Copies the edited name into the new row; does nothing when the last score made no row.
     */
    public static final void commitName() {
        if (GameCanvas.newScoreRow >= 0) {
            GameCanvas.scoreNames[GameCanvas.newScoreRow] = GameCanvas.nameBuffer.toString();
        }
    }

    /**
     * Draws the six rows one line apart, starting two lines below top, with names at x and values
     * 120 pixels to the right. The row being named draws the live edit buffer with its cursor.
     */
    public static final void drawScoreTable(final Graphics g, final int x, final int top) {
        int y = top + Fonts.lineHeight * 2;
        for (int i = 0; i < 6; ++i) {
            g.setColor(16777215);
            if (i == GameCanvas.newScoreRow) {
                drawNameCursor(g, x, y);
            } else {
                drawBitmapText(GameCanvas.scoreNames[i], 0, GameCanvas.scoreNames[i].length(), x, y);
            }
            g.setColor(16777215);
            drawBitmapText(String.valueOf(GameCanvas.scoreValues[i]), 0, String.valueOf(GameCanvas.scoreValues[i]).length(), x + 120, y);
            y += Fonts.lineHeight;
        }
    }

    /**
     * Handles one key on the name screen. Codes -4 and 5 move the cursor right and codes -3 and 2
     * move it left, both wrapping. A multi-tap letter replaces the character at the cursor. The
     * letter is worked out before the cursor moves.
     */
    public static final void editName(final int keyCode) {
        final char nextLetter = nextLetter(keyCode);
        switch (keyCode) {
            case -4:
            case 5: {
                ++GameCanvas.nameCursor;
                if (GameCanvas.nameCursor > GameCanvas.nameBuffer.length() - 1) {
                    GameCanvas.nameCursor = 0;
                }
                break;
            }
            case -3:
            case 2: {
                --GameCanvas.nameCursor;
                if (GameCanvas.nameCursor < 0) {
                    GameCanvas.nameCursor = GameCanvas.nameBuffer.length() - 1;
                }
                break;
            }
            default:
                break;
        }
        if (nextLetter != '\0') {
            GameCanvas.nameBuffer.setCharAt(GameCanvas.nameCursor, nextLetter);
        }
    }

    /**
     * Draws the edit buffer letter by letter, 9 pixels apart, with the cursor letter in red.
     * blinkCounter rises on every call and the cursor letter is left out on every tenth, which
     * makes it blink.
     */
    public static final void drawNameCursor(final Graphics g, int x, final int y) {
        for (int i = 0; i < GameCanvas.nameBuffer.length(); ++i) {
            if (i == GameCanvas.nameCursor) {
                // the cursor letter blinks
                if (GameCanvas.blinkCounter++ % 10 == 0) {
                    x += 9;
                    continue;
                }
                g.setColor(16711680);
            } else {
                g.setColor(16777215);
            }
            drawBitmapText(String.valueOf(GameCanvas.nameBuffer.charAt(i)), 0, 1, x, y);
            x += 9;
        }
    }

    /**
     * Draws characters with the font sprite, letters from set 1 and digits from set 0. Any other
     * character reuses the previous frame and set, or frame 0 of set 0 when it comes first. Each
     * glyph sits 10 pixels times its string index to the right of x.
     */
    public static final void drawBitmapText(final String s, final int from, final int to, final int x, final int y) {
        int frameIndex = 0;
        int set = 0;
        for (int i = from; i < to; ++i) {
            final char ch;
            if ((ch = s.charAt(i)) >= 'A' && ch <= 'Z') {
                frameIndex = ch - 'A' + GameCanvas.letterBase;
                set = 1;
            }
            if (ch >= '0' && ch <= '9') {
                frameIndex = ch - '0' + GameCanvas.digitBase;
                set = 0;
            }
            if (frameIndex < 0) {
                frameIndex = 0;
            }
            GameCanvas.sprites[4].drawFrame(GameCanvas.graphics, set, frameIndex, x + i * 10, y, false);
        }
    }

    // multi-tap letter entry on the number keys
    private static final char nextLetter(final int keyCode) {
        final int keyIndex;
        if ((keyIndex = keyToIndex(keyCode)) == -128) {
            GameCanvas.lastKeyIndex = -1;
            return '\0';
        }
        if (GameCanvas.lastKeyIndex != keyIndex) {
            GameCanvas.lastKeyIndex = keyIndex;
            for (int i = 0; i < GameCanvas.keyPresses.length; ++i) {
                GameCanvas.keyPresses[i] = -1;
            }
        }
        ++GameCanvas.keyPresses[keyIndex];
        if (GameCanvas.keyPresses[keyIndex] > GameCanvas.keyLetters[keyIndex].length() - 1) {
            GameCanvas.keyPresses[keyIndex] = 0;
        }
        return GameCanvas.keyLetters[keyIndex].charAt(GameCanvas.keyPresses[keyIndex]);
    }

    /**
     * Maps the number key codes '0'..'9' to 0..9, '*' to 10 and '#' to 11; -128 marks any other
     * key.
     */
    private static final int keyToIndex(final int keyCode) {
        if (48 <= keyCode && keyCode <= 57) {
            return keyCode - 48;
        }
        if (keyCode == 42) {
            return 10;
        }
        if (keyCode == 35) {
            return 11;
        }
        return -128;
    }

    /**
     * Draws a string of digits and ':' with set 2 of the given sprite, 10 pixels per character:
     * each digit uses the frame equal to its value, and ':' uses frame 10. Any other character
     * throws NumberFormatException from parseInt.
     */
    public final void drawDigits(final String s, final Sprite2 sprite, final int x, final int y) {
        for (int i = s.length() - 1; i >= 0; --i) {
            for (int j = 0; j < GameCanvas.digits.length; ++j) {
                if (s.charAt(i) == ':') {
                    sprite.drawFrame(GameCanvas.graphics, 2, GameCanvas.digits.length, x + i * 10, y, false);
                } else if (Integer.parseInt(String.valueOf(s.charAt(i))) == GameCanvas.digits[j]) {
                    sprite.drawFrame(GameCanvas.graphics, 2, GameCanvas.digits[j], x + i * 10, y, false);
                }
            }
        }
    }

    /**
     * Level score: 200 per savedStats[0], plus 10 per savedStats[3], minus 100 per savedStats[2]
     * and minus half of savedStats[1]. Stats 3, 120, 1 and 20 give 600 + 200 - 100 - 60 = 640. The
     * result is cut to 16 bits before the test, and anything not positive counts as 0.
     */
    public static final short computeScore() {
        final short value;
        if ((value = (short) (World.savedStats[0] * 200 + World.savedStats[3] * 10 - World.savedStats[2] * 100 - World.savedStats[1] * 50 / 100)) > 0) {
            return value;
        }
        return 0;
    }

    /**
     * Picks the medal frame for this level's score gain by testing the thresholds in strings 29 to
     * 33 from the first down: meeting strings[29] gives frame 8, and so on down to frame 12; below
     * all of them gives 0. A negative gain counts as 0.
     */
    public static final int getMedal() {
        short gained;
        if ((gained = (short) (GameCanvas.score - GameCanvas.scoreBase)) < 0) {
            gained = 0;
        }
        if (gained >= Integer.parseInt(GameCanvas.strings[29])) {
            return 8;
        }
        if (gained >= Integer.parseInt(GameCanvas.strings[30])) {
            return 9;
        }
        if (gained >= Integer.parseInt(GameCanvas.strings[31])) {
            return 10;
        }
        if (gained >= Integer.parseInt(GameCanvas.strings[32])) {
            return 11;
        }
        if (gained >= Integer.parseInt(GameCanvas.strings[33])) {
            return 12;
        }
        return 0;
    }

    /**
     * Writes the int big-endian into four bytes: 258 becomes 00 00 01 02.
     */
    public static final void writeInt(final byte[] bytes, int offset, final int value) {
        bytes[offset++] = (byte) (0xff & value >> 24);
        bytes[offset++] = (byte) (0xff & value >> 16);
        bytes[offset++] = (byte) (0xff & value >> 8);
        bytes[offset] = (byte) (0xff & value);
    }

    /**
     * Reverses writeInt; each byte is masked so its sign does not spread.
     */
    public static final int readInt(final byte[] bytes, int offset) {
        return (bytes[offset++] & 0xff) << 24 | (bytes[offset++] & 0xff) << 16 | (bytes[offset++] & 0xff) << 8 | bytes[offset] & 0xff;
    }

    /**
     * Draws text in the medium font with a one-pixel outline on four sides, unless outline is
     * negative. An x of -1 centres the text on the 240-pixel width by measuring it first.
     */
    public static final void drawText(final String s, int x, final int y, final int color, final int outline, final int anchor) {
        if (x == -1) {
            x = (240 - Fonts.mediumFont.stringWidth(s)) / 2;
        }
        GameCanvas.graphics.setFont(Fonts.mediumFont);
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        if (outline >= 0) {
            GameCanvas.graphics.setColor(outline);
            GameCanvas.graphics.drawString(s, x + 1, y, anchor);
            GameCanvas.graphics.drawString(s, x - 1, y, anchor);
            GameCanvas.graphics.drawString(s, x, y + 1, anchor);
            GameCanvas.graphics.drawString(s, x, y - 1, anchor);
        }
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(s, x, y, anchor);
    }

    /**
     * Soft-key labels on the bottom line: the left one anchored top-left at x 0, the right one
     * top-right at x 240.
     */
    public final void drawFooter(final String left, final String right) {
        drawText(left, 0, 320 - Fonts.lineHeight, GameCanvas.textColor, GameCanvas.outlineColor, 20);
        drawText(right, 240, 320 - Fonts.lineHeight, GameCanvas.textColor, GameCanvas.outlineColor, 24);
    }

    /**
     * Counts the lines drawWrappedTo will draw, using the same break rules. In split mode a line
     * ends at each '|', so "ab|cd|e" has 3. Otherwise lines are lineChars characters long and a
     * comma at a break joins the previous line; 25 characters at 11 per line make 3 lines. Without
     * split, lineChars must be positive or the loop never ends.
     */
    public static final int countLines(final String s, final int start, final int lineChars, final boolean split) {
        int pos = start;
        final int length = s.length();
        int lines = 0;
        while (true) {
            if (split) {
                while (pos < length && s.charAt(pos) != '|') {
                    ++pos;
                }
            } else if ((pos += lineChars) < length) {
                if (s.charAt(pos) == ',') {
                    ++pos;
                }
            } else {
                pos = length;
            }
            ++lines;
            if (pos == length) {
                return lines;
            }
            if (split) {
                ++pos;
            }
        }
    }

    /**
     * Same as drawWrappedTo, drawing through the Graphics stored by the latest paint.
     */
    public static final boolean drawWrapped(final String s, final int start, final int x, final int y, final int anchor, final int lines, final int lineChars, final boolean split, final int font, final int color) {
        return drawWrappedTo(GameCanvas.graphics, s, start, x, y, anchor, lines, lineChars, split, font, color);
    }

    /**
     * Draws up to lines lines of s from start, 18 pixels apart, with the same breaks as
     * countLines. Lines above the top are skipped and drawing stops below y 320. Each consumed
     * character and separator is added to charCount, which drawMessage uses to resume on the next
     * page. A colour of 0 means white; font 0 is small, 1 is medium, and other values keep the
     * current font.
     */
    public static final boolean drawWrappedTo(final Graphics graphics, final String s, int start, final int x, int y, final int anchor, int lines, final int lineChars, final boolean split, final int font, int color) {
        if (color == 0) {
            color = 16777215;
            graphics.setColor(color);
        } else {
            graphics.setColor(color);
        }
        if (font == 0) {
            graphics.setFont(Fonts.smallFont);
        } else if (font == 1) {
            graphics.setFont(Fonts.mediumFont);
        }
        graphics.setClip(0, 0, 240, 320);
        int end = start;
        final int length = s.length();
        for (; lines > 0; --lines) {
            if (split) {
                while (end < length && s.charAt(end) != '|') {
                    ++end;
                    ++GameCanvas.charCount;
                }
            } else if ((end += lineChars) < length) {
                if (s.charAt(end) == ',') {
                    ++end;
                    ++GameCanvas.charCount;
                }
            } else {
                end = length;
            }
            if (y > 320) {
                return false;
            }
            if (y >= 0) {
                drawOutlined(graphics, s, start, end, x, y, anchor, color);
            }
            // Returns at the end of the text whether this last line lay above the screen, which is
            // true once a scrolled text has moved fully off the top.
            if (end == length) {
                return y < 0;
            }
            y += 18;
            if (split) {
                ++end;
                ++GameCanvas.charCount;
            }
            start = end;
        }
        return y < 0;
    }

    /**
     * Draws s[from, to) with a one-pixel outline on four sides unless outlineColor is negative;
     * the anchor always gets the TOP flag (0x10) added.
     */
    public static final void drawOutlined(final Graphics graphics, final String s, final int from, final int to, final int x, final int y, final int anchor, final int color) {
        final int outline;
        if ((outline = GameCanvas.outlineColor) >= 0) {
            GameCanvas.graphics.setColor(outline);
            GameCanvas.graphics.drawSubstring(s, from, to - from, x + 1, y, anchor | 0x10);
            GameCanvas.graphics.drawSubstring(s, from, to - from, x - 1, y, anchor | 0x10);
            GameCanvas.graphics.drawSubstring(s, from, to - from, x, y + 1, anchor | 0x10);
            GameCanvas.graphics.drawSubstring(s, from, to - from, x, y - 1, anchor | 0x10);
        }
        GameCanvas.graphics.setColor(color);
        graphics.drawSubstring(s, from, to - from, x, y, anchor | 0x10);
    }

    /**
     * Two-step exit: the first call only sets paused; run then sees paused and calls again, which
     * stops the music and destroys the MIDlet.
     */
    public final void quit() {
        if (!GameCanvas.paused) {
            GameCanvas.paused = true;
            return;
        }
        stopMusic(GameCanvas.currentTrack);
        CMIDlet.instance.notifyDestroyed();
    }

    /**
     * Opens the "score" store once and keeps it open, then reads record 1 as six UTF names
     * followed by six ints. An empty store leaves the built-in table and marks the record as not
     * yet written.
     */
    public static final void loadScores() {
        try {
            if (GameCanvas.scoreStore == null) {
                GameCanvas.scoreStore = RecordStore.openRecordStore("score", true);
            }
            if (GameCanvas.scoreStore.getNumRecords() == 0) {
                GameCanvas.scoreStoreFilled = false;
            } else {
                GameCanvas.scoreStoreFilled = true;
                final byte[] record = GameCanvas.scoreStore.getRecord(1);
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                for (int i = 0; i < GameCanvas.scoreNames.length; ++i) {
                    GameCanvas.scoreNames[i] = dataInputStream.readUTF();
                }
                for (int j = 0; j < GameCanvas.scoreValues.length; ++j) {
                    GameCanvas.scoreValues[j] = dataInputStream.readInt();
                }
                dataInputStream.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the table in the layout loadScores reads and stores it as record 1, adding it the
     * first time. It depends on loadScores having opened scoreStore; errors are printed and the
     * table stays unsaved.
     */
    public static final void saveScores() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < GameCanvas.scoreNames.length; ++i) {
                dataOutputStream.writeUTF(GameCanvas.scoreNames[i]);
            }
            for (int j = 0; j < GameCanvas.scoreValues.length; ++j) {
                dataOutputStream.writeInt(GameCanvas.scoreValues[j]);
            }
            dataOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            if (!GameCanvas.scoreStoreFilled) {
                GameCanvas.scoreStore.addRecord(byteArray, 0, byteArray.length);
                GameCanvas.scoreStoreFilled = true;
            } else {
                GameCanvas.scoreStore.setRecord(1, byteArray, 0, byteArray.length);
            }
            byteArrayOutputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills a full-width band of the screen and then restores the whole-screen clip for the next
     * drawing.
     */
    public static final void fillBand(final Graphics g, final int color, final int y, final int height) {
        g.setClip(0, y, 240, height);
        g.setColor(color);
        g.fillRect(0, y, 240, height);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Fills the screen with bgColor, then centres the first image on the screen and the second at
     * (196, 157).
     */
    public final void drawScene(final Graphics graphics, final Image image, final Image image2) {
        fillBand(graphics, GameCanvas.bgColor, 0, 320);
        if (image != null) {
            graphics.drawImage(image, 120, 160, 3);
        }
        if (image2 != null) {
            graphics.drawImage(image2, 196, 157, 3);
        }
    }

    static {
        GameCanvas.fullScreen = true;
        GameCanvas.cacheSprites = true;
        // -3 is the start-up screen, so the constructor's setScreen(-3) records -3 as
        // previousScreen as well.
        GameCanvas.screenId = -3;
        GameCanvas.sprites = new Sprite2[5];
        menuItems = new int[]{4, 14, 6, 5, 8, 7};
        GameCanvas.images = new Image[4];
        GameCanvas.pendingSave = false;
        GameCanvas.frame = 0;
        settingsMenu = new int[]{18, 40};
        musicMenu = new int[]{18};
        GameCanvas.titleImage = null;
        mainMenuLabels = new String[]{"新游戏", "继续游戏", "帮助", "设置", "关于", "忍者榜", "退出"};
        GameCanvas.previousLevel = -1;
        GameCanvas.level = 0;
        angles = new int[]{0, 90, 180, 270, 8192, 16384, 8282, 8462};
        GameCanvas.unlockedLevels = 1;
        GameCanvas.progress = 0;
        GameCanvas.shaking = false;
        GameCanvas.shakeTicks = 0;
        GameCanvas.shakeOffset = 0;
        GameCanvas.dialogDirty = true;
        GameCanvas.dialogPage = 1;
        GameCanvas.faceId = -1;
        GameCanvas.outlineColor = 0;
        GameCanvas.textColor = 15979870;
        GameCanvas.highlightColor = 8713868;
        GameCanvas.selectColor = 16711680;
        GameCanvas.bgColor = 3019574;
        // Track indices used by playMusic: 0 menu, 1 to 3 levels, 4 results and 5 game over, going
        // by where setScreen plays them.
        GameCanvas.trackFiles = new String[]{"main.mid", "level1.mid", "level2.mid", "level3.mid", "win.midi", "lose.mid"};
        // The table starts as six "AAA" rows with score 0 until loadScores reads the saved one.
        GameCanvas.scoreNames = new String[6];
        for (int i = 0; i < GameCanvas.scoreNames.length; ++i) {
            GameCanvas.scoreNames[i] = "AAA";
        }
        GameCanvas.scoreValues = new int[6];
        GameCanvas.nameBuffer = new StringBuffer("AAA");
        GameCanvas.nameCursor = 0;
        digitBase = "0123456789".indexOf(48);
        letterBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(65);
        // Index 0 gives a space and then '0', so one press of key 0 enters a space.
        keyLetters = new String[]{" 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", "*", "#"};
        GameCanvas.keyPresses = new int[GameCanvas.keyLetters.length];
        GameCanvas.lastKeyIndex = -1;
        for (int j = 0; j < GameCanvas.keyPresses.length; ++j) {
            GameCanvas.keyPresses[j] = -1;
        }
        GameCanvas.digits = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    }
}
