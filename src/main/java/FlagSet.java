/** A simple integer bitmask controller evaluated only on demand. */
public final class FlagSet implements Controller {
    private int flags = 0;

    /**
     * Sets or clears every bit of flag, so a single call can change several flags.
     */
    public final synchronized void setFlag(boolean enabled, int flag) {
        if (enabled) {
            this.flags |= flag;
        } else {
            this.flags &= ~flag;
        }
    }

    public final synchronized void clear() {
        this.flags = 0;
    }

    /**
     * Ignores node and time and returns the current mask.
     */
    public final synchronized int evaluate(Node3D node, float time) {
        return this.flags;
    }
}
