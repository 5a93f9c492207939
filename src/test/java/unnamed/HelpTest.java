/*
 * Help is the third row of the main menu and opens state 7. Its first two rows open topic states 8
 * and 9, and the right soft key returns from each. The third row opens About, state 10, whose
 * first registered text begins with the name, version and vendor.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

    /**
     * Counts topic rows down from the top row and expects state 8 plus the topic, then returns to
     * the list with the right soft key.
     */
    static void open(int topic) throws Exception {
        for (int row = 0; row < topic; row++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(8 + topic);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(7);
    }

    @Test
    public void helpShowsItsTwoTopicsAndAboutWithTheJadProperties() throws Exception {
        Emulator.startToMainMenu();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(7);
        open(0);
        open(1);

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(10);
        // The test polls, because the About text may show up in BitmapFont.texts only after the
        // state has changed.
        Emulator.waitFor("the About text", () -> BitmapFont.texts.size() > 0, 2000);
        assertTrue(((String) BitmapFont.texts.elementAt(0)).startsWith("Race~v1.0~Unnamed~"));
    }
}
