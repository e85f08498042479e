/**
 * While Screen runs, flushes pending repaints and wakes threads waiting on this object, then waits
 * up to 250 ms or until notified.
 */
final class PumpThread extends Thread
{
    public final void run() {
        synchronized (this) {
            while (Screen.running) {
                Screen.flushRepaint();
                this.notifyAll();
                try {
                    this.wait(250L);
                }
                catch (InterruptedException ex) {}
            }
        }
    }
}
