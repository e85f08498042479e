/*
 * Saves four RMS record stores: settings, career progress, a table of record ints, and account
 * credentials. In every store, record 1 holds a one-byte format version, record 2 the serialized
 * data and record 3 a two-byte CRC-16 of that data. A load opens its store without creating it and
 * checks the version byte and checksum before reading the data into game state; any failure just
 * returns false. A save serializes the current state, then writes version, data and checksum,
 * either over records 1–3 or as new records in a fresh store. ensureStores rewrites any store that
 * fails to load.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SaveManager
{

   /**
    * Index order 0–3 is shared by every load/save pair; renaming an entry hides its old store, so
    * ensureStores writes a new one from current state.
    */
   private static String[] storeNames = new String[] {"settings", "career", "records", "account"};
   /**
    * Compared with the byte in record 1 on load; changing a value makes existing saves of that
    * store fail to load and get rewritten by ensureStores.
    */
   private static byte[] storeVersions = new byte[] {1, 0, 0, 0};

   /**
    * Each loader returns false when its store is absent, has another version, fails the checksum
    * or runs short; in that case the store is recreated from the current in-memory values.
    */
   static void ensureStores() {
      if(!loadSettings()) {
         saveSettings(true);
      }

      if (!loadCareer())
      {
         saveCareer(true);
      }

      if (!loadRecords())
      {
         saveRecords(true);
      }

      if (!loadAccount())
      {
         saveAccount(true);
      }

   }

   /**
    * With overwrite false the store is freshly created, so addRecord gives the version ID 1, as
    * the loaders expect; only the low byte of version is kept.
    */
   private static void writeVersion(RecordStore store, int version, boolean overwrite) throws RecordStoreException
   {
      byte[] bytes = new byte[] {(byte) version};

      if (overwrite)
      {
         store.setRecord(1, bytes, 0, bytes.length);
      }
      else
      {
         store.addRecord(bytes, 0, bytes.length);
      }

   }

   private static int readChecksum(RecordStore store) throws RecordStoreException
   {
      byte[] record = store.getRecord(3);
      // Little-endian 16 bits; the mask on the shifted high byte removes sign extension, e.g.
      // bytes 0x34 and 0xAB give 0x34 | 0xAB00 = 0xAB34 instead of a negative number.
      return record[0] & 0xff | record[1] << 8 & 0xff00;
   }

   private static void writeChecksum(RecordStore store, int checksum, boolean overwrite) throws RecordStoreException
   {
      // Keeps only the low 16 bits, low byte first, which is the layout readChecksum decodes.
      byte[] bytes = new byte[] {(byte)checksum, (byte)(checksum >>> 8)};

      if (overwrite)
      {
         store.setRecord(3, bytes, 0, bytes.length);
      }
      else
      {
         store.addRecord(bytes, 0, bytes.length);
      }

   }

   /**
    * Callers write this between version and checksum, so in a fresh store the three records get
    * IDs 1, 2 and 3.
    */
   private static void writeData(RecordStore store, byte[] data, boolean overwrite) throws RecordStoreException
   {
      if (overwrite)
      {
         store.setRecord(2, data, 0, data.length);
      }
      else
      {
         store.addRecord(data, 0, data.length);
      }

   }

   /**
    * Always writes exactly 8 bytes: each char's low byte, cut at 8 characters and padded with
    * zeros; "Bob" becomes B, o, b and five zero bytes.
    */
   private static final void writeFixedString(DataOutputStream output, String text) throws IOException
   {
      for (int i = 0; i < 8; ++i)
      {
         if (i < text.length())
         {
            output.writeByte(text.charAt(i));
         }
         else
         {
            output.writeByte(0);
         }
      }

   }

   /**
    * Always consumes 8 bytes and drops every zero byte, so writeFixedString's padding disappears
    * and "Bob" reads back as "Bob".
    */
   private static final String readFixedString(DataInputStream input) throws IOException
   {
      StringBuffer buffer = new StringBuffer();

      for (int i = 0; i < 8; i++)
      {
         int b;

         if ((b = input.read()) != 0)
         {
            buffer.append((char)b);
         }
      }

      return buffer.toString();
   }

   /**
    * Returns true only when the store exists, its version byte matches and the CRC of record 2
    * equals record 3. Values go into GameState2 as they are read, so a read that fails partway
    * leaves the earlier setters applied and still returns false.
    */
   private static boolean loadSettings()
   {
      boolean result = false;
      RecordStore store = null;

      try
      {
         // Passing false makes a missing store throw, and the catch turns that into a false
         // result.
         store = RecordStore.openRecordStore(storeNames[0], false);

         if (store.getRecord(1)[0] == storeVersions[0])
         {
            byte[] data = store.getRecord(2);

            if (MathUtil.crc16(data, 0, data.length) == readChecksum(store))
            {
               ByteArrayInputStream stream = new ByteArrayInputStream(data);
               DataInputStream input = new DataInputStream(stream);
               // Read settings properties
               GameState2.setLanguage(input.readByte(), false);
               GameState2.setVibration(input.readBoolean());
               GameState2.setVolume(input.readByte());
               GameState2.setEnvironment(input.readBoolean());
               GameState2.setSurfaces(input.readBoolean());
               GameState2.setDynamicShadows(input.readBoolean());
               GameState2.setBotCount(input.readByte());
               // Read the player name
               GameState2.setPlayerName(readFixedString(input));
               // Read key bindings
               for (int i = 0; i < KeyBindings.count(); i++)
               {
                  // Field order and count must mirror saveSettings; with more bindings than were
                  // saved, readShort runs past the end and the load fails.
                  KeyBindings.setKey(i, input.readShort());
               }

               result = true;
            }
         }
      }
      catch (Exception exception)
      {
      }
      finally
      {
         if (store != null)
         {
            try
            {
               store.closeRecordStore();
            }
            catch (Exception exception)
            {
            }
         }

      }

      return result;

   }

   /**
    * With refresh true the store is deleted and rebuilt, so the three records are appended.
    * Otherwise records 1–3 of the existing store are replaced, or the store is created if missing.
    * Returns false on any exception, keeping whatever was already written.
    */
   static boolean saveSettings(boolean refresh)
   {
      boolean result = false;
      boolean overwrite = true;
      RecordStore store = null;

      try
      {
         String name = storeNames[0];

         if (refresh)
         {
            // A newly created store has no records for setRecord to replace, so appending is used
            // and gives IDs 1, 2 and 3.
            overwrite = false;

            try
            {
               // Deletion throws when the store does not exist yet; that case is ignored.
               RecordStore.deleteRecordStore(name);
            }
            catch (Exception exception)
            {
            }
         }

         try
         {
            // With refresh false, a missing store throws RecordStoreNotFoundException instead of
            // being created.
            store = RecordStore.openRecordStore(storeNames[0], refresh);
         }
         catch (RecordStoreNotFoundException notFound)
         {
            // The store was just created, so version, data and checksum must be appended, not
            // overwritten.
            overwrite = false;
            store = RecordStore.openRecordStore(storeNames[0], true);
         }

         writeVersion(store, storeVersions[0], overwrite);
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(stream);
         // Write settings properties
         output.writeByte(GameState2.getLanguage());
         output.writeBoolean(GameState2.isVibration());
         output.writeByte(GameState2.getVolume());
         output.writeBoolean(GameState2.isEnvironment());
         output.writeBoolean(GameState2.isSurfaces());
         output.writeBoolean(GameState2.isDynamicShadows());
         output.writeByte(GameState2.getBotCount());
         // Write the player name
         writeFixedString(output, GameState2.getPlayerName());
         // Write key bindings
         for (int i = 0; i < KeyBindings.count(); i++)
         {
            output .writeShort(KeyBindings.keyAt(i));
         }

         byte[] data = stream.toByteArray();
         // The checksum covers only the payload bytes of record 2, not the version record.
         int checksum = MathUtil.crc16(data, 0, data.length);
         writeData(store, data, overwrite);

         // Written last, so in a new store it takes ID 3 after version and data.
         writeChecksum(store, checksum, overwrite);
         result = true;
      }
      catch (Exception exception)
      {
      }
      finally
      {
         if (store != null)
         {
            try
            {
               store.closeRecordStore();
            }
            catch (Exception exception)
            {
            }
         }

      }

      return result;
   }

   private static boolean loadCareer()
   {
      boolean result = false;
      RecordStore store = null;

      try
      {
         store = RecordStore.openRecordStore(storeNames[1], false);

         if (store.getRecord(1)[0] == storeVersions[1])
         {
            byte[] data = store.getRecord(2);

            if (MathUtil.crc16(data, 0, data.length) == readChecksum(store))
            {
               ByteArrayInputStream stream = new ByteArrayInputStream(data);
               DataInputStream input = new DataInputStream(stream);
               // Read game state
               GameState.setOver(input.readBoolean());
               GameState.setLevel(input.readByte());
               // Read level data
               if (GameState.hasLevel())
               {
                  GameState.setRaces(input.readByte());

                  // Inclusive bound: level L stores L + 1 rows of five cells, so level 2 gives 15
                  // cells.
                  for (int i = 0; i <= GameState.getLevel(); i++)
                  {
                     for (int j = 0; j < 5; j++)
                     {
                        boolean player;
                        // For the player's entry no label bytes are stored, and the player name
                        // is used as the label instead. This means loadSettings must run first,
                        // which ensureStores guarantees.
                        String label = (player = input.readBoolean()) ? GameState2.getPlayerName() : readFixedString(input);
                        // Java evaluates arguments left to right, so the group byte is read before
                        // the variant byte, the order saveCareer writes them in.
                        MenuOption option = new MenuOption(label, input.readByte(), input.readByte(), player);
                        // Points follow group and variant in the stream, so this read must come
                        // after the constructor call.
                        option.points = input.readByte();
                        GameState.setCell(i, j, option);
                     }
                  }
                  // Read the player's car group and variant
                  GameState.setPlayerGroup(input.readByte());
                  // The variant is read after the group, matching the write order in saveCareer.
                  GameState.setPlayerVariant(input.readByte(), false);
               }

               result = true;
            }
         }
      }
      catch (Exception exception)
      {
      }
      finally
      {
         if (store != null)
         {
            try
            {
               store.closeRecordStore();
            }
            catch (Exception exception)
            {
            }
         }

      }

      return result;
   }

   /**
    * Same create-or-overwrite pattern as saveSettings, with flag in the role of refresh.
    */
   static boolean saveCareer(boolean flag)
   {
      boolean result = false;
      boolean overwrite = true;
      RecordStore store = null;

      try
      {
         String name = storeNames[1];

         if (flag)
         {
            overwrite = false;

            try
            {
               RecordStore.deleteRecordStore(name);
            }
            catch (Exception exception)
            {
            }
         }

         try
         {
            store = RecordStore.openRecordStore(storeNames[1], flag);
         }
         catch (RecordStoreNotFoundException notFound)
         {
            overwrite = false;
            store = RecordStore.openRecordStore(storeNames[1], true);
         }

         writeVersion(store, storeVersions[1], overwrite);
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(stream);
         // Write game state
         output.writeBoolean(GameState.isGameOver());
         output.writeByte(GameState.getLevel());

         // The block after the level byte is present only when hasLevel holds; loadCareer makes
         // the same test after restoring the over flag and level.
         if (GameState.hasLevel())
         {
            output.writeByte(GameState.getRaces());

            // Each cell takes one flag byte, eight label bytes when it is not the player's, then
            // group, variant and points: 12 bytes for other cells and 4 for the player's.
            for (int i = 0; i <= GameState.getLevel(); i++)
            {
               for (int j = 0; j < 5; j++)
               {
                  MenuOption option = GameState.getCell(i, j);
                  // The player flag decides whether the 8-byte label is present, so reader and
                  // writer must branch on the same flag.
                  output.writeBoolean(option.player);

                  if (!option.player)
                  {
                     writeFixedString(output, option.getLabel());
                  }

                  output.writeByte(option.group);
                  output.writeByte(option.variant);
                  output.writeByte(option.points);
               }
            }

            output.writeByte(GameState.getPlayerGroup());
            output.writeByte(GameState.getPlayerVariant());
         }

         byte[] data = stream.toByteArray();
         int checksum = MathUtil.crc16(data, 0, data.length);
         writeData(store, data, overwrite);
         writeChecksum(store, checksum, overwrite);
         result = true;
      }
      catch (Exception exception)
      {
      }
      finally
      {
         if (store != null)
         {
            try
            {
               store.closeRecordStore();
            }
            catch (Exception exception)
            {
            }
         }

      }

      return result;
   }

   private static boolean loadRecords()
   {
      boolean result = false;
      RecordStore store = null;

      try
      {
         store = RecordStore.openRecordStore(storeNames[2], false);

         if (store.getRecord(1)[0] == storeVersions[2])
         {
            byte[] data = store.getRecord(2);

            if (MathUtil.crc16(data, 0, data.length) == readChecksum(store))
            {
               // The table is filled in place, one int per slot, so its length sets how many ints
               // are read. A shorter record ends in an exception and a false result, with the
               // first slots already overwritten.
               int[] table = IntTable.getTable();
               ByteArrayInputStream stream = new ByteArrayInputStream(data);
               DataInputStream input = new DataInputStream(stream);

               for(int i = 0; i < table.length; i++)
               {
                  table[i] = input.readInt();
               }

               result = true;
            }
         }
      }
      catch (Exception exception)
      {
      }
      finally
      {
         if (store != null)
         {
            try
            {
               store.closeRecordStore();
            }
            catch (Exception exception)
            {
            }
         }

      }

      return result;
   }

   static boolean saveRecords(boolean recreate)
   {
      boolean result = false;
      boolean overwrite = true;
      RecordStore store = null;

      try
      {
         String name = storeNames[2];

         if (recreate)
         {
            overwrite = false;

            try
            {
               RecordStore.deleteRecordStore(name);
            }
            catch (Exception exception)
            {
            }
         }

         try
         {
            store = RecordStore.openRecordStore(storeNames[2], recreate);
         }
         catch (RecordStoreNotFoundException notFound)
         {
            overwrite = false;
            store = RecordStore.openRecordStore(storeNames[2], true);
         }

         writeVersion(store, storeVersions[2], overwrite);
         int[] table = IntTable.getTable();
         // The argument is only a starting capacity; the stream grows to four bytes per entry.
         ByteArrayOutputStream stream = new ByteArrayOutputStream(table.length);
         DataOutputStream output = new DataOutputStream(stream);

         for (int i = 0; i < table.length; i++)
         {
            output.writeInt(table[i]);
         }

         byte[] data = stream.toByteArray();
         int checksum = MathUtil.crc16(data, 0, data.length);
         writeData(store, data, overwrite);
         writeChecksum(store, checksum, overwrite);
         result = true;
      }
      catch (Exception exception)
      {
      }
      finally
      {
         if (store != null)
         {
            try
            {
               store.closeRecordStore();
            }
            catch (Exception exception)
            {
            }
         }

      }

      return result;
   }

   private static boolean loadAccount()
   {
      boolean result = false;
      RecordStore store = null;

      try
      {
         store = RecordStore.openRecordStore(storeNames[3], false);

         if (store.getRecord(1)[0] == storeVersions[3])
         {
            byte[] data = store.getRecord(2);

            if (MathUtil.crc16(data, 0, data.length) == readChecksum(store))
            {
               ByteArrayInputStream stream = new ByteArrayInputStream(data);
               DataInputStream input = new DataInputStream(stream);

               // The leading flag says whether a user name and password follow as writeUTF
               // strings; a false flag still counts as a successful load.
               if (input.readBoolean())
               {
                  ServerConnection.setCredentials(input.readUTF(), input.readUTF(), false);
               }
               result = true;
            }
         }
      }
      catch (Exception exception)
      {
      }
      finally
      {
         if (store != null)
         {
            try
            {
               store.closeRecordStore();
            }
            catch (Exception exception)
            {
            }
         }

      }

      return result;
   }

   /**
    * The store is always new, so version, data and checksum are appended and become records 1, 2
    * and 3; returns false if any step throws.
    */
   static boolean saveAccount(boolean recreate)
   {
      boolean result = false;
      boolean overwrite = true;
      RecordStore store = null;

      try
      {
         String name = storeNames[3];

         // The account store is always recreated
         try
         {
            // Set before the delete so it still holds when the delete throws because no store
            // exists.
            overwrite = false;
            RecordStore.deleteRecordStore(name);
         }
         catch (Exception exception)
         {
         }

         try
         {
            store = RecordStore.openRecordStore(storeNames[3], true);
         }
         catch (RecordStoreNotFoundException notFound)
         {
            overwrite = false;
            store = RecordStore.openRecordStore(storeNames[3], true);
         }

         writeVersion(store, storeVersions[3], overwrite);
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(stream);
         // Write account data
         boolean hasCredentials = ServerConnection.hasCredentials();
         // Written first so that loadAccount knows whether two strings follow.
         output.writeBoolean(hasCredentials);

         if (hasCredentials)
         {
            output.writeUTF(ServerConnection.getUserName());
            output.writeUTF(ServerConnection.getPassword());
         }

         byte[] data = stream.toByteArray();
         int checksum = MathUtil.crc16(data, 0, data.length);
         writeData(store, data, overwrite);
         writeChecksum(store, checksum, overwrite);
         result = true;
      }
      catch (Exception exception)
      {
      }
      finally
      {
         if (store != null)
         {
            try
            {
               store.closeRecordStore();
            }
            catch (Exception exception)
            {
            }
         }

      }

      return result;
   }
}
