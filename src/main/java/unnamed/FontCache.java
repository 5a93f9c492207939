/*
 * Accepts a Font in its constructor but keeps no state from it.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class FontCache
{
    public FontCache(final Font font) {
    }
}
