/*
 * Loads a model from a binary .m2d resource into bounds, vertices, palette, sprite parts and a
 * byte command stream, then scans the commands to turn some parts into sets of scaled frames.
 * readCommand decodes one command into a shared array and sets the static stride. The caller adds
 * stride to its offset to reach the next command. load ends by calling updateParts, which steps
 * through the commands this way.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

public final class Model {
   public String name;
   public boolean animated;
   public boolean hidden;
   public short[] bounds;
   public short[] vertices;
   public int[] palette;
   public Sprite2[] parts;
   public byte[] commands;
   public boolean isSprite;
   private static final int[] stepCounts;
   public static int stride;
   private static int[] frameIndices;

   static {
      new Hashtable();
      // Operand counts for opcodes 1 to 10; an opcode outside that range makes readCommand index
      // past this table.
      stepCounts = new int[]{3, 4, 5, 5, 5, 3, 3, 3, 3, 3};
      // Shared buffer returned by readCommand, so a decoded command stays valid only until the
      // next call.
      frameIndices = new int[16];
   }

   public static final void clearCache() {
      new Hashtable();
      System.gc();
   }

   public Model(String name) {
      this.animated = true;
      this.hidden = false;
      this.bounds = new short[3];
      this.isSprite = false;
      this.name = name;
      this.load(name + ".m2d");
   }

   private void updateParts() {
      try {
         int offset = 0;

         int[] command;
         while((command = this.readCommand(offset)) != null) {
            // stride was set by the readCommand call just above, so this moves the offset to the
            // next command.
            offset += stride;
            if (command[0] == 7 || command[0] == 6) {
               int height;
               // Operands 1 and 2 are vertex indices, and their y coordinates (offset 1 in each
               // triple of shorts) give the height. The height is raised to 1 when the two are
               // equal.
               if ((height = Math.abs(this.vertices[command[1] * 3 + 1] - this.vertices[command[2] * 3 + 1])) == 0) {
                  height = 1;
               }

               // Operand 3 picks the part; its frames are built from its pixels, and the pixels
               // are then dropped.
               Sprite2 part;
               (part = this.parts[command[3]]).frames = Sprite2.splitFrames(part.pixels, part.width, part.height, height);
               this.isSprite = true;
               part.pixels = null;
            }
         }
      } catch (Exception e) {
         System.out.println("this.erro" + this.name);
         e.printStackTrace();
      }

   }

   /**
    * File format: 3 bounds shorts, vertices as short x,y,z triples, int colours, sprite parts
    * named by byte-length strings, a command byte block, and an animated flag. A read error is
    * only printed, and updateParts still runs.
    */
   public final void load(String path) {
      try {
         ByteArrayInputStream input = new ByteArrayInputStream(ResourceLoader.loadResource("/" + path));
         DataInputStream stream = new DataInputStream(input);
         this.bounds[0] = stream.readShort();
         this.bounds[1] = stream.readShort();
         this.bounds[2] = stream.readShort();
         short vertexCount = stream.readShort();
         // Each vertex takes three shorts, so 10 vertices fill 30 entries.
         this.vertices = new short[vertexCount * 3];

         for(int i = 0; i < vertexCount * 3; ++i) {
            this.vertices[i] = stream.readShort();
         }

         short colorCount = stream.readShort();
         this.palette = new int[colorCount];

         for(int i = 0; i < colorCount; ++i) {
            this.palette[i] = stream.readInt();
         }

         short partCount = stream.readShort();
         this.parts = new Sprite2[partCount];

         for(int i = 0; i < partCount; ++i) {
            short nameLength;
            byte[] nameBytes = new byte[nameLength = stream.readShort()];
            char[] nameChars = new char[nameLength];
            stream.read(nameBytes);

            for(int j = 0; j < nameLength; ++j) {
               // Each byte is widened to a char in the range 0 to 255, so names are read one byte
               // per character.
               nameChars[j] = (char)(nameBytes[j] & 255);
            }

            // Sprite2.get shares sprites by path and palette variant, so parts with the same name
            // refer to one object.
            Sprite2 part = Sprite2.get("/" + String.valueOf(nameChars));
            this.parts[i] = part;
         }

         this.commands = new byte[stream.readShort()];
         stream.read(this.commands);
         this.animated = stream.readByte() != 0;
         this.animated = false;
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.updateParts();
   }

   public final int[] readCommand(int offset) {
      if (offset >= this.commands.length) {
         return null;
      } else {
         int opcode = this.commands[offset++] & 255;
         // For example, opcode 2 has 4 operands, so stride is 5: the opcode byte plus four operand
         // bytes.
         stride = stepCounts[opcode - 1] + 1;
         frameIndices[0] = opcode;

         for(int i = 1; i < stride; ++i) {
            frameIndices[i] = this.commands[offset++] & 255;
         }

         return frameIndices;
      }
   }
}
