/*
 * Starts BlueCove's emulator server on a free port in a daemon thread, points this JVM at it
 * through system properties and launches BtJoiner in a child JVM with the same three settings and
 * classpath. A reader thread keeps the child's latest line starting with "JOINER" in a volatile
 * field. The main thread polls that field with Phone.waitFor to keep the two sides in step: the
 * joiner must be waiting before the host searches, and must report a race state before the host's
 * mode and input are checked. The child process is destroyed in the finally block whether the test
 * passes or fails.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * Bluetooth multiplayer over BlueCove's emulated radio: this JVM hosts through the game's menus, a second
 * JVM (BtJoiner) joins; the race runs with the host's state reaching the joiner and its input coming back.
 */
public class BluetoothTest {
    /**
     * Written by the output reader thread and polled by the test thread, hence volatile; only the
     * latest JOINER line is kept, so each new one replaces the one before.
     */
    private static volatile String joinerSaw = "";

    @Test
    public void aHostAndAJoinerRaceTogether() throws Exception {
        // Binding port 0 lets the system pick a free port, which is released at once so the
        // emulator server can bind it.
        ServerSocket probe = new ServerSocket(0);
        final int port = probe.getLocalPort();
        probe.close();
        Thread radio = new Thread() {
            public void run() {
                try {
                    com.intel.bluetooth.emu.EmuServer.main(new String[] {"--port", Integer.toString(port)});
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        // A daemon thread, so the emulator server does not keep the JVM alive after the test.
        radio.setDaemon(true);
        radio.start();
        String[] stack = {"-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost", "-Dbluecove.emu.rmiRegistryPort=" + port};
        for (String setting : stack) {
            // substring(2) drops the "-D" and the split gives key and value, e.g.
            // "-Dbluecove.stack=emulator" becomes bluecove.stack = emulator.
            String[] kv = setting.substring(2).split("=");
            System.setProperty(kv[0], kv[1]);
        }
        Phone.pause(2500); // the radio's server starts

        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                stack[0], stack[1], stack[2], "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "BtJoiner");
        // Merging stderr into stdout lets the single reader thread drain both streams.
        builder.redirectErrorStream(true);
        final Process joiner = builder.start();
        new Thread() {
            public void run() {
                try {
                    BufferedReader out = new BufferedReader(new InputStreamReader(joiner.getInputStream()));
                    // The loop ends when the child's output closes, e.g. after destroy.
                    for (String line; (line = out.readLine()) != null;) {
                        if (line.startsWith("JOINER")) {
                            joinerSaw = line;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
        try {
            Phone.startToMainMenu();
            Phone.waitFor("the joiner waiting", 60000, new Phone.Condition() {
                public boolean holds() {
                    return joinerSaw.startsWith("JOINER WAITING");
                }
            });
            Phone.choose(2);
            Phone.waitForMenu(12);
            Phone.choose(15);
            Phone.waitForMenu(13);
            Phone.choose(16);        // Host: arena, car, Start, then the search
            RaceTest.firstArenaAndCarThenStart();
            Phone.waitFor("the joiner found", 60000, new Phone.Condition() {
                public boolean holds() {
                    ItemList top = SceneStack.top();
                    // The join is taken as found once the top screen with tag 3 has item 1, a
                    // ListMenu, holding at least one entry.
                    return top != null && top.getTag() == 3 && top.findItem(1) != null && ((ListMenu) top.findItem(1)).size() > 0;
                }
            });
            Phone.press(Phone.SOFT_LEFT); // Connect
            Phone.waitFor("the joiner's state message", 60000, new Phone.Condition() {
                public boolean holds() {
                    return joinerSaw.startsWith("JOINER STATE");
                }
            });
            assertEquals(1, SceneManager.getMode()); // the host runs the world
            Phone.waitFor("the joiner's throttle on the host", 30000, new Phone.Condition() {
                public boolean holds() {
                    // Bit 4 is the throttle bit of the Controller input mask; the joiner presses
                    // its throttle key only after reporting the host's state, so this bit in peer
                    // slot 0 shows its input came back.
                    return (new SlotValue(0).evaluate(null, 0) & 4) != 0;
                }
            });
        } finally {
            joiner.destroy();
        }
    }
}
