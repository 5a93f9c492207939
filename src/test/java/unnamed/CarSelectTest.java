/*
 * Starts at the main menu, clears every lock with the 1479 cheat, goes to the car select, moves
 * the cursor with RIGHT and LEFT, confirms, and checks which car the race being loaded uses.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CarSelectTest {

    @Test
    public void unlockedCarsAreBrowsedAndConfirmLoadsTheRaceWithTheChosenCar() throws Exception {
        Emulator.startToMainMenu();
        Emulator.cheat("1479");
        Emulator.playToLevelSelect();
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(15);

        for (int car = 0; car < 5; car++) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        // State 5 is the loading screen. The browsed car's id 3 is in slot 0 of carIds, and there
        // is one slot for each of the race's three cars.
        Emulator.waitFor("the loading screen", () -> RaceCanvas.state == 5, 15000);
        assertArrayEquals(new int[] { 3, 0, 0 }, RaceCanvas.carIds);
        assertEquals(3, RaceCanvas.instance.cars.length);
    }
}
