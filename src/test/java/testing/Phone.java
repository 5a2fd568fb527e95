package testing;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * The phone for the tests: MicroEmulator started headless once per JVM, with the game's screen
 * size and an in-memory record store.
 */
public final class Phone
{
	private static boolean s_started;

	private Phone()
	{
	}

	public static synchronized void boot()
	{
		if (s_started)
			return;
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "320", "240", "--quiet" });
		if (DeviceFactory.getDevice() == null)
			throw new IllegalStateException("the emulator has no device");
		s_started = true;
	}
}
