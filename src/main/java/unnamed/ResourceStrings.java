/*
 * Loads a table of strings from a classpath resource into the public strings array when
 * constructed. Calling load again replaces the array.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ResourceStrings
{
    public String[] strings;
    
    public ResourceStrings(final String s) {
        this.load(s);
    }
    
    // Reads a short count followed by that many UTF strings.
    public final void load(final String s) {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(s));
            // If a read error occurs partway, the array stays allocated with its unread entries
            // null. A negative count throws NegativeArraySizeException, which the IOException
            // handler does not catch.
            this.strings = new String[dataInputStream.readShort()];
            for (int i = 0; i < this.strings.length; ++i) {
                this.strings[i] = dataInputStream.readUTF();
            }
        }
        catch (IOException ex) {}
        finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                }
                catch (IOException ex2) {}
            }
        }
    }
}
