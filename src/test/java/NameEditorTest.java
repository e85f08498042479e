import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The player-name editor in Setup: multi-tap letters from the keypad; an empty name cannot be confirmed. */
public class NameEditorTest {
    @Test
    public void aNameTypedWithTheKeypadBecomesThePlayerName() {
        Phone.startToMainMenu();
        Phone.choose(3);
        Phone.waitForMenu(2);
        Phone.choose(23);
        Phone.waitForScreen(0);
        InputField field = (InputField) SceneStack.top().findItem(0);
        assertEquals(GameState2.getPlayerName(), field.getText());
        // Eight deletions must empty the field, so the starting name has at most eight characters.
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.FIRE);   // deletes backwards
        }
        assertEquals("", field.getText());
        Phone.press(Phone.SOFT_LEFT);  // an empty name is not taken
        // Tag 0 is the editor screen, still open after the refused confirmation.
        assertEquals(0, SceneStack.top().getTag());

        Phone.press('5');
        Phone.press('5');              // K
        Phone.press('2');              // A: another key commits the K
        Phone.press('9');
        Phone.press('9');
        Phone.press('9');              // Y
        Phone.pause(1500);             // a pause commits the Y
        assertEquals("KAY", field.getText());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(-1);
        assertEquals("KAY", GameState2.getPlayerName());
    }
}
