/*
 * Splits the strings StringTable reads from /langs.utf8 into parallel arrays, entry 2i becoming
 * keys[i] and entry 2i+1 values[i], and rejects an odd count.
 */
package unnamed;

public final class LangStrings extends StringTable {
    public String[] keys;
    public String[] values;

    public LangStrings() {
        super("/langs.utf8");
        if (this.strings.length % 2 == 1) {
            throw new IllegalArgumentException("/langs.utf8 is invalid");
        }
        this.values = new String[this.strings.length / 2];
        this.keys = new String[this.strings.length / 2];
        for (int i = 0; i < this.values.length; i++) {
            this.keys[i] = this.strings[i * 2];
            this.values[i] = this.strings[i * 2 + 1];
        }
    }
}
