/*
 * Drives the emulator from launch to the main menu and checks that the canvas is in state 2 with
 * the four main menu entries.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void keysLeadFromTheLogoThroughLanguageAndSoundToTheMainMenu() throws Exception {
        Emulator.startToMainMenu();

        assertEquals(2, RaceCanvas.state);
        assertArrayEquals(new String[] { "Play", "Settings", "Help", "Exit" }, Emulator.menu().mainMenuItems);
    }
}
