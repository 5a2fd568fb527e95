package game;

import generic.AnimPlayer;
import generic.AnimationManager;

import javax.microedition.lcdui.Graphics;

public final
class SceneGame extends Scene
	implements Runnable
	{
	// Skiing Game Variables
	public static int SKIER_SPEED=0;
	public static int SKIER_CURRENT_SPEED=0;
	public static int FLAG_TAKEN_VALIDATION=3;
	public static int MINI_GAME_SCREEN_WIDTH=320;
	public static int MINI_GAME_SCREEN_HEIGHT=240;
	public static boolean MINIGAME_STARTED=false;
	
	private
	int m_tempInt10[]=new int[10];

	private
	int m_stateTime,m_viewportX,m_viewportWidth;
	private
	boolean m_keyLeft,m_keyRight;

	private
	SimData m_simData;

	private
	int m_miniGameState,m_miniGameSkill;
	private
	MapObject m_miniGameTargetObject;
	private
	int m_minigameTop, m_minigameBottom;
	private
	AnimPlayer m_miniGameAnimPool[];
	private
	int m_miniGameTimer,m_miniGameTimerMax;

	private
	int m_cookingPotCount,m_cookingPotActive;
	private
	int m_cookingLevelReduceF,m_cookingLevelIncreaseF;
	private
	int m_cookingLevelsF[]=new int[4];
	private
	int m_displayedCookingLevelsF[]=new int[4];
	private
	byte m_cookingPotContents[]=new byte[4];
	private
	int m_cookingDeadPotAnim;

	private
	int m_fishingCursorPosF,m_fishingFishPosF,m_fishingLevelF;
	private
	AnimPlayer m_fishingAnimPlayer,m_fishingHighlightAnimPlayer;
	private
	int m_fishingFishSpeed,m_fishingMinFishMove,m_fishingFishType;
	
	/**
	 * Saves and restores the caller's clip so tiles past the area's right or bottom edge are cut
	 * off. Both frame sizes must be positive, or the loops never end.
	 */
	private void renderTiledArea(Graphics g, int x, int y, int w, int h,
		int animID)
		{
		int clipX=g.getClipX(), clipY=g.getClipY();
		int clipW=g.getClipWidth(), clipH=g.getClipHeight();
		g.setClip(x, y, w, h);

		int frameW=AnimationManager.getAnimFrameWidth(animID,0),
			frameH=AnimationManager.getAnimFrameHeight(animID,0);
		for (int y2=0; y2<h; y2+=frameH)
			{
			for (int x2=0; x2<w; x2+=frameW)
				AnimationManager.drawAnimFrame(g, animID, 0, x+x2, y+y2);
			}

		g.setClip(clipX, clipY, clipW, clipH);
		}

	private void beginMiniGameCooking()
		{
		// init it!
		m_miniGameSkill=0;
		int rank=m_simData.getSkillRank(0);
		int timerMax=0, potCount=2, levelIncreaseF=655;
		// depending on rank, get params!
		switch (rank)
			{
				// If ASSERT returns, an out-of-range rank falls through and gets the rank 0
				// settings.
				default:
				AppEngine.ASSERT(false, "invalid skill rank");
				case 0:
				timerMax=20000;
				break;

				case 1:
				timerMax=30000;
				levelIncreaseF=983;
				break;

				case 2:
				potCount=3;
				timerMax=30000;
				break;

				case 3:
				potCount=3;
				timerMax=30000;
				levelIncreaseF=983;
				break;

				case 4:
				case 5:
				potCount=4;
				timerMax=40000;
				break;
			}
		m_cookingPotCount=potCount;
		m_miniGameTimerMax=timerMax;
		m_cookingLevelIncreaseF=levelIncreaseF;
		// Each pump takes 25 percent off the active pot. Pots start between 25 and 75 percent, so
		// a pump can empty a pot completely.
		m_cookingLevelReduceF=25*65536;
		m_cookingPotActive=0;
		m_miniGameTimer=0;

		// fill pots with random fluids
		AppEngine m_engine=(AppEngine)this.m_engine;
		for (int i=0; i<m_cookingPotCount; ++i)
			{
			int level=m_engine.rand(25*65536, 75*65536);
			m_cookingLevelsF[i]=level;
			m_displayedCookingLevelsF[i]=level;
			// The pool holds the pot players in slots 0..count-1 and the fluid players in slots
			// count..2*count-1. The renderer therefore draws count<<1 players.
			m_miniGameAnimPool[m_cookingPotCount+i].startAnim(621, 20);
			m_cookingPotContents[i]=(byte)m_engine.rand(0, 3);
			}
		}

	private void renderMiniGameCooking(Graphics g)
		{
		int clipX=g.getClipX(), clipY=g.getClipY();
		int clipW=g.getClipWidth(), clipH=g.getClipHeight();

		// lay out the row of pots around the viewport center
		int centerX=m_viewportX+(m_viewportWidth>>1);
		int potFrameW=AnimationManager.getAnimFrameWidth(619,0);
		int potFrameH=AnimationManager.getAnimFrameHeight(620,0);
		// Centres the row of pots on centerX. With potFrameW=32 and three pots, the pots sit at
		// centerX-32, centerX and centerX+32.
		int gameX=centerX-(potFrameW*m_cookingPotCount>>1)+(potFrameW>>1);
		int gameY=(m_minigameTop+m_minigameBottom+potFrameH>>1);

		int fluidH=AnimationManager.getAnimFrameHeight(621,0);

		int[] fp=m_tempInt10;
		int x=gameX;
		for (int i=0; i<m_cookingPotCount; ++i)
			{
			// select the pot and fluid anims for this pot
			int potAnimID=620;
			int fluidAnimID=m_miniGameAnimPool[m_cookingPotCount+i].getAnimID();
			int fluidAnimFrame=m_miniGameAnimPool[m_cookingPotCount+i].getCurrAnimFrame();
			if (m_miniGameState == 5)
				{
				fluidAnimID=622;
				fluidAnimFrame=0;
				}
			if (i == m_cookingPotActive)
				{
				// cursor highlight
				potAnimID=619;
				if (fluidAnimID != 623)
					fluidAnimID=621;
				}

			// get the cooking level clipping rect
			int cookingLevelF=m_displayedCookingLevelsF[i];

			// render pot
			AnimationManager.drawAnimFrame(g, potAnimID, 0, x, gameY);

			// render fluid 
			int clippedH=fluidH*(cookingLevelF>>16)/100;// in [0..fluidH]
			g.setClip(clipX, gameY-clippedH, clipW, clippedH);
			AnimationManager.drawAnimFrame(g, fluidAnimID, fluidAnimFrame, x, gameY);
			g.setClip(clipX, clipY, clipW, clipH);

			AnimationManager.drawAnimFrame(g, 624, 0, x, gameY);
			// render pot contents
			if (cookingLevelF > 0 && cookingLevelF < (100<<16))
				{
				AnimationManager.getAnimFrameFirePoint(fp, 620, 0, 0);
				AnimationManager.drawAnimFrame(g, 617, m_cookingPotContents[i], x+fp[0], gameY+fp[1]);
				}

			// move to the next pot!
			x+=potFrameW;
			}

		g.setClip(clipX, clipY, clipW, clipH);
		miniGameRenderAnimPool(g, m_cookingPotCount<<1);
		}

	private void updateMiniGameCooking(int dt)
		{
		miniGameUpdateAnimPool(dt, m_cookingPotCount);
		if (m_miniGameState == 5)
			{
			m_miniGameAnimPool[0].updateAnim(dt);
			// transition after a while
			if (m_stateTime > 3200)
				stateTransitionMiniGame(2);
			return;
			}
		if (m_miniGameState == 6)
			{
			if (!m_miniGameAnimPool[m_cookingDeadPotAnim].isAnimating())
				stateTransitionMiniGame(3);
			return;
			}

		// cooking business!
		// check win timeout
		m_miniGameTimer+=dt;
		if (m_miniGameTimer > m_miniGameTimerMax)
			{
			stateTransitionMiniGame(5);
			return;
			}

		// increase cooking lvls.
		int centerX=m_viewportX+(m_viewportWidth>>1);
		int potFrameW=AnimationManager.getAnimFrameWidth(619,0);
		int potFrameH=AnimationManager.getAnimFrameHeight(620,0);
		int gameX=centerX-(potFrameW*m_cookingPotCount>>1)+(potFrameW>>1);
		int gameY=(m_minigameTop+m_minigameBottom+potFrameH>>1);

		// stages: below 25, below 75, up to 100; above 100 the pot boils over
		int[] fp=m_tempInt10;
		int x=gameX;
		for (int i=0; i<m_cookingPotCount; ++i)
			{
			int level=m_cookingLevelsF[i];
			// A pot pumped to exactly 0 stops rising. Its displayed level then falls below 1<<16
			// and fails the death check below.
			if (level > 0)
				level+=dt*m_cookingLevelIncreaseF;
			m_cookingLevelsF[i]=level;
			if (level <= (100<<16))
				{
				int potAnimID=32;
				int fluidAnimID=623;
				if (level < (25<<16))
					{
					// stage 1
					potAnimID=30;
					}
				else if (level < (75<<16))
					{
					// stage 2
					potAnimID=31;
					fluidAnimID=622;
					}
				AnimPlayer player;
				// -- pot --
				player=m_miniGameAnimPool[i];
				player.startAnim(potAnimID, 4);
				if (player.updateAnim(dt) && player.getFirePointCurrFrame(fp, 0))
					miniGameStartAnim(43, x+fp[0], gameY+fp[1], 16);
				// -- fluid --
				m_miniGameAnimPool[m_cookingPotCount+i].startAnim(fluidAnimID, 4);
				}
			// animate the cooking level
			m_displayedCookingLevelsF[i]=interpolateValue(m_displayedCookingLevelsF[i], level, dt, 8);
			// death check!
			if (level > (100<<16) || m_displayedCookingLevelsF[i] < (1<<16))
				{
				// boiled over or emptied!
 				AnimationManager.getAnimFrameFirePoint(fp, 620, 0, 0);
 				m_cookingDeadPotAnim=miniGameStartAnim(618, x+fp[0], gameY+fp[1], 16);
 				((AppEngine)m_engine).vibrate();
 				stateTransitionMiniGame(6);
				}
			x+=potFrameW;
			}
		}

	private void processKeysMiniGameCooking(int keysDown, int keysPressed)
		{
		// handle cursor movement
		int potCount=m_cookingPotCount;
		int potActive=m_cookingPotActive;
		if (checkKeys(keysDown, keysPressed, 32784, 0) &&
			potActive > 0)
			potActive=(potActive+potCount-1)%potCount;
		if (checkKeys(keysDown, keysPressed, 65600, 0) &&
			potActive < (potCount-1))
			potActive=(potActive+1)%potCount;

		// handle pumping
		if (checkKeys(keysDown, keysPressed, 4128, 0))
			{
			// lower the level of the active pot
			int level=Math.max(m_cookingLevelsF[potActive]-m_cookingLevelReduceF, 0);
			m_cookingLevelsF[potActive]=level;
			}
		m_cookingPotActive=potActive;

		// cheat keys
		if (((AppEngine)m_engine).m_debugCheatMenuEnabled)
			{
			if (checkKeys(keysDown, keysPressed, 1, 0))
				m_miniGameTimer=m_miniGameTimerMax-1;
			}
		}

	
	private void beginMiniGameFishing()
	{
		AppEngine m_engine = (AppEngine)this.m_engine;
		
		// init it!
		m_miniGameSkill=2;
		m_keyLeft=false;
		m_keyRight=false;

		AppEngine.ASSERT(true, "fishy fish");
		AppEngine.ASSERT(false, "fishy fish");
		AppEngine.ASSERT(true, "fishy fish");
		AppEngine.ASSERT(true, "fishy fish");

		m_miniGameTargetObject.hide();

		int rank=m_simData.getSkillRank(2);
		int fishType=0;
		switch (rank)
		{
			default:
				AppEngine.ASSERT(false, "invalid skill rank");
			case 0:
				fishType=34;
				break;

			case 1:
				fishType=m_engine.rand(34,35);
				break;

			case 2:
				fishType=m_engine.rand(34,37);
				break;

			case 3:
				fishType=m_engine.rand(34,38);
				break;

			case 4:
			case 5:
				fishType=m_engine.rand(34,39);
				// At rank 5, a first roll below 37 is rerolled once, which shifts the odds toward
				// the higher fish types.
				if(rank==5 && fishType<37)
				{
					fishType=m_engine.rand(34,39);
				}
				break;
		}
		m_fishingFishType=fishType;
		int speed=0;
		int minMove=0;
		switch (fishType)
		{
		default:
			AppEngine.ASSERT(false, "invalid fish type");
		case 34:
			speed=32;
			// minMove is a 16.16 fraction: 32768 is 0.5, 26214 is 0.4, 19660 is about 0.3 and
			// 13107 is 0.2.
			minMove=32768;
			break;

		case 35:
			speed=39;
			minMove=26214;
			break;

		case 36:
		case 39:
			speed=65;
			minMove=13107;
			break;

		case 37:
			speed=45;
			minMove=19660;
			break;

		case 38:
			speed=52;
			minMove=13107;
			break;
		}
		m_fishingFishSpeed=speed;
		m_fishingMinFishMove=minMove;
		m_fishingLevelF=0;
		// Positions span 0..131071, which is 0 to just under 2.0 in 16.16, so 65536 puts the
		// cursor in the middle.
		m_fishingCursorPosF=65536;
		m_fishingFishPosF=m_engine.rand(0,131071);

		// start the fish animation
		m_fishingAnimPlayer=m_miniGameAnimPool[0];
		m_fishingAnimPlayer.startAnim(626, 20);
		// start the highlight animation
		m_fishingHighlightAnimPlayer=m_miniGameAnimPool[1];
		m_fishingHighlightAnimPlayer.startAnim(629, 20);

		// setup the first destination
		fishPickNewDest();
	}
	public int getCurrentGameSpeed(){
		// Every level from 0 to 5 sets the same values. Any other level keeps whatever the statics
		// last held.
		switch (this.getCurrentSkillLevel()) {
			case 0:
				SKIER_CURRENT_SPEED = 7;				
				FLAG_TAKEN_VALIDATION = 5;
				break;

			case 1:
				SKIER_CURRENT_SPEED = 7;	
				FLAG_TAKEN_VALIDATION = 5;
				break;
			case 2:
				SKIER_CURRENT_SPEED = 7;	
				FLAG_TAKEN_VALIDATION = 5;
				break;

			case 3:
				SKIER_CURRENT_SPEED = 7;	
				FLAG_TAKEN_VALIDATION = 5;
				break;
			case 4:
				SKIER_CURRENT_SPEED = 7;	
				FLAG_TAKEN_VALIDATION = 5;
				break;

			case 5:
				SKIER_CURRENT_SPEED = 7;	
				FLAG_TAKEN_VALIDATION = 5;
				break;

			default:
				break;
		}
		
		return SKIER_CURRENT_SPEED;
	}
	
	private void beginMiniGameSkiing() {
		AppEngine m_engine = (AppEngine)this.m_engine;
		
		// init it!
		m_miniGameSkill=5;
		m_keyLeft=false;
		m_keyRight=false;
		
		if(m_engine.m_DrawBorderPoints == null){
			// The speed is the vertical spacing of border points and must be nonzero. At 7 this
			// gives 240/7+1 = 35 points, at Y = 0, 7, ..., 238.
			m_engine.m_DrawBorderPoints = new AppEngine.DrawBorderPoints[MINI_GAME_SCREEN_HEIGHT/getCurrentGameSpeed()+1];
			for (int index = 0; index < m_engine.m_DrawBorderPoints.length ; index++) {
				m_engine.m_DrawBorderPoints[index] = new AppEngine.DrawBorderPoints(STYLUS_TIP,(index*getCurrentGameSpeed()));
			}
		}else{
			// A reused array keeps the length chosen on its first creation, and only the Y values
			// are recomputed.
			for (int index = 0; index < m_engine.m_DrawBorderPoints.length ; index++) {
				m_engine.m_DrawBorderPoints[index].pointY = (index*getCurrentGameSpeed());
			}
		}
		
		m_miniGameTargetObject.hide();
	}
	public static boolean START_GAME = false;
	
	public static int TIME_CAL =0;
	public static boolean GET_TIME = false;
	public static int TRACK_WIDTH = 120;
	/**
	 * (320-120)>>1 = 100, the left edge of a track centred on screen.
	 */
	public static int STYLUS_TIP = (MINI_GAME_SCREEN_WIDTH-TRACK_WIDTH)>>1;
	public static float CURVENESS = (MINI_GAME_SCREEN_WIDTH-TRACK_WIDTH)>>1;
	public static int FLAG_Y = 320;
	public static int FLAG_TAKEN =0;
	public static boolean COLLISION_WITH_BORDER = false;
	public static boolean COLLISION_WITH_OBSTACLE = false;
	public static boolean VIBRATE_ON_COLLISION = false;
	
	/**
	 * The class's static initialisation reads AppEngine.skiing_sprite2, so that image must be
	 * loaded before SceneGame is first used.
	 */
	public static int SKEER_X = (MINI_GAME_SCREEN_WIDTH>>1)-(AppEngine.skiing_sprite2.getWidth()>>1);
	
	public static boolean SKIER_BLINKING = false;
	public static int START_PIT_Y = MINI_GAME_SCREEN_HEIGHT>>1;
	public static int LIFE_COUNT = 3;
	static boolean switchOutOfMiniGameSuccess = false;
	static boolean switchOutOfMiniGameFailure = false;
	
	public static boolean PRESS_OK = false;
	public static boolean START_COUNTDOWN = false;
	public static int GAME_TIMER_COUNT = 3;
	/**
	 * All skiing state is static and shared, so it is reset here before each run.
	 * m_DrawBorderPoints must already exist, so beginMiniGameSkiing has to run first.
	 */
	private void initMiniGameSkiing()
		{
		// init it!
		AppEngine m_engine = (AppEngine)this.m_engine;
		MINIGAME_STARTED = START_GAME = false;
		PRESS_OK = false;
		GET_TIME = COLLISION_WITH_BORDER = COLLISION_WITH_OBSTACLE = false;
		VIBRATE_ON_COLLISION = false;
		LIFE_COUNT = 3; TIME_CAL = 0; SKIER_BLINKING = false;
		START_COUNTDOWN = false;
		GAME_TIMER_COUNT = (int)3;
		STYLUS_TIP = (MINI_GAME_SCREEN_WIDTH-TRACK_WIDTH)>>1;
		CURVENESS = (MINI_GAME_SCREEN_WIDTH-TRACK_WIDTH)>>1;
		START_PIT_Y = MINI_GAME_SCREEN_HEIGHT>>1;
		
		SKIER_SPEED = 0;
		CAMERA_PANNING_FACTOR = 0 ;
		SKIER_CONDITION = 1;
		SKEER_BEHAVIOUR = 1;
		
		// The added term is STYLUS_TIP+60-160, which is 0 for a tip of 100. The skier therefore
		// starts centred on the track.
		SKEER_X = (MINI_GAME_SCREEN_WIDTH>>1)-(AppEngine.skiing_sprite2.getWidth()>>1)
		+(STYLUS_TIP+(TRACK_WIDTH>>1)-(MINI_GAME_SCREEN_WIDTH>>1));
		FLAG_TAKEN =0;
		// The flag starts at the screen's bottom edge.
		FLAG_Y = m_engine.getHeight();
		
		switchOutOfMiniGameSuccess = switchOutOfMiniGameFailure = false;
		
		
		for (int index = 0; index < m_engine.m_DrawBorderPoints.length ; index++) {
			m_engine.m_DrawBorderPoints[index].pointX = (MINI_GAME_SCREEN_WIDTH-TRACK_WIDTH)>>1;
		}
		for (int index = 0; index < m_engine.m_Obstacle.length;index++) {
			m_engine.m_Obstacle[index].obstacleX = MINI_GAME_SCREEN_WIDTH;
			// With a height of 240, obstacles start at y = 80, 160, 240 for indices 0 to 2.
			m_engine.m_Obstacle[index].obstacleY = (MINI_GAME_SCREEN_HEIGHT/3)*(index+1);
		}
		for (int index = 0; index < m_engine.m_AddBoards.length;index++) {
			m_engine.m_AddBoards[index].billBoard_x = MINI_GAME_SCREEN_WIDTH;
			// Each of the three board groups starts in its own third of the screen, at 0, 80 and
			// 160. Within a group the boards are stacked with the board height plus 5 pixels
			// between them.
			m_engine.m_AddBoards[index].billBoard_y = ((MINI_GAME_SCREEN_HEIGHT/3)*0)+((AppEngine.adboard_red.getHeight()+5)*(index));
		}
		for (int index = 0; index < m_engine.m_AddBoards.length;index++) {
			m_engine.m_AddBoards1[index].billBoard_x = MINI_GAME_SCREEN_WIDTH;
			m_engine.m_AddBoards1[index].billBoard_y = ((MINI_GAME_SCREEN_HEIGHT/3)*1)+((AppEngine.adboard_red.getHeight()+5)*index); 
		}
		for (int index = 0; index < m_engine.m_AddBoards.length;index++) {
			m_engine.m_AddBoards2[index].billBoard_x = MINI_GAME_SCREEN_WIDTH;
			m_engine.m_AddBoards2[index].billBoard_y = ((MINI_GAME_SCREEN_HEIGHT/3)*2)+((AppEngine.adboard_red.getHeight()+5)*index); 
		}
		for (int index = 0; index < m_engine.m_DrawTree.length; index++) {
			m_engine.m_DrawTree[index].pointX = MINI_GAME_SCREEN_WIDTH+20;
		}
		m_engine.initFence();
		for (int index = 0; index < m_engine.m_Crowd.length; index++) {
			m_engine.m_Crowd[index].x = MINI_GAME_SCREEN_WIDTH+20;
		}
		
		m_engine.m_CandyCane.candyX = MINI_GAME_SCREEN_WIDTH+20;
		m_engine.m_CandyCane.candyY = MINI_GAME_SCREEN_HEIGHT;
		
		}
	
	// Skiing Game Variables
	public static int CAMERA_PANNING_FACTOR = 0;
	public static int SKIER_CONDITION = 1;
	public static int SKEER_BEHAVIOUR = 1;
	
	
	
	}
