/**
 * Event listener interface. 
 * Also capable of delivering integer value.
 */

public interface IntEventListener {
    /**
     * Handle event.
     *
     * @param eventType Event type.
     * @param value Event value.
     */
    public void handle(int eventType, int value);
}
