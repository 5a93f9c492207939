package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class Sprite2 {
   /**
    * One-shot palette variant for the next load only; it is reset to -1 once used.
    */
   public static int paletteVariant = -1;
   public Image[] frames;
   public static Hashtable cache = new Hashtable();
   public int width;
   public int height;
   public int[] pixels;

   /**
    * Always produces 8 frames. Example: height 64 gives step 8 and frame heights 64, 56, … 8, each
    * with width kept in proportion.
    */
   public static final Image[] splitFrames(int[] pixels, int width, int height, int span) {
      System.out.println("RGB" + pixels);
      Image source = ImageUtil.createRgbImage(pixels, width, height);
      Image[] frames = new Image[8];
      int step = height / 8;

      // each frame is the source scaled down by a further eighth of its height
      for(int i = 0; i < frames.length; ++i) {
         int frameHeight = height - step * i;
         int frameWidth = frameHeight * width / height;
         frames[i] = ImageUtil.resize(source, frameWidth, frameHeight, 0);
      }

      return frames;
   }

   public static final void clearCache() {
      cache = new Hashtable();
      System.gc();
   }

   /**
    * Sprites are shared per path and variant until clearCache runs, so two callers using the same
    * path and variant get the same object.
    */
   public static final Sprite2 get(String path) {
      Sprite2 sprite;
      String key = path + '|' + paletteVariant;
      if ((sprite = (Sprite2)cache.get(key)) == null) {
         sprite = new Sprite2(path);
         cache.put(key, sprite);
      }
      paletteVariant = -1;

      return sprite;
   }

   public Sprite2(String path) {
      this.load(path);
   }

   public final void load(String path) {
      Image image = null;
      if (paletteVariant != -1) {
         image = ResourceLoader.loadImageVariant(path, paletteVariant);
         paletteVariant = -1;
      } else {
         image = ResourceLoader.loadImage(path);
      }

      this.width = image.getWidth();
      this.height = image.getHeight();
      // The pixels are kept so that Model can later split them into frames.
      this.pixels = ImageUtil.getPixels(image);
   }
}
