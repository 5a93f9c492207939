/*
 * Reads a list of strings from a classpath resource when built and keeps them in the public
 * strings array.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class StringTable {

    public String[] strings;

    public StringTable(String path) {
        load(path);
    }

    /**
     * File format: a short count followed by that many readUTF strings. On an IOException strings
     * becomes null.
     */
    public final void load(String path) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream(path));
            // The count is a signed 16-bit value, and each string is a readUTF record with its own
            // 2-byte length prefix.
            int count = dis.readShort();
            strings = new String[count];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = dis.readUTF();
            }
        } catch (IOException e) {
            strings = null;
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
