package testing;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * The phone for the tests: MicroEmulator started headless once per JVM, with the game's screen
 * size and an in-memory record store. A MIDlet is started the way the emulator starts one
 * (org.microemu.app.Common.startMidlet): the previous MIDlet is destroyed, the new one is built
 * in a fresh MIDlet context and gets startApp. The record store lives as long as the JVM, so a
 * second start sees what the first one saved.
 */
public final class Phone
{
	private static boolean s_started;
	private static MIDlet s_midlet;

	/** Key codes as MicroEmulator delivers them (emulator.md 2.4). */
	public static final int KEY_UP = '2', KEY_DOWN = '8', KEY_LEFT = '4', KEY_RIGHT = '6', KEY_SELECT = '5',
			SOFT_LEFT = -6, SOFT_RIGHT = -7;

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

	/** Destroys the running MIDlet (if any) and starts a new instance of the given class. */
	public static synchronized MIDlet start(Class<? extends MIDlet> midletClass) throws Exception
	{
		boot();
		MIDletAccess previous = MIDletBridge.getMIDletAccess();
		if (previous != null)
			previous.destroyApp(true);
		MIDletContext context = new MIDletContext();
		MIDletBridge.setThreadMIDletContext(context);
		try
		{
			MIDlet midlet = midletClass.newInstance();
			context.getMIDletAccess().startApp();
			s_midlet = midlet;
			return midlet;
		}
		finally
		{
			MIDletBridge.setThreadMIDletContext(null);
		}
	}

	/** Ends the running MIDlet as the emulator does when the phone closes it. */
	public static synchronized void stop() throws Exception
	{
		if (s_midlet != null)
		{
			MIDletAccess access = MIDletBridge.getMIDletAccess(s_midlet);
			s_midlet = null;
			access.destroyApp(true);
		}
	}

	/** A player's key press: down, a short hold, up. */
	public static void press(int keyCode) throws InterruptedException
	{
		DisplayAccess display = display();
		display.keyPressed(keyCode);
		Thread.sleep(120);
		display.keyReleased(keyCode);
		Thread.sleep(120);
	}

	private static DisplayAccess display()
	{
		if (s_midlet == null)
			throw new IllegalStateException("no MIDlet running");
		return MIDletBridge.getMIDletAccess(s_midlet).getDisplayAccess();
	}

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	/** Polls the condition every 20 ms; false if it does not hold within timeoutMs. */
	public static boolean waitFor(Condition condition, long timeoutMs) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
		return true;
	}

	/**
	 * A key typed on the BlackBerry keyboard, handed to the key listener the game added to the
	 * BlackBerry Application stand-in: an upper-case letter, a digit, ' ', 10 (Enter), 8 (Backspace)
	 * or 27 (Escape), coded as keyDown/keyUp(key << 16) like a typed key in the window.
	 */
	public static void type(int key) throws Exception
	{
		java.lang.reflect.Field field = net.rim.device.api.system.Application.class.getDeclaredField("m_keyListener");
		field.setAccessible(true);
		net.rim.device.api.system.KeyListener listener = (net.rim.device.api.system.KeyListener) field
				.get(net.rim.device.api.system.Application.getApplication());
		listener.keyDown(key << 16, 0);
		Thread.sleep(120);
		listener.keyUp(key << 16, 0);
		Thread.sleep(120);
	}
}
