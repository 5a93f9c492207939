package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class StringTable {

    public String[] entries;

    public StringTable(String path) {
        load(path);
    }

    /**
     * File format: a short count followed by that many readUTF strings. On an IOException entries
     * becomes null.
     */
    public final void load(String path) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream(path));
            int count = dis.readShort();
            entries = new String[count];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = dis.readUTF();
            }
        } catch (IOException e) {
            entries = null;
            e.printStackTrace();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
