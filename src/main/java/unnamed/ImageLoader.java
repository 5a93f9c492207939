package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLoader {

    public static byte defaultMode = -1;

    /**
     * Returns null if a resource is missing or fails to decode. defaultMode (-1) loads the PNG as
     * is; any other value swaps in a palette from the ".table" file.
     */
    public static final Image loadImage(final String path, final int paletteMode) {
        try {
            byte[] raw_image = GameInput.loadResource(path + ".png");
            if (paletteMode == ImageLoader.defaultMode) {
                return Image.createImage(raw_image, 0, raw_image.length);
            } else {
                // the ".table" file holds alternative palettes for the same image
                return createPaletteImage(raw_image, GameInput.loadResource(path + ".table"), paletteMode);
            }
        } catch (final Exception e) {
        }
        return null;
    }

    public static final Image createPaletteImage(final byte[] raw_image, final byte[] palette_table, final int mode) {
        // first byte of the table is the number of palettes it holds
        int n = (palette_table.length - 1) / palette_table[0];
        int reading_index = -1;
        // find the data of the PNG "PLTE" chunk
        for (int i = 0; i < raw_image.length; i++) {
            if (raw_image[i] == 80 && raw_image[i + 1] == 76 && raw_image[i + 2] == 84 && raw_image[i + 3] == 69) {
                reading_index = i + 4;
                break;
            }
        }
        for (int i = 0; i < n; i++) {

            // Patches raw_image in place, so the caller's array changes too.
            raw_image[reading_index + i] = palette_table[mode * n + i + 1];
        }
        updateChunkCrc(raw_image, reading_index);
        try {
            return Image.createImage(raw_image, 0, raw_image.length);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Recomputes the CRC-32 of the PNG chunk whose data starts at dataStart, over its type and
     * data, and writes it after the data, where decoders check it.
     */
    public static final void updateChunkCrc(final byte[] png, final int dataStart) {
        final int length = ((png[dataStart - 8] & 0xFF) << 24) | ((png[dataStart - 7] & 0xFF) << 16)
                | ((png[dataStart - 6] & 0xFF) << 8) | (png[dataStart - 5] & 0xFF);
        int crc = -1;
        for (int i = dataStart - 4; i < dataStart + length; i++) {
            crc ^= png[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
            }
        }
        crc = ~crc;
        for (int i = 0; i < 4; i++) {
            png[dataStart + length + i] = (byte) (crc >>> (24 - 8 * i));
        }
    }

    /**
     * Draws the image so its point (offsetX, offsetY) lands at (x, y), shows only that box, and
     * then resets the clip to the full 128x160 screen.
     */
    public static final void drawClipped(final int x, final int y, final int width, final int height, final int offsetX,
                                         final int offsetY, final int reserved, final Image image,
                                         final Graphics graphics, final int anchor) {
        if (image != null&&graphics!=null) {
            graphics.setClip(x,y,width,height);
           graphics.drawImage(image, x-offsetX, y-offsetY, anchor);
            
            graphics.setClip(0, 0, 128, 160);
        }
    }
}
