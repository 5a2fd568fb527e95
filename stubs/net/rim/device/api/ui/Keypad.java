// Stand-in for the BlackBerry device API (net.rim.device.api.ui.Keypad): the key of a key code is
// its upper 16 bits, which is how the codes AppEngine compares are built.
package net.rim.device.api.ui;

public final class Keypad
{
	private Keypad()
	{
	}

	public static int key(int keyCode)
	{
		return keyCode >>> 16;
	}
}
