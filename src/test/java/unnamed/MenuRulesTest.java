package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuRulesTest {

    /**
     * All tests share one GameMenu from one emulator start. JUnit does not fix the order of tests,
     * so each test sets the static fields it reads itself.
     */
    static GameMenu menu;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        menu = Emulator.menu();
    }

    @Test
    public void theRecordRoundTripRestoresEveryField() throws Exception {
        // Every saved field gets a value other than its default and is saved. Each is then
        // overwritten with another value, so only the load can bring back what the asserts expect.
        GameMenu.firstRun = 1;
        GameMenu.carLocks = new int[] { 0, 0, 1, 1 };
        GameMenu.levelLocks = new int[] { 0, 0, 0, 1, 1, 1 };
        GameMenu.currentLevel = 2;
        GameMenu.gameCompleted = 1;
        menu.metricUnits = false;
        GameMenu.soundOn = true;
        GameMenu.languageIndex = 0;
        menu.saveState();

        GameMenu.firstRun = 0;
        GameMenu.carLocks = new int[0];
        GameMenu.levelLocks = new int[0];
        GameMenu.currentLevel = 0;
        GameMenu.gameCompleted = 0;
        menu.metricUnits = true;
        GameMenu.soundOn = false;
        GameMenu.languageIndex = -1;
        menu.loadSaveState();

        assertEquals(1, GameMenu.firstRun);
        assertArrayEquals(new int[] { 0, 0, 1, 1 }, GameMenu.carLocks);
        assertArrayEquals(new int[] { 0, 0, 0, 1, 1, 1 }, GameMenu.levelLocks);
        assertEquals(2, GameMenu.currentLevel);
        assertEquals(1, GameMenu.gameCompleted);
        assertFalse(menu.metricUnits);
        assertTrue(GameMenu.soundOn);
        assertEquals(0, GameMenu.languageIndex);
    }

    @Test
    public void aMissingRecordIsWrittenFromTheCurrentValues() throws Exception {
        // With the store deleted, readRecord returns the fallback array itself, not a copy.
        // loadSaveState must then create the record from the current fields.
        RecordStore.deleteRecordStore("FF6_Mini");
        byte[] fallback = new byte[0];
        assertSame(fallback, GameInput.readRecord("FF6_Mini", fallback));

        menu.loadSaveState();
        assertTrue(GameInput.hasRecord("FF6_Mini"));
    }

    @Test
    public void resetRestoresTheStartingProgressAndKeepsSoundAndLanguage() {
        GameMenu.carLocks = new int[] { 0, 0, 0, 0 };
        GameMenu.levelLocks = new int[] { 0, 0, 0, 0, 0, 0 };
        GameMenu.currentLevel = 5;
        GameMenu.firstRun = 1;
        GameMenu.soundOn = true;
        GameMenu.languageIndex = 0;
        menu.metricUnits = false;

        // Reset opens only the first car and the first level, sets currentLevel and firstRun to 0,
        // and switches metricUnits back on. Sound and language are kept.
        menu.resetProgress();

        assertArrayEquals(new int[] { 0, 1, 1, 1 }, GameMenu.carLocks);
        assertArrayEquals(new int[] { 0, 1, 1, 1, 1, 1 }, GameMenu.levelLocks);
        assertEquals(0, GameMenu.currentLevel);
        assertEquals(0, GameMenu.firstRun);
        assertTrue(menu.metricUnits);
        assertTrue(GameMenu.soundOn);
        assertEquals(0, GameMenu.languageIndex);
        assertEquals(1, menu.countUnlocked());
    }

    @Test
    public void aTextRegisteredWithoutWrappingIsDrawnOnOneLine() {
        BitmapFont font = menu.textRenderer;
        String text = "one two three four five six";
        // The box is 30 pixels wide, far narrower than the sentence. With wrapping, words would
        // fall onto the lines below.
        int id = BitmapFont.registerText(text, 0, 0, 30, 40, 0, 0, 0x802, 1, 1, 0, font, true, false);
        Image image = Image.createImage(30, 40);
        font.drawRegistered(image.getGraphics(), id);

        // Every pixel below the height of one line must keep the blank mutable image's white,
        // 0xFFFFFFFF.
        int lineHeight = font.measureHeight(text);
        int[] below = new int[30 * (40 - lineHeight)];
        image.getRGB(below, 0, 30, 0, lineHeight, 30, 40 - lineHeight);
        for (int pixel : below) {
            assertEquals(0xFFFFFFFF, pixel);
        }
    }

    @Test
    public void eachLanguageKeyNamesTheMenuTextFileOfItsValue() {
        // LocalizedStrings lists only English. Its value gives the file menutext_<value>.utf8,
        // which must hold at least 104 strings, with Play at index 3.
        LocalizedStrings languages = new LocalizedStrings();
        assertArrayEquals(new String[] { "English" }, languages.keys);
        ResourceStrings text = new ResourceStrings("/menutext_" + languages.values[0] + ".utf8");
        assertTrue(text.strings.length >= 104);
        assertEquals("Play", text.strings[3]);
    }
}
