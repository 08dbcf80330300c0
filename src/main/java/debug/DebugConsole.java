package debug;

import java.io.PrintStream;

import alerts.RecordStoreHelper;

public final class DebugConsole {

	public static final PrintStream out = RecordStoreHelper.out;

	private DebugConsole() {
	}
}
