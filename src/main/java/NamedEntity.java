/*
 * Base for data records that carry a name and a description; both start as empty strings, so an
 * entity that was never read still has non-null text.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 有名字和说明的数据
 */
public class NamedEntity {

    public String name = "";
    public String description = "";

    /** Record start: name and description as UTF strings. */
    protected void readText(DataInputStream stream) throws IOException {
        name = stream.readUTF();
        description = stream.readUTF();
    }
}
