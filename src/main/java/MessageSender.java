/**
 * Worker that drains queued incoming frames in arrival order until dispatching is cleared.
 */
final class MessageSender extends Thread {
    public final void run() {
        while (BluetoothManager.dispatching) {
            synchronized (BluetoothManager.inbox) {
                // The check and the wait share the inbox lock, and Vector.addElement takes that
                // same lock, so a frame can't arrive between them unnoticed.
                if (BluetoothManager.inbox.size() == 0) {
                    try {
                        BluetoothManager.inbox.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            while (BluetoothManager.dispatching && BluetoothManager.inbox.size() > 0) {
                // Each frame is handled while still at the head and removed only afterwards, which
                // keeps arrival order.
                BluetoothManager.handleMessage((byte[]) BluetoothManager.inbox.elementAt(0));
                BluetoothManager.inbox.removeElementAt(0);
            }
        }
        // Frames still queued when dispatching stops are discarded.
        BluetoothManager.inbox.removeAllElements();
    }
}
