/**
 * Loads the intro, ignoring any exception, then runs the game loop.
 */
final class StartupThread extends Thread
{
    public final void run() {
        try {
            GameEngine.loadIntro();
        }
        catch (Exception e) {}
        GameEngine.runLoop();
    }
}
