/*
 * The right soft key on the main menu opens the exit confirm, state 19. Its own right soft key
 * backs out to the main menu without setting exitRequested. The fourth row asks again, and FIRE in
 * the confirm ends the game thread, which leaves RaceCanvas.instance.thread null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        Emulator.startToMainMenu();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(19);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(3);
        assertEquals(false, RaceCanvas.exitRequested);

        for (int row = 0; row < 3; row++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(19);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the game thread to end", () -> RaceCanvas.instance.thread == null, 3000);
    }
}
