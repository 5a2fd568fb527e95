package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.sdk.SDKUtils;
import com.ea.sims3.MonkeyApp;

import testing.Phone;

/** The first start asks for the language; once one is confirmed, later starts skip the question. */
public class FrontEndTest
{
	@BeforeClass
	public static void boot()
	{
		Phone.boot();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		Phone.stop();
	}

	private static boolean menuState(int state)
	{
		AppEngine engine = AppEngine.getCanvas();
		return engine != null && engine.getSceneMenu() != null && SceneMenu.m_state == state;
	}

	@Test
	public void languageIsAskedOnFirstStartOnly() throws Exception
	{
		// fresh record store: the language menu (SceneMenu state 4), and it stays there
		Phone.start(MonkeyApp.class);
		assertTrue("language menu", Phone.waitFor(() -> menuState(4), 10000));
		AppEngine first = AppEngine.getCanvas();
		Thread.sleep(300);
		assertEquals("waits for the player", 4, SceneMenu.m_state);

		// the player moves to the second language and confirms: sound prompt (state 5)
		Phone.press(Phone.KEY_DOWN);
		assertTrue("second language previewed", Phone.waitFor(() -> SDKUtils.getCurrentLanguage() == 1, 3000));
		Phone.press(Phone.KEY_SELECT);
		assertTrue("sound prompt", Phone.waitFor(() -> menuState(5), 5000));
		assertEquals(1, first.getRMSLangIndex());

		// the next start goes straight to the sound prompt, in the saved language
		SceneMenu.m_state = 0;
		Phone.start(MonkeyApp.class);
		assertNotSame(first, AppEngine.getCanvas());
		assertTrue("sound prompt on the next start", Phone.waitFor(() -> menuState(5), 10000));
		assertEquals(1, AppEngine.getCanvas().getRMSLangIndex());
		assertEquals(1, SDKUtils.getCurrentLanguage());
	}
}
