package generic;

import javax.microedition.lcdui.Graphics;

// handles the playing of an animation, with per-frame durations taken from the animation data
public final class AnimPlayer
{
	/**
	 * -1 means no animation: drawAnim draws nothing and getNumAnimFrames returns 0.
	 */
	private int m_animID = -1;
	private int m_currentFrame;
	private int m_currentFrameTime;	// ms spent on the current frame
	private int m_flags;

	public AnimPlayer()
	{
		m_animID = -1;
		m_currentFrame = 0;
		m_currentFrameTime = 0;
		m_flags = 0;
	}

	/**
	 * Advances at most one frame per call and returns true when the frame changed. The test is
	 * strictly greater: with a 100 ms frame, ticks of 60 and 60 give 120, so the frame advances
	 * and 20 ms carries over.
	 */
	public final boolean updateAnim(int msElapsed)
	{
		if ((m_flags & ANIMFLAGS_PLAYING) != 0)
		{
			m_currentFrameTime += msElapsed;
			final int thisFrameDelay = AnimationManager.getAnimFrameDuration(m_animID, m_currentFrame);
			if(m_currentFrameTime > thisFrameDelay)
			{
				if((m_flags & ANIMFLAGS_PINGPONG) != 0)
				{
					prevFrame();
				}
				else
					nextFrame();

				return true;
			}
		}

		return false;
	}

	// moves anim on to the next frame
	// it is assumed this is only called when the frame has expired!
	public final void nextFrame()
	{
		// back-up m_currentFrameTime by the time of the current frame
		m_currentFrameTime -= AnimationManager.getAnimFrameDuration(m_animID, m_currentFrame);

		// if we roll over, just set to 0... don't want to run the risk of very small frame times causing multiple rollovers
		if(m_currentFrameTime < 0)
			m_currentFrameTime = 0;
		m_currentFrame++;
		// Past the last frame, a looping anim wraps to 0. Otherwise the frame is clamped to count
		// - 1 and playback stops.
		if(m_currentFrame >= AnimationManager.getAnimFrameCount(m_animID))
		{
			if((m_flags & ANIMFLAGS_LOOPING) != 0)
				m_currentFrame = 0;
			else
			{
				m_currentFrame = AnimationManager.getAnimFrameCount(m_animID) - 1;
				m_flags &= ~ANIMFLAGS_PLAYING;		// if the animation is not looping, stop it at the last frame.
			}
		}
	}

	/**
	 * Steps backwards. A looping anim wraps to the last frame, otherwise it stops at frame 0.
	 */
	public final void prevFrame()
	{
		// back-up m_currentFrameTime by the time of the current frame
		m_currentFrameTime -= AnimationManager.getAnimFrameDuration(m_animID, m_currentFrame);


		// if we roll over, just set to 0... don't want to run the risk of very small frame times causing multiple rollovers
		if(m_currentFrameTime < 0)
			m_currentFrameTime = 0;
		m_currentFrame--;
		if(m_currentFrame < 0)
		{
			if((m_flags & ANIMFLAGS_LOOPING) != 0)
				m_currentFrame = AnimationManager.getAnimFrameCount(m_animID) - 1;
			else
			{
				m_currentFrame = 0;
				m_flags &= ~ANIMFLAGS_PLAYING;		// if the animation is not looping, stop it at the first frame.
			}
		}
	}

	/**
	 * Restarts only for a new ID or FORCESET, so calling this every frame with the same ID keeps
	 * frame and time. Flags are always replaced: PLAYING is set and only LOOPING is kept from the
	 * argument.
	 */
	public void startAnim(int animID, int flags)
	{
		// default anim... if this is different to the one current set, start the new one right away
		final boolean forceSet = (flags & ANIMFLAGS_FORCESET) != 0;
		if(forceSet || m_animID != animID)
		{
			m_animID = animID;

			// ping-pong anims... set to last frame, then move backwards
			if((m_flags & ANIMFLAGS_PINGPONG) != 0)
				m_currentFrame = AnimationManager.getAnimFrameCount(m_animID) - 1;
			else
				m_currentFrame = 0;
			m_currentFrameTime = 0;
		}
		else	// otherwise reset the frame counter if we overshot end or start of anim
		{
			if(m_currentFrame >= AnimationManager.getAnimFrameCount(m_animID))
				m_currentFrame = 0;
			else if(m_currentFrame < 0)
				m_currentFrame = AnimationManager.getAnimFrameCount(m_animID) - 1;
		}

		// replace old flags
		m_flags = ANIMFLAGS_DEFAULT | (flags & ANIMFLAGS_LOOPING);
	}

	// call this for the draw code to draw the current frame
	public final void drawAnim(Graphics g, int camX, int camY)
	{
		if(m_animID >= 0)
			AnimationManager.drawAnimFrame(g, m_animID, m_currentFrame, camX, camY);
	}
	
	// returns the currently-active default anim
	public final int getAnimID()
	{
		return m_animID;
	}

	// returns the current frame of the default anim
	public final int getCurrAnimFrame()
	{
		return m_currentFrame;
	}
	
	// returns number of frames in default anim
	public final int getNumAnimFrames()
	{
		if(m_animID == -1)
			return 0;
		return AnimationManager.getAnimFrameCount(m_animID);
	}

	// returns the number of fire points on the current frame of the default anim
	public final int getNumFirePointsCurrFrame()
	{
		return AnimationManager.getAnimFrameFirePointCount(m_animID, m_currentFrame);
	}

	// gets the fire point position of the current frame of specified anim
	public final boolean getFirePointCurrFrame(int[] outPos, int idxFP)
	{
		return AnimationManager.getAnimFrameFirePoint(outPos, m_animID, m_currentFrame, idxFP);
	}
	
	// returns true if the default anim is playing
	public final boolean isAnimating()
	{
		return (m_flags & ANIMFLAGS_PLAYING) != 0;
	}

	// returns true if the default anim is looping
	public final boolean isLooping()
	{
		return (m_flags & ANIMFLAGS_LOOPING) != 0;
	}
	
	// start/stop the anim without changing it
	public final void setAnimating(boolean run)
	{
		if(run)
			m_flags |= ANIMFLAGS_PLAYING;
		else
			m_flags &= ~ANIMFLAGS_PLAYING;
	}

	// sets the current frame to the specified frame.
	public final void setFrame(int f)
	{
		// No range check here. A later startAnim with the same ID wraps a frame that is past
		// either end.
		m_currentFrame = f;
	}

	// sets the anim on its last frame
	public final void setLastFrame()
	{
		// Math.max keeps the frame at 0 when no anim is set and the count is 0.
		m_currentFrame = Math.max(0, getNumAnimFrames() - 1);

		// if the animation is not looping, stop the animation.
		if (!isLooping())
		{
			setAnimating(false);
		}
	}

	// bit flags for animation attributes
	private static final int ANIMFLAGS_PLAYING = 1 << 1;
	/**
	 * Each flag is a separate bit, so they combine with | and clear with & ~.
	 */
	private static final int ANIMFLAGS_LOOPING = 1 << 2;
	private static final int ANIMFLAGS_PINGPONG = 1 << 3;
	private static final int ANIMFLAGS_DEFAULT = (1 | ANIMFLAGS_PLAYING);
	private static final int ANIMFLAGS_FORCESET = 1 << 4;
}
