package game;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.ea.sims3.MonkeyApp;

import testing.Phone;

/** Front-end steps shared by the front-end tests: menu states, starting to the main menu, stores. */
final class Menus
{
	static final int BACK = -81212;

	private Menus()
	{
	}

	static AppEngine e()
	{
		return AppEngine.getCanvas();
	}

	/** SceneMenu is in the state, no shared menu is open and no fade runs. */
	static boolean at(int state)
	{
		AppEngine e = e();
		return e != null && e.getSceneMenu() != null && SceneMenu.m_state == state && e.getSharedMenuState() == -1
				&& !e.isFading();
	}

	static boolean waitAt(int state) throws Exception
	{
		return Phone.waitFor(() -> at(state), 20000);
	}

	static boolean shared(int state) throws Exception
	{
		return Phone.waitFor(() -> e().getSharedMenuState() == state, 3000);
	}

	static Object field(Class<?> c, Object o, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** From the title's blinking prompt (intro state 13), 5 opens the main menu. */
	static boolean title() throws Exception
	{
		return Phone.waitFor(() -> at(6) && (Integer) field(SceneMenu.class, e().getSceneMenu(), "m_introState") == 13,
				30000);
	}

	/** A start with a saved language: the sound prompt answered with soundKey, the title, the main menu. */
	static MIDlet startToMainMenu(int soundKey) throws Exception
	{
		SceneMenu.m_state = 0;
		MIDlet midlet = Phone.start(MonkeyApp.class);
		if (!waitAt(5))
			throw new AssertionError("sound prompt");
		Phone.press(soundKey);
		if (!title())
			throw new AssertionError("title");
		Phone.press(Phone.KEY_SELECT);
		if (!waitAt(7))
			throw new AssertionError("main menu");
		return midlet;
	}

	/** Moves the main menu cursor to the item with this string id and selects it. */
	static void mainMenu(int item) throws Exception
	{
		short[] menu = (short[]) field(SceneMenu.class, e().getSceneMenu(), "m_mainMenu");
		while (menu[5 + menu[2]] != item)
			Phone.press(Phone.KEY_DOWN);
		Phone.press(Phone.KEY_SELECT);
	}

	/** Record 1 of a store, or null when the store is missing. */
	static byte[] record(String name) throws Exception
	{
		for (String n : RecordStore.listRecordStores())
			if (n.equals(name))
			{
				RecordStore rs = RecordStore.openRecordStore(name, false);
				byte[] data = rs.getRecord(1);
				rs.closeRecordStore();
				return data;
			}
		return null;
	}

	static void putRecord(String name, byte[] data) throws Exception
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception missing)
		{
		}
		RecordStore rs = RecordStore.openRecordStore(name, true);
		rs.addRecord(data, 0, data.length);
		rs.closeRecordStore();
	}

	/** Settings record offsets: option booleans from 8, dream longs from 15, language 55, slots 56 + 17 i. */
	static final int VIBRATION = 8, WINTER = 9, TUTORIALS = 10, AUTONOMY = 11, PROMPTS = 12, BONUS = 13, DREAMS = 15,
			LANGUAGE = 55;

	static boolean active(byte[] settings, int slot)
	{
		return settings[56 + 17 * slot + 16] != 0;
	}

	static String name(byte[] settings, int slot)
	{
		StringBuilder b = new StringBuilder();
		for (int j = 0; j < 8; j++)
			b.append((char) (((settings[56 + 17 * slot + 2 * j] & 255) << 8) | (settings[57 + 17 * slot + 2 * j] & 255)));
		return b.toString().trim();
	}
}
