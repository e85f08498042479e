/**
 * Keeps career progress in static state: a 4 by 5 grid of MenuOption cells, one row per level,
 * each with one cell built as the player's and four opponent cells. reset must run first, because
 * it allocates the opponents and carNames buffers that loadLevel fills. startLevel and retryLevel
 * build a row through loadLevel; finishRace then adds points from GameEngine.finishOrder, re-sorts
 * the row and moves to the next level after three races. Progress is written through
 * SaveManager.saveCareer after each of these steps.
 */
public final class GameState {
	private static boolean over;
	private static String[] opponents;
	private static String[] carNames;
	private static final int[] points;
	private static int level;
	private static int races;
	private static int playerGroup;
	private static int playerVariant;

	private static MenuOption[][] grid;
	private static MenuOption[] row;

	static {
		grid = new MenuOption[4][5];
		row = new MenuOption[5];
		// Points for the five finishing places, highest first; getPoints gives 0 for any index
		// outside 0 to 4.
		points = new int[] { 15, 10, 7, 5, 3 };
	}

	private static void loadLevel(int levelIndex) {
		MenuOption[] options = grid[levelIndex];
		options[0] = new MenuOption(null, -1, -1, true);
		GameAssets.copyCarNames(carNames);
		int count = GameAssets.getCarCount();

		// Drop entries that start with a label of an earlier level
		for (int entry = count - 1; entry >= 0; --entry) {
			search:
			for (int previous = 0; previous < levelIndex; ++previous) {
				for (int column = 0; column < 4; ++column) {
					// Compares against columns 0 to 3 of every earlier level's row, in the order
					// those rows stand now.
					if (carNames[entry].startsWith(grid[previous][column].getLabel())) {
						System.arraycopy(carNames, entry + 1, carNames, entry, count - entry - 1);
						--count;
						break search;
					}
				}
			}
		}

		GameEngine.pickOpponents(carNames, count, opponents, levelIndex);

		for (int column = 1; column <= 4; ++column) {
			String label = opponents[column - 1];
			options[column] = new MenuOption(
				GameAssets.getNamePart(label),
				GameAssets.getLevelOf(label),
				0,
				false
			);
		}
	}

	/**
	 * Gives each opponent cell of the current level variant 1, dropping to 0 for a repeat of
	 * the same group right after; the player's group gets the other variant than the player's.
	 */
	private static void assignVariants() {
		int column = 1;
		int group;
		int previousGroup = -1;
		int variant = 1;

		while (true) {
			if (column > 4) {
				return;
			}

			group = grid[level][column].group;
			// A run of equal groups yields 1, 0, 1, 0: after 0 the decrement goes below zero and
			// restarts at 1.
			if (previousGroup != group || --variant < 0) {
				variant = 1;
			}

			if (group == playerGroup) {
				variant = 1 - playerVariant;
			}

			grid[level][column].variant = variant;
			previousGroup = group;
			++column;
		}
	}

	static MenuOption getCell(int levelIndex, int column) {
		return grid[levelIndex][column];
	}

	static void setCell(int levelIndex, int column, MenuOption option) {
		grid[levelIndex][column] = option;
	}

	/**
	 * Checks columns 0 to 4 in turn; returns -1 when no cell in the row has the player flag.
	 */
	static int findPlayer(int levelIndex) {
		int column = 0;

		while (true) {
			if (grid[levelIndex][column].player) {
				return column;
			}

			++column;
			if (column > 4) {
				return -1;
			}
		}
	}

	/**
	 * Relies on the player's cell being present; a -1 from findPlayer would throw here.
	 */
	private static MenuOption playerCell(int levelIndex) {
		int column = findPlayer(levelIndex);
		return grid[levelIndex][column];
	}

	private static void setPlayerCar(int group, int variant) {
		// The player's car is only changed before the first race of a level; later calls only
		// store the value in playerGroup or playerVariant.
		if (races == 0) {
			MenuOption option;
			(option = playerCell(level)).group = group;
			option.variant = variant;
		}
	}

	static void reset() {
		opponents = new String[4];
		carNames = new String[GameAssets.getCarCount()];
		// Level -1 makes hasLevel false until startLevel or setLevel runs.
		level = -1;
		over = false;
	}

	static int getPoints(int index) {
		return index >= 0 && index < points.length ? points[index] : 0;
	}

	static int getPointCount() {
		return points.length;
	}

	static boolean hasLevel() {
		return level >= 0;
	}

	static void startLevel() {
		// True unless the career was already on level 0; the value is passed on to saveCareer.
		boolean changed = level != 0;
		level = 0;
		races = 0;
		loadLevel(0);
		SaveManager.saveCareer(changed);
	}

	static int getLevel() {
		return level;
	}

	static void setLevel(int value) {
		level = value;
	}

	static int getRaces() {
		return races;
	}

	static void setRaces(int value) {
		races = value;
	}

	static boolean hasRacesLeft() {
		return races < 3;
	}

	static void retryLevel() {
		races = 0;
		// Reads the player's car before loadLevel replaces the row, so that setPlayerCar can copy
		// it into the new player cell.
		int group = playerCell(level).group;
		int variant = playerCell(level).variant;
		loadLevel(level);
		setPlayerCar(group, variant);
		assignVariants();
		SaveManager.saveCareer(false);
	}

	static int levelState(int levelIndex) {
		// 0 means a later level, 1 the current one, 2 a finished one; once level 3 has had three
		// races, every level reports 2.
		if (levelIndex >= level && !isFinalLevel()) {
			return levelIndex == level ? 1 : 0;
		} else {
			return 2;
		}
	}

	static String statusSuffix(int levelIndex) {
		switch (levelState(levelIndex)) {
			case 1:
				return "_curr";
			case 2:
				return "_cmpl";
			default:
				return "_na";
		}
	}

	static String statusText(int levelIndex) {
		switch (levelState(levelIndex)) {
			case 1:
				return "_races: " + races + "/" + 3;
			case 2:
				StringBuffer buffer;
				return (buffer = (new StringBuffer()).append("_place: ")).append(findPlayer(levelIndex) + 1).append(" _of ").append(5).toString();
			default:
				return Localizer.getString("_cc");
		}
	}

	static String raceLabel(int index) {
		return "_race: " + (races + 1) + " _of " + 3;
	}

	static int getPlayerGroup() {
		return playerGroup;
	}

	static void setPlayerGroup(int group) {
		playerGroup = group;
		setPlayerCar(group, playerVariant);
	}

	static int getPlayerVariant() {
		return playerVariant;
	}

	static void setPlayerVariant(int variant, boolean refresh) {
		playerVariant = variant;
		setPlayerCar(playerGroup, variant);
		if (refresh) {
			assignVariants();
		}
	}

	static void finishRace() {
		int remaining = 5;
		MenuOption[] options = grid[level];

		int index;
		for (index = 0; index < 5; ++index) {
			// The player's cell can move, so finishOrder indexes the row as it stands before this
			// race.
			row[index] = options[GameEngine.finishOrder[index]];
			MenuOption option = row[index];
			// Place 0 earns points[4] = 3 and place 4 earns points[0] = 15, so the last
			// finishOrder entry gets the most.
			int earned = getPoints(5 - index - 1);
			// A negative total counts as none: a cell holding -1 that earns 3 ends with 3, not 2.
			option.points = option.points >= 0 ? option.points + earned : earned;
		}

		index = 0;

		// Sort the row by accumulated points, highest first
		while (true) {
			int best = 0;

			int other;
			for (other = 1; other < remaining; ++other) {
				// Using >= makes a tie go to the later row entry, which earned more this race; for
				// totals 10, 15, 15, best moves 0, 1, 2 and picks the third.
				if (row[other].points >= row[best].points) {
					best = other;
				}
			}

			options[index++] = row[best];

			for (other = best + 1; other < remaining; ++other) {
				row[other - 1] = row[other];
			}

			--remaining;
			if (remaining <= 0) {
				boolean advanced = false;
				// The level only moves on after three races when the player's cell is sorted
				// first; otherwise races stays at 3 or more and hasRacesLeft turns false. On level
				// 3 the career ends instead.
				if (++races >= 3 && options[0].player) {
					if (level < 3) {
						loadLevel(++level);
						races = 0;
						advanced = true;
					} else {
						over = true;
					}
				}

				SaveManager.saveCareer(advanced);
				return;
			}
		}
	}

	static boolean canAdvance(int slotIndex) {
		// Slot 0 is always open; later slots need a licence and must not pass the current level,
		// unless the game is over.
		return isGameOver()
			|| slotIndex == 0
			|| slotIndex > 0 && slotIndex <= level && GameAssets.isLicensed();
	}

	static void setOver(boolean flag) {
		over = flag;
	}

	static boolean isGameOver() {
		return over && GameAssets.isLicensed();
	}

	static boolean isFinalLevel() {
		return level == 3 && races == 3;
	}

	static int getSlotCount() {
		if (isGameOver()) {
			return 5;
		}
		// For example, level 2 with a licence gives 3 slots, and without one only 1; a finished
		// game gives 5.
		return level > 0 && GameAssets.isLicensed() ? level + 1 : 1;
	}

	static boolean isSelectable(int levelIndex) {
		return isGameOver()
			|| levelIndex == 0
			|| levelIndex > 0 && levelIndex <= level && GameAssets.isLicensed();
	}
}
