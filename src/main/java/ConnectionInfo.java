/**
 * Holds one peer's group, index and label, filled either directly or by parsing a received byte
 * array.
 */
final class ConnectionInfo {
	
	public ConnectionInfo() {
		this.group = -1;
		this.index = -1;
		this.label = null;
		this.extra = -1;
	}
    public final void set(int group, int index, String label) {
        setGroupIndex(group, index);
        this.label = label;
    }

    public final void setGroupIndex(int group, int index) {
        this.group = group;
        this.index = index;
    }

    /**
     * Reads two signed bytes and then a string. The returned offset assumes one byte beyond the
     * label, so offset 0 with label "AB" returns 5.
     */
    public final int read(int offset, byte[] data) {
        this.group = data[offset++];
        this.index = data[offset++];
        this.label = BluetoothManager.readString(offset, data);
        return offset + this.label.length() + 1;
    }

    public int group;
    public int index;
    public String label;
    public int extra;  
}
