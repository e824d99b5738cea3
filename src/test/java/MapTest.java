/*
 * Plays a new game from the title through chapter 3's map into chapter 4 by key presses, checking
 * after each walk or talk what the game holds: tiles, party, bag, gold, gems, flags and vars. The
 * tests run in name order over one game. Each starts on the tile where the one before left the
 * leader, so every walk route holds only in that order. party and m are captured in the first test
 * and reused by the rest, with m.actors indexing the map's people. answer plays a running script
 * until screen 9 is left, collecting the states and texts it passed.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, the map, its people and its scripts (chapter 3, then 4), then the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

    static final int U = Play.UP, D = Play.DOWN, L = Play.LEFT, R = Play.RIGHT, OK = Play.FIRE, NO = Play.SOFT_RIGHT;
    /**
     * Set in a_newGame..., so every later test needs that one to have run first.
     */
    static PlayerState party;
    static SaveManager m;

    @BeforeClass
    public static void title() {
        Play.toTitle();
    }

    /** Walks the leader: each key one step, waiting till it stands again. */
    static void walk(int key, int steps) {
        for (int i = 0; i < steps; i++) {
            Play.press(key);
            while (Actor.leader.moving) {
                Play.sleep(20);
            }
        }
        // The extra frames let trailing members and the view catch up before the caller checks
        // them.
        Play.frames(3);
    }

    static void at(Actor a, int x, int y) {
        // Comparing "x,y" strings puts both coordinates into a failure message.
        assertEquals(x + "," + y, a.tileX + "," + a.tileY);
    }

    /** Answers a running script: the keys in turn at its talk boxes, banners and choices. */
    static Set<String> answer(int... keys) {
        Set<String> seen = new HashSet<String>();
        int next = 0;
        long end = System.currentTimeMillis() + 60000;
        // A 60-second cap keeps a stuck script from hanging the run.
        while (GameScreen.currentScreen == 9 && System.currentTimeMillis() < end) {
            int s = GameScreen.state;
            // Only membership is checked later, so a set of every state and text seen is enough.
            seen.add("state" + s);
            seen.add("" + Play.field("currentMessage"));
            if (s == 4 || s == 3) {
                Play.press(OK);
            } else if (s == 7 || s == 14 || s == 25) {
                // Once the keys run out, further questions are declined with NO.
                Play.press(next < keys.length ? keys[next++] : NO);
            } else {
                Play.sleep(20);
            }
        }
        Play.frames(2);
        return seen;
    }

    /**
     * Returns the count of the first entry with that id, or 0 when the bag has none.
     */
    static int count(short[] ids, int[] counts, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return counts[i];
            }
        }
        return 0;
    }

    /**
     * Writes a private int of GameScreen.instance, letting m_ choose a command and a save slot
     * without the menus.
     */
    static void set(String name, int value) throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(GameScreen.instance, value);
    }

    @Test
    public void a_newGameLoadsChapter3ShowsItsOpeningThenTheMap() {
        Play.press(OK);
        Play.press(OK);
        assertEquals(2, GameScreen.currentScreen); // the loading bar
        Play.waitFor(9);
        party = PlayerState.current;
        m = PlayerState.actorManager;
        assertTrue(GameScreen.blackout);
        // Waits for state 4 so the speaker and portrait are read while the opening line is up.
        while (GameScreen.state != 4) {
            Play.sleep(20);
        }
        assertEquals("叶开", Play.field("messageTitle"));
        // Compares the portrait objects themselves, so the speaker's face must be actor 0's.
        assertEquals(Actor.portraits[0], Actor.portraits[(Integer) Play.field("sourceIndex")]);
        Play.press(OK);
        Play.waitFor(3);
        assertFalse(GameScreen.blackout);
        assertEquals(3, Play.field("chapter"));
        at(Actor.leader, 6, 20);
        assertSame(Actor.roster[0], Actor.leader);
        assertSame(Actor.leader, Actor.roster[1].target);
        // vars[7] is 1 at the start; the chief's reward makes it 2 and chapter 4 makes it 3.
        assertEquals(1, GameVars.vars[7]);
    }

    @Test
    public void b_arrowsWalkThePartyTrailsTheViewScrollsTreesBlock() {
        MapEngine map = (MapEngine) Play.field("mapEngine");
        int viewY = map.viewY;
        // A blocked step still turns the leader, which the facing check shows.
        walk(L, 1); // a tree
        at(Actor.leader, 6, 20);
        assertEquals(2, Actor.leader.facing);
        walk(U, 6);
        at(Actor.leader, 6, 14);
        at(Actor.roster[1], 6, 15);
        // Eight frames give the view time to scroll after the six steps up.
        Play.frames(8);
        assertTrue(map.viewY < viewY);
        // Right then left leaves roster[1] on the tile the leader just left, 7,14.
        walk(R, 1);
        walk(L, 1);
        at(Actor.roster[1], 7, 14); // where the leader was
        walk(L, 1); // the 村长 stands there
        at(Actor.leader, 6, 14);
    }

    @Test
    public void c_gemWithNoneSaysSoAndCancelLeavesAll() {
        // KEY9 then NO backs out to the map with the gem count untouched.
        Play.press(Play.KEY9);
        Play.press(NO);
        assertEquals(3, GameScreen.currentScreen);
        assertEquals(0, GameScreen.gemCount);
        // KEY9 then OK with no gems only shows a message; actor 2 alive shows nothing was cleared.
        Play.press(Play.KEY9);
        Play.press(OK);
        assertEquals("您当前没有宝石", Play.field("currentMessage"));
        Play.waitFor(3);
        assertTrue(m.actors[2].alive);
    }

    @Test
    public void d_talkRunsThePersonsScriptWithChoiceGoldItemsExpGems() {
        Play.press(OK);
        assertEquals(9, GameScreen.currentScreen);
        assertEquals("村长", Play.field("messageTitle"));
        assertEquals(0, Actor.selectedIndex);
        // Two lines fit a page, so one OK moves pageStart from 0 to 2.
        Play.press(OK); // two lines a page
        assertEquals(4, GameScreen.state);
        assertEquals(2, Play.field("pageStart"));
        // Accepting the choice leads to state 25 and the rewards checked below.
        Set<String> seen = answer(OK);
        assertTrue(seen.contains("state25"));
        assertTrue(seen.contains("村长很高兴"));
        assertTrue(seen.contains("现有宝石3颗"));
        assertEquals(600, party.gold);
        assertEquals(4, count(party.itemIds, party.itemQuantities, 0));
        assertEquals(50, Mate.list[1].currentExp);
        assertEquals(3, GameScreen.gemCount);
        assertEquals(2, GameVars.vars[7]);
        assertEquals(1, m.actors[0].facing);
        // Asked again, the script jumps past the reward.
        Play.press(OK);
        seen = answer();
        assertFalse(seen.contains("state25"));
        // The gold is unchanged because the reward runs only once.
        assertEquals(600, party.gold);
    }

    @Test
    public void e_chestOpensOnceAndGivesItsItem() {
        walk(D, 3);
        walk(R, 2);
        walk(D, 1);
        at(Actor.leader, 8, 17);
        Play.press(OK);
        // Opening the chest shows screen 17 and adds one of item 4.
        assertEquals(17, GameScreen.currentScreen);
        assertEquals("宝箱：获得回气散", Play.field("currentMessage"));
        assertEquals(1, count(party.itemIds, party.itemQuantities, 4));
        // After the message, OK on the opened chest stays on the map, and the count stays 1.
        Play.waitFor(3);
        Play.press(OK);
        assertEquals(3, GameScreen.currentScreen);
        assertEquals(1, count(party.itemIds, party.itemQuantities, 4));
    }

    @Test
    public void f_key7ShowsTheHintForTheStorysStep() {
        // KEY7 freezes the scene behind the hint, and OK releases it.
        Play.press(Play.KEY7);
        assertTrue((Boolean) Play.field("frozenScene"));
        assertEquals("村长让你去后山看看", ((String[]) Play.field("messageLines"))[0]);
        Play.press(OK);
        assertFalse((Boolean) Play.field("frozenScene"));
    }

    @Test
    public void g_gemSpendsOneAndClearsTheCommonEnemies() {
        // The cancelled KEY9 must leave the three gems from the chief's reward.
        Play.press(Play.KEY9);
        Play.press(NO);
        assertEquals(3, GameScreen.gemCount);
        Play.press(Play.KEY9);
        Play.press(OK);
        assertEquals("使用成功", Play.field("currentMessage"));
        assertEquals(2, GameScreen.gemCount);
        Play.waitFor(3);
        // Twelve frames let the clearing act on the map's actors.
        Play.frames(12);
        assertFalse(m.actors[2].active);
        assertTrue(m.actors[11].active && m.actors[11].alive); // hp 1: not a common one
    }

    @Test
    public void h_storytellerShowsEffectsMovesCutsceneAndWaits() {
        walk(R, 1);
        walk(D, 5);
        walk(R, 5);
        walk(D, 1);
        walk(R, 1);
        at(Actor.leader, 14, 23);
        Play.press(OK);
        Set<String> seen = new HashSet<String>();
        Actor boy = m.actors[9];
        int last = -1;
        long end = System.currentTimeMillis() + 60000;
        while (GameScreen.currentScreen == 9) {
            assertTrue(GameScreen.state + " " + seen, System.currentTimeMillis() < end);
            int s = GameScreen.state, anim = (Integer) Play.field("animState");
            // A change away from state 1 marks the end of a move, so the boy's tile there is
            // recorded.
            if (last == 1 && s != 1) {
                seen.add("arrived" + boy.tileX + "," + boy.tileY);
            }
            if (s == 15 || s == 23) {
                seen.add("anim" + boy.animating);
            }
            if (s == 2) {
                seen.add("leader" + Actor.leader.tileY);
            }
            last = s;
            seen.add("state" + s);
            // State 0 with animState 1..4 is a cutscene; NO skips it, and its number is recorded
            // first.
            if (s == 0 && anim > 0 && anim < 5) {
                seen.add("cutscene" + anim);
                Play.press(NO);
            } else if (s == 4 || s == 3) {
                Play.press(OK);
            } else {
                Play.sleep(10);
            }
        }
        // Only presence is checked, not order, since seen is a set.
        String[] want = {"cutscene3", "state19", "state11", "state12", "state6", "state1", "state15", "state23",
                "state2", "arrived12,23", "arrived12,25", "arrived11,25", "animtrue", "leader24"};
        for (int i = 0; i < want.length; i++) {
            assertTrue(want[i] + " in " + seen, seen.contains(want[i]));
        }
        Play.waitFor(3);
        // MenuTest reads this same flag to decide whether book 0 can be opened.
        assertEquals(1, GameVars.flags[18]); // the book 江湖志
        at(Actor.leader, 14, 23);
        at(boy, 10, 23);
        assertTrue(boy.active);
        // The script's focus on an actor is cleared once it ends.
        assertNull(((MapEngine) Play.field("mapEngine")).focusActor);
    }

    @Test
    public void i_smsUnlocksAskBillingAndEndUnpaid() {
        walk(U, 1);
        walk(L, 10);
        walk(U, 6);
        walk(L, 1);
        at(Actor.leader, 4, 16);
        Play.press(OK);
        // Three OKs accept every offer; with SmsBilling unpaid the unlocks do not take effect.
        Set<String> seen = answer(OK, OK, OK);
        assertTrue(seen.contains("state7"));
        assertTrue(seen.contains("一旦错过就不再"));
        assertTrue(seen.contains("当前难度0级"));
        assertEquals(0, ((Number) Play.field("difficulty")).intValue());
        assertFalse((Boolean) Play.field("featureAEnabled"));
    }

    @Test
    public void j_boysScriptChecksTheBagArmsGemsAtMost99() {
        walk(D, 6);
        walk(R, 6);
        walk(D, 1);
        at(Actor.leader, 10, 22);
        // The sword count is taken beforehand because earlier tests may have changed it; the
        // script must add exactly 2.
        int swords = count(party.armIds, party.armCounts, 0);
        Play.press(OK);
        Set<String> seen = answer();
        assertTrue(seen.contains("宝石数量已满"));
        assertTrue(seen.contains("主角兵器编号0号"));
        assertEquals(98, GameScreen.gemCount);
        assertEquals(0, count(party.itemIds, party.itemQuantities, 5));
        assertEquals(swords + 2, count(party.armIds, party.armCounts, 0));
        assertEquals(-1, Mate.list[0].equipIds[0]);
        // The expected flags[53] follows flags[52] against 50, so the check holds for either
        // value.
        assertEquals(GameVars.flags[52] < 50 ? 0 : 1, GameVars.flags[53]);
        assertEquals(3, GameVars.battleMode);
    }

    @Test
    public void k_joiningMemberTrailsTheOneAhead() {
        walk(R, 6);
        walk(U, 2);
        walk(R, 1);
        at(Actor.leader, 16, 20);
        Play.press(OK);
        answer();
        // The joining member makes three, leaves the map as actor 10, and joins at level 2.
        assertEquals(3, party.memberCount);
        assertFalse(m.actors[10].active);
        assertEquals(2, Mate.list[2].level);
        // After two steps left and one up, roster[1] stands where the leader was and roster[2]
        // where roster[1] was.
        walk(L, 2);
        walk(U, 1);
        at(Actor.leader, 14, 19);
        at(Actor.roster[1], 14, 20);
        at(Actor.roster[2], 15, 20);
    }

    @Test
    public void l_saveCommandSavesAndNoAnswersSkip() {
        walk(U, 5);
        walk(R, 2);
        walk(U, 1);
        at(Actor.leader, 16, 14);
        Play.press(OK);
        Set<String> seen = answer(OK);
        assertTrue(seen.contains("当前游戏存储完毕"));
        assertTrue((Boolean) Play.field("saveComplete"));
        // Saving sets flags 44 to 47 and flag 41, and stays in chapter 3.
        for (int i = 44; i <= 47; i++) {
            assertEquals(1, GameVars.flags[i]);
        }
        assertEquals(1, GameVars.flags[41]);
        assertEquals(3, Play.field("chapter"));
    }

    @Test
    public void m_loadingTheSavePutsBackPlacePartyAndActors() throws Exception {
        walk(D, 2);
        // Gold set to 1 after saving proves the load puts back the saved 600.
        party.gold = 1;
        set("pendingCommand", 1);
        set("selectedSlot", 5);
        // Screen 2 runs pendingCommand 1 on slot 5 (the one just saved), then returns to the map.
        GameScreen.instance.setScreen(2);
        Play.waitFor(9);
        Play.waitFor(3);
        at(Actor.leader, 16, 14);
        assertEquals(600, party.gold);
        assertEquals(3, party.memberCount);
        assertEquals(-1, m.actors[1].value); // the chest stays opened
        assertFalse(m.actors[2].active);
        assertFalse(m.actors[10].active);
    }

    @Test
    public void n_restartCommandReloadsTheChapterAtItsEntry() {
        walk(U, 1);
        Play.press(OK);
        // Three NOs pass the other offers and OK takes the restart.
        answer(NO, NO, NO, OK);
        Play.waitFor(3);
        at(Actor.leader, 6, 20);
        // Actor 1's value is back to 4 and actor 2 is active again, so the restart undoes the
        // chest and the cleared enemy.
        assertEquals(4, m.actors[1].value);
        assertTrue(m.actors[2].active);
        assertEquals("第三章 小镇风波", Play.field("timedMessageText"));
    }

    @Test
    public void o_savePointAndShopkeeperOpenTheirScreens() {
        walk(D, 1);
        walk(L, 3);
        // Facing the save point opens screen 21 in save mode; setScreen(3) returns straight to the
        // map.
        Play.press(OK);
        assertEquals(21, GameScreen.currentScreen);
        assertTrue(GameScreen.saveMode);
        GameScreen.instance.setScreen(3);
        walk(U, 2);
        walk(R, 8);
        walk(U, 2);
        at(Actor.leader, 12, 18);
        // The shopkeeper opens screen 8 on shop 0 with item kind 1.
        Play.press(OK);
        assertEquals(8, GameScreen.currentScreen);
        assertEquals(0, GameScreen.shopIndex);
        assertEquals(1, GameScreen.itemKind);
        GameScreen.instance.setScreen(3);
    }

    @Test
    public void p_chapterCommandLoadsTheNextChapter() {
        walk(R, 1);
        walk(U, 4);
        walk(R, 3);
        walk(U, 1);
        Play.press(OK);
        // Two NOs and OK take the chapter command; screen 9 then plays chapter 4's opening.
        answer(NO, NO, OK);
        Play.waitFor(9);
        assertEquals(4, Play.field("chapter"));
        assertEquals(4, m.loadedChapter);
        answer();
        Play.waitFor(3);
        at(Actor.leader, 8, 10);
        assertEquals(3, GameVars.vars[7]);
    }

    @Test
    public void q_touchingTheEnemyFlashesAndLoadsTheBattle() {
        // One step up, then a press up against the enemy, starts the encounter.
        walk(U, 1);
        Play.press(U);
        assertEquals(0, Actor.triggerIndex);
        assertEquals(0, GameScreen.instance.battleIndex);
        // The screen may already be 15 or still 5, depending on timing.
        assertTrue(GameScreen.currentScreen == 15 || GameScreen.currentScreen == 5);
        Play.waitFor(5);
        assertFalse(m.actors[0].enabled);
    }
}
