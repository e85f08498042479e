/** Static storage of global game settings. */
public final class GameState2 {
    private static Object lock;
    private static boolean resumed;
    private static int language;
    private static int volume;
    private static boolean vibrationEnabled;
    private static boolean surfacesEnabled;
    private static boolean environmentEnabled;
    private static boolean dynamicShadows;
    private static String playerName = "PLAYER";
    private static int botCount;

    /**
     * Creates the lock that awaitSignal and resume use, so it must run before either. It also
     * pushes each default to its subsystem and stores the language without loading it.
     */
    static void init(String initialLang) {
        lock = new Object();
        resumed = false;
        setVibration(true);
        setVolume(3);
        setEnvironment(true);
        setSurfaces(true);
        setDynamicShadows(true);
        botCount = 0;
        setLanguage(GameAssets.langIndexOf(initialLang), false);
    }

    /**
     * The value is stored before AudioManager is told, because AudioManager.play checks getVolume.
     * Otherwise a change from 0 would see the old zero and never restart the track.
     */
    static void setVolume(int volume) {
        GameState2.volume = volume;
        AudioManager.setVolume(volume);
        new StringBuffer().append("Level: ").append(volume).toString();
    }

    static int getVolume() {
        return volume;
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

    static void resume(boolean keepVolume) {
        // Unless keepVolume is set, audio is silenced and the settings are saved before any
        // waiting thread is released.
        if (!keepVolume) {
            setVolume(0);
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
     * Besides storing the flag, this also toggles the arena surfaces.
     */
    static void setSurfaces(boolean surfaces) {
        surfacesEnabled = surfaces;
        ArenaSection.setShowSurfaces(surfaces);
    }

    static boolean isSurfaces() {
        return surfacesEnabled;
    }

    static void setEnvironment(boolean environment) {
        environmentEnabled = environment;
        ArenaSection.setShowEnvironment(environment);
    }

    static boolean isEnvironment() {
        return environmentEnabled;
    }

    static void setDynamicShadows(boolean shadows) {
        dynamicShadows = shadows;
        Vehicle.setDynamicShadows(shadows);
    }

    static boolean isDynamicShadows() {
        return dynamicShadows;
    }

    static String getPlayerName() {
        return playerName;
    }

    static void setPlayerName(String name) {
        playerName = name;
        // A name starting with "FPS" turns the frame-rate display on, and any other name turns it
        // off; a null name throws.
        Screen.setShowFps(name.startsWith("FPS"));
    }

    static boolean hasOwnName() {
        // The comparison ignores case, so "player" or "Player" still counts as the default name.
        return !playerName.toUpperCase().equals("PLAYER");
    }

    static final synchronized int getLanguage() {
        return language;
    }

    static final synchronized void setLanguage(int index, boolean reload) {
        // Assets are reloaded only when asked and the index actually changes; the index is stored
        // either way.
        if (reload && language != index) {
            GameAssets.selectLang(index);
        }
        language = index;
    }

    static int getBotCount() {
        return botCount;
    }

    static void setBotCount(int count) {
        botCount = count;
    }
}
