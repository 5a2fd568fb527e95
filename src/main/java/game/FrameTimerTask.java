/*
 * Timer task that drives the engine's frame loop. Each tick either destroys the MIDlet once the
 * game has stopped, or runs one frame with the elapsed milliseconds and then asks the canvas to
 * repaint.
 */
package game;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

final class FrameTimerTask extends TimerTask
{
	private final AppEngine m_engine;
	private long m_timeStartFrame;

	FrameTimerTask(AppEngine engine)
	{
		m_engine = engine;
		m_timeStartFrame = System.currentTimeMillis();
	}

	
	public synchronized void run()
	{
		if (!m_engine.m_gameRunning)
		{
			m_engine.m_midlet.destroyApp(true);
			return;
		}

		// run a frame only when not paused and the previous paint has been handled
		if (!m_engine.m_paused && !m_engine.m_paintScheduled)
		{
			// Set before the frame runs, so later ticks are skipped until the flag is cleared.
			m_engine.m_paintScheduled = true;
			long timeNow = System.currentTimeMillis();

			m_engine.runLoop((int)(timeNow - m_timeStartFrame));
			m_timeStartFrame = timeNow;

			((Canvas) m_engine).repaint();
		}
	}
}
