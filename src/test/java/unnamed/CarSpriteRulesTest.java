/*
 * Two checks on a started emulator. A palette table applied to an indexed PNG still gives a
 * decodable image. A frame that names a layout index above 127 still draws.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class CarSpriteRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void aPaletteFromTheTableGivesADecodableImage() throws Exception {
        // Six zero bytes give a two-entry all-black palette, so ImageIO writes a 4x4 indexed PNG.
        byte[] grey = { 0, 0, 0, 0, 0, 0 };
        BufferedImage indexed = new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 2, grey, grey, grey));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(indexed, "png", png);
        byte[] table = { 2, 0, 0, 0, 9, 9, 9, (byte) 255, 0, 0, 1, 2, 3 };

        assertNotNull(ImageLoader.createPaletteImage(png.toByteArray(), table, 1));
    }

    @Test
    public void aFrameOnALayoutPast127IsDrawn() {
        AnimatedSprite sprite = new AnimatedSprite("caraction1", -1);
        byte[][] layouts = new byte[200][];
        layouts[199] = sprite.partLayouts[0];
        sprite.partLayouts = layouts;
        // As a Java byte, 199 is negative. Drawing can only reach layouts[199] if the sprite reads
        // the frame byte as unsigned.
        sprite.frameData[0] = new byte[] { (byte) 199, 1 };
        sprite.frameCounts[0] = 1;
        sprite.setAnimation(0);

        // The test passes if draw returns without throwing.
        sprite.draw(Image.createImage(40, 40).getGraphics(), 10, 10);
    }
}
