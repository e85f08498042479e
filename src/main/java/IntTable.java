/**
 * Table of four rows of int values.
 */
public final class IntTable {
	/** Number of columns per row. */
	private static int stride;
	/** Car column index: the car group that set the record.
		@see #setRow */
	private static int colCar;
	/** Minimum column index.
		@see #setRowSeconds */
	private static int colMin;
	/** Previous accumulator column index.
		@see #setRow */
	private static int colPrev;
	/** Accumulator column index.
		@see #addAcc */
	private static int colAcc;
	/** Table cells. */
	private static int[] table;

	static {
		stride = 4;
		colCar = 0;
		colMin = 1;
		colPrev = 2;
		colAcc = 3;
		table = new int[4 * stride];
	}

	/**
	 * Initialize the module.
	 */
	static void init() {
		// Every row starts with time and minimum -1 and zeroed accumulators.
		reset();
	}

	/**
	 * Reset this module.
	 */
	static void reset() {
		for (int i = 0; i < 4; ++i) {
			clearAcc(i, 0);
			setRow(i, -1, -1);
		}
	}

	/**
	 * Get the underlying int array.
	 */
	static int[] getTable() {
		// The live array is returned, so writes by the caller change the table.
		return table;
	}

	/**
	 * Clear an accumulator.
	 * 
	 * @param row The row index
	 * @param v Not used
	 */
	private static void clearAcc(int row, int v) {
		table[colAcc + row * stride] = 0;
	}

	/**
	 * Add a number of milliseconds to the accumulator.
	 * 
	 * @param row The row index
	 * @param ms Milliseconds to add
	 */
	static void addAcc(int row, int ms) {
		table[colAcc + row * stride] += ms;
	}

	/**
	 * Get the car group of a row's record.
	 * 
	 * @param row The row index
	 * @return Car group, or -1 without a record
	 */
	static int getCar(int row) {
		return table[colCar + row * stride];
	}

	/**
	 * Get a minimum value in a row.
	 * 
	 * @param row The row index
	 * @return Minimum value
	 */
	static int getMin(int row) {
		return table[colMin + row * stride];
	}

	/**
	 * Get the previous accumulator value in a row.
	 * 
	 * @param row The row index
	 * @return Previous value
	 */
	static int getPrev(int row) {
		return table[colPrev + row * stride];
	}

	/**
	 * Set a row.
	 * 
	 * <p>The accumulator is copied to the previous column and then
	 * cleared to 0.</p>
	 * 
	 * @param row The row index
	 * @param car Car group to set
	 * @param min Minimum value to set
	 */
	private static void setRow(int row, int car, int min) {
		// The accumulator moves into the previous column before being cleared, so that order must
		// stay.
		table[colCar + row * stride] = car;
		table[colMin + row * stride] = min;
		int accIndex = colAcc + row * stride;
		table[colPrev + row * stride] = table[accIndex];
		clearAcc(row, 0);
	}

	/**
	 * Set a row with the minimum given in seconds.
	 * 
	 * @param row The row index
	 * @param car Car group to set
	 * @param tt Minimum value in seconds
	 */
	static void setRowSeconds(int row, int car, float tt) {
		// Fractions below a millisecond are truncated: 1.2345 s gives 1234.
		setRow(row, car, (int) (tt * 1000f));
	}
}
