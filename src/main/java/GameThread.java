/**
 * Runs the messenger's close on its own thread.
 */
final class GameThread extends Thread {
    private final L2capMessenger game;

    GameThread(L2capMessenger messenger) {
        this.game = messenger;
    }

    public final void run() {
        this.game.close();
    }
}
