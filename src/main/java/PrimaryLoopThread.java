/**
 * Runs the owner L2capMessenger's receiveLoop on its own thread.
 */
final class PrimaryLoopThread extends Thread {

	private final L2capMessenger	owner;

	PrimaryLoopThread( L2capMessenger owner ) {
		this.owner = owner;
	}

	public final void run() {
		owner.receiveLoop();
	}
}
