/*
 * Caches four-frame image strips by name: get returns the stored strip or builds one, and
 * loadImages leaves slots 0 to 3 holding the ImageLoader images named name_0 to name_3. clearCache
 * drops every entry, so the next get for a name loads it again.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageStrip {
    public static Hashtable cache = new Hashtable();
    public Image[] images;

    public static final void clearCache() {
        cache = new Hashtable();
        System.gc();
    }

    public static final ImageStrip get(String name) {
        ImageStrip strip;
        if((strip = (ImageStrip)cache.get(name)) == null) {
            strip = new ImageStrip(name);
            cache.put(name, strip);
        }

        return strip;
    }

    public ImageStrip(String name) {
        this.loadImages(name);
    }

    public final void loadImages(String name) {
        this.images = new Image[4];
        this.images[0] = ImageLoader.loadImage(name, ImageLoader.defaultMode);

        for(int index = 0; index < this.images.length; ++index) {
            this.images[index] = ImageLoader.loadImage(new StringBuffer().append(name).append("_").append(index).toString(), ImageLoader.defaultMode);
        }

    }
}
