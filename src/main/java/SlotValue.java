/**
 * Simple object value slot for input nodes.
 *
 */

public final class SlotValue implements Controller {
	
	/** Values to assign. */
	private static int[] slots = null;
	
	/** Slot index. */
	private final int index;

	/**
	 * Resets all slot values to zero. At least four slots are kept.
	 * @param size Requested slot count, not used.
	 */
	public static void reset(int size) {
		// The size argument is ignored; an array of at least four slots is reused and only
		// cleared.
		if(slots == null || slots.length < 4) {
			slots = new int[4];
		}
		
		for (int i = 0; i < slots.length; i++) {
			slots[i] = 0;
		}
	}
	
	/**
	 * Initializes the slot with fixed index.
	 * 
	 * @param index Slot index.
	 */
	public SlotValue(int index) {
		this.index = index;
	}

	/**
	 * Assigns a new value to the slot at given index.
	 * 
	 * @param index Target index.
	 * @param value Value to assign.
	 */
	public static void setSlot(int index, int value) {
		// Locking on the array needs reset to have run first; before that, slots is null.
		synchronized(slots) {
			if(index >= 0 && index < slots.length) {
				slots[index] = value;
			}
		}
	}
	
	public final int evaluate(Node3D n, float s) {
		synchronized(slots) {
			// The index is not checked here, unlike setSlot.
			return slots[index];
		}
	}
}
