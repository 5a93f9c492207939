/*
 * Progress and settings changed in the menus are in the record by the time the menus are left.
 * After the unlock cheat and a units change in settings, the fields are spoiled in memory, and
 * loadSaveState must bring back open locks, metricUnits false and language 0.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ProgressSavedTest {

    @Test
    public void progressAndSettingsLeftInTheMenusAreReadBackFromTheRecordStore() throws Exception {
        Emulator.startToMainMenu();
        GameMenu menu = Emulator.menu();
        Emulator.cheat("1479");
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(4);
        // Two DOWN presses reach the third settings row, and RIGHT turns metricUnits off there,
        // which the load later confirms.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(3);

        GameMenu.carLocks = new int[] { 0, 1, 1, 1 };
        GameMenu.levelLocks = new int[] { 0, 1, 1, 1, 1, 1 };
        GameMenu.languageIndex = -1;
        menu.metricUnits = true;
        menu.loadSaveState();

        assertArrayEquals(new int[] { 0, 0, 0, 0 }, GameMenu.carLocks);
        assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 0 }, GameMenu.levelLocks);
        assertFalse(menu.metricUnits);
        assertEquals(0, GameMenu.languageIndex);
    }
}
