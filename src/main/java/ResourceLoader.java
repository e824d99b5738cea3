/*
 * Reads the game's text tables from one resource into Assets, in a fixed order. Every table has
 * the same layout, so these reads must follow the order in which the tables were written. The two
 * book title tables are read one after the other into a two-row array.
 */
import java.io.DataInputStream;

/**
 * 读取打包的文字表 (/r.bin)
 */
public class ResourceLoader {

    /**
     * Layout: the tables tips, strings (hints), book titles before and after finding, book texts,
     * chapter titles, shop names and discount names, each a short count then UTF strings.
     */
    public static void load(String path) {
        try {
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            Assets.tips = readTable(stream);
            Assets.strings = readTable(stream);
            // Java evaluates the two reads left to right, so row 0, the titles before finding, is
            // read first.
            Assets.bookTitles = new String[][]{readTable(stream), readTable(stream)};
            Assets.bookContents = readTable(stream);
            Assets.chapterTitles = readTable(stream);
            Assets.shopNames = readTable(stream);
            Assets.discountNames = readTable(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String[] readTable(DataInputStream stream) throws java.io.IOException {
        // A count of 0 gives an empty table.
        String[] table = new String[stream.readShort()];
        for (int i = 0; i < table.length; i++) {
            table[i] = stream.readUTF();
        }
        return table;
    }
}
