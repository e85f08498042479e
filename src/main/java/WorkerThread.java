/**
 * Runs Screen.requestFrameAndWait on its own thread instead of the caller's.
 */
final class WorkerThread extends Thread
{
    public final void run() {
        Screen.requestFrameAndWait();
    }
}
