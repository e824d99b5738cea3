/*
 * Opens the character menu and the system menu from a new game's map and works through them by key
 * presses. GameScreen's private fields are read through Play.field, and its private methods are
 * called by reflection. The tests run in name order on one game: each opens its tab from the map,
 * and backToMap returns there, so bag contents, gold, equipment and levels changed by one test
 * carry into the next. Where a branch is hard to reach by playing, the test writes hp, a flag, the
 * gem count, a level requirement or the billing result directly, and puts it back where later
 * tests would notice.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The character menu (属性/背包/书籍/宝石) and the system menu, opened from the map, then their rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static PlayerState party;

    @BeforeClass
    public static void newGame() {
        toMap();
        party = PlayerState.current;
    }

    /** New game from the title, on to the map (screen 3). */
    static void toMap() {
        // Screen 13 is already the title after g_ leaves the game, so toTitle is skipped there.
        if (GameScreen.currentScreen != 13) {
            Play.toTitle();
        }
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        long end = System.currentTimeMillis() + 40000;
        // Polls every 500 ms for up to 40 s, pressing FIRE whenever screen 9 or 17 is up, so the
        // opening needs no particular answers.
        while (GameScreen.currentScreen != 3 && System.currentTimeMillis() < end) {
            Play.sleep(500);
            if (GameScreen.currentScreen == 9 || GameScreen.currentScreen == 17) {
                Play.press(Play.FIRE);
            }
        }
        Play.waitFor(3);
    }

    /** Steps the leader n tiles (or turns him where something stands) with the arrow key. */
    static void walk(int key, int n) {
        for (int i = 0; i < n; i++) {
            Play.press(key);
            while (Actor.leader.moving) {
                // Advancing frames, rather than sleeping, lets the step finish.
                Play.frames(1);
            }
        }
    }

    /**
     * Matches on name and argument count only, passing the arguments as given, so their boxed
     * types must fit the parameters.
     */
    static Object call(String name, Object... args) {
        try {
            for (java.lang.reflect.Method m : GameScreen.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(GameScreen.instance, args);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Reached only when no method has that name and argument count.
        throw new AssertionError(name);
    }

    static int num(String field) {
        return ((Integer) Play.field(field)).intValue();
    }

    static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            Play.press(codes[i]);
        }
    }

    /** Right soft key on the map, then the tab at row tab. */
    static void openTab(int tab) {
        // Waits for the map before opening, and for screen 8 before moving down to the tab.
        Play.waitFor(3);
        Play.press(Play.SOFT_RIGHT);
        Play.waitFor(8);
        for (int i = 0; i < tab; i++) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
    }

    static void backToMap() {
        // Presses back at most eight times, stopping once screen 3 is reached.
        for (int i = 0; i < 8 && GameScreen.currentScreen != 3; i++) {
            Play.press(Play.SOFT_RIGHT);
        }
        Play.waitFor(3);
    }

    static int count(short[] ids, int[] counts, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return counts[i];
            }
        }
        return 0;
    }

    @Test
    public void a_attributesRotateEquipWithComparisonAndShowSkills() {
        openTab(0);
        assertEquals(0, num("tradeMode"));
        Mate[] shown = (Mate[]) Play.field("characters");
        assertSame(party.members[0], shown[0]);
        // RIGHT rotates the shown member, so shown[0] becomes members[1].
        Play.press(Play.RIGHT);
        Mate girl = shown[0];
        assertSame(party.members[1], girl);
        // She has fallen: her equipment and skill pages still show (her hp bar is empty).
        girl.currentStats[5] = 0;
        // 装备列表: the slots; the empty body slot lists what fits her, 卸下装备 first.
        keys(Play.FIRE, Play.FIRE);
        assertEquals(2, num("tradeMode"));
        keys(Play.DOWN, Play.FIRE);
        assertEquals(3, num("tradeMode"));
        // The empty body slot lists only what she can wear, with unequip first.
        assertArrayEquals(new String[]{"卸下装备", "布衣", "罗裙"}, (String[]) Play.field("equipListNames"));
        keys(Play.DOWN, Play.DOWN, Play.FIRE);
        assertTrue((Boolean) Play.field("confirming"));
        assertArrayEquals(new String[]{"+0", "+0", "+6", "+1", "+0"}, (String[]) Play.field("statDiffLines"));
        int defence = girl.stats[2];
        Play.press(Play.FIRE);
        assertEquals(4, girl.equipIds[1]);
        assertEquals(defence + 6, girl.stats[2]);
        assertEquals(0, count(party.armIds, party.armCounts, 4));
        // A filled slot: 查看装备 shows its description, 切换装备 the list again.
        keys(Play.SOFT_RIGHT, Play.FIRE);
        assertEquals(7, num("tradeMode"));
        Play.press(Play.FIRE);
        assertEquals(8, num("tradeMode"));
        keys(Play.FIRE, Play.DOWN, Play.FIRE, Play.FIRE);
        assertEquals(-1, girl.equipIds[1]);
        assertEquals(1, count(party.armIds, party.armCounts, 4));
        // 技能列表 → a skill → 详细信息/进阶条件/下级介绍.
        keys(Play.SOFT_RIGHT, Play.SOFT_RIGHT, Play.DOWN, Play.FIRE);
        assertEquals(4, num("tradeMode"));
        keys(Play.FIRE, Play.DOWN, Play.FIRE);
        assertEquals(6, num("tradeMode"));
        // The detail page shows the useInfo of her first skill.
        assertEquals(Effect2.list[girl.skills[0]].useInfo, Play.field("itemDetail"));
        // Her hp is restored so later tests start with her alive.
        girl.currentStats[5] = girl.stats[5];
        backToMap();
    }

    /** Moves the bag cursor down to the entry called name. */
    static void select(String name) {
        // Goes back to the top first, then tries at most nine entries down; the AssertionError
        // stops the test when none matches.
        while (num("selectedItemIndex") > 0) {
            Play.press(Play.UP);
        }
        for (int i = 0; i < 9; i++) {
            Item[] items = (Item[]) Play.field("visibleItems");
            if (items[num("selectedItemIndex")].name.equals(name)) {
                return;
            }
            Play.press(Play.DOWN);
        }
        throw new AssertionError(name);
    }

    /** Bag tab tab (0 arms, 1 books, 2 medicines and quest items), cursor on name, action row (-1 none). */
    static void act(int tab, String name, int action) {
        // Moves one tab at a time toward the wanted tab.
        while (num("tabMode") != tab) {
            Play.press(num("tabMode") < tab ? Play.RIGHT : Play.LEFT);
        }
        select(name);
        Play.press(Play.FIRE);
        for (int i = 0; i < action; i++) {
            Play.press(Play.DOWN);
        }
        // With action -1 the entry is only opened, for items whose FIRE goes straight to a
        // message.
        if (action >= 0) {
            Play.press(Play.FIRE);
        }
    }

    static String message() {
        // Requires the message box (subMode 2), reads its text, then closes it.
        assertEquals(2, num("subMode"));
        String text = (String) Play.field("messageText");
        Play.press(Play.FIRE);
        return text;
    }

    @Test
    public void b_bagUsesSellsAndRefuses() {
        openTab(1);
        Mate lead = party.members[0], girl = party.members[1];
        // 100 below full leaves room for the 80 heal to show unclamped.
        lead.currentStats[5] -= 100;
        int hp = lead.currentStats[5], gold = party.gold;
        act(2, "金创药", 1);
        // subMode 3 picks who takes it, and FIRE chooses the first member.
        assertEquals(3, num("subMode"));
        Play.press(Play.FIRE);
        assertEquals(hp + 80, lead.currentStats[5]);
        assertEquals(2, count(party.itemIds, party.itemQuantities, 0));
        assertTrue((Boolean) Play.field("isWaitingConfirm"));
        // The frames let the confirm wait pass before FIRE closes it.
        Play.frames(12);
        Play.press(Play.FIRE);
        act(2, "通关令牌", -1);
        assertEquals("无法使用和出售任务物品", message());
        act(2, "野果", 2);
        assertEquals("回收价为0,不允许出售", message());
        Play.press(Play.SOFT_RIGHT);
        act(2, "金创药", 2);
        assertEquals(4, num("subMode"));
        // Two presses right raise the quantity to 2, worth 2 × 10 gold.
        keys(Play.RIGHT, Play.RIGHT, Play.FIRE);
        assertEquals("出售成功", message());
        assertEquals(gold + 2 * 10, party.gold);
        assertEquals(0, count(party.itemIds, party.itemQuantities, 0));
        // 大还丹 heals the whole party.
        lead.currentStats[5] = 1;
        girl.currentStats[5] = 1;
        // One 大还丹 brings both members from 1 to full hp.
        act(2, "大还丹", 1);
        assertEquals(lead.stats[5], lead.currentStats[5]);
        assertEquals(girl.stats[5], girl.currentStats[5]);
        assertEquals(0, count(party.itemIds, party.itemQuantities, 1));
        Play.frames(12);
        Play.press(Play.FIRE);
        // Selling arms takes them from the bag.
        act(0, "布衣", 2);
        keys(Play.FIRE);
        assertEquals("出售成功", message());
        // The 布衣 sells for 15 on top of the 20 from the medicine.
        assertEquals(gold + 20 + 15, party.gold);
        assertEquals(0, count(party.armIds, party.armCounts, 1));
        backToMap();
    }

    @Test
    public void c_skillBooksTeachOrSayWhyNot() {
        // Adds item 6 to the bag before the menu opens, so the book tab lists it.
        party.addItem(6);
        openTab(1);
        Mate lead = party.members[0], girl = party.members[1];
        // Member 0 is first in the list and lacks the grade below, so the book is refused.
        act(1, "剑气二重", 1);
        Play.press(Play.FIRE);
        assertEquals("生涩无法领悟", message());
        assertEquals(3, num("subMode"));
        // At 0 hp the same book gives the death message instead.
        lead.currentStats[5] = 0;
        Play.press(Play.FIRE);
        assertEquals("角色死亡无法使用", message());
        lead.currentStats[5] = 10;
        Play.press(Play.SOFT_RIGHT);
        Play.press(Play.SOFT_RIGHT);
        act(1, "剑气秘籍", 1);
        keys(Play.DOWN, Play.FIRE);
        // Member 1 already knows this grade; member 0 then learns id 6 as his second skill.
        assertEquals("已领悟该技能", message());
        keys(Play.UP, Play.FIRE);
        assertEquals("叶开领悟剑气1重", message());
        assertEquals(6, lead.skills[1]);
        assertEquals(0, count(party.itemIds, party.itemQuantities, 2));
        act(1, "剑气二重", 1);
        keys(Play.DOWN, Play.FIRE);
        assertEquals("剑气2重升到2级", message());
        // She held 6, and 7 / 6 == 6 / 6 with 6 == 7 - 1, so the book raises her entry to 7.
        assertEquals(7, girl.skills[0]);
        backToMap();
    }

    @Test
    public void d_booksOpenOnlyWhenFound() {
        openTab(2);
        // With flag 18 clear, the book view opens but hasBook(0) is false.
        GameVars.flags[18] = 0;
        Play.press(Play.FIRE);
        assertTrue((Boolean) Play.field("bookOpen"));
        assertFalse((Boolean) call("hasBook", 0));
        Play.press(Play.FIRE);
        GameVars.flags[18] = 1;
        Play.press(Play.FIRE);
        // Once the flag is set, the book shows its contents wrapped at width 210.
        assertEquals(Assets.wrapText(Assets.bookContents[0], 210).length, ((String[]) Play.field("bookLines")).length);
        Play.press(Play.UP);
        assertEquals(4, num("textScrollY"));
        Play.press(Play.FIRE);
        assertFalse((Boolean) Play.field("bookOpen"));
        backToMap();
    }

    @Test
    public void e_gemsOfferTheSmsPurchase() {
        openTab(3);
        // Billing is unpaid by default, so the purchase fails.
        keys(Play.FIRE, Play.FIRE);
        assertEquals("短信发送失败", Play.field("statusMessage"));
        Play.press(Play.FIRE);
        // A purchase adds 5: 95 + 5 would pass 99 and is refused, while 94 + 5 reaches exactly 99.
        GameScreen.gemCount = 95;
        Play.press(Play.FIRE);
        assertEquals("宝石太多无法购买", Play.field("statusMessage"));
        Play.press(Play.FIRE);
        GameScreen.gemCount = 94;
        SmsBilling.setPaid(true);
        keys(Play.FIRE, Play.FIRE);
        // Unpaid is restored at once, so later purchases fail as the system-menu test expects.
        SmsBilling.setPaid(false);
        assertEquals(99, GameScreen.gemCount);
        assertEquals("短信发送成功", Play.field("statusMessage"));
        Play.press(Play.FIRE);
        assertEquals("请注意存储进度", Play.field("statusMessage"));
        Play.press(Play.FIRE);
        assertEquals(0, num("storeScene"));
        backToMap();
    }

    @Test
    public void f_equipChecksCharacterThenGenderThenLevel() {
        openTab(1);
        Mate lead = party.members[0];
        // 飞刀 on member 0 at his level gives the level message, and on member 1 the exclusive-item
        // message.
        act(0, "飞刀", 1);
        Play.press(Play.FIRE);
        assertEquals("级别不够", message());
        keys(Play.DOWN, Play.FIRE);
        assertEquals("专属物品，不能使用", message());
        keys(Play.SOFT_RIGHT, Play.SOFT_RIGHT);
        // The level requirement is raised only for this try, so the gender message shows gender is
        // checked before level.
        ArmTemplate.list[4].levelReq = 5;
        act(0, "罗裙", 1);
        Play.press(Play.FIRE);
        ArmTemplate.list[4].levelReq = 1;
        assertEquals("性别不对", message());
        keys(Play.SOFT_RIGHT, Play.SOFT_RIGHT);
        // Level 3 meets 飞刀's requirement, so the comparison screen (subMode 6) appears.
        lead.level = 3;
        act(0, "飞刀", 1);
        Play.press(Play.FIRE);
        assertEquals(6, num("subMode"));
        assertArrayEquals(new String[]{"+3", "+5", "+0", "+0", "+3"}, (String[]) Play.field("statDiffLines"));
        Play.press(Play.FIRE);
        assertEquals("装备成功", message());
        assertEquals(5, lead.equipIds[0]);
        assertEquals(1, count(party.armIds, party.armCounts, 0));
        // Swapping the arguments negates every difference.
        assertArrayEquals(new String[]{"-3", "-5", "+0", "+0", "-3"},
                (String[]) call("buildStatDiff", ArmTemplate.list[5], ArmTemplate.list[0]));
        backToMap();
    }

    @Test
    public void g_systemMenuPurchasesFailMusicTogglesAndLeaves() {
        // Each of the first three rows tries a purchase, which fails unpaid and leaves payScroll
        // 2.
        Play.press(Play.SOFT_LEFT);
        Play.waitFor(8);
        for (int row = 0; row < 3; row++) {
            keys(Play.FIRE, Play.FIRE);
            assertEquals(2, num("payScroll"));
            assertEquals("短信发送失败", Play.field("pendingPrompt"));
            keys(Play.FIRE, Play.DOWN);
        }
        // Failed purchases leave the discount and double exp unchanged.
        assertEquals(0, Assets.discountLevel);
        assertEquals(1, Assets.doubleExpState);
        boolean music = Assets.musicOn;
        // The toggle flips musicOn, and the row label flips with it.
        keys(Play.DOWN, Play.FIRE);
        assertEquals(!music, Assets.musicOn);
        assertEquals(music ? "开启音乐" : "关闭音乐", ((String[]) Play.field("payMenuLabels"))[4]);
        Play.press(Play.FIRE);
        assertEquals(music ? "关闭音乐" : "开启音乐", ((String[]) Play.field("payMenuLabels"))[4]);
        keys(Play.UP, Play.FIRE);
        Play.waitFor(3);
        Play.press(Play.SOFT_LEFT);
        // Reopening the menu and going down five rows reaches the exit, which asks (payScroll 1)
        // before going to screen 13.
        keys(Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE);
        assertEquals(1, num("payScroll"));
        Play.press(Play.FIRE);
        Play.waitFor(13);
        // A new game starts with the whole party's hp full, whatever the bag was last used on.
        toMap();
        // Every member starts the new game at full hp.
        PlayerState team = PlayerState.current;
        for (int i = 0; i < team.memberCount; i++) {
            assertEquals(team.members[i].stats[5], team.members[i].currentStats[5]);
        }
    }
}
