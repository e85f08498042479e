/*
 * When the Bluetooth service search finishes, passes the found service URLs to BluetoothManager so
 * it can start probing each one.
 */
import java.util.Vector;

final class UrlDiscoveryHandler extends BtDiscoverer
{
    UrlDiscoveryHandler(final String s, final String s2) {
        super(s, s2);
    }
    
    public final void onSearchComplete(final Vector vector) {
        new StringBuffer().append("Total number of discovered URLs with service: ").append(vector.size()).toString();
        BluetoothManager.startProbing(vector);
    }
}
