package game;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import testing.Phone;

/**
 * A test class that plays its tests in order on one new game: MonkeyApp started on the headless
 * phone and the game set up as InGame.newGame does before them, the MIDlet ended after them.
 */
public abstract class InGameCase
{
	@BeforeClass
	public static void startNewGame() throws Exception
	{
		InGame.boot();
		InGame.startApp();
		InGame.newGame();
	}

	@AfterClass
	public static void stopPhone() throws Exception
	{
		Phone.stop();
	}
}
