/*
 * The language list seen at first start (state 28) is also the fourth row of settings (state 4).
 * Confirming it replaces the text catalog, sets languageIndex 0 and shows the setting's label in
 * the chosen language. Leaving through settings afterwards does not change what New game does.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class LanguageListTest {

    @Test
    public void theListShownAtFirstStartIsReachedFromSettingsAndLoadsTheChosenText() throws Exception {
        Emulator.startToMainMenu();
        GameMenu menu = Emulator.menu();
        Emulator.playToLevelSelect();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(3);

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(4);
        // Three DOWN presses reach the fourth settings row. FIRE there opens the list in state 28.
        for (int row = 0; row < 3; row++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(28);
        // The old catalog is kept so the test can check that confirming built a new
        // ResourceStrings, not just changed a field.
        ResourceStrings before = menu.textCatalog;
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(4);
        assertNotSame(before, menu.textCatalog);
        assertEquals("Language", menu.optionItems[3]);
        assertEquals(0, GameMenu.languageIndex);

        // the list opened from settings leaves no flag behind: New game still starts at the intro
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(3);
        Emulator.newGame();
    }
}
