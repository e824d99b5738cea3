/*
 * Static helpers shared by the game: image loading, a tone for the music cue, a seeded random
 * source, font-based text wrapping, digit strips, small array utilities, a checksum, and the
 * price, shop and per-chapter tables. The text tables start as placeholders and are replaced when
 * the resource data is read. levelExp stays null until loadTables runs, and random needs init to
 * run first. Purchases are passed on to the billing service.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * 静态工具与数据表：图片、音乐、随机数、文字换行、商店与价格、短信计费
 */
public class Assets {

    /**
     * Created only by init, so random must not be called before it.
     */
    private static Random rand;
    public static boolean musicOn = false;
    public static int discountLevel = 0;
    /**
     * Battle.win doubles the experience only when this is 2.
     */
    public static int doubleExpState = 1;
    public static int mapIndex = 0;
    public static int mapSlot = 0;
    /** Screen that keeps the map running while the gem prompt waits for a key. */
    public static final int fixedIndex = 3;

    /* 文字表，由 ResourceLoader 从 /r.bin 读入 */
    public static String[] tips = {""};
    public static String[] strings = {""};
    public static String[][] bookTitles = {{}, {}};
    public static String[] bookContents = {};
    public static String[] chapterTitles = {};
    public static String[] shopNames = {""};
    public static String[] discountNames = {"", "", ""};

    /** Experience needed to leave each level (by level; 0 is not used), built by loadTables. */
    public static int[] levelExp;
    /** Percent of the list price paid at discount level 0, 1 and 2. */
    public static final int[] pricePercents = {100, 70, 49};
    public static final int[] gemCosts = {5};
    /** Per chapter: battle background number (1-3) and the screen entered after loading. */
    public static final int[] batTypes = {1, 1, 2, 1, 3, 2};
    public static final int[] entryScreens = {3, 3, 3, 9, 9, 3};
    /** Scripted battles fought in the harder mode. */
    public static final short[] specialScripts = {1};
    /** Scene keys where the party keeps its order. */
    public static final short[] fixedOrderKeys = {99};
    /**
     * Goods of each shop, by GameScreen.shopIndex * 2 (shop 0 items, shop 1 arms); the odd entries
     * are not read.
     */
    public static final short[][] shopLists = {{0, 1, 4, 2}, {}, {0, 1, 2, 3}, {}};
    public static final String[] platformUrls = {"http://localhost/"};

    private static int musicTrack = -1;

    public static void init() {
        rand = new Random(System.currentTimeMillis());
    }

    public static void loadTables() {
        // Level i needs 30 + 20*(i-1)^2: level 1 needs 30, level 3 needs 30 + 20*4 = 110, and
        // level 29 needs 15710.
        levelExp = new int[30];
        for (int i = 1; i < levelExp.length; i++) {
            levelExp[i] = 30 + (i - 1) * (i - 1) * 20;
        }
    }

    public static Image loadImage(String path) {
        try {
            // A missing or unreadable image gives null rather than an exception.
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    public static Image loadBackground(int kind, String path) {
        return loadImage(path);
    }

    /** Starts the cue of the given track while music is on. */
    public static void playMusic(int track) {
        // The track is remembered even while music is off. The tone is MIDI note 60 + 4*track for
        // 150 ms at volume 60, so track 2 plays note 68.
        musicTrack = track;
        if (!musicOn) {
            return;
        }
        try {
            Manager.playTone(60 + track * 4, 150, 60);
        } catch (Exception e) {
        }
    }

    public static void stopMusic() {
        musicTrack = -1;
    }

    public static int random(int min, int max) {
        // Both bounds are included: random(1, 3) gives 1, 2 or 3.
        return min + Math.abs(rand.nextInt()) % (max - min + 1);
    }

    public static void pause(long millis) {
        try {
            // An interrupt just ends the pause early.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    /** Splits text at '|' and wherever a line would pass width pixels in the game font. */
    public static String[] wrapText(String text, int width) {
        java.util.Vector lines = new java.util.Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '|') {
                lines.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            // A line breaks before the character that would make it wider than width. The length
            // check keeps at least one character on each line, so a character wider than width
            // still goes on a line of its own.
            if (line.length() > 0 && GameCanvas.font.stringWidth(line.toString() + c) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            line.append(c);
        }
        // The last line is always added, so empty text gives one empty line and a trailing '|'
        // gives a blank last line.
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Digit cells of a number strip: 0-9, and 10 for '/'. */
    public static int[] parseDigits(String text) {
        int[] digits = new int[text.length()];
        for (int i = 0; i < digits.length; i++) {
            char c = text.charAt(i);
            // Example: "12/30" gives 1, 2, 10, 3, 0.
            digits[i] = c == '/' ? 10 : c - '0';
        }
        return digits;
    }

    public static void copy(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    public static boolean contains(int value, short[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    public static short[] uniqueIds(short[] ids, boolean sorted) {
        short[] found = new short[ids.length];
        int count = 0;
        for (int i = 0; i < ids.length; i++) {
            // Only the ids kept so far are compared, so the first of each duplicate keeps its
            // place; the copy makes contains see just those count entries.
            short[] seen = new short[count];
            System.arraycopy(found, 0, seen, 0, count);
            if (!contains(ids[i], seen)) {
                found[count++] = ids[i];
            }
        }
        short[] result = new short[count];
        System.arraycopy(found, 0, result, 0, count);
        // When sorted, an exchange sort orders them ascending: {3, 1, 3, 2} keeps {3, 1, 2} and
        // sorts it to {1, 2, 3}.
        for (int i = 0; sorted && i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                if (result[j] < result[i]) {
                    short tmp = result[i];
                    result[i] = result[j];
                    result[j] = tmp;
                }
            }
        }
        return result;
    }

    public static long checksum(byte[] data, int offset, int length) {
        // Adler-32: a sums the unsigned bytes starting from 1, b sums the running a, both modulo
        // 65521, and the result packs b above a.
        long a = 1, b = 0;
        for (int i = offset; i < offset + length; i++) {
            a = (a + (data[i] & 0xff)) % 65521;
            b = (b + a) % 65521;
        }
        return (b << 16) | a;
    }

    public static long bytesToLong(byte b0, byte b1, byte b2, byte b3) {
        // Big-endian: b0 is the highest byte, and masking keeps negative bytes from spreading sign
        // bits.
        return ((long) (b0 & 0xff) << 24) | ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b3 & 0xff);
    }

    /** Puts the shared graphics back to the whole screen with no translation. */
    public static void resetView(int origin) {
        Graphics g = GameScreen.graphics;
        // Translating by the difference leaves the net translation at origin, whatever it was
        // before.
        g.translate(origin - g.getTranslateX(), origin - g.getTranslateY());
        g.setClip(0, 0, 240, 320);
    }

    /** The confirm key on a purchase prompt. */
    public static boolean isSmsConfirmed() {
        return GameCanvas.isConfirmPressed();
    }

    /** Sends the purchase message for code; true when the billing service answers paid. */
    public static boolean sendSms(int code) {
        return SmsBilling.send(code);
    }

    public static boolean isUnlocked(int code) {
        return SmsBilling.send(code);
    }
}
