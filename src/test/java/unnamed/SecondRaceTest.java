/*
 * Runs three races in a row in the emulator to check that a second and a third race load and run
 * after the first. raceUntilLost ends each of the first two races: it waits for the car to move,
 * enters a cheat string, and leaves the menu-21 result screen with key '5'.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SecondRaceTest {

    static void raceUntilLost() throws Exception {
        Emulator.waitFor("the car moving", () -> Emulator.player().velocity > 0, 15000);
        Emulator.cheat("390*");
        Emulator.waitForMenu(21);
        Emulator.press('5');
        Emulator.waitForMenu(14);
    }

    @Test
    public void aSecondAndAThirdRaceLoadAndRunAfterTheFirst() throws Exception {
        Emulator.startToMainMenu();
        Emulator.cheat("1479");
        Emulator.playToLevelSelect();
        Emulator.levelToRace();
        raceUntilLost();

        Emulator.press(Emulator.RIGHT);
        Emulator.levelToRace();
        assertEquals(0, GameMenu.raceMode);
        raceUntilLost();

        Emulator.press(Emulator.LEFT);
        Emulator.levelToRace();
        Emulator.waitFor("the car moving", () -> Emulator.player().velocity > 0, 15000);
        long progress = Emulator.player().progress;
        // Progress is fixed point with 16 fraction bits, so 500L << 16 is 500 whole units past the
        // captured value.
        Emulator.waitFor("the car going on", () -> Emulator.player().progress > progress + (500L << 16), 15000);
    }
}
