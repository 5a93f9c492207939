/*
 * Reads a map resource, its name plus .m2d, from GameInput.loadResource as big-endian fields.
 * These are three origin shorts, a vertex count with x, y, z shorts, colour ints, length-prefixed
 * sprite names resolved through ImageStrip.get, and a byte command stream. readCommand decodes
 * that stream one command at a time into a static buffer and sets the static stepSize that the
 * caller advances by. detectSprite walks the stream once after loading and flags maps that contain
 * code 6 or 7.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class TileMap {
    public String name;
    public boolean hidden = false;
    public short[] origin = new short[3];
    public short[] vertices;
    public int[] colors;
    public ImageStrip[] sprites;
    public byte[] codes;
    public boolean isSprite = false;
    /**
     * Operand counts for codes 1 to 10; a command occupies its code byte plus this many. Code 3
     * gives 5, so stepSize is 6: four vertex indexes and a colour index, as drawPolygon reads
     * them.
     */
    private static final int[] CMD_LENGTHS = new int[] { 3, 4, 5, 5, 5, 3, 3, 3, 3, 3 };
    public static int stepSize;
    private static int[] cmdBuffer = new int[16];

    public static final void clearCache() {
        System.gc();
    }

    public TileMap(String name) {
        this.name = name;
        load(new StringBuffer().append(name).append(".m2d").toString());
    }

    private void detectSprite() {
        int[] cmd;
        for(int index = 0; (cmd = this.readCommand(index)) != null; index += stepSize) {
            if(cmd[0] == 7 || cmd[0] == 6) {
                Math.abs(this.vertices[cmd[1] * 3 + 1] - this.vertices[cmd[2] * 3 + 1]);
                this.isSprite = true;
            }
        }

    }

    public final void load(String path) {
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(GameInput.loadResource(path));
            DataInputStream in = new DataInputStream(bytes);
            this.origin[0] = in.readShort();
            this.origin[1] = in.readShort();
            this.origin[2] = in.readShort();
            short count = in.readShort();
            this.vertices = new short[count * 3];

            int index;
            for(index = 0; index < count * 3; ++index) {
                this.vertices[index] = in.readShort();
            }

            short valueCount = in.readShort();
            this.colors = new int[valueCount];

            for(index = 0; index < valueCount; ++index) {
                this.colors[index] = in.readInt();
            }

            short spriteCount = in.readShort();
            this.sprites = new ImageStrip[spriteCount];

            for(index = 0; index < spriteCount; ++index) {
                short len;
                // Each byte becomes the char of the same value from 0 to 255, one byte per
                // character.
                byte[] raw = new byte[len = in.readShort()];
                char[] chars = new char[len];
                in.read(raw);

                for(int charIndex = 0; charIndex < len; ++charIndex) {
                    chars[charIndex] = (char)(raw[charIndex] & 255);
                }

                this.sprites[index] = ImageStrip.get(String.valueOf(chars));
            }

            // The command stream is prefixed by its byte length and followed by one trailing byte
            // that is read and discarded.
            this.codes = new byte[in.readShort()];
            in.read(this.codes);
            in.readByte();
            in.close();
        } catch (Exception ignored) {
            // A map that fails to load keeps no vertices and no commands, so nothing is drawn
            // from its partial arrays.
            this.vertices = new short[0];
            this.codes = new byte[0];
        }

        this.detectSprite();
    }

    public final int[] readCommand(int offset) {
        if(offset >= this.codes.length) {
            return null;
        } else {
            int cmdCode = this.codes[offset++] & 255;
            // A code of 0 or above 10 falls outside CMD_LENGTHS and throws. Operands come back as
            // 0 to 255, and cmdBuffer is overwritten by the next call.
            stepSize = CMD_LENGTHS[cmdCode - 1] + 1;
            cmdBuffer[0] = cmdCode;

            for(int k = 1; k < stepSize; ++k) {
                cmdBuffer[k] = this.codes[offset++] & 255;
            }

            return cmdBuffer;
        }
    }
}
