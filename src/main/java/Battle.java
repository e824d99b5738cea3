/*
 * Runs one turn-based fight in its own frame loop. load fills the member list and the images,
 * prepare marks who can fight, and start hands the first turn to the members; run then updates and
 * draws every 80 ms until the phase reaches 6. Turns go round the members and then the monsters,
 * skipping those who are down. A member picks a command through the menu phases, while a monster
 * strikes a random standing member at once, and each outcome is shown as text before the next
 * turn. When one side is down the fight pays out or records the loss, then waits before it ends.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗：队友依次选择指令，随后怪物依次出手，直到一方全部倒下
 */
public class Battle {

    public static boolean normalMode = true;
    /** Set by hit when the last blow was a critical one. */
    public static boolean critical;
    public Image background;
    /** 1 when the party lost. */
    public int result;

    private static final String[] COMMANDS = {"攻击", "技能", "物品"};
    private final GameScreen game;
    private final PlayerState party;
    private final BattleSetup setup;
    private final Effect2[] skills;
    private final Effect[] items;
    private Mate[] members;
    private Monster[] monsters;
    private Image[] faces;
    private Image[] portraits;
    private Image digits;
    /** Whose turn: a member's index, or members.length plus a monster's. */
    private int turn;
    /** 0 commands, 1 skills, 2 items, 3 choosing a monster, 4 showing what happened, 5 the end, 6 over. */
    private int phase;
    /**
     * 0 for a plain attack, otherwise 1 plus the skill's place in choices.
     */
    private int command;
    private int cursor;
    /** Skill or item ids of the open list. */
    private short[] choices;
    private String text = "";
    /**
     * Frames a message stays up; in phases 4 and 5 it also holds the fight until it runs out or
     * confirm is pressed.
     */
    private int timer;

    public Battle(GameScreen game, PlayerState party, BattleSetup setup, int mode, int x, int y, boolean flag,
                  Monster[] monsters, Effect2[] skills, Effect[] items) {
        this.game = game;
        this.party = party;
        this.setup = setup;
        this.skills = skills;
        this.items = items;
    }

    /** Faces and portraits by characterId, each monster's picture by its id, the digit strip. */
    public void load() {
        members = new Mate[party.memberCount];
        // Only the first memberCount members fight. The copy holds the same objects, so damage and
        // experience land on the party's own members.
        Assets.copy(party.members, 0, members, 0, members.length);
        faces = new Image[members.length];
        portraits = new Image[members.length];
        for (int i = 0; i < members.length; i++) {
            faces[i] = Assets.loadImage("/bf_" + members[i].characterId + ".png");
            // The number is appended as text, so characterId 0 loads "/u_11.png".
            portraits[i] = Assets.loadImage("/u_1" + (members[i].characterId + 1) + ".png");
        }
        for (int i = 0; i < setup.monsters.length; i++) {
            // The setup's monsters must already be filled in, since each one gets its picture
            // here.
            setup.monsters[i].image = Assets.loadImage("/mon_" + setup.monsterIds[i] + ".png");
        }
        digits = Assets.loadImage("/u_14.png");
    }

    public void prepare() {
        monsters = setup.monsters;
        for (int i = 0; i < members.length; i++) {
            // A member at 0 hp stays out of the turn order.
            members[i].active = members[i].currentStats[5] > 0;
        }
    }

    public void start() {
        result = 0;
        // -1 so that the first step in nextTurn lands on member 0, or on the first member standing
        // after it.
        turn = -1;
        nextTurn();
    }

    /** Plays the fight frame by frame until it is over. */
    public void run() {
        while (phase != 6) {
            // Each frame aims at 80 ms and always pauses at least 1 ms, even when the frame ran
            // long.
            long end = System.currentTimeMillis() + 80;
            GameCanvas.beginFrame();
            update();
            GameCanvas.endFrame();
            draw(GameScreen.graphics);
            GameScreen.display.flush();
            Assets.pause(Math.max(1, end - System.currentTimeMillis()));
        }
    }

    /**
     * One blow: a roll in the attacker's attack range plus power, less the target's defence, at
     * least 1, doubled on a critical (critical x100 chance). A plain attack (power 0) misses on the
     * target's dodge x100 chance and then deals 0.
     */
    public static int hit(Sprite attacker, Sprite target, int power) {
        critical = false;
        // Dodge and critical are out of 10000, so a dodge of 500 makes 5% of plain attacks miss.
        // Skills (power not 0) never miss.
        if (power == 0 && Assets.random(0, 9999) < target.currentStats[3]) {
            return 0;
        }
        // Example: an attack range of 10-14 rolling 12, power 0 and defence 15 gives max(1, -3) =
        // 1; a critical makes it 2.
        int damage = Math.max(1, Assets.random(attacker.currentStats[0], attacker.currentStats[1]) + power - target.currentStats[2]);
        if (Assets.random(0, 9999) < attacker.currentStats[4]) {
            critical = true;
            damage *= 2;
        }
        // Hp is stat 5 and stops at 0, which takes the target out of the fight.
        target.currentStats[5] = Math.max(0, target.currentStats[5] - damage);
        target.active = target.currentStats[5] > 0;
        return damage;
    }

    private static int alive(Sprite[] side) {
        int count = 0;
        for (int i = 0; i < side.length; i++) {
            if (side[i].active) {
                count++;
            }
        }
        return count;
    }

    private void show(String message) {
        text = message;
        timer = 12;
    }

    private void nextTurn() {
        // Checked before a turn is picked, so the loop below always finds someone standing.
        if (alive(monsters) == 0 || alive(members) == 0) {
            if (alive(members) == 0) {
                result = 1;
                show("全军覆没");
            } else {
                win();
            }
            phase = 5;
            timer = 25;
            return;
        }
        do {
            // Turns run over the members and then the monsters: with 3 members and 2 monsters,
            // turn 4 is the second monster and turn 0 comes after it.
            turn = (turn + 1) % (members.length + monsters.length);
        } while (!(turn < members.length ? members[turn] : monsters[turn - members.length]).active);
        if (turn < members.length) {
            phase = 0;
            cursor = 0;
            return;
        }
        Sprite monster = monsters[turn - members.length];
        // pick counts down over the standing members: pick 2, with member 0 down and members 1 and
        // 2 up, chooses member 2.
        int pick = Assets.random(1, alive(members));
        Mate target = null;
        for (int i = 0; pick > 0; i++) {
            if (members[i].active) {
                target = members[i];
                pick--;
            }
        }
        // A monster only ever makes a plain attack, and it is shown at once as phase 4.
        report(monster, target, hit(monster, target, 0));
    }

    private void report(Sprite attacker, Sprite target, int damage) {
        show(attacker.name + "攻击" + target.name + (damage == 0 ? "，被闪开了" : (critical ? "，暴击" : "，伤害") + damage));
        phase = 4;
    }

    /** Every member standing gets the monsters' experience (doubled once bought), the party their gold. */
    private void win() {
        int exp = 0;
        int gold = 0;
        for (int i = 0; i < monsters.length; i++) {
            exp += monsters[i].exp;
            gold += monsters[i].gold;
        }
        // Only state 2 doubles the experience.
        if (Assets.doubleExpState == 2) {
            exp *= 2;
        }
        party.gold += gold;
        StringBuffer message = new StringBuffer("胜利！经验" + exp + " 金钱" + gold + "|");
        for (int i = 0; i < members.length; i++) {
            int level = members[i].level;
            if (members[i].active) {
                // Only standing members gain experience; the level is compared before and after to
                // name those who rose.
                members[i].addExp(exp);
            }
            if (members[i].level > level) {
                message.append(members[i].name).append("升到").append(members[i].level).append("级 ");
            }
        }
        show(message.toString());
    }

    private String[] labels() {
        if (phase == 0) {
            return COMMANDS;
        }
        if (phase == 3) {
            // While a target is chosen, the single label shows the marked monster's current and
            // full hp.
            return new String[]{monsters[cursor].name + " " + monsters[cursor].currentStats[5] + "/" + monsters[cursor].stats[5]};
        }
        String[] labels = new String[choices.length];
        for (int i = 0; i < labels.length; i++) {
            if (phase == 1) {
                labels[i] = skills[choices[i]].name + " 内力" + skills[choices[i]].mpCost;
            } else {
                labels[i] = items[choices[i]].name + " x" + count(choices[i]);
            }
        }
        return labels;
    }

    private int count(short id) {
        for (int i = 0; i < party.itemIds.length; i++) {
            if (party.itemIds[i] == id) {
                return party.itemQuantities[i];
            }
        }
        return 0;
    }

    private void update() {
        // null on a monster's turn; the member phases below run only on a member's turn.
        Mate member = turn < members.length ? members[turn] : null;
        if (timer > 0) {
            timer--;
            // Phases 4 and 5 wait until the message runs out or confirm skips it; then phase 4
            // passes the turn and phase 5 ends the fight. In phases 0-3 the timer only times a
            // message shown over the menu.
            if (phase >= 4) {
                if (timer == 0 || GameCanvas.isConfirmPressed()) {
                    timer = 0;
                    if (phase == 4) {
                        nextTurn();
                    } else {
                        phase = 6;
                    }
                }
                return;
            }
        }
        if (phase == 3) {
            int step = GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(1) ? -1
                    : GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(16) ? 1 : 0;
            // The do-while moves at least once by step and skips fallen monsters; with step 0 it
            // stays put if the marked monster is standing.
            do {
                cursor = (cursor + step + monsters.length) % monsters.length;
            } while (!monsters[cursor].active);
            if (GameCanvas.isCancelPressed()) {
                // Cancel goes back to the commands after a plain attack and to the skill list
                // after a skill.
                phase = command == 0 ? 0 : 1;
                cursor = 0;
            } else if (GameCanvas.isConfirmPressed()) {
                Monster target = monsters[cursor];
                if (command == 0) {
                    report(member, target, hit(member, target, 0));
                } else {
                    // command - 1 is the skill's place in choices, which is still the skill list;
                    // the mp is paid before the blow.
                    Effect2 skill = skills[choices[command - 1]];
                    member.currentMp -= skill.mpCost;
                    int damage = hit(member, target, skill.power);
                    show(member.name + "使出" + skill.name + (critical ? "，暴击" : "，伤害") + damage);
                    phase = 4;
                }
            }
            return;
        }
        int size = labels().length;
        if (GameCanvas.isKeyPressed(1)) {
            // Up and down wrap around: up from row 0 goes to the last row.
            cursor = (cursor + size - 1) % size;
        }
        if (GameCanvas.isKeyPressed(16)) {
            cursor = (cursor + 1) % size;
        }
        if (GameCanvas.isCancelPressed() && phase > 0) {
            // Back to the commands with the cursor on the one that opened this list, since list
            // phases 1 and 2 match commands 1 and 2.
            cursor = phase;
            phase = 0;
        } else if (GameCanvas.isConfirmPressed()) {
            if (phase == 0) {
                choose(member);
            } else if (phase == 1) {
                // Too little mp keeps the list open and shows a message.
                if (member.currentMp < skills[choices[cursor]].mpCost) {
                    show("内力不足");
                } else {
                    command = cursor + 1;
                    target();
                }
            } else {
                Effect item = items[choices[cursor]];
                for (int i = 0; i < members.length; i++) {
                    // An item of subType 2 works on every member, any other item only on the user;
                    // one is taken from the bag either way.
                    if (members[i] == member || item.subType == 2) {
                        members[i].applyEffect(item);
                    }
                }
                party.removeItem(item.id);
                show(member.name + "使用" + item.name);
                phase = 4;
            }
        }
    }

    /** Opens what command cursor picks: a monster to attack, the skill list or the medicines in the bag. */
    private void choose(Mate member) {
        command = 0;
        if (cursor == 0) {
            target();
            return;
        }
        if (cursor == 1) {
            choices = member.skills;
        } else {
            // Only bag items of type 0, the medicines, are offered.
            short[] found = new short[party.itemIds.length];
            int n = 0;
            for (int i = 0; i < found.length; i++) {
                if (items[party.itemIds[i]].type == 0) {
                    found[n++] = party.itemIds[i];
                }
            }
            choices = new short[n];
            Assets.copy(found, 0, choices, 0, n);
        }
        // An empty list keeps phase 0 and shows a message instead.
        if (choices.length == 0) {
            show("没有可用的" + COMMANDS[cursor]);
        } else {
            // The new phase, 1 or 2, matches the command chosen.
            phase = cursor;
            cursor = 0;
        }
    }

    private void target() {
        phase = 3;
        cursor = 0;
        // Starts on the first standing monster; one always exists when a member's turn begins.
        while (!monsters[cursor].active) {
            cursor++;
        }
    }

    private void draw(Graphics g) {
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < monsters.length; i++) {
            // Both rows are centred on x 120 with 80 pixels between entries: three across stand at
            // 40, 120 and 200.
            int x = 120 + (i * 2 - monsters.length + 1) * 40;
            monsters[i].visible = monsters[i].active;
            monsters[i].draw(GameScreen.display, x, 110, false, false, 0);
            if (phase == 3 && i == cursor) {
                g.setColor(0xff0000);
                g.fillTriangle(x - 6, 62, x + 6, 62, x, 68);
            }
        }
        int[][] values = new int[members.length][];
        for (int i = 0; i < members.length; i++) {
            Mate m = members[i];
            values[i] = new int[]{m.currentStats[5], m.stats[5], m.currentMp, m.maxMp};
            int x = 120 + (i * 2 - members.length + 1) * 40;
            if (m.active) {
                g.drawImage(portraits[i], x, 224, Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (i == turn && phase < 4) {
                g.setColor(0xffff00);
                g.fillTriangle(x - 6, 172, x + 6, 172, x, 178);
            }
        }
        // The status panel is drawn 259 pixels higher than where it would draw itself, then the
        // translation is undone.
        g.translate(0, -259);
        game.drawPartyStatusPanel(g, values, faces, digits);
        g.translate(0, 259);
        if (phase < 4) {
            String[] labels = labels();
            // Two rows show at a time: cursor 3 shows rows 2 and 3 with the arrow on the second.
            int top = cursor / 2 * 2;
            String[] rows = new String[Math.min(2, labels.length - top)];
            Assets.copy(labels, top, rows, 0, rows.length);
            GameScreen.drawBottomMenu(g, phase == 3 ? "目标" : phase == 0 ? members[turn].name : COMMANDS[phase], rows, 0);
            // Target choice has only one row, so its arrow stays on the first.
            int y = 279 + (phase == 3 ? 0 : cursor - top) * 24;
            g.setColor(0xff0000);
            g.fillTriangle(12, y - 5, 12, y + 5, 20, y);
        }
        String[] lines = Assets.wrapText(text, 200);
        // Each wrapped line gets its own box 40 pixels lower; drawing stops at the first empty
        // line or once the timer runs out.
        for (int i = 0; timer > 0 && i < lines.length && lines[i].length() > 0; i++) {
            g.translate(0, i * 40);
            GameScreen.drawMessageBox(g, lines[i], 0);
            g.translate(0, -i * 40);
        }
    }
}
