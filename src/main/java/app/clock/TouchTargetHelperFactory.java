package app.clock;

import app.time.TouchTargetHelper;
import app.touch.TouchRegistry;

public final class TouchTargetHelperFactory {

	/**
	 * Each call makes a new TouchRegistry, handed out as a TouchTargetHelper.
	 */
	public static TouchTargetHelper create() {
		return new TouchRegistry();
	}
}
