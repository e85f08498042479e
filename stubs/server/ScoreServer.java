// Stand-in for the game's online score server, which is not rebuilt here: a small HTTP server on a
// local port that speaks the game's record format (u16le key, u8 type, u32le length, payload) for the
// three exchanges ServerConnection makes. Login (command 28) registers a new name with its password
// or checks a known one and hands out a session key; an upload (31) is deciphered with that key and
// keeps each player's best lap per arena in memory; a read (35) answers the top 10. Uploads answer the
// player's own rank. The game reaches it through the JVM's http.proxyHost / http.proxyPort.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class ScoreServer {
   static final int WRONG_LOGIN = 413, NO_RECORDS = 423, BAD_UPLOAD = 424;
   private static final int ARENAS = 4;

   private final HttpServer http;
   private final Map<String, String> passwords = new HashMap<String, String>();
   private final Map<String, byte[]> sessionKeys = new HashMap<String, byte[]>();
   /** Per arena: player name to {best lap in ms, car}. */
   private final List<Map<String, int[]>> laps = new ArrayList<Map<String, int[]>>();
   private final Random random = new SecureRandom();

   public ScoreServer(int port) throws IOException {
      for (int i = 0; i < ARENAS; i++) {
         laps.add(new HashMap<String, int[]>());
      }
      http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      http.createContext("/", exchange -> handle(exchange));
      http.start();
   }

   public int getPort() {
      return http.getAddress().getPort();
   }

   public void stop() {
      http.stop(0);
   }

   public static void main(String[] args) throws IOException {
      ScoreServer server = new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
      System.out.println("score server on 127.0.0.1:" + server.getPort());
   }

   private void handle(HttpExchange exchange) throws IOException {
      byte[] reply;
      try {
         reply = answer(readAll(exchange.getRequestBody()));
      } catch (IOException | RuntimeException e) {
         reply = error(BAD_UPLOAD, "bad request");
      }
      exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
      exchange.sendResponseHeaders(200, reply.length);
      OutputStream out = exchange.getResponseBody();
      out.write(reply);
      out.close();
   }

   synchronized byte[] answer(byte[] request) throws IOException {
      Map<Integer, Object> fields = parse(request);
      int command = (Integer) fields.get(4);
      String name = (String) fields.get(8);
      switch (command) {
         case 28:
            return login(name, (String) fields.get(9), Integer.valueOf(1).equals(fields.get(25)));
         case 31:
            return upload(name, (byte[]) fields.get(32));
         case 35:
            return table(topRows(((Integer) fields.get(30)) - 1));
         default:
            return error(BAD_UPLOAD, "unknown command " + command);
      }
   }

   private byte[] login(String name, String password, boolean register) throws IOException {
      if (name == null || name.length() == 0 || password == null || password.length() == 0) {
         return error(WRONG_LOGIN, "unknown user");
      }
      String known = passwords.get(name);
      if (known == null && register) {
         passwords.put(name, known = password);
      }
      if (known == null || !known.equals(password)) {
         return error(WRONG_LOGIN, known == null ? "unknown user" : "wrong password");
      }
      byte[] key = new byte[8];
      random.nextBytes(key);
      sessionKeys.put(name, key);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      record(out, 4, 4, le(26));
      record(out, 27, 7, key);
      return out.toByteArray();
   }

   private byte[] upload(String name, byte[] sealed) throws IOException {
      byte[] key = sessionKeys.get(name);
      if (key == null || sealed == null) {
         return error(WRONG_LOGIN, "not logged in");
      }
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(cipher(key, sealed)));
      in.readInt(); // the game's id
      int session = in.readInt() - 1;
      byte[] payload = new byte[in.readInt()];
      in.readFully(payload);
      if (in.readInt() != crc16(payload)) {
         return error(BAD_UPLOAD, "damaged upload");
      }
      DataInputStream p = new DataInputStream(new ByteArrayInputStream(payload));
      for (int pairs = p.readInt() * 2; pairs > 0; pairs--) {
         p.readUTF(); // the phone's properties
      }
      p.readUTF(); // the language
      for (int arena; (arena = p.readUnsignedByte()) != 0xFF;) {
         int car = p.readUnsignedByte(), best = p.readInt();
         p.readInt(); // racing time before the record
         int[] kept = laps.get(arena).get(name);
         if (best >= 0 && (kept == null || best < kept[0])) {
            laps.get(arena).put(name, new int[] {best, car});
         }
      }
      List<Row> rows = rows(session);
      for (int i = 0; i < rows.size(); i++) {
         if (rows.get(i).name.equals(name)) {
            int from = Math.max(0, Math.min(i - 4, rows.size() - 10)); // ten rows around the player
            return table(rows.subList(from, Math.min(rows.size(), from + 10)));
         }
      }
      return error(NO_RECORDS, "no records");
   }

   private static final class Row {
      int place, ms, value;
      String name;
      boolean arena;
   }

   /** The ranking of one arena (by best lap) or, for a negative arena, of all (most arenas, then the sum of laps). */
   private List<Row> rows(int arena) {
      Map<String, Row> byName = new HashMap<String, Row>();
      for (int a = 0; a < ARENAS; a++) {
         if (arena >= 0 && a != arena) {
            continue;
         }
         for (Map.Entry<String, int[]> e : laps.get(a).entrySet()) {
            Row row = byName.get(e.getKey());
            if (row == null) {
               byName.put(e.getKey(), row = new Row());
               row.name = e.getKey();
               row.arena = arena >= 0;
            }
            row.ms += e.getValue()[0];
            row.value = row.arena ? e.getValue()[1] : row.value + 1;
         }
      }
      List<Row> rows = new ArrayList<Row>(byName.values());
      Collections.sort(rows, new Comparator<Row>() {
         public int compare(Row a, Row b) {
            if (!a.arena && a.value != b.value) {
               return b.value - a.value;
            }
            return a.ms != b.ms ? (a.ms < b.ms ? -1 : 1) : a.name.compareTo(b.name);
         }
      });
      for (int i = 0; i < rows.size(); i++) {
         rows.get(i).place = i + 1;
      }
      return rows;
   }

   private List<Row> topRows(int arena) {
      List<Row> rows = rows(arena);
      return rows.subList(0, Math.min(10, rows.size()));
   }

   private static byte[] table(List<Row> rows) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(rows.size());
      for (Row row : rows) {
         out.writeInt(row.place);
         out.writeUTF(row.name);
         out.writeInt(row.ms);
         if (row.arena) {
            out.writeInt(5);
            out.writeByte(row.value);
            out.writeInt(0);
         } else {
            out.writeInt(4);
            out.writeInt(row.value);
         }
      }
      ByteArrayOutputStream reply = new ByteArrayOutputStream();
      record(reply, 4, 4, le(36));
      record(reply, 32, 7, bytes.toByteArray());
      return reply.toByteArray();
   }

   private static byte[] error(int code, String message) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      record(out, 4, 4, le(401));
      record(out, 5, 4, le(code));
      record(out, 6, 6, message.getBytes("UTF-8"));
      return out.toByteArray();
   }

   /** The records of a request by key: ints, strings (UTF-8) and bytes. */
   static Map<Integer, Object> parse(byte[] data) throws IOException {
      Map<Integer, Object> fields = new HashMap<Integer, Object>();
      for (int i = 0; i + 7 <= data.length;) {
         int key = (data[i] & 0xFF) | (data[i + 1] & 0xFF) << 8, type = data[i + 2] & 0xFF;
         int length = (int) leInt(data, i + 3);
         byte[] value = new byte[length];
         System.arraycopy(data, i + 7, value, 0, length);
         i += 7 + length;
         fields.put(key, type == 4 ? (Object) (int) leInt(value, 0) : type == 6 ? new String(value, "UTF-8") : value);
      }
      return fields;
   }

   private static long leInt(byte[] b, int at) {
      return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (long) (b[at + 3] & 0xFF) << 24;
   }

   private static byte[] le(int v) {
      return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
   }

   private static void record(ByteArrayOutputStream out, int key, int type, byte[] value) {
      out.write(key);
      out.write(key >> 8);
      out.write(type);
      out.write(le(value.length), 0, 4);
      out.write(value, 0, value.length);
   }

   /** The game's stream cipher: XOR with java.util.Random seeded from the first six key bytes. */
   private static byte[] cipher(byte[] key, byte[] src) {
      int seed = 0;
      for (int i = 5; i >= 0; i--) {
         seed = (seed << 8) + key[i];
      }
      Random stream = new Random(seed);
      byte[] out = new byte[src.length];
      for (int i = 0; i < src.length; i++) {
         out[i] = (byte) (src[i] ^ (byte) stream.nextInt());
      }
      return out;
   }

   /** The game's CRC-16 of an upload, computed on signed bytes as the game does. */
   private static int crc16(byte[] payload) {
      int crc = 65535;
      for (byte b : payload) {
         crc ^= b;
         for (int j = 0; j < 8; j++) {
            crc = (crc & 1) == 1 ? (crc >>> 1) ^ 40961 : crc >>> 1;
         }
      }
      return crc;
   }

   private static byte[] readAll(InputStream in) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0;) {
         out.write(buf, 0, n);
      }
      return out.toByteArray();
   }
}
