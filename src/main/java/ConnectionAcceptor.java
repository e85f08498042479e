/*
 * Runs the host side of a Bluetooth L2CAP session on its own thread. It makes the device
 * discoverable, opens the service notifier once and keeps it in BluetoothManager, then accepts
 * clients until one is confirmed or stopping is set. After each accept it stores the connection as
 * slot 0 and waits on this thread's monitor until another thread notifies it. It keeps the peer
 * only if inviteReceived is set, and unless stopping was set it reports the outcome to
 * GameEngine.onNetworkDone.
 */
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

final class ConnectionAcceptor extends Thread {
    public final synchronized void run() {
        boolean connected = false;
        try {
            LocalDevice ld = LocalDevice.getLocalDevice();
            // general inquiry access code
            ld.setDiscoverable(10390323);
            if (BluetoothManager.notifier == null) {
                BluetoothManager.notifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:dfd6363c3b5145279f0dd2cd50031352;ReceiveMTU=256;TransmitMTU=256");
            }
            L2CAPConnection conn = null;
            while (!connected && !BluetoothManager.stopping) {
                try {
                    conn = BluetoothManager.notifier.acceptAndOpen();
                    connected = true;
                } catch (IOException e) {
                    new StringBuffer().append("acceptAndOpen() exception: ").append(e).toString();
                    // A failed accept sets stopping, which ends the loop and also skips the final
                    // report.
                    BluetoothManager.stopping = true;
                }
                if (connected) {
                    BluetoothManager.connections.addElement(BluetoothManager.createConnection(0, conn));
                    try {
                        wait();
                    } catch (InterruptedException e2) {
                    }
                    new StringBuffer().append("Join confirmed: ").append(BluetoothManager.inviteReceived).toString();
                    // Without an invite the peers are dropped and the loop accepts again.
                    if (!BluetoothManager.inviteReceived) {
                        BluetoothManager.disconnectAll();
                        connected = false;
                    }
                } else if (conn != null) {
                    // Reached only after a failed accept; conn then still refers to the connection
                    // from an earlier rejected round, if there was one.
                    try {
                        conn.close();
                    } catch (IOException e3) {
                    }
                }
            }
        } catch (BluetoothStateException e4) {
            new StringBuffer().append("LocalDevice operation exception: ").append(e4).toString();
        } catch (IOException e5) {
            new StringBuffer().append("L2CAPConnectionNotifier open exception: ").append(e5).toString();
        } catch (Exception e6) {
            new StringBuffer().append("Other exception: ").append(e6).toString();
        }
        if (!BluetoothManager.stopping) {
            GameEngine.onNetworkDone(connected);
        }
    }   
}
