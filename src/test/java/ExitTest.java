import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Back on the main menu asks before leaving: No stays, Yes ends the MIDlet. */
public class ExitTest {
    @Test
    public void backFromTheMainMenuAsksThenEndsTheMidlet() {
        Phone.startToMainMenu();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(4);
        Phone.choose(0);             // No
        Phone.waitForMenu(1);
        // After No the running MIDlet is still the Application.
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Application);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(4);
        Phone.choose(1);             // Yes
        // Yes must end the MIDlet; this waits until it has.
        Phone.waitForMidletEnd();
    }
}
