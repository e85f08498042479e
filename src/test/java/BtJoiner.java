import org.microemu.MIDletBridge;

/**
 * Test helper run in its own JVM by BluetoothTest: the joining player. It starts the game, joins over
 * the emulated radio, picks its car when invited, holds the throttle in the race and reports on its
 * standard output once a state message from the host has moved its race clock.
 */
public final class BtJoiner {
    public static void main(String[] args) {
        Phone.startToMainMenu();
        Phone.choose(2);
        Phone.waitForMenu(12);
        Phone.choose(15);            // Bluetooth
        Phone.waitForMenu(13);
        Phone.choose(17);            // Join
        // BluetoothTest waits for this exact line before it starts hosting.
        System.out.println("JOINER WAITING");
        Phone.waitFor("the invitation", 120000, new Phone.Condition() {
            public boolean holds() {
                ItemGroup top = ActionTimeline.peekLast();
                return top != null && top.getId() == 6;
            }
        });
        Phone.press(Phone.FIRE);     // the car
        Phone.waitForMenu(9);
        Phone.choose(11);            // Start: the car goes to the host
        Phone.waitFor("the host's state", 120000, new Phone.Condition() {
            public boolean holds() {
                // The clock moves past zero only once a state message from the host has been
                // applied.
                return SceneManager.getMode() == 2 && SceneManager.getElapsedMs() > 0;
            }
        });
        // Only a press is sent, with no release, so the throttle stays held.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('1'); // throttle held
        System.out.println("JOINER STATE " + SceneManager.getElapsedMs());
        // Keeps the process and the held throttle alive until BluetoothTest destroys it.
        Phone.pause(600000);
    }
}
