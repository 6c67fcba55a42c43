/*
 * MIDlet entry point that creates the canvas engine and sets its running flag from the application
 * lifecycle.
 */
import javax.microedition.midlet.MIDlet;

public class start extends MIDlet {

	private MainCanvas engine;

	public start() {
		engine = new MainCanvas();
		engine.setMidlet(this);
	}

	public void startApp() {
		if (!engine.started) {
			engine.setMidlet(this);
			if(engine.destroyRequested) {
				notifyDestroyed();
				return;
			}
			engine.setRunning(true);
		} else {
			engine.setRunning(false);
		}
	}

	public void pauseApp() {
	}

	/**
	 * Releases any active sound and clears the engine state on exit.
	 */
	public void destroyApp(boolean unconditional) {
		if(engine.activeSound != null)
			engine.activeSound.release();
		engine.state = null;
	}

}
