/*
 * Builds score-server replies out of serialized TypedMessage records and checks how
 * ValueReader.readValue and ServerConnection.exchange read them. The first test reads a
 * three-record error reply in order, then rejects an int record of the wrong length and one cut
 * inside its payload, and reads back a negative long. The second serves the static reply bytes
 * from a loopback HttpServer that the game reaches through the JVM's HTTP proxy properties, so
 * each exchange call reads whatever reply holds at that moment.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

/** The score server's reply as ValueReader and ServerConnection.exchange read it: an error reply, records cut short, a negative long. */
public class ReplyParserTest {
    /**
     * Shared between the test thread, which sets it before each exchange, and the HttpServer's
     * handler thread, which sends it as the whole response body.
     */
    private static byte[] reply;

    /**
     * A reply is just its records' bytes back to back, so writing the messages in order gives a
     * multi-record reply.
     */
    static byte[] records(TypedMessage... messages) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (TypedMessage m : messages) {
            byte[] b = m.serialize();
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    static final byte[] ERROR = records(new TypedMessage(4, 4, 4, new Integer(401)), new TypedMessage(5, 4, 4, new Integer(413)),
            new TypedMessage(6, 6, 5, "wrong"));

    @Test
    public void anErrorReplyReadsAsItsRecords() {
        InputStream in = new ByteArrayInputStream(ERROR);
        assertEquals(new Integer(401), ValueReader.readValue(in).value);
        assertEquals(new Integer(413), ValueReader.readValue(in).value);
        TypedMessage text = ValueReader.readValue(in);
        assertEquals(6, text.type);
        assertEquals("wrong", text.value);
        // Once the three records are read the stream is empty, and readValue gives null rather
        // than a record.
        assertNull(ValueReader.readValue(in));
        // an int record must be four bytes long
        assertNull(ValueReader.readValue(new ByteArrayInputStream(new byte[] {4, 0, 4, 2, 0, 0, 0, 1, 0})));
        // a record cut inside its payload is no record
        assertNull(ValueReader.readValue(new ByteArrayInputStream(new byte[] {4, 0, 4, 4, 0, 0, 0, 1})));
        // a negative long reads back as written
        assertEquals(new Long(-2), ValueReader.readValue(new ByteArrayInputStream(records(new TypedMessage(7, 5, 8, new Long(-2))))).value);
    }

    @Test
    public void exchangeReturnsTheErrorCodeOrMalformedForACutReply() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        http.start();
        // Pointing the proxy at the loopback server sends the game's HTTP requests there whatever
        // host they name; the port is read after start because port 0 lets the system pick one.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(http.getAddress().getPort()));
        try {
            Phone.startToMainMenu();
            reply = ERROR;
            // The error reply carries 413 in its second record, and exchange returns that code.
            assertEquals(413, ServerConnection.exchange());
            reply = records(new TypedMessage(4, 4, 4, new Integer(36))); // the table itself is missing
            assertEquals(9, ServerConnection.exchange());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server bound.
            http.stop(0);
        }
    }
}
