/*
 * Drives a request/response exchange with the game server over HTTP POST. startUpload or
 * startQuery records the mode and arena, and once a name and password are known, starts a
 * RequestThread. That thread queues typed records in the shared packetWriter and calls exchange.
 * exchange opens the connection on a ConnectThread, waits for it, sends the queue and parses the
 * typed reply into the key or results-table fields. All state is static. packetWriter is locked
 * while records are written or flushed, and cancel cuts short a wait or an open connection.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class ServerConnection
{
	private static HttpConnection connection = null;
	private static OutputStream outputStream = null;
	private static ByteBuffer packetWriter = new ByteBuffer();
	private static byte[] encryptionKey;
	private static byte[] resultsTable;
	/**
	 * -1 until a request is started. startUpload sets 0, and startQuery sets 2 for the player's
	 * own rank and 1 otherwise.
	 */
	private static int mode = -1;
	/**
	 * Sent as arenaIndex + 1, so -1 goes out as 0. A negative value makes applyResults build the
	 * score table instead of an arena ranking.
	 */
	private static int arenaIndex = -1;
	private static Object connectLock = new Object();
	private static Object responseLock = new Object();
	private static String userName;
	private static String password;
	/**
	 * Volatile because ConnectThread and cancel write these flags while exchange polls them in its
	 * wait loop.
	 */
	private static volatile boolean responseReceived;
	private static volatile boolean cancelled;
	protected static boolean credentialsChanged;

	static void reset()
	{
		userName = null;
		password = null;
		credentialsChanged = false;
	}

	static String getUserName()
	{
		if (userName != null)
			return userName;
		if (GameState2.hasOwnName())
			return GameState2.getPlayerName();
		return "";
	}

	static String getPassword()
	{
		if (password != null)
			return password;
		return "";
	}

	static boolean hasCredentials()
	{
		return userName != null && password != null;
	}

	/**
	 * canSave false never marks the credentials as changed. If a mode is set and nothing was
	 * cancelled, the pending request restarts with the new credentials, as after startUpload sent
	 * the user to registration.
	 */
	static void setCredentials(String userName, String password, boolean canSave)
	{
		if (canSave &&
			(ServerConnection.userName == null ||
			 !ServerConnection.userName.equals(userName) ||
			 ServerConnection.password == null ||
			 !ServerConnection.password.equals(password)))
		{
			credentialsChanged = true;
		}
		ServerConnection.userName = userName;
		ServerConnection.password = password;
		if (!cancelled && mode != -1)
			startRequest();
	}

	private static byte[] buildLoginPayload()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream(IntTable.getTable().length);
		DataOutputStream dos = new DataOutputStream(baos);

		try
		{
			Vector pairs = new Vector();
			addPair("Vendor", "SonyEricsson", pairs);
			addPair("Model", "K500", pairs);
			addPair("microedition.platform", System.getProperty("microedition.platform"), pairs);
			addPair("microedition.locale", System.getProperty("microedition.locale"), pairs);
			addPair("MIDlet-Name", GameEngine.midlet.getAppProperty("MIDlet-Name"), pairs);
			addPair("MIDlet-Vendor", GameEngine.midlet.getAppProperty("MIDlet-Vendor"), pairs);
			addPair("MIDlet-Version", GameEngine.midlet.getAppProperty("MIDlet-Version"), pairs);
			addPair("MIDlet-Jar-URL", GameEngine.midlet.getAppProperty("MIDlet-Jar-URL"), pairs);
			addPair("Canvas", new StringBuffer().append(Screen.getCanvasWidth()).append("x").append(Screen.getCanvasHeight()).toString(), pairs);
			// The count is of pairs, not strings: if one of the nine values is null, 8 is written
			// followed by 16 strings, because addPair drops both key and value.
			dos.writeInt(pairs.size() / 2);
			for (int i = 0; i < pairs.size(); i++)
				dos.writeUTF((String)pairs.elementAt(i));
			pairs.removeAllElements();

			dos.writeUTF(GameAssets.getLangNames()[GameState2.getLanguage()]);
			// Slot 0 is always considered, while slots 1 to 3 are written only when canContinue is
			// false. Any slot with a negative car id is skipped. Each record is the slot, the id
			// and two ints.
			for (int i = 0; i < 4; i++)
			{
				int id = IntTable.getCar(i);
				if ((i == 0 || !GameEngine.canContinue()) && id >= 0)
				{
					dos.write(i);
					dos.write(id);
					dos.writeInt(IntTable.getMin(i));
					dos.writeInt(IntTable.getPrev(i));
				}
			}
			// end-of-records marker
			dos.write(-1);
		}
		catch (Exception e)
		{
		}
		// A write failure is swallowed, and the bytes written up to that point are returned.
		return baos.toByteArray();
	}

	private static void addPair(String key, String value, Vector pairs)
	{
		if (value == null)
			return;
		pairs.addElement(key);
		pairs.addElement(value);
	}

	static void sendUpload()
	{
		synchronized (packetWriter)
		{
			TypedMessage type = new TypedMessage(4, 4, 4, new Integer(31));
			packetWriter.writeRecord(type);
			type.set(8, 6, userName.length(), userName);
			packetWriter.writeRecord(type);
			type.set(25, 4, 4, new Integer(1));
			packetWriter.writeRecord(type);
		
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try
			{
				// Inner block: two ints, then the payload length, the payload and its checksum.
				// The whole block is then encrypted with the key stored by the last login reply,
				// which RequestThread checks for null.
				dos.writeInt(13);
				dos.writeInt(arenaIndex + 1);

				byte[] payload = buildLoginPayload();
				dos.writeInt(payload.length);
				dos.write(payload);
				dos.writeInt(crc16(payload));
			}
			catch (Exception e){}

			byte encryptedBuf[] = baos.toByteArray();
			byte[] data = encrypt(encryptionKey, encryptedBuf);
			type.set(32, 7, data.length, data);
			packetWriter.writeRecord(type);
		}
	}

	static void sendQuery()
	{
		// Only mode 2 adds the name, the password and a one-byte zero record. Other modes send
		// just the version and the fixed integer records.
		boolean isLogin = mode == 2;

		synchronized(packetWriter)
		{
			TypedMessage type = new TypedMessage(2, 6, "0.1".length(), "0.1");
			packetWriter.writeRecord(type);
			type.set(4, 4, 4, new Integer(35));
			packetWriter.writeRecord(type);
			if (isLogin)
			{
				type.set(8, 6, userName.length(), userName);
				packetWriter.writeRecord(type);
				type.set(9, 6, password.length(), password);
				packetWriter.writeRecord(type);
			}
			type.set(29, 4, 4, new Integer(13));
			packetWriter.writeRecord(type);
			type.set(30, 4, 4, new Integer(arenaIndex + 1));
			packetWriter.writeRecord(type);
			type.set(33, 4, 4, new Integer(isLogin ? 2 : 1));
			packetWriter.writeRecord(type);
			if (isLogin)
			{
				byte[] data = new byte[1];
				type.set(34, 7, data.length, data);
				packetWriter.writeRecord(type);
			}
		}
	}

	// Sends the queued records and reads the reply; returns 0 on success,
	// 9 for a malformed reply, 15 for a network failure or a server error code.
	static int exchange()
	{
		// Reset here so that a cancel from an earlier request does not abort this one.
		cancelled = false;
		int result = 0;
	
		InputStream inputStream = null;
		try
		{
			responseReceived = false;
			connection = null;
			outputStream = null;
			int num = 0;
			new ConnectThread().start();
			synchronized(connectLock)
			{
				// Waits in up to 20 one-second slices for ConnectThread to signal, and an
				// interrupt ends the wait early. If the connect has not finished by then, the null
				// check below returns 15.
				while (!cancelled && num++ < 20 && !responseReceived)
					try
					{
						connectLock.wait(1000);
					}
					catch (Exception e)
					{
						break;
					}
			}
			if (cancelled || (connection == null) || (outputStream == null))
				return 15;
			synchronized (packetWriter)
			{
				// The queued records are written only once the stream exists. Any exception from
				// here on lands in the outer catch, which returns 15 and calls
				// packetWriter.rollback.
				packetWriter.flushTo(outputStream);
			}
			outputStream.close();
			outputStream = null;

			new StringBuffer().append("HTTP error code: ").append(connection.getResponseCode()).toString();
			if (connection.getResponseCode() == 200)
			{
				inputStream = connection.openInputStream();
				TypedMessage type;
				try
				{
					// Values are consumed two per pass. A record with key 4 gives a code that
					// decides what the next value means, and for any other record the second value
					// is skipped. If readValue returns null first, the loop ends and 0 is returned
					// with nothing stored.
					while ((type = ValueReader.readValue(inputStream)) != null)
					{
						if (type.key == 4)
						{
							switch (((Integer)type.value).intValue())
							{
							// Code 26 then key 27 stores the key used by encrypt. Code 36 then key
							// 32 stores the results table. Code 401 carries an error number and a
							// message.
							case 26:
								if ((type = ValueReader.readValue(inputStream)).key == 27)
								{
									encryptionKey = (byte[])type.value;
									return 0;
								}
								break;
							case 36:
								if ((type = ValueReader.readValue(inputStream)).key == 32)
								{
									resultsTable = (byte[])type.value;
									new StringBuffer().append("Received results table data, size: ").append(resultsTable.length).toString();
									return 0;
								}
								break;
							case 401:
								// The server's error number is returned unchanged for handleError
								// to map; for example, 413 reopens registration.
								int errNum = ((Integer)(type = ValueReader.readValue(inputStream)).value).intValue();
								type = ValueReader.readValue(inputStream);
								new StringBuffer().append("Received ERROR: ").append((String)type.value).toString();
								return errNum;
							}
						}
						ValueReader.readValue(inputStream);
					}
				}
				catch (Exception e)
				{
					// A reply that cannot be parsed gives 9.
					result = 9;
				}
			}
			else
			{
				connection.close();
				return 15;
			}
		}
		catch (Exception e)
		{
			result = 15;
			packetWriter.rollback();
		}
		finally
		{
			// Runs after every return above as well, closing whatever is open and clearing the
			// shared fields for the next call.
			if (connection != null)
			{
				try
				{
					if (inputStream != null)
						inputStream.close();
				}
				catch (Exception e3)
				{
				}
				try
				{
					if (outputStream != null)
						outputStream.close();
				}
				catch (Exception e2)
				{
				}
				try
				{
					connection.close();
				}
				catch (Exception e1)
				{
				}
			}
			connection = null;
			outputStream = null;
		}			
		return result;
	}

	// XORs the data with a random stream seeded from the first six key bytes
	private static byte[] encrypt(byte[] key, byte[] data)
	{
		int seed = 0;
		// The key must have at least six bytes. The same key always yields the same byte stream,
		// so applying encrypt twice restores the data.
		for (int i = 5; i >= 0; i--)
			seed = (seed << 8) + key[i];
		Random random = new Random(seed);

		byte[] res = new byte[data.length];
		for (int j = 0; j < data.length; j++)
		{
			// Only the low 8 bits of each random int are used.
			byte b = (byte)random.nextInt();
			res[j] = (byte)(data[j] ^ b);
		}

		return res;
	}
	private static int crc16(byte[] payload)
	{
		// Starts from 65535. For each bit it shifts right by one, and it XORs in 40961 when the
		// bit shifted out was 1.
		int crc = 65535;
		for (int i = 0; i < payload.length; i++)
		{
			crc ^= payload[i];
			for (int j = 0; j < 8; j++)
			{
				if ((crc & 1) == 1)
					crc = (crc >>> 1) ^ 40961;
				else
					crc >>>= 1;
			}
		}

		return crc;
	}


	/**
	 * Needs userName and password set, since their lengths are read. After queuing the version,
	 * name, password and two fixed integer records, it runs a full exchange. A 26/27 reply stores
	 * encryptionKey for sendUpload.
	 */
	private static int performLogin()
	{
		String name = userName;
		String password = ServerConnection.password;
		synchronized (packetWriter)
		{
			TypedMessage type = new TypedMessage(2, 6, "0.1".length(), "0.1");
			packetWriter.writeRecord(type);
			type.set(4, 4, 4, new Integer(28));
			packetWriter.writeRecord(type);
			type.set(8, 6, name.length(), name);
			packetWriter.writeRecord(type);
			type.set(9, 6, password.length(), password);
			packetWriter.writeRecord(type);
			type.set(25, 4, 4, new Integer(1));
			packetWriter.writeRecord(type);
		}
		int result = exchange();
		new StringBuffer().append("Login rescode: ").append(result).toString();
		return result;
	}			
	
	private static void startRequest()
	{
		// Cleared so that a table from an earlier request is never shown if this one returns none.
		resultsTable = null;
		new RequestThread().start();
	}

	/**
	 * Closing the connection makes a blocked read or write in exchange throw. The flag ends the
	 * connect wait and suppresses RequestThread's error screen.
	 */
	static void cancel()
	{
		cancelled = true;
		if (connection != null)
			try
			{
				connection.close();
			}
			catch (Exception e)
			{
			}
	}

	static void startUpload(int arena)
	{
		mode = 0;
		arenaIndex = arena;
		// Without credentials the registration screen opens, and setCredentials later starts the
		// request because mode is no longer -1.
		if (hasCredentials())
		{
			startRequest();
		}
		else
		{
			RaceMenus.showRegister();
		}
	}

	static int getArena()
	{
		return arenaIndex;
	}

	static void startQuery(boolean myRank, int arena)
	{
		mode = myRank ? 2 : 1;
		arenaIndex = arena;
		// Mode 1 needs no credentials, while mode 2 waits for registration like an upload.
		if (mode == 1 || hasCredentials())
		{
			startRequest();
		}
		else
		{
			RaceMenus.showRegister();
		}
	}

	static HttpConnection setConnection(HttpConnection connection)
	{
		return ServerConnection.connection = connection;
	}

	static HttpConnection getConnection()
	{
		return connection;
	}

	static OutputStream setOutputStream(OutputStream outputStream)
	{
		return ServerConnection.outputStream = outputStream;
	}

	static boolean markResponseReceived(boolean received)
	{
		return responseReceived = true;
	}

	static Object getConnectLock()
	{
		return connectLock;
	}

	static Object getResponseLock()
	{
		return responseLock;
	}

	static int getMode()
	{
		return mode;
	}

	/**
	 * Runs the whole login exchange on the calling thread and returns its result code.
	 */
	static int getLoginResult()
	{
		return performLogin();
	}

	static byte[] getEncryptionKey()
	{
		return encryptionKey;
	}

	static byte[] getResultsTable()
	{
		return resultsTable;
	}

	static void applyResults()
	{
		// A negative arena selects the overall score table. The first argument is true only in
		// mode 1.
		if (arenaIndex < 0)
		{
			RaceMenus.buildScoreTable(mode == 1, resultsTable);
			RaceMenus.showScoreTable();
		}
		else
		{
			RaceMenus.buildRanking(mode == 1, arenaIndex, resultsTable);
			RaceMenus.showRanking();
		}
	}

	static boolean isCancelled()
	{
		return cancelled;
	}

	static void handleError(int code)
	{
		String key;
		switch (code)
		{
		case 413:
			key = "_eslf";
			RaceMenus.showRegister();
			break;
		case 423:
			key = "_esnr";
			break;
		case 424:
			key = "_esub";
			break;
		default:
			key = "_esnc";
			break;
		}
		RaceMenus.setServerErrorText(key);
		RaceMenus.showServerError();
	}
}
