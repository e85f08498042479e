import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Setup from the main menu: each setting changed through its menu, saved on leaving, loaded back by SaveManager. */
public class SetupTest {
    @Test
    public void settingsChangedInSetupAreSavedAndLoadedBack() {
        Phone.startToMainMenu();
        Phone.choose(3);             // Setup
        Phone.waitForMenu(2);

        Phone.choose(6);             // Vibration: Off
        Phone.waitForMenu(8);
        Phone.choose(0);
        Phone.waitForMenu(2);
        Phone.choose(5);             // Sound: Low
        Phone.waitForMenu(26);
        Phone.choose(1);
        Phone.waitForMenu(2);
        Phone.choose(25);            // Bots: 2
        Phone.waitForMenu(20);
        Phone.choose(2);
        Phone.waitForMenu(2);
        Phone.choose(19);            // Graphics: Shadows off
        Phone.waitForMenu(15);
        Phone.choose(22);
        Phone.waitForMenu(18);
        Phone.choose(0);
        Phone.waitForMenu(15);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(2);
        Phone.choose(24);            // Controls: throttle (binding 2) on key 7
        Phone.waitForScreen(1);
        // Two steps down reach binding 2, the throttle; FIRE then takes the next key, '7', for it.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press('7');
        Phone.press(Phone.SOFT_RIGHT);
        // Leaving Controls empties the screen stack.
        Phone.waitForScreen(-1);
        Phone.choose(7);             // Language: the second one
        Phone.waitForMenu(3);
        Phone.choose(1);
        Phone.waitForMenu(2);
        assertEquals("Sprache", Localizer.getString("_lang")); // the menus now read German
        Phone.press(Phone.SOFT_RIGHT); // leaving Setup saves
        Phone.waitForMenu(1);

        // what the next start finds: the defaults in memory, then the store loaded over them
        GameState2.setVibration(true);
        GameState2.setVolume(3);
        GameState2.setBotCount(0);
        GameState2.setDynamicShadows(true);
        GameState2.setLanguage(0, false);
        KeyBindings.setKey(2, 49);
        SaveManager.ensureStores();
        assertFalse(GameState2.isVibration());
        assertEquals(1, GameState2.getVolume());
        assertEquals(2, GameState2.getBotCount());
        assertFalse(GameState2.isDynamicShadows());
        assertEquals(1, GameState2.getLanguage());
        // The binding keeps the key's character code as it was pressed.
        assertEquals('7', KeyBindings.keyAt(2));
    }

}
