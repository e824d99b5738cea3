import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 剧本变量与剧本执行
 */
public class GameVars {

    public static byte[] flags = new byte[256];
    public static short[] vars = new short[16];
    /** Texts of the chapter's scripts, by the index the commands name. */
    public static Vector strings = new Vector();
    public static int battleMode;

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
        stream.readFully(flags);
        for (int i = 0; i < vars.length; i++) {
            vars[i] = stream.readShort();
        }
        battleMode = stream.readByte();
    }

    /** Runs the current script's commands through GameScreen.runCommand while state is 0. */
    public static void update() {
    }
}
