/**
 * Calls Screen.tick about every 100 ms while Screen.running holds. It times each tick and waits
 * only for the rest of the period, or just yields when a tick took 100 ms or more.
 */
final class FrameThread extends Thread
{
    public final void run() {
        int n = 0;
        while (Screen.running) {
            if (n < 100) {
                synchronized (this) {
                    try {
                        this.wait(100 - n);
                    }
                    catch (InterruptedException ex) {}
                }
            }
            else {
                Thread.yield();
            }
            final long currentTimeMillis = System.currentTimeMillis();
            Screen.tick();
            n = (int)(System.currentTimeMillis() - currentTimeMillis);
        }
    }
}
