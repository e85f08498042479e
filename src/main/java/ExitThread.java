/**
 * Stops the game engine, then tells the platform the MIDlet is destroyed.
 */
final class ExitThread extends Thread
{
    public final void run() {
        GameEngine.stop();
        GameEngine.midlet.notifyDestroyed();
    }
}
