/*
 * Level select: RIGHT moves to the locked second level, where FIRE leaves the screen in state 14.
 * LEFT back to the first level and FIRE opens the car select, with stageIndex 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelSelectTest {

    @Test
    public void levelsAreBrowsedALockedOneIsRefusedAndAPlayableOneOpensTheCarSelect() throws Exception {
        Emulator.startToMainMenu();
        Emulator.playToLevelSelect();
        GameMenu menu = Emulator.menu();

        Emulator.press(Emulator.RIGHT);
        assertEquals(1, GameMenu.levelLocks[1]);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        assertEquals(14, menu.state);

        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(15);
        assertEquals(2, menu.stageIndex);
    }
}
