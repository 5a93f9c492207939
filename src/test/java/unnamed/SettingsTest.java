/*
 * Opens menu 4 from the main menu and toggles the units option, checking both the flag and its
 * label. It then opens the menu-6 confirm twice. Backing out with SOFT_RIGHT leaves the lock
 * arrays untouched, while FIRE confirms and resets them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void unitsToggleAndProgressResetsAfterItsConfirm() throws Exception {
        Emulator.startToMainMenu();
        Emulator.cheat("1479");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(4);
        GameMenu menu = Emulator.menu();

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT);
        // Two DOWN presses reach option row 2. LEFT there leaves metricUnits false, and its label
        // reads mph.
        assertFalse(menu.metricUnits);
        assertEquals("Units: mph", menu.optionItems[2]);

        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(6);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(4);
        assertArrayEquals("back keeps the progress", new int[] { 0, 0, 0, 0 }, GameMenu.carLocks);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(6);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(3);
        // After the reset, only index 0 of each lock array stays 0, and every other car and level
        // reads 1.
        assertArrayEquals(new int[] { 0, 1, 1, 1 }, GameMenu.carLocks);
        assertArrayEquals(new int[] { 0, 1, 1, 1, 1, 1 }, GameMenu.levelLocks);
    }
}
