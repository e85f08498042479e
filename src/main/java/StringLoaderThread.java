/**
 * Copies the entries of the connect list and hands them to the
 * Bluetooth manager.
 */

final class StringLoaderThread extends Thread {

	/**
	 * Runs the update thread.
	 */
	public final void run() {
		// The list is expected under id 1 on the connect screen, and the cast fails for any other
		// type.
		final ListMenu list = (ListMenu) RaceMenus.connectScreen().findItem(1);
		int size = list.size();
		String[] s = new String[size];
		
		list.copyItems(s);
		// The size is read before copying, so the list must not change between these calls.
		BluetoothManager.addDiscoveredDevices(s, size);
	}
}
