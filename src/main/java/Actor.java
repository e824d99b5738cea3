/*
 * Map actors: the leader walks by the direction keys or by one-shot requests on the save manager's
 * controller, and each follower trails the tile that the actor ahead of it last left. A move sets
 * a destination tile and a per-axis velocity. advance then slides the actor in pixels, switches
 * its tile halfway along and snaps it at the end. Static fields carry what the map screen reads
 * back: the leader, a battle set off by walking into an enemy (with that enemy's index), and the
 * step count.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 地图上的角色：主角、队友、路人、宝箱、敌人
 */
public class Actor {

    /** Kinds of the chapter's actors. */
    public static final int ENEMY = 0, PERSON = 1, CHEST = 2, SHOP = 3, SAVE_POINT = 4;
    /** Steps by direction (facing % 4): 0 up, 1 down, 2 left, 3 right; anims 4-7 walk that way. */
    static final int[] DX = {0, 0, -1, 1}, DY = {-1, 1, 0, 0};
    /** Pixels a walker moves a frame. */
    static final int SPEED = 4;

    public static Actor leader;
    public static Actor[] portraits = new Actor[0];
    public static Actor[] roster = new Actor[0];
    public static Actor mainActor;
    public static Actor sideActor;
    public static boolean battleTriggered;
    public static int triggerIndex = -1;
    /**
     * Counts only the leader's key presses that really moved it; blocked presses and bumps into
     * actors add nothing.
     */
    public static int stepCount;
    public static int selectedIndex;

    public Sprite sprite;
    public int kind;
    public int tileX, tileY, homeX, homeY;
    public int velocityX, velocityY, speed, moveStep;
    public int facing;
    public boolean facingLeft;
    public boolean active, enabled = true, visible = true, alive = true, moving, needsUpdate, animating, inParty;
    /** 0 for an enemy a gem clears; timer counts the frames of its leaving. */
    public int hp, timer;
    public Actor target;
    /**
     * Script command 5 walks the leader through the controller: mode (direction), value (tiles)
     * and option (keep facing). On the map value is an enemy's battle, a chest's item (-1 once
     * opened) or a shop's number, and mode a shop's goods kind.
     */
    public int mode, value;
    public boolean option;
    /** A person's script and the name (an index in "/z"). */
    int script, name;
    /** Pixels off the tile while walking; the tile walked to; the tile last left. */
    private int offX, offY, destX, destY, prevX, prevY;

    /**
     * Only stores the anim; facing % 4 reads the direction back from both the standing poses 0-3
     * and the walking ones 4-7.
     */
    public void setAnim(int anim, boolean loop) {
        facing = anim;
    }

    public void playAnim(int anim) {
        // Marks this actor as the one being animated; animating makes draw bob it up and down.
        mainActor = this;
        animating = true;
    }

    public void playAction(int action) {
        sideActor = this;
        animating = true;
    }

    /** Trails ahead from now on, starting on its tile. */
    public void follow(Actor ahead) {
        target = ahead;
        tileX = ahead.tileX;
        tileY = ahead.tileY;
        facing = ahead.facing % 4;
        // refresh drops any walk in progress. From then on the follower moves whenever its tile
        // differs from the tile the actor ahead last left.
        refresh();
    }

    public int pixelX() {
        return tileX * MapEngine.TILE + offX;
    }

    public int pixelY() {
        return tileY * MapEngine.TILE + offY;
    }

    public void update(boolean input) {
        SaveManager manager = PlayerState.actorManager;
        if (!alive) {
            // Cleared by a gem: blinks a few frames, then leaves the map.
            visible = ++timer % 2 == 0;
            if (timer > 8) {
                active = false;
                visible = true;
            }
            return;
        }
        if (needsUpdate) {
            // A pending retarget takes its tile from GameScreen; only the destination changes
            // here, not the velocity.
            destX = GameScreen.targetX;
            destY = GameScreen.targetY;
            needsUpdate = false;
        }
        // The leader takes a new order only once the last step has ended, and a waiting controller
        // request goes before the keys.
        if (this == leader && !moving) {
            Actor controller = manager.controller;
            if (controller.enabled) {
                // Clearing enabled makes the request one-shot. Example: mode 3 and value 2 walk
                // two tiles right; with option set the leader keeps its old facing, so anim is
                // facing % 4 + 4.
                controller.enabled = false;
                int dir = controller.mode;
                walk(tileX + DX[dir] * controller.value, tileY + DY[dir] * controller.value,
                        (controller.option ? facing % 4 : dir) + 4);
            } else if (input) {
                // Key bits are tried in DX/DY order (up, down, left, right) and the first one held
                // wins, so holding two keys still gives one step.
                for (int dir = 0; dir < 4; dir++) {
                    if (GameCanvas.isKeyPressed(new int[]{1, 16, 64, 4}[dir])) {
                        step(manager, dir);
                        break;
                    }
                }
            }
        } else if (target != null && !moving && (tileX != target.prevX || tileY != target.prevY)) {
            // Picks the step toward the tile the actor ahead last left: left (2) when that tile's
            // x is smaller, right (3) when it is larger, otherwise up or down by y.
            int dir = target.prevX != tileX ? (target.prevX < tileX ? 2 : 3) : (target.prevY < tileY ? 0 : 1);
            walk(tileX + DX[dir], tileY + DY[dir], dir + 4);
        }
        if (velocityX != 0 || velocityY != 0) {
            advance();
        }
    }

    /** The leader turns to dir and steps there, unless something stands in the way. */
    private void step(SaveManager manager, int dir) {
        // It turns even when the step fails, so a blocked press still faces the obstacle.
        setAnim(dir, false);
        int x = tileX + DX[dir], y = tileY + DY[dir];
        int index = manager.actorAt(x, y);
        // Any actor on the tile blocks the step. Only an enemy also starts a battle, with its
        // value as the battle index, and the leader stays where it is.
        if (index >= 0) {
            Actor other = manager.actors[index];
            if (other.kind == ENEMY) {
                battleTriggered = true;
                triggerIndex = index;
                GameScreen.instance.battleIndex = other.value;
            }
        } else if (!manager.map.isBlocked(x, y)) {
            walk(x, y, dir + 4);
            stepCount++;
        }
    }

    private void walk(int x, int y, int anim) {
        destX = x;
        destY = y;
        // Each axis gets plus or minus SPEED toward its target, or 0; both can move at once if the
        // tile differs on both axes.
        velocityX = x == tileX ? 0 : (x > tileX ? SPEED : -SPEED);
        velocityY = y == tileY ? 0 : (y > tileY ? SPEED : -SPEED);
        moving = true;
        setAnim(anim, false);
    }

    /** Moves by the velocity; each axis stops on the tile it is headed for. */
    private void advance() {
        int x = pixelX() + velocityX, y = pixelY() + velocityY;
        // (dest - x) * velocity <= 0 once x has reached or passed the target in the direction of
        // travel, so the axis snaps onto it and never overshoots, even when a tile is not a
        // multiple of SPEED.
        if (velocityX != 0 && (destX * MapEngine.TILE - x) * velocityX <= 0) {
            x = destX * MapEngine.TILE;
            velocityX = 0;
        }
        if (velocityY != 0 && (destY * MapEngine.TILE - y) * velocityY <= 0) {
            y = destY * MapEngine.TILE;
            velocityY = 0;
        }
        // Rounding by half a tile gives the nearest tile, so tileX changes halfway through a step
        // and offX is negative for the second half. prevX records the tile left at that moment, so
        // a follower starts moving as the leader reaches mid-step.
        int tx = (x + MapEngine.TILE / 2) / MapEngine.TILE, ty = (y + MapEngine.TILE / 2) / MapEngine.TILE;
        if (tx != tileX || ty != tileY) {
            prevX = tileX;
            prevY = tileY;
            tileX = tx;
            tileY = ty;
        }
        offX = x - tx * MapEngine.TILE;
        offY = y - ty * MapEngine.TILE;
        if (velocityX == 0 && velocityY == 0) {
            // Goes back to the standing pose of its direction only when both axes have stopped.
            moving = false;
            setAnim(facing % 4, false);
        }
    }

    /** Stops and goes back to its home tile. */
    public void reset() {
        tileX = homeX;
        tileY = homeY;
        refresh();
    }

    /** Stops on the tile it stands on. */
    public void refresh() {
        // Zeroing the velocity ends any walk, and clearing moving lets the leader take a new order
        // on the next update.
        offX = offY = velocityX = velocityY = 0;
        prevX = tileX;
        prevY = tileY;
        moving = needsUpdate = false;
    }

    /** A box for the blank art, with a dark mark on the side it faces. */
    void draw(Graphics g, int viewX, int viewY, int tick) {
        if (!visible || sprite == null || sprite.image == null) {
            return;
        }
        // Anchor is the middle of the bottom edge of its tile, in view coordinates.
        int x = pixelX() - viewX + MapEngine.TILE / 2, y = pixelY() - viewY + MapEngine.TILE;
        // While animating it rises 3 pixels on two of every four ticks.
        if (animating && tick % 4 < 2) {
            y -= 3;
        }
        // An opened chest (value below 0) shows frame 1.
        sprite.draw(GameCanvas.screen, x, y, facingLeft, false, kind == CHEST && value < 0 ? 1 : 0);
        int half = sprite.image.getHeight() / 2, dir = facing % 4;
        g.setColor(0);
        // The 4x4 mark is centred half the sprite height above the anchor and shifted 4 pixels
        // sideways or half-3 pixels up or down toward the facing; with a 32-pixel sprite facing up
        // it sits 13 pixels above the middle.
        g.fillRect(x - 2 + DX[dir] * 4, y - half - 2 + DY[dir] * (half - 3), 4, 4);
    }
}
