import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Screen device class for the full-screen UI.
 */
public final class Screen {
	/**
	 * Display device.
	 */
	private static Display display;

	/**
	 * The drawing canvas.
	 */
	private static Canvas canvas = null;

	/**
	 * Buffer width in pixel.
	 */
	private static int width;

	/**
	 * Buffer height in pixel.
	 */
	private static int height;

	/**
	 * Screen fonts.
	 */
	private static MultiFont[] fonts = new MultiFont[3];

	/**
	 * Platform code for the left soft key.
	 * 
	 * @see #translateKey
	 */
	private static int softLeft;

	/**
	 * Platform code for the right soft key.
	 * 
	 * @see #translateKey
	 */
	private static int softRight;

	/**
	 * Platform code for the middle soft key.
	 * 
	 * @see #keyName
	 * @see #translateKey
	 */
	private static int softMiddle;

	/**
	 * The game scene displayed on the background.
	 */
	private static BaseScreen scene = null;

	/**
	 * The frame thread.
	 */
	private static Thread renderThread = null;

	/**
	 * The pump thread, notified and waited on by {@link #requestFrameAndWait}.
	 */
	private static Thread logicThread = null;

	/**
	 * True if the threads should be running, false otherwise.
	 */
	static boolean running = false;

	/**
	 * Set by {@link #onShow} and cleared by {@link #onHide}; requested
	 * repaints are only flushed while it is set.
	 */
	private static boolean shown = false;

	/**
	 * Whether there is a repaint requested. 
	 */
	private static volatile boolean repaintRequested = false;

	/**
	 * Whether a frame requested by {@link #requestFrameAndWait} is pending.
	 */
	private static volatile boolean repainting = false;

	/**
	 * Flag indicating whether frames per second are shown.
	 */
	private static boolean showFps = false;

	/**
	 * FPS text buffer.
	 */
	private static final StringBuffer fpsText = new StringBuffer(2);

	/**
	 * Frames per second, measured in the paint method.
	 */
	private static int fps = 0;

	/**
	 * The accumulator for measuring frames per second.
	 */
	private static int fpsWindowMs = 0;

	/**
	 * Number of frames painted in the frame-per-second window.
	 */
	private static int fpsFrames = 0;

	/**
	 * Time in milliseconds when the last frame was painted.
	 */
	private static long lastFrameTime = 0L;

	/**
	 * Stop both threads at once.
	 * 
	 * <p>This method blocks until the threads exit.</p>
	 */
	public static void stopThreads() {
		// Threads exist only after start2, so stopping before that does nothing.
		if (renderThread != null) {
			running = false;
			// Both threads are woken before joining, so a thread waiting on its own monitor can
			// see running is false and exit.
			synchronized (renderThread) {
				renderThread.notifyAll();
			}
			try {
				renderThread.join();
			} catch (InterruptedException e) {}
			synchronized (logicThread) {
				logicThread.notifyAll();
			}
			try {
				logicThread.join();
			} catch (InterruptedException e) {}
		}
	}

	/**
	 * Initialize static resources and start the threads.
	 * 
	 * <p>The buffer size is always 128 by 160 pixels; the numeric
	 * parameters are not used.</p>
	 * 
	 * @param display The midlet display
	 * @param width Not used
	 * @param height Not used
	 * @param titleFontIndex Not used
	 * @param textFontIndex Not used
	 * @param hudFontIndex Not used
	 */
	public static synchronized void start2(Display display, int width, int height,
	int titleFontIndex, int textFontIndex, int hudFontIndex) {
		// The soft keys are fixed to -6, -7 and -8 instead of being probed.
		Screen.display = display;
		softLeft = -6;
		softRight = -7;
		softMiddle = -8;
		InputField.setClearMode(true);
		if (canvas == null) {
			canvas = new GameCanvas();
			canvas.setFullScreenMode(true);
		}
		// Threads ended by stopThreads cannot start again, so new ones take their place.
		if (renderThread == null || !renderThread.isAlive()) {
			renderThread = new FrameThread();
		}
		if (logicThread == null || !logicThread.isAlive()) {
			logicThread = new PumpThread();
		}
		
		// The buffer is fixed at 128 by 160 whatever the arguments or the canvas size.
		Screen.width = 128;
		Screen.height = 160;

		running = true;
		renderThread.start();
		logicThread.start();
	}

	/**
	 * Get the key name from a key code.
	 * 
	 * <p>Screen codes 0 to 4 give the joystick names; 6, 7 and 8 stand for
	 * the middle, left and right soft keys. Other keys are named through
	 * {@link Canvas#getKeyName}.</p>
	 *
	 * @param keyCode The key code
	 * @return The key name, or "&amp;" if the platform cannot name the key
	 * 
	 * @see #translateKey
	 */
	public static final String keyName(int keyCode) {
		// Screen codes 6, 7 and 8 map back to the platform soft key codes before naming.
		switch(keyCode) {
			case -1:
				return "?";
			case 0:
				return "_joyleft";
			case 1:
				return "_joyright";
			case 2:
				return "_joyup";
			case 3:
				return "_joydown";
			case 4:
				return "_joyfire";
			case 6:
				keyCode = softMiddle;
				break;
			case 7:
				keyCode = softLeft;
				break;
			case 8:
				keyCode = softRight;
				break;
			default:
				break;
		}
		// Printable codes are named by their own character, in upper case.
		if (MultiTapInput.isPrintable(keyCode)) {
			return String.valueOf((char) keyCode).toUpperCase();
		}
		String name;
		// Any exception, including a null name, gives "&".
		try {
			name = canvas.getKeyName(keyCode).toUpperCase();
		} catch (Exception e) {
			name = "&";
		}
		return name;
	}

	/**
	 * Set an application font.
	 * 
	 * @param index The font index
	 * @param font The font object
	 */
	public static void setFont(int index, MultiFont font) {
		if (index >= 0 && index < fonts.length) {
			fonts[index] = font;
		} else {
			throw new IllegalArgumentException("Invalid font id: " + index);
		}
	}

	/**
	 * Get an application font.
	 * 
	 * @param index The font index
	 */
	public static MultiFont getFont(int index) {
		if (index >= 0 && index < fonts.length) {
			return fonts[index];
		} else {
			throw new IllegalArgumentException("Invalid font id: " + index);
		}
	}

	/**
	 * Get the screen buffer width.
	 * 
	 * @return The screen buffer width in pixels
	 */
	public static int getScreenWidth() {
		return width;
	}

	/**
	 * Get the screen buffer height.
	 * 
	 * @return The screen buffer height in pixels
	 */
	public static int getScreenHeight() {
		return height;
	}

	/**
	 * Get the canvas width.
	 * 
	 * @return The canvas width in pixels
	 */
	public static int getCanvasWidth() {
		return canvas.getWidth();
	}

	/**
	 * Get the canvas height.
	 * 
	 * @return The canvas height in pixels
	 */
	public static int getCanvasHeight() {
		return canvas.getHeight();
	}

	/**
	 * Request a screen repaint.
	 * 
	 * <p>This call is non-blocking. To wait for the frame, see
	 * {@link #requestFrameAndWait}.</p>
	 */
	public static void requestRepaint() {
		repaintRequested = true;
	}

	/**
	 * Advance the scene and the overlays by 100 milliseconds and start
	 * a render loop if a repaint is requested.
	 */
	static synchronized void tick() {
		if (scene != null) {
			scene.tick(100);
		}
		if (ActionTimeline.isActive()) {
			ActionTimeline.scrollToward(100);
		}
		if (SceneStack.size() > 0) {
			SceneStack.tickAll(100);
		}
		// Render loops start only when something asked for a repaint this tick.
		if (repaintRequested) {
			startRenderLoop();
		}
	}

	/**
	 * Enable flushing of repaints and activate the scene.
	 */
	static synchronized void onShow() {
		shown = true;
		if (scene != null) {
			scene.onEnter();
		}
	}

	/**
	 * Disable flushing of repaints and deactivate the scene.
	 */
	static synchronized void onHide() {
		shown = false;
		if (scene != null) {
			scene.onExit();
		}
	}

	/**
	 * Perform a repaint request now.
	 * 
	 * <p>If flushing is enabled and a repaint is requested, the canvas is
	 * repainted at once. If flushing is disabled, the request flags are
	 * reset.</p>
	 */
	static void flushRepaint() {
		if (shown) {
			if (repaintRequested) {
				canvas.repaint();
				canvas.serviceRepaints();
			}
		} else {
			repainting = false;
			repaintRequested = false;
		}
	}

	/**
	 * Paint the screen.
	 * 
	 * @param graphics The graphics context to paint to
	 */
	static synchronized void paint(Graphics graphics) {
		graphics.clipRect(0, 0, width, height);
		// Painting holds the Localizer lock, so text cannot change mid-frame.
		synchronized (Localizer.getLock()) {
			if (scene != null) {
				scene.paint(graphics);
			}
			ItemList itemList = SceneStack.top();
			ItemGroup group = ActionTimeline.peekLast();
			boolean timelineActive = ActionTimeline.isActive();
			boolean drawTimeline = false;
			if (itemList != null) {
				// The timeline is drawn only when the list is positioned or hidden; otherwise its
				// scroll is reset.
				if (itemList.isPositioned() || !itemList.getVisible()) {
					drawTimeline = timelineActive;
				} else if (timelineActive) {
					ActionTimeline.resetScroll();
				}
				SceneStack.paintTop(graphics);
			} else {
				drawTimeline = timelineActive;
			}
			Hud.setShown(true);
			if (itemList != null && itemList.getVisible()) {
				int options = itemList.getCurrentOptions();
				Hud.setValue(0,
					(options & 1) != 0
						? itemList.getState(1)
						: -1);
				Hud.setValue(1,
					(options & 2) != 0
						? itemList.getState(2)
						: -1);
			} else if (timelineActive) {
				ItemGroup group2 = group;
				Hud.setValue(0, 0);
				Hud.setValue(1,
					ActionTimeline.hasMultiple()
						? group.getMode()
						: -1);
			} else {
				Hud.setShown(false);
			}
			if (Hud.isShown()) {
				Hud.drawBar(graphics);
			}
			if (drawTimeline) {
				ActionTimeline.paint(graphics);
			}
			long currentTimeMillis = System.currentTimeMillis();
			// The first frame only records its time; a rate is taken from later frames.
			if (lastFrameTime > 0) {
				int elapsed = (int) (currentTimeMillis - lastFrameTime);
				fpsWindowMs += elapsed;
				fpsFrames++;
				if (fpsWindowMs > 1000) {
					// The rate comes from a window just over a second: 12 frames in 1200 ms give
					// 10 fps.
					fps = (1000 * fpsFrames) / fpsWindowMs;
					StringBuffer fpsBuffer = fpsText;
					fpsBuffer.setLength(0);
					StringBuffer fpsBuffer2 = fpsText;
					MathUtil.appendInt(fpsBuffer2, 0, fps, false, 1);
					fpsWindowMs = 0;
					fpsFrames = 0;
				}
				MultiFont font = fonts[1];
				if (showFps && font != null) {
					// Values of 3 fps and below are shown in red.
					graphics.setColor(fps > 3 ? 0xFFFFFF : 0xFF0000);
					font.drawStringBuffer(graphics, 0, 0, fpsText);
				}
			}
			lastFrameTime = currentTimeMillis;
		}
		// Clearing both flags after painting releases any frame request still pending.
		repainting = false;
		repaintRequested = false;
	}

	/**
	 * Handle an input key event.
	 * 
	 * <p>The key code is translated by {@link #translateKey} and passed to
	 * the visible item list, the action timeline or the scene, in this
	 * order. The soft keys (screen codes 7 and 8) also update the HUD.</p>
	 * 
	 * @param keyCode The key code as returned by the implementation
	 * @param pressed Whether the key was pressed or released
	 */
	static synchronized void onKey(int keyCode, boolean pressed) {
		int stateChanged = translateKey(keyCode);
		boolean flag = false;
		// Soft keys 7 and 8 act on release only for the timeline and the scene, and update the HUD
		// on both press and release.
		if (stateChanged == 7 || stateChanged == 8) {
			flag = true;
		}
		ItemList itemList;
		if ((itemList = SceneStack.top()) == null || !itemList.getVisible()) {
			if (ActionTimeline.isActive()) {
				if (!flag) {
					ActionTimeline.applyKey(stateChanged, pressed);
				} else if (!pressed) {
					if (stateChanged == 7) {
						// The left soft key maps to timeline key 4; the right one maps to 5 only
						// when the timeline has several groups.
						ActionTimeline.applyKey(4, true);
					} else if (stateChanged == 8 && ActionTimeline.hasMultiple()) {
						ActionTimeline.applyKey(5, true);
					}
				}
			} else {
				if (scene != null) {
					if (!flag) {
						scene.onKey(stateChanged, pressed);
					} else if (!pressed) {
						scene.onKey(stateChanged, true);
					}
				}
			}
		} else {
			SceneStack.dispatchKey(stateChanged, pressed);
		}
		if (flag) {
			if (stateChanged == 7) {
				Hud.setFlag(0, pressed);
			} else if (stateChanged == 8) {
				Hud.setFlag(1, pressed);
			}
			if (Hud.isShown()) {
				// HUD changes only repaint while the HUD is shown.
				repaintRequested = true;
			}
		}
	}

	/**
	 * Set whether FPS is shown.
	 *
	 * @param showFps The flag value
	 */
	public static void setShowFps(boolean showFps) {
		Screen.showFps = showFps;
	}

	/**
	 * Translate a key code from the platform to a screen key code.
	 * 
	 * <p>Soft keys give 7 (left), 8 (right) and 6 (middle); the game actions
	 * up, left, right, down and fire give 2, 0, 1, 3 and 4. Other codes
	 * are returned unchanged.</p>
	 * 
	 * @param keyCode The platform key code
	 * @return The screen key code
	 */
	private static int translateKey(int keyCode) {
		if (keyCode == softLeft) {
			return 7;
		} else if (keyCode == softRight) {
			return 8;
		} else if (keyCode == softMiddle) {
			return 6;
		} else if (MultiTapInput.isPrintable(keyCode)) {
			return keyCode;
		} else {
			// Codes that have no game action stay unchanged; getGameAction errors leave action at
			// 0.
			int action = 0;

			try {
				action = canvas.getGameAction(keyCode);
			} catch (IllegalArgumentException e) {}

			switch(action) {
				case 1:
					keyCode = 2;
					break;
				case 2:
					keyCode = 0;
					break;
				case 5:
					keyCode = 1;
					break;
				case 6:
					keyCode = 3;
					break;
				case 8:
					keyCode = 4;
					break;
				default:
					break;
			}

			return keyCode;
		}
	}

	/**
	 * Set the current scene and start the drawing loop.
	 * 
	 * @param scene The scene to show on screen
	 */
	public static synchronized void setScene(BaseScreen scene) {
		Screen.scene = scene;
		startRenderLoop();
	}

	/**
	 * Request a repaint and wait for the pump thread, unless such a
	 * request is already pending.
	 */
	public static void requestFrameAndWait() {
		// Only one waiter at a time; a second call while one is pending returns at once.
		if (!repainting) {
			repainting = true;
			// The flag is set and the pump notified while holding its monitor, so the wake-up
			// cannot come before the wait.
			synchronized (logicThread) {
				repaintRequested = true;
				logicThread.notifyAll();
				try {
					logicThread.wait();
				} catch (InterruptedException e) {}
			}
		}
	}

	/**
	 * Start a worker thread for the drawing loop.
	 */
	public static void startRenderLoop() {
		// Every call starts a new thread.
		new WorkerThread().start();
	}

	/**
	 * Make the canvas current.
	 */
	public static void showCanvas() {
		display.setCurrent(canvas);
	}
}
