/**
 * Worker that drains queued incoming frames in arrival order until acceptorRunning is cleared.
 */
final class MessageSender extends Thread {
    public final void run() {
        while (BluetoothManager.acceptorRunning) {
            synchronized (BluetoothManager.waiters) {
                // Checking the size under the lock avoids missing a notify that comes in before
                // the wait.
                if (BluetoothManager.waiters.size() == 0) {
                    try {
                        BluetoothManager.waiters.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            while (BluetoothManager.acceptorRunning && BluetoothManager.waiters.size() > 0) {
                BluetoothManager.handleMessage((byte[]) BluetoothManager.waiters.elementAt(0));
                BluetoothManager.waiters.removeElementAt(0);
            }
        }
        // Frames still queued at shutdown are dropped.
        BluetoothManager.waiters.removeAllElements();
    }
}
