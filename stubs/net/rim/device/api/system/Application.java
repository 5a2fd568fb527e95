// Stand-in for the BlackBerry device API (net.rim.device.api.system.Application): the one
// application object keeps the listeners the game adds and is always in the foreground. Where the
// emulator has a window, the characters typed in it (letters, digits, space, Enter, Backspace,
// Escape) reach the key listener as keyDown/keyUp, coded so that Keypad.key gives the key: a
// letter key gives its upper-case letter, as a BlackBerry keyboard does. A key the listener
// consumes is kept from the emulator.
package net.rim.device.api.system;

import java.awt.GraphicsEnvironment;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

public class Application
{
	private static final Application s_application = new Application();

	private KeyListener m_keyListener;
	private SystemListener m_systemListener;

	public static Application getApplication()
	{
		return s_application;
	}

	public void addKeyListener(KeyListener listener)
	{
		if (m_keyListener == null && !GraphicsEnvironment.isHeadless())
		{
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
					new KeyEventDispatcher()
					{
						public boolean dispatchKeyEvent(KeyEvent e)
						{
							return dispatchTypedKey(e);
						}
					});
		}
		m_keyListener = listener;
	}

	public void addSystemListener(SystemListener listener)
	{
		m_systemListener = listener;
	}

	public boolean isForeground()
	{
		return true;
	}

	/** Hands a key typed in the emulator window to the key listener; true when it consumed it. */
	boolean dispatchTypedKey(KeyEvent e)
	{
		int key = typedKey(e);
		if (m_keyListener == null || key == 0)
			return false;
		int time = (int) e.getWhen();
		if (e.getID() == KeyEvent.KEY_PRESSED)
			return m_keyListener.keyDown(key << 16, time);
		if (e.getID() == KeyEvent.KEY_RELEASED)
			return m_keyListener.keyUp(key << 16, time);
		return false;
	}

	private static int typedKey(KeyEvent e)
	{
		switch (e.getKeyCode())
		{
		case KeyEvent.VK_ENTER:
			return 10;
		case KeyEvent.VK_BACK_SPACE:
			return 8;
		case KeyEvent.VK_ESCAPE:
			return 27;
		case KeyEvent.VK_SPACE:
			return ' ';
		}
		char c = e.getKeyChar();
		if (c >= 'a' && c <= 'z')
			return Character.toUpperCase(c);
		if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
			return c;
		return 0;
	}
}
