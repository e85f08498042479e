/**
 * Maps six actions, named in keyNames order, to key codes. indexOfKey finds an action by code and
 * returns -1 if none has it. setKey rebinds one action and sets any other action holding that code
 * to -1. describeKey asks Screen for a bound key's name.
 */
public final class KeyBindings {
	static int[] keyCodes = new int[] { 0, 1, 49, 52, 53, 35 };

	private static String[] keyNames = new String[] { "_strleft", "_strright", "_throttle", "_brake", "_hndbrake",
			"_func1" };

	public static final int indexOfKey(int code) {
		for (int i = 0; i < keyCodes.length; i++) {
			if (keyCodes[i] == code)
				return i;
		}

		return -1;
	}

	public static final void setKey(int index, int code) {
		keyCodes[index] = code;

		// Unbind the code from any other action
		for (int i = 0; i < keyCodes.length; i++)
			if (i != index && keyCodes[i] == code)
				keyCodes[i] = -1;
	}

	public static final int keyAt(int i) {
		return keyCodes[i];
	}

	public static final int count() {
		return keyCodes.length;
	}

	public static final String nameOf(int i) {
		return keyNames[i];
	}

	public static final String describeKey(int i) {
		return Screen.keyName(keyCodes[i]);
	}
}
