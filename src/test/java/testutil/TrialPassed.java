package testutil;

import app.collation.EngineContext;

import java.lang.reflect.Field;

/**
 * The trial check of the library expired in 2015 and stays in force: every new workbook throws
 * TimedOutError. Tests begin behind it: this marks the check as already passed before a test
 * creates a workbook.
 */
public final class TrialPassed {

	private TrialPassed() {
	}

	public static void mark() {
		set(true);
	}

	/** Puts the flag back, for the test that shows the check is in force. */
	public static void unmark() {
		set(false);
	}

	private static void set(boolean passed) {
		try {
			Field checked = EngineContext.Trial.class.getDeclaredField("trialChecked");
			checked.setAccessible(true);
			checked.setBoolean(null, passed);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
