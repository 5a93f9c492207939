/*
 * Pairs each sound resource file name with its MIME type by array index.
 */
package unnamed;

public interface AudioAssets {
    public static final String[] soundFiles = new String[] {"background.mid", "confirm.mid"};
    public static final String[] soundMimeTypes = new String[] {"audio/midi", "audio/midi"};
}
