/*
 * Wins the first level by cheat and checks the outcome. The race ends with the car stopped and
 * rank 1, the second level and second car open, and both unlocks saved to the record. Then the
 * newly opened level, whose clock runs, is lost by letting time expire, even though the player is
 * in first place.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FinishTest {

    @Test
    public void aWinStopsTheCarOpensTheNextLevelUnlocksACarAndIsSavedWhileTimeRunningOutLoses()
            throws Exception {
        Emulator.startToMainMenu();
        Emulator.playToLevelSelect();
        Emulator.levelToRace();
        Emulator.waitFor("the car moving", () -> Emulator.player().velocity > 0, 15000);
        Emulator.cheat("17*0");
        Emulator.waitForMenu(20);
        // resultPending clears once the menu has applied the outcome, so the locks can be read
        // only after that.
        Emulator.waitFor("the result applied", () -> !GameMenu.resultPending, 2000);
        assertTrue(RaceCanvas.raceOver);
        assertTrue(Emulator.player().velocity <= 0);
        assertEquals(1, RaceCanvas.finalRank);

        GameMenu menu = Emulator.menu();
        assertEquals(0, GameMenu.levelLocks[1]);
        assertEquals(0, GameMenu.carLocks[1]);
        assertEquals(1, GameMenu.currentLevel);
        // Locking both again in memory and then reloading proves the unlocks came from the record
        // store, not just from the fields.
        GameMenu.levelLocks[1] = 1;
        GameMenu.carLocks[1] = 1;
        menu.loadSaveState();
        assertEquals("saved", 0, GameMenu.levelLocks[1]);
        assertEquals("saved", 0, GameMenu.carLocks[1]);

        Emulator.press('5');
        Emulator.waitForMenu(22);
        Emulator.press('5');
        Emulator.waitForMenu(14);
        // After the win two entries are open, the first and the one just won.
        assertEquals(2, menu.countUnlocked());

        // the time trial opened by the win is lost when its clock runs out, first place or not
        Emulator.levelToRace();
        // Waits until timedMode is on and countdown has reached zero, then cuts timeLimit to 1500.
        // The clock then expires shortly and gives loss state 21. Afterwards timeLimit reads 0 and
        // level 2 stays locked.
        Emulator.waitFor("the clock", () -> RaceCanvas.timedMode && RaceCanvas.countdown <= 0, 20000);
        RaceCanvas.timeLimit = 1500;
        Emulator.waitForMenu(21);
        Emulator.waitFor("the result applied", () -> !GameMenu.resultPending, 2000);
        assertEquals(0, RaceCanvas.timeLimit);
        assertEquals(1, RaceCanvas.finalRank);
        assertFalse(RaceCanvas.instance.playerWon);
        assertEquals(1, GameMenu.levelLocks[2]);
    }
}
