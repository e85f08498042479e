import javax.microedition.midlet.MIDlet;

public class Application extends MIDlet {
	/**
	 * Flag indicating first activation.
	 */
	private boolean started = true; 

	/**
	 * Activate or re-activate the midlet.
	 */
	protected void startApp() {
		// The first activation starts the engine; later calls after a pause only restart it.
		if (started) {
			GameEngine.start(this);
			started = false;
		} else {
			GameEngine.restart();
		}
	}

	/**
	 * Inactivate the midlet.
	 */
	protected void pauseApp() {  }

	/**
	 * Destroy the midlet.
	 * 
	 * @param unconditional Whether the destruction is unconditional
	 */
	protected void destroyApp(boolean unconditional) {
		GameEngine.stop();
		notifyDestroyed();
	}
}
