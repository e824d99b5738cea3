/*
 * Exercises the two chapter-3 shops on one game from MenuTest.toMap, in name order, with the
 * leader's position carried from test to test. openShop talks to the keeper and waits for the
 * goods list (shopState 1). buy moves listIndex to a row, picks 购买物品, raises the count with RIGHT
 * presses and confirms. The tests then check gold, bag counts and resultMessage against prices of
 * 30 and 120 for the two items and 60 for the first arm.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shops of chapter 3 (店小二 sells items, 铁匠 arms), reached by walking up to them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    static PlayerState party;

    @BeforeClass
    public static void newGame() {
        MenuTest.toMap();
        party = PlayerState.current;
    }

    static int shopState() {
        return MenuTest.num("shopState");
    }

    /** Faces the keeper (the leader stands below him) and opens the goods list. */
    static void openShop() {
        Play.press(Play.FIRE);
        Play.waitFor(8);
        assertEquals(0, shopState());
        Play.press(Play.FIRE);
        // The list appears a few frames after the keeper's line, so this polls for up to 50
        // frames.
        for (int i = 0; i < 50 && shopState() != 1; i++) {
            Play.frames(1);
        }
        assertEquals(1, shopState());
    }

    /** From the goods list: the row, 购买物品, then right presses, then confirm. */
    static void buy(int row, int more) {
        // Steps one row at a time toward the target, reading listIndex again after each press.
        while (MenuTest.num("listIndex") != row) {
            Play.press(MenuTest.num("listIndex") < row ? Play.DOWN : Play.UP);
        }
        MenuTest.keys(Play.FIRE, Play.DOWN, Play.FIRE);
        for (int i = 0; i < more; i++) {
            Play.press(Play.RIGHT);
        }
        Play.press(Play.FIRE);
    }

    static int items(int id) {
        return MenuTest.count(party.itemIds, party.itemQuantities, id);
    }

    @Test
    public void a_shopkeeperSellsForGold() {
        MenuTest.walk(Play.RIGHT, 6);
        MenuTest.walk(Play.UP, 3);
        openShop();
        assertEquals(1, GameScreen.itemKind);
        // 详细信息, then 购买物品 of two 金创药.
        MenuTest.keys(Play.FIRE, Play.FIRE);
        assertEquals(3, shopState());
        MenuTest.keys(Play.FIRE, Play.DOWN, Play.FIRE);
        assertEquals(5, shopState());
        // The count starts at 1, so RIGHT, RIGHT, LEFT leaves 2, and the purchase costs 2 × 30 =
        // 60.
        MenuTest.keys(Play.RIGHT, Play.RIGHT, Play.LEFT);
        int gold = party.gold, had = items(0);
        Play.press(Play.FIRE);
        assertEquals("购买成功", Play.field("resultMessage"));
        assertEquals(gold - 2 * 30, party.gold);
        assertEquals(had + 2, items(0));
        Play.press(Play.FIRE);
        assertEquals(1, shopState());
        // Short of gold: the SMS offer, which the stand-in leaves unpaid.
        party.gold = 10;
        buy(1, 0);
        assertEquals("您的金钱不足", Play.field("resultMessage"));
        Play.press(Play.FIRE);
        assertEquals(7, shopState());
        Play.press(Play.FIRE);
        assertEquals("短信发送失败", Play.field("resultMessage"));
        Play.press(Play.FIRE);
        assertEquals(5, shopState());
        assertEquals(10, party.gold);
        MenuTest.keys(Play.SOFT_RIGHT, Play.SOFT_RIGHT, Play.SOFT_RIGHT, Play.SOFT_RIGHT);
        Play.waitFor(3);
    }

    @Test
    public void b_discountAndTheBagLimitRuleTheCount() {
        party.gold = 1000;
        // Level 2 takes prices to 49%, rounded down by integer division: 120 × 49 / 100 = 58 and
        // 30 × 49 / 100 = 14.
        Assets.discountLevel = 2;
        openShop();
        buy(1, 0);
        assertEquals(1000 - 120 * 49 / 100, party.gold);
        Play.press(Play.FIRE);
        // Tops item 0 up to 98, so the purchase of three that follows (two RIGHT presses) can only
        // add one. The count stops at 99 and the charge is a single 14.
        party.addEffect((short) 0, (short) (98 - items(0)));
        buy(0, 2);
        assertEquals(99, items(0));
        assertEquals(1000 - 58 - 14, party.gold);
        Play.press(Play.FIRE);
        // A further purchase with the bag full gives state 6 and the full-bag message instead of a
        // price.
        MenuTest.keys(Play.FIRE, Play.DOWN, Play.FIRE);
        assertEquals(6, shopState());
        assertEquals("该物品数量已满", Play.field("resultMessage"));
        // Reset before the smith, so the arm costs its full 60.
        Assets.discountLevel = 0;
        MenuTest.keys(Play.FIRE, Play.SOFT_RIGHT, Play.SOFT_RIGHT);
        Play.waitFor(3);
        // 铁匠's goods are arms.
        MenuTest.walk(Play.RIGHT, 3);
        MenuTest.walk(Play.UP, 1);
        openShop();
        assertEquals(0, GameScreen.itemKind);
        buy(0, 0);
        assertEquals(1, MenuTest.count(party.armIds, party.armCounts, 0));
        assertEquals(1000 - 58 - 14 - 60, party.gold);
    }
}
