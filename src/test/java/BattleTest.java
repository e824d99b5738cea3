/*
 * Drives the running game by key presses: a new game, a map encounter, a scripted battle and a
 * lost fight, then Battle.hit checked on two bare Sprites. The tests share one game and run in
 * name order, and each starts where the one before left the map or battle, so none can run alone
 * or out of order. The helpers read Battle's private fields by reflection. They force outcomes by
 * writing dodge or hp directly, and poll the phase and turn fields until the game waits for the
 * next key.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A map encounter played through, a scripted battle, a lost fight, then the rules of a blow. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    static final int U = Play.UP, D = Play.DOWN, R = Play.RIGHT, OK = Play.FIRE, NO = Play.SOFT_RIGHT;

    @BeforeClass
    public static void newGameOnTheMap() {
        Play.toTitle();
        Play.press(OK);
        Play.press(OK);
        Play.waitFor(9);
        answer();
        Play.waitFor(3);
    }

    /**
     * Returns a boxed -1 when no battle exists, so a finished fight reads as phase -1. Reflection
     * failures surface as RuntimeException.
     */
    static Object b(String name) {
        try {
            java.lang.reflect.Field f = Battle.class.getDeclaredField(name);
            f.setAccessible(true);
            Object battle = Play.field("battle");
            return battle == null ? (Object) (-1) : f.get(battle);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Mate m(int i) {
        return PlayerState.current.members[i];
    }

    static Monster mon(int i) {
        return ((BattleSetup) Play.field("battleSetup")).monsters[i];
    }

    static void walk(int key, int steps) {
        for (int i = 0; i < steps; i++) {
            Play.press(key);
            // Each press waits for the step to finish, so the next key starts a new step instead
            // of being lost.
            while (Actor.leader.moving) {
                Play.sleep(20);
            }
        }
    }

    /** Plays the running script (OK at its texts, the keys at its questions) till it ends or fights. */
    static String answer(int... keys) {
        StringBuffer said = new StringBuffer();
        int next = 0;
        // Stops when screen 9 is left or a battle object appears. Every question takes the next
        // key, so keys must cover every question asked.
        while (GameScreen.currentScreen == 9 && Play.field("battle") == null) {
            int s = GameScreen.state;
            // The message is appended on every poll, so texts repeat; callers only use contains.
            said.append(Play.field("currentMessage"));
            if (s == 3 || s == 4) {
                Play.press(OK);
            } else if (s == 7 || s == 14 || s == 25) {
                Play.press(keys[next++]);
            } else {
                Play.sleep(20);
            }
        }
        return said.toString();
    }

    /** Waits until member who (-1 any) is to choose a command. */
    static void waitTurn(int who) {
        long end = System.currentTimeMillis() + 20000;
        // Loops until a battle exists, phase is 0 and, unless who is -1, the turn belongs to that
        // member. The 20-second deadline above fails the test otherwise.
        while (Play.field("battle") == null || !b("phase").equals(0) || who != -1 && !b("turn").equals(who)) {
            assertTrue("turn of " + who, System.currentTimeMillis() < end);
            Play.sleep(20);
        }
    }

    /** Attacks, member by member, till the fight is over. */
    static void fight() {
        // Phases 0 and 3 wait for OK, other phases only need time, and -1 (no battle) ends the
        // loop.
        for (int phase; (phase = (Integer) b("phase")) != -1; ) {
            if (phase == 0 || phase == 3) {
                Play.press(OK);
            } else {
                Play.sleep(20);
            }
        }
    }

    static void fireTwice() {
        Play.press(OK);
        Play.press(OK);
    }

    @Test
    public void a_touchingTheEnemyFlashesLoadsAndAttackLowersMonsterHp() {
        walk(R, 4);
        walk(U, 14);
        // This last step onto the enemy starts the encounter.
        Play.press(U);
        Play.waitFor(5);
        // Screen 15 comes just before the battle screen.
        assertEquals(15, GameScreen.previousScreen);
        assertTrue(java.util.Arrays.asList(Assets.tips).contains(GameScreen.message));
        waitTurn(0);
        Play.frames(3);
        assertEquals("山贼", mon(0).name);
        assertEquals("野狼", mon(1).name);
        // Zero dodge on both sides lets the first blows land every time.
        for (int i = 0; i < 2; i++) {
            mon(i).currentStats[3] = 0;
            m(i).currentStats[3] = 0;
        }
        // The first OK moves to phase 3 and the second confirms the attack.
        Play.press(OK);
        assertEquals(3, b("phase"));
        Play.press(OK);
        assertTrue(mon(0).currentStats[5] < 40);
    }

    @Test
    public void b_skillCostsMpAndIsRefusedWithoutIt() {
        waitTurn(1);
        m(1).currentMp = 5;
        Play.press(D);
        fireTwice();
        assertEquals("内力不足", b("text"));
        // A refused skill leaves the battle in phase 1 with the message shown.
        assertEquals(1, b("phase"));
        m(1).currentMp = 50;
        int hp = mon(0).currentStats[5] + mon(1).currentStats[5];
        fireTwice();
        assertEquals(42, m(1).currentMp);
        assertTrue(mon(0).currentStats[5] + mon(1).currentStats[5] < hp);
    }

    @Test
    public void c_monstersAttackLowersHpAndAnItemHealsAndLeavesTheBag() {
        waitTurn(0);
        assertTrue(m(0).currentStats[5] + m(1).currentStats[5] < 210);
        // At 50 the heal is visible unclamped: the item brings it to 70.
        m(0).currentStats[5] = 50;
        Play.press(D);
        Play.press(D);
        Play.press(OK);
        Play.press(D);
        Play.press(D);
        Play.press(OK);
        assertEquals(70, m(0).currentStats[5]);
        assertEquals(5, PlayerState.current.itemIds[4]);
        assertEquals(1, PlayerState.current.itemQuantities[4]);
    }

    @Test
    public void d_memberAtZeroHpNoLongerActs() {
        // Member 0 at 1 hp and member 1 at dodge 10000 (certain, since dodge is stored x100) lets
        // only member 0 fall. Monsters at 9999 hp keep the fight from ending.
        m(0).currentStats[5] = 1;
        m(1).currentStats[3] = 10000;
        mon(0).currentStats[5] = mon(1).currentStats[5] = 9999;
        while (m(0).active) {
            waitTurn(-1);
            fireTwice();
        }
        assertEquals(0, m(0).currentStats[5]);
        // With member 0 inactive, the next two turns both go to member 1.
        for (int i = 0; i < 2; i++) {
            waitTurn(-1);
            assertEquals(1, b("turn"));
            fireTwice();
        }
    }

    @Test
    public void e_winGivesExpAndGoldAndTheEnemyFightsNoMore() {
        int gold = PlayerState.current.gold;
        // At 1 hp each monster falls to a single blow.
        mon(0).currentStats[5] = mon(1).currentStats[5] = 1;
        fight();
        Play.waitFor(3);
        assertEquals(gold + 25, PlayerState.current.gold);
        assertEquals(22, m(1).currentExp);
        // A member at 0 hp gains no exp.
        assertEquals(0, m(0).currentExp);
        assertFalse(PlayerState.actorManager.actors[2].enabled);
        walk(U, 1);
        Play.frames(6);
        assertEquals(3, GameScreen.currentScreen);
        assertEquals(5, Actor.leader.tileY);
    }

    @Test
    public void f_scriptedBattleLeavesItsResultInTheFlagAndTheScriptGoesOn() {
        // Member 0 left the last fight at 0 hp and needs hp to take part.
        m(0).currentStats[5] = 120;
        walk(D, 3);
        walk(R, 6);
        walk(D, 5);
        Play.press(OK);
        answer(NO, OK);
        assertEquals(18, GameScreen.state);
        waitTurn(0);
        Play.frames(3);
        assertEquals("山贼头目", mon(0).name);
        // Doubled exp is set only for this fight and put back to 1, so later tests see normal
        // gains.
        Assets.doubleExpState = 2;
        for (int i = 0; i < 2; i++) {
            mon(i).currentStats[5] = 1;
            mon(i).currentStats[3] = 0;
        }
        fight();
        Assets.doubleExpState = 1;
        // The script reads this flag and says it back as 战斗结果0号 below.
        assertEquals(0, GameVars.flags[42]);
        // (60 + 12) * 2 on top of 22: level 2 after 30, level 3 after 50 more, 86 towards 110.
        assertEquals(3, m(1).level);
        assertEquals(86, m(1).currentExp);
        String said = answer(OK);
        assertTrue(said, said.contains("战斗结果0号"));
    }

    @Test
    public void g_lostFightGoesToLoadingThenTitle() {
        // Resumes after the scripted battle's aftermath, back on the map, and walks into another
        // encounter.
        Play.waitFor(9);
        answer();
        Play.waitFor(3);
        walk(U, 1);
        Play.press(U);
        Play.waitFor(5);
        waitTurn(0);
        // Both members at 1 hp with zero dodge, against monsters at dodge 10000, makes the party
        // lose.
        for (int i = 0; i < 2; i++) {
            m(i).currentStats[5] = 1;
            m(i).currentStats[3] = 0;
            mon(i).currentStats[3] = 10000;
        }
        fight();
        // After the loss, screen 1 comes first, then screen 13.
        Play.waitFor(1);
        Play.waitFor(13);
    }

    @Test
    public void h_blowRules() {
        Sprite a = new Sprite();
        Sprite t = new Sprite();
        a.currentStats = new int[]{10, 10, 0, 0, 0, 0};
        t.currentStats = new int[]{0, 0, 4, 0, 0, 100};
        // Attack 10 minus defence 4 gives 6, and 100 - 6 leaves 94 hp.
        assertEquals(6, Battle.hit(a, t, 0));
        assertEquals(94, t.currentStats[5]);
        assertFalse(Battle.critical);
        // 10 - 50 is negative, but a blow still takes at least 1, leaving 93.
        t.currentStats[2] = 50;
        assertEquals("at least 1", 1, Battle.hit(a, t, 0));
        t.currentStats[3] = 10000;
        assertEquals("dodged", 0, Battle.hit(a, t, 0));
        assertEquals(93, t.currentStats[5]);
        // A non-zero third argument adds to attack and skips the dodge roll: 10 + 45 - 50 = 5.
        assertEquals("a skill is not dodged", 5, Battle.hit(a, t, 45));
        // Critical 10000 is certain: (10 + 20) × 2 = 60, leaving 80 - 60 = 20 hp.
        a.currentStats[4] = 10000;
        t.currentStats = new int[]{0, 0, 0, 0, 0, 80};
        assertEquals(60, Battle.hit(a, t, 20));
        assertTrue(Battle.critical);
        assertTrue(t.active);
        // A critical 10 × 2 = 20 takes the last 20 hp, and reaching 0 clears active.
        assertEquals(20, Battle.hit(a, t, 0));
        assertEquals(0, t.currentStats[5]);
        assertFalse(t.active);
    }
}
