package app.clock;

import app.time.Clock;
import app.touch.TouchRegistry;

public final class ClockFactory {

	public static Clock create() {
		return new TouchRegistry();
	}
}
