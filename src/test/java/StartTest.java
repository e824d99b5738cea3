/*
 * Walks the start of the game on a single MIDlet, from the music prompt (screen 14) through the
 * title and every main-menu entry. Tests run in name order, and each one begins on the page and
 * selection the previous one left, so a press count here depends on that state. g_ ends the
 * MIDlet. After that, h_ to k_ call the input, text and data helpers directly, with no game loop
 * running.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, title, main menu and its entries, then the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void startGame() {
        Play.start(14);
    }

    @Test
    public void a_musicPromptConfirmTurnsMusicOnAndLoadsToTitle() {
        Play.press(Play.FIRE);
        Play.waitFor(13);
        assertTrue(Assets.musicOn);
        assertTrue(java.util.Arrays.asList(Assets.tips).contains(GameScreen.message));
        assertEquals(1, Play.field("menuPage"));
    }

    @Test
    public void b_anyKeyShowsMainMenuWithStartSelected() {
        Play.press(Play.KEY7);
        assertEquals(2, Play.field("menuPage"));
        // Index 4 is the start entry. In c_, one LEFT gives 3, and two RIGHT presses give 4, not
        // 0, so the selection stops at the last entry rather than wrapping.
        assertEquals(4, Play.field("menuIndex"));
    }

    @Test
    public void c_leftAndRightMoveTheSelectionWithinFiveEntries() {
        Play.press(Play.LEFT);
        assertEquals(3, Play.field("menuIndex"));
        Play.press(Play.RIGHT);
        Play.press(Play.RIGHT);
        assertEquals(4, Play.field("menuIndex"));
    }

    @Test
    public void d_helpScrollsAndCloses() {
        Play.press(Play.LEFT);
        // Two LEFT presses from 4 select index 2, whose FIRE opens the help page (menuPage 3).
        Play.press(Play.LEFT);
        Play.press(Play.FIRE);
        assertEquals(3, Play.field("menuPage"));
        assertTrue(((String[]) Play.field("helpLines"))[0].startsWith("【操作说明】"));
        Play.press(Play.DOWN);
        // Each press moves the text by 16: DOWN takes scrollY to -1, and UP brings it back to 15.
        assertEquals(-1, Play.field("scrollY"));
        Play.press(Play.UP);
        assertEquals(15, Play.field("scrollY"));
        Play.press(Play.SOFT_RIGHT);
        assertEquals(2, Play.field("menuPage"));
    }

    @Test
    public void e_aboutShowsItsTextAndCloses() {
        // Leaving a page puts the selection back on the start entry.
        for (int i = 0; i < 3; i++) {
            Play.press(Play.LEFT);
        }
        Play.press(Play.FIRE);
        assertEquals(4, Play.field("menuPage"));
        // The second line is a full-width space, so the text keeps a blank line there.
        assertEquals("　", ((String[]) Play.field("aboutLines"))[1]);
        Play.press(Play.FIRE);
        assertEquals(2, Play.field("menuPage"));
    }

    @Test
    public void f_continueWithoutSaveSaysSoAndReturns() {
        Play.press(Play.LEFT);
        assertEquals(3, Play.field("menuIndex"));
        // Calls keyPressed directly, skipping press's 255 ms wait, so waitFor starts polling
        // before the message screen 17 gives way to the title again.
        GameScreen.display.keyPressed(Play.FIRE);
        Play.waitFor(17);
        assertEquals("游戏暂时没有存档", Play.field("currentMessage"));
        Play.waitFor(13);
        assertEquals(2, Play.field("menuPage"));
    }

    @Test
    public void g_exitAsksThenEndsTheMidlet() {
        // Four LEFT presses from the start entry reach index 0, exit. Its page (5) asks first, and
        // SOFT_RIGHT backs out of it.
        for (int i = 0; i < 4; i++) {
            Play.press(Play.LEFT);
        }
        Play.press(Play.FIRE);
        assertEquals(5, Play.field("menuPage"));
        Play.press(Play.SOFT_RIGHT);
        assertEquals(2, Play.field("menuPage"));
        for (int i = 0; i < 4; i++) {
            Play.press(Play.LEFT);
        }
        Play.press(Play.FIRE);
        // The second FIRE confirms the question. Three frames later the loop has stopped and
        // MainMidlet.instance has been cleared.
        Play.press(Play.FIRE);
        Play.frames(3);
        assertFalse(GameScreen.running);
        assertNull(MainMidlet.instance);
    }

    /* The rules, once the game loop has stopped taking frames. */

    @Test
    public void h_keysCountForTheNextFrameOnlyAndSoftKeysCanSwap() {
        // A press is only recorded here. beginFrame makes it visible for that frame, and endFrame
        // clears it, so the next frame sees no key.
        GameScreen.display.keyPressed(Play.FIRE);
        assertFalse(GameCanvas.isConfirmPressed());
        GameCanvas.beginFrame();
        assertTrue(GameCanvas.isConfirmPressed());
        assertFalse(GameCanvas.isCancelPressed());
        GameCanvas.endFrame();
        GameCanvas.beginFrame();
        assertFalse(GameCanvas.anyKeyPressed());
        // With the flag set, SOFT_LEFT counts as cancel rather than confirm. It is cleared again
        // so the soft keys are back to their usual roles for the tests after this one.
        GameCanvas.softKeysSwapped = true;
        GameScreen.display.keyPressed(Play.SOFT_LEFT);
        GameCanvas.beginFrame();
        assertTrue(GameCanvas.isCancelPressed());
        assertFalse(GameCanvas.isConfirmPressed());
        GameCanvas.softKeysSwapped = false;
        GameCanvas.endFrame();
    }

    @Test
    public void i_wrapTextBreaksAtBarsAndAtTheWidth() {
        // "||" ends a line with nothing on it, which gives the empty middle entry.
        assertArrayEquals(new String[]{"ab", "", "c"}, Assets.wrapText("ab||c", 200));
        String text = "行走江湖多备些药品总没有错按九键可以消耗宝石";
        // At 60 pixels the sentence splits into several lines, each at most 60 wide in
        // GameCanvas.font. Joined together, the lines give back the text with no character lost or
        // added.
        String[] lines = Assets.wrapText(text, 60);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(GameCanvas.font.stringWidth(lines[i]) <= 60);
            joined.append(lines[i]);
        }
        assertTrue(lines.length > 1);
        assertEquals(text, joined.toString());
    }

    @Test
    public void k_dataReadersMatchTheShippedFiles() {
        assertEquals("剑气秘籍", Effect.list[2].name);
        assertEquals(1, Effect.list[2].type);
        assertEquals(6, Effect.list[2].skillId);
        assertEquals(1, ArmTemplate.list[4].slot);
        assertEquals(1, ArmTemplate.list[4].genderReq);
        assertEquals(1, Mate.list[1].gender);
        assertEquals("剑气1重", Effect2.list[6].name);
        // Read from the stopped GameScreen. Its second member is the very Mate.list[1] object, not
        // a copy.
        PlayerState team = (PlayerState) Play.field("party");
        assertEquals(2, team.memberCount);
        assertSame(Mate.list[1], team.members[1]);
        // Unused monster records are skipped through the offset table "/MonsterData.png".
        Monster[] loaded = GameScreen.instance.loadMonsters(new short[]{2});
        assertNull(loaded[0]);
        assertEquals("山贼头目", loaded[2].name);
        assertEquals(3, loaded[2].level);
        assertEquals(120, loaded[2].stats[5]);
    }
}
