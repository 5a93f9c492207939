/*
 * Runs through the cheats typed after '#'. 1479 clears every lock and 3697 puts back the starting
 * locks, with only car 0 open. 1476 and 3694 switch the FPS overlay on and off. 1379 lets the text
 * pages go past the first, until the right soft key turns it off and returns to page 0.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {

    @Test
    public void cheatsUnlockResetToggleTheFpsOverlayAndPageTheTexts() throws Exception {
        Emulator.startToMainMenu();
        Emulator.cheat("1479");
        Emulator.press(Emulator.FIRE);
        // Opening state 12 straight after the cheat is where the cleared locks are read.
        Emulator.waitForMenu(12);
        assertArrayEquals(new int[] { 0, 0, 0, 0 }, GameMenu.carLocks);
        assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 0 }, GameMenu.levelLocks);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(14);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(3);

        Emulator.cheat("3697");
        Emulator.press(Emulator.DOWN);
        assertArrayEquals(new int[] { 0, 1, 1, 1 }, GameMenu.carLocks);

        Emulator.cheat("1476");
        assertTrue(RaceCanvas.debugOverlay);
        Emulator.cheat("3694");
        assertFalse(RaceCanvas.debugOverlay);

        // The cursor is still on the second row from the earlier DOWN, so FIRE opens state 4.
        // There, two RIGHT presses reach page 2.
        Emulator.cheat("1379");
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(4);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, Emulator.menu().catalogPage);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertFalse(RaceCanvas.textViewerCheat);
        assertEquals(0, Emulator.menu().catalogPage);
    }
}
