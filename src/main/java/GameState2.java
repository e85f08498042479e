/** Static storage of global game settings. */
public final class GameState2 {
    private static Object lock;
    private static boolean resumed;
    private static int currentTrack;
    private static int level;
    private static boolean vibrationEnabled;
    private static boolean soundEnabled;
    private static boolean hapticFeedback;
    private static boolean backlightOn;
    private static String platformName = "PLAYER";
    private static int speed;

    /**
     * Setters run in this order so their side effects on audio and rendering apply. The lock must
     * exist before awaitSignal or resume is called.
     */
    static void init(String initialLang) {
        lock = new Object();
        resumed = false;
        setVibration(true);
        setLevel(3);
        setHaptic(true);
        setSound(true);
        setBacklight(true);
        speed = 0;
        // Records the language index without reloading assets.
        setTrack(GameAssets.langIndexOf(initialLang), false);
    }

    static void setLevel(int level) {
        GameState2.level = level;
        AudioManager.setVolume(level);
        new StringBuffer().append("Level: ").append(level).toString();
    }

    static int getLevel() {
        return level;
    }

    /**
     * Blocks until resume is called, or returns at once if it already was. An interrupt also returns early.
     */
    static void awaitSignal() {
        synchronized (lock) {
            try {
                while (!resumed) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Without keepVolume, audio is muted and that setting is saved before waiters are woken.
     */
    static void resume(boolean keepVolume) {
        if (!keepVolume) {
            setLevel(0);
            SaveManager.saveSettings(false);
        }
        synchronized (lock) {
            resumed = true;
            lock.notifyAll();
        }
    }

    static void setVibration(boolean vibra) {
        vibrationEnabled = vibra;
        new StringBuffer().append("Vibra: ").append(vibra ? "ON" : "OFF").toString();
    }

    static boolean isVibration() {
        return vibrationEnabled;
    }

    /**
     * Besides storing the flag, this also toggles outline drawing.
     */
    static void setSound(boolean sound) {
        soundEnabled = sound;
        ArenaSection.setShowOutline(sound);
    }

    static boolean isSound() {
        return soundEnabled;
    }

    static void setHaptic(boolean haptic) {
        hapticFeedback = haptic;
        ArenaSection.setShowShadow(haptic);
    }

    static boolean isHaptic() {
        return hapticFeedback;
    }

    static void setBacklight(boolean backlight) {
        backlightOn = backlight;
        Vehicle.setDebugMode(backlight);
    }

    static boolean isBacklight() {
        return backlightOn;
    }

    static String getPlatform() {
        return platformName;
    }

    static void setPlatform(String platform) {
        platformName = platform;
        Screen.setShowFps(platform.startsWith("FPS"));
    }

    /**
     * Compared case-insensitively against the default name.
     */
    static boolean isRealDevice() {
        return !platformName.toUpperCase().equals("PLAYER");
    }

    static final synchronized int getTrack() {
        return currentTrack;
    }

    /**
     * Assets are reloaded only when asked and the language actually changes.
     */
    static final synchronized void setTrack(int track, boolean reload) {
        if (reload && currentTrack != track) {
            GameAssets.selectLang(track);
        }
        currentTrack = track;
    }

    static int getSpeed() {
        return speed;
    }

    static void setSpeed(int speed2) {
        speed = speed2;
    }
}
