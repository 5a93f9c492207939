/*
 * Finds resource bytes by path and builds images from them, optionally with a palette swapped in
 * from a .table resource. A path is first tried as a plain classpath resource and otherwise looked
 * up inside numbered package files listed in a name map. loadResource drives the lookup: it
 * lowercases the path, tries readResourceBytes, then loads the map once, binary-searches it for
 * the file name and reads that entry with readPackageEntry. The class also stores and reads
 * single-record strings in named record stores.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceLoader {
   /**
    * Sorted, lowercased entry names from the map, kept in step with packageIds; null until
    * loadPackageMap runs.
    */
   private static String[] names;
   private static int[] packageIds;

   public static final void loadPackageMap() {
      if (names == null) {
         DataInputStream stream = null;

         try {
            int count;
            // Map layout: an int count, then for each entry a UTF name and one unsigned byte
            // giving its package number.
            names = new String[count = (stream = new DataInputStream("/package_file_map.map".getClass().getResourceAsStream("/package_file_map.map"))).readInt()];
            packageIds = new int[count];

            for(int i = 0; i < count; ++i) {
               names[i] = stream.readUTF().toLowerCase();
               packageIds[i] = stream.readByte() & 255;
            }

            // sort by name so findPackageIndex can binary search
            for(int i = 0; i < count; ++i) {
               for(int j = i + 1; j < count; ++j) {
                  if (names[i].compareTo(names[j]) > 0) {
                     String name = names[i];
                     names[i] = names[j];
                     names[j] = name;
                     int packageId = packageIds[i];
                     packageIds[i] = packageIds[j];
                     packageIds[j] = packageId;
                  }
               }
            }

            stream.close();
         } catch (Exception e) {
            e.printStackTrace();
            // Empty arrays keep names non-null, so the map is not read again and later lookups
            // return -1.
            names = new String[0];
            packageIds = new int[0];
         }
      }

   }

   public static final int findPackageIndex(String name) {
      if (names == null) {
         return -1;
      } else {
         int low = 0;
         int high = names.length - 1;

         while(low <= high) {
            int mid = (low + high) / 2;
            int cmp;
            // The comparison is case-sensitive; the map names are lowercased, and loadResource
            // lowercases the name it searches for.
            if ((cmp = name.compareTo(names[mid])) < 0) {
               high = mid - 1;
               continue;
            }

            if (cmp <= 0) {
               // Returns the package number stored with the name, not the name's position in the
               // array.
               return packageIds[mid];
            }

            low = mid + 1;
         }

         return -1;
      }
   }

   public static final byte[] readPackageEntry(String packagePath, String entryName) {
      byte[] data = null;
      DataInputStream stream = null;

      byte[] result;
      try {
         stream = new DataInputStream(packagePath.getClass().getResourceAsStream(packagePath));
         // Package layout: a short entry count, an int that is skipped, a table of UTF name and
         // int length pairs, then the entry data in table order.
         short entryCount = stream.readShort();
         stream.readInt();
         int offset = 0;
         int size = 0;
         int found = 0;

         for(int i = 0; i < entryCount; ++i) {
            String name = stream.readUTF().toLowerCase();
            int length = stream.readInt();
            if (found == 0) {
               // Only the first entry with a matching name is used. entryName must already be
               // lowercase, because the table names are lowercased.
               if (name.equals(entryName)) {
                  size = length;
                  found = 1;
               } else {
                  // offset sums the lengths of the entries before the match. With entries of 10,
                  // 20 and 5 bytes, the third starts 30 bytes after the table and has size 5.
                  offset += length;
               }
            }
         }

         // If no entry matched, data stays null, and so does the result.
         if (found != 0) {
            data = new byte[size];
            // The whole table has been read at this point, so skipping offset bytes lands on the
            // entry's data.
            stream.skipBytes(offset);
            stream.readFully(data);
         }

         stream.close();
         result = data;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      } finally {
         try {
            if (stream != null) {
               stream.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }

      }

      return result;
   }

   public static final byte[] loadResource(String path) {
      byte[] data;
      if ((data = readResourceBytes(path = path.toLowerCase())) != null) {
         return data;
      } else {
         loadPackageMap();
         String fileName = path;
         int index;
         // 47 is '/', so "/data/car.png" is looked up as "car.png".
         if ((index = path.lastIndexOf(47)) >= 0) {
            fileName = fileName.substring(index + 1);
         }

         if ((index = findPackageIndex(fileName)) >= 0) {
            // Package number 3, for example, is read from "/package.pkg3".
            byte[] entry = readPackageEntry("/package.pkg" + index, fileName);
            return entry;
         } else {
            return readResourceBytes(path);
         }
      }
   }

   public static final byte[] readResourceBytes(String path) {
      byte[] result;
      DataInputStream stream = null;
      ByteArrayOutputStream buffer = null;

      try {
         stream = new DataInputStream((path = path.toLowerCase()).getClass().getResourceAsStream(path));
         buffer = new ByteArrayOutputStream();

         int value;
         // Copies one byte at a time until the end of the stream; a missing resource ends in an
         // exception, and null is returned.
         while((value = stream.read()) != -1) {
            buffer.write(value);
         }

         byte[] bytes = buffer.toByteArray();
         buffer.close();
         result = bytes;
      } catch (Exception e) {
         return null;
      } finally {
         try {
            if (stream != null) {
               stream.close();
            }

            if (buffer != null) {
               buffer.close();
            }
         } catch (Exception e) {
         }

      }

      return result;
   }

   public static final boolean saveString(String storeName, String value) {
      // In demo mode nothing is written and false is returned.
      return GameScreen2.demoMode ? false : writeRecordStore(storeName, value.getBytes());
   }

   public static final boolean writeRecordStore(String storeName, byte[] data) {
      try {
         // Deleting first means the new store holds only this record, which becomes record 1, the
         // record readRecordStore reads.
         RecordStore.deleteRecordStore(storeName);
      } catch (Exception e) {
         e.getMessage();
      }

      RecordStore store = null;

      boolean written;
      try {
         (store = RecordStore.openRecordStore(storeName, true)).addRecord(data, 0, data.length);
         store.closeRecordStore();
      } catch (Exception e) {
         e.getMessage();
         return false;
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }

      written = true;
      return written;
   }

   public static final String readStringOrDefault(String storeName, String defaultValue) {
      byte[] data;
      String result;
      if ((data = readRecordStore(storeName, (byte[])null)) != null) {
         // The bytes are decoded with the platform default encoding, the same encoding saveString
         // uses when writing.
         result = new String(data);
      } else {
         result = defaultValue;
      }

      return result;
   }

   public static final byte[] readRecordStore(String storeName, byte[] defaultValue) {
      RecordStore store = null;

      try {
         // Opens the store without creating it, so a missing store throws and the default is
         // returned.
         return (store = RecordStore.openRecordStore(storeName, false)).getRecord(1);
      } catch (Exception e) {
         e.getMessage();
         return defaultValue;
      } finally {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            e.getMessage();
         }
      }
   }

   public static final Image loadImage(String name) {
      return loadImageVariant(name, -1);
   }

   public static final Image loadImageVariant(String name, int variant) {
      String fileName;
      String baseName = fileName = name.toLowerCase();
      int pngIndex;
      // "Car" becomes "car.png" with table "car.table"; "car.png" keeps its name and gives the
      // same table.
      if ((pngIndex = fileName.indexOf(".png")) < 0) {
         fileName = fileName + ".png";
      } else {
         baseName = baseName.substring(0, pngIndex);
      }

      String tableName = baseName + ".table";
      byte[] png = loadResource("/" + fileName);
      // -1 means no palette swap; any other value selects a palette from the table.
      if (variant == -1) {
         try {
            return Image.createImage(png, 0, png.length);
         } catch (Exception e) {
            return null;
         }
      }

      try {
         return composeFrame(png, loadResource("/" + tableName), variant);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Overwrites the PNG's PLTE chunk data with palette number {@code variant} from the table.
    */
   public static final Image composeFrame(byte[] png, byte[] table, int variant) throws Exception {
      // table[0] is the number of palettes, stored back to back after it. With 2 palettes in a
      // 97-byte table, each palette is 48 bytes and palette 1 starts at table[49].
      int paletteSize = (table.length - 1) / table[0];
      int paletteStart = -1;

      int i;
      for(i = 0; i < png.length; ++i) {
         if (png[i] == 80 && png[i + 1] == 76 && png[i + 2] == 84 && png[i + 3] == 69) {
            // The palette data begins right after the four chunk-type bytes.
            paletteStart = i + 4;
            break;
         }
      }

      for(i = 0; i < paletteSize; ++i) {
         png[paletteStart + i] = table[i + 1 + paletteSize * variant];
      }
      ImageLoader.updateChunkCrc(png, paletteStart);

      return Image.createImage(png, 0, png.length);
   }
}
