
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Test helper: the URLs the MIDlet hands to the platform (MicroEmulator reports each as a message). */
final class Links {
    /**
     * Shared by the emulator's message thread and the test thread, so every access locks it.
     */
    static final List<String> requested = new ArrayList<String>();

    static void listen() {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                synchronized (requested) {
                    // Title and text are joined by a space; expect matches only the end, where the
                    // URL sits.
                    requested.add(title + " " + text);
                }
            }
        });
    }

    /** Waits for a request of the URL, then for the MIDlet to end as the game does after a link. */
    static void expect(final String url) {
        Phone.waitFor(url, new Phone.Condition() {
            public boolean holds() {
                synchronized (requested) {
                    for (String message : requested) {
                        // Any message ending with the URL counts, whatever title comes before it.
                        if (message.endsWith(url)) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        });
        Phone.waitForMidletEnd();
    }
}
