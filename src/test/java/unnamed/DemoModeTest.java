/*
 * With the demo flag in the JAD, FIRE after the splashes loads a race directly, with stageIndex 2.
 * A won race opens the second level in memory. Reading the record back shows that neither that
 * unlock nor the chosen language was saved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DemoModeTest {

    @Test
    public void theDemoRacesTheFirstLevelAfterTheSplashAndReturnsToTheMenuSavingNothing() throws Exception {
        Emulator.start("UNITYDEMOMODE: Y");
        Emulator.waitForMenu(28);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(27);
        Emulator.press(Emulator.FIRE);
        Emulator.skipSplashes();
        Emulator.waitFor("the loading screen", () -> RaceCanvas.state == 5, 15000);
        assertEquals(2, Emulator.menu().stageIndex);
        Emulator.press('5');
        Emulator.waitFor("the car moving", () -> RaceCanvas.state == 3 && Emulator.player().velocity > 0, 15000);
        // 17*0 ends the race. FinishTest shows it as a first-place win, which leads to result
        // state 20.
        Emulator.cheat("17*0");
        Emulator.waitForMenu(20);
        Emulator.waitFor("the result applied", () -> !GameMenu.resultPending, 2000);
        assertEquals(0, GameMenu.levelLocks[1]);

        // From the demo's result, 5 goes back to the main menu, state 3.
        Emulator.press('5');
        Emulator.waitForMenu(3);
        Emulator.menu().loadSaveState();
        assertEquals("not saved", 1, GameMenu.levelLocks[1]);
        assertEquals("not saved", -1, GameMenu.languageIndex);
    }
}
