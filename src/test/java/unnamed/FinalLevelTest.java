/*
 * With everything unlocked, the test races the sixth level and wins it by cheat. The win result
 * (20), then states 23 and 24, each passed with 5, lead back to the main menu with gameCompleted
 * set to 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FinalLevelTest {

    @Test
    public void winningTheLastLevelShowsAllCompleteAndTheEnding() throws Exception {
        Emulator.startToMainMenu();
        Emulator.cheat("1479");
        Emulator.playToLevelSelect();
        // Five RIGHT presses take the level cursor from 0 to 5, which the currentLevel check below
        // confirms.
        for (int level = 0; level < 5; level++) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.levelToRace();
        assertEquals(5, GameMenu.currentLevel);
        Emulator.waitFor("the car moving", () -> Emulator.player().velocity > 0, 15000);
        Emulator.cheat("17*0");
        Emulator.waitForMenu(20);

        Emulator.press('5');
        Emulator.waitForMenu(23);
        Emulator.press('5');
        Emulator.waitForMenu(24);
        Emulator.press('5');
        Emulator.waitForMenu(3);
        assertEquals(1, GameMenu.gameCompleted);
    }
}
