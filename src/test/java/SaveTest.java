/*
 * Checks saving and loading on one game, reached once through MenuTest.toMap. Its tests must run
 * in name order because each one builds on the last. a_ saves at the save point, b_ reads the
 * bytes that save left in the record store, and c_ spoils the party and loads that slot back from
 * the title. d_ saves through the old man's script and loads that save, and e_ flips a byte in a
 * record and expects the game to report the damage and stop.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving at the save point and by the script, loading from the title, and the records. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    /**
     * Taken once, before any load. The checks in restored read this reference, so they pass only
     * if a load writes into this same PlayerState object.
     */
    static PlayerState party;

    @BeforeClass
    public static void newGame() {
        MenuTest.toMap();
        party = PlayerState.current;
    }

    static byte[] record(int id) throws Exception {
        // With false, a store that does not exist yet is not created, so reading before the first
        // save throws. The store is closed after every read.
        RecordStore store = RecordStore.openRecordStore("p30temp", false);
        byte[] data = store.getRecord(id);
        store.closeRecordStore();
        return data;
    }

    /** Changes what a save keeps, so a load shows what it put back. */
    static void spoil() {
        // Each value differs from what a_ saves (gold, item 0, 12 gems, flag 30 = 4, leader
        // column), so restored can tell that a load put them back.
        party.gold = 1;
        party.removeItem(0);
        GameScreen.gemCount = 0;
        GameVars.flags[30] = 0;
        Actor.leader.tileX = 2;
    }

    /** 回主菜单 from the system menu, then the title's 读取游戏. */
    static void loadFromTitle() {
        Play.press(Play.SOFT_LEFT);
        // Five DOWN presses reach 回主菜单 in the system menu. Two FIRE presses choose it and get past
        // the next step to the title, screen 13.
        MenuTest.keys(Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE, Play.FIRE);
        Play.waitFor(13);
        // As in StartTest, any key opens the main menu on the start entry at index 4. LEFT moves
        // to index 3, whose FIRE loads a save.
        MenuTest.keys(Play.KEY7, Play.LEFT, Play.FIRE);
    }

    static void restored(int gold, int x, int y) {
        long end = System.currentTimeMillis() + 30000;
        // A load may take longer than waitFor allows, so this waits up to 30 s in 300 ms steps
        // before waitFor's own 20 s check.
        while (GameScreen.currentScreen != 3 && System.currentTimeMillis() < end) {
            Play.sleep(300);
        }
        Play.waitFor(3);
        assertEquals(gold, party.gold);
        // 12 gems and flag 30 = 4 were set by a_ before its save. Chapter 3, two members and three
        // of item 0 belong to the new game.
        assertEquals(12, GameScreen.gemCount);
        assertEquals(4, GameVars.flags[30]);
        assertEquals(3, MenuTest.num("chapter"));
        assertEquals(x, Actor.leader.tileX);
        assertEquals(y, Actor.leader.tileY);
        assertEquals(2, party.memberCount);
        assertEquals(3, MenuTest.count(party.itemIds, party.itemQuantities, 0));
    }

    @Test
    public void a_savePointSavesIntoTheChosenSlot() {
        // Set just before saving, so b_ can find 12 in the record and restored can expect these
        // values back.
        GameScreen.gemCount = 12;
        GameVars.flags[30] = 4;
        // One step down and three left put the leader facing the save point, which FIRE opens as
        // screen 21 in save mode.
        MenuTest.walk(Play.DOWN, 1);
        MenuTest.walk(Play.LEFT, 3);
        Play.press(Play.FIRE);
        Play.waitFor(21);
        assertTrue(GameScreen.saveMode);
        // DOWN then FIRE saves into the second slot. savedSlots then reads {false, true, false},
        // and record 6 in b_ holds the same pattern as bytes.
        MenuTest.keys(Play.DOWN, Play.FIRE);
        assertEquals(17, GameScreen.currentScreen);
        assertEquals("当前游戏存储完毕", Play.field("currentMessage"));
        Play.waitFor(3);
        Play.press(Play.FIRE);
        Play.waitFor(21);
        assertArrayEquals(new boolean[]{false, true, false}, (boolean[]) Play.field("savedSlots"));
        assertEquals("叶开 Lv1", ((String[]) Play.field("slotLabels"))[2]);
        Play.press(Play.SOFT_RIGHT);
        Play.waitFor(3);
    }

    @Test
    public void b_recordsHoldTheWorldThenItsChecksum() throws Exception {
        assertEquals(1, record(1).length);
        assertEquals(1, record(3).length);
        assertArrayEquals(new byte[]{0, 1, 0}, record(6));
        for (int id = 2; id <= 4; id += 2) {
            byte[] data = record(id);
            // The last four bytes hold the checksum of everything before them. Masking with
            // 0xffffffffL reads the int checksum as unsigned, so it compares equal to the long
            // built from those four bytes.
            int n = data.length - 4;
            assertEquals(Assets.checksum(data, 0, n) & 0xffffffffL,
                    Assets.bytesToLong(data[n], data[n + 1], data[n + 2], data[n + 3]));
        }
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(record(2)));
        assertEquals(3, in.readByte());
        in.skipBytes(7);
        // The 12 gems set in a_ sit at byte offset 8, after a first byte of 3 and seven skipped
        // bytes.
        assertEquals(12, in.readShort());
        // SaveManager's actors: chapter, then the leader's place.
        assertEquals(3, in.readShort());
        assertEquals(4, in.readShort());
        assertEquals(21, in.readShort());
    }

    @Test
    public void c_titleListsTheSlotsAndLoadsTheChosenOne() {
        int gold = party.gold;
        spoil();
        loadFromTitle();
        Play.waitFor(21);
        assertFalse(GameScreen.saveMode);
        // The slot list opens on the slot that was saved. DOWN then UP comes back to it before
        // FIRE loads it.
        assertEquals(2, MenuTest.num("selectedSlot"));
        MenuTest.keys(Play.DOWN, Play.UP, Play.FIRE);
        restored(gold, 4, 21);
    }

    @Test
    public void d_scriptSaveIsTheQuickSaveTheTitleLoads() {
        MenuTest.walk(Play.RIGHT, 6);
        MenuTest.walk(Play.UP, 7);
        MenuTest.walk(Play.RIGHT, 6);
        MenuTest.walk(Play.UP, 1);
        Play.press(Play.FIRE);
        Play.waitFor(9);
        // Waits up to 40 frames for state 25, the old man's question. FIRE then accepts it, which
        // makes the script save.
        for (int i = 0; i < 40 && GameScreen.state != 25; i++) {
            Play.frames(1);
        }
        Play.press(Play.FIRE);
        for (int i = 0; i < 40 && !GameScreen.saveComplete; i++) {
            Play.frames(1);
        }
        assertTrue(GameScreen.saveComplete);
        // The old man goes on asking; every other question is declined.
        for (int i = 0; i < 200 && GameScreen.currentScreen != 3; i++) {
            int state = GameScreen.state;
            if (state == 25 || state == 3) {
                Play.press(state == 25 ? Play.SOFT_RIGHT : Play.FIRE);
            }
            Play.frames(1);
        }
        Play.waitFor(3);
        int gold = party.gold;
        spoil();
        loadFromTitle();
        // Unlike c_, this load passes through screen 2 rather than the slot list. The leader comes
        // back at 16,14, where the script saved.
        Play.waitFor(2);
        restored(gold, 16, 14);
    }

    @Test
    public void e_aDamagedRecordSaysSo() throws Exception {
        RecordStore store = RecordStore.openRecordStore("p30temp", false);
        byte[] data = store.getRecord(4);
        // Flipping one bit of the first byte leaves record 4 the same length but no longer
        // matching its stored checksum.
        data[0] ^= 1;
        store.setRecord(4, data, 0, data.length);
        store.closeRecordStore();
        loadFromTitle();
        // The message box is drawn, then the game stops.
        assertEquals("存档数据异常", Play.field("currentMessage"));
        java.lang.reflect.Field buffer = GameCanvas.class.getDeclaredField("buffer");
        buffer.setAccessible(true);
        int[] pixel = new int[1];
        ((javax.microedition.lcdui.Image) buffer.get(GameScreen.display)).getRGB(pixel, 0, 1, 30, 140, 1, 1);
        assertEquals(15068117, pixel[0] & 0xFFFFFF);
        Play.frames(12);
        assertFalse(GameScreen.running);
    }
}
