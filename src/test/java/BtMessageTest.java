/*
 * Link stands in for an L2CAP connection: the test queues packets with deliver, the messenger's
 * receiving thread blocks in receive until a packet arrives or the link closes, and every sent
 * array is copied for inspection. The first test feeds L2capMessenger a stream cut at awkward
 * points and checks how length-prefixed frames are reassembled or dropped. The second builds the
 * host's peer list through BluetoothManager, replays the sent frame as the joiner would get it,
 * then checks a car choice message, the peer rows and a Vehicle state round trip. The last checks
 * computer car names by level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.L2CAPConnection;

import org.junit.Test;

/** The Bluetooth messages: frames and their length bounds, PEER_LIST, a car choice and a car's STATE read back as written. */
public class BtMessageTest {
    /** A link whose packets the test queues; what is sent is kept. Closing it ends the receiver. */
    static final class Link implements L2CAPConnection {
        /**
         * Packets waiting to be read, oldest first.
         */
        final List<byte[]> incoming = new ArrayList<byte[]>();
        final List<byte[]> sent = new ArrayList<byte[]>();
        boolean closed;

        public int getTransmitMTU() {
            return 256;
        }

        /**
         * receive copies a whole packet into the caller's buffer, so no queued packet may be
         * larger than this; the largest the tests queue is 256 bytes.
         */
        public int getReceiveMTU() {
            return 256;
        }

        public synchronized void send(byte[] data) {
            // A copy is kept, so later changes to the caller's array do not alter what the test
            // reads.
            sent.add(data.clone());
            notifyAll();
        }

        /**
         * Returns whole packets only. The closed check runs only when the queue is empty, so
         * packets queued before close are still handed out; an interrupt is turned into an
         * IOException.
         */
        public synchronized int receive(byte[] buf) throws IOException {
            while (incoming.isEmpty()) {
                if (closed) {
                    throw new IOException("closed");
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            byte[] packet = incoming.remove(0);
            System.arraycopy(packet, 0, buf, 0, packet.length);
            return packet.length;
        }

        public synchronized void deliver(byte[] packet) {
            incoming.add(packet);
            notifyAll();
        }

        public boolean ready() {
            return !incoming.isEmpty();
        }

        public synchronized void close() {
            // notifyAll wakes a receiver blocked in wait; it finds the queue empty and the link
            // closed and throws, which ends the receiver.
            closed = true;
            notifyAll();
        }
    }

    @Test
    public void framesOutsideOneTo256BytesAreDropped() throws Exception {
        // Filled from the messenger's receiving thread, so it is locked both here and in the wait
        // condition.
        final List<String> frames = new ArrayList<String>();
        final Link link = new Link();
        L2capMessenger messenger = new L2capMessenger(3, link) {
            public void onMessage(int channel, byte[] data, int length) {
                synchronized (frames) {
                    // The "3:" prefix is the channel given to the constructor; each payload byte
                    // becomes one char.
                    StringBuilder text = new StringBuilder(channel + ":");
                    for (int i = 0; i < length; i++) {
                        text.append((char) data[i]);
                    }
                    frames.add(text.toString());
                }
            }

            public void onClosed(int channel) {
            }
        };
        // Each frame starts with a two-byte big-endian length: 0,3 gives 3 bytes "abc"; 0,2 gives
        // 2, and its second byte arrives in the next packet.
        link.deliver(new byte[] {0, 3, 'a', 'b', 'c', 0, 2, 'd'});   // a frame and the start of the next
        link.deliver(new byte[] {'e'});                              // its end
        // 1,1 is 257, one more than the largest frame.
        link.deliver(new byte[] {1, 1, 'x', 'y'});                  // 257 bytes: dropped with its packet
        link.deliver(new byte[] {0, 0, 'z'});                       // empty: dropped
        byte[] full = new byte[256];
        // full[1] stays 0, so the length is 1*256+0 = 256, and the 254 zero bytes plus 'f','g'
        // complete it.
        full[0] = 1;                                                 // 256 bytes, the largest frame, in two packets
        link.deliver(full);
        link.deliver(new byte[] {'f', 'g'});
        link.deliver(new byte[] {0});                                // a length split between two packets
        link.deliver(new byte[] {2, 'h', 'i'});
        Phone.waitFor("the frames", new Phone.Condition() {
            public boolean holds() {
                synchronized (frames) {
                    return frames.size() >= 4;
                }
            }
        });
        // A short wait lets any extra frame arrive, so the exact count of 4 checked below is
        // meaningful.
        Phone.pause(200);
        assertEquals("3:abc", frames.get(0));
        assertEquals("3:de", frames.get(1));
        // Minus the two characters of the "3:" prefix.
        assertEquals(256, frames.get(2).length() - 2);
        assertEquals("3:hi", frames.get(3));
        assertEquals(4, frames.size());

        messenger.send(new byte[] {9, 8, 7}, 3);
        Phone.waitFor("a sent frame", new Phone.Condition() {
            public boolean holds() {
                return !link.sent.isEmpty();
            }
        });
        // The leading 0,3 is the big-endian payload length, the same prefix the receiver reads.
        assertEquals("[0, 3, 9, 8, 7]", java.util.Arrays.toString(link.sent.get(0)));
        messenger.close();
    }

    @Test
    public void peerListAndStateReadBackAsWritten() throws Exception {
        Phone.startToMainMenu();
        BluetoothManager.resetPeers(true);
        BluetoothManager.setLocalPeer(2, 1, "HOST");
        ConnectionInfo joiner = new ConnectionInfo();
        joiner.set(3, -1, "JOE");    // no car chosen yet
        // The local peer goes in as entry 0 and JOE, with car index -1, as entry 1.
        BluetoothManager.addPeer(BluetoothManager.getPeer(0));
        BluetoothManager.addPeer(joiner);
        final Link link = new Link();
        L2capMessenger toJoiner = BluetoothManager.createConnection(0, link);
        // Only connections in this list are reached by sendPeerList.
        BluetoothManager.connections.addElement(toJoiner);
        BluetoothManager.sendPeerList();
        Phone.waitFor("the peer list", new Phone.Condition() {
            public boolean holds() {
                return !link.sent.isEmpty();
            }
        });
        byte[] frame = link.sent.get(0);
        // The frame's two length bytes are dropped and one leading byte is left for the sender, so
        // received is one byte shorter than the frame; received[0] stays 0.
        byte[] received = new byte[frame.length - 1]; // as the joiner's link hands it on: sender first
        System.arraycopy(frame, 2, received, 1, frame.length - 2);
        // Cleared so the peers checked below can only come from the message.
        BluetoothManager.resetPeers(true);
        BluetoothManager.handleMessage(received);
        assertEquals(2, BluetoothManager.getPeerCount());
        assertEquals("HOST", BluetoothManager.getPeer(0).label);
        assertEquals(2, BluetoothManager.getPeer(0).group);
        assertEquals(1, BluetoothManager.getPeer(0).index);
        assertEquals("JOE", BluetoothManager.getPeer(1).label);
        assertEquals(3, BluetoothManager.getPeer(1).group);
        assertEquals(-1, BluetoothManager.getPeer(1).index);
        assertFalse(BluetoothManager.isReady());
        BluetoothManager.connections.removeAllElements();
        // Clearing the list and closing the link ends its receiver, so later broadcasts do not go
        // to this test link.
        toJoiner.close();

        // a car choice reaches the peer with the sender's id, whatever its slot
        BluetoothManager.getPeer(1).extra = 3;
        // The first byte, 3, is the sender's id and matches the extra just set on peer 1, so the
        // choice lands there and its group becomes 1.
        BluetoothManager.handleMessage(new byte[] {3, 2, 1, -1, 3, 'J', 'O', 'E'});
        assertEquals(1, BluetoothManager.getPeer(1).group);
        // fewer peers than rows shown: the surplus rows go
        ConnectionInfo[] three = {BluetoothManager.getPeer(0), BluetoothManager.getPeer(1), joiner};
        RaceMenus.updatePeers(three, 3);
        RaceMenus.updatePeers(three, 1);
        RaceMenus.showPeers();
        assertEquals(1, SceneStack.top().getItemCount());
        SceneStack.removeById(2);

        // a car's state as the host writes it and a joiner reads it, the destroy time included
        Vehicle sent = GameAssets.selectCar(1, 0), got = GameAssets.selectCar(1, 0);
        sent.state[0] = 1.25F;
        sent.state[3] = -12.5F;
        sent.state[4] = 30.75F;
        sent.state[8] = 4.5F;
        sent.destroyAt(12.345F);
        byte[] buf = new byte[256];
        // A one-element array used as a shared byte cursor: writeState advances it, and readState,
        // started again at 0, must end at the same offset.
        int[] at = {0};
        sent.writeState(at, buf);
        int written = at[0];
        at[0] = 0;
        got.readState(at, buf);
        assertEquals(written, at[0]);
        // The expected values go through the same short encoding the message uses, so the exact
        // comparison allows for its rounding.
        assertEquals(MathUtil.fromShortAngle(MathUtil.toShortAngle(1.25F)), got.state[0], 0);
        assertEquals(MathUtil.fromShortFixed(MathUtil.toShortFixed(-12.5F)), got.state[3], 0);
        assertEquals(MathUtil.fromShortFixed(MathUtil.toShortFixed(30.75F)), got.state[4], 0);
        assertEquals(MathUtil.fromShortFixed(MathUtil.toShortFixed(4.5F)), got.state[8], 0);
        assertEquals(12.345F, got.getDestroyTime(), 0.001F);
    }

    @Test
    public void computerCarsComeFromTheLevelsAsked() {
        String[] names = new String[4];
        // Every name collected must belong to level 1, as getLevelOf checks below.
        int found = GameAssets.collectCarNames(names, 1, 1, 4);
        assertEquals(4, found);
        for (String name : names) {
            assertEquals(1, GameAssets.getLevelOf(name));
        }
    }
}
