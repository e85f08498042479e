/**
 * Probes the discovered Bluetooth URLs in order, stops after 16 successes, and then reports the
 * count to GameEngine. For the URL at index m it opens a connection and sends a hello with the
 * selected arena and player name. It then waits up to 5 seconds on this thread's monitor for a
 * reply that sets BluetoothManager.hostPeerId. A reply from an earlier index resets the id and
 * waits again. -1 means no reply came, and a match with m records the host as name@url. The
 * connection is closed afterwards either way.
 */
final class UrlProber extends Thread {

    public final void run() {
        int viableUrls;
        String currentUrl;
        synchronized (this) {
            viableUrls = 0;
            for (int m = 0; m < BluetoothManager.discoveredDevices.size() && viableUrls < 16; ++m) {
                currentUrl = (String) BluetoothManager.discoveredDevices.elementAt(m);
                new StringBuffer().append("Probing: ").append(currentUrl).toString();
                L2capMessenger messenger;
                if ((messenger =
                     BluetoothManager.openConnection(m, currentUrl)) != null) {
                    BluetoothManager.sendHelloTo(messenger, GameEngine.selectedArena, GameState2.getPlayerName());
                    // Wait for the reply to this URL; late replies to earlier probes are skipped.
                    do {
                        BluetoothManager.hostPeerId = -1;
                        try {
                            wait(5000L);
                        }
                        catch (InterruptedException e) {
                        }
                    } while (BluetoothManager.hostPeerId >= 0 && BluetoothManager.hostPeerId < m);
                    if (BluetoothManager.hostPeerId == -1) {
                        new StringBuffer().append("Probing failed: ").append(currentUrl).toString();
                    }
                    else if (BluetoothManager.hostPeerId == m) {
                        new StringBuffer().append("Probing successful: ").append(currentUrl).toString();
                        GameEngine.addPeerName(new StringBuffer().append(BluetoothManager.hostName).append("@").append(currentUrl).toString());
                        ++viableUrls;
                    }
                    messenger.close();
                }
                else {
                    new StringBuffer().append("Can't connect to: ").append(currentUrl).toString();
                }
            }
        }
        GameEngine.showProbeResult(viableUrls);
    }
}
