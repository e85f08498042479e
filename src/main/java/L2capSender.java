/*
 * Forwards each message from an L2CAP link into BluetoothManager's inbox and wakes the
 * MessageSender thread. A closed link is reported as an I/O error for its slot.
 */
import javax.bluetooth.L2CAPConnection;

/** L2capMessenger that queues incoming messages for {@link MessageSender}. */
final class L2capSender extends L2capMessenger {
    L2capSender(int slot, L2CAPConnection conn) {
        super(slot, conn);
    }

    public final void onMessage(int slot, byte[] data, int len) {
        // The slot is prepended, so slot 2 with 3 bytes becomes [2, b0, b1, b2].
        byte[] payload = new byte[len + 1];
        payload[0] = (byte) slot;
        System.arraycopy(data, 0, payload, 1, len);
        BluetoothManager.inbox.addElement(payload);
        synchronized (BluetoothManager.inbox) {
            BluetoothManager.inbox.notifyAll();
        }
    }

    public final void onClosed(int slot) {
        BluetoothManager.onIoError(slot);
    }
}
