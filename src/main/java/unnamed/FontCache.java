package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class FontCache
{
    static {
        new Vector<Object>();
        new Vector<Object>();
        new Vector<Object>();
    }
    
    public FontCache(final Font font) {
        new Hashtable<Object, Object>();
    }
}
