/*
 * Runs a Bluetooth L2CAP multiplayer session with a four-slot peer table, a list of open
 * messengers and a compact byte protocol. A host starts an inquiry through a discoverer, opens
 * links to the found devices with addDiscoveredDevices, and then broadcasts peer lists, state,
 * names and control bytes. A client runs a ConnectionAcceptor thread and reacts to hello and
 * invite packets. Every incoming packet goes through handleMessage, which switches on byte 1 and
 * forwards the result to GameEngine, SceneManager and SlotValue. Slot 0 of peers is the local
 * player, and remote slots are matched to messengers by the channel id stored in extra. Shared
 * state is guarded by locks on peers, connections, sendBuffer and readyLock.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.io.Connector;

public final class BluetoothManager {
  private static BtDiscoverer discoverer;

  static Vector discoveredDevices = null;

  /**
   * Messengers to remote peers; when built by addDiscoveredDevices, connection k belongs to peer
   * slot k+1, and handleInput and sendPeerList rely on that offset.
   */
  static Vector connections = new Vector();

  private static volatile boolean gameStarted;

  /**
   * One bit per channel id, set by handleReady and cleared by sendState after a state packet goes
   * out or by onIoError; channel 3 ready gives bit value 8.
   */
  private static int readyMask;

  private static Object readyLock = new Object();

  static L2CAPConnectionNotifier notifier = null;

  static volatile boolean hosting;

  private static final ConnectionInfo[] peers = new ConnectionInfo[4];

  /**
   * Reused for every outgoing packet, so each writer must hold its lock for the whole
   * build-and-send.
   */
  private static final byte[] sendBuffer = new byte[256];

  static boolean inviteReceived;

  private static Thread listenThread = null;

  private static Thread probeThread = null;

  static int hostPeerId;

  static String hostName;

  /**
   * Used slots including the local slot 0, so a host with two remote players has 3.
   */
  private static int peerCount;

  static volatile boolean stopping;

  /**
   * True while the single MessageSender thread runs; disconnectAll clears it and wakes threads
   * waiting on inbox so that thread can finish.
   */
  static volatile boolean dispatching = false;

  private static Thread dispatchThread = null;

  static Vector inbox = new Vector();

  static int getPeerCount() {
    return peerCount;
  }

  /**
   * When flag is true the count and every slot's data are cleared; when false the count and labels
   * stay and only group and index drop to -1. Null slots are created on the first call, so all
   * four exist afterwards.
   */
  static void resetPeers(boolean flag) {
    synchronized (peers) {
      BluetoothManager.peerCount = flag ? 0 : BluetoothManager.peerCount;
      BluetoothManager.readyMask = 0;
      BluetoothManager.gameStarted = false;
      for (int i = 0; i < peers.length; i++)
        if (peers[i] == null)
          peers[i] = new ConnectionInfo();
        else if (flag)
          peers[i].set(-1, -1, null);
        else
          peers[i].setGroupIndex(-1, -1);

    }

    SlotValue.reset(peers.length);
  }

  static ConnectionInfo[] getPeers() {
    return peers;
  }

  static ConnectionInfo getPeer(int i) {
    return peers[i];
  }

  /**
   * Appends at peerCount, so the caller must keep fewer than four used slots or the array store
   * throws.
   */
  static void addPeer(ConnectionInfo connectioninfo) {
    synchronized (peers) {
      peers[BluetoothManager.peerCount++] = connectioninfo;
    }
  }

  private static ConnectionInfo getPeerByDeviceId(int i) {
    ConnectionInfo connectioninfo = null;
    synchronized (peers) {
      int j = indexOfPeer(i);
      connectioninfo = j >= 0 ? peers[j] : null;
    }
    return connectioninfo;
  }

  /**
   * The search starts at 1, so the local slot never matches; -1 means no remote peer has that
   * channel id.
   */
  private static int indexOfPeer(int i) {
    synchronized (peers) {
      for (int j = 1; j < peerCount; j++)
        if (peers[j].extra == i)
          return j;

      return -1;
    }
  }

  /**
   * Later slots shift down and the removed object moves to the old last used slot so it can be
   * reused; with peerCount 4 and i=1, slots 2 and 3 move to 1 and 2, the old slot 1 goes to 3, and
   * the count becomes 3.
   */
  private static void removePeerAt(int i) {
    synchronized (peers) {
      int j = peerCount - 1;
      if (i < j) {
        ConnectionInfo connectioninfo = peers[i];
        System.arraycopy(peers, i + 1, peers, i, j - i);
        peers[j] = connectioninfo;
      }

      peerCount--;
    }
  }

  private static void removePeerById(int i) {
    synchronized (peers) {
      int j = indexOfPeer(i);
      if (j >= 0)
        removePeerAt(j);
    }
  }

  static void setLocalPeer(int i, int j, String s) {
    peers[0].set(i, j, s);
  }

  /**
   * Needs at least one remote peer, and every remote slot must have both group and index set; slot
   * 0 is not checked.
   */
  static boolean isReady() {
    synchronized (peers) {
      if (peerCount > 1) {
        for (int i = 1; i < peerCount; i++)
          if (!(peers[i].group != -1 && peers[i].index != -1))
            return false;

        return true;
      }
      return false;
    }
  }

  static synchronized boolean hasDevices() {
    return !connections.isEmpty();
  }

  static boolean isHosting() {
    return hosting;
  }

  static void setHosting(boolean hosting) {
    BluetoothManager.hosting = hosting;
  }

  private static void setReady(boolean flag) {
    synchronized (readyLock) {
      gameStarted = flag;
    }
  }

  static void startHosting(int i, int j) {
    inviteReceived = false;
    stopping = false;
    resetPeers(true);
    setLocalPeer(i, j, GameState2.getPlayerName());
    discoverer = new UrlDiscoveryHandler("dfd6363c3b5145279f0dd2cd50031352", "btl2cap");
    discoverer.startInquiry();
  }

  static void startProbing(Vector vector) {
    discoverer = null;
    discoveredDevices = vector;
    probeThread = new UrlProber();
    probeThread.start();
  }

  /**
   * Each entry is "name@url" split at the first '@', so "Ann@x" gives label "Ann" and URL "x". A
   * failed open uses no slot, and a messenger's id is its index in connections (peerCount-1 at the
   * time).
   */
  static void addDiscoveredDevices(String as[], int i) {
    synchronized (connections) {
      peerCount = 1;
      for (int j = 0; j < i; j++) {
        int k = as[j].indexOf('@');
        L2capMessenger l2capsender;
        if ((l2capsender = openConnection(peerCount - 1, as[j].substring(k + 1))) != null) {
          connections.addElement(l2capsender);
          ConnectionInfo connectioninfo = peers[peerCount];
          connectioninfo.set(-1, -1, as[j].substring(0, k));
          connectioninfo.extra = l2capsender.getChannelId();
          peerCount++;
        }
      }
    }
    GameEngine.onConnected(connections.size());
  }

  static void disconnectAll() {
    synchronized (connections) {
      for (int i = 0; i < connections.size(); i++)
        getConnection(i).closeLater();

      connections.removeAllElements();
    }
    if (dispatching) {
      dispatching = false;
      synchronized (inbox) {
        inbox.notifyAll();
      }
    }
  }

  /**
   * An IOException from Connector.open gives null and no messenger is created.
   */
  static L2capMessenger openConnection(int i, String s) {
    boolean flag = false;
    L2CAPConnection l2capconnection = null;
    try {
      l2capconnection = (L2CAPConnection) Connector.open(s);
      flag = true;
    } catch (IOException _ex) {
    }
    if (!flag) {
      if (l2capconnection != null)
        try {
          l2capconnection.close();
        } catch (IOException _ex) {
        }
      return null;
    } else {
      return createConnection(i, l2capconnection);
    }
  }

  /**
   * The first connection starts the shared MessageSender thread, and later ones reuse it.
   */
  static L2capMessenger createConnection(int i, L2CAPConnection l2capconnection) {
    if (!dispatching) {
      dispatchThread = new MessageSender();
      BluetoothManager.dispatching = true;
      dispatchThread.start();
    }
    return new L2capSender(i, l2capconnection);
  }

  private static L2capMessenger getConnection(int i) {
    synchronized (connections) {
      if (i < 0 || i >= connections.size())
        return null;
      else
        return (L2capMessenger) connections.elementAt(i);
    }
  }

  /**
   * Position i is tried first as a shortcut, then a linear scan by channel id; null if no
   * messenger has that id or the list is empty.
   */
  private static L2capMessenger findConnectionById(int i) {
    L2capMessenger l2capsender = null;
    synchronized (connections) {
      int j = connections.size();
      if (j > 0 && ((l2capsender = getConnection(i)) == null || l2capsender.getChannelId() != i)) {
        int k = 0;
        do {
          if (k >= j)
            break;
          if ((l2capsender = getConnection(k)).getChannelId() == i)
            break;
          l2capsender = null;
          k++;
        } while (true);
      }
    }
    return l2capsender;
  }

  /**
   * Only running messengers are closed, but the entry is always removed, which shifts later
   * indexes down by one.
   */
  private static void closeConnectionAt(int i) {
    synchronized (connections) {
      L2capMessenger l2capsender;
      if ((l2capsender = getConnection(i)).isRunning())
        l2capsender.closeLater();
      connections.removeElementAt(i);
    }
  }

  private static void closeConnectionById(int i) {
    synchronized (connections) {
      int j = connections.size();
      for (int k = 0; k < j; k++)
        if (getConnection(k).getChannelId() == i) {
          closeConnectionAt(k);
          break;
        }

    }
  }

  /**
   * The argument is a channel id. In mode 3 the host keeps the peer slot, marks SlotValue slot j-1
   * with 16 and closes only the messenger. Otherwise it drops the link and the peer, shows
   * "_srchf" when no link remains, and in mode 5 resends the list and may start the race. A client
   * reports a lost link only after an invite.
   */
  static synchronized void onIoError(int i) {
    int j = indexOfPeer(i);
    new StringBuffer().append(GameState2.getPlayerName()).append(": I/O error occurred on: ").append(j >= 0 ? peers[j].label : "none").toString();
    if (hosting && hasDevices()) {
      synchronized (readyLock) {
        BluetoothManager.readyMask &= ~(1 << i);
      }
      if (GameEngine.getMode() == 3) {
        GameEngine.onDisconnected(j = indexOfPeer(i));
        SlotValue.setSlot(j - 1, 16);
        findConnectionById(i).closeLater();
      } else {
        closeConnectionById(i);
        if (connections.size() <= 0) {
          GameEngine.showBluetoothMessage("_srchf");
        } else {
          removePeerById(i);
          notifyPeers();
          if (GameEngine.getMode() == 5) {
            sendPeerList();
            if (isReady())
              GameEngine.startBluetoothRace(peers, peerCount, 0);
          }
        }
      }
    } else if (inviteReceived)
      GameEngine.onLinkLost();
  }

  static void pruneConnections() {
    synchronized (connections) {
      // The index advances only when a messenger is kept, because closeConnectionAt shifts the
      // rest down.
      for (int i = 0; i < connections.size(); ) {
        L2capMessenger l2capsender;
        if (!(l2capsender = getConnection(i)).isRunning()) {
          closeConnectionAt(i);
          removePeerById(l2capsender.getChannelId());
        } else {
          i++;
        }
      }

    }
    synchronized (peers) {
      // Slots beyond connections.size()+1 whose extra is negative have no messenger and are
      // dropped from the end backwards.
      for (int j = peerCount - 1; j >= connections.size() + 1; j--)
        if (peers[j].extra < 0)
          removePeerAt(j);

    }
  }

  static void notifyPeers() {
    GameEngine.showPeerList(peers, peerCount);
  }

  static void startListening() {
    inviteReceived = false;
    stopping = false;
    resetPeers(true);
    listenThread = new ConnectionAcceptor();
    listenThread.start();
  }

  /**
   * A host cancels discovery and drops its links. A client closes the notifier, then either drops
   * links if an invite arrived or wakes the listener thread and waits for it to end.
   */
  static void stopAll() {
    stopping = true;
    if (hosting) {
      if (discoverer != null) {
        discoverer.cancel();
        discoverer = null;
      }
      disconnectAll();
    } else {
      if (notifier != null) {
        try {
          notifier.close();
        } catch (IOException ioexception) {
          new StringBuffer().append("Notifier closing exception: ").append(ioexception).toString();
        }
        notifier = null;
      }
      if (inviteReceived)
        disconnectAll();
      else
        synchronized (listenThread) {
          try {
            listenThread.notifyAll();
            listenThread.join();
          } catch (InterruptedException ex) {
          }
        }
    }
  }

  /**
   * Writes a length byte, then the low 8 bits of each char, and returns the next free offset; "Bo"
   * at offset 5 fills 5 to 7 and returns 8.
   */
  static int writeString(int i, byte abyte0[], String s) {
    int j = s.length();
    abyte0[i++] = (byte) j;
    for (int k = 0; k < j; k++)
      abyte0[i++] = (byte) s.charAt(k);

    return i;
  }

  /**
   * Reads the length byte at i and then that many bytes as chars.
   */
  static String readString(int i, byte abyte0[]) {
    byte byte0 = abyte0[i++];
    StringBuffer stringbuffer = new StringBuffer();
    for (int j = 0; j < byte0; j++)
      stringbuffer.append((char) abyte0[i++]);

    return stringbuffer.toString();
  }

  // Byte 0 holds the sender's id, byte 1 the message id.
  static synchronized void handleMessage(byte abyte0[]) {
    int i = abyte0[0];
    byte byte0 = abyte0[1];
    int j;
    // Each case sets j to the offset just past its payload.
    switch (byte0) {
      default:
        new StringBuffer().append("Unknown message ID: ").append(byte0).toString();
        break;

      case 0: // '\0'
        j = handleHello(2, abyte0);
        break;

      case 1: // '\001'
        j = handleHelloReply(i, 2, abyte0);
        break;

      case 4: // '\004'
        j = handleState(2, abyte0);
        break;

      case 5: // '\005'
        j = handleInvite(2, abyte0);
        break;

      case 6: // '\006'
        j = handleInput(i, 2, abyte0);
        break;

      case 7: // '\007'
        j = handleReady(i, 2, abyte0);
        // A ready packet may carry an input record; handleReady returns 2, so if byte 2 is 6 the
        // input byte is read from offset 3.
        if (j < abyte0.length && abyte0[j++] == 6)
          j = handleInput(i, j, abyte0);
        break;

      case 2: // '\002'
        ConnectionInfo sender = getPeerByDeviceId(i);
        j = sender.read(2, abyte0);
        GameEngine.onPeerUpdate(i, sender);
        break;

      case 8: // '\b'
        // Rename: the host accepts only a negative index and renames the sender's slot, while a
        // client accepts slots 0 to 3. The string's length byte sits at 3, so the end is
        // 3+1+length.
        int k = abyte0[2];
        String s = readString(3, abyte0);
        if (hosting) {
          if (k < 0) {
            GameEngine.onRacerRenamed(k = indexOfPeer(i), s);
            peers[k].label = s;
          }
        } else if (k >= 0 && k < peers.length) {
          GameEngine.onRacerRenamed(k, s);
          peers[k].label = s;
        }
        j = 3 + s.length() + 1;
        break;

      case 9: // '\t'
        if (hasDevices() && !hosting)
          GameEngine.leaveBluetoothRace();
        j = 2;
        break;

      case 10: // '\n'
        if (hasDevices() && !hosting)
          GameEngine.goBack();
        j = 2;
        break;

      // Peer list: byte 2 is the count, byte 3 a value passed to joinBluetoothRace, then one
      // ConnectionInfo record per slot. A count outside 0 to 4 leaves the table untouched.
      case 3: // '\003'
        int l = 2;
        int n = abyte0[l++];
        if (n < 0 || n > peers.length) {
          j = l;
          break;
        }
        peerCount = n;
        int i1 = abyte0[l++];
        for (int j1 = 0; j1 < peerCount; j1++)
          l = peers[j1].read(l, abyte0);

        new StringBuffer().append("Received game data message, numPeers: ").append(peerCount).toString();
        if (isReady())
          GameEngine.joinBluetoothRace(peers, peerCount, i1);
        else
          GameEngine.showPeerList(peers, peerCount);
        j = l;
        break;
      }
  }

  /**
   * Replies with id 1 and the local name, sent with sendAndWait to every running messenger, then
   * wakes the listener waiting on listenThread.
   */
  private static int handleHello(int i, byte abyte0[]) {
    String s = readString(3, abyte0);
    new StringBuffer().append("Received HELLO message from ").append(s).append(", sending reply...").toString();
    synchronized (sendBuffer) {
      int j = 0;
      sendBuffer[j++] = 1;
      j = writeString(j, sendBuffer, GameState2.getPlayerName());
      broadcastAll(sendBuffer, j);
    }
    synchronized (listenThread) {
      listenThread.notifyAll();
    }
    return 3 + s.length() + 1;
  }

  /**
   * The flag is set under the listenThread lock so the woken listener sees it; byte 2 goes to
   * selectAndPlay.
   */
  private static int handleInvite(int i, byte abyte0[]) {
    int j = abyte0[2];
    String s = readString(3, abyte0);
    new StringBuffer().append("Received game invite message from: ").append(s).toString();
    GameEngine.selectAndPlay(j);
    synchronized (listenThread) {
      inviteReceived = true;
      listenThread.notifyAll();
    }
    return 3 + s.length() + 1;
  }

  /**
   * Records the sender as host and wakes the probe thread waiting on probeThread.
   */
  private static int handleHelloReply(int i, int j, byte abyte0[]) {
    String s = readString(2, abyte0);
    new StringBuffer().append("Received HELLO reply message from: ").append(s).toString();
    synchronized (probeThread) {
      hostPeerId = i;
      hostName = s;
      probeThread.notifyAll();
    }
    return 2 + s.length() + 1;
  }

  /**
   * The sender's slot minus one gives its connection index, and the masked byte (0 to 255) is
   * stored in that SlotValue slot while the messenger runs.
   */
  private static int handleInput(int i, int j, byte abyte0[]) {
    int k = abyte0[j++] & 0xff;
    L2capMessenger l2capsender;
    if ((l2capsender = getConnection(i = indexOfPeer(i) - 1)).isRunning())
      SlotValue.setSlot(i, k);
    return j;
  }

  /**
   * State is applied only in scene mode 2; otherwise the offset is returned unchanged. gameStarted
   * is cleared and the game thread woken after loading.
   */
  private static int handleState(int i, byte abyte0[]) {
    if (SceneManager.getMode() == 2) {
      i = SceneManager.loadState(2, abyte0);
      setReady(false);
      synchronized (GameEngine.gameThread) {
        GameEngine.gameThread.notifyAll();
      }
    }
    return i;
  }

  /**
   * Only in scene mode 1 is the sender's bit set; the returned offset is fixed at 2.
   */
  private static int handleReady(int i, int j, byte abyte0[]) {
    if (SceneManager.getMode() == 1)
      synchronized (readyLock) {
        readyMask |= 1 << i;
      }
    return 2;
  }

  /**
   * Skips messengers that have stopped; send queues the packet, while broadcastAll below uses
   * sendAndWait.
   */
  private static void broadcast(byte abyte0[], int i) {
    synchronized (connections) {
      for (int j = 0; j < connections.size(); j++) {
        L2capMessenger l2capsender;
        if ((l2capsender = getConnection(j)).isRunning())
          l2capsender.send(abyte0, i);
      }

    }
  }

  private static void broadcastAll(byte abyte0[], int i) {
    synchronized (connections) {
      for (int j = 0; j < connections.size(); j++) {
        L2capMessenger l2capsender;
        if ((l2capsender = getConnection(j)).isRunning())
          l2capsender.sendAndWait(abyte0, i);
      }

    }
  }

  static void sendHelloTo(L2capMessenger l2capsender, int i, String s) {
    synchronized (sendBuffer) {
      int j = 0;
      sendBuffer[j++] = 0;
      sendBuffer[j++] = (byte) i;
      j = writeString(j, sendBuffer, s);
      l2capsender.send(sendBuffer, j);
    }
  }

  static void sendJoinReply(int i, int j) {
    synchronized (sendBuffer) {
      int k = 0;
      sendBuffer[k++] = 2;
      sendBuffer[k++] = (byte) i;
      sendBuffer[k++] = (byte) j;
      k = writeString(k, sendBuffer, GameState2.getPlayerName());
      broadcast(sendBuffer, k);
    }
  }

  /**
   * Sets gameStarted before sending message 7 with an input record of type 6 and the current
   * player input.
   */
  static void sendInput() {
    setReady(true);
    synchronized (sendBuffer) {
      int i = 0;
      sendBuffer[i++] = 7;
      sendBuffer[i++] = 6;
      sendBuffer[i++] = (byte) SceneManager.getPlayerInput();
      broadcast(sendBuffer, i);
    }
  }

  static void sendInvite(int i, String s) {
    synchronized (sendBuffer) {
      int j = 0;
      sendBuffer[j++] = 5;
      sendBuffer[j++] = (byte) i;
      j = writeString(j, sendBuffer, s);
      broadcast(sendBuffer, j);
    }
  }

  /**
   * Layout is id 3, count, receiver slot, then group, index and label per peer. The body is built
   * once, and byte 2 is rewritten to k+1 before each send so every client learns its own slot.
   */
  static void sendPeerList() {
    synchronized (sendBuffer) {
      int i = 0;
      sendBuffer[i++] = 3;
      sendBuffer[i++] = (byte) peerCount;
      // byte 2 is filled in per receiver below
      i++;
      for (int j = 0; j < peerCount; j++) {
        ConnectionInfo connectioninfo = peers[j];
        sendBuffer[i++] = (byte) connectioninfo.group;
        sendBuffer[i++] = (byte) connectioninfo.index;
        i = writeString(i, sendBuffer, connectioninfo.label);
      }

      synchronized (connections) {
        for (int k = 0; k < connections.size(); k++) {
          sendBuffer[2] = (byte) (k + 1);
          getConnection(k).send(sendBuffer, i);
        }

      }
    }
  }

  /**
   * The shared state is saved once; each ready peer then gets its own particle data appended from
   * the same offset. Its ready bit is cleared so it receives nothing more until it sends ready
   * again; channel 2 tests and clears bit value 4.
   */
  static void sendState() {
    synchronized (sendBuffer) {
      sendBuffer[0] = 4;
      int i = 1;
      i = SceneManager.saveState(i, sendBuffer);
      synchronized (connections) {
        for (int j = 0; j < connections.size(); j++)
          synchronized (readyLock) {
            int k = peers[j + 1].extra;
            int l = 1 << k;
            if ((readyMask & l) != 0) {
              readyMask &= ~l;
              int i1 = SceneManager.saveParticles(1 + j, i, sendBuffer);
              findConnectionById(k).send(sendBuffer, i1);
            }
          }

      }
    }
  }

  /**
   * A negative index means the local name: the host sends 0, which clients apply to slot 0, and a
   * client sends -1, which the host applies to the sender's slot.
   */
  static void sendRacerName(int i, String s) {
    synchronized (sendBuffer) {
      int j = 0;
      sendBuffer[j++] = 8;
      sendBuffer[j++] = (byte) (i < 0 ? hosting ? 0 : -1 : i);
      j = writeString(j, sendBuffer, s);
      broadcast(sendBuffer, j);
    }
  }

  /**
   * A single-byte message 9; a receiver that is not hosting but has links leaves the race.
   */
  static void sendSearchStart() {
    synchronized (sendBuffer) {
      sendBuffer[0] = 9;
      broadcast(sendBuffer, 1);
    }
  }

  /**
   * A single-byte message 10; a receiver that is not hosting but has links goes back.
   */
  static void sendSearchStop() {
    synchronized (sendBuffer) {
      sendBuffer[0] = 10;
      broadcast(sendBuffer, 1);
    }
  }
}
