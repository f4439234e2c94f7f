/*
 * Builds every data file the game reads and writes them under the folder given as the first
 * argument: PNG screens, one-bar MIDI tracks, string.bin, config.bin, animation.bin, scenes.bin,
 * map.bin and the screen sprites. Bin writes big-endian values through a DataOutputStream, and
 * table joins blocks behind an offset table, the shape most files share. Levels are built in code
 * as tile grids plus 21-short actor records, dialog lines and scene scripts, while Anim collects
 * deduplicated tiles, boxes and frames for one sprite and serialises them. Animations and levels
 * are built before any of their files are written, because config.bin needs both the scene block
 * sizes and the animation count.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files (shared/CONTENT.md gives their layouts) into the folder named by
 * the first argument, the root of the MIDlet jar. Art is a placeholder: flat single-colour boxes,
 * plain PNGs and silent MIDI files. The build runs it: java tools/DataGen.java target/classes
 */
public class DataGen {
    /**
     * Output folder, set once by main. save, png and every writer resolve their names against it,
     * so nothing can be written before main assigns it.
     */
    static File out;

    /**
     * Order matters where data flows. levels() must run before writeStrings, writeConfig,
     * writeScenes and writeMaps, and animations() before writeConfig and writeAnimations. sound/
     * is created first because FileOutputStream does not create missing folders.
     */
    public static void main(String[] args) throws Exception {
        out = new File(args[0]);
        new File(out, "sound").mkdirs();
        writeImages();
        writeSounds();
        Anim[] anims = animations();
        List<Level> levels = levels();
        writeStrings(levels);
        writeConfig(levels, anims);
        writeAnimations(anims);
        writeScenes(levels);
        writeMaps(levels);
        writeScreenSprites();
    }

    // ---------------------------------------------------------------- files

    static void save(String name, byte[] data) throws IOException {
        // try-with-resources closes the stream even when write throws, and an existing file is
        // overwritten.
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    /**
     * Builder over an in-memory DataOutputStream whose methods return this, so writes chain. b and
     * s keep only the low 8 and 16 bits of their argument, so an out-of-range value is truncated
     * without an error.
     */
    static final class Bin {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(bytes);

        Bin b(int v) throws IOException { data.writeByte(v); return this; }
        Bin s(int v) throws IOException { data.writeShort(v); return this; }
        Bin i(int v) throws IOException { data.writeInt(v); return this; }
        Bin l(long v) throws IOException { data.writeLong(v); return this; }
        Bin utf(String v) throws IOException { data.writeUTF(v); return this; }
        Bin raw(byte[] v) throws IOException { data.write(v); return this; }
        int size() { return data.size(); }
        byte[] bytes() { return bytes.toByteArray(); }
    }

    /** Blocks behind a table of count+1 offsets counted from the end of the table. */
    static void table(Bin bin, List<byte[]> blocks, boolean shortCount) throws IOException {
        // Layout: count (short or byte), then count + 1 int offsets, then the blocks. Example:
        // blocks of 5 and 3 bytes give offsets 0, 5, 8. The last offset is the total length, so
        // block k's length is offset[k+1] - offset[k].
        if (shortCount) {
            bin.s(blocks.size());
        } else {
            bin.b(blocks.size());
        }
        int offset = 0;
        for (byte[] block : blocks) {
            bin.i(offset);
            offset += block.length;
        }
        bin.i(offset);
        for (byte[] block : blocks) {
            bin.raw(block);
        }
    }

    // ---------------------------------------------------------------- images and sounds

    static void png(String name, int width, int height, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so the colour's top byte is dropped and each PNG is opaque.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(image, "png", new File(out, name + ".png"));
    }

    static void writeImages() throws IOException {
        png("logo", 160, 80, 0xd07020);
        png("blackman", 60, 140, 0x202020);
        png("start", 200, 100, 0x805020);
        png("back", 240, 80, 0x304050);
        png("menu", 200, 200, 0x603030);
        png("end", 200, 100, 0x406040);
    }

    static void writeSounds() throws IOException {
        // one silent bar: a tempo event, then the end of the track
        byte[] track = {0, (byte) 0xff, 0x51, 3, 7, (byte) 0xa1, 0x20, (byte) 0x83, 0, (byte) 0xff, 0x2f, 0};
        Bin midi = new Bin();
        // Standard MIDI header: chunk length 6, format 0, one track, 96 ticks per quarter note.
        // The MTrk chunk follows, and its length is the track array's.
        midi.raw("MThd".getBytes()).i(6).s(0).s(1).s(96).raw("MTrk".getBytes()).i(track.length).raw(track);
        // All six names receive identical bytes.
        for (String name : new String[] {"main.mid", "level1.mid", "level2.mid", "level3.mid", "win.midi", "lose.mid"}) {
            save("sound/" + name, midi.bytes());
        }
    }

    // ---------------------------------------------------------------- texts

    static final String[] MENU_TEXTS = {
        "", "返回游戏", "帮助", "关于", "退出游戏", "设置", "", "游戏结束|是否继续？", "确定", "返回", "",
        "返回主菜单", "确定要退出游戏吗？",
        "木叶村的少年忍者奉命出征,夺回被盗的秘传卷轴。一路上敌人众多,机关重重,唯有勇气与智慧才能闯过难关。",
        "卷轴终于夺回,木叶村重归平静。少年忍者的名字将被载入忍者榜,代代相传。",
        "音乐", "开", "关", "是否开启声音？", "是", "否", "铜钱", "金币", "卷轴", "生命", "按任意键继续",
        "2000", "1500", "1000", "500", "100",
        "左右键：移动|上键：跳跃|1键/3键：|向左/右跳|确定键：攻击|连按确定键：连招|左软键：暂停",
        "收集卷轴与钱币|药丸恢复生命|存档点保存进度|到达出口过关|小心深坑与机关",
        "左软键保存", "没有新纪录", "新纪录！请输入名字", "开始新游戏将清除|原有进度，是否继续？",
        "难度", "普通", "困难"
    };

    /**
     * Count as a short, then each line as writeUTF writes it: a 2-byte length, then modified
     * UTF-8. A line that encodes to more than 65535 bytes makes writeUTF throw.
     */
    static byte[] section(String[] lines) throws IOException {
        Bin bin = new Bin().s(lines.length);
        for (String line : lines) {
            bin.utf(line);
        }
        return bin.bytes();
    }

    static void writeStrings(List<Level> levels) throws IOException {
        // The section index is fixed by order: 0 is empty, 1 holds MENU_TEXTS, and level i of the
        // list lands at i + 2. That matches the section each level() call passes, 2 for level1 up
        // to 6 for level5.
        List<byte[]> sections = new ArrayList<>();
        sections.add(section(new String[0]));
        sections.add(section(MENU_TEXTS));
        for (Level level : levels) {
            sections.add(section(level.lines.toArray(new String[0])));
        }
        Bin bin = new Bin();
        table(bin, sections, true);
        save("string.bin", bin.bytes());
    }

    // ---------------------------------------------------------------- config

    static void writeConfig(List<Level> levels, Anim[] anims) throws IOException {
        // config.bin opens with the level count and count + 1 int offsets of each level's block
        // inside scenes.bin, built the way table builds its offsets. sceneBytes runs here and
        // again in writeScenes, and nothing changes the levels between the two calls.
        Bin bin = new Bin().b(levels.size());
        int offset = 0;
        for (Level level : levels) {
            bin.i(offset);
            offset += level.sceneBytes().length;
        }
        bin.i(offset);
        bin.b(anims.length);
        for (Level level : levels) {
            // Each level gets a 64-bit mask with the low anims.length bits set: with 27
            // animations, bits 0-26. Java takes a long shift count modulo 64, so this mask is
            // right only for fewer than 64 animations.
            bin.l((1L << anims.length) - 1);
        }
        // Class table: a count byte, then per class its animation, draw order and flags from
        // CLASSES, with -1 written as byte 0xff.
        bin.b(CLASSES.length);
        for (int[] c : CLASSES) {
            bin.b(c[0]).b(c[1]).b(c[2]);
        }
        save("config.bin", bin.bytes());
    }

    /**
     * anim.bytes() fills any unset action ids, so this call changes the Anims; writeConfig used
     * only their count before it.
     */
    static void writeAnimations(Anim[] anims) throws IOException {
        List<byte[]> blobs = new ArrayList<>();
        for (Anim anim : anims) {
            blobs.add(anim.bytes());
        }
        Bin bin = new Bin();
        table(bin, blobs, true);
        save("animation.bin", bin.bytes());
    }

    /**
     * scenes.bin is the level blocks back to back with no header of its own; the offsets into it
     * are in config.bin.
     */
    static void writeScenes(List<Level> levels) throws IOException {
        Bin bin = new Bin();
        for (Level level : levels) {
            bin.raw(level.sceneBytes());
        }
        save("scenes.bin", bin.bytes());
    }

    /** Tiles of the one background set: sky, ground, slope, deadly, flight wall, flight end, stone. */
    static final int[] TILE_COLOURS = {0xff6080b0, 0xff705030, 0xff907050, 0xffc02020, 0xff8080a0, 0xff60c060, 0xff808080};
    /**
     * A char's index here is its tile kind: '.' 0, '#' 1, 'a' 2, '^' 3, '=' 4, '*' 5, '-' 6. That
     * kind picks both its colour in TILE_COLOURS and its entry in COLLISION_CODES.
     */
    static final String TILE_CHARS = ".#a^=*-";

    static byte[] tileSet(int[] colours) throws IOException {
        // Tiles are added straight to the list without find, so tile i is colours[i] even when two
        // colours repeat.
        Anim sheet = new Anim();
        for (int colour : colours) {
            sheet.tiles.add(new int[] {16, 16, colour});
        }
        // Version byte 1 and the sheet, as Anim.bytes writes them, then two tables of
        // colours.length byte pairs: (0, i) in the first and (i, 0) in the second.
        Bin bin = new Bin().b(1).raw(sheet.sheet());
        bin.b(colours.length);
        for (int i = 0; i < colours.length; i++) {
            bin.b(0).b(i);
        }
        bin.b(colours.length);
        for (int i = 0; i < colours.length; i++) {
            bin.b(i).b(0);
        }
        return bin.bytes();
    }

    static void writeMaps(List<Level> levels) throws IOException {
        List<byte[]> maps = new ArrayList<>();
        for (Level level : levels) {
            // Map header: columns and rows as bytes (so at most 255 each), tile width and height
            // 16, then two zero bytes.
            Bin map = new Bin().b(level.cols).b(level.rows).b(16).b(16).b(0).b(0);
            // Three full layers follow, each rows x cols bytes in row order. Layer 0 is the tile
            // kind, layer 1 is -1 in every cell, and layer 2 is the collision code.
            for (int layer = 0; layer < 3; layer++) {
                for (int row = 0; row < level.rows; row++) {
                    for (int col = 0; col < level.cols; col++) {
                        char c = level.map[row][col];
                        // Slope chars a-f all draw as kind 2 but collide by their own SLOPE_CODES
                        // entry. Example: 'e' draws kind 2 and collides as SLOPE_CODES[4] = 3,
                        // while '^' draws kind 3 and collides as 10. Any char outside TILE_CHARS
                        // and "abcdef" gives kind -1, and COLLISION_CODES[-1] throws in layer 2.
                        int kind = "abcdef".indexOf(c) >= 0 ? 2 : TILE_CHARS.indexOf(c);
                        map.b(layer == 0 ? kind : layer == 1 ? -1 : "abcdef".indexOf(c) >= 0 ? SLOPE_CODES["abcdef".indexOf(c)] : COLLISION_CODES[kind]);
                    }
                }
            }
            maps.add(map.bytes());
        }
        Bin bin = new Bin();
        // map.bin is four byte-count tables in a row: an empty one, the level maps in level order,
        // the one background tile set, and an overlay set of a single black tile.
        table(bin, new ArrayList<byte[]>(), false);
        table(bin, maps, false);
        List<byte[]> sets = new ArrayList<>();
        sets.add(tileSet(TILE_COLOURS));
        table(bin, sets, false);
        List<byte[]> overlays = new ArrayList<>();
        overlays.add(tileSet(new int[] {0xff000000}));
        table(bin, overlays, false);
        save("map.bin", bin.bytes());
    }

    /** Collision codes in map.bin for the tile kinds, and for the slopes a-c (up) and d-f (down). */
    static final int[] COLLISION_CODES = {0, 1, 0, 10, 11, 12, 1};
    /**
     * Indexed by a slope char's position in "abcdef", so 'a' maps to 5 and 'f' to 2.
     */
    static final int[] SLOPE_CODES = {5, 6, 7, 4, 3, 2};

    // ---------------------------------------------------------------- levels

    /** A level: its map (one char per 16x16 tile), its actor records, dialog lines and scenes. */
    static final class Level {
        final int cols;
        final int rows;
        /**
         * Indexed map[row][col], so row comes first.
         */
        final char[][] map;
        /**
         * Each record is 21 shorts. Its position in this list is its index, which scene members,
         * links between records and the tests all use.
         */
        final List<short[]> actors = new ArrayList<>();
        /**
         * Lines of this level's string.bin section, numbered from 0 in the order they are added.
         */
        final List<String> lines = new ArrayList<>();
        /**
         * Scene scripts already serialised by scene().
         */
        final List<byte[]> scenes = new ArrayList<>();
        /**
         * This level's section in string.bin, also written first in its scenes.bin block.
         */
        final int section;

        Level(int section, int cols, int rows) {
            this.section = section;
            this.cols = cols;
            this.rows = rows;
            map = new char[rows][cols];
            // Every tile starts as sky, so cells no later call sets stay open.
            fill(0, 0, cols - 1, rows - 1, '.');
        }

        /** Fills the tiles from (col, row) to (toCol, toRow), both included. */
        Level fill(int col, int row, int toCol, int toRow, char c) {
            // Bounds are inclusive and unchecked: a column or row outside the grid throws
            // ArrayIndexOutOfBoundsException, and a reversed range fills nothing.
            for (int r = row; r <= toRow; r++) {
                for (int k = col; k <= toCol; k++) {
                    map[r][k] = c;
                }
            }
            return this;
        }

        /** Ground from col to toCol whose top is row top, down to the bottom of the map. */
        Level ground(int col, int toCol, int top) {
            // Clearing the whole column first replaces any earlier ground or slope, so a later
            // call can lower the surface as well as raise it. Example: ground(58, 60, 18) leaves
            // rows 0-17 as sky and rows 18-23 as ground with its top at y 288.
            fill(col, 0, toCol, rows - 1, '.');
            return fill(col, top, toCol, rows - 1, '#');
        }

        /** A deadly pit from col to toCol: open rows 20-22 above deadly row 23. */
        Level pit(int col, int toCol) {
            // With 24 rows, rows 20-22 are where level() put ground, so the pit removes it and
            // leaves only the deadly row 23 at the bottom.
            return fill(col, 20, toCol, 22, '.').fill(col, 23, toCol, 23, '^');
        }

        /** Writes the chars of text from (col, row) on. */
        Level put(int col, int row, String text) {
            // Chars are stored as they are, so they must be valid map chars for writeMaps, and
            // text running past the last column throws.
            for (int i = 0; i < text.length(); i++) {
                map[row][col + i] = text.charAt(i);
            }
            return this;
        }

        /** An actor record: class, flags, action, origin, area (left, top, right, bottom), params 14-20. */
        int actor(int cls, int flags, int action, int x, int y, int[] area, int... params) {
            // Slots 1 and 3-6 stay 0, and every value is cast to short. area must have four
            // entries, and at most seven params fit in slots 14-20, so an eighth throws.
            short[] record = new short[21];
            record[0] = (short) cls;
            record[2] = (short) flags;
            record[7] = (short) action;
            record[8] = (short) x;
            record[9] = (short) y;
            for (int i = 0; i < 4; i++) {
                record[10 + i] = (short) area[i];
            }
            for (int i = 0; i < params.length; i++) {
                record[14 + i] = (short) params[i];
            }
            actors.add(record);
            // The returned index is how other records and scene members name this actor, so the
            // order of actor calls fixes every link.
            return actors.size() - 1;
        }

        /** A scripted scene of length steps; each member is its record index, then its keys. */
        void scene(int length, int[]... members) throws IOException {
            // A short step count and a byte member count, then per member its record index as a
            // short and its key count as a byte.
            Bin bin = new Bin().s(length).b(members.length);
            for (int[] member : members) {
                // Keys are five ints each, so a member must hold 1 + 5k values. With a partial
                // key, the loop below reads past the end of the array and throws.
                bin.s(member[0]).b((member.length - 1) / 5);
                for (int k = 1; k < member.length; k += 5) {
                    // Each key is 8 bytes: step and action bytes, a zero byte, x and y shorts and
                    // a flags byte. Example: the key 10, 1, 340, 320, FACE_LEFT becomes 10, 1, 0,
                    // 340, 320, 1.
                    bin.b(member[k]).b(member[k + 1]).b(0).s(member[k + 2]).s(member[k + 3]).b(member[k + 4]);
                }
            }
            scenes.add(bin.bytes());
        }

        byte[] sceneBytes() throws IOException {
            // Block header: section (short), an int 0 and the record count (short). Then come
            // count + 1 offsets of i * 42, because each record is 21 shorts, or 42 bytes. Example:
            // 3 records give offsets 0, 42, 84, 126.
            Bin bin = new Bin().s(section).i(0).s(actors.size());
            for (int i = 0; i <= actors.size(); i++) {
                bin.i(i * 42);
            }
            for (short[] record : actors) {
                for (short v : record) {
                    bin.s(v);
                }
            }
            // Scene count as a byte (up to 255), then the scenes back to back with no offsets,
            // each sized by its own counts.
            bin.b(scenes.size());
            for (byte[] scene : scenes) {
                bin.raw(scene);
            }
            return bin.bytes();
        }
    }

    /** Area around an origin: half a width to each side, up above and down below. */
    static int[] around(int x, int y, int half, int up, int down) {
        // Example: around(424, 320, 110, 100, 16) is (314, 220, 534, 336).
        return rect(x - half, y - up, x + half, y + down);
    }

    // actor record flags
    static final int LEFT = 1, OUT_OF_VIEW = 4, DRAWN = 8;

    // scene key flags (World.loadGroups, Actor.updateKeyframes)
    static final int FACE_LEFT = 1, HIDDEN = 2, REMOVED = 4, LEAVES = 8;

    /** A scene member: its record index, then keys of step, action, x, y, flags. */
    static int[] member(int index, int... keys) {
        // m[0] is the record index and the keys follow unchanged, the shape scene() reads.
        int[] m = new int[keys.length + 1];
        m[0] = index;
        System.arraycopy(keys, 0, m, 1, keys.length);
        return m;
    }

    /** A scene's director (class 13): type (0 skippable, 2 free play, 3 fixed) and its linked actor. */
    static int director(Level l, int x, int type, int linked) {
        // The director stands at y GROUND - 80 = 240 in action 12, with an area from x - 8 to x +
        // 8 and from y 200 to 320. Type and linked go into params 14 and 15; level3, level4 and
        // level5 pass -1 as linked.
        return l.actor(13, 0, 12, x, GROUND - 80, rect(x - 8, GROUND - 120, x + 8, GROUND), type, linked);
    }

    /** A figure of a scene (class 21), hidden until its keys show it. */
    static int figure(Level l, int x) {
        // Flags 0 leave DRAWN clear, and the area is 16 wide and 40 high above the feet.
        return l.actor(21, 0, 0, x, GROUND, rect(x - 8, GROUND - 40, x + 8, GROUND));
    }

    /** A dialog character (class 16): its lines first to last, shows the linked actor when touched. */
    static int speaker(Level l, int x, int first, int last, int linked) {
        // Lines are stored as first + 3 and last + 3 in params 14 and 15, param 16 is 0 and the
        // linked record goes in param 17. Example: speaker(l, col(93), 3, 4, coin) stores 6 and 7.
        return l.actor(16, DRAWN, 0, x, GROUND, rect(x - 10, GROUND - 40, x + 10, GROUND), first + 3, last + 3, 0, linked);
    }

    /** A dialog zone (class 20): its lines first to last, opened once when the hero enters. */
    static int talkZone(Level l, int x, int first, int last) {
        // The area is 16 wide and reaches 64 above the ground, and the line numbers are stored
        // unchanged.
        return l.actor(20, 0, 0, x, GROUND, rect(x - 8, GROUND - 64, x + 8, GROUND), first, last);
    }

    /**
     * This order fixes each level's place in the string.bin sections, the config.bin offsets,
     * scenes.bin and the map.bin maps.
     */
    static List<Level> levels() throws IOException {
        List<Level> levels = new ArrayList<>();
        levels.add(level1());
        levels.add(level2());
        levels.add(level3());
        levels.add(level4());
        levels.add(level5());
        return levels;
    }

    /** Origin x of the middle of a column. */
    static int col(int c) {
        // Example: col(26) = 424, the middle of the tile spanning 416 to 431.
        return c * 16 + 8;
    }

    /**
     * The top edge of row 20 (20 * 16), where level() puts the ground surface.
     */
    static final int GROUND = 320;

    /** Enemy 31 (Actor.updateEnemyAi): patrol range, sight, reach, health, damage, mode, rest. */
    static int enemy31(Level l, int x, int mode) {
        // Each of the four enemy helpers starts drawn and facing left, with params filling slot 14
        // onward in the order listed. Example: enemy31 at col(26) = 424 gets an area from 314 to
        // 534 across and from 220 to 336 down.
        return l.actor(31, DRAWN | LEFT, 4, x, GROUND, around(x, GROUND, 110, 100, 16), 40, 110, 24, 12, 3, mode, 40);
    }

    /** Enemy 28 (Actor.updateEnemy28): patrol range, far range, damage, health, rest, mode, reach. */
    static int enemy28(Level l, int x, int mode) {
        // Mode 2 raises the first param from 40 to 60; no other param depends on mode.
        return l.actor(28, DRAWN | LEFT, 5, x, GROUND, around(x, GROUND, 120, 100, 16), mode == 2 ? 60 : 40, 150, 3, 12, 60, mode, 24);
    }

    /** Enemy 11 (Actor.updateSpearman): damage, mode, health, patrol range, reach, rest. */
    static int enemy11(Level l, int x, int mode) {
        return l.actor(11, DRAWN | LEFT, 4, x, GROUND, around(x, GROUND, 110, 100, 16), 3, mode, 9, 40, 24, 40);
    }

    /** Enemy 33 (Actor.updateCharger): health, damage, charge range. */
    static int enemy33(Level l, int x) {
        return l.actor(33, DRAWN | LEFT, 0, x, GROUND, around(x, GROUND, 110, 100, 16), 10, 5, 80);
    }

    /**
     * Pickups are class 3, and the action picks the kind. level1 uses 7, 9, 11 and 13, the same
     * ids pickups() gives looks.
     */
    static int pickup(Level l, int action, int x, int y) {
        return l.actor(3, DRAWN, action, x, y, around(x, y, 40, 40, 8));
    }

    /** A level of 128 columns and 24 rows, flat ground at row 20, the hero's record at x. */
    static Level level(int section, int heroX) {
        // The hero is record 0 of every level, placed 20 above the ground with an area from x 0 to
        // 48 and from y 0 to 320. Every later actor's index therefore starts at 1.
        Level l = new Level(section, 128, 24);
        l.ground(0, 127, 20);
        l.actor(0, OUT_OF_VIEW | DRAWN, 0, heroX, GROUND - 20, rect(0, 0, 48, GROUND));
        return l;
    }

    /** From column c: a slope up, raised ground, a slope down; a step, a wall to climb; a deadly pit. */
    static void basics(Level l, int c) {
        // Example for c = 14: slope up at columns 14-16, raised ground at 17-20, slope down at
        // 21-23. A step at 27-28 has its top at 288, a wall at 29-33 has its top at 240, and the
        // pit covers 37-38.
        l.put(c, 19, "abc####def");
        l.ground(c + 13, c + 14, 18).ground(c + 15, c + 19, 15);
        l.pit(c + 23, c + 24);
    }

    static void exit(Level l, int c) {
        // The exit is class 3 in action 16, 32 wide and 48 high; checkpoint below uses action 17
        // and is 16 wide.
        l.actor(3, DRAWN, 16, col(c), GROUND, rect(col(c) - 16, GROUND - 48, col(c) + 16, GROUND));
    }

    static void checkpoint(Level l, int c) {
        l.actor(3, DRAWN, 17, col(c), GROUND, rect(col(c) - 8, GROUND - 48, col(c) + 8, GROUND));
    }

    static Level level1() throws IOException {
        Level l = level(2, 40);
        // The gift starts with flags 0 and is the director's linked actor.
        int gift = l.actor(3, 0, 7, 264, GROUND, around(264, GROUND, 40, 40, 8));
        int scene = director(l, 200, 0, gift);
        int first = figure(l, 360);
        int second = figure(l, 380);
        // 84 steps. The director keys its own actions, the first figure ends REMOVED at step 76,
        // and the second ends HIDDEN | LEAVES at step 80.
        l.scene(84,
            member(scene, 0, 9, 200, 240, 0, 10, 3, 200, 240, 0, 30, 0, 220, 240, 0, 50, 1, 240, 240, 0,
                70, 10, 240, 240, 0),
            member(first, 0, 0, 360, GROUND, HIDDEN, 10, 1, 340, GROUND, FACE_LEFT, 30, 0, 260, GROUND, FACE_LEFT,
                60, 2, 260, GROUND, 0, 76, 1, 380, GROUND, REMOVED),
            member(second, 0, 0, 380, GROUND, HIDDEN, 20, 1, 380, GROUND, FACE_LEFT, 40, 3, 300, GROUND, FACE_LEFT,
                70, 1, 420, GROUND, 0, 80, 1, 440, GROUND, HIDDEN | LEAVES));
        l.lines.add("3|少年，前方敌人众多。|先学会攻击和连招吧。");
        l.lines.add("5|拾起卷轴与钱币，|它们会计入成绩。");
        l.lines.add("3|这卷秘籍送给你，|去吧！");
        enemy31(l, col(26), 0);
        pickup(l, 7, col(33), GROUND);
        pickup(l, 9, col(35), GROUND);
        pickup(l, 11, col(37), GROUND);
        // A longer hill than basics builds: slope up at 41-43, six raised tiles at 44-49, slope
        // down at 50-52.
        l.put(41, 19, "abc######def");
        l.ground(58, 60, 18).ground(61, 68, 15);
        checkpoint(l, 72);
        l.pit(76, 77);
        pickup(l, 13, col(80), GROUND);
        pickup(l, 13, col(82), GROUND);
        enemy28(l, col(87), 0);
        // The coin is created with flags 0 right before the speaker, so its index is the speaker's
        // minus one, and it is also the speaker's linked record.
        int coin = l.actor(3, 0, 11, col(95), GROUND, around(col(95), GROUND, 40, 40, 8));
        speaker(l, col(93), 3, 4, coin);
        l.lines.add("7|前面有炮台和冲锋的忍者。|冲锋者蓄力时打它。");
        l.lines.add("7|送你一枚金币。");
        // The zone is added before its two lines, which still get numbers 5 and 6 from their place
        // in lines.
        talkZone(l, col(97), 5, 6);
        l.lines.add("0|出口就在前方，|一鼓作气吧！");
        l.lines.add("0|记住：|死后会从存档点继续。");
        enemy11(l, col(102), 1);
        enemy33(l, col(107));
        l.actor(15, DRAWN | LEFT, 0, col(118), GROUND, around(col(118), GROUND, 110, 100, 16));
        exit(l, 125);
        return l;
    }

    /** Level 2: a fixed scene (type 3), then the springboards and the platforms. */
    static Level level2() throws IOException {
        // Records: hero 0, the drawn statue 1 that the type 3 director links, director 2, figures
        // 3 and 4.
        Level l = level(3, 40);
        int statue = l.actor(21, DRAWN, 0, 236, GROUND, around(236, GROUND, 8, 40, 0));
        int scene = director(l, 120, 3, statue);
        int first = figure(l, 280);
        int second = figure(l, 300);
        l.scene(64,
            member(scene, 0, 9, 120, 240, 0, 8, 3, 130, 240, 0, 28, 7, 140, 240, 0, 44, 2, 150, 240, 0,
                56, 11, 150, 240, 0),
            member(first, 0, 0, 280, GROUND, HIDDEN, 10, 1, 260, GROUND, FACE_LEFT, 30, 0, 200, GROUND, FACE_LEFT,
                50, 2, 200, GROUND, 0, 60, 1, 240, GROUND, REMOVED),
            member(second, 0, 0, 300, GROUND, HIDDEN, 14, 1, 300, GROUND, FACE_LEFT, 40, 3, 230, GROUND, FACE_LEFT,
                62, 1, 320, GROUND, HIDDEN | LEAVES));
        l.lines.add("9|此路机关重重。");
        l.lines.add("9|踏上跳板可以高高跃起。");
        l.lines.add("9|这尊石像挡路，|我替你移走。");
        basics(l, 14);
        enemy31(l, col(42), 1);
        checkpoint(l, 47);
        // Boards of class 1 at 803, class 2 at 920 and class 4 at 1016, in starting actions 2, 4
        // and 6. Between the first two, raised ground at columns 51-53 has its top at y 208.
        spring(l, 1, 2, col(50) - 3);
        l.ground(51, 53, 13);
        spring(l, 2, 4, col(57));
        spring(l, 4, 6, col(63));
        // A class 6 barrier, subtype 0, in action 3 at 1080.
        platform(l, 6, 0, 3, col(67), GROUND);
        // Class 22 written directly: params 0 and 1 give subtype 1 as platform() would lay them
        // out, in action 6 with an area reaching 160 above.
        l.actor(22, DRAWN, 6, col(71), GROUND, around(col(71), GROUND, 10, 160, 40), 0, 1);
        platform(l, 23, 3, 9, col(74), GROUND);
        l.pit(78, 85);
        // A moving platform over the pit of columns 78-85 at y GROUND + 8. The moves 2, 96, 1 land
        // in params 16-18.
        platform(l, 22, 4, 14, col(79), GROUND + 8, 2, 96, 1);
        l.ground(89, 93, 14);
        // A class 23 lip in action 23 at (1424, 224), the top left corner of the raised ground at
        // columns 89-93.
        platform(l, 23, 5, 23, 1424, 224);
        // A class 6 crate, subtype 6, resting at y 200 on that raised ground.
        platform(l, 6, 6, 0, col(92), 200);
        enemy28(l, col(108), 2);
        exit(l, 125);
        return l;
    }

    /** An anchor mark (class 3, action 4): in its area fire acts on the target record by kind. */
    static int anchor(Level l, int x, int kind, int target) {
        // The mark sits 40 above the ground with an area 32 wide and 64 high. Params 14 and 15
        // hold the kind and the target record.
        return l.actor(3, DRAWN, 4, x, GROUND - 40, rect(x - 16, GROUND - 64, x + 16, GROUND), kind, target);
    }

    /** A springboard (class 1, 2 or 4) in its action 0, 2, 4 or 6. */
    static int spring(Level l, int cls, int action, int x) {
        // The area is 96 wide and reaches 160 above the board.
        return l.actor(cls, DRAWN, action, x, GROUND, around(x, GROUND, 48, 160, 8));
    }

    /** A platform (class 6, 22 or 23) of a subtype; moving ones take direction, range and speed. */
    static int platform(Level l, int cls, int subtype, int action, int x, int y, int... moves) {
        // params[0] stays 0 and params[1] is the subtype, so the moves land in slot 16 onward.
        // Example: platform(l, 22, 4, 14, 1272, 328, 2, 96, 1) writes params 0, 4, 2, 96, 1.
        int[] params = new int[2 + moves.length];
        params[1] = subtype;
        System.arraycopy(moves, 0, params, 2, moves.length);
        return l.actor(cls, DRAWN, action, x, y, around(x, y, 64, 160, 40), params);
    }

    /** Level 3: a scene that can be skipped, then the logs, wind, blocks, floors and crushers. */
    static Level level3() throws IOException {
        Level l = level(4, 40);
        int scene = director(l, 120, 0, -1);
        int first = figure(l, 280);
        int second = figure(l, 300);
        l.scene(60,
            member(scene, 0, 9, 120, 240, 0, 8, 3, 130, 240, 0, 30, 0, 140, 240, 0, 50, 10, 140, 240, 0),
            member(first, 0, 0, 280, GROUND, HIDDEN, 10, 1, 250, GROUND, FACE_LEFT, 40, 0, 220, GROUND, FACE_LEFT,
                56, 1, 260, GROUND, HIDDEN | LEAVES),
            member(second, 0, 0, 300, GROUND, HIDDEN, 20, 3, 300, GROUND, FACE_LEFT, 58, 1, 300, GROUND, REMOVED));
        l.lines.add("11|滚木会从高处落下。");
        l.lines.add("11|推开石块，小心落石。");
        basics(l, 14);
        l.ground(40, 44, 18);
        // A class 7 record in action 2 at (680, 288), on the raised ground of columns 40-44, with
        // params 3 and 60.
        l.actor(7, DRAWN, 2, col(42), 288, around(col(42), 288, 160, 120, 40), 3, 60);
        enemy11(l, col(50), 0);
        enemy11(l, col(55), 0);
        l.ground(60, 61, 18);
        checkpoint(l, 63);
        l.actor(9, DRAWN, 0, col(68), GROUND, around(col(68), GROUND, 48, 64, 0));
        // The stone is created first so the class 10 record below can hold its index as a param.
        int stone = l.actor(21, DRAWN, 0, col(78), GROUND, around(col(78), GROUND, 16, 40, 0));
        l.actor(10, DRAWN, 0, col(76), GROUND, around(col(76), GROUND, 60, 120, 8), stone);
        l.pit(82, 86);
        // Class 19 sits at y 368 below the pit of columns 82-86, with an area reaching up to y
        // 200.
        l.actor(19, DRAWN, 0, col(84), 368, rect(col(80), 200, col(88), 376), 48);
        l.ground(89, 92, 18);
        l.actor(24, DRAWN, 4, col(91), 288, around(col(91), 288, 80, 120, 40), 0);
        enemy31(l, col(96), 0);
        platform(l, 6, 6, 0, col(101), GROUND);
        l.actor(25, DRAWN, 0, col(104), GROUND, rect(col(105), GROUND - 24, col(106), GROUND), 3);
        enemy28(l, col(109), 0);
        // Opens rows 20-22 at columns 113-115 but keeps row 23 as ground, unlike pit(), which
        // makes it deadly.
        l.fill(113, 20, 115, 22, '.');
        l.actor(26, DRAWN, 0, col(114), GROUND, rect(col(114) - 24, GROUND - 16, col(114) + 24, GROUND), 12);
        l.actor(27, DRAWN, 9, col(118), 256, around(col(118), 256, 40, 100, 80), 15, 10, 64, 1);
        l.actor(27, DRAWN, 8, col(120), 200, around(col(120), 200, 40, 40, 120), 20, 0, 0, 0);
        l.actor(30, DRAWN, 0, col(122), 200, rect(col(122) - 10, 160, col(122) + 10, GROUND));
        exit(l, 125);
        return l;
    }

    /** Level 4: a fixed scene, then the ropes and grapples. */
    static Level level4() throws IOException {
        Level l = level(5, 40);
        int scene = director(l, 120, 3, -1);
        int first = figure(l, 280);
        int second = figure(l, 300);
        l.scene(60,
            member(scene, 0, 9, 120, 240, 0, 8, 3, 130, 240, 0, 30, 5, 140, 240, 0, 50, 11, 140, 240, 0),
            member(first, 0, 0, 280, GROUND, HIDDEN, 10, 1, 250, GROUND, FACE_LEFT, 40, 0, 220, GROUND, 0,
                56, 1, 260, GROUND, HIDDEN | LEAVES),
            member(second, 0, 0, 300, GROUND, HIDDEN, 20, 3, 300, GROUND, FACE_LEFT, 58, 1, 300, GROUND, REMOVED));
        l.lines.add("13|看到白色标记时按确定键。");
        l.lines.add("13|绳索能带你越过深渊。");
        basics(l, 14);
        checkpoint(l, 40);
        l.pit(46, 52);
        // Class 8 hangs at y 200 over the middle of the pit of columns 46-52, with a last param of
        // -1.
        int point = l.actor(8, DRAWN, 0, col(49), 200, around(col(49), 200, 120, 40, 140), 0, 0, 0, -1);
        anchor(l, col(44), 1, point);
        // The gate is created before the door so the door's last param can hold its index.
        int gate = l.actor(8, DRAWN, 7, col(62), GROUND, around(col(62), GROUND, 16, 48, 0));
        int door = l.actor(8, DRAWN, 4, col(60), GROUND, around(col(60), GROUND, 60, 120, 8), 0, 0, 0, gate);
        anchor(l, col(56), 2, door);
        // A two-row hole at columns 69-70 whose bottom row 22 stays ground at y 352, where the
        // crate above comes to rest.
        l.fill(69, 20, 70, 21, '.');
        int crate = l.actor(24, DRAWN, 3, col(70) - 8, 240, around(col(70) - 8, 240, 60, 60, 100), 2);
        anchor(l, col(66), 4, crate);
        l.pit(79, 82);
        // The pad is class 6, subtype 2, in action 12 at 1288, beside the pit of columns 79-82.
        int pad = platform(l, 6, 2, 12, 1288, GROUND);
        anchor(l, col(76), 0, pad);
        // l.actors.size() is read before this record is added, so size + 1 is the index of the
        // anchor added on the next line. The rock and its mark thus name each other.
        int rock = l.actor(24, DRAWN, 0, col(91), GROUND, around(col(91), GROUND, 60, 60, 8), 1, 0, 5, l.actors.size() + 1);
        anchor(l, col(88), 5, rock);
        enemy28(l, col(104), 1);
        exit(l, 125);
        return l;
    }

    /** Level 5: a free scene with a deadly figure, then flight, the arena, the moving camera and the boss. */
    static Level level5() throws IOException {
        Level l = level(6, 40);
        int scene = director(l, 100, 2, -1);
        int killer = figure(l, 300);
        int watcher = figure(l, 330);
        l.scene(70,
            member(scene, 0, 12, 100, 240, 0, 6, 3, 100, 240, 0, 60, 13, 100, 240, 0),
            member(killer, 0, 0, 300, GROUND, HIDDEN, 10, 4, 300, GROUND, FACE_LEFT, 60, 4, 60, GROUND, FACE_LEFT,
                66, 4, 60, GROUND, REMOVED),
            member(watcher, 0, 0, 330, GROUND, HIDDEN, 10, 0, 330, GROUND, FACE_LEFT, 40, 2, 330, GROUND, 0,
                68, 1, 360, GROUND, HIDDEN | LEAVES));
        l.lines.add("15|刺客来了，快躲开！");
        basics(l, 22);
        // Kind 3 with target 0, the hero's record.
        anchor(l, col(49), 3, 0);
        l.pit(51, 63);
        // Columns 57-58 become '=' tiles and column 67 becomes '*' tiles from row 0 to 19, with
        // collision codes 11 and 12.
        l.fill(57, 0, 58, 19, '=');
        l.fill(67, 0, 67, 19, '*');
        platform(l, 6, 3, 10, col(54), 260);
        platform(l, 6, 3, 11, col(62), 240);
        checkpoint(l, 69);
        int guard = enemy31(l, col(82), 0);
        int zone = l.actor(14, 0, 1, col(78), 240, rect(col(71), 0, col(86), 384));
        // Class 17 holds the guard and zone records by the indexes returned above, with -1 last.
        l.actor(17, 0, 0, col(78), 240, rect(col(71), 0, col(86), 384), 0, guard, zone, -1);
        l.actor(18, 0, 0, col(89), 240, rect(col(88), 0, col(98), 384), 384, 0, 320);
        l.ground(100, 101, 18);
        // Class 34 stands at col(116) = 1864, with an area from col(106) to col(127) across and
        // the full 384 height.
        l.actor(34, DRAWN | LEFT, 0, col(116), GROUND, rect(col(106), 0, col(127), 384), 12, 5, 60);
        exit(l, 125);
        return l;
    }

    // ---------------------------------------------------------------- animations and classes

    static final int HERO = 0, FX = 1, SHADOW = 2, DIRECTOR = 3, PICKUP = 4, HINT = 5, PLATFORM = 6, LOG = 7,
        DOOR = 8, WIND = 9, RIDE = 10, E11 = 11, SHOOTER = 12, NPC = 13, DROP = 14, MEMBER = 15, BLOCK = 16,
        SPAWNER = 17, FLOOR = 18, CRUSHER = 19, E28 = 20, SHOT = 21, TRACKER = 22, E31 = 23, E33 = 24, BOSS = 25,
        SPRING = 26, ANIM_COUNT = 27;

    /** Per class 0-34: animation (-1 none), draw order (-1 not drawn), flags (CONTENT.md, config.bin). */
    static final int[][] CLASSES = {
        {HERO, 30, 0}, {SPRING, 10, 8}, {SPRING, 10, 8}, {PICKUP, 15, 0}, {SPRING, 10, 8}, {HINT, 40, 0},
        {PLATFORM, 10, 8}, {LOG, 20, 0}, {DOOR, 10, 32}, {WIND, -1, 0}, {RIDE, 10, 8}, {E11, 20, 1}, {FX, 45, 0},
        {DIRECTOR, -1, 0}, {-1, -1, 0}, {SHOOTER, 20, 0}, {NPC, 20, 0}, {-1, -1, 0}, {-1, -1, 0}, {DROP, 10, 0},
        {-1, -1, 0}, {MEMBER, 20, 0}, {PLATFORM, 10, 8}, {PLATFORM, 10, 8}, {BLOCK, 10, 8}, {SPAWNER, 10, 0},
        {FLOOR, 10, 0}, {CRUSHER, 20, 0}, {E28, 20, 1}, {SHOT, 25, 0}, {TRACKER, 10, 8}, {E31, 20, 1},
        {SHADOW, 5, 0}, {E33, 20, 0}, {BOSS, 20, 1}
    };

    /** Velocity rows: velX, velY, accX, accY in pixels per frame. */
    static int[] vel(int velX, int velY, int accX, int accY) {
        // Each value is written as a signed byte in Anim.bytes, so it must lie in -128 to 127.
        return new int[] {velX, velY, accX, accY};
    }

    /** Hit word of an attack frame (Hero.attachToTarget). */
    static int hit(int damage, int push, int stop, int reaction) {
        // Four 4-bit fields. Example: hit(4, 2, 2, 1) = 0x4221 = 16929.
        return damage << 12 | push << 8 | stop << 4 | reaction;
    }

    /**
     * A standing body 16 wide and 40 high, with its origin at the feet.
     */
    static final int[] STAND = rect(-8, -40, 8, 0);
    /**
     * RISE starts at velY -9 and adds 1 each frame, while FALL starts at 0 with the same pull.
     */
    static final int[] RUN = vel(3, 0, 0, 0), RISE = vel(3, -9, 0, 1), FALL = vel(3, 0, 0, 1), DROP_DOWN = vel(0, 1, 0, 1);

    static Anim[] animations() {
        // Every slot gets an Anim first, so the helpers below can add to any of them in any order.
        Anim[] anims = new Anim[ANIM_COUNT];
        for (int i = 0; i < ANIM_COUNT; i++) {
            anims[i] = new Anim();
        }
        hero(anims[HERO]);

        Anim fx = anims[FX];
        // box ids are action ids, so FX gets actions 0-2 as translucent boxes.
        fx.box(0, null, rect(-40, -64, 40, 8), 0xc0ffffff, 5, 1);
        fx.box(1, null, rect(-24, -24, 24, 24), 0xc0ffff80, 4, 1);
        fx.box(2, null, rect(-8, -8, 8, 8), 0xc0ffff80, 4, 1);

        Anim shadow = anims[SHADOW];
        // A 1x1 frame of colour 0 at the origin, with no body or attack box.
        shadow.action(0, null, shadow.frame(rect(-10, -2, 10, 1), 0x80000000, null, null, 4, 0));
        shadow.action(1, null, shadow.frame(rect(-6, -2, 6, 1), 0x80000000, null, null, 4, 0));
        shadow.action(3, null, shadow.frame(rect(0, 0, 1, 1), 0, null, null, 4, 0));

        Anim director = anims[DIRECTOR];
        // Actions 0-13, each a 1x1 frame of colour 0, cover every action the director keys use: 0,
        // 1, 2, 3, 5, 7, 9, 10, 11, 12 and 13.
        for (int a = 0; a <= 13; a++) {
            director.action(a, null, director.frame(rect(0, 0, 1, 1), 0, null, null, 4, 0));
        }

        pickups(anims[PICKUP]);
        objects(anims);
        ropes(anims);
        enemy(anims[E31], 0xffc03030, rect(-8, -36, 8, 0));
        // Action 4 moves at 1 pixel per frame and action 8 at 3.
        anims[E31].box(4, vel(1, 0, 0, 0), rect(-8, -36, 8, 0), 0xffc03030, 2, 3);
        anims[E31].box(8, vel(3, 0, 0, 0), rect(-8, -32, 8, 0), 0xffe03030, 2, 2);
        attack(anims[E31], 11, 0xffc03030, rect(-8, -36, 8, 0), rect(4, -30, 26, -10));
        enemy(anims[E28], 0xff9030a0, rect(-9, -38, 9, 0));
        anims[E28].box(4, vel(1, 0, 0, 0), rect(-9, -38, 9, 0), 0xff9030a0, 2, 3);
        anims[E28].box(5, vel(1, 0, 0, 0), rect(-9, -38, 9, 0), 0xff9030a0, 2, 3);
        anims[E28].box(6, null, rect(-9, -38, 9, 0), 0xff702080, 2, 3);
        attack(anims[E28], 7, 0xff9030a0, rect(-9, -38, 9, 0), rect(4, -32, 28, -8));
        int[] hand = rect(8, -30, 14, -24);
        // One frame listed three times. Those ids are not consecutive, so action() copies it into
        // three consecutive frames.
        int toss = anims[E28].frame(rect(-9, -38, 9, 0), 0xffa040b0, rect(-9, -38, 9, 0), hand, 3, 0);
        anims[E28].action(13, null, toss, toss, toss);
        anims[E28].box(16, null, rect(-9, -44, 9, 0), 0xffb050c0, 4, 3);
        enemy(anims[E11], 0xffe08020, rect(-8, -36, 8, 0));
        anims[E11].box(4, vel(1, 0, 0, 0), rect(-8, -36, 8, 0), 0xffe08020, 2, 3);
        attack(anims[E11], 6, 0xffe08020, rect(-8, -36, 8, 0), rect(4, -28, 24, -8));

        Anim e33 = anims[E33];
        int[] body33 = rect(-8, -30, 8, 0);
        e33.box(0, null, body33, 0xff20a0a0, 2, 6);
        e33.box(1, null, body33, 0xff40c0c0, 4, 3);
        int charge = e33.frame(body33, 0xff60e0e0, body33, rect(-8, -28, 12, 0), 2, 0);
        e33.action(2, vel(4, 0, 0, 0), charge, charge);
        e33.box(3, null, body33, 0xffffffff, 3, 2);
        e33.box(4, null, rect(-8, -16, 8, 0), 0xff108080, 4, 2);

        Anim shooter = anims[SHOOTER];
        int[] body15 = rect(-8, -32, 8, 0);
        shooter.box(0, null, body15, 0xff808080, 2, 4);
        int aim = shooter.frame(body15, 0xffa0a0a0, body15, rect(6, -26, 12, -20), 3, 0);
        shooter.action(1, null, aim, aim, aim);
        int burst = shooter.frame(rect(-12, -16, 12, 0), 0xffffa000, rect(-12, -16, 12, 0), rect(-16, -20, 16, 0), 2, 0);
        shooter.action(2, null, burst, burst, burst);
        shooter.box(4, null, rect(-8, -20, 8, 0), 0xff606060, 3, 3);
        int shot = shooter.frame(rect(-3, -3, 3, 3), 0xff202020, rect(-3, -3, 3, 3), rect(-3, -3, 3, 3), 2, 0);
        shooter.action(5, null, shot, shot);

        Anim shots = anims[SHOT];
        int star = shots.frame(rect(-3, -3, 3, 3), 0xff303030, rect(-3, -3, 3, 3), rect(-4, -4, 4, 4), 2, 0);
        shots.action(15, vel(4, 0, 0, 0), star, star);
        shots.box(17, null, rect(-12, -3, 12, 0), 0xffff6000, 4, 3);
        int blast = shots.frame(rect(-12, -40, 12, 0), 0xffff3000, rect(-12, -40, 12, 0), rect(-12, -40, 12, 0), 2, 0);
        shots.action(18, null, blast, blast, blast);

        anims[NPC].box(0, null, STAND, 0xff40a060, 2, 6);
        for (int a = 0; a <= 3; a++) {
            anims[MEMBER].box(a, null, STAND, 0xff506070, 2, 4);
        }
        // MEMBER action 4 has an attack box wider and taller than its body; level5's killer figure
        // uses it.
        int deadly = anims[MEMBER].frame(STAND, 0xffd02020, STAND, rect(-12, -44, 12, 0), 2, 0);
        anims[MEMBER].action(4, null, deadly, deadly);
        // Any Anim still without actions gets a magenta 16x16 action 0, so every serialised sprite
        // has at least one action.
        for (Anim anim : anims) {
            if (anim.actions.isEmpty()) {
                anim.box(0, null, rect(-8, -16, 8, 0), 0xffff00ff, 1, 4);
            }
        }
        return anims;
    }

    static void hero(Anim a) {
        int colour = 0xff3050d0;
        a.box(0, null, STAND, colour, 1, 4);
        a.box(1, RUN, STAND, colour, 2, 2);
        a.box(2, null, STAND, colour, 1, 2);
        a.box(3, RISE, STAND, colour, 1, 1);
        a.box(4, FALL, STAND, colour, 1, 1);
        a.box(7, null, STAND, colour, 2, 2);
        a.box(8, null, STAND, 0xff4060e0, 2, 2);
        a.box(9, null, STAND, 0xff4060e0, 2, 2);
        a.box(10, null, STAND, 0xff4060e0, 2, 2);
        a.box(11, DROP_DOWN, STAND, colour, 1, 1);
        a.box(12, null, STAND, 0xffa0a0ff, 3, 2);
        a.box(15, null, STAND, 0xff202060, 2, 3);
        a.box(22, null, STAND, 0xff4060e0, 2, 2);
        for (int swing = 23; swing <= 25; swing++) {
            a.box(swing, null, STAND, 0xff4060e0, 2, 3);
        }
        // Action 26 repeats this frame four times, each with a small attack box at the hand.
        int rope = a.frame(STAND, 0xff80a0ff, STAND, rect(6, -30, 10, -26), 3, 0);
        a.action(26, null, rope, rope, rope, rope);
        // Action 32 has three frames, and only the middle one carries an attack box (32 wide) and
        // hit(4, 2, 2, 1).
        a.action(32, null,
            a.frame(STAND, 0xff5070f0, STAND, null, 2, 0),
            a.frame(STAND, 0xffa0c0ff, STAND, rect(4, -40, 36, 0), 3, hit(4, 2, 2, 1)),
            a.frame(STAND, 0xff5070f0, STAND, null, 2, 0));
        a.box(52, null, rect(-12, -24, 12, 0), 0xff30a0d0, 2, 3);
        a.box(53, vel(-4, 0, 0, 0), rect(-12, -24, 12, 0), 0xffa0a0ff, 3, 2);
        a.box(54, vel(0, -3, 0, 0), rect(-12, -24, 12, 0), 0xff30a0d0, 3, 2);
        a.box(55, null, STAND, 0xff30a0d0, 2, 2);
        a.box(33, null, STAND, 0xff4060e0, 2, 3);
        a.box(34, null, STAND, 0xff4060e0, 2, 3);
        a.box(35, vel(3, -12, 0, 1), STAND, colour, 1, 1);
        a.box(36, vel(0, -14, 0, 1), STAND, colour, 1, 1);
        a.box(37, vel(3, -12, 0, 1), STAND, colour, 1, 1);
        a.box(38, vel(0, 0, 0, 1), STAND, colour, 1, 1);
        a.box(39, vel(0, 0, 0, 1), STAND, colour, 1, 1);
        a.box(40, null, rect(-8, -32, 8, 0), colour, 2, 2);
        a.box(41, vel(1, 0, 0, 0), STAND, 0xff2040a0, 2, 3);
        a.box(42, null, rect(-8, -32, 8, 0), colour, 2, 2);
        a.box(43, null, STAND, colour, 2, 2);
        a.box(44, null, STAND, colour, 2, 2);
        a.box(45, vel(4, -13, 0, 1), STAND, colour, 1, 1);
        // Two four-step combos, each ending on its hardest-hitting step: 21 and 31.
        int[][] combos = {{17, 18, 20, 21}, {27, 28, 29, 31}};
        for (int[] combo : combos) {
            for (int step = 0; step < 4; step++) {
                boolean last = step == 3;
                // Steps 0-2 reach from 4 to 34 ahead with hit(3, 2, 2, 1) = 0x3221, and step 3
                // reaches from 0 to 44 with hit(5, 3, 2, 3) = 0x5323. Only the second frame of
                // each step carries the hit word.
                int[] reach = last ? rect(0, -44, 44, 0) : rect(4, -36, 34, -8);
                int strike = last ? hit(5, 3, 2, 3) : hit(3, 2, 2, 1);
                a.action(combo[step], null,
                    a.frame(STAND, 0xff5070f0, STAND, null, 1, 0),
                    a.frame(STAND, 0xff80a0ff, STAND, reach, 2, strike),
                    a.frame(STAND, 0xff80a0ff, STAND, reach, 1, 0),
                    a.frame(STAND, 0xff5070f0, STAND, null, 2, 0));
            }
        }
        // Fills every id from 0 to 55 not set above, such as 5, 6, 13, 14 and 16, with a one-frame
        // standing box.
        for (int id = 0; id <= 55; id++) {
            if (id >= a.actions.size() || a.actions.get(id) == null) {
                a.box(id, null, STAND, colour, 1, 4);
            }
        }
    }

    /** The level objects of classes 1-2-4, 6-22-23, 7, 9, 10, 19, 24-27 and 30. */
    static void objects(Anim[] anims) {
        Anim spring = anims[SPRING];
        // For actions 0-7, each even action is the resting box and the odd one after it the
        // flatter pressed box.
        for (int a = 0; a <= 6; a += 2) {
            spring.box(a, null, rect(-12, -8, 12, 0), 0xffe0e040, 1, 4);
            spring.box(a + 1, null, rect(-12, -4, 12, 0), 0xfff0f080, 3, 2);
        }

        Anim platform = anims[PLATFORM];
        int[] crate = rect(-12, -24, 12, 0);
        platform.box(0, null, crate, 0xff8a6a3a, 1, 4);
        platform.box(1, null, crate, 0xff9a7a4a, 1, 4);
        platform.box(2, vel(0, 1, 0, 1), crate, 0xff8a6a3a, 1, 4);
        int[] barrier = rect(-10, -48, 10, 0);
        platform.box(3, null, barrier, 0xffa08060, 1, 4);
        platform.box(4, null, barrier, 0xffc0a080, 3, 3);
        int[] pillar = rect(-10, -40, 10, 0);
        platform.box(5, null, pillar, 0xff909090, 1, 4);
        platform.box(6, null, pillar, 0xffb0b0b0, 4, 3);
        platform.box(8, null, rect(-10, -6, 10, 0), 0xff707070, 1, 4);
        int[] spikes = rect(-8, -10, 8, 0);
        // The spikes' attack box is 2 pixels taller than their look.
        platform.action(9, null, platform.frame(spikes, 0xffe02020, spikes, rect(-8, -12, 8, 0), 4, 0));
        int[] spike = rect(-12, -10, 12, 0);
        for (int a = 10; a <= 11; a++) {
            int f = platform.frame(spike, 0xffe02020, spike, rect(-12, -12, 12, 0), 4, 0);
            platform.action(a, null, f);
        }
        int[] landing = rect(-32, -8, 32, 0);
        // Action 12's look is translucent white, and action 13 is the solid green box of the same
        // size.
        platform.action(12, null, platform.frame(landing, 0x60ffffff, landing, rect(-2, -10, 2, -6), 4, 0));
        platform.box(13, null, landing, 0xff60a060, 1, 4);
        platform.box(14, null, rect(-24, -8, 24, 0), 0xff6060c0, 1, 4);
        int[] lip = rect(-8, -8, 8, 16);
        platform.box(23, null, lip, 0xffc0c0c0, 1, 4);
        platform.box(24, null, lip, 0xffe0e0e0, 4, 6);
        platform.box(25, null, lip, 0xffc0c0c0, 1, 4);
        platform.box(26, null, lip, 0xffe0e0e0, 4, 6);

        Anim log = anims[LOG];
        int[] wood = rect(-8, -16, 8, 0);
        int roll = log.frame(wood, 0xff804020, wood, rect(-8, -16, 10, 0), 2, 0);
        log.action(0, vel(0, 0, 0, 1), roll, roll);
        log.box(2, null, rect(-16, -24, 16, 0), 0xff603010, 1, 4);
        log.box(3, null, wood, 0xffa06040, 3, 2);

        anims[WIND].box(0, null, rect(-48, -64, 48, 0), 0x4080c0ff, 1, 4);

        Anim ride = anims[RIDE];
        int[] plank = rect(-20, -6, 20, 0);
        ride.action(0, null, ride.frame(plank, 0xffa07040, plank, rect(20, -30, 28, -22), 4, 0));
        for (int a = 1; a <= 4; a++) {
            // Each step raises the small box by 8 pixels, so action 4's top is -30 - 32 = -62.
            int f = ride.frame(plank, 0xffb08050, plank, rect(20, -30 - 8 * a, 28, -22 - 8 * a), 2, 0);
            ride.action(a, null, f, f, f);
        }

        anims[DROP].box(0, null, rect(-40, 0, 40, 16), 0xff008080, 1, 4);

        Anim block = anims[BLOCK];
        int[] rock = rect(-14, -32, 14, 0);
        block.action(0, null, block.frame(rock, 0xff707070, rock, rect(-15, -32, 15, 0), 4, 0));
        block.box(1, null, rock, 0xffa0a0a0, 3, 3);
        int[] box = rect(-12, -24, 12, 0);
        block.action(3, null, block.frame(box, 0xff806040, box, rect(-2, -26, 2, -22), 4, 0));
        block.box(4, null, box, 0xff806040, 1, 4);
        block.box(5, vel(0, 1, 0, 1), box, 0xff806040, 1, 4);
        block.action(6, null, block.frame(box, 0xff604020, box, rect(-13, -24, 13, 0), 2, 0));

        anims[SPAWNER].box(0, null, rect(-8, -24, 8, 0), 0xffc06000, 1, 4);

        Anim floor = anims[FLOOR];
        int[] slab = rect(-24, -8, 24, 0);
        floor.box(0, null, slab, 0xff806050, 1, 4);
        floor.box(1, null, slab, 0xffa08070, 3, 2);
        floor.box(2, vel(0, 2, 0, 1), slab, 0xff806050, 1, 4);
        floor.box(3, null, slab, 0x80806050, 3, 2);

        Anim crusher = anims[CRUSHER];
        crusher.box(8, vel(0, 1, 0, 0), rect(-6, -6, 6, 0), 0xff60a020, 1, 4);
        int[] weight = rect(-16, -24, 16, 0);
        crusher.action(9, vel(0, 2, 0, 1), crusher.frame(weight, 0xff505050, weight, weight, 4, 0));
        crusher.box(10, null, weight, 0xff505050, 2, 4);

        Anim tracker = anims[TRACKER];
        int[] stone = rect(-12, -24, 12, 0);
        tracker.box(0, null, stone, 0xff606080, 1, 4);
        tracker.action(25, vel(0, 0, 0, 1), tracker.frame(stone, 0xff606080, stone, stone, 4, 0));
        tracker.box(26, null, stone, 0xff606080, 4, 6);
    }

    /** The key hint (class 5), swing points and doors (class 8) and the boss (class 34). */
    static void ropes(Anim[] anims) {
        Anim hint = anims[HINT];
        for (int a : new int[] {6, 7, 8, 9, 14, 15}) {
            hint.box(a, null, rect(-6, -6, 6, 6), 0xffffffff, 2, 4);
        }

        Anim door = anims[DOOR];
        for (int a = 0; a <= 3; a++) {
            door.box(a, null, rect(-4, -4, 4, 4), 0xffd0d0d0, 2, 4);
        }
        int[] shut = rect(-8, -48, 8, 0);
        door.action(4, null, door.frame(shut, 0xff503020, shut, rect(-2, -30, 2, -26), 4, 0));
        door.box(5, null, shut, 0xff705040, 3, 3);
        // Action 6 keeps only the left 4 pixels of the shut door.
        door.box(6, null, rect(-8, -48, -4, 0), 0xff503020, 1, 4);
        door.box(7, null, shut, 0xff503020, 1, 4);

        Anim boss = anims[BOSS];
        int[] body = rect(-10, -44, 10, 0);
        int[] idle = {0, 2, 3, 4};
        for (int a : idle) {
            // Action 4 has two frames, and the other idle actions have three.
            boss.box(a, null, body, 0xff800080, a == 4 ? 2 : 3, 3);
        }
        int throwing = boss.frame(body, 0xffa020a0, body, rect(8, -36, 14, -30), 3, 0);
        boss.action(5, null, throwing, throwing, throwing);
        int star = boss.frame(rect(-4, -4, 4, 4), 0xffff00ff, rect(-4, -4, 4, 4), rect(-5, -5, 5, 5), 2, 0);
        boss.action(6, null, star, star);
        for (int a = 7; a <= 9; a++) {
            boss.box(a, null, body, 0xffffffff, 2, 2);
        }
        boss.box(10, null, rect(-10, -22, 10, 0), 0xff400040, 4, 3);
    }

    static void pickups(Anim a) {
        a.box(4, null, rect(-4, -4, 4, 4), 0xffffffff, 1, 4);
        // Each kind id k gets its look at action k and a smaller, raised box at action k + 1.
        int[][] kinds = {{7, 0xffffe040}, {9, 0xffc08040}, {11, 0xffffd700}, {13, 0xff40ff40}};
        for (int[] kind : kinds) {
            int[] body = rect(-6, -14, 6, 0);
            a.box(kind[0], null, body, kind[1], 2, 4);
            a.box(kind[0] + 1, null, rect(-3, -20, 3, -8), kind[1], 3, 2);
        }
        // Actions 16 and 17 are the exit and checkpoint actions that exit() and checkpoint()
        // place.
        a.box(16, null, rect(-16, -48, 16, 0), 0xff202020, 1, 4);
        a.box(17, null, rect(-3, -40, 3, 0), 0xffff8080, 1, 4);
    }

    /** An enemy's hit reactions 0-2, rest 5, landing 7 and 9, fall 8 and deaths 10 and 12. */
    static void enemy(Anim a, int colour, int[] body) {
        for (int r = 0; r <= 2; r++) {
            a.box(r, null, body, 0xffffffff, 2, 2);
        }
        a.box(5, null, body, colour, 2, 3);
        a.box(7, null, body, colour, 2, 2);
        a.box(8, DROP_DOWN, body, colour, 1, 2);
        a.box(9, null, body, colour, 2, 2);
        // Deaths 10 and 12 keep the body's width at half its height: for a body top of -36, the
        // box runs from -18 to 0.
        a.box(10, null, rect(body[0], body[1] / 2, body[2], 0), 0xff404040, 4, 2);
        a.box(12, null, rect(body[0], body[1] / 2, body[2], 0), 0xff404040, 4, 2);
    }

    /** An attack action: wind-up, two frames with the attack box, recovery. */
    static void attack(Anim a, int id, int colour, int[] body, int[] reach) {
        // Only the middle two frames carry the reach box, and their hit word is 0.
        a.action(id, null,
            a.frame(body, colour, body, null, 2, 0),
            a.frame(body, 0xffffffff, body, reach, 2, 0),
            a.frame(body, 0xffffffff, body, reach, 2, 0),
            a.frame(body, colour, body, null, 2, 0));
    }

    // ---------------------------------------------------------------- sprites

    /** One Sprite2: a sheet of flat boxes, cells of one box each, actions, boxes and velocity rows. */
    static final class Anim {
        /**
         * Tiles are deduplicated by (width, height, colour), so frames of the same box in the same
         * colour share one tile and one cell.
         */
        final List<int[]> tiles = new ArrayList<>();   // width, height, colour
        final List<int[]> cells = new ArrayList<>();   // body box, attack box, tile, x, y
        final List<int[]> bodies = new ArrayList<>();
        final List<int[]> attacks = new ArrayList<>();
        final List<int[]> rows = new ArrayList<>();    // velX, velY, accX, accY
        final List<int[]> frames = new ArrayList<>();  // cell | duration << 10, hit word
        final List<int[]> actions = new ArrayList<>(); // velocity row, first frame, frame count

        /**
         * Entry 0 of bodies, attacks and rows is all zeros and is what a null body, attack or
         * velocity maps to, so real entries start at 1.
         */
        Anim() {
            bodies.add(new int[4]);
            attacks.add(new int[4]);
            rows.add(new int[4]);
        }

        /**
         * Linear search with Arrays.equals that appends the value when it is absent. An index
         * never changes once given.
         */
        static int find(List<int[]> list, int[] value) {
            for (int i = 0; i < list.size(); i++) {
                if (java.util.Arrays.equals(list.get(i), value)) {
                    return i;
                }
            }
            list.add(value);
            return list.size() - 1;
        }

        /** A frame drawn as the box look (left, top, right, bottom) in colour; body and attack may be null. */
        int frame(int[] look, int colour, int[] body, int[] attack, int duration, int hit) {
            // The tile's size comes from the look box: STAND gives 16 x 40.
            int tile = find(tiles, new int[] {look[2] - look[0], look[3] - look[1], colour});
            // A cell holds the body index, attack index and tile index, plus the look's left and
            // top as the draw offset.
            int cell = find(cells, new int[] {body == null ? 0 : find(bodies, body), attack == null ? 0 : find(attacks, attack), tile, look[0], look[1]});
            // The cell sits below bit 10 and the duration above it. The word is written as a
            // short, so the cell must be under 1024 and the duration under 64. Frames themselves
            // are never deduplicated.
            frames.add(new int[] {cell | duration << 10, hit});
            return frames.size() - 1;
        }

        /** Action id plays the frames in order with the velocity row vel (null: standing still). */
        Anim action(int id, int[] vel, int... frameIds) {
            // An action is stored only as a first frame and a count, so its frames must be
            // consecutive. Otherwise every listed frame is cloned to the end of frames and the
            // action is built from the copies, which are. Example: ids 5, 5, 5 become new frames
            // n, n+1, n+2.
            for (int i = 1; i < frameIds.length; i++) {
                if (frameIds[i] != frameIds[0] + i) {
                    int[] copies = new int[frameIds.length];
                    for (int k = 0; k < frameIds.length; k++) {
                        frames.add(frames.get(frameIds[k]).clone());
                        copies[k] = frames.size() - 1;
                    }
                    return action(id, vel, copies);
                }
            }
            // Pads with null up to id; bytes() later fills any id that stays null.
            while (actions.size() <= id) {
                actions.add(null);
            }
            // Stored as velocity row (0 for none), first frame and frame count. Setting an id
            // again replaces it.
            actions.set(id, new int[] {vel == null ? 0 : find(rows, vel), frameIds[0], frameIds.length});
            return this;
        }

        /** An action of count frames of one box that is both the look and the body. */
        Anim box(int id, int[] vel, int[] body, int colour, int count, int duration) {
            // Each frame call appends a new frame, so these ids are consecutive and need no
            // copies, while the tile and cell are still shared.
            int[] ids = new int[count];
            for (int i = 0; i < count; i++) {
                ids[i] = frame(body, colour, body, null, duration, 0);
            }
            return action(id, vel, ids);
        }

        byte[] bytes() throws IOException {
            // Gives each unset id a 1x1 frame of colour 0 so the ids stay dense. This changes the
            // Anim itself.
            for (int id = 0; id < actions.size(); id++) {
                if (actions.get(id) == null) {
                    action(id, null, frame(new int[] {0, 0, 1, 1}, 0, null, null, 1, 0));
                }
            }
            // Version byte 1, the sheet, then the tile count with identity indexes 0 to n-1.
            Bin bin = new Bin().b(1).raw(sheet());
            bin.s(tiles.size());
            for (int i = 0; i < tiles.size(); i++) {
                bin.s(i);
            }
            // Each cell's body and attack index as bytes, so at most 255 of each per sprite.
            bin.s(cells.size());
            for (int[] cell : cells) {
                bin.b(cell[0]).b(cell[1]);
            }
            // Then a byte 1 for each cell and cells + 1 short offsets 0, 1, ..., n.
            for (int[] cell : cells) {
                bin.b(1);
            }
            for (int i = 0; i <= cells.size(); i++) {
                bin.s(i);
            }
            // Each cell's tile, x and y in one int: the tile from bit 18 up, then x and y as 9-bit
            // two's complement, so both must lie in -256 to 255. Example: tile 2 at (-8, -40)
            // gives 2 << 18 | 504 << 9 | 472 = 782808.
            bin.s(cells.size());
            for (int[] cell : cells) {
                bin.i(cell[2] << 18 | (cell[3] & 0x1ff) << 9 | (cell[4] & 0x1ff));
            }
            // Actions are written as three parallel arrays: row byte, frame count byte, then the
            // first frame times 2. Each frame below is two shorts, so that value counts shorts, as
            // does frames.size() * 2.
            bin.s(actions.size());
            for (int[] action : actions) {
                bin.b(action[0]);
            }
            for (int[] action : actions) {
                bin.b(action[2]);
            }
            for (int[] action : actions) {
                bin.s(action[1] * 2);
            }
            bin.s(frames.size() * 2);
            bin.s(frames.size());
            for (int[] frame : frames) {
                bin.s(frame[0]).s(frame[1]);
            }
            // Box counts, then each box as left, top, right, bottom shorts, entry 0 being the
            // all-zero box.
            bin.s(bodies.size()).s(attacks.size());
            for (int[] box : bodies) {
                bin.s(box[0]).s(box[1]).s(box[2]).s(box[3]);
            }
            for (int[] box : attacks) {
                bin.s(box[0]).s(box[1]).s(box[2]).s(box[3]);
            }
            bin.s(rows.size());
            for (int[] row : rows) {
                // Each velocity row is written as four signed bytes plus a zero byte.
                bin.b(row[0]).b(row[1]).b(row[2]).b(row[3]).b(0);
            }
            return bin.bytes();
        }

        /** The Sprite of the boxes: a palette of their colours, then each box run-length coded. */
        byte[] sheet() throws IOException {
            Bin bin = new Bin();
            List<Integer> colours = new ArrayList<>();
            for (int[] tile : tiles) {
                if (!colours.contains(tile[2])) {
                    colours.add(tile[2]);
                }
            }
            // depth is the fewest bits that can index every colour: 1 colour gives 0, 2 give 1,
            // and 3 or 4 give 2.
            int depth = 0;
            while (1 << depth < colours.size()) {
                depth++;
            }
            // A run byte holds run - 1 above the index bits, so a run is at most (255 >> depth) +
            // 1 pixels: 256 at depth 0, 64 at depth 2.
            int maxRun = (255 >> depth) + 1;
            // A zero byte, the depth, a byte 1 and the palette size, then the palette as ARGB
            // ints.
            bin.b(0).b(depth).b(1).s(colours.size());
            for (int colour : colours) {
                bin.i(colour);
            }
            bin.s(tiles.size());
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            List<Integer> starts = new ArrayList<>();
            for (int[] tile : tiles) {
                bin.s(tile[0]).s(tile[1]);
                starts.add(pixels.size());
                int index = colours.indexOf(tile[2]);
                // Each tile is one colour, written as runs of at most maxRun. Example: at depth 2
                // a 16 x 40 tile is 640 pixels, which is ten bytes of (63 << 2) | index.
                for (int left = tile[0] * tile[1]; left > 0; left -= maxRun) {
                    pixels.write((Math.min(left, maxRun) - 1) << depth | index);
                }
            }
            // The end offset is added too, so tile k's bytes run from start k to start k + 1.
            starts.add(pixels.size());
            for (int start : starts) {
                bin.i(start);
            }
            bin.raw(pixels.toByteArray());
            return bin.bytes();
        }
    }

    /**
     * Left, top, right, bottom, the order every box in this class uses.
     */
    static int[] rect(int left, int top, int right, int bottom) {
        return new int[] {left, top, right, bottom};
    }

    /** Frames of the screens' sprites, each drawn at (x, y) of the screen when the sprite is drawn at (120, 160). */
    static int look(Anim anim, int x, int y, int width, int height, int colour) {
        // Example: look(ui, 30, 12, 46, 17, c) is rect(-90, -148, -44, -131).
        return anim.frame(rect(x - 120, y - 160, x - 120 + width, y - 160 + height), colour, null, null, 1, 0);
    }

    static void writeScreenSprites() throws IOException {
        Anim ui = new Anim();
        // ui.bin holds one action with a single grey 46 x 17 box at screen (30, 12).
        ui.action(0, null, look(ui, 30, 12, 46, 17, 0xff404040));
        save("ui.bin", ui.bytes());

        Anim face = new Anim();
        // Action 0 is a 240 x 40 strip at screen y 240. Actions 1-29 are 40 x 40 squares at (8,
        // 196), each a colour computed from its index.
        face.action(0, null, look(face, 0, 240, 240, 40, 0xff303060));
        for (int f = 0; f <= 28; f++) {
            // The mask keeps the sum to 24 bits so alpha stays 0xff: f = 0 gives 0xff80a040.
            face.action(f + 1, null, look(face, 8, 196, 40, 40, 0xff000000 | (f * 0x2b5d3 + 0x80a040) & 0xffffff));
        }
        save("face.bin", face.bytes());

        Anim loading = new Anim();
        loading.action(0, null, look(loading, 0, 0, 1, 1, 0xff000000));
        // Action 1 lists 13 frames: a 200 x 280 panel, seven 40 x 12 bars and five 20 x 20
        // squares, each 0x302010 lower than the last. They are created in sequence, so action()
        // makes no copies.
        int[] panel = new int[13];
        panel[0] = loading.frame(rect(-100, -140, 100, 140), 0xff403020, null, null, 1, 0);
        for (int i = 1; i <= 7; i++) {
            panel[i] = loading.frame(rect(-40, -6, 0, 6), 0xffc0a060, null, null, 1, 0);
        }
        for (int i = 8; i <= 12; i++) {
            panel[i] = loading.frame(rect(-10, -10, 10, 10), 0xff000000 | (0xffd700 - (i - 8) * 0x302010), null, null, 1, 0);
        }
        loading.action(1, null, panel);
        // Action 2 holds eleven frames 12 high, the first ten 8 wide and the last 3 wide.
        int[] digits = new int[11];
        for (int i = 0; i <= 10; i++) {
            digits[i] = loading.frame(rect(0, 0, i == 10 ? 3 : 8, 12), 0xfff0e0c0, null, null, 1, 0);
        }
        loading.action(2, null, digits);
        save("loading.bin", loading.bytes());

        // font.bin: action 0 has ten 8 x 12 frames and action 1 has twenty-six. Within an action
        // all frames share one tile and one cell.
        Anim font = new Anim();
        int[] numbers = new int[10];
        for (int i = 0; i < 10; i++) {
            numbers[i] = font.frame(rect(0, 0, 8, 12), 0xfff0f0f0, null, null, 1, 0);
        }
        font.action(0, null, numbers);
        int[] letters = new int[26];
        for (int i = 0; i < 26; i++) {
            letters[i] = font.frame(rect(0, 0, 8, 12), 0xffe0c080, null, null, 1, 0);
        }
        font.action(1, null, letters);
        save("font.bin", font.bytes());
    }
}
