import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Main game controller and state machine. */
public final class GameEngine {
	// Value of an app property whose key is stored encoded
	static String hiddenPropertyValue = null;
	// Countdown in ms until the race standings are checked again
	private static int rankingCountdown = 3000;
	// Number of finish-order entries already added to the results
	private static int finisherCount;
	// Game loop running flag
	private static volatile boolean running = false;
	// Game loop thread
	static Thread gameThread = null;
	// MIDlet instance
	static MIDlet midlet;
	// Status overlay screen
	static StatusScreen statusScreen;
	// Game mode before the current one
	private static int previousMode;
	// Current game mode
	private static int currentMode;
	// Active screen state, -2 = uninitialized
	private static volatile int mode = -2;
	// Paused state flag
	private static volatile boolean paused;
	// Car group and variant of the player's car
	static int carGroup = 0;
	static int carVariant = 0;
	// Selected arena index
	static int selectedArena = 0;
	// Work buffers for car name lists
	private static String[] opponentNames = new String[4];
	private static String[] candidateNames = new String[4];
	// Elapsed race time saved when the race ended
	private static int savedElapsedMs;
	// Racer that has not finished yet
	private static int lastRacer;
	// Time of the last finished racer
	private static float lastFinishTime;
	// Finish order of racers
	static int[] finishOrder = new int[5];
	// Set when the standings should be recomputed at once
	private static volatile boolean rankingCheckPending;
	// Set once the in-race menu has been shown for the finished race
	private static boolean pauseMenuShown;
	// Attempts allowed before the demo notice is shown
	private static int defaultLives = 3;
	// Attempts remaining
	private static int lives;

	/** Initialize the game engine with the given MIDlet. */
	public static void start(MIDlet app) {
		midlet = app;
		Display display = Display.getDisplay(app);
		Screen.start2(display, 128, 160, -6, -7, -8);
		MenuScreens.init();
		RaceMenus.initScreens();
		String locale = midlet.getAppProperty("MobiLeap-Locale");
		if (locale == null) {
			try {
				locale = System.getProperty("microedition.locale");
			} catch (Exception ex) {
			}
		}
		hiddenPropertyValue = midlet.getAppProperty(MathUtil.shiftChars("|xs=6E\\y2C\\&##"));
		GameState2.init(locale);
		GameState.reset();
		ServerConnection.reset();
		IntTable.init();
		AudioManager.setDisplay(display);
		SaveManager.ensureStores();
		startGameThread();
	}

	/** Show the game canvas. */
	public static void restart() {
		Screen.showCanvas();
	}

	/** Stop the game engine and resources. */
	public static void stop() {
		// The loop checks running once per frame and waits at most 40 ms, so the join returns soon
		// after.
		running = false;
		try {
			gameThread.join();
		} catch (InterruptedException ex) {
		}
		AudioManager.stopPlayer();
		Screen.stopThreads();
	}

	/** Pause the game. */
	public static void pause() {
		paused = true;
		AudioManager.mute();
	}

	/** Resume the game. */
	public static void resume() {
		paused = false;
		AudioManager.restoreVolume();
		// Resuming during a single-player race reopens the in-race menu instead of letting play
		// continue straight away.
		if (mode == 3 && getCurrentMode() != 4) {
			showPauseMenu();
		}
	}

	/** Get the active screen state. */
	static int getMode() {
		return mode;
	}

	/** Get the current game mode. */
	static synchronized int getCurrentMode() {
		return currentMode;
	}

	/** Get the previous game mode. */
	private static synchronized int getPreviousMode() {
		return previousMode;
	}

	/** Set the current game mode, saving the previous one. */
	private static synchronized void setMode(int newMode) {
		// Synchronized so the previous and current modes always change together. Game mode 1
		// relies on getting the previous mode back.
		previousMode = currentMode;
		currentMode = newMode;
	}

	/** Start an exit thread. */
	static void startExitThread() {
		new ExitThread().start();
	}

	/** Start the main game thread. */
	private static synchronized void startGameThread() {
		gameThread = new StartupThread();
		running = true;
		gameThread.start();
	}

	/** Load menu resources while the intro is shown. */
	static void loadIntro() {
		SpinnerScene intro;
		Screen.setScene(intro = new SpinnerScene(GameAssets.openResource("intro.dat")));
		Screen.showCanvas();
		// Waits until the intro allows loading to continue.
		intro.awaitSignal();
		GameAssets.applyLang();
		GameAssets.loadBoot();
		GameAssets.loadTextures();
		intro.stop();
		StatusScreen.panelFont = GameAssets.getModelSet(0);
		StatusScreen.font = GameAssets.getModelSet(1);
		Screen.setFont(2, GameAssets.getModelSet(1));
		Screen.setFont(1, GameAssets.getModelSet(3));
		ActionTimeline.init();
		SceneStack.init();
		Hud.loadSprite(GameAssets.getImage(4));
		StatusScreen.barBackground = GameAssets.getImage(0);
		StatusScreen.speedBar = GameAssets.getImage(1);
		StatusScreen.damageBar = GameAssets.getImage(2);
		StatusScreen.throttleBar = GameAssets.getImage(3);
		// For level 0 the sound menu is skipped; for other levels the loader waits until it is
		// answered.
		if (GameState2.getVolume() != 0) {
			MenuScreens.showSoundMenu();
			GameState2.awaitSignal();
		}

		ActionTimeline.clear();
		// The intro frames are released only after the main menu scene replaces them.
		intro.waitForIdle();
		SceneManager.initialize(GameAssets.getModelSet(2));
		(statusScreen = new StatusScreen()).updateClip();
		showMenuBackground();
		MenuScreens.showMainMenu();
		Screen.setScene(statusScreen);
		intro.releaseFrames();
	}

	/** Main game loop. Updates the scene each frame and checks the race standings. */
	static void runLoop() {
		int frameTime = 0;
		// stop() clears running and joins this thread, so any wait here must stay bounded for the
		// join to return.
		synchronized (gameThread) {
			while (running) {
				long frameStart = System.currentTimeMillis();
				if (SceneManager.getObjectCount() > 0 && !paused) {
					Screen.requestFrameAndWait();
					// frameTime is the full length of the previous frame, wait included, so the
					// scene advances by real elapsed time.
					SceneManager.update(frameTime);
					if (mode == 3) {
						// A forced recheck zeroes the countdown so the standings are examined in
						// this same frame, not up to 3000 ms later.
						if (rankingCheckPending) {
							rankingCheckPending = false;
							SceneManager.computeRanking();
							rankingCountdown = 0;
						}
						// With a 40 ms frame the standings are checked about every 75 frames
						// unless rankingCheckPending forces it.
						if ((rankingCountdown -= frameTime) <= 0) {
							if (SceneManager.finishRequested && !pauseMenuShown) {
								showPauseMenu();
								pauseMenuShown = true;
							}

							int sortedCount = SceneManager.getSortedCount();
							int racerCount = SceneManager.getRacerCount();
							// The race counts as over once all racers but one are sorted. With 5
							// racers, 4 sorted entries are enough and the last one is added below.
							if (sortedCount >= racerCount - 1) {
								System.arraycopy(SceneManager.getSortedOrder(), 0, finishOrder, 0, sortedCount);
								// Exactly one racer is left: it is placed last and gets its own
								// result row, since addFinishers only added rows for sorted racers.
								if (sortedCount == racerCount - 1) {
									lastRacer = SceneManager.findUnfinished();
									// lastFinishTime keeps the time of the last sorted racer, which
									// onContinueChosen later compares against the lap record.
									lastFinishTime = SceneManager.getRacer(finishOrder[sortedCount - 1]).getDestroyTime();
									Vehicle racer;
									RaceMenus.addRaceRow((racer = SceneManager.getRacer(lastRacer)).getLabel(), racer.getName(), racer.getDestroyTime(),
											lastRacer == SceneManager.getCurrentIndex(), getCurrentMode() == 3);
									// finishOrder now holds a full finish order of racerCount
									// entries.
									finishOrder[sortedCount] = lastRacer;
								}

								statusScreen.setVisible(false);
								SceneManager.clearPlayerInput();
								int gameMode;
								// Game mode 1 is the single-car scene from startTestDrive; it
								// returns to the mode it came from, not to the results.
								if ((gameMode = getCurrentMode()) == 1) {
									setMode(getPreviousMode());
									showCarParameters();
									ActionTimeline.resume();
								} else {
									// Mode 6 marks the results screen. resumeRace and
									// onContinueChosen check it, so it is set before the menus are
									// shown.
									mode = 6;
									// Saved before showArenaOverview clears the scene, so onRestartConfirmed
									// and onContinueChosen still see the finished race's time.
									savedElapsedMs = SceneManager.getElapsedMs();
									showArenaOverview();
									paused = false;
									MenuScreens.setGameMenuItem(8, true);
									MenuScreens.setGameMenuItem(9, gameMode == 4);
									MenuScreens.setGameMenuFlag(false);
									MenuScreens.showGameMenu();
									RaceMenus.showRaceResults();
								}
							}

							// The countdown restarts after every check, whether or not the race
							// had ended.
							rankingCountdown = 3000;
						}

						int sceneMode;
						if ((sceneMode = SceneManager.getMode()) == 1) {
							BluetoothManager.sendState();
						} else if (sceneMode == 2) {
							BluetoothManager.sendInput();
						}
					}
				}

				int busyTime;
				// A short frame sleeps off the rest of its 40 ms. A long frame still sleeps a full
				// 40 ms when the scene is in mode 2, otherwise it only yields.
				if ((busyTime = (int) (System.currentTimeMillis() - frameStart)) < 40) {
					try {
						gameThread.wait(40 - busyTime);
					} catch (InterruptedException ex) {
					}
				} else if (SceneManager.getMode() == 2) {
					try {
						gameThread.wait(40L);
					} catch (InterruptedException ex) {
					}
				} else {
					Thread.yield();
				}

				frameTime = (int) (System.currentTimeMillis() - frameStart);
			}

		}
	}

	/** Add result rows for racers that finished since the last call. */
	public static void addFinishers(int unused, int count, int[] order) {
		if (mode == 3) {
			int playerIndex = SceneManager.getCurrentIndex();
			for (int index = finisherCount; index < count; ++index) {
				int racerIndex;
				Vehicle racer;
				RaceMenus.addRaceRow((racer = SceneManager.getRacer(racerIndex = order[index])).getLabel(), racer.getName(), racer.getDestroyTime(), racerIndex == playerIndex,
						getCurrentMode() == 3);
				// When the local player finishes, the scene is asked to end the race. runLoop then
				// shows the in-race menu once at its next check.
				if (racerIndex == playerIndex) {
					SceneManager.finishRace();
				}
			}

			// Any new finisher delays the next standings check by a full 3000 ms.
			rankingCountdown = 3000;
			finisherCount = count;
		}
	}

	/** Advance the spinner while the engine is still uninitialized. */
	static void tickIntro(int unused) {
		if (mode == -2) {
			SpinnerScene.tickAll();
		}
	}

	/** Update the viewport. */
	static void setViewport(int x, int y, int width, int height) {
		SceneManager.setViewport(0, y, width, height);
	}

	/** Show the in-race menu and standings. */
	static void showPauseMenu() {
		SceneManager.clearPlayerInput();
		statusScreen.setVisible(false);
		int gameMode;
		// Game mode 1 skips the menu and goes back to the car parameters screen, the same as when
		// the race ends.
		if ((gameMode = getCurrentMode()) == 1) {
			setMode(getPreviousMode());
			showCarParameters();
			ActionTimeline.resume();
		} else {
			// Multiplayer races keep running behind the menu; other modes pause the scene.
			if (gameMode != 4) {
				paused = true;
			}

			// Item 8 is enabled only once a finish was requested. Item 9 is enabled while the race
			// is still open. In multiplayer, 8 is always off and 9 always on.
			MenuScreens.setGameMenuItem(8, gameMode == 4 ? false : SceneManager.finishRequested);
			MenuScreens.setGameMenuItem(9, gameMode == 4 ? true : mode != 6 && !SceneManager.finishRequested);
			MenuScreens.setGameMenuFlag(true);
			MenuScreens.showGameMenu();
			// The standings are shown only if at least one racer has already finished.
			if (finisherCount > 0) {
				RaceMenus.showRaceResults();
			}
		}
	}

	/** Add the listed cars to the scene as opponents. */
	private static void addOpponents(int count, String[] names) {
		int lastGroup = -1;
		int variant = 1;
		for (int i = 0; i < 4; ++i) {
			String name;
			int group = GameAssets.getLevelOf(name = names[i]);
			// A new group or a run below 0 starts again at variant 1.
			if (lastGroup != group || --variant < 0) {
				variant = 1;
			}
			// An opponent in the player's group takes the other variant, so it never matches the
			// player's car.
			if (group == carGroup) {
				variant = 1 - carVariant;
			}
			Vehicle car;
			(car = GameAssets.selectCar(group, variant)).setLabel(GameAssets.getNamePart(name));
			SceneManager.addObject(car);
			lastGroup = group;
		}
	}

	/** Move random entries of the source into the target; returns the new target offset. */
	private static int pickRandom(String[] source, int count, String[] target, int offset, int picks) {
		// Seeding with the clock means two calls in the same millisecond pick the same positions.
		Random random = new Random(System.currentTimeMillis());
		while (picks-- > 0) {
			int pick = random.nextInt(count);
			target[offset++] = source[pick];
			if (pick < count - 1) {
				System.arraycopy(source, pick + 1, source, pick, count - pick - 1);
			}
			--count;
		}

		return offset;
	}

	/** Copy names whose digit after '/' lies between min and max. */
	private static int filterByRange(String[] source, int count, String[] target, int offset, int min, int max) {
		int found = 0;
		for (int i = 0; i < source.length && found < target.length; ++i) {
			String name;
			int digit;
			if ((digit = (name = source[i]).charAt(name.indexOf('/') + 1) - 48) >= min && digit <= max) {
				target[found++] = source[i];
			}
		}

		return found;
	}

	/** Pick opponent car names by class for the given arena. */
	static void pickOpponents(String[] names, int count, String[] target, int listMode) {
		int start = 0;
		int filtered;
		int next;
		int nextAfter;
		switch (listMode) {
		case 0:
			// Each filter overwrites candidateNames, so every pick has to happen before the next
			// filter runs.
			filtered = filterByRange(names, count, candidateNames, start, 0, 0);
			next = pickRandom(candidateNames, filtered, target, start, 1);
			filtered = filterByRange(names, count, candidateNames, start, 1, 1);
			nextAfter = pickRandom(candidateNames, filtered, target, next, 2);
			filtered = filterByRange(names, count, candidateNames, start, 2, 2);
			pickRandom(candidateNames, filtered, target, nextAfter, 1);
			break;
		case 1:
			filtered = filterByRange(names, count, candidateNames, start, 0, 0);
			next = pickRandom(candidateNames, filtered, target, 0, 1);
			filtered = filterByRange(names, count, candidateNames, start, 1, 1);
			nextAfter = pickRandom(candidateNames, filtered, target, next, 1);
			filtered = filterByRange(names, count, candidateNames, start, 2, 2);
			pickRandom(candidateNames, filtered, target, nextAfter, 2);
			break;
		case 2:
			filtered = filterByRange(names, count, candidateNames, start, 1, 1);
			next = pickRandom(candidateNames, filtered, target, start, 1);
			filtered = filterByRange(names, count, candidateNames, start, 2, 2);
			nextAfter = pickRandom(candidateNames, filtered, target, next, 1);
			filtered = filterByRange(names, count, candidateNames, start, 3, 3);
			pickRandom(candidateNames, filtered, target, nextAfter, 2);
			break;
		case 3:
			filtered = filterByRange(names, count, candidateNames, start, 1, 1);
			next = pickRandom(candidateNames, filtered, target, start, 1);
			filtered = filterByRange(names, count, candidateNames, start, 2, 2);
			nextAfter = pickRandom(candidateNames, filtered, target, next, 1);
			filtered = filterByRange(names, count, candidateNames, start, 3, 3);
			next = pickRandom(candidateNames, filtered, target, nextAfter, 1);
			// The fourth opponent in arena 3 comes from class 4 only when GameState allows
			// advancing from this arena.
			if (GameState.canAdvance(listMode)) {
				filtered = filterByRange(names, count, candidateNames, start, 4, 4);
			} else {
				filtered = filterByRange(names, count, candidateNames, start, 3, 3);
			}

			pickRandom(candidateNames, filtered, target, next, 1);
		}

	}

	/** Reset the scene to the arena overview. */
	private static void showArenaOverview() {
		synchronized (SceneManager.class) {
			SceneManager.clear();
			SceneManager.addObject(GameAssets.getArena(selectedArena));
			SceneManager.startRace(-1, 0, -1);
			SceneManager.tweenTo(1.0F, 15.0F);
			SceneManager.setHeadingSpeed(0.10471976F);
		}
	}

	/** Set up a race with the player's car and random opponents. */
	private static void setUpQuickRace() {
		synchronized (SceneManager.class) {
			// Clears per-race counters before cars are added, so results from the last race cannot
			// leak into this one.
			resetRace();
			SceneManager.addObject(GameAssets.getArena(selectedArena));
			Vehicle car;
			(car = GameAssets.selectCar(carGroup, carVariant)).setLabel(GameState2.getPlayerName());
			SceneManager.addObject(car);
			pickOpponents(GameAssets.getCarNames(), GameAssets.getCarCount(), opponentNames, selectedArena);
			addOpponents(4, opponentNames);
			SceneManager.startRace(0, 0, -1);
			SceneManager.resetCamera();
			SceneManager.setFocus(0);
			statusScreen.setVisible(true);
		}

		RaceMenus.clearRaceResults(5, false);
	}

	/** Set up a race for the current career level. */
	private static void setUpCareerRace() {
		synchronized (SceneManager.class) {
			resetRace();
			int level = selectedArena = GameState.getLevel();
			int slot = GameState.findPlayer(level);
			SceneManager.addObject(GameAssets.getArena(level));

			// Adds all 5 cars of the level grid. The player's position among them is the slot
			// found above.
			for (int i = 0; i <= 4; ++i) {
				MenuOption option;
				Vehicle car = GameAssets
						.selectCar((option = GameState.getCell(level, i)).group, option.variant);
				car.setLabel(option.getLabel());
				SceneManager.addObject(car);
			}

			SceneManager.startRace(slot, 0, -1);
			SceneManager.resetCamera();
			SceneManager.setFocus(slot);
			statusScreen.setVisible(true);
		}

		RaceMenus.clearRaceResults(5, true);
	}

	/** Reset race session. */
	private static void resetRace() {
		// finisherCount at 0 makes addFinishers list finishers from the start again. lastRacer -1
		// means no racer is left unfinished yet.
		finisherCount = 0;
		lastRacer = -1;
		rankingCheckPending = false;
		pauseMenuShown = false;
		SceneManager.clearPlayerInput();
		SceneManager.clear();
	}

	/** Switch to game mode 2 and show the arena selection. */
	static void startQuickGame() {
		paused = false;
		setMode(2);
		showArenaSelection();
	}

	/** Enter multiplayer mode as host or client. */
	static void startBluetoothGame(boolean hosting) {
		// Each multiplayer session starts with the full allowance of attempts, which isOutOfLives
		// uses up.
		lives = defaultLives;
		AudioManager.stop();
		paused = false;
		setMode(4);
		BluetoothManager.setHosting(hosting);
		if (hosting) {
			showArenaSelection();
		} else {
			waitForPlayers();
		}

	}

	/** Reset to the main menu background scene. */
	private static void showMenuBackground() {
		// Mode -1 is the main menu background. Mode -2, set only at startup, lets tickIntro tick
		// the spinner.
		mode = -1;
		AudioManager.stop();
		paused = false;
		setMode(0);

		synchronized (SceneManager.class) {
			SceneManager.clear();
			SceneManager.addObject(GameAssets.getArena(selectedArena));
			Vehicle car;
			// Negative cursor values are treated as 0 here, though other callers pass them through
			// unchanged.
			SceneManager.addObject(car = GameAssets.selectCar(carGroup >= 0 ? carGroup : 0, carVariant >= 0 ? carVariant : 0));
			pickOpponents(GameAssets.getCarNames(), GameAssets.getCarCount(), opponentNames, selectedArena);
			addOpponents(4, opponentNames);
			SceneManager.startRace(-1, 0, -1);
			// Both calls must stay inside the lock, because the scene is rebuilt while runLoop may
			// be updating it.
			SceneManager.tweenTo(10.0F, SceneManager.getArena().getRadius());
			SceneManager.setHeadingSpeed(0.05235988F);
		}

		AudioManager.stopAll();
	}

	/** Show the arena selection. */
	private static void showArenaSelection() {
		mode = 0;
		showArenaOverview();
		MenuScreens.showArenaMenu();
	}

	/** Show the car selection. */
	static void showCarSelection(boolean reset) {
		mode = 1;
		if (reset) {
			showArenaOverview();
		}

		// If the group cannot be selected, variant -1 is passed to selectCar.
		SceneManager.addRacer(GameAssets.selectCar(carGroup, GameState.isSelectable(carGroup) ? carVariant : -1), 0);
		SceneManager.tweenTo(2.0F, 6.0F);
		SceneManager.setHeadingSpeed(0.20943952F);
		MenuScreens.showCarMenu();
	}

	/** Show the parameters of the selected car. */
	private static void showCarParameters() {
		SceneManager.addRacer(GameAssets.selectCar(carGroup, carVariant), 0);
		SceneManager.tweenTo(2.0F, 6.0F);
		SceneManager.setHeadingSpeed(0.20943952F);
		mode = 2;
		MenuScreens.showParamsMenu();
	}

	/** Wait for multiplayer devices. */
	private static void waitForPlayers() {
		mode = 4;
		SceneManager.clear();
		MenuScreens.showServerWait();
		if (!BluetoothManager.hasDevices()) {
			RaceMenus.showWarnings();
			BluetoothManager.startListening();
		}
	}

	/** Handle arena selection. */
	static void onArenaChosen(int level) {
		if (getCurrentMode() == 3) {
			int state;
			// compareLevel returns 2 for some levels; those, or a career with races left, go to
			// the career details. Only state 1 can open the car selection.
			if ((state = GameState.levelState(level)) != 2 && GameState.getRaces() <= 0) {
				if (state == 1) {
					if (GameState.canAdvance(level)) {
						ActionTimeline.removeByKind(5);
						showCarSelection(false);
					} else if (getCurrentMode() == 3 && canContinue() && level == GameState.getLevel()) {
						RaceMenus.showDemo();
					}
				}
			} else if (GameState.canAdvance(level)) {
				ActionTimeline.removeByKind(5);
				showCareerLevel(selectedArena);
			}
		} else if (getCurrentMode() != 0) {
			if (GameState.canAdvance(level)) {
				ActionTimeline.removeByKind(5);
				showCarSelection(false);
			}
		} else {
			MenuScreens.showRecordsBasic();
		}

	}

	/** Select an arena and show it. */
	static void selectArena(int arenaIndex) {
		selectedArena = arenaIndex;
		SceneManager.setArena(GameAssets.getArena(arenaIndex));
	}

	/** Return to the main menu from the current mode. */
	static void leaveArenaSelection() {
		int gameMode;
		// A multiplayer game with live devices asks before disconnecting instead of leaving at
		// once.
		if ((gameMode = getCurrentMode()) == 4 && BluetoothManager.hasDevices()) {
			MenuScreens.showDisconnectPrompt();
		} else if (gameMode == 3) {
			ActionTimeline.clear();
			showMenuBackground();
			MenuScreens.showMainMenu();
			MenuScreens.showGameModeMenu();
		} else {
			ActionTimeline.removeByKind(5);
			showMenuBackground();
		}

	}

	/** Show the career details for the given level. */
	private static void showCareerLevel(int level) {
		int state;
		if ((state = GameState.levelState(level)) != 0) {
			ActionTimeline.clear();
			showArenaOverview();
			RaceMenus.buildArenaDetail(selectedArena, state != 1);
			RaceMenus.showArenaList();
			if (state == 1) {
				MenuScreens.setRaceEnabled(GameState.hasRacesLeft());
				MenuScreens.showCareerRaceMenu();
			}
		}

	}

	/** Show the arena selection for the current career level. */
	static void showCareerArenas() {
		ActionTimeline.clear();
		SceneStack.clear();
		selectedArena = GameState.getLevel();
		showArenaSelection();
	}

	/** Retry the current career level. */
	static void retryCareerLevel() {
		ActionTimeline.clear();
		SceneStack.clear();
		GameState.retryLevel();
		showCareerLevel(GameState.getLevel());
	}

	/** Show the statistics for the current career level. */
	static void showRacePoints() {
		ActionTimeline.removeByKind(24);
		SceneStack.removeById(6);
		RaceMenus.buildStatistics(GameState.getLevel());
		RaceMenus.showStatistics();
	}

	/** Show the career details for the current level. */
	static void showCurrentCareerLevel() {
		showCareerLevel(GameState.getLevel());
	}

	/** Select a car group and show its car. */
	static void selectCarGroup(int group) {
		carGroup = group;
		carVariant = 0;
		Vehicle car;
		(car = GameAssets.selectCar(group, GameState.isSelectable(group) ? 0 : -1)).state[6] = -0.5F;
		car.state[7] = 0.1F;
		SceneManager.addRacer(car, 0);
	}

	/** Confirm the car selection and show its parameters. */
	static void onCarChosen(int group) {
		if (GameState.isSelectable(group)) {
			if (getCurrentMode() == 3) {
				// In career mode the confirmed group is also stored as the leader.
				GameState.setPlayerGroup(group);
			}

			ActionTimeline.removeByKind(6);
			showCarParameters();
		}
	}

	/** Handle continue action from menu. */
	static void leaveCarSelection() {
		if (getCurrentMode() == 4 && !BluetoothManager.hosting) {
			MenuScreens.showDisconnectPrompt();
		} else {
			ActionTimeline.removeByKind(6);
			showArenaSelection();
		}

	}

	/** Start career mode, optionally from the beginning. */
	static void startCareer(boolean fresh) {
		paused = false;
		setMode(3);
		selectedArena = fresh ? 0 : GameState.getLevel();
		showArenaSelection();
		if (fresh) {
			if (!GameState.hasLevel()) {
				RaceMenus.showCareer();
			}

			GameState.startLevel();
		}

	}

	/** Set up a scene with the player's car only. */
	static void startTestDrive() {
		ActionTimeline.pause();
		setMode(1);

		synchronized (SceneManager.class) {
			SceneManager.clear();
			SceneManager.addObject(GameAssets.getArena(selectedArena));
			SceneManager.addObject(GameAssets.selectCar(carGroup, carVariant));
			SceneManager.startRace(0, 0, -1);
			SceneManager.resetCamera();
			SceneManager.setFocus(0);
			statusScreen.setVisible(true);
		}

	}

	/** Handle the fire key on the car parameters screen. */
	static void onStartChosen() {
		ActionTimeline.removeByKind(9);
		if (getCurrentMode() == 4) {
			// The host either starts hosting when there are no devices yet, or, with more than one
			// peer, fills the free slots with computer cars and sends the arena and player name. A
			// peer count of 1 or less ends in the "_srchf" message.
			if (BluetoothManager.isHosting()) {
				MenuScreens.setGameMenuItem(26, true);
				mode = 5;
				SceneManager.clear();
				if (!BluetoothManager.hasDevices()) {
					RaceMenus.showSearch();
					RaceMenus.showConnect();
					BluetoothManager.startHosting(carGroup, carVariant);
					return;
				}

				BluetoothManager.setLocalPeer(carGroup, carVariant, GameState2.getPlayerName());
				BluetoothManager.pruneConnections();
				if (BluetoothManager.getPeerCount() > 1) {
					addComputerCars();
					RaceMenus.refreshPeers();
					BluetoothManager.notifyPeers();
					RaceMenus.showPeers();
					BluetoothManager.sendInvite(selectedArena, GameState2.getPlayerName());
				} else {
					showBluetoothMessage("_srchf");
				}
			} else {
				MenuScreens.setGameMenuItem(26, false);
				RaceMenus.refreshPeers();
				BluetoothManager.notifyPeers();
				RaceMenus.showPeers();
				SceneManager.clear();
				// A client only replies with its car choice; the host starts the race.
				BluetoothManager.sendJoinReply(carGroup, carVariant);
			}
		} else if (getCurrentMode() == 3) {
			GameState.setPlayerVariant(carVariant, true);
			showCareerLevel(selectedArena);
		} else {
			ActionTimeline.clear();
			MenuScreens.setGameMenuItem(26, true);
			AudioManager.stop();
			mode = 3;
			setUpQuickRace();
		}

	}

	/** Start a race for the current career level. */
	static void startCareerRace() {
		ActionTimeline.clear();
		MenuScreens.setGameMenuItem(26, true);
		AudioManager.stop();
		mode = 3;
		setUpCareerRace();
	}

	/** Handle back key press. */
	static void onAbortConfirmed() {
		ActionTimeline.clear();
		SceneStack.clear();
		if (getCurrentMode() == 4) {
			if (BluetoothManager.isHosting()) {
				// isOutOfLives uses up an attempt on every call, so back, next and confirm each
				// count against the allowance.
				if (isOutOfLives()) {
					leaveMultiplayer();
					RaceMenus.showDemo();
				} else {
					BluetoothManager.sendSearchStart();
					BluetoothManager.pruneConnections();
					if (BluetoothManager.getPeerCount() > 1) {
						BluetoothManager.resetPeers(false);
						showArenaSelection();
					} else {
						showBluetoothMessage("_srchf");
					}
				}
			} else {
				leaveMultiplayer();
			}
		} else if (getCurrentMode() == 3) {
			// In career mode, back does not leave the race. It forces an immediate standings check
			// and resumes play.
			rankingCheckPending = true;
			resumeRace();
		} else {
			showMenuBackground();
			MenuScreens.showMainMenu();
		}

	}

	/** Start the next race with the same setup. */
	static void onRestartConfirmed() {
		ActionTimeline.clear();
		SceneStack.clear();
		if (getCurrentMode() == 4) {
			if (isOutOfLives()) {
				leaveMultiplayer();
				RaceMenus.showDemo();
			} else if (BluetoothManager.isHosting()) {
				mode = 5;
				BluetoothManager.sendSearchStop();
				BluetoothManager.pruneConnections();
				if (BluetoothManager.getPeerCount() > 1) {
					addComputerCars();
					BluetoothManager.sendPeerList();
					startBluetoothRace(BluetoothManager.getPeers(), BluetoothManager.getPeerCount(), 0);
					SceneManager.resetCamera();
				} else {
					showBluetoothMessage("_srchf");
				}
			} else {
				leaveMultiplayer();
			}
		} else {
			// Read before mode is overwritten; mode 6 means the scene was already reset, so the
			// saved time is used instead of the live one.
			int previousState = mode;
			mode = 3;
			// Career races rebuild the level grid. Other modes first store the last race time,
			// then set up a random field.
			if (getCurrentMode() == 3) {
				setUpCareerRace();
			} else {
				IntTable.addAcc(selectedArena, previousState == 6 ? savedElapsedMs : SceneManager.getElapsedMs());
				setUpQuickRace();
			}

			paused = false;
		}

	}

	/** Resume the race unless the results are shown. */
	static void resumeRace() {
		if (mode != 6) {
			SceneStack.removeById(4);
			paused = false;
			statusScreen.setVisible(true);
		}
	}

	/** Select a car variant and show it. */
	static void selectCarVariant(int variant) {
		carVariant = variant;
		SceneManager.addRacer(GameAssets.selectCar(carGroup, carVariant), 0);
	}

	/** Leave the current level. */
	static void returnToMenu() {
		leaveMultiplayer();
	}

	/** Stop multiplayer and return to the main menu. */
	static void leaveMultiplayer() {
		SceneStack.clear();
		ActionTimeline.clear();
		BluetoothManager.stopAll();
		showMenuBackground();
		MenuScreens.showMainMenu();
	}

	/** Leave the level, set the Bluetooth status message and show the Bluetooth menu. */
	static void showBluetoothMessage(String message) {
		leaveMultiplayer();
		RaceMenus.setBluetoothStatus(message);
		RaceMenus.showBluetooth();
	}

	/** Handle confirm on the race screen. */
	static void onContinueChosen() {
		ActionTimeline.clear();
		SceneStack.clear();
		switch (getCurrentMode()) {
		case 2:
			if (mode == 6) {
				int newRecord = 0;
				IntTable.addAcc(selectedArena, savedElapsedMs);
				int best;
				// Only when lastRacer is 0 does the time count as a record. The stored value
				// divided by 10 is compared with the time in hundredths of a second. For example,
				// lastFinishTime 12.34 gives 1234, and a stored 12500 gives 1250, which is greater, so
				// it is a new record. A negative stored value means there is no record yet.
				if (lastRacer == 0 && ((best = IntTable.getMin(selectedArena)) < 0 || best / 10 > (int) (lastFinishTime * 100.0F))) {
					IntTable.setRowSeconds(selectedArena, carGroup, lastFinishTime);
					newRecord = 1;
				}

				SaveManager.saveRecords(false);
				showMenuBackground();
				if (newRecord != 0) {
					RaceMenus.buildNewRecord(lastFinishTime);
					RaceMenus.showNewRecord();
				} else {
					MenuScreens.showMainMenu();
				}
			} else {
				rankingCheckPending = true;
				resumeRace();
			}
			break;
		case 3:
			if (mode == 6) {
				// Read before finishRace changes the career state, so the settings screen reflects
				// the state as it was before the race.
				boolean gameOver = GameState.isGameOver();
				GameState.finishRace();
				showCareerLevel(selectedArena);
				if (GameState.getRaces() == 0 || GameState.isFinalLevel()) {
					if (canContinue()) {
						RaceMenus.showDemo();
					} else {
						RaceMenus.buildUnlocks(gameOver);
						RaceMenus.showUnlocks();
					}
				}
			} else {
				rankingCheckPending = true;
				resumeRace();
			}
			break;
		case 4:
			if (isOutOfLives()) {
				leaveMultiplayer();
				RaceMenus.showDemo();
			} else if (BluetoothManager.isHosting()) {
				BluetoothManager.sendSearchStart();
				BluetoothManager.pruneConnections();
				if (BluetoothManager.getPeerCount() > 1) {
					BluetoothManager.resetPeers(false);
					showArenaSelection();
				} else {
					showBluetoothMessage("_srchf");
				}
			} else {
				leaveBluetoothRace();
			}
		}

	}

	/** Use up one attempt; true once none are left in a limited game. */
	private static boolean isOutOfLives() {
		if (!canContinue()) {
			return false;
		} else if (--lives <= 0) {
			return true;
		} else {
			return false;
		}
	}

	/** Close the network screen and reset the scene unless it should be kept. */
	static void onNetworkDone(boolean keepScene) {
		ActionTimeline.removeByKind(14);
		SceneStack.removeById(18);
		// If keepScene is true, the current scene is left as it is.
		if (!keepScene) {
			showMenuBackground();
		}

	}

	/** Leave the level and show the "_cl" message. */
	static void onLinkLost() {
		showBluetoothMessage("_cl");
	}

	/** Add an entry to the peer list. */
	static void addPeerName(String text) {
		RaceMenus.addPeer(text);
	}

	/** Show the search result or the connect menu. */
	static void showProbeResult(int status) {
		if (status == 0) {
			RaceMenus.showSearchResult();
		} else {
			RaceMenus.showConnectMenu();
		}

	}

	/** Refresh and show the peer list. */
	static void showPeers() {
		RaceMenus.refreshPeers();
		BluetoothManager.notifyPeers();
		RaceMenus.showPeers();
	}

	/** Fill free multiplayer slots with random computer cars. */
	private static void addComputerCars() {
		int count;
		// At most 4 cars in total: getSpeed sets the wanted number, and the free slots cap it.
		// With 3 peers, at most one computer car is added.
		if ((count = Math.min(GameState2.getBotCount(), 4 - BluetoothManager.getPeerCount())) > 0) {
			int found = GameAssets.collectCarNames(candidateNames, 0, 0, 4);
			pickRandom(candidateNames, found, opponentNames, 0, count);

			for (int i = 0; i < count; ++i) {
				String name;
				int slash = (name = opponentNames[i]).indexOf('/');
				// The class digit follows the '/', and the label is the part before it, as in
				// filterByRange.
				int group = name.charAt(slash + 1) - 48;
				int variant = 1;

				for (int j = 0; j < BluetoothManager.getPeerCount(); ++j) {
					ConnectionInfo peer = BluetoothManager.getPeer(j);

					// If a peer already drives this group, the computer car takes the other
					// variant.
					if (peer.group == group) {
						variant = 1 - peer.index;
						break;
					}
				}

				ConnectionInfo info;
				(info = new ConnectionInfo()).set(group, variant, name.substring(0, slash));
				BluetoothManager.addPeer(info);
			}
		}

	}

	/** Handle the end of the connection setup. */
	static void onConnected(int peerCount) {
		if (peerCount > 0) {
			addComputerCars();
			BluetoothManager.notifyPeers();
			BluetoothManager.sendInvite(selectedArena, GameState2.getPlayerName());
		} else {
			SceneStack.removeById(2);
			showMenuBackground();
		}

	}

	/** Mark the car of a disconnected peer as finished. */
	static void onDisconnected(int peerIndex) {
		new StringBuffer().append("Disconnected: ").append(BluetoothManager.getPeer(peerIndex).label).toString();
		// The peer index is also the racer index, because startBluetoothRace adds cars in peer order.
		SceneManager.getRacer(peerIndex).setFinished(true);
	}

	/** Select an arena and show the car selection. */
	static void selectAndPlay(int arenaIndex) {
		selectedArena = arenaIndex;
		showCarSelection(true);
	}

	/** Start a multiplayer race with the given peers. */
	static void startBluetoothRace(ConnectionInfo[] peers, int count, int playerIndex) {
		ActionTimeline.clear();
		SceneStack.removeById(2);
		mode = 3;
		boolean isHost = BluetoothManager.hosting;

		synchronized (SceneManager.class) {
			resetRace();
			SceneManager.addObject(GameAssets.getArena(selectedArena));
			int active = 0;

			// Cars are added in list order, so peer i becomes racer i.
			for (int i = 0; i < count; ++i) {
				ConnectionInfo peer;
				Vehicle car;
				(car = GameAssets.selectCar((peer = peers[i]).group, peer.index)).setLabel(peer.label);
				SceneManager.addObject(car);
				// Entry 0 always counts as active; other peers count only when extra is 0 or more.
				// The count is passed to startRace.
				if (i == 0 || peer.extra >= 0) {
					++active;
				}
			}

			// Scene mode 1 is for the host and 2 for a client; runLoop sends the race state or
			// the player's input based on these modes.
			SceneManager.startRace(playerIndex, isHost ? 1 : 2, active);
			SceneManager.resetCamera();
			SceneManager.setFocus(playerIndex);
			statusScreen.setVisible(true);
		}

		RaceMenus.clearRaceResults(count, false);
	}

	/** Update the peer list screen. */
	static void showPeerList(ConnectionInfo[] peers, int count) {
		RaceMenus.updatePeers(peers, count);
	}

	/** Start a multiplayer race with the given peers. */
	static void joinBluetoothRace(ConnectionInfo[] peers, int count, int playerIndex) {
		startBluetoothRace(peers, count, playerIndex);
	}

	/** Update a racer's name; a negative index means the local player. */
	static void onRacerRenamed(int racerIndex, String name) {
		int self;
		// A negative index stands for the local player: the stored name changes, and the player's
		// racer is renamed by its current index.
		if ((self = racerIndex < 0 ? 1 : 0) != 0) {
			GameState2.setPlayerName(name);
		}

		if (mode == 3) {
			int playerIndex = SceneManager.getCurrentIndex();
			if (self != 0) {
				SceneManager.setRacerName(playerIndex, name);
			} else if (racerIndex != playerIndex) {
				SceneManager.setRacerName(racerIndex, name);
			}

			// Clients send only their own name; the host relays every name change.
			if (getCurrentMode() == 4 && (self != 0 || BluetoothManager.isHosting())) {
				BluetoothManager.sendRacerName(racerIndex, name);
			}
		}

	}

	/** Handle a peer update; start the race once all peers are connected. */
	static void onPeerUpdate(int index, ConnectionInfo peer) {
		BluetoothManager.sendPeerList();
		// The race starts only when every peer has connected; until then each update refreshes a
		// single row.
		if (BluetoothManager.isReady()) {
			startBluetoothRace(BluetoothManager.getPeers(), BluetoothManager.getPeerCount(), 0);
		} else {
			RaceMenus.updatePeer(index, peer);
		}

	}

	/** Leave the race and wait for multiplayer devices. */
	static void leaveBluetoothRace() {
		statusScreen.setVisible(false);
		ActionTimeline.clear();
		SceneStack.clear();
		BluetoothManager.resetPeers(false);
		waitForPlayers();
	}

	/** Leave the race and wait for multiplayer devices. */
	static void goBack() {
		leaveBluetoothRace();
	}

	/** Show the arena selection. */
	static void chooseRecordsArena() {
		showArenaSelection();
	}

	/** Reset the lap records and show them. */
	static void resetLapRecords() {
		IntTable.reset();
		SaveManager.saveRecords(false);
		SceneStack.removeById(7);
		RaceMenus.buildLapRecords();
		RaceMenus.showLapRecords();
	}

	/** Start a server session for all arenas. */
	static void showTopTen() {
		ServerConnection.startQuery(false, -1);
	}

	/** Start a server session for all arenas, new mode. */
	static void showMyRank() {
		ServerConnection.startQuery(true, -1);
	}

	/** Start a server session for the selected arena. */
	static void showArenaTopTen() {
		ServerConnection.startQuery(false, selectedArena);
	}

	/** Start a server session for the selected arena, new mode. */
	static void showArenaRank() {
		ServerConnection.startQuery(true, selectedArena);
	}

	/** Start a server session. */
	static void publishRecords(int arena) {
		ServerConnection.startUpload(arena);
	}

	/** Ask the platform to open a URL; starts the exit thread on success. */
	private static boolean platformOpen(String url, boolean unused) {
		// A successful request starts the exit thread. Any exception is reported as false, with
		// nothing else changed.
		try {
			midlet.platformRequest(url);
			startExitThread();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/** Domain suffix for the current language. */
	private static String domainSuffix() {
		// Only the "ru" language selects the ".ru" domain; every other language uses ".com".
		return GameAssets.getLangNames()[GameState2.getLanguage()].equals("ru") ? ".ru" : ".com";
	}

	/** Get the MIDlet version. */
	static String getVersion() {
		String version;
		if ((version = midlet.getAppProperty("MIDlet-Version")) == null) {
			version = "UNKNOWN";
		}

		return version;
	}

	/** True if the current career level is past the first and the game is not licensed. */
	static boolean canContinue() {
		// True only when the career is past level 0 and the game is not licensed.
		return GameState.getLevel() > 0 && !GameAssets.isLicensed() ? true : false;
	}

	/** Open the WAP site. */
	static void openWap() {
		String base;
		if ((base = midlet.getAppProperty("wap")) == null) {
			base = "http://jag.example" + domainSuffix();
		}

		platformOpen(base, true);
	}

	/** Open the WAP posting page, optionally for an arena. */
	static void openWapArena(int arena) {
		String base;
		if ((base = midlet.getAppProperty("wap")) == null) {
			base = "http://jag.example" + domainSuffix();
		}

		String url;
		if (arena >= 0) {
			url = base + "/wap/?post&backendID=13&offset=0" + "&arena=" + Integer.toString(arena);
		} else {
			url = base + "/wap/?post&backendID=13&offset=0";
		}

		platformOpen(url, true);
	}

	/** Open the WAP link named by the "WapLinkName" property. */
	static void openWapLink() {
		String link = null;
		String linkName;
		if ((linkName = midlet.getAppProperty("WapLinkName")) != null) {
			link = midlet.getAppProperty(linkName);
		}

		if (link == null) {
			link = "http://wap.example" + domainSuffix();
		}

		platformOpen(link, true);
	}

	/** Open the game page of the WAP site. */
	static void openGameSite() {
		String url = "http://wap.example" + domainSuffix() + "/game/ca";
		platformOpen(url, true);
	}
}
