/*
 * Runs the current chapter's actors on the map: it reads them with the chapter's entries and
 * scripts, then updates them, draws them and lets the leader use them. It registers itself as
 * PlayerState.actorManager and works with the given MapEngine, whose chapter picks the file
 * loadData reads. A save is read in two steps: readActors only keeps the numbers in the static
 * saved array. applyState later puts them on the actors once the same chapter with the same number
 * of actors is loaded, which init does after placing the party on the entry. writeData and
 * readData hold the party and mate part of a save, and their orders must match.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 地图上的角色管理：读取、更新、绘制、对话与存档
 */
public class SaveManager {

    public Actor[] actors = new Actor[0];
    /**
     * Starts disabled and is disabled again by resume and reset.
     */
    public Actor controller = new Actor();
    /** The chapter the actors and scripts belong to. */
    public int loadedChapter;
    /** The entry the party starts at and the way the leader faces there. */
    public int entryIndex;
    public int facing;
    public short sceneKey;
    final MapEngine map;
    private final String[] strings;
    /** The chapter's scripts: each a list of commands, each the op then its parameters. */
    private short[][][] scripts = new short[0][][];
    /** x, y and facing of each entry. */
    private short[] entries = new short[0];
    /**
     * Counts drawn frames that asked for movement; every actor's draw gets it.
     */
    private int tick;
    /** The actors' state read from a save, put back by applyState in the chapter it came from. */
    private static short[] saved;

    public SaveManager(MapEngine map, String[] strings) {
        this.map = map;
        this.strings = strings;
        controller.enabled = false;
        PlayerState.actorManager = this;
    }

    /** Lets the chapter's actors go before a load. */
    public void pause() {
        // Fresh empty arrays, so nothing from the previous chapter is used or drawn until loadData
        // and loadScript run.
        actors = new Actor[0];
        scripts = new short[0][][];
    }

    public void resume() {
        controller.enabled = false;
    }

    /**
     * "/a" and the map's chapter: short scene key, short count and the entries (x, y, facing),
     * short count and the actors (kind, look, x, y, facing, hp, script, value, mode, name). The
     * first load also makes the party's walkers ("/cN.png" by mate id) and the portraits.
     */
    public void loadData(String prefix, boolean first) {
        if (first) {
            // One walker per mate, indexed by mate id, whether the mate is in the party or not.
            Actor.roster = new Actor[Mate.list.length];
            for (int i = 0; i < Actor.roster.length; i++) {
                Actor.roster[i] = look(i);
            }
            // The leader is the walker of the first member id, so the party must hold at least one
            // member here.
            Actor.leader = Actor.roster[PlayerState.current.memberIds[0]];
            Actor.portraits = new Actor[5];
            for (int i = 0; i < Actor.portraits.length; i++) {
                Actor.portraits[i] = new Actor();
                Actor.portraits[i].sprite = new Sprite();
                // Portraits use the images "/f0.png" to "/f4.png".
                Actor.portraits[i].sprite.image = Assets.loadImage("/f" + i + ".png");
            }
        }
        try {
            DataInputStream stream = new DataInputStream(prefix.getClass().getResourceAsStream(prefix + map.chapter));
            sceneKey = stream.readShort();
            // Three shorts per entry, so the array is three times the count.
            entries = new short[stream.readShort() * 3];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = stream.readShort();
            }
            // entryIndex must name an entry of this chapter; init uses the facing read here.
            facing = entries[entryIndex * 3 + 2];
            actors = new Actor[stream.readShort()];
            for (int i = 0; i < actors.length; i++) {
                int kind = stream.readShort();
                // The look is a "/c" image number, the same images the party walkers use.
                Actor actor = look(stream.readShort());
                actor.kind = kind;
                // Home and current tile start the same.
                actor.homeX = actor.tileX = stream.readShort();
                actor.homeY = actor.tileY = stream.readShort();
                actor.facing = stream.readShort();
                actor.hp = stream.readShort();
                actor.script = stream.readShort();
                actor.value = stream.readShort();
                actor.mode = stream.readShort();
                actor.name = stream.readShort();
                actor.active = true;
                actors[i] = actor;
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Actor look(int look) {
        Actor actor = new Actor();
        actor.sprite = new Sprite();
        actor.sprite.image = Assets.loadImage("/c" + look + ".png");
        return actor;
    }

    /**
     * prefix and chapter: short count and the texts (into GameVars.strings), short count and the
     * scripts, each a short count of commands, each a short op, a short count and the parameters.
     * Script 0 is the chapter's opening, run when the chapter is entered on screen 9.
     */
    public void loadScript(String prefix, int chapter) {
        loadedChapter = chapter;
        try {
            DataInputStream stream = new DataInputStream(prefix.getClass().getResourceAsStream(prefix + chapter));
            // The texts are replaced, not added to, so commands always index this chapter's texts
            // from 0.
            GameVars.strings = new Vector();
            for (int i = stream.readShort(); i > 0; i--) {
                GameVars.strings.addElement(stream.readUTF());
            }
            scripts = new short[stream.readShort()][][];
            for (int i = 0; i < scripts.length; i++) {
                scripts[i] = new short[stream.readShort()][];
                for (int j = 0; j < scripts[i].length; j++) {
                    short op = stream.readShort();
                    // The stored count covers only the parameters; one more slot holds the op at
                    // index 0, the shape GameVars.update expects. Example: op 11 with count 2 and
                    // parameters 4, 1 becomes {11, 4, 1}.
                    scripts[i][j] = new short[stream.readShort() + 1];
                    scripts[i][j][0] = op;
                    for (int k = 1; k < scripts[i][j].length; k++) {
                        scripts[i][j][k] = stream.readShort();
                    }
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Loading always points the runner at script 0's first command, or at nothing when the
        // chapter has no scripts.
        GameVars.script = scripts.length > 0 ? scripts[0] : null;
        GameVars.pc = 0;
    }

    /** Puts the whole party on the entry, then what a save kept. */
    public void init() {
        // All walkers go to the entry, not only members, so a mate who joins later appears there.
        int[] at = readPosition(entryIndex);
        for (int i = 0; i < Actor.roster.length; i++) {
            Actor.roster[i].tileX = at[0];
            Actor.roster[i].tileY = at[1];
            Actor.roster[i].setAnim(facing, false);
            Actor.roster[i].refresh();
        }
        // Runs last, so a kept save overrides the entry position.
        applyState();
    }

    public void reset() {
        controller.enabled = false;
        reload();
    }

    /** Sends every actor back home. */
    public void reload() {
        for (int i = 0; i < actors.length; i++) {
            actors[i].reset();
        }
    }

    /** The chapter starts again from its first entry with nothing kept. */
    public void prepare() {
        entryIndex = 0;
    }

    public void clearData() {
        saved = null;
        actors = new Actor[0];
    }

    /** Puts back the leader and the actors as the save read by readActors left them. */
    public void applyState() {
        short[] s = saved;
        // A saved state from another chapter, or with a different number of actors, is left as it
        // is and kept for later.
        if (s == null || s[0] != loadedChapter || s[4] != actors.length) {
            return;
        }
        // Cleared once used, so the next init does not apply the same save again.
        saved = null;
        Actor.leader.tileX = s[1];
        Actor.leader.tileY = s[2];
        Actor.leader.setAnim(s[3], false);
        Actor.leader.refresh();
        // Each actor has five shorts from index 5 on: actor i reads s[5 + 5i] to s[9 + 5i].
        for (int i = 0, at = 5; i < actors.length; i++, at += 5) {
            Actor actor = actors[i];
            actor.homeX = actor.tileX = s[at];
            actor.homeY = actor.tileY = s[at + 1];
            actor.facing = s[at + 2];
            // Flag bits 1, 2 and 4 are active, enabled and alive, as writeActors packs them.
            actor.active = (s[at + 3] & 1) != 0;
            actor.enabled = (s[at + 3] & 2) != 0;
            actor.alive = (s[at + 3] & 4) != 0;
            actor.value = s[at + 4];
        }
    }

    public int[] readPosition(int index) {
        // Example: entries {3, 5, 1, 10, 2, 0} give (10, 2) for index 1.
        return new int[]{entries[index * 3], entries[index * 3 + 1]};
    }

    /** The index of the actor standing on the tile, or -1. */
    int actorAt(int x, int y) {
        for (int i = 0; i < actors.length; i++) {
            Actor actor = actors[i];
            // Only an actor that is active, enabled and alive takes up a tile; the first match in
            // array order wins.
            if (actor.active && actor.enabled && actor.alive && actor.tileX == x && actor.tileY == y) {
                return i;
            }
        }
        return -1;
    }

    /**
     * On the map the confirm key deals with whatever the leader faces and the arrows walk him;
     * the rest of the party trails and the actors move as scripts send them. A script waiting
     * for them (state 1) goes on once none moves.
     */
    public void updateActors() {
        boolean onMap = GameScreen.currentScreen == 3;
        Actor leader = Actor.leader;
        // Checked before walking, so a confirm press aimed at an actor does not also move the
        // leader in this frame.
        if (onMap && !leader.moving && GameCanvas.isConfirmPressed()) {
            // facing % 4 keeps only the direction, so a facing above 3 still gives one of the four
            // directions.
            int dir = leader.facing % 4;
            int index = actorAt(leader.tileX + Actor.DX[dir], leader.tileY + Actor.DY[dir]);
            if (index >= 0) {
                use(index, dir);
                // Returning skips every other update for this frame.
                return;
            }
        }
        if (onMap) {
            leader.update(true);
        }
        PlayerState party = PlayerState.current;
        for (int i = 0; i < party.memberCount; i++) {
            Actor member = Actor.roster[party.memberIds[i]];
            // Other members update only while they have a target; the leader, already updated
            // above, is skipped.
            if (member != leader && member.target != null) {
                member.update(false);
            }
        }
        boolean moving = false;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].active && actors[i].enabled) {
                actors[i].update(false);
                // Only actors that are active and enabled count as moving.
                moving |= actors[i].moving;
            }
        }
        // Setting state back to 0 lets GameVars.update run the next command.
        if (GameScreen.state == 1 && !moving) {
            GameScreen.state = 0;
        }
    }

    /** A person's script, a chest's goods (once), a shop, or the save slots. */
    private void use(int index, int dir) {
        Actor actor = actors[index];
        GameScreen game = GameScreen.instance;
        Actor.selectedIndex = index;
        switch (actor.kind) {
            case Actor.PERSON:
                actor.setAnim(dir ^ 1, false);
                // The actor's script number indexes this chapter's scripts, and the runner starts
                // at its first command on screen 9.
                GameVars.script = scripts[actor.script];
                GameVars.pc = 0;
                game.setScreen(9);
                break;
            case Actor.CHEST:
                // A value of -1 marks the chest as emptied, so a second use does nothing.
                if (actor.value >= 0) {
                    PlayerState.current.addItem(actor.value);
                    game.setMessage(strings[actor.name] + "：获得" + GameScreen.itemNames[actor.value], 2, 20);
                    actor.value = -1;
                    game.setScreen(17);
                }
                break;
            case Actor.SHOP:
                // For a shop, value picks the shop and mode the kind of goods (roomFor reads 1 as
                // items and anything else as arms).
                GameScreen.shopIndex = actor.value;
                GameScreen.itemKind = actor.mode;
                game.setScene(3, true);
                break;
            case Actor.SAVE_POINT:
                GameScreen.saveMode = true;
                game.setScreen(21);
                break;
        }
    }

    /** The party and the actors on the map, the lower ones over the higher. */
    public void drawActors(boolean moving) {
        if (map.viewY == -1) {
            return;
        }
        // Only frames that ask for movement advance tick, so the animation stands still otherwise.
        if (moving) {
            tick++;
        }
        PlayerState party = PlayerState.current;
        // Sized for everyone; count says how many are actually shown.
        Actor[] shown = new Actor[actors.length + party.memberCount];
        int count = 0;
        for (int i = 0; i < shown.length; i++) {
            Actor actor;
            if (i < party.memberCount) {
                actor = Actor.roster[party.memberIds[i]];
                // A member that is neither the leader nor following anyone is not drawn, matching
                // updateActors.
                if (actor != Actor.leader && actor.target == null) {
                    continue;
                }
            } else {
                actor = actors[i - party.memberCount];
                if (!actor.active || !actor.enabled) {
                    continue;
                }
            }
            int at = count++;
            // Insertion sort by pixel y: each new actor moves before those whose y is not lower,
            // so higher ones are drawn first and lower ones cover them. Example: y values 32 then
            // 16 end as 16, 32, and on equal y the one added earlier is drawn on top.
            while (at > 0 && shown[at - 1].pixelY() >= actor.pixelY()) {
                shown[at] = shown[at - 1];
                at--;
            }
            shown[at] = actor;
        }
        Graphics g = GameCanvas.screen.graphics;
        for (int i = 0; i < count; i++) {
            // Every actor gets the same tick, so all animate in step.
            shown[i].draw(g, map.viewX, map.viewY, tick);
        }
    }

    /** The chapter, the leader (x, y, facing), then each actor's home, facing, flags and value. */
    public void writeActors(DataOutputStream stream) throws IOException {
        Actor leader = Actor.leader;
        stream.writeShort(loadedChapter);
        stream.writeShort(leader.tileX);
        stream.writeShort(leader.tileY);
        // Only the direction is written, as facing % 4.
        stream.writeShort(leader.facing % 4);
        stream.writeShort(actors.length);
        for (int i = 0; i < actors.length; i++) {
            Actor actor = actors[i];
            // The home tile is written, not the current one; applyState sets both home and current
            // tile from it.
            stream.writeShort(actor.homeX);
            stream.writeShort(actor.homeY);
            stream.writeShort(actor.facing);
            // Packs the three flags into bits 1, 2 and 4.
            stream.writeShort((actor.active ? 1 : 0) | (actor.enabled ? 2 : 0) | (actor.alive ? 4 : 0));
            stream.writeShort(actor.value);
        }
    }

    public void readActors(DataInputStream stream) throws IOException {
        // The first five shorts are read first because the fifth, the actor count, gives the size
        // of the rest.
        short[] s = new short[5];
        for (int i = 0; i < 5; i++) {
            s[i] = stream.readShort();
        }
        // Example: 12 actors give 5 + 12 * 5 = 65 shorts.
        saved = new short[5 + s[4] * 5];
        Assets.copy(s, 0, saved, 0, 5);
        for (int i = 5; i < saved.length; i++) {
            saved[i] = stream.readShort();
        }
    }

    /**
     * The party: member ids, gold, (item, count) and (arm, count) pairs, key ids; then each mate's
     * level, experience, hp, mp, four arms worn and skills.
     */
    public static void writeData(DataOutputStream stream) throws IOException {
        PlayerState party = PlayerState.current;
        // Lists use writeShorts' layout: a short count, then the shorts.
        writeShorts(stream, party.memberIds);
        stream.writeInt(party.gold);
        stream.writeShort(party.itemIds.length);
        for (int i = 0; i < party.itemIds.length; i++) {
            stream.writeShort(party.itemIds[i]);
            stream.writeShort(party.itemQuantities[i]);
        }
        stream.writeShort(party.armIds.length);
        for (int i = 0; i < party.armIds.length; i++) {
            stream.writeShort(party.armIds[i]);
            stream.writeShort(party.armCounts[i]);
        }
        writeShorts(stream, party.keyIds);
        // Every mate is written, member or not, in Mate.list order; readData reads the same number
        // of mates back.
        for (int i = 0; i < Mate.list.length; i++) {
            Mate mate = Mate.list[i];
            stream.writeShort(mate.level);
            stream.writeInt(mate.currentExp);
            // Only current hp (index 5) and current mp are kept; the other stats come back from
            // level and arms in recalcStats.
            stream.writeShort(mate.currentStats[5]);
            stream.writeShort(mate.currentMp);
            writeShorts(stream, mate.equipIds);
            writeShorts(stream, mate.skills);
        }
    }

    public static void readData(DataInputStream stream) throws IOException {
        PlayerState party = PlayerState.current;
        short[] ids = readShorts(stream);
        // Emptied first, so setEntry appends each id in turn and rebuilds the members in the saved
        // order.
        party.memberCount = 0;
        party.memberIds = new short[0];
        for (int i = 0; i < ids.length; i++) {
            party.setEntry(i, ids[i]);
        }
        party.gold = stream.readInt();
        party.itemIds = new short[0];
        party.itemQuantities = new int[0];
        for (int i = stream.readShort(); i > 0; i--) {
            // Pairs go through change, so counts are capped at 99 again.
            party.addEffect(stream.readShort(), stream.readShort());
        }
        party.armIds = new short[0];
        party.armCounts = new int[0];
        for (int i = stream.readShort(); i > 0; i--) {
            party.addArmor(stream.readShort(), stream.readShort());
        }
        party.keyIds = readShorts(stream);
        for (int i = 0; i < Mate.list.length; i++) {
            Mate mate = Mate.list[i];
            mate.level = stream.readShort();
            mate.currentExp = stream.readInt();
            // Hp and mp are set before recalcStats, which then keeps them within the new limits
            // unless refill is set.
            mate.currentStats[5] = stream.readShort();
            mate.currentMp = stream.readShort();
            mate.equipIds = readShorts(stream);
            mate.skills = readShorts(stream);
            // Needed after level and arms change, so that stats, maxMp and nextExp match them.
            mate.recalcStats();
        }
    }

    private static void writeShorts(DataOutputStream stream, short[] values) throws IOException {
        stream.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            stream.writeShort(values[i]);
        }
    }

    private static short[] readShorts(DataInputStream stream) throws IOException {
        short[] values = new short[stream.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = stream.readShort();
        }
        return values;
    }

    /** A new game keeps nothing from a save. */
    public static void clearAll() {
        // Only the pending actor state is dropped.
        saved = null;
    }
}
