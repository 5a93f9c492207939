/*
 * Reads /langs.utf8 through ResourceStrings and splits its strings into alternating key and value
 * pairs, rejecting a file with an odd count.
 */
package unnamed;

public final class LocalizedStrings extends ResourceStrings {
	
	/**
	 * The localized values.
	 */
	public String[] values;
	
	/**
	 * The key for each value.
	 */
	public String[] keys;

	public LocalizedStrings() {
		super("/langs.utf8");
		if (this.strings.length % 2 == 1) {
			throw new IllegalArgumentException("/langs.utf8 is invalid");
		}
		this.values = new String[this.strings.length / 2];
		this.keys = new String[this.strings.length / 2];
		// Entry 2i is the key and entry 2i+1 is its value.
		for (int i = 0; i < this.values.length; i++) {
			keys[i] = this.strings[i * 2];
			values[i] = this.strings[(i * 2) + 1];
		}
	}
}
