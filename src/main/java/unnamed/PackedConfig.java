/*
 * Decodes a packed binary settings blob, given as bytes or read through ResourceLoader, into a
 * Hashtable keyed by lowercased dotted names, then releases the bytes. The constructor runs load
 * once: it skips an 11-byte header, reads a table of key-part strings, then reads records to the
 * end of the data. Each record holds a list of part indexes joined with dots, a type tag and its
 * payload. The public getters look keys up case-insensitively and convert between stored forms,
 * treating longs as fixed point with 20 fraction bits (1048576 is 1.0); missing numbers come back
 * as -911, missing strings and arrays as null.
 */
package unnamed;

import java.util.Hashtable;

public final class PackedConfig {
    /**
     * Lowercased key to Integer, Long, String, byte[], short[] or long[], filled by load.
     */
    private Hashtable cache;
    /**
     * Packed input; read only by load and dropped at its end.
     */
    private byte[] data;
    /**
     * Read offset into data; every read helper advances it.
     */
    private int pos = 0;

    public PackedConfig(byte[] data) {
        this.data = data;
        // Initial capacity estimated as one entry per 150 bytes of input.
        this.cache = new Hashtable(data.length / 150);
        load();
    }

    public PackedConfig(String name) {
        this.data = ResourceLoader.loadResource(name);
        this.cache = new Hashtable(this.data.length / 150);
        load();
    }

    private PackedConfig() {
    }

    private void load() {
        // header: 7 + 4 bytes not used here
        skip(7);
        skip(4);
        // All multi-byte numbers in the blob are big-endian, as the read helpers assemble them.
        int keyCount = readInt();
        String[] keys = new String[keyCount];
        // 1: key parts indexed by one byte, 2: by two bytes
        byte encoding = readByte();
        for (int i = 0; i < keys.length; i++) {
            // Each key part is a length byte and that many bytes; the length byte is signed, so a
            // part must be at most 127 bytes.
            keys[i] = readString(readByte());
        }
        
        Object value = null;
        // A record cut short throws ArrayIndexOutOfBoundsException out of the constructor.
        while (this.pos < this.data.length) {
            // Number of dotted parts; e.g. 2 with indexes 4 and 0 builds keys[4], a dot, then
            // keys[0]. The count is signed, so a value above 127 reads as negative and builds an
            // empty key.
            byte keyLen = readByte();
            StringBuffer keyBuf = new StringBuffer();

            // With any other encoding value no index bytes are read and the key stays empty.
            switch (encoding) {
                case 1:
                    for (int i = 0; i < keyLen; i++) {
                        keyBuf.append(keys[readUnsignedByte()]);
                        if (i < keyLen - 1) keyBuf.append('.');
                    }
                    break;
                case 2:
                    for (int i = 0; i < keyLen; i++) {
                        keyBuf.append(keys[readUnsignedShort()]);
                        if (i < keyLen - 1) keyBuf.append('.');
                    }
                    break;
            }
            // Keys are lowercased here and in getValue, so lookups ignore case; a repeated key
            // replaces the earlier value.
            String key = keyBuf.toString().toLowerCase();
            // Type tag: 1, 2 and 3 give an Integer from a signed byte, short or int; 6 a string
            // with a two-byte length; 7, 8 and 13 arrays with a two-byte count; 11 a key-part
            // string by index; 12 a Long.
            switch (readByte()) {
                case 1:
                    value = new Integer(readByte());
                    break;
                case 2:
                    value = new Integer(readShort());
                    break;
                case 3:
                    value = new Integer(readInt());
                    break;
                case 6:
                    value = readString(readUnsignedShort());
                    break;
                case 7:
                    byte[] bytes = new byte[readUnsignedShort()];
                    for (int i = 0; i < bytes.length; i++) {
                        bytes[i] = readByte();
                    }
                    value = bytes;
                    break;
                case 8:
                    short[] shorts = new short[readUnsignedShort()];
                    for (int i = 0; i < shorts.length; i++) {
                        shorts[i] = readShort();
                    }
                    value = shorts;
                    break;
                case 11:
                    // The index has the same width as the key-part indexes above.
                    if (encoding == 1) {
                        value = new String(keys[readUnsignedByte()]);
                    } else {
                        value = new String(keys[readUnsignedShort()]);
                    }
                    break;
                case 12:
                    value = new Long(readLong());
                    break;
                case 13:
                    long[] longs = new long[readUnsignedShort()];
                    for (int i = 0; i < longs.length; i++) {
                        longs[i] = readLong();
                    }
                    value = longs;
                    break;
                // An unknown tag reads no payload and stores the previous record's value again,
                // since value is not reset per record; on the first record it is still null, which
                // Hashtable.put rejects with a NullPointerException.
                default:
                    break;
            }
            this.cache.put(key, value);
        }
        // No getter reads data, so only the decoded table stays reachable.
        this.data = null;
    }

    private int getInt(String key, int def) {
        Object v;
        if ((v = getValue(key)) != null) {
            if (v instanceof Integer) {
                return ((Integer) v).intValue();
            }
            // long values are stored scaled by 2^20
            if (v instanceof Long) {
                // Division truncates toward zero: 3145728 gives 3 and -1572864 (-1.5) gives -1.
                return (int) (((Long) v).longValue() / 1048576L);
            }
            // Strings and other values go through their text form and NumberParser.parseIntOr with
            // def.
            return NumberParser.parseIntOr(v.toString(), def);
        }
        return def;
    }

    private long getLong(String key, long def) {
        Object v;
        if ((v = getValue(key)) != null) {
            if (v instanceof Long) {
                return ((Long) v).longValue();
            }
            try {
                // Non-Long values are parsed from their text and scaled up, so an Integer 3
                // becomes 3145728; text that is not a whole number returns def.
                return Long.parseLong(v.toString()) * 1048576L;
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public final int getInt(String key) {
        // -911 marks a missing key, so a stored -911 looks the same to callers.
        return getInt(key, -911);
    }

    public final long getLong(String key) {
        return getLong(key, -911L);
    }

    private String getString(String key, String def) {
        String s;
        if ((s = getText(key)) == null) {
            return def;
        }
        // A leading quote needs a closing one. Only the text between the quotes is returned, e.g.
        // "ok" x gives ok.
        if (s.length() > 0 && s.charAt(0) == '"') {
            return s.substring(1, s.indexOf("\"", 1));
        }
        return s;
    }

    public final String getString(String key) {
        return getString(key, null);
    }

    private String getText(String key) {
        Object v;
        if ((v = getValue(key)) == null) {
            return null;
        }
        // Any stored value becomes its text, so an Integer 5 gives 5 as a string.
        return v.toString();
    }

    public final int[] getIntArray(String key) {
        Object v = getValue(key);
        int[] ints = null;
        if (v instanceof int[]) {
            // The stored array itself is returned, not a copy, so changes to it reach the table.
            return (int[]) v;
        }
        // Byte and short arrays are widened keeping their sign, e.g. byte -3 stays -3; a missing
        // key or any other type gives null.
        if (v instanceof short[]) {
            short[] shorts;
            ints = new int[(shorts = (short[]) v).length];
            for (int i = 0; i < shorts.length; i++) {
                ints[i] = shorts[i];
            }
        } else if (v instanceof byte[]) {
            byte[] bytes;
            ints = new int[(bytes = (byte[]) v).length];
            for (int i = 0; i < bytes.length; i++) {
                ints[i] = bytes[i];
            }
        }
        return ints;
    }

    public final long[] getLongArray(String key) {
        Object v;
        if ((v = getValue(key)) != null) {
            long[] longs = null;
            if (v instanceof long[]) {
                // The stored array itself is returned, not a copy.
                return (long[]) v;
            }
            if (v instanceof short[]) {
                short[] shorts;
                longs = new long[(shorts = (short[]) v).length];
                for (int i = 0; i < shorts.length; i++) {
                    // Whole numbers are scaled to 20-bit fixed point, e.g. short 2 becomes
                    // 2097152; the long factor keeps large ints from overflowing.
                    longs[i] = shorts[i] * 1048576L;
                }
            } else if (v instanceof byte[]) {
                byte[] bytes;
                longs = new long[(bytes = (byte[]) v).length];
                for (int i = 0; i < bytes.length; i++) {
                    longs[i] = bytes[i] * 1048576L;
                }
            } else if (v instanceof int[]) {
                int[] ints;
                longs = new long[(ints = (int[]) v).length];
                for (int i = 0; i < ints.length; i++) {
                    longs[i] = ints[i] * 1048576L;
                }
            }
            return longs;
        }
        return null;
    }

    private Object getValue(String key) {
        return this.cache.get(key.toLowerCase());
    }

    private short readShort() {
        // Big-endian signed: bytes 0xFF 0xFE give -2.
        return (short) (((this.data[this.pos++] & 0xFF) << 8) + (this.data[this.pos++] & 0xFF));
    }

    private int readUnsignedShort() {
        // The same bytes read unsigned give 65534, so counts and indexes reach up to 65535.
        return (this.data[this.pos++] & 0xFF) << 8 | this.data[this.pos++] & 0xFF;
    }

    private short readUnsignedByte() {
        // Returns 0 to 255, used as a key-part index.
        return (short) (this.data[this.pos++] & 0xFF);
    }

    private byte readByte() {
        return this.data[this.pos++];
    }

    private int readInt() {
        // Big-endian; the byte positions do not overlap, so the sums act like OR, and a top byte
        // of 0x80 or more yields a negative int.
        return ((this.data[this.pos++] & 0xFF) << 24) + ((this.data[this.pos++] & 0xFF) << 16) + ((this.data[this.pos++] & 0xFF) << 8) + (this.data[this.pos++] & 0xFF);
    }

    private long readLong() {
        return ((this.data[this.pos++] & 0xFFL) << 56) + ((this.data[this.pos++] & 0xFFL) << 48) + ((this.data[this.pos++] & 0xFFL) << 40) + ((this.data[this.pos++] & 0xFFL) << 32) + ((this.data[this.pos++] & 0xFFL) << 24) + ((this.data[this.pos++] & 0xFFL) << 16) + ((this.data[this.pos++] & 0xFFL) << 8) + (this.data[this.pos++] & 0xFFL);
    }

    private void skip(int count) {
        // No bounds check; a skip past the end only fails at the next read.
        this.pos += count;
    }

    private String readString(int length) {
        // Decodes with the platform default charset, then moves past the bytes.
        String s = new String(this.data, this.pos, length);
        this.pos += length;
        return s;
    }
}
