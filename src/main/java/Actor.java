/**
 * 地图上的角色：主角、队友、路人、宝箱、敌人
 */
public class Actor {

    public static Actor leader;
    public static Actor[] portraits = new Actor[0];
    public static Actor[] roster = new Actor[0];
    public static Actor mainActor;
    public static Actor sideActor;
    public static boolean battleTriggered;
    public static int triggerIndex = -1;
    public static int stepCount;
    public static int selectedIndex;

    public Sprite sprite;
    public int kind;
    public int tileX, tileY, homeX, homeY;
    public int velocityX, velocityY, speed, moveStep;
    public int facing;
    public boolean facingLeft;
    public boolean active, enabled = true, visible = true, alive = true, moving, needsUpdate, animating, inParty;
    public int hp, timer;
    public Actor target;
    /** Script command 5 walks the leader through the controller: mode, value and option. */
    public int mode, value;
    public boolean option;

    public void setAnim(int anim, boolean loop) {
        facing = anim;
    }

    public void playAnim(int anim) {
        mainActor = this;
        animating = true;
    }

    public void playAction(int action) {
        sideActor = this;
        animating = true;
    }

    public void follow(Actor ahead) {
        target = ahead;
    }

    public void update(boolean input) {
    }

    public void reset() {
    }

    public void refresh() {
    }
}
