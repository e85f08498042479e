/**
 * Runs the owner L2capMessenger's transmitLoop on its own thread.
 */
final class ReceiverThread2 extends Thread {

	private final L2capMessenger	owner;

	ReceiverThread2( L2capMessenger owner ) {
		this.owner = owner;
	}

	public final void run() {
		owner.transmitLoop();
	}
}
