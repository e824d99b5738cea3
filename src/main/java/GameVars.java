/*
 * Holds the script state that a save keeps (256 flag bytes, 16 short variables and the battle
 * mode) and steps through the running script. writeState and readState must agree byte for byte:
 * first the flag array, then each variable as a short, then one byte for the battle mode, so a
 * saved state is always 256 + 32 + 1 = 289 bytes. update passes every op it does not handle itself
 * to GameScreen.runCommand. It keeps going only while that leaves state at 0 and the screen at 9.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 剧本变量与剧本执行
 */
public class GameVars {

    /**
     * Indexed by a command parameter, so a flag number must lie within 0-255.
     */
    public static byte[] flags = new byte[256];
    public static short[] vars = new short[16];
    /** Texts of the chapter's scripts, by the index the commands name. */
    public static Vector strings = new Vector();
    public static int battleMode;
    /** The running script (commands: the op, then its parameters) and its next command. */
    public static short[][] script;
    public static int pc;

    /**
     * Leaves strings, script and pc as they are; only the part a save keeps goes back to zero.
     */
    public static void reset() {
        flags = new byte[256];
        vars = new short[16];
        battleMode = 0;
    }

    public static void writeState(DataOutputStream stream) throws IOException {
        stream.write(flags);
        for (int i = 0; i < vars.length; i++) {
            stream.writeShort(vars[i]);
        }
        stream.writeByte(battleMode);
    }

    public static void readState(DataInputStream stream) throws IOException {
        // readFully fills the existing 256-byte array, so it needs exactly as many bytes as
        // writeState wrote.
        stream.readFully(flags);
        for (int i = 0; i < vars.length; i++) {
            vars[i] = stream.readShort();
        }
        // The byte read back is sign-extended, so a battle mode above 127 comes back negative.
        battleMode = stream.readByte();
    }

    /**
     * Runs the current script's commands through GameScreen.runCommand while state is 0. Four ops
     * are the script's own: 9 jumps to command p2 when flags[p0] is p1, 11 sets flags[p0] to p1,
     * 12 jumps to command p0 and 17 sets vars[p0] to p1. At the end the map comes back, lit after a
     * new game's dark start and seen from the leader again.
     */
    public static void update() {
        while (GameScreen.state == 0 && GameScreen.currentScreen == 9) {
            // A null script and running off the end finish the same way; setting script to null
            // makes a later call end at once too.
            if (script == null || pc >= script.length) {
                script = null;
                GameScreen.blackout = false;
                PlayerState.actorManager.map.focusActor = null;
                GameScreen.instance.setScreen(3);
                return;
            }
            // pc moves past the command before it runs, so a jump that sets pc is not undone and
            // any other command falls through to the next one.
            short[] command = script[pc++];
            // Example: command {11, 4, 1} gives p = {4, 1}, so case 11 sets flags[4] to 1.
            short[] p = new short[command.length - 1];
            Assets.copy(command, 1, p, 0, p.length);
            switch (command[0]) {
                case 9:
                    // Example: {9, 4, 1, 7} with flags[4] equal to 1 sets pc to 7; otherwise the
                    // next command runs.
                    if (flags[p[0]] == p[1]) {
                        pc = p[2];
                    }
                    break;
                case 11:
                    flags[p[0]] = (byte) p[1];
                    break;
                case 12:
                    pc = p[0];
                    break;
                case 17:
                    vars[p[0]] = p[1];
                    break;
                default:
                    GameScreen.instance.runCommand(command[0], p);
            }
        }
    }
}
