import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.ScoreServer;

/** Online scores through ServerConnection against the score-server stand-in: register, publish, top 10, my rank, a wrong password. */
public class OnlineScoresTest {
    private static ScoreServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 gives the server a free port, read back below for the proxy setting.
        server = new ScoreServer(0);
        // the game posts to its fixed URL; the run's proxy setting brings it here
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void publishedRecordsComeBackInTheTopTen() throws Exception {
        Phone.startToMainMenu();
        float lap = RecordsTest.winQuickRace(100);
        Phone.waitForScreen(11);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(1);

        Phone.choose(30);                 // Records, Personal, Publish
        Phone.waitForMenu(27);
        Phone.choose(31);
        Phone.waitForMenu(28);
        Phone.choose(33);
        Phone.waitForScreen(14);      // register first
        login("ace", "pw1");
        Phone.waitForScreen(9);       // my rank over all arenas
        assertEquals("ACE", ServerConnection.getUserName());
        assertEquals(1 + 1, SceneStack.top().getItemCount());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(7);

        ServerConnection.startQuery(false, -1); // Top 10 over all arenas, as Records > Network does
        Phone.waitForScreen(9);
        DataInputStream table = new DataInputStream(new ByteArrayInputStream(ServerConnection.getResultsTable()));
        // The table is read field by field in the order the server writes it: two ints, the name,
        // then the lap.
        assertEquals(1, table.readInt());
        assertEquals(1, table.readInt());
        assertEquals("ACE", table.readUTF());
        // The lap travels as whole milliseconds, truncated: a lap of 61.2345 s reads 61234.
        assertEquals((int) (lap * 1000), table.readInt());
        Phone.press(Phone.SOFT_RIGHT);

        ServerConnection.startQuery(false, 0); // Top 10 of the first arena
        Phone.waitForScreen(10);
        assertEquals(1 + 1, SceneStack.top().getItemCount());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(7);

        // The stored user name with a wrong password, so the server must refuse the next query.
        ServerConnection.setCredentials("ACE", "wrong", false);
        ServerConnection.startQuery(true, 0);  // My rank needs the login: refused
        Phone.waitForScreen(15);
        assertNotNull(SceneStack.top().findItem(7));
    }

    /**
     * Fills the name and password fields of the current screen, then confirms with the left soft
     * key.
     */
    private static void login(String name, String password) {
        ItemList screen = SceneStack.top();
        ((InputField) screen.findItem(5)).setText(name);
        ((InputField) screen.findItem(6)).setText(password);
        Phone.press(Phone.SOFT_LEFT);
    }
}
