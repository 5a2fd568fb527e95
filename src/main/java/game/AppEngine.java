package game;

import com.ea.sdk.SDKSoundManager;
import com.ea.sdk.SDKString;
import com.ea.sdk.SDKUtils;
import com.ea.sims3.MonkeyApp;

import constants.AnimConstants;
import constants.ResourceConstants;
import constants.SoundEventConstants;

import generic.AnimPlayer;
import generic.AnimationManager;
import generic.MathExt;
import generic.PostEffects;
import generic.ResourceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import net.rim.device.api.system.Application;
import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.system.SystemListener2;
import net.rim.device.api.ui.Keypad;

/**
 * Provides graphics as well as the main game loop for the game.
 * 
 */
public final class AppEngine extends Canvas implements AnimConstants,
		ResourceConstants, SoundEventConstants, GlobalEventListener,
		KeyListener, SystemListener2 {
	// parent midlet
	MonkeyApp m_midlet;

	// false when game is paused or exited
	boolean m_gameRunning;

	// current scene
	private Scene m_currentScene;

	/**
	 * Set while the game is paused; showNotify() only resumes a paused game.
	 */
	boolean m_paused;

	public SnowParticle[] m_snowParticle;

	Random m_randomObject = new Random();

	public DrawBorderPoints m_DrawBorderPoints[];
	public DrawTree m_DrawTree[];
	public AddBoards m_AddBoards[];
	public AddBoards m_AddBoards1[];
	public AddBoards m_AddBoards2[];
	public AddBoardsEA m_AddBoardsEA1[];
	public AddBoardsEA m_AddBoardsEA2[];
	public FencePoint m_FencePoint[];
	public FencePoint m_FencePoint1[];
	public FencePoint m_FencePoint2[];
	public FencePoint2 m_FencePoint2_0[];
	public FencePoint2 m_FencePoint2_1[];
	public FencePoint2 m_FencePoint2_2[];
	public Crowd m_Crowd[];
	public Obstacle m_Obstacle[];
	public CandyCane m_CandyCane;

	public static int FENCE_Y = 0;

	/**
	 * Fence posts scroll up by SKIER_SPEED each draw and wrap to the bottom once they are fully
	 * above the top. fence_side false draws on the left of the track and true on the right.
	 */
	class FencePoint {

		int fencePoint_x = 0;
		int fencePoint_y = 0;
		boolean fence_side = false;
		int fencePointDistanceFromTrack = 20;

		private FencePoint(int x, int y, boolean level) {
			fencePoint_x = x - fencePointDistanceFromTrack;
			fencePoint_y = y;
			fence_side = level;
		}

		public void drawFencePoint(Graphics g) {
			if (fencePoint_y < -adboard_red.getHeight()) {
				fencePoint_y = SceneGame.MINI_GAME_SCREEN_HEIGHT;
				fencePoint_x = SceneGame.STYLUS_TIP - fencePointDistanceFromTrack;
			}
			if (fence_side == false) {
				g.drawImage(fence, fencePoint_x
						- SceneGame.CAMERA_PANNING_FACTOR, fencePoint_y,
						Graphics.LEFT | Graphics.TOP);
			} else {
				// The right side mirrors the left offset: the track width plus twice the distance
				// from the track.
				g.drawImage(fence, fencePoint_x + SceneGame.TRACK_WIDTH
						+ fencePointDistanceFromTrack * 2
						- SceneGame.CAMERA_PANNING_FACTOR, fencePoint_y,
						Graphics.LEFT | Graphics.TOP);
			}

			fencePoint_y -= SceneGame.SKIER_SPEED;
		}

	}
	class FencePoint2 {

		int fencePoint_x = 0;
		int fencePoint_y = 0;
		boolean fence_side = false;
		int fencePointDistanceFromTrack = 20;

		private FencePoint2(int x, int y, boolean level) {
			fencePoint_x = x - fencePointDistanceFromTrack;
			fencePoint_y = y;
			fence_side = level;
		}

		public void drawFencePoint2(Graphics g) {
			if (fencePoint_y < -adboard_red.getHeight()) {
				fencePoint_y = SceneGame.MINI_GAME_SCREEN_HEIGHT;
				fencePoint_x = SceneGame.STYLUS_TIP - fencePointDistanceFromTrack;
			}
			if (fence_side == false) {
				g.drawImage(fence2, fencePoint_x
						- SceneGame.CAMERA_PANNING_FACTOR, fencePoint_y,
						Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawImage(fence2, fencePoint_x + SceneGame.TRACK_WIDTH
						+ fencePointDistanceFromTrack * 2
						- SceneGame.CAMERA_PANNING_FACTOR, fencePoint_y,
						Graphics.LEFT | Graphics.TOP);
			}

			fencePoint_y -= SceneGame.SKIER_SPEED;
		}

	}
	class AddBoardsEA {

		int billBoard_x = 0;
		int billBoard_y = 0;
		int ad_color = 0;
		boolean adBoard_side = false;
		int billBoardDistanceFromTrack = 90;

		private AddBoardsEA(int x, int y, int color, boolean level) {
			billBoard_x = x - billBoardDistanceFromTrack;
			billBoard_y = y;
			ad_color = color;
			adBoard_side = level;
		}

		public void drawAddBoardsEA(Graphics g) {
			if (billBoard_y < -ad_EA.getHeight()) {
				billBoard_y = SceneGame.MINI_GAME_SCREEN_HEIGHT;
				billBoard_x = SceneGame.STYLUS_TIP - billBoardDistanceFromTrack;
			}
			switch (ad_color) {
			case 0:
				if (adBoard_side == false) {
					g.drawImage(ad_EA, billBoard_x
							- SceneGame.CAMERA_PANNING_FACTOR, billBoard_y,
							Graphics.TOP | Graphics.RIGHT);
				} else {
					g.drawImage(ad_EA, billBoard_x + SceneGame.TRACK_WIDTH
							+ billBoardDistanceFromTrack * 2
							- SceneGame.CAMERA_PANNING_FACTOR, billBoard_y,
							Graphics.LEFT | Graphics.TOP);
				}

				break;

			default:
				break;
			}

			billBoard_y -= SceneGame.SKIER_SPEED;
		}

	}

	class AddBoards {

		int billBoard_x = 0;
		int billBoard_y = 0;
		int ad_color = 0;
		boolean adBoard_side = false;
		int billBoardDistanceFromTrack = 20;

		private AddBoards(int x, int y, int color, boolean level) {
			billBoard_x = x - billBoardDistanceFromTrack;
			billBoard_y = y;
			ad_color = color;
			adBoard_side = level;
		}

		public void drawAddBoards(Graphics g) {
			if (billBoard_y < -adboard_red.getHeight()) {
				billBoard_y = SceneGame.MINI_GAME_SCREEN_HEIGHT;
				billBoard_x = SceneGame.STYLUS_TIP - billBoardDistanceFromTrack;
			}
			switch (ad_color) {
			case 0:
				if (adBoard_side == false) {
					g.drawImage(adboard_red, billBoard_x
							- SceneGame.CAMERA_PANNING_FACTOR, billBoard_y,
							Graphics.TOP | Graphics.RIGHT);
				} else {
					g.drawImage(adboard_red, billBoard_x + SceneGame.TRACK_WIDTH
							+ billBoardDistanceFromTrack * 2
							- SceneGame.CAMERA_PANNING_FACTOR, billBoard_y,
							Graphics.LEFT | Graphics.TOP);
				}

				break;

			default:
				break;
			}

			billBoard_y -= SceneGame.SKIER_SPEED;
		}

	}

	/**
	 * Trees pick a new side and pattern each time they wrap. Each wrap seeds a new Random with the
	 * current time, so objects wrapping in the same millisecond make the same choice.
	 */
	class DrawTree {

		int pointX = 0;
		int pointY = 0;
		int side = 0;// Left =0 Right = 1
		int tree_pattarn = 0;// 0,1,2
		int treeDistanceFromTrack = 60;

		private DrawTree(int x, int y) {
			pointX = x - treeDistanceFromTrack;
			pointY = y;
		}

		public void drawTree(Graphics g) {
			if (pointY < -tree.getHeight()) {
				pointY = SceneGame.MINI_GAME_SCREEN_HEIGHT;
				pointX = SceneGame.STYLUS_TIP - treeDistanceFromTrack;

				Random rand = new Random();
				rand.setSeed(System.currentTimeMillis());

				side = rand.nextInt(2);
				tree_pattarn = rand.nextInt(3);
			}
			switch (side) {
			case 0:
				switch (tree_pattarn) {
				case 0:
					// Left-side objects are anchored on their right edge, so they extend away from
					// the track.
					g.drawImage(tree, pointX - SceneGame.CAMERA_PANNING_FACTOR,
							pointY, Graphics.TOP | Graphics.RIGHT);
					break;
				case 1:
					g.drawImage(tree1, pointX - SceneGame.CAMERA_PANNING_FACTOR,
							pointY, Graphics.TOP | Graphics.RIGHT);
					break;
				case 2:
					g.drawImage(tree2, pointX - SceneGame.CAMERA_PANNING_FACTOR,
							pointY, Graphics.TOP | Graphics.RIGHT);
					break;

				default:
					break;
				}
				break;
			case 1:
				switch (tree_pattarn) {
				case 0:
					g.drawImage(tree, pointX + SceneGame.TRACK_WIDTH
							+ treeDistanceFromTrack * 2
							- SceneGame.CAMERA_PANNING_FACTOR, pointY,
							Graphics.LEFT | Graphics.TOP);
					break;
				case 1:
					g.drawImage(tree1, pointX + SceneGame.TRACK_WIDTH
							+ treeDistanceFromTrack * 2
							- SceneGame.CAMERA_PANNING_FACTOR, pointY,
							Graphics.LEFT | Graphics.TOP);
					break;
				case 2:
					g.drawImage(tree2, pointX + SceneGame.TRACK_WIDTH
							+ treeDistanceFromTrack * 2
							- SceneGame.CAMERA_PANNING_FACTOR, pointY,
							Graphics.LEFT | Graphics.TOP);
					break;

				default:
					break;
				}

				break;

			default:
				break;
			}

			pointY -= SceneGame.SKIER_SPEED;
		}

	}

	class Crowd {

		int x = 0;
		int y = 0;
		int side = 0;
		int crowd = 0;

		int crowdDistanceFromTrack = 40;

		private Crowd(int x, int y) {
			this.x = x - crowdDistanceFromTrack;
			this.y = y;
		}

		public void drawCrowd(Graphics g) {
			if (y < -fence.getHeight()) {
				y = SceneGame.MINI_GAME_SCREEN_HEIGHT;
				x = SceneGame.STYLUS_TIP - crowdDistanceFromTrack;

				Random rand = new Random();
				rand.setSeed(System.currentTimeMillis());

				side = rand.nextInt(2);
				crowd = rand.nextInt(3);

			}
			switch (side) {
			case 0:// LEFT

				switch (crowd) {
				case 0:
					g.drawImage(crowd1, x - SceneGame.CAMERA_PANNING_FACTOR,
							y, Graphics.TOP | Graphics.RIGHT);
					break;
				case 1:
					g.drawImage(crowd2, x - SceneGame.CAMERA_PANNING_FACTOR,
							y, Graphics.TOP | Graphics.RIGHT);
					break;
				case 2:
					g.drawImage(crowd3, x - SceneGame.CAMERA_PANNING_FACTOR,
							y, Graphics.TOP | Graphics.RIGHT);
					break;

				default:
					break;
				}
				break;
			case 1:// Right

				switch (crowd) {
				case 0:
					g.drawImage(crowd1_1, x + SceneGame.TRACK_WIDTH
							+ crowdDistanceFromTrack * 2
							- SceneGame.CAMERA_PANNING_FACTOR, y,
							Graphics.LEFT | Graphics.TOP);
					break;
				case 1:
					g.drawImage(crowd2_2, x + SceneGame.TRACK_WIDTH
							+ crowdDistanceFromTrack * 2
							- SceneGame.CAMERA_PANNING_FACTOR, y,
							Graphics.LEFT | Graphics.TOP);
					break;
				case 2:
					g.drawImage(crowd3_3, x + SceneGame.TRACK_WIDTH
							+ crowdDistanceFromTrack * 2
							- SceneGame.CAMERA_PANNING_FACTOR, y,
							Graphics.LEFT | Graphics.TOP);
					break;

				default:
					break;
				}

				break;

			default:
				break;
			}

			y -= SceneGame.SKIER_SPEED;
		}

	}

	/**
	 * The flag counts once per pass through candy_taken. It is not counted during a border
	 * collision or after the life has ended.
	 */
	class CandyCane {

		int candyX = 0;
		int candyY = 0;
		int candyPlace = 0;
		boolean candy_taken = false;

		private CandyCane(int x, int y, boolean candy_taken_flag) {
			this.candyX = x;
			this.candyY = y;
		}

		public void drawCandyCane(Graphics g) {
			// The flag wraps as soon as its top passes above 0, not after its full height.
			if (candyY < 0) {
				candyY = SceneGame.MINI_GAME_SCREEN_HEIGHT;
				Random candyPlaceRand = new Random();
				candyPlaceRand.setSeed(System.currentTimeMillis());

				candyPlace = candyPlaceRand.nextInt(3);// ::>>> 0-Left | 1-Right
														// | 2-MIDDLE

				candy_taken = false;

				switch (candyPlace) {
				case 0:
					candyX = (SceneGame.STYLUS_TIP + SceneGame.MAX_FLAG_OFFSET_X * 3);
					break;
				case 1:
					candyX = (SceneGame.STYLUS_TIP
							+ SceneGame.TRACK_WIDTH - SceneGame.MAX_FLAG_OFFSET_X - skiing_candy
								.getWidth());
					break;
				case 2:
					candyX = SceneGame.STYLUS_TIP
							+ (SceneGame.TRACK_WIDTH >> 1)
							- (skiing_candy.getWidth() >> 1);
					break;
				default:
					break;
				}
			}

			if (isColliding(skiing_candy) && (candy_taken == false)
					&& (SceneGame.COLLISION_WITH_BORDER == false)
					&& (!getSceneGame().lifeEnds())) {
				SceneGame.FLAG_TAKEN++;
				candy_taken = true;
				SceneGame.collidedWithCandy = true;
			}
			if (candy_taken == false) {
				g.drawImage(skiing_candy, candyX
						- SceneGame.CAMERA_PANNING_FACTOR, candyY,
						Graphics.LEFT | Graphics.TOP);

			}

			candyY -= SceneGame.SKIER_SPEED;

		}

		public boolean isColliding(Image currentImage) {
			// collidesWith with pixel level set to true compares opaque pixels, not bounding
			// boxes.
			if (ski_sprite.collidesWith(skiing_candy, candyX
					- SceneGame.CAMERA_PANNING_FACTOR, candyY, true)) {
				return true;
			}

			return false;
		}

	}

	/**
	 * An obstacle costs a life once, because hits are ignored while SKIER_BLINKING is set.
	 */
	class Obstacle {

		int obstacleX = 0;
		int obstacleY = 0;
		int obstacleType = 0;
		int obstaclePlace = 0;

		Image obstacleImage = null;
		int differenceFromFlag = 60;

		private Obstacle(int x, int y) {
			obstacleX = x;
			obstacleY = y;
			obstacleImage = obstacle1;
		}

		public void drawObstacle(Graphics g) {
			if (obstacleY < 0) {
				obstacleY = SceneGame.MINI_GAME_SCREEN_HEIGHT;
				Random obstaclePlaceRand = new Random();
				obstaclePlaceRand.setSeed(System.currentTimeMillis());

				obstacleType = obstaclePlaceRand.nextInt(3);
				obstaclePlace = obstaclePlaceRand.nextInt(3);// ::>>> 0-Left |
																// 1-Right | 2-MIDDLE

				switch (obstaclePlace) {
				case 0:
					obstacleX = (SceneGame.STYLUS_TIP + SceneGame.MAX_FLAG_OFFSET_X * 2);
					break;
				case 1:
					obstacleX = (SceneGame.STYLUS_TIP
							+ SceneGame.TRACK_WIDTH - SceneGame.MAX_FLAG_OFFSET_X - obstacleImage
								.getWidth());
					break;
				case 2:
					obstacleX = SceneGame.STYLUS_TIP
							+ (SceneGame.TRACK_WIDTH >> 1)
							- (obstacleImage.getWidth() >> 1);
					break;
				default:
					break;
				}
				switch (obstacleType) {
				case 0:
					obstacleImage = obstacle1;
					break;
				case 1:
					obstacleImage = obstacle3;
					break;
				case 2:
					obstacleImage = obstacle4;
					break;
				default:
					break;
				}

			}

			if (isColliding(obstacleImage)
					&& (!getSceneGame().miniGameOverByAnyCondition())) {
				SceneGame.SKIER_BLINKING = true;
				SceneGame.LIFE_COUNT--;
			}
			g.drawImage(obstacleImage, obstacleX
					- SceneGame.CAMERA_PANNING_FACTOR, obstacleY,
					Graphics.LEFT | Graphics.TOP);

			obstacleY -= SceneGame.SKIER_SPEED;
		}

		public boolean isColliding(Image currentImage) {
			if ((!SceneGame.SKIER_BLINKING)
					&& ski_sprite.collidesWith(obstacleImage, obstacleX
							- SceneGame.CAMERA_PANNING_FACTOR, obstacleY, true)) {
				return true;
			}

			return false;
		}
	}

	static class DrawBorderPoints {

		int pointX = 0;
		int pointY = 0;

		public DrawBorderPoints(int x, int y) {
			pointX = x;
			pointY = y;
		}

		public void drawBorderPoints(Graphics g) {
			if (pointY < 0) {
				pointY = SceneGame.MINI_GAME_SCREEN_HEIGHT;
				pointX = SceneGame.STYLUS_TIP;
			}
			g.drawImage(ball, pointX - SceneGame.CAMERA_PANNING_FACTOR,
					pointY, Graphics.TOP | Graphics.RIGHT);
			g.drawImage(ball, pointX + SceneGame.TRACK_WIDTH
					- SceneGame.CAMERA_PANNING_FACTOR, pointY,
					Graphics.LEFT | Graphics.TOP);
			if (isColliding()) {
				SceneGame.COLLISION_WITH_BORDER = true;
			}
			pointY -= SceneGame.SKIER_SPEED;
		}

		/**
		 * Hits count up to 10 px outside a border ball horizontally and 3 px above or below it.
		 */
		public boolean isColliding() {
			// skier touches the left border ball
			if (SceneGame.SKIER_X < pointX - SceneGame.CAMERA_PANNING_FACTOR
					&& SceneGame.SKIER_X > pointX - SceneGame.CAMERA_PANNING_FACTOR - ball.getWidth() - 10
					&& SceneGame.SKIER_Y > pointY - 3
					&& SceneGame.SKIER_Y < pointY + ball.getHeight() + 3) {
				return true;
			}
			// skier touches the right border ball
			if (SceneGame.SKIER_X > pointX + SceneGame.TRACK_WIDTH - SceneGame.CAMERA_PANNING_FACTOR
					&& SceneGame.SKIER_X < pointX + SceneGame.TRACK_WIDTH + ball.getWidth()
							- SceneGame.CAMERA_PANNING_FACTOR + 10
					&& SceneGame.SKIER_Y > pointY - 3
					&& SceneGame.SKIER_Y < pointY + ball.getHeight() + 3) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Flakes fall 1 px per draw relative to the camera and restart above the screen at a random
	 * height within half the screen.
	 */
	class SnowParticle {

		int snowX = 0;
		int snowY = 0;
		byte snowSize = 2;
		private int counter = 0;

		private SnowParticle(int x, int y) {
			snowX = x;
			snowY = y;
		}

		private int getRandom(int max) {
			return m_randomObject.nextInt(max);
		}

		public void drawSnow(Graphics g) {
			snowY++;
			// respawn above the screen once the flake falls off the bottom
			if (snowY + m_simWorld.getCameraPixelY() > getHeight()) {
				snowY = -getRandom(getHalfHeight());
			}
			g.fillRect(snowX + m_simWorld.getCameraPixelX(), snowY
					+ m_simWorld.getCameraPixelY(), snowSize, snowSize);
		}
	}

	private MoreGames m_moreGames = null;
	private boolean m_moreGamesActive = false;

	/**
	 * For accessing game resources.
	 */
	private ResourceManager m_resourceManager = null;

	public MoreGames getMoreGames() {
		return m_moreGames;
	}
	public void setMoreGamesActive(boolean active) {
		m_moreGamesActive = active;
	}

	/**
	 * m_resourceManager accessor
	 * 
	 * @return the ResourceManager for this app
	 */
	public ResourceManager getResourceManager() {
		return m_resourceManager;
	}

	/**
	 * Used to hold a reference to the current sound manager.
	 */
	private SDKSoundManager m_soundManager;
	private int m_musicID;

	public SDKSoundManager getSoundManager() {
		return m_soundManager;
	}

	/**
	 * Starts looping the given music, stopping the previous one. -1 stops the
	 * music.
	 * 
	 * @param musicId
	 *            sound id of the music
	 */
	public void startMusic(int musicId) {
		// The previous music is stopped only when a different id starts. Calling again with the
		// same id plays it again without stopping it first.
		if (m_musicID != musicId && m_musicID != -1) {
			m_soundManager.stopSound(m_musicID);
		}
		m_musicID = musicId;
		// -1 plays nothing and sets the loop count back to 1. Any other id loops without end.
		if (musicId == -1) {
			m_soundManager.setCurrentLoop(1);
		} else {
			m_soundManager.setCurrentLoop(-1);
			m_soundManager.playSound(musicId);
		}
	}

	public void stopMusic() {
		startMusic(-1);
	}

	private void loadSounds() {
		SDKSoundManager soundManager = getSoundManager();
		soundManager.loadSound(11);
		soundManager.loadSound(10);
		soundManager.loadSound(2);
		soundManager.loadSound(3);
		soundManager.loadSound(0);
		soundManager.loadSound(1);
		soundManager.loadSound(4);
		soundManager.loadSound(5);
		soundManager.loadSound(6);
		soundManager.loadSound(7);
		soundManager.loadSound(8);
		soundManager.loadSound(9);
		soundManager.loadSound(14);
		soundManager.loadSound(15);
		soundManager.loadSound(12);
		soundManager.loadSound(13);
	}

	/**
	 * Used to produce a random number sequence.
	 */
	private Random m_randomInstance;

	public Image reindeersleigh;
	public Image reindeersleigh_large;
	public Image xmas;
	public Image snow_man;
	public Image skeer1;
	public Image skeer2;
	public Image skeer3;
	public Image skeer;
	public static Image obstacle1;
	public static Image obstacle3;
	public static Image obstacle4;
	public Image skiing_candy;
	public Image skiing_icon;
	public static Image ball;
	public static Image tree;
	public static Image tree1;
	public static Image tree2;
	public static Image countdown;
	public static Image adboard_red;
	public static Image adboard_green;
	public static Image adboard_orange;
	public static Image fence;
	public static Image fence2;
	public Image hud_candy;
	public Image life;
	public Image timer;
	public static Image crowd1;
	public static Image crowd2;
	public static Image crowd3;
	public static Image crowd1_1;
	public static Image crowd2_2;
	public static Image crowd3_3;
	public static Image ad_EA;
	public static Sprite skiing_sprite1;
	public static Sprite skiing_sprite2;
	public static Sprite skiing_sprite3;
	public static Sprite skiing_sprite4;
	public static Sprite skiing_sprite5;
	public static Sprite ski_sprite;
	public static Image start_Point;

	private int m_oldVolume;
	private boolean m_runGarbageCollect;

	/**
	 * The singleton AppEngine instance. Certain static functions use this
	 * instance, so we must be careful to not re-create it when we restart the
	 * application.
	 */
	private static AppEngine s_singletonAppEngine = null;
	public static boolean isMinimized = false;

	/**
	 * Drives the main game loop by calling runLoop() periodically.
	 */
	private Timer m_gameTimer = null;

	/**
	 * Used to schedule a call to paint().
	 */
	boolean m_paintScheduled = false;

	private static boolean isFirstLaunch = true;

	// ////////////////////////////////////////////////////////
	public int getHalfWidth() {
		return getWidth() >> 1;

	}
	public int getHalfHeight() {
		return getHeight() >> 1;
	}

	// ////////////////////////////////////////////////////////

	/**
	 * Performs platform specific calls and initialization of the AppEngine.
	 * 
	 * @param aMidlet
	 */
	public static void createAppEngine(MonkeyApp aMidlet) {
		s_singletonAppEngine = new AppEngine(aMidlet);
	}

	/**
	 * Provides access to the singleton AppEngine instance. Important for certain
	 * SDK static functions.
	 */
	public static AppEngine getCanvas() {
		return s_singletonAppEngine;
	}

	public static final void DEBUG_MEMORY(String msg) {
	}

	// implements SystemListener2
	public void usbConnectionStateChange(int arg0) {

	}
	public void batteryStatusChange(int arg0) {

	}
	public void powerOffRequested(int arg0) {

	}
	public void batteryGood() {

	}
	public void batteryLow() {

	}
	public void powerOff() {

	}
	public void powerUp() {

	}
	public void fastReset() {

	}
	public void cradleMismatch(boolean arg0) {

	}
	public void backlightStateChange(boolean arg0) {
		// Backlight on acts like showNotify and forces a repaint. Backlight off pauses the game.
		if (arg0 == true) {
			this.showNotify();
			this.repaint();
		} else {
			this.hideNotify();
		}
	}

	public void eventOccurred(long guid, int data0, int data1, Object object0,
			Object object1) {
		if (guid == 5961289116197897667L) {
			// data0 1 pauses the game and 2 resumes it. Other values are ignored.
			if (data0 == 1) {
				hideNotify();
			} else if (data0 == 2) {
				showNotify();
			}
		}
	}

	/**
	 * Constructor for AppEngine
	 * 
	 * @param aMidlet
	 */
	private AppEngine(MonkeyApp aMidlet) {

		// The engine listens for keys and system events itself, through the platform Application
		// rather than only Canvas callbacks.
		Application.getApplication().addKeyListener(this);
		Application.getApplication().addSystemListener(this);

		DEBUG_MEMORY("AppEngine()");

		// set midlet instance
		SDKUtils.setMidlet(aMidlet);
		m_midlet = aMidlet;

		// game isnt running yet
		m_gameRunning = false;

		// allocate key buffer
		m_keyBuffer = new int[8];
		m_keyBufferIndex = 0;

		m_runGarbageCollect = false;

		// create resource manager
		m_resourceManager = new ResourceManager();

		// get a reference to the sound manager
		SDKSoundManager soundManager = SDKSoundManager.getManager();
		m_soundManager = soundManager;

		// create sound manager state
		soundManager.setSoundEnabled(false);
		soundManager.setPlaybackType(1);
		soundManager.setLoader(m_resourceManager);

		// default not looping
		m_musicID = -1;

		// load sounds as needed
		loadSounds();

		m_randomInstance = new Random();

		// read animdata and colordata from file
		if (!AnimationManager.loadSubimageFile(m_resourceManager)) {
			DEBUG_MEMORY("Error reading subimage data");
		}
		if (!AnimationManager.loadAnimFile(m_resourceManager)) {
			DEBUG_MEMORY("Error reading anim data");
		}
		if (!AnimationManager.loadColorsFile(m_resourceManager)) {
			DEBUG_MEMORY("Error reading color data");
		}
		DEBUG_MEMORY("loaded subimage/anim/color data");

		// allocate soft key players
		m_softKeyLAnimPlayer = new AnimPlayer();
		m_softKeyRAnimPlayer = new AnimPlayer();

		// load the ui panels and game data
		loadGameData();
		DEBUG_MEMORY("loaded gamedata");

		// create the more games interface
		m_moreGames = new MoreGames(getWidth(), getHeight());
		DEBUG_MEMORY("created more games instance");

		// allocate our SDKStrings

		SDKString sdkstring = null;

		// Name buffers are filled with spaces before loadRMSAppSettings runs, because the loader
		// writes into these existing SDKStrings.
		for (int i = 0; i < 3; i++) {
			sdkstring = new SDKString(8, 0);
			sdkstring.setLength(8);
			for (int j = 0; j != 8; j++) {
				sdkstring.setCharAt(j, ' ');
			}
			m_rmsSimNameString[i] = sdkstring;
		}

		// load app settings from rms
		loadRMSAppSettings();

		// allocate our chunk data
		initWraps();
		DEBUG_MEMORY("init wraps");

		// load fonts and strings from file
		loadTextSDKStrings();
		DEBUG_MEMORY("loaded strings");

		// allocate temporary string buffers
		if (m_sdkStringInstances == null) {
			m_sdkStringInstances = new SDKString[10];
			for (int i = 0; i < 10; i++)
				m_sdkStringInstances[i] = new SDKString();
		}

		m_tempStringBuffers = new SDKString[25];
		for (int i = 0; i < 25; i++)
			m_tempStringBuffers[i] = new SDKString(100, 0);

		// load images that cant be removed from memory
		loadAllImages(1);

		DEBUG_MEMORY("loaded AppEngine images");

		// load game data from rms
		resetRMSGameData();
		loadRMSGameData();
		DEBUG_MEMORY("loaded RMS");

		try {
			snow_man = Image.createImage("/snow_man.png");
			reindeersleigh_large = Image.createImage("/sleigh-large.png");
			reindeersleigh = Image.createImage("/reindeersleigh.png");
			xmas = Image.createImage("/xmas.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			skeer1 = Image.createImage("/skier1_1.png");
			skeer2 = Image.createImage("/skier2_2.png");
			skeer3 = Image.createImage("/skier3_3.png");

			skiing_sprite1 = new Sprite(Image.createImage("/skier1.png"));
			skiing_sprite2 = new Sprite(Image.createImage("/skier2.png"));
			skiing_sprite3 = new Sprite(Image.createImage("/skier3.png"));
			skiing_sprite4 = new Sprite(Image.createImage("/skier4.png"));
			skiing_sprite5 = new Sprite(Image.createImage("/skier5.png"));

			ski_sprite = skiing_sprite2;
			obstacle1 = Image.createImage("/obstacle1.png");
			obstacle3 = Image.createImage("/obstacle3.png");
			obstacle4 = Image.createImage("/obstacle4.png");

			hud_candy = Image.createImage("/hud_flag.png");
			timer = Image.createImage("/chronometer.png");
			life = Image.createImage("/life.png");
			skiing_candy = Image.createImage("/flag.png");
			skiing_icon = Image.createImage("/ski-slope.png");
			tree = Image.createImage("/tree.png");
			tree1 = Image.createImage("/tree1.png");
			tree2 = Image.createImage("/tree2.png");
			ball = Image.createImage("/ball.png");
			countdown = Image.createImage("/countdown.png");

			adboard_red = Image.createImage("/ad_red.png");
			adboard_green = Image.createImage("/ad_green.png");
			adboard_orange = Image.createImage("/ad_orange.png");
			fence = Image.createImage("/fence.png");
			fence2 = Image.createImage("/fence2.png");
			crowd1 = Image.createImage("/crowd1.png");
			crowd2 = Image.createImage("/crowd2.png");
			crowd3 = Image.createImage("/crowd3.png");
			ad_EA = Image.createImage("/ad_EA.png");
			start_Point = Image.createImage("/start-point.png");

			// mirrored crowds for the right side of the track
			crowd1_1 = Image.createImage(Image.createImage(crowd1, 0, 0,
					crowd1.getWidth(), crowd1.getHeight(),
					Sprite.TRANS_MIRROR));
			crowd2_2 = Image.createImage(Image.createImage(crowd2, 0, 0,
					crowd2.getWidth(), crowd2.getHeight(),
					Sprite.TRANS_MIRROR));
			crowd3_3 = Image.createImage(Image.createImage(crowd3, 0, 0,
					crowd3.getWidth(), crowd3.getHeight(),
					Sprite.TRANS_MIRROR));
		} catch (Exception e) {
			e.printStackTrace();
		}

		Random random = new Random();

		// 60 flakes are spaced by a tenth of the width, starting one width to the left. For
		// example, a width of 240 gives x from -240 to 1176 in steps of 24.
		m_snowParticle = new SnowParticle[60];
		for (int i = 0; i < m_snowParticle.length; i++)
			m_snowParticle[i] = new SnowParticle(-getWidth() + i
					* (getWidth() / 10), -random.nextInt(getHeight()));

		m_DrawTree = new DrawTree[3];
		int nextTreePoint = (SceneGame.MINI_GAME_SCREEN_HEIGHT / 3);

		for (int i = 0; i < m_DrawTree.length; i++) {
			m_DrawTree[i] = new DrawTree(SceneGame.STYLUS_TIP, (nextTreePoint * (i + 1)));
		}

		// These boards are sized from adboard_red, so they must be built after the images above
		// have loaded.
		m_AddBoards = new AddBoards[3];
		for (int i = 0; i < m_AddBoards.length; i++) {
			m_AddBoards[i] = new AddBoards(SceneGame.STYLUS_TIP,
					(SceneGame.MINI_GAME_SCREEN_HEIGHT / 3 * 0) + (adboard_red.getHeight() + 5) * i,
					0, false);
		}
		m_AddBoards1 = new AddBoards[3];
		for (int i = 0; i < m_AddBoards.length; i++) {
			m_AddBoards1[i] = new AddBoards(SceneGame.STYLUS_TIP,
					(SceneGame.MINI_GAME_SCREEN_HEIGHT / 3 * 1) + (adboard_red.getHeight() + 5) * i,
					0, true);
		}
		m_AddBoards2 = new AddBoards[3];
		for (int i = 0; i < m_AddBoards.length; i++) {
			m_AddBoards2[i] = new AddBoards(SceneGame.STYLUS_TIP,
					(SceneGame.MINI_GAME_SCREEN_HEIGHT / 3 * 2) + (adboard_red.getHeight() + 5) * i,
					0, false);
		}
		m_AddBoardsEA1 = new AddBoardsEA[2];
		for (int i = 0; i < m_AddBoardsEA1.length; i++) {
			m_AddBoardsEA1[i] = new AddBoardsEA(SceneGame.STYLUS_TIP,
					(SceneGame.MINI_GAME_SCREEN_HEIGHT / 2 * i),
					0, true);
		}

		m_AddBoardsEA2 = new AddBoardsEA[2];
		for (int i = 0; i < m_AddBoardsEA2.length; i++) {
			m_AddBoardsEA2[i] = new AddBoardsEA(SceneGame.STYLUS_TIP,
					(SceneGame.MINI_GAME_SCREEN_HEIGHT / 2 * i),
					0, false);
		}

		createFence();
		m_Crowd = new Crowd[3];
		for (int i = 0; i < m_Crowd.length; i++) {
			m_Crowd[i] = new Crowd(0,
					(SceneGame.MINI_GAME_SCREEN_HEIGHT / 3) * i);
		}
		m_Obstacle = new Obstacle[2];
		for (int i = 0; i < m_Obstacle.length; i++) {
			m_Obstacle[i] = new Obstacle(SceneGame.MINI_GAME_SCREEN_WIDTH,
					SceneGame.MINI_GAME_SCREEN_HEIGHT / 3 * (i + 1));
		}

		m_CandyCane = new CandyCane(SceneGame.STYLUS_TIP
						+ (SceneGame.TRACK_WIDTH >> 1),
						SceneGame.MINI_GAME_SCREEN_HEIGHT, false);

	}

	public void createFence() {
		m_FencePoint = new FencePoint[4];
		for (int i = 0; i < m_FencePoint.length; i++) {
			m_FencePoint[i] = new FencePoint(SceneGame.MINI_GAME_SCREEN_WIDTH,
					(SceneGame.MINI_GAME_SCREEN_HEIGHT / 3 * 0) + (SceneGame.BORDER_POINT_HEIGHT + 6) * i, true);
		}

		m_FencePoint1 = new FencePoint[4];
		for (int i = 0; i < m_FencePoint.length; i++) {
			m_FencePoint1[i] = new FencePoint(SceneGame.MINI_GAME_SCREEN_WIDTH + 20,
					(SceneGame.MINI_GAME_SCREEN_HEIGHT / 3 * 1) + (SceneGame.BORDER_POINT_HEIGHT + 6) * i, false);
		}

		m_FencePoint2 = new FencePoint[4];
		for (int i = 0; i < m_FencePoint.length; i++) {
			m_FencePoint2[i] = new FencePoint(SceneGame.MINI_GAME_SCREEN_WIDTH,
					(SceneGame.MINI_GAME_SCREEN_HEIGHT / 3 * 2) + (SceneGame.BORDER_POINT_HEIGHT + 6) * i, true);
		}

		// Separate One

		m_FencePoint2_0 = new FencePoint2[10];
		for (int i = 0; i < m_FencePoint2_0.length; i++) {
			m_FencePoint2_0[i] = new FencePoint2(SceneGame.MINI_GAME_SCREEN_WIDTH,
					(SceneGame.MINI_GAME_SCREEN_HEIGHT / 3 * 0) + (SceneGame.BORDER_POINT_HEIGHT - 2) * i
					, true);
		}

		m_FencePoint2_1 = new FencePoint2[10];
		for (int i = 0; i < m_FencePoint2_0.length; i++) {
			m_FencePoint2_1[i] = new FencePoint2(SceneGame.MINI_GAME_SCREEN_WIDTH + 20,
					(SceneGame.MINI_GAME_SCREEN_HEIGHT / 3 * 1) + (SceneGame.BORDER_POINT_HEIGHT - 2) * i
					, false);
		}

		m_FencePoint2_2 = new FencePoint2[10];
		for (int i = 0; i < m_FencePoint2_0.length; i++) {
			m_FencePoint2_2[i] = new FencePoint2(SceneGame.MINI_GAME_SCREEN_WIDTH,
					(SceneGame.MINI_GAME_SCREEN_HEIGHT / 3 * 2) + (SceneGame.BORDER_POINT_HEIGHT - 2) * i
					, true);
		}

	}

	public void initFence() {
		for (int i = 0; i < m_FencePoint.length; i++) {

			m_FencePoint[i].fencePoint_x = SceneGame.MINI_GAME_SCREEN_WIDTH;
			m_FencePoint[i].fencePoint_y = (SceneGame.MINI_GAME_SCREEN_HEIGHT / 3 * 0) + (SceneGame.BORDER_POINT_HEIGHT + 6) * i;
		}

		for (int i = 0; i < m_FencePoint.length; i++) {
			m_FencePoint1[i].fencePoint_x = SceneGame.MINI_GAME_SCREEN_WIDTH;
			m_FencePoint1[i].fencePoint_y = (SceneGame.MINI_GAME_SCREEN_HEIGHT / 3 * 1) + (SceneGame.BORDER_POINT_HEIGHT + 6) * i;
		}

		for (int i = 0; i < m_FencePoint.length; i++) {
			m_FencePoint2[i].fencePoint_x = SceneGame.MINI_GAME_SCREEN_WIDTH;
			m_FencePoint2[i].fencePoint_y = (SceneGame.MINI_GAME_SCREEN_HEIGHT / 3 * 2) + (SceneGame.BORDER_POINT_HEIGHT + 6) * i;
		}

		for (int i = 0; i < m_FencePoint2_0.length; i++) {
			m_FencePoint2_0[i].fencePoint_x = SceneGame.MINI_GAME_SCREEN_WIDTH;
			m_FencePoint2_0[i].fencePoint_y = (SceneGame.MINI_GAME_SCREEN_HEIGHT / 3 * 0) + (SceneGame.BORDER_POINT_HEIGHT - 2) * i;
		}

		for (int i = 0; i < m_FencePoint2_0.length; i++) {
			m_FencePoint2_1[i].fencePoint_x = SceneGame.MINI_GAME_SCREEN_WIDTH;
			m_FencePoint2_1[i].fencePoint_y = (SceneGame.MINI_GAME_SCREEN_HEIGHT / 3 * 1) + (SceneGame.BORDER_POINT_HEIGHT - 2) * i;
		}

		for (int i = 0; i < m_FencePoint2_0.length; i++) {
			m_FencePoint2_2[i].fencePoint_x = SceneGame.MINI_GAME_SCREEN_WIDTH;
			m_FencePoint2_2[i].fencePoint_y = (SceneGame.MINI_GAME_SCREEN_HEIGHT / 3 * 2) + (SceneGame.BORDER_POINT_HEIGHT - 2) * i;
		}

	}

	// ///////////////////////////////////////////////////////////////
	// begin the game by setting up resolution unique resources and
	// the startup scene.
	public synchronized void start() {
		initSharedMenus();

		// State 4 is used while no language has been saved yet, since the language index is -1
		// until one is chosen.
		int initialSceneState = 5;
		if (m_rmsGSLangIndex == -1) {
			// no language chosen yet
			initialSceneState = 4;
		}

		// set startup scene (menu)
		changeScene(1, initialSceneState);

		// initial setup for resolution unique resources
		m_moreGames.setScreenSize(getWidth(), getHeight());

		m_paused = false;
	}

	/*
	 * End the game: ends the active scene and unloads the sounds.
	 */
	public void end() {
		m_gameRunning = false;
		// stop the frame timer, so the MIDlet is destroyed only once
		if (m_gameTimer != null)
			m_gameTimer.cancel();

		// end the active scene
		if (m_currentScene != null)
			m_currentScene.end();

		// force a GC before we leave
		requestGC(true);

		// unload sounds as needed
		for (int i = 0; i < SOUND_DATA_SETS.length; i++)
			m_soundManager.unloadSound(i);
	}

	// ///////////////////////////////////////////////////////////////
	// Thread methods

	/**
	 * Called when the game is brought to the foreground. Resumes a paused game
	 * and restarts the game timer.
	 */
	public void showNotify() {
		// Only a paused game is resumed and gets a new timer, so a showNotify without an earlier
		// pause changes nothing.
		if (m_paused) {
			resumeGame();
			// restart the game thread
			startThread();
		}
	}

	/**
	 * Called when the game is placed in the background.
	 */
	public void hideNotify() {
		pauseGame();
	}

	public void startThread() {
		// start the game thread
		m_gameRunning = true;

		// stop an active timer
		if (m_gameTimer != null) {
			// Cancelling the old timer first keeps only one game loop running after repeated
			// showNotify or startThread calls.
			m_gameTimer.cancel();
			m_gameTimer = null;
			AppEngine.doGC();
		}
		m_gameTimer = new Timer();
		TimerTask gameTimerTask = new FrameTimerTask(this);
		// The task starts at once and repeats every 15 ms. java.util.Timer runs its tasks one at a
		// time on a single thread, and update() sleeps about 33 ms, so a step never overlaps the
		// previous one.
		m_gameTimer.schedule(gameTimerTask, 0L, 15L);
	}

	/**
	 * Runs one step of the main game loop.
	 */
	public void runLoop(final int aTimeElapsed) {
		// update key buffer's state
		int keyUpBits = updateKeyBuffer();

		// update all of the modules in our game
		update(aTimeElapsed);

		// now, clear our keysUp notifications
		// so next loop they will be ignored.
		// but keysDown will stay set...
		clearKeyBit(keyUpBits);

		if (m_runGarbageCollect) {
			doGC();
			m_runGarbageCollect = false;
		}
	}

	// //////////////////////////////////////////
	/*
	 * Each keyCode passed to one of the keyPressed()/etc MIDP methods are
	 * pushed into a buffer. A secondary set of flags are used to track which
	 * keys are currently held down.
	 */
	private int m_keysPressedDown; // state tracking
	private int m_commandPressedDown; // state tracking for commands
	private int[] m_keyBuffer; // key code list
	private int m_keyBufferIndex; // points to current key in the buffer
	private int m_rightCommandID;
	private int m_leftCommandID;

	// / Extended key bindings used for debugging
	private char m_extKey;

	// Update the state of the keys currently pushed down.
	// Returns a mask of the keys that were released this frame.
	private int updateKeyBuffer() {
		int i;
		int[] keyBuffer = m_keyBuffer;
		int keysReleased;

		// update the state of the currently pushed down keys
		for (i = m_keyBufferIndex - 1; i >= 0; i--) {
			// key released?
			if (keyBuffer[i] < 0) {
				// Release entries are stored negated, so negating again gives the key bit to clear
				// from the held set.
				m_keysPressedDown &= ~(-keyBuffer[i]);
				// command left, command right or back released
				if ((-keyBuffer[i] == 131072)
						|| (-keyBuffer[i] == 262144)
						|| (-keyBuffer[i] == 524288))
					m_commandPressedDown = 0;
			}
		}
		// Presses are applied after releases, so a key pressed and released within one frame still
		// reads as held during this frame's scene update. runLoop then clears it with the release
		// mask returned below, so the scene sees the tap exactly once.
		for (i = m_keyBufferIndex - 1; i >= 0; i--) {
			if (keyBuffer[i] > 0) {
				m_keysPressedDown |= keyBuffer[i];

				// check for command keys
				if (keyBuffer[i] == 524288)
					m_commandPressedDown = 4;
				else if (keyBuffer[i] == 262144)
					m_commandPressedDown = m_rightCommandID;
				else if (keyBuffer[i] == 131072)
					m_commandPressedDown = m_leftCommandID;

			}
		}

		// compute the keys released this frame - potential for 18 buttons
		keysReleased = 0;
		for (int bit = 1; bit <= 18; bit++) {
			for (i = 0; i < m_keyBufferIndex; i++) {
				if (keyBuffer[i] < 0) {
					keysReleased |= -keyBuffer[i];
				} else if (keysReleased == (1 << bit) && keyBuffer[i] > 0) {
					// key was pressed and released this frame, remove the
					// released bit
					keysReleased &= ~keyBuffer[i];
				}

				// clear the key buffer as we go
				keyBuffer[i] = 0;
			}

		}
		// The buffer is emptied every frame. keyPressed and keyReleased refill it from index 0
		// until the next runLoop.
		m_keyBufferIndex = 0;

		return keysReleased;
	}

	public void endGame() {
		m_soundManager.stopSounds();
		m_gameRunning = false;

	}

	/**
	 * When paused no more game logic is executed. Input is cleared and the
	 * sound is muted.
	 */
	public void pauseGame() {
		// set input keys to a clear state
		clearCommandKeys();
		clearKeysPressedDown();

		// pause the active scene
		if (m_currentScene != null)
			m_currentScene.pause();

		// The volume is saved only on the first pause of a minimize, so a second pause does not
		// save the muted 0.
		try {
			// Mute the sound when minimized
			if (!isMinimized) {
				m_oldVolume = m_soundManager.getSoundVolume();
				m_soundManager.setSoundVolume(0);
			}
			isMinimized = true;

		} catch (Exception e) {

		}
		m_paused = true;
	}

	/**
	 * Resumes the gameplay. Key states are cleared and music restarted.
	 */
	public void resumeGame() {
		// resume the active scene
		if (m_currentScene != null)
			m_currentScene.resume();

		// clear input
		clearCommandKeys();
		clearKeysPressedDown();
		m_keyBufferIndex = 0;

		// Music is restarted only when not minimized. Otherwise it comes back on the first key
		// press, in keyPressed.
		m_paused = false;

		// restart music unless still minimized
		if (m_musicID != -1 && !isMinimized)
			startMusic(m_musicID);

	}

	/**
	 * Returns whether the game has been flagged to pause.
	 * 
	 * @return m_paused
	 */
	public boolean isPaused() {
		return m_paused;
	}

	/**
	 * Update all of the AppEngine components using the elapsed time.
	 */
	private final void update(final int aTimeElapsed) {
		// cap the framerate at around 30fps
		try {
			// This sleep, not the timer period, sets most of the frame pacing: 1000 / 30 = 33 ms
			// per step.
			Thread.sleep(1000 / 30);
		} catch (Exception e) {
		}

		int timeElapsed = aTimeElapsed;

		// clamp the time elapsed to avoid bad results after long
		// latency events
		if (timeElapsed > 150)
			timeElapsed = 150;

		// do we need to change scenes?
		if (m_nextScene != -1) {
			// Scene changes requested through changeScene take effect here, on the loop thread,
			// before this frame's scene update. When changeScene is called several times in one
			// frame, only the last request is performed.
			performChangeScene(m_nextScene, m_nextSceneState);
			m_nextScene = -1;
			m_nextSceneState = -1;
		}

		// update fade and scene
		if (m_currentScene != null) {
			// update fade
			if (m_fading) {
				// With the fixed 33 ms step the fade moves by m_fadeStep * 4 per frame (33 >> 3 =
				// 4). It is clamped to the range 0..0x00ffffff, so it cannot overshoot either end.
				m_fadeColor += (m_fadeDir * m_fadeStep) * (timeElapsed >> 3);
				if (m_fadeDir > 0 && m_fadeColor >= 0x00ffffff)
					m_fadeColor = 0x00ffffff;
				else if (m_fadeDir < 0 && m_fadeColor <= 0)
					m_fadeColor = 0;
			}

			// update the scene using recent key input
			if (m_currentScene != null) {
				// a back command not bound to a soft key is passed
				// straight to the scene
				int processCommandKeys = 0;
				// A back command (4) goes straight to the scene only when neither soft key is
				// bound to 4. Otherwise it stays in m_commandPressedDown, and processSoftKeys
				// plays that soft key's press animation before the command is delivered.
				if (m_commandPressedDown == 4) {
					if (m_rightCommandID != 4
							&& m_leftCommandID != 4) {
						processCommandKeys = 4;
						m_commandPressedDown = 0;
					}
				}
				m_currentScene.processKeys(m_keysPressedDown,
						processCommandKeys);
				// Soft keys are processed after the scene has seen processKeys with command 0 or
				// back. Bound soft key commands reach the scene only from updateSoftKeys, once
				// their animation ends.
				processSoftKeys(m_commandPressedDown);
				updateSoftKeys(timeElapsed);
				m_currentScene.update(timeElapsed);
			}
		}
	}

	/**
	 * Renders the whole game.
	 */
	public final synchronized void paint(Graphics g) {
		try {
			// The very first paint draws nothing. It only sleeps 2 seconds and returns, and later
			// paints render normally.
			if(isFirstLaunch){
				isFirstLaunch =false;
				
				try {
					Thread.sleep(2000);
					return;

				} catch (Exception e) {
					return;
				}
			}
			
			SDKUtils.setGraphics(g);

			// render scene
			if (m_currentScene != null && m_gameRunning) {
				m_currentScene.render(g);
			}

			// render fade
			if (isFading()) {
				renderFade(g);
				// Once the fade reaches its end color, m_fadeColorReached makes isFading() false,
				// and both rendering and updating of the fade stop.
				if (!((m_fadeDir > 0 && m_fadeColor >= 0x00ffffff) || (m_fadeDir < 0 && m_fadeColor <= 0)))
					;
				else
					m_fadeColorReached = true;
			}
		} finally {
			// The flag is cleared even on the early return or on an exception from scene
			// rendering, so a later paint can be scheduled again.
			m_paintScheduled = false;
		}
	}

	// //////////////////////////////////////////

	public char getExtKey() {
		char returnKey = m_extKey;
		m_extKey = 0;
		return returnKey;
	}

	private void addExtKey(char key) {
		if (m_extKey == 0) {
			m_extKey = key;
		}
	}

	public void clearExtKey() {
		m_extKey = 0;
	}

	// //////////////////////////////////////////
	// maps a key code to its key bit
	
	private int translateKeyCode(int keyCode)
	{
		switch(keyCode)
		{
		case -81212:					return 524288;	// back
		case -8:
		case 8:							return 4096;	// fire
		case -7:						return 262144;	// right soft key
		case -6:						return 131072;	// left soft key
		case 1:							return 8192;	// up
		case 2:							return 32768;	// left
		case 5:							return 65536;	// right
		case 6:							return 16384;	// down
		case '#':						return 1024;
		case '*':						return 2048;
		case '0':						return 1;
		case '1':						return 2;
		case '2':						return 4;
		case '3':						return 8;
		case '4':						return 16;
		case '5':						return 32;
		case '6':						return 64;
		case '7':						return 128;
		case '8':						return 256;
		case '9':						return 512;
		default:						break;
		}
		
		// invalid key
		return 0;
		
	}
	private static int currentVolume = 0;
	public boolean isMute = false;

	private final void keyPressedBlackBerry(int keycode) {
		// volume up key
		if (Keypad.key(keycode) == 4096) {
			// Each volume key steps by 20, kept within 0..100.
			currentVolume = Math.min(getSoundManager().getSoundVolume() + 20,
					100);
			getSoundManager().setSoundVolume(currentVolume);
		}
		// volume down key
		else if (Keypad.key(keycode) == 4097) {
			currentVolume = Math.max(getSoundManager().getSoundVolume() - 20, 0);
			getSoundManager().setSoundVolume(currentVolume);
		}

	}

	public boolean keyStatus(int keyCode, int status) {
		return true;
	}
	public boolean keyRepeat(int keyCode, int time) {
		return true;
	}

	/**
	 * Handle any events that occur when a key is released.
	 * 
	 * @param keyCode
	 *            The Keycode of the key.
	 * @param _time
	 *            The time that the key event occurred.
	 */
	public boolean keyUp(int keyCode, int _time) {
		// ignore key events while the application is in the background
		if (!Application.getApplication().isForeground()) {
			return true;
		}
		// these keys are left to other listeners
		if (keyCode == 1179648 ||
			keyCode == 1114112 ||
			keyCode == 268632064) {
			// Returning false leaves these keys unconsumed, so other listeners still receive them.
			return false;
		}

		// toggle mute
		if (keyCode == 17891328) {
			// Mute keeps the current volume in currentVolume, the same field the volume keys
			// write.
			if (!isMute) {
				isMute = true;
				currentVolume = getSoundManager().getSoundVolume();
				getSoundManager().setSoundVolume(0);
			} else {
				isMute = false;
				getSoundManager().setSoundVolume(currentVolume);
			}
			return true;
		}

		keyReleased(toCanvasKey(keyCode));

		return true;

	}

	/**
	 * Handle any events that occur when a key is pressed or held.
	 * 
	 * @param keyCode
	 *            The Keycode of the key.
	 * @param _time
	 *            The time that the key press event occurred.
	 */
	public boolean keyDown(int keyCode, int _time) {
		// ignore key events while the application is in the background
		if (!Application.getApplication().isForeground()) {
			return true;
		}

		// these keys are left to other listeners
		if (keyCode == 1179648 ||
			keyCode == 1114112 ||
			keyCode == 268632064) {
			return false;
		} else if (Keypad.key(keyCode) == 18 && !m_paused) {
			// This key pauses the game and is still passed on to other listeners.
			hideNotify();
    		return false;
		}

		keyPressedBlackBerry(keyCode);
		keyPressed(toCanvasKey(keyCode));

		char c = (char) Keypad.key(keyCode);
		// Only uppercase letters are kept as extended keys, and only the first one stays until
		// getExtKey reads it.
		if (c >= 'A' && c <= 'Z') {
			addExtKey(c);
		}

		return true;

	}

	/**
	 * Handle any events that occur when a character is typed.
	 * 
	 * @param character
	 *            The printable character associated with the event (0 if none)
	 * @param _keyCode
	 *            The Keycode of the key associated with the event.
	 * @param _time
	 *            The time that the event occurred.
	 * 
	 * @return true while the game is paused
	 */
	public boolean keyChar(final char character, int _keyCode, int _time) {
		// Chars are consumed while paused and passed on otherwise.
		if (isPaused())
			return true;
		else
			return false;
	}

	public int toCanvasKey(int keyCode) {
		// Maps keyboard letters to canvas codes, so translateKeyCode can handle them. For example,
		// 'w' becomes '1', which becomes bit 2. Keys not listed pass through unchanged.
		int key = Keypad.key(keyCode);
		switch (key) {
		case 8:
		case 27:
		case 4098:
			return -81212;

		case 10:
			return 8;

		case ' ':
			return '0';

		case 'p':
		case 'P':
			return -7;

		case 'q':
		case 'Q':
			return -6;

		case 'w':
		case 'W':
			return '1';

		case 'e':
		case 'E':
			return '2';

		case 'r':
		case 'R':
			return '3';

		case 's':
		case 'S':
			return '4';

		case 'd':
		case 'D':
			return '5';

		case 'f':
		case 'F':
			return '6';

		case 'z':
		case 'Z':
			return '7';

		case 'x':
		case 'X':
			return '8';

		case 'a':
		case 'A':
			return '*';

		case 'c':
		case 'C':
			return '9';

		case 'l':
		case 'L':
			return '#';

		case 261:
			return '#';
		}

		return key;
	}
	// //////////////////////////////////////////

	/**
	 * Handle any events that occur when a key is pressed.
	 * 
	 * @param key
	 *            field identifying button that was pressed
	 */
	public void keyPressed(int key) {

		// A 'Z' is kept as 'Z' only when is_Z_keyPressed was set before this event. Otherwise it
		// is read as '7'. Both keyPressed and keyReleased clear the flag at the end, so setting it
		// covers a single event.
		if (!is_Z_keyPressed && key == 'Z') {
			key = '7';
		}

		// The first key press after a minimize restores the volume that pauseGame saved. With
		// sound enabled it waits a second and restarts music id 10 if the menu scene is active.
		// isMinimized is cleared only here.
		if (isMinimized) {
			try {
				// restore the volume muted on minimize
				m_soundManager.setSoundVolume(m_oldVolume);
				if (m_soundManager.isSoundEnabled()) {
					Thread.sleep(1000);

					if (getSceneMenu() != null) {
						startMusic(10);
					}
				}
				isMinimized = false;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// pass key to more game menu if it is active
		if (m_moreGamesActive) {
			// While more games is active it receives raw canvas codes and nothing reaches the key
			// buffer. The back code is handed over as the right soft key code -7.
			if (key == -81212)
				key = -7;
			m_moreGames.processKey(key);
			return;
		}

		// From here on key is a single key bit from translateKeyCode, or 0 for keys the game
		// ignores.
		key = translateKeyCode(key);
		
		// push key onto buffer
		if (key != 0 && m_keyBufferIndex < m_keyBuffer.length) {
			// At most 8 events, the buffer length, are kept per frame. Further presses or releases
			// in the same frame are dropped, and key codes that translate to 0 are never stored.
			m_keyBuffer[m_keyBufferIndex++] = key;
			debugKey(key);
		}
		
		
		is_Z_keyPressed =false;
	}
	public static boolean is_Z_keyPressed =false;

	public void keyRepeated(int key) {
		// we auto-repeat keys in our game
		// just call key press again
		keyPressed(key);
	}

	/**
	 * Handle any events that occur when a key is released.
	 * 
	 * @param key
	 *            field identifying button that was released
	 */
	public void keyReleased(int key) {
		if (!is_Z_keyPressed && key == 'Z') {
			key = '7';
		}

		key = translateKeyCode(key);
		if (key != 0 && m_keyBufferIndex < m_keyBuffer.length) {
			// A release is pushed as the negated key bit, so updateKeyBuffer tells presses from
			// releases by sign alone.
			m_keyBuffer[m_keyBufferIndex++] = -key;
		}
		is_Z_keyPressed =false;
	}

	/**
	 * Clear a particular bit from the key pressed down states.
	 * 
	 * @param keyBit
	 *            bit bitmask to clear
	 */
	public void clearKeyBit(int keyBit) {
		m_keysPressedDown &= ~keyBit;
	}

	/**
	 * Clear all key presses.
	 */
	public void clearKeysPressedDown() {
		m_keysPressedDown = 0;
	}

	public void clearCommandKeys() {
		m_commandPressedDown = 0;
		clearKeyBit(524288);
	}

	/**
	 * Reassigns the left and right command soft key ids. The ids are used to
	 * identify which action takes place when the soft keys are pressed.
	 * 
	 * @param right
	 *            right soft key id
	 * @param left
	 *            left soft key id
	 */
	public void setSoftKeys(int right, int left) {
		if (right != m_rightCommandID) {
			m_rightCommandID = right;
			m_rightSoftkeyTime = 0;
		}
		if (left != m_leftCommandID) {
			m_leftCommandID = left;
			m_leftSoftkeyTime = 0;
		}
	}

	public int getRightCommandID() {
		return m_rightCommandID;
	}

	public int getLeftCommandID() {
		return m_leftCommandID;
	}

	/**
	 * Obtain a foreign string id from a command id for display purposes.
	 * 
	 * @param command
	 *            command id
	 * @return string id for the given command
	 */
	private static final int getCommandString(int command) {
		// Maps a command id to its label string. 0 and unknown ids give -1, and
		// renderSoftkeyButtons draws no label for them.
		if (command == 0)
			return -1;

		if (command == 1)
			return 48;
		if (command == 2)
			return 39;
		if (command == 4)
			return 40;
		if (command == 8)
			return 41;
		if (command == 16)
			return 42;
		if (command == 32)
			return 43;
		if (command == 64)
			return 44;
		if (command == 128)
			return 52;
		if (command == 256)
			return 46;
		if (command == 512)
			return 47;
		if (command == 1024)
			return 38;
		if (command == 2048)
			return 49;
		if (command == 4096)
			return 50;
		if (command == 8192)
			return 51;
		if (command == 16384)
			return 1;
		if (command == 32768)
			return 2;

		return -1;
	}

	// //////////////////////////////////////////
	private Object[] m_fonts;
	private int m_numLanguages;

	/**
	 * Loads the fonts, the chosen language's strings and the more games data. It must run after
	 * initWraps and after m_moreGames exists, because both are used here.
	 */
	private void loadTextSDKStrings() {
		// block buffer
		s_blockBuf = new byte[2600];

		// load the string header, parse stringids, get number of languages
		byte[] data = loadBlock("/hdr");
		m_numLanguages = SDKUtils.loadTextHeader(data);

		// choose the language, falling back to the first one
		int lang = SDKUtils.chooseLanguage(0 + m_rmsGSLangIndex);
		// tempLang keeps -1 when no language was chosen. After loading, that value is put back so
		// start() still opens the language choice.
		int tempLang = lang;
		if (lang < 0)
			lang = 0;

		Object[] fonts = new Object[5];
		Image[] fontData = new Image[5];
		m_fonts = fonts;
		// load fonts from data
		String prefix = "/" + SDKUtils.getFontDifferentiator(lang);

		try {
			fontData[0] = Image.createImage(prefix
					+ "font_sims_white_outline.png");
			fontData[1] = Image.createImage(prefix
					+ "font_sims_black.png");
			fontData[2] = Image.createImage(prefix
					+ "font_sims_white_smallcaps.png");
			fontData[3] = Image.createImage(prefix + "font_the.png");
			fontData[4] = Image
					.createImage(prefix + "font_thesmall.png");

		} catch (IOException e) {
		}
		// load the font rff data and initialize the font
		byte[] fontRFF = loadBlock(prefix + "font_sims_white_outline.rff");
		fonts[0] = SDKUtils.loadFont(fontData[0], fontRFF);
		fontRFF = loadBlock(prefix + "font_sims_black.rff");
		fonts[1] = SDKUtils.loadFont(fontData[1], fontRFF);
		fontRFF = loadBlock(prefix + "font_sims_white_smallcaps.rff");
		fonts[2] = SDKUtils.loadFont(fontData[2], fontRFF);
		fontRFF = loadBlock(prefix + "font_the.rff");
		fonts[3] = SDKUtils.loadFont(fontData[3], fontRFF);
		fontRFF = loadBlock(prefix + "font_thesmall.rff");
		fonts[4] = SDKUtils.loadFont(fontData[4], fontRFF);

		// done with the rff data
		s_blockBuf = null;
		// s_blockBuf is released here, and any later loadBlock call would have no buffer to read
		// into.
		doGC();

		// read the string data for the desired langauge
		// this will set m_rmsGSLangIndex and replace the data used
		loadLanguageChunks(lang);
		m_rmsGSLangIndex = tempLang;

		// more games fonts mapping
		Object[] moreGamesFonts = new Object[5];
		moreGamesFonts[0] = fonts[1];
		moreGamesFonts[1] = fonts[0];
		moreGamesFonts[2] = fonts[0];
		moreGamesFonts[3] = fonts[1];
		moreGamesFonts[4] = fonts[0];
		m_moreGames.setFonts(moreGamesFonts);

		
		try {
			InputStream in = m_resourceManager.loadBinaryFile(58);
			byte[] data2 = new byte[ResourceManager.getFileSize(58)];
			in.read(data2);
			in.close();

			m_moreGames.setProductData(data2);

			AppEngine.doGC();
		} catch (IOException e) {
		}
	}
	public int getNumLanguages() {
		return m_numLanguages;
	}

	/**
	 * Sets the current language and reloads its strings. Chunk 1 is loaded only while the menu
	 * scene is active. Cached wraps and scrollers are cleared because they hold strings of the
	 * previous language.
	 */
	public void loadLanguageChunks(int language) {
		// read the string data for the desired langauge
		m_rmsGSLangIndex = language;
		SDKUtils.setCurrentLanguage(language);
		SDKUtils.loadStringsChunk(2);
		if (getSceneMenu() != null)
			SDKUtils.loadStringsChunk(1);

		// clear chunks contents
		fillArray(m_wrapChunkStringIds, -1);
		// All 20 wrap chunks lose their cached ids, so each one rewraps on its next draw.
		fillArray(m_wrapChunkStrings, null);

		// clear wraps
		m_wrapString = null;

		// clear scrollers
		fillArray(m_scrollerStringId, -1);
		fillArray(m_scrollerStringArray, null);
	}

	private static byte[] s_blockBuf;
	/**
	 * Reads a whole resource into s_blockBuf and returns a copy trimmed to its length. At most
	 * 2600 bytes are read: once the buffer is full, a read of length 0 ends the loop. Returns null
	 * when the resource is missing.
	 */
	private byte[] loadBlock(String filename) {
		byte[] data = null;
		try {
			InputStream stream = ((Object) this).getClass()
					.getResourceAsStream(filename);
			if (stream != null) {
				int blockLen = 0;
				int totalLen = 0;
				int maxLen = 2600;
				blockLen = stream.read(s_blockBuf);
				while (blockLen > 0) {
					totalLen += blockLen;
					maxLen -= blockLen;
					blockLen = stream.read(s_blockBuf, totalLen, maxLen);
				}
				data = new byte[totalLen];
				System.arraycopy(s_blockBuf, 0, data, 0, totalLen);
				stream.close();
			}
		} catch (IOException e) {
		}
		return data;
	}

	// //////////////////////////////////////////

	/**
	 * Draws the string indicated by stringid on screen using the given
	 * options.
	 * 
	 * @param stringid
	 *            string to draw
	 * @param fontId
	 * @param textX
	 *            x-coordinate
	 * @param textY
	 *            y-coordinate
	 * @param anchor
	 *            anchor point for string
	 */
	public void drawString(int stringid, int fontId, int textX, int textY,
			int anchor) {
		if (stringid != -1) {
			// branch for regular text string

			SDKString string = null;
			string = getString(stringid);
			SDKUtils.setFont(m_fonts[fontId]);
			drawString(string, fontId, textX, textY, anchor);
		}
	}

	/**
	 * Draws the SDKString literal string on screen using the given options.
	 * 
	 * @param string
	 *            literal string to draw
	 * @param fontId
	 * @param textX
	 *            x-coordinate
	 * @param textY
	 *            y-coordinate
	 * @param anchor
	 *            anchor point for string
	 */
	public void drawString(SDKString string, int fontId, int textX, int textY,
			int anchor) {
		if (string != null) {
			// set the current font we're drawing with
			SDKUtils.setFont(m_fonts[fontId]);

			SDKUtils.setSpaceSpacing(5);

			// vertical centering is done here
			if ((anchor & Graphics.VCENTER) != 0) {
				textY -= (SDKUtils.getLineSize() - SDKUtils
						.getLeadingSpacing()) >> 1;
				anchor &= ~Graphics.VCENTER;
			}

			// draw the string
			SDKUtils.drawString(string, textX, textY, anchor);
		}
	}

	/**
	 * Return the width of a space character for the given font id.
	 * 
	 * @param fontId
	 */
	public int getSpaceWidth(int fontId) {
		// make sure the font is the current one
		SDKUtils.setFont(m_fonts[fontId]);

		// return the size
		return SDKUtils.getSpaceSpacing();
	}

	/**
	 * Return the height of a line of text for the given font id.
	 * 
	 * @param fontId
	 */
	public int getLineHeight(int fontId) {
		// make sure the font is the current one
		SDKUtils.setFont(m_fonts[fontId]);

		// return the size
		return SDKUtils.getLineSize();
	}

	private SDKString[] m_sdkStringInstances;
	private int m_getStringInstance;
	private SDKString[] m_dynamicStrings = new SDKString[10];
	private static final SDKString[] s_sdkStrings = new SDKString[3];

	/**
	 * Obtain a reference to an SDKString value for the given stringId. If the
	 * stringId < -2, treat it as a dynamic string. If the stringId <= 3, treat
	 * it as a header string. Otherwise, treat it as a chunk string.
	 * 
	 * @param stringId
	 *            string id
	 * @return SDKString
	 */
	public SDKString getString(int stringId) {
		// Dynamic string ids run from -12 to -3 and map to slots 0..9. For example, -12 gives slot
		// 0 and -3 gives slot 9. dynamicString stores them with the same + 12 offset.
		if (stringId < -2) {
			// dynamic string ids start at -12
			return m_dynamicStrings[stringId + 12];
		} else {
			// Header and chunk strings are written into a ring of 10 reused SDKStrings. A returned
			// string is overwritten 10 calls later, so callers must not keep it across many
			// getString calls.
			SDKString string = m_sdkStringInstances[m_getStringInstance];
			m_getStringInstance = (m_getStringInstance + 1) % 10;
			if (stringId <= 3)
				return SDKUtils.getHeaderString(SDKUtils.getCurrentLanguage(),
						stringId, string);
			else
				return SDKUtils.getString(stringId, string);
		}
	}

	/**
	 * Return the pixel width of a string indicated by stringid, drawn using the
	 * given font.
	 * 
	 * @param stringid
	 *            string to measure
	 * @param fontId
	 * 
	 * @return width in pixels
	 */
	public int getStringWidth(int stringid, int fontId) {
		// set the current font we're drawing with
		SDKUtils.setFont(m_fonts[fontId]);
		// return the size
		return SDKUtils.getStringSize(getString(stringid));
	}

	/**
	 * Return the pixel width of the given string, drawn using the given font.
	 * 
	 * @param string
	 *            string to measure
	 * @param fontId
	 * 
	 * @return width in pixels
	 */
	public int getStringWidth(SDKString string, int fontId) {
		// set the current font we're drawing with
		SDKUtils.setFont(m_fonts[fontId]);
		// return the size
		return SDKUtils.getStringSize(string);
	}

	/**
	 * Returns an SDK Friendly version of the string reference.
	 * 
	 * @param str
	 *            string
	 * @return sdk string
	 */
	public static SDKString stringToSDKString(String str) {
		return new SDKString(str);
	}

	/**
	 * Builds a dynamic string with the given index. In the dynamic string, %1
	 * will be replaced with oneParam.
	 * 
	 * @param index
	 *            dynamic string index
	 * @param stringid
	 *            string id of string with replacement fields
	 * @param oneParam
	 *            string id for first replacement field
	 */
	public void dynamicString(int index, int stringid, int oneParam) {
		SDKString baseString = getString(stringid);
		m_dynamicStrings[index + 12] = baseString
				.replaceFirst(getString(oneParam));
	}

	/**
	 * Builds a dynamic string with the given index. In the dynamic string, %1
	 * and %2 will be replaced with oneParam and twoParam respectively.
	 * 
	 * @param index
	 *            dynamic string index
	 * @param stringid
	 *            string id of string with replacement fields
	 * @param oneParam
	 *            string id for first replacement field
	 * @param twoParam
	 *            string id for second replacement field
	 */
	public void dynamicString(int index, int stringid, int oneParam, int twoParam) {
		SDKString baseString = getString(stringid);
		s_sdkStrings[0] = getString(oneParam);
		s_sdkStrings[1] = getString(twoParam);
		m_dynamicStrings[index + 12] = baseString
				.replace(s_sdkStrings);
	}

	/**
	 * Builds a dynamic string with the given index. In the dynamic string, %1
	 * will be replaced with oneParam.
	 * 
	 * @param index
	 *            dynamic string index
	 * @param stringid
	 *            string id of string with replacement fields
	 * @param oneParam
	 *            string for first replacement field
	 */
	public void dynamicString(int index, int stringid, SDKString oneParam) {
		SDKString baseString = getString(stringid);
		m_dynamicStrings[index + 12] = baseString
				.replaceFirst(oneParam);
	}

	/**
	 * Builds a dynamic string with the given index. In the dynamic string, %1
	 * and %2 will be replaced with oneParam and twoParam respectively.
	 * 
	 * @param index
	 *            dynamic string index
	 * @param stringid
	 *            string id of string with replacement fields
	 * @param oneParam
	 *            string for first replacement field
	 * @param twoParam
	 *            string for second replacement field
	 */
	public void dynamicString(int index, int stringid, SDKString oneParam,
			SDKString twoParam) {
		SDKString baseString = getString(stringid);
		s_sdkStrings[0] = oneParam;
		s_sdkStrings[1] = twoParam;
		m_dynamicStrings[index + 12] = baseString
				.replace(s_sdkStrings);
	}

	/**
	 * Builds a dynamic string with the given index. In the dynamic string, %1,
	 * %2, and %3 will be replaced with oneParam, twoParam, threeParam
	 * respectively.
	 * 
	 * @param index
	 *            dynamic string index
	 * @param stringid
	 *            string id of string with replacement fields
	 * @param oneParam
	 *            string for first replacement field
	 * @param twoParam
	 *            string for second replacement field
	 * @param threeParam
	 *            sting for third replacement field
	 */
	public void dynamicString(int index, int stringid, SDKString oneParam,
			SDKString twoParam, SDKString threeParam) {
		SDKString baseString = getString(stringid);
		s_sdkStrings[0] = oneParam;
		s_sdkStrings[1] = twoParam;
		s_sdkStrings[2] = threeParam;
		m_dynamicStrings[index + 12] = baseString
				.replace(s_sdkStrings);
	}

	/**
	 * Sets a dynamic string with the given index.
	 * 
	 * @param index
	 *            dynamic string index
	 * @param dynamicString
	 *            source string
	 */
	public void dynamicString(int index, SDKString dynamicString) {
		m_dynamicStrings[index + 12] = dynamicString;
	}

	private SDKString[] m_tempStringBuffers;
	private int m_tempBufferIndex;
	private SDKString m_tempStringBuffer;

	public SDKString clearStringBuffer() {
		// switch the buffer to use
		m_tempBufferIndex++;
		// The temporary buffers form a ring of 25. A buffer returned here is reused 25 calls
		// later, and the append methods always write into the buffer returned last.
		if (m_tempBufferIndex >= 25)
			m_tempBufferIndex = 0;

		// clear the buffer
		m_tempStringBuffer = m_tempStringBuffers[m_tempBufferIndex];
		ASSERT(m_tempBufferIndex <= 25, "invalid buffer id");
		m_tempStringBuffer.setLength(0);
		return m_tempStringBuffer;
	}
	public void appendStringIdToBuffer(int stringId) {
		m_tempStringBuffer.append(getString(stringId));
	}
	public void appendSDKStringToBuffer(SDKString str) {
		m_tempStringBuffer.append(str);
	}
	public void appendIntToBuffer(int iNum) {
		SDKString str = m_tempStringBuffer;
		int pos = str.length();

		// special case
		if (iNum == 0) {
			str.setLength(pos + 1);
			str.setCharAt(pos, '0');
		} else {
			// handle negative
			if (iNum < 0) {
				str.setLength(pos + 1);
				str.setCharAt(pos++, '-');
				iNum = -iNum;
			}

			// Starting at 10^9 covers every int magnitude. Leading zeros are skipped until the
			// first non-zero digit, and after that every digit is written. For example, 305 gives
			// '3', '0', '5'.
			int factor = 1000000000;
			boolean needDigits = false;

			// write out the digits
			while (factor > 0) {
				int j = (int) (iNum / factor);
				// write out this digit?
				if (j != 0 || needDigits) {
					needDigits = true;
					str.setLength(pos + 1);
					str.setCharAt(pos++, (char) ('0' + (char) j));
				}
				iNum = iNum - (j * factor);
				factor /= 10;
			}
		}
	}
	public void appendIntToBufferWithThousandSep(int iNum) {
		SDKString str = m_tempStringBuffer;
		int pos = str.length();

		// special case
		if (iNum == 0) {
			str.setLength(pos + 1);
			str.setCharAt(pos++, '0');
		} else {
			// handle negative
			if (iNum < 0) {
				str.setLength(pos + 1);
				str.setCharAt(pos++, '-');
				iNum = -iNum;
			}

			int factor = 1000000000;
			boolean needDigits = false;

			// write out the digits
			while (factor > 0) {
				int j = (int) (iNum / factor);
				// write out this digit?
				if (j != 0 || needDigits) {
					needDigits = true;
					str.setLength(pos + 1);
					str.setCharAt(pos++, (char) ('0' + (char) j));

					// thousands separator
					if (factor == 1000000000) {
						// A separator (string 34) follows the digit at each millions-group
						// boundary. For example, 1234567 gives 1, separator, 234, separator, 567.
						str.append(getString(34));
						pos = str.length();
					} else if (factor == 1000000) {
						str.append(getString(34));
						pos = str.length();
					} else if (factor == 1000) {
						str.append(getString(34));
						pos = str.length();
					}
				}

				iNum = iNum - (j * factor);
				factor /= 10;
			}
		}
	}
	public void appendMoneyToBuffer(int iNum) {
		int bufferid = m_tempBufferIndex;
		SDKString temp = m_tempStringBuffer;
		// The number is formatted into the next ring buffer. The previous buffer and index are
		// restored afterwards, so later appends go on writing into the caller's buffer.
		SDKString i2str = clearStringBuffer();
		// handle negative
		appendIntToBufferWithThousandSep(Math.abs(iNum));
		SDKString moneyStr = getString(33)
				.replaceFirst(i2str);
		if (iNum < 0) {
			temp.append("-");
		}
		temp.append(moneyStr);
		m_tempStringBuffer = temp;
		m_tempBufferIndex = bufferid;
	}

	public void appendTimeToBuffer24Hour(int t) {
		// only allow up to 24 hours
		int hour = (t / 60);

		// 2 digit minute
		int min = t - (hour * 60);

		// t is in minutes. For example, 605 gives hour 10 and minute 5, written as "10:05". The
		// first hour digit is chosen only among '0', '1' and '2'.
		int iNum = hour;
		SDKString str = m_tempStringBuffer;
		int pos = str.length();

		// write out the first digit
		int j = 0;
		if (iNum >= 20) {
			j = '2';
			iNum -= 20;
		} else if (iNum >= 10) {
			j = '1';
			iNum -= 10;
		} else
			j = '0';
		str.setLength(pos + 1);
		str.setCharAt(pos++, (char) j);

		// write out the second digit
		j = '0' + iNum;
		str.setLength(pos + 1);
		str.setCharAt(pos++, (char) j);

		// write out the ':'
		str.setLength(pos + 1);
		str.setCharAt(pos++, ':');

		iNum = min;
		// write out the first digit
		j = (int) (iNum / 10);
		// Room for both minute digits is made at once, so the second digit below needs no
		// setLength.
		str.setLength(pos + 2);
		str.setCharAt(pos++, (char) ('0' + (char) j));
		iNum = iNum - j * 10;

		// write out the second digit
		j = iNum;
		str.setCharAt(pos++, (char) ('0' + (char) j));

	}

	// //////////////////////////////////////////
	// wrapped strings

	private short[] m_wrapOffsets;
	private SDKString m_wrapString;
	private short[][] m_wrapChunkOffsets;
	private SDKString[] m_wrapChunkStrings;
	private short[] m_wrapChunkStringIds;

	private void initWraps() {
		m_wrapOffsets = new short[255];
		m_wrapOffsets[0] = 0;
		m_wrapChunkOffsets = new short[20][10];
		for (int i = 0; i < 20; i++)
			m_wrapChunkOffsets[i][0] = 0;
		m_wrapChunkStrings = new SDKString[20];
		m_wrapChunkStringIds = new short[20];
	}

	/**
	 * Wraps the given string to the given width.
	 * 
	 * @return number of wrapped lines
	 */
	public int wrapString(int stringid, int fontId, int width) {
		SDKUtils.setFont(m_fonts[fontId]);
		if (stringid == -1)
			return 0;
		m_wrapString = getString(stringid).toSDKString();
		// this string shows the application version
		if (stringid == 92) {
			String version = m_midlet.getAppProperty("MIDlet-Version");
			m_wrapString = m_wrapString.replaceFirst(version);
		}
		// The offsets array holds the line count at index 0, followed by per-line offsets. Lines
		// are wrapped to width and also break at char 124.
		SDKUtils.wrapString(m_wrapString, m_wrapOffsets, width, (short) 124);
		// This is the number of wrapped lines, which is also what getNumWrappedLines returns until
		// the next wrap.
		return m_wrapOffsets[0];
	}

	public int getNumWrappedLines() {
		return m_wrapOffsets[0];
	}

	public void drawWrappedString(int fontId, int x, int y, int anchor) {
		SDKUtils.setFont(m_fonts[fontId]);
		SDKUtils.setSpaceSpacing(5);
		SDKUtils.drawWrappedString(m_wrapString, m_wrapOffsets, 1,
				m_wrapOffsets[0], x, y, anchor);
	}

	public void drawPartWrappedString(int fontId, int x, int y, int anchor,
			int firstLine, int numLines) {
		SDKUtils.setFont(m_fonts[fontId]);
		SDKUtils.setSpaceSpacing(5);
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= numLines * (SDKUtils.getLineSize() + SDKUtils.getLeadingSpacing()) >> 1;
			// VCENTER is known to be set here, so XOR removes it after the vertical offset has
			// been applied.
			anchor ^= Graphics.VCENTER;
		}
		// Draws no more lines than remain after firstLine. For example, with 10 lines, firstLine 8
		// and numLines 5, 2 lines are drawn.
		int count = Math.min(m_wrapOffsets[0] - firstLine, numLines);
		// Line entries in the offsets array start at index 1, hence firstLine + 1.
		SDKUtils.drawWrappedString(m_wrapString, m_wrapOffsets,
				firstLine + 1, count, x, y, anchor);
	}

	private int wrapStringChunk(int chunk, int stringid, int fontId, int width) {
		SDKUtils.setFont(m_fonts[fontId]);
		m_wrapChunkStringIds[chunk] = (short) stringid;
		if (stringid == -1)
			return 0;
		m_wrapChunkStrings[chunk] = getString(stringid).toSDKString();
		SDKUtils.wrapString(m_wrapChunkStrings[chunk],
				m_wrapChunkOffsets[chunk], width, (short) 124);
		return m_wrapChunkOffsets[chunk][0];
	}

	public void drawWrappedStringChunk(int chunk, int stringid, int fontId,
			int width, int x, int y, int anchor) {
		// rewrap only when the string changes
		if (stringid != m_wrapChunkStringIds[chunk]) {
			// Wrapping runs only when the chunk's string id changes. A different font or width for
			// the same id reuses the cached wrap.
			wrapStringChunk(chunk, stringid, fontId, width);
			m_wrapChunkStringIds[chunk] = (short) stringid;
		}
		SDKUtils.setFont(m_fonts[fontId]);
		SDKUtils.setSpaceSpacing(5);
		SDKUtils.drawWrappedString(m_wrapChunkStrings[chunk],
				m_wrapChunkOffsets[chunk], 1, m_wrapChunkOffsets[chunk][0], x,
				y, anchor);
	}

	public void drawClippedString(Graphics g, int stringid, int fontId, int x,
			int y, int width, int anchor) {
		drawClippedString(g, getString(stringid), fontId, x, y, width, anchor);
	}

	/**
	 * Draws a string within the given width; a string too long is clipped and
	 * followed by string 29.
	 */
	public void drawClippedString(Graphics g, SDKString string, int fontId,
			int x, int y, int width, int anchor) {
		if (getStringWidth(string, fontId) <= width) {
			if ((anchor & Graphics.HCENTER) != 0)
				x += width >> 1;
			drawString(string, fontId, x, y, anchor);
		} else {
			int clip_x = g.getClipX();
			int clip_y = g.getClipY();
			int clip_width = g.getClipWidth();
			int clip_height = g.getClipHeight();
			// The clip leaves room for the suffix string 29 at the right edge. The text is drawn
			// left-anchored so that its start stays visible.
			g.setClip(x, clip_y, width - getStringWidth(29, fontId), clip_height);
			drawString(string, fontId, x, y,
					anchor & ~(Graphics.HCENTER | Graphics.RIGHT) | Graphics.LEFT);
			// The clip is restored before the suffix is drawn, so the suffix itself is never cut
			// off.
			g.setClip(clip_x, clip_y, clip_width, clip_height);
			drawString(29, fontId, x + width, y,
					anchor & ~(Graphics.HCENTER | Graphics.LEFT) | Graphics.RIGHT);
		}
	}

	// //////////////////////////////////////////
	// scrolling strings

	private int[] m_scrollerStringId = new int[2];
	private SDKString[] m_scrollerStringArray = new SDKString[2];
	private int[] m_scrollerStringWidth = new int[2];
	private int[] m_scrollerTime = new int[2];
	private int[] m_scrollerOffset = new int[2];

	public void resetScrollers() {
		for (int i = 0; i < 2; i++) {
			m_scrollerStringId[i] = -1;
			m_scrollerStringArray[i] = null;
		}
	}

	private void setupScroller(int scroller, int fontId, int stringid) {
		if (scroller < 2) {
			m_scrollerTime[scroller] = 0;
			m_scrollerStringId[scroller] = stringid;
			m_scrollerStringArray[scroller] = null;
			if (stringid != -1) {
				m_scrollerStringWidth[scroller] = getStringWidth(stringid, fontId);
				m_scrollerOffset[scroller] = 0;
			}
		}
	}

	private void setupScroller(int scroller, int fontId, SDKString string) {
		if (scroller < 2) {
			m_scrollerTime[scroller] = 0;
			m_scrollerStringId[scroller] = -1;
			m_scrollerStringArray[scroller] = string;
			if (string != null) {
				m_scrollerStringWidth[scroller] = getStringWidth(string, fontId);
				m_scrollerOffset[scroller] = 0;
			}
		}
	}

	public void updateScrollers(int aTimeElapsed) {
		for (int i = 0; i < 2; i++) {
			if (m_scrollerStringId[i] != -1 || m_scrollerStringArray[i] != null) {
				m_scrollerTime[i] += aTimeElapsed;
				// start scrolling after a delay of 1500 ms
				if (m_scrollerTime[i] > 1500) {
					// Scrolling begins 1500 ms after setup. From then on the offset grows 20 px
					// per 1024 ms.
					long time = m_scrollerTime[i] - 1500;
					m_scrollerOffset[i] = (int) (time * 20L >> 10);
					int loopWidth = m_scrollerStringWidth[i] + 20;
					// One loop is the string width plus a 20 px gap. For example, a 100 px string
					// loops every 120 px, and 6144 ms ((120 << 10) / 20) is taken off the timer at
					// each wrap.
					if (m_scrollerOffset[i] >= loopWidth) {
						m_scrollerOffset[i] -= loopWidth;
						m_scrollerTime[i] -= (loopWidth << 10) / 20;
					}
				}
			}
		}
	}

	public void renderScroller(int scroller, Graphics g, int stringid,
			int fontId, int x, int y, int width, int anchor) {
		ASSERT(scroller >= 0 && scroller < 2, "invalid scroller id");
		if (m_scrollerStringId[scroller] != stringid
				|| m_scrollerStringWidth[scroller] != getStringWidth(stringid, fontId))
			setupScroller(scroller, fontId, stringid);
		if (m_scrollerStringWidth[scroller] <= width) {
			if ((anchor & Graphics.HCENTER) != 0)
				x += width >> 1;
			else if ((anchor & Graphics.RIGHT) != 0)
				x += width;
			drawString(stringid, fontId, x, y, anchor);
		} else {
			int clip_x = g.getClipX();
			int clip_y = g.getClipY();
			int clip_width = g.getClipWidth();
			int clip_height = g.getClipHeight();
			g.setClip(x, clip_y, width, clip_height);
			int leftAnchor = anchor & ~(Graphics.HCENTER | Graphics.RIGHT) | Graphics.LEFT;
			drawString(stringid, fontId, x - m_scrollerOffset[scroller], y,
					leftAnchor);
			// A second copy is drawn one loop width to the right, so the text scrolls round with
			// no empty stretch.
			drawString(stringid, fontId, x - m_scrollerOffset[scroller]
					+ m_scrollerStringWidth[scroller] + 20, y, leftAnchor);
			g.setClip(clip_x, clip_y, clip_width, clip_height);
		}
	}

	public void renderScroller(int scroller, Graphics g, SDKString string,
			int fontId, int x, int y, int width, int anchor) {
		ASSERT(scroller >= 0 && scroller < 2, "invalid scroller id");
		if (m_scrollerStringArray[scroller] != string
				|| m_scrollerStringWidth[scroller] != getStringWidth(string, fontId))
			setupScroller(scroller, fontId, string);
		if (m_scrollerStringWidth[scroller] <= width) {
			if ((anchor & Graphics.HCENTER) != 0)
				x += width >> 1;
			else if ((anchor & Graphics.RIGHT) != 0)
				x += width;
			drawString(string, fontId, x, y, anchor);
		} else {
			int clip_x = g.getClipX();
			int clip_y = g.getClipY();
			int clip_width = g.getClipWidth();
			int clip_height = g.getClipHeight();
			g.setClip(x, clip_y, width, clip_height);
			int leftAnchor = anchor & ~(Graphics.HCENTER | Graphics.RIGHT) | Graphics.LEFT;
			drawString(string, fontId, x - m_scrollerOffset[scroller], y,
					leftAnchor);
			drawString(string, fontId, x - m_scrollerOffset[scroller]
					+ m_scrollerStringWidth[scroller] + 20, y, leftAnchor);
			g.setClip(clip_x, clip_y, clip_width, clip_height);
		}
	}

	/**
	 * Draws a string with a wave running through its characters.
	 */
	public void renderWavyString(int scroller, Graphics g, int stringid,
			int fontId, int x, int y, int anchor) {
		ASSERT(scroller >= 0 && scroller < 2, "invalid scroller id");
		if (m_scrollerStringId[scroller] != stringid) {
			setupScroller(scroller, fontId, SDKUtils.getString(stringid, null));
			m_scrollerStringId[scroller] = stringid;
			// Starting the timer at 1500 makes the wave begin on the first update, with no delay.
			m_scrollerTime[scroller] = 1500;
		}
		SDKString string = m_scrollerStringArray[scroller];
		int stringWidth = getStringWidth(string, fontId);
		if ((anchor & Graphics.HCENTER) != 0)
			x -= stringWidth >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= stringWidth;
		int leftAnchor = anchor & ~(Graphics.HCENTER | Graphics.RIGHT) | Graphics.LEFT;
		SDKString charString = clearStringBuffer();
		charString.setLength(1);
		int len = string.length();
		// The wave moves at twice the scroll offset and restarts once it has passed the whole
		// string plus 20 px.
		int waveX = m_scrollerOffset[scroller] << 1;
		if (waveX > stringWidth + 20) {
			m_scrollerTime[scroller] = 1500;
			m_scrollerOffset[scroller] = 0;
			waveX = 0;
		}
		// The wave covers a 20 px band of chars, starting 30 px behind waveX.
		int waveStart = waveX - 10 - 20;
		int waveEnd = waveStart + 20;
		int charX = 0;
		for (int i = 0; i < len; i++) {
			charString.setCharAt(0, string.charAt(i));
			if (charX >= waveStart && charX <= waveEnd) {
				// position within the wave (fixed point 0..1) mapped to -pi..pi
				int t = MathExt.Fdiv(charX - waveStart << 16, 1310720);
				int angle = MathExt.Fmul(411775, t) - 205887;
				DEBUG_RENDERWAVYSTRING(t, angle);
				// Lift is 6 + 6 * cos(angle). Chars at the band edges stay on y, and a char at the
				// band centre rises 12 px.
				drawString(charString, fontId, x + charX, y
						- (MathExt.Fcos(angle) * 6 >> 16) - 6, leftAnchor);
			} else {
				drawString(charString, fontId, x + charX, y, leftAnchor);
			}
			charX += getStringWidth(charString, fontId);
		}
		DEBUG_RENDERWAVYSTRING("string rendered...");
	}

	private final void DEBUG_RENDERWAVYSTRING(String msg) {
	}

	private final void DEBUG_RENDERWAVYSTRING(int t, int angle) {
	}

	// //////////////////////////////////////////
	// fading

	private PostEffects m_postEffects = new PostEffects();
	private boolean m_fading;
	private boolean m_fadeColorReached;
	private int m_fadeColor;
	private int m_fadeDir;
	private int m_fadeStep;

	public void startFadeOut() {
		m_fadeColor = 0x00ffffff;
		m_fadeDir = -1;
		m_fading = true;
		m_fadeColorReached = false;
	}

	public void startFadeIn() {
		m_fadeColor = 0;
		m_fadeDir = 1;
		m_fading = true;
		m_fadeColorReached = false;
	}

	public void stopFade() {
		m_fadeColor = 0x00ffffff;
		m_fadeDir = -1;
		m_fading = false;
		m_fadeColorReached = true;
	}

	public boolean fadeColorReached() {
		return m_fadeColorReached;
	}

	public boolean isFading() {
		return m_fading && !fadeColorReached();
	}

	public boolean isFadingOut() {
		return isFading() && m_fadeDir == -1;
	}

	public void setFadeStep(int fadeStep) {
		m_fadeStep = fadeStep;
	}

	public void renderFade(Graphics g) {
		m_postEffects.setViewport(0, 0, getWidth(), getHeight());
		m_postEffects.setBlendMode(0);
		m_postEffects.setColor(m_fadeColor);
		m_postEffects.apply(g);
	}

	public void renderFade(Graphics g, int blendMode, int color, int x, int y,
			int width, int height) {
		m_postEffects.setBlendMode(blendMode);
		m_postEffects.setViewport(x, y, width, height);
		m_postEffects.setColor(color);
		m_postEffects.apply(g);
	}

	public void renderBackgroundDim(Graphics g) {
		AnimationManager.setColor(g, 60);
		// leave the softkey bar uncovered
		int height = getHeight() - 15;
		g.fillRect(0, 0, getWidth(), height);
	}

	public static final void doGC() {
	}

	public void requestGC(boolean now) {
		if (now) {
			doGC();
			m_runGarbageCollect = false;
		} else {
			m_runGarbageCollect = true;
		}
	}

	// //////////////////////////////////////////
	// scenes

	private int m_nextScene;
	private int m_nextSceneState;

	public Scene getScene() {
		return m_currentScene;
	}

	public SceneGame getSceneGame() {
		return m_currentScene instanceof SceneGame ? (SceneGame) m_currentScene : null;
	}

	public SceneMenu getSceneMenu() {
		return m_currentScene instanceof SceneMenu ? (SceneMenu) m_currentScene : null;
	}

	public int getNextSceneId() {
		return m_nextScene;
	}

	/**
	 * Schedules a scene change for the next update.
	 */
	public void changeScene(int scene, int state) {
		// Only records the request. update() performs it at the start of the next frame.
		m_nextScene = scene;
		m_nextSceneState = state;
	}

	/**
	 * Ends the current scene and starts the requested one in the given state. A game scene is kept
	 * and restarted when changing to the game scene again.
	 */
	private void performChangeScene(int scene, int state) {
		// the game scene is reused when changing to the game scene again
		boolean recycle = getSceneGame() != null && scene == 2;
		m_loadingString = -1;
		if (m_currentScene != null)
			m_currentScene.end();
		stopFade();
		if (!recycle)
			m_currentScene = null;
		else
			DEBUG_MEMORY("scene recycled");
		requestGC(true);
		DEBUG_MEMORY("scene GCed");
		if (!recycle) {
			switch (scene) {
			case 1:
				m_currentScene = new SceneMenu(this);
				break;
			case 2:
				m_currentScene = new SceneGame(this);
				break;
			default:
				ASSERT(false, "invalid scene");
				break;
			}
			DEBUG_MEMORY("scene created");
		}
		m_currentScene.start(state);
		DEBUG_MEMORY("scene started");
		// Keys held across the change are cleared so that they do not act in the new scene.
		clearKeysPressedDown();
		clearCommandKeys();
		repaint();
	}

	/**
	 * Returns a random number between min and max inclusive.
	 */
	public int rand(int min, int max) {
		// Both bounds are included. For example, rand(0, 99) gives 0..99, and max below min makes
		// nextInt throw.
		return min + m_randomInstance.nextInt(max + 1 - min);
	}

	public int randPercent() {
		return rand(0, 99);
	}

	public void vibrate() {
		vibrate(400);
	}

	public void vibrate(int duration) {
		if (m_rmsGSVibrationEnabled)
			m_soundManager.vibrate(duration);
	}

	// //////////////////////////////////////////

	public static void ASSERT(boolean condition, String message) {
	}

	public boolean m_debugCheatMenuEnabled;

	private static final int[][] DEBUG_CODES = {
			{0, 2048, 2048, 16, 64, 128, 8}
	};

	/**
	 * Debug key input using certain sequences.
	 *
	 * @param keyCode key bit just pressed
	 */
	private void debugKey(int keyCode)
	{
		/*
		 * Each code list starts with the current matching index. Once we
		 * exhaust all matches, run the command and return to 0. If a key
		 * doesnt match, return to 0.
		 */
		for (int i = 0; i < DEBUG_CODES.length; i++)
		{
			// cur[0] holds how many keys of the sequence have matched so far. Key bits follow
			// translateKeyCode, so the sequence is '*', '*', '4', '6', '7', '3'.
			int[] cur = DEBUG_CODES[i];
			int len = cur.length - 1;
			int index = cur[0];
			if (cur[index + 1] == keyCode)
			{
				index++;
				if (index == len)
				{
					index = 0;
					switch (i)
					{
					case 0: m_debugCheatMenuEnabled = !m_debugCheatMenuEnabled; break;
					}
				}
			}
			else
			{
				// Any wrong key starts the match over from 0, even if that key could begin the
				// sequence.
				index = 0;
			}
			cur[0] = index;
		}
	}
	public static void timerBegin() {
	}
	public static void timerEnd(String string) {
	}

	/**
	 * Calculate the size of a popup animation. Flags select the curve: 1 is
	 * a bounce, 2 a smooth step, anything else linear. The result is a value
	 * between y0 and y1.
	 *
	 * @param flags
	 *      curve to use
	 * @param y0
	 *      size at time = 0
	 * @param y1
	 *      size at time = duration
	 * @param time
	 *      time passed
	 * @param duration
	 *      total duration
	 *
	 * @return size at this point
	 */
	public static int popupSize(int flags, int y0, int y1, long time, long duration)
	{
		// final state?
		if (time >= duration)
			return y1;

		// initial state?
		if (time < 0)
		{
			return y0;
		}

		int result = 0;

		switch (flags)
		{
		case 1:
			// In the first half of the duration the curve rises along a quarter sine to 1.1. In
			// the second half it settles on 1.0 with a swing whose amplitude shrinks from 0.1 to
			// 0.
			final int halfDuration = (int)(duration >> 1);
			if (time < halfDuration)
			{
				// quarter period of a sine wave, overshooting to 1.1
				result = MathExt.Fmul(MathExt.Fsin(MathExt.Fdiv(MathExt.Fmul((int)time, 102944), halfDuration)), 72089);
			}
			else
			{
				// t runs from 0 to 1 in fixed point over the second half.
				final int t = MathExt.Fdiv((int)time - halfDuration,
					(int)duration - halfDuration);
				// decaying oscillation of amplitude 0.1
				int angle = MathExt.Fmul(t, 617662);
				int amplitude = 6554 - MathExt.Fmul(6554, t);
				// The result is a 16.16 fraction of the y0..y1 range, with 0x10000 meaning exactly
				// y1.
				result = MathExt.Fmul(MathExt.Fcos(angle), amplitude) + 0x10000;
			}
			break;

		case 2:
			// smooth step curve
			result = MathExt.smoothstepF(0, (int)duration, (int)time);
			break;

		default:
			// Linear case: for example, y0 0, y1 100, time 250 and duration 1000 give 25.
			return (int)(y0 + time * (y1 - y0) / duration);
		}

		// The fixed point fraction is scaled into the y0..y1 range. The bounce case can go past y1
		// by up to 10% of the range.
		return y0 + (result * (y1 - y0) >> 16);
	}

	// //////////////////////////////////////////

	private long m_leftSoftkeyTime;
	private long m_rightSoftkeyTime;
	private AnimPlayer m_softKeyLAnimPlayer;
	private AnimPlayer m_softKeyRAnimPlayer;
	private boolean m_softKeyAnimateRight;
	/**
	 * A command matching a soft key only starts that key's press animation, and the command itself
	 * is sent when the animation ends. Input is ignored during a fade or while an animation runs.
	 * The left player's state gates both keys.
	 */
	private void processSoftKeys(int keysDown) {
		if (isFading() == false && keysDown != 0
				&& m_softKeyLAnimPlayer.isAnimating() == false) {
			if (keysDown == getLeftCommandID()) {
				clearCommandKeys();

				m_softKeyAnimateRight = false;
				m_softKeyLAnimPlayer.startAnim(684, 16);
				m_softKeyLAnimPlayer.setFrame(1);
				m_softKeyRAnimPlayer.startAnim(686, 16);
				m_softKeyRAnimPlayer.setFrame(1);
			} else if (keysDown == getRightCommandID()) {
				clearCommandKeys();

				m_softKeyAnimateRight = true;
				m_softKeyLAnimPlayer.startAnim(684, 16);
				m_softKeyLAnimPlayer.setFrame(1);
				m_softKeyRAnimPlayer.startAnim(686, 16);
				m_softKeyRAnimPlayer.setFrame(1);
			}
		}
	}
	private void updateSoftKeys(int aTimeElapsed) {
		if (isFading())
			m_leftSoftkeyTime = m_rightSoftkeyTime = 0;
		else {
			if (m_leftSoftkeyTime < 0)
				m_leftSoftkeyTime += aTimeElapsed;
			if (m_rightSoftkeyTime < 0)
				m_rightSoftkeyTime += aTimeElapsed;
		}

		if (m_softKeyLAnimPlayer.isAnimating()) {
			m_softKeyLAnimPlayer.updateAnim(aTimeElapsed);
			m_softKeyRAnimPlayer.updateAnim(aTimeElapsed);

			// done animating? then run the command
			if (m_softKeyLAnimPlayer.isAnimating() == false) {
				// The command is read at the end of the animation, so a soft key rebound during
				// the animation runs its new command.
				int commandid = (m_softKeyAnimateRight ? getRightCommandID()
						: getLeftCommandID());
				if (m_currentScene != null)
					m_currentScene.processKeys(0, commandid);
			}
		}
	}
	public void renderSoftkeyBar(Graphics g) {
		renderSoftkeyBar(g, 0);
	}
	public void renderSoftkeyBar(Graphics g, int yOffset) {
		final int padding = 0;
		int height = getHeight();
		int width = getWidth();
		int w0 = AnimationManager.getAnimFrameWidth(683, 0);
		int x = padding;
		// The bar frame is repeated until it covers the full screen width.
		for (; x < width; x += w0)
			AnimationManager.drawAnimFrame(g, 683, 0, x,
					height + yOffset);
		if (isFading() == false)
			renderSoftkeyButtons(g, yOffset);
	}
	private void renderSoftkeyButtons(Graphics g, int yOffset) {
		int leftStrid, rightStrid;
		SDKString str;

		leftStrid = getCommandString(getLeftCommandID());
		rightStrid = getCommandString(getRightCommandID());

		int sideMargin = 11;
		int labelBarPadding = 4;
		int minimumLabelBarWidth = 25;
		int ypos, tempx, xright;
		int xwide, xcenter;

		// left soft key
		if (leftStrid >= 0) {
			SDKString label = this.getString(leftStrid);
			str = clearStringBuffer();
			// The "Q" and "P" prefixes match toCanvasKey, which maps q to the left soft key and p
			// to the right one.
			appendSDKStringToBuffer(new SDKString("Q : "));
			appendSDKStringToBuffer(label);
			// With a duration of 0, popupSize gives 15 while the soft key timer is negative and 0
			// otherwise, so the label sits 15 px lower until the timer reaches 0.
			ypos = popupSize(1, 15, 0, m_leftSoftkeyTime, 0L);
			ypos += this.getHeight() + yOffset;
			xright = sideMargin
					+ Math.max(minimumLabelBarWidth, this.getStringWidth(str, 0))
					- labelBarPadding;
			xcenter = (sideMargin + xright) >> 1;

			int oldypos = ypos;
			ypos -= 7;
			if (m_softKeyLAnimPlayer.isAnimating()
					&& m_softKeyAnimateRight == false) {
				AnimationManager.drawAnim(g, m_softKeyLAnimPlayer, sideMargin,
						oldypos);

				AnimationManager.drawAnim(g, m_softKeyRAnimPlayer, xright,
						oldypos);

				renderSoftKeyJoin(g, sideMargin + 2, oldypos, xright
						- sideMargin - labelBarPadding, true);

				this.drawString(str, 0, xcenter, ypos, Graphics.HCENTER
						| Graphics.VCENTER);
			} else {
				AnimationManager.drawAnimFrame(g, 686, 0, xright, oldypos);

				AnimationManager.drawAnimFrame(g, 684, 0, sideMargin, oldypos);

				renderSoftKeyJoin(g, sideMargin + 2, oldypos, xright
						- sideMargin - labelBarPadding, false);
				this.drawString(str, 0, xcenter, ypos, Graphics.HCENTER
						| Graphics.VCENTER);
			}
		}

		// right soft key
		if (rightStrid >= 0) {
			SDKString label = this.getString(rightStrid);
			str = clearStringBuffer();
			appendSDKStringToBuffer(new SDKString("P : "));
			appendSDKStringToBuffer(label);
			ypos = popupSize(1, 15, 0, m_rightSoftkeyTime, 0L);
			ypos += this.getHeight() + yOffset;
			xwide = Math.max(minimumLabelBarWidth, this.getStringWidth(str, 0));

			xright = getWidth() - sideMargin;
			tempx = xright - xwide + labelBarPadding;
			xcenter = (tempx + xright) >> 1;

			int oldypos = ypos;
			ypos -= 7;
			if (m_softKeyLAnimPlayer.isAnimating() && m_softKeyAnimateRight) {
				AnimationManager.drawAnim(g, m_softKeyLAnimPlayer, tempx,
						oldypos);

				AnimationManager.drawAnim(g, m_softKeyRAnimPlayer, xright,
						oldypos);

				renderSoftKeyJoin(g, tempx + 2, oldypos, xright - tempx
						- labelBarPadding, true);

				this.drawString(str, 0, xcenter, ypos, Graphics.HCENTER
						| Graphics.VCENTER);

			} else {
				AnimationManager.drawAnimFrame(g, 686, 0, xright, oldypos);

				AnimationManager.drawAnimFrame(g, 684, 0, tempx, oldypos);

				renderSoftKeyJoin(g, tempx + 2, oldypos, xright - tempx
						- labelBarPadding, false);

				this.drawString(str, 0, xcenter, ypos, Graphics.HCENTER
						| Graphics.VCENTER);
			}
		}
	}
	private void renderSoftKeyJoin(Graphics g, int x, int y, int width,
									  boolean left) {
		int animFrameId = left ? 1 : 0;
		int clip_x = g.getClipX();
		int clip_y = g.getClipY();
		int clip_width = g.getClipWidth();
		int clip_height = g.getClipHeight();
		g.setClip(x, clip_y, width, clip_height);
		AnimationManager.drawAnimFrame(g, 685, animFrameId, x, y);
		g.setClip(clip_x, clip_y, clip_width, clip_height);
	}

	// //////////////////////////////////////////

	private int m_loadImageIndex;
	public void loadImagesBegin() {
		m_loadImageIndex = 0;
	}
	public boolean loadImagesNext(int uiid) {
		return loadImagesNext(uiid, null, null, 0);
	}
	public boolean loadImagesNext(int uiid, int[] m3gObjects,
									 int m3gObjectsToFrames[], int renderFlags) {
		// d_images holds pairs of image id and uiid mask. Each call loads at most 2 images whose
		// mask matches, so loading can be spread over several frames.
		int maximcount = 2, imcount = 0, i;
		int[] images = d_images;
		ResourceManager rm = this.getResourceManager();

		i = m_loadImageIndex;
		for (; (i << 1) < images.length && imcount < maximcount; i++)
			if ((images[(i << 1) + 1] & uiid) != 0) {
				int trial = 1;
				boolean loaded;
				while ((loaded = AnimationManager.loadImage(rm, images[i << 1],
						m3gObjects, m3gObjectsToFrames, renderFlags)) == false
						&& trial < 2) {
					trial++;
					AppEngine.doGC();
				}

				// one more attempt failed given max attemps
				if (!loaded)
					throw new Error("OOM");

				imcount++;
			}

		m_loadImageIndex = i;
		// True once every pair has been scanned, whether or not anything was loaded.
		return (i << 1) == images.length;
	}
	public void loadAllImages(int uiid) {
		loadAllImages(uiid, null, null, 0);
	}
	public void loadAllImages(int uiid, int[] m3gObjects,
								 int m3gObjectsToFrames[], int renderFlags) {
		loadImagesBegin();
		while (loadImagesNext(uiid, m3gObjects, m3gObjectsToFrames, renderFlags) == false) {
		}
	}
	public void unloadAllImages(int uiidbits, int frame) {
		int[] images = d_images;
		for (int i = 0; (i << 1) < images.length; i++)
			if ((images[(i << 1) + 1] & uiidbits) != 0) {
				int imageid = images[i << 1];
				if (frame == -1) {
					// Frame -1 unloads frames 0 to 3 of each matching image.
					for (int j = 0; j < 4; j++) {
						AnimationManager.unloadImage(imageid, j);
					}
				} else
					AnimationManager.unloadImage(imageid, frame);
			}
		doGC();
	}

	private int d_images[];

	// //////////////////////////////////////////

	public static final void fillArray(Object[] a, Object fill) {
		for (int i = 0; i < a.length; i++)
			a[i] = fill;
	}
	public static final void fillArray(byte[] a, int fill) {
		for (int i = 0; i < a.length; i++)
			a[i] = (byte) fill;
	}
	public static final void fillArray(short[] a, int fill) {
		for (int i = 0; i < a.length; i++)
			a[i] = (short) fill;
	}
	public static final void fillArray(int[] a, int fill) {
		for (int i = 0; i < a.length; i++)
			a[i] = fill;
	}
	public static final void fillArray(int[][] a, int fill) {
		for (int i = 0; i < a.length; i++)
			fillArray(a[i], fill);
	}
	public static final void fillArray(short[][] a, int fill) {
		for (int i = 0; i < a.length; i++)
			fillArray(a[i], fill);
	}

	public static final int indexOf(int x, int[] array) {
		return indexOf(x, array, 0);
	}
	public static final int indexOf(int x, short[] array) {
		return indexOf(x, array, 0);
	}
	public static final int indexOf(int x, byte[] array) {
		return indexOf(x, array, 0);
	}
	public static final int indexOf(Object x, Object[] array) {
		return indexOf(x, array, 0);
	}

	public static final int indexOf(int x, int[] array, int offset) {
		for (int i = offset; i < array.length; i++)
			if (array[i] == x)
				return i;
		return -1;
	}
	public static final int indexOf(int x, short[] array, int offset) {
		for (int i = offset; i < array.length; i++)
			if (array[i] == x)
				return i;
		return -1;
	}
	public static final int indexOf(int x, byte[] array, int offset) {
		for (int i = offset; i < array.length; i++)
			if (array[i] == x)
				return i;
		return -1;
	}
	public static final int indexOf(Object x, Object[] array, int offset) {
		for (int i = offset; i < array.length; i++)
			if (array[i] == x)
				return i;
		return -1;
	}

	public static final int indexOfFlags(int x, short[] array) {
		return indexOfFlags(x, array, 0);
	}
	public static final int indexOfFlags(int x, short[] array, int offset) {
		for (int i = offset; i < array.length; i++)
			if ((array[i] & x) != 0)
				return i;
		return -1;
	}

	public static final int indexOfNthElement(int nthElt, byte[] array,
												 int skipValue) {
		for (int x = 0, i = 0; i < array.length; i++)
			if (array[i] != skipValue && x++ == nthElt)
				return i;
		return -1;
	}
	public static final int indexOfNthElement(int nthElt, short[] array,
												 int skipValue) {
		for (int x = 0, i = 0; i < array.length; i++)
			if (array[i] != skipValue && x++ == nthElt)
				return i;
		return -1;
	}
	public static final int indexOfNthElementFlags(int nthElt, short[] array,
													  int mask) {
		for (int x = 0, i = 0; i < array.length; i++)
			if ((array[i] & mask) != 0 && x++ == nthElt)
				return i;
		return -1;
	}
	public static final int indexOfNthElementFlags(int nthElt, int[] array,
													  int mask) {
		for (int x = 0, i = 0; i < array.length; i++)
			if ((array[i] & mask) != 0 && x++ == nthElt)
				return i;
		return -1;
	}

	public static final int countOf(int x, short[] array) {
		int count = 0;
		for (int i = 0; i < array.length; i++)
			if (array[i] == x)
				count++;
		return count;
	}
	public static final int countOf(int x, byte[] array) {
		int count = 0;
		for (int i = 0; i < array.length; i++)
			if (array[i] == x)
				count++;
		return count;
	}
	public static final int countOfFlags(int x, int[] array) {
		return countOfFlags(x, array, 0);
	}
	public static final int countOfFlags(int x, int[] array, int offset) {
		int count = 0;
		for (int i = offset; i < array.length; i++)
			if ((array[i] & x) != 0)
				count++;
		return count;
	}
	public static final int countOfFlags(int x, short[] array) {
		return countOfFlags(x, array, 0);
	}
	public static final int countOfFlags(int x, short[] array, int offset) {
		int count = 0;
		for (int i = offset; i < array.length; i++)
			if ((array[i] & x) != 0)
				count++;
		return count;
	}

	// menu layout:
	//
	// element 0: number of menu items
	// element 1: header text
	// element 2: item index currently selected (0,1,...)
	// element 3: item index first visible (used for scrolling, 0,1,...)
	// element 4: max item count per screen, or -1 for no limit
	// elements 5+ : menu items strings

	public static void menuClear(short[] menu, int header) {
		menuClear(menu, header, -1);
	}
	/**
	 * Menu arrays hold 5 header entries followed by the items. The array must have room for 5 +
	 * item count, because menuAppendItem does not grow it.
	 */
	public static void menuClear(short[] menu, int header, int max) {
		menu[1] = (short) header;
		menu[2] = menu[3] = 0;
		menu[4] = (short) max;
		menu[0] = 0;
	}
	public static void menuAppendItem(short[] menu, int item) {
		int numItems = menu[0];
		menu[5 + (numItems++)] = (short) item;
		menu[0] = (short) (numItems);
	}

	public static boolean menuContains(short[] menu, int item) {
		for (int i = 5, len = 5 + menu[0]; i < len; i++)
			if (item == menu[i])
				return true;
		
		return false;
	}
	public static void menuCopy(short[] dst, short[] src) {
		// Copies only the header and the current items. dst must be at least 5 + src[0] long.
		System.arraycopy(src, 0, dst, 0, 5 + src[0]);
	}
	/**
	 * Keeps the selection on screen. For example, with max 5, first 0 and selected 7, first
	 * becomes 3.
	 */
	public static void menuVisible(short[] menu) {
		// no max? then nothing to do
		if (menu[4] <= 0)
			return;

		int selected = menu[2];
		int first = menu[3], max = menu[4];

		// item selected before first item?
		if (selected < first)
			first = selected;
		// selected item after last visible?
		else if (selected >= first + max)
			first = Math.max(0, selected - max + 1); // dont allow negative

		// store our new first value
		menu[3] = (short) first;
	}
	public boolean menuCursorUpDown(short[] menu, int keysPressed) {
		int numItems = menu[0];
		int selected = menu[2];
		// up or 2
		if ((keysPressed & 0x2004) != 0) {
			// The masks combine the cursor key bit with its digit bit from translateKeyCode:
			// 0x2004 is up (8192) or '2' (4), and 0x4100 is down (16384) or '8' (256).
			clearKeyBit(0x2004);
			// The selection wraps in both directions. The menu must hold at least one item, since
			// a count of 0 makes the modulo throw.
			menu[2] = (short) ((selected + numItems - 1) % numItems);
		}
		// down or 8
		if ((keysPressed & 0x4100) != 0) {
			clearKeyBit(0x4100);
			menu[2] = (short) ((selected + 1) % numItems);
		}
		// see if the scrollbar or something needs to change
		if (menu[2] != selected) {
			menuVisible(menu);
			if (getSceneGame() != null) {
				m_soundManager.playSound(0);
			}
			return true;
		}

		return false;
	}
	
	public boolean menuCursorLeftRight(short[] menu, int keysPressed) {
		int numItems = menu[0];
		int selected = menu[2];
		// left or 4
		if ((keysPressed & 0x8010) != 0) {
			// 0x8010 is left (32768) or '4' (16), and 0x10040 is right (65536) or '6' (64).
			clearKeyBit(0x8010);
			menu[2] = (short) ((selected + numItems - 1) % numItems);
		}
		// right or 6
		if ((keysPressed & 0x10040) != 0) {
			clearKeyBit(0x10040);
			menu[2] = (short) ((selected + 1) % numItems);
		}
		// see if the scrollbar or something needs to change
		if (menu[2] != selected) {
			menuVisible(menu);
			resetScrollers();

			if (getSceneGame() != null) {
				m_soundManager.playSound(1);
			}
			return true;
		}

		return false;
	}
	
	/**
	 * The selected index is the item's position minus the 5 header entries. If the id is not
	 * found, the selection is unchanged.
	 */
	public static void menuSelectById(short[] menu, int id) {
		for (int i = 5; i < menu.length; i++)
			if (menu[i] == id) {
				menu[2] = (short) (i - 5);
				return;
			}
	}

	// //////////////////////////////////////////
	// rms settings

	private boolean m_rmsGSVibrationEnabled;
	private boolean m_rmsGSTutorialsEnabled;
	private boolean m_rmsGSAutonomityEnabled;
	private boolean m_rmsGSSavePrompts;
	public boolean m_rmsGSWinterSeasonEnabled;
	public static int m_rmsGSXmasCoordinates_X;
	public static int m_rmsGSXmasCoordinates_Y;
	public boolean m_rmsGSXmasLightingEnabled;
	private int m_rmsGSLangIndex;
	private int m_gameSlotIndex;
	private SDKString[] m_rmsSimNameString = new SDKString[3];
	private boolean[] m_rmsGSActiveGame = new boolean[3];
	private int m_rmsGDTutorialFlags;
	private boolean m_rmsGSBonusUnlocked;
	private long m_rmsGlobalDreamsDiscovered1;
	private long m_rmsGlobalDreamsDiscovered2;
	private long m_rmsGlobalDreamsComplete1;
	private long m_rmsGlobalDreamsComplete2;
	private long m_rmsGDDreamsDiscovered1;
	private long m_rmsGDDreamsDiscovered2;
	private long m_rmsGDDreamsComplete1;
	private long m_rmsGDDreamsComplete2;

	public boolean getAutonomityEnabled() {
		return m_rmsGSAutonomityEnabled;
	}
	public boolean getTutorialsEnabled() {
		return m_rmsGSTutorialsEnabled;
	}
	public boolean getSavePromptsEnabled() {
		return m_rmsGSSavePrompts;
	}
	public int getRMSLangIndex() {
		return m_rmsGSLangIndex;
	}
	private void DEBUG_RMS(String s) {
	}
	private void resetRMSAppSettings() {
		m_rmsGSVibrationEnabled = true;
		m_rmsGSTutorialsEnabled = true;
		m_rmsGSAutonomityEnabled = true;
		m_rmsGSWinterSeasonEnabled = true;
		m_rmsGSSavePrompts = true;
		m_rmsGSBonusUnlocked = false;
		m_rmsGSXmasLightingEnabled = false;
		m_rmsGlobalDreamsDiscovered1 = 0;
		m_rmsGlobalDreamsDiscovered2 = 0;
		m_rmsGlobalDreamsComplete1 = 0;
		m_rmsGlobalDreamsComplete2 = 0;
		m_rmsGSXmasCoordinates_X = 0;
		m_rmsGSXmasCoordinates_Y = 0;
		// start out as invalid language
		m_rmsGSLangIndex = -1;
		resetSimSaveData();
	}


	public void loadRMSAppSettings() {
		DEBUG_RMS("loadRMSAppSettings");

		// default defaults
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			// open rms
			rs = RecordStore.openRecordStore("sim3weset", false);
			// open streams
			byte[] data = rs.getRecord(1);
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);

			// magic # and version
			int magic = dis.readInt();
			int version = dis.readInt();
			// The record layout must match saveRMSAppSettings field for field and in the same
			// order. Any other magic or version replaces the stored settings with defaults.
			if (magic == 86 && version == 3) {
				m_rmsGSVibrationEnabled = dis.readBoolean();
				m_rmsGSWinterSeasonEnabled = dis.readBoolean();

				m_rmsGSTutorialsEnabled = dis.readBoolean();
				m_rmsGSAutonomityEnabled = dis.readBoolean();
				m_rmsGSSavePrompts = dis.readBoolean();
				m_rmsGSBonusUnlocked = dis.readBoolean();
				m_rmsGSXmasLightingEnabled = dis.readBoolean();

				m_rmsGlobalDreamsDiscovered1 = dis.readLong();
				m_rmsGlobalDreamsDiscovered2 = dis.readLong();
				m_rmsGlobalDreamsComplete1 = dis.readLong();
				m_rmsGlobalDreamsComplete2 = dis.readLong();

				m_rmsGSXmasCoordinates_X = dis.readInt();

				m_rmsGSXmasCoordinates_Y = dis.readInt();

				// The language index is stored as a single byte. The unset value -1 round-trips
				// because writeByte and readByte keep the sign.
				m_rmsGSLangIndex = dis.readByte();

				for (int i = 0; i != 3; i++) {
					boolean done = false;
					char c = ' ';

					// names are stored space padded to 8 chars
					SDKString s = m_rmsSimNameString[i];
					// Each name slot always takes 8 chars on disk. The first space ends the name,
					// and later chars are read but ignored, so a name cannot contain a space.
					for (int j = 0; j < 8; j++) {
						c = dis.readChar();
						if (c == ' ')
							done = true;
						else if (done == false) {
							s.setLength(j + 1);
							s.setCharAt(j, c);
						}
					}

					// With no space in all 8 chars the name is the full 8 chars long.
					if (done == false)
						s.setLength(8);

					m_rmsGSActiveGame[i] = dis.readBoolean();
				}

			} else {
				// reset to default
				resetRMSAppSettings();
				saveRMSAppSettings();
			}
		}
		catch (RecordStoreNotFoundException e) {
			// A missing store only resets the fields in memory. Nothing is written until the next
			// save.
			DEBUG_RMS("game settings recordstore not found");
			resetRMSAppSettings();
		} catch (Exception e) {
			// On any other read error, fields read before the failure keep their new values and
			// the rest keep whatever they held.
			DEBUG_RMS("exception reading RMS settings");
		}

		// clean up rms and streams
		try {
			if (dis != null)
				dis.close();
			if (bais != null)
				bais.close();
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) {
		}

	}
	public boolean saveRMSAppSettings() {
		DEBUG_RMS("saveRMSAppSettings");
		// open rms
		try {
			// The store is deleted before writing, so the data is normally added as record 1 of a
			// fresh store. That is the id loadRMSAppSettings reads back.
			RecordStore.deleteRecordStore("sim3weset");
		} catch (Exception e) {
		}
		boolean exception = false;
		RecordStore rs = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// write the magic number
			dos.writeInt(86);
			// write version info
			dos.writeInt(3);
			dos.writeBoolean(m_rmsGSVibrationEnabled);
			dos.writeBoolean(m_rmsGSWinterSeasonEnabled);

			dos.writeBoolean(m_rmsGSTutorialsEnabled);
			dos.writeBoolean(m_rmsGSAutonomityEnabled);
			dos.writeBoolean(m_rmsGSSavePrompts);
			dos.writeBoolean(m_rmsGSBonusUnlocked);
			dos.writeBoolean(m_rmsGSXmasLightingEnabled);
			dos.writeLong(m_rmsGlobalDreamsDiscovered1);
			dos.writeLong(m_rmsGlobalDreamsDiscovered2);
			dos.writeLong(m_rmsGlobalDreamsComplete1);
			dos.writeLong(m_rmsGlobalDreamsComplete2);

			dos.writeInt(m_rmsGSXmasCoordinates_X);

			dos.writeInt(m_rmsGSXmasCoordinates_Y);
			dos.writeByte(m_rmsGSLangIndex);

			for (int i = 0; i != 3; i++) {
				SDKString s = m_rmsSimNameString[i];
				// Names are written padded with spaces to 8 chars. This padding is what the loader
				// uses to find the end of the name.
				for (int j = 0; j != 8; j++) {
					char c = ' ';
					if (j < s.length())
						c = s.charAt(j);
					dos.writeChar(c);
				}
				dos.writeBoolean(m_rmsGSActiveGame[i]);
			}

			byte[] temp = baos.toByteArray();
			rs = RecordStore.openRecordStore("sim3weset", true);
			// setRecord is reached only if the delete above failed and the old store still holds a
			// record.
			if (rs.getNumRecords() == 0)
				rs.addRecord(temp, 0, temp.length);
			else
				rs.setRecord(1, temp, 0, temp.length);
		} catch (Exception e) {
			exception = true;
		}

		try {
			dos.close();
			baos.close();
			rs.closeRecordStore();
		} catch (Exception e) {
			exception = true;
		}

		return !exception;
	}

	public void resetRMSGameData() {
		DEBUG_RMS("resetRMSGameData");
		// clear out the per game discovered/complete bits
		m_rmsGDTutorialFlags = 0;
		resetGDGoals();

		m_simData.resetRMSGameData();
		m_simWorld.resetRMSGameData();
	}
	public void loadRMSGameData() {
		DEBUG_RMS("loadRMSGameData");

		// default defaults
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;

		try {
			// Each game slot has its own store, named by appending the slot index.
			rs = RecordStore.openRecordStore(
					"sim3wedat" + m_gameSlotIndex, false);
			// open streams
			byte[] data = rs.getRecord(1);
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);

			// magic #

			if (dis.readInt() == 86) {

				// Only the magic number is checked for game data. The tutorial flags come first,
				// then SimData, then SimWorld, and saveRMSGameData writes them in that same order.
				m_rmsGDTutorialFlags = dis.readInt();

				m_simData.loadRMSGameData(dis);
				m_simWorld.loadRMSGameData(dis);

				m_nextHouseId = 0;
			}
			// on fail, write the record with default settings
			else {
				resetRMSGameData();
				saveRMSGameData();
			}
		} catch (Exception e) {
			DEBUG_RMS("exception reading game data");
			// Any read failure overwrites the slot with default data, so a damaged record is not
			// kept.
			resetRMSGameData();
			saveRMSGameData();
		}

		// clean up rms and streams
		try {
			if (dis != null)
				dis.close();
			if (bais != null)
				bais.close();
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public boolean saveRMSGameData() {
		DEBUG_RMS("saveRMSGameData");

		// Saving a slot first ORs the per-game dream bits into the global ones and saves the app
		// settings. Global dream bits are therefore only ever added here, never cleared.
		String rmsName = "sim3wedat" + m_gameSlotIndex;
		try {
			RecordStore.deleteRecordStore(rmsName);
		} catch (Exception e) {
		}
		// update globals with unsaved locals
		m_rmsGlobalDreamsDiscovered1 |= m_rmsGDDreamsDiscovered1;
		m_rmsGlobalDreamsDiscovered2 |= m_rmsGDDreamsDiscovered2;
		m_rmsGlobalDreamsComplete1 |= m_rmsGDDreamsComplete1;
		m_rmsGlobalDreamsComplete2 |= m_rmsGDDreamsComplete2;
		// save the app settings in case the globals changed
		saveRMSAppSettings();

		// open rms
		boolean exception = false;
		RecordStore rs = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// write rms version magic
			dos.writeInt(86);

			// write tutorial flags
			dos.writeInt(m_rmsGDTutorialFlags);

			m_simData.saveRMSGameData(dos);
			m_simWorld.saveRMSGameData(dos);

			byte[] temp = baos.toByteArray();
			rs = RecordStore.openRecordStore(rmsName, true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(temp, 0, temp.length);
			else
				rs.setRecord(1, temp, 0, temp.length);
		} catch (Exception e) {
			exception = true;
		}

		try {
			dos.close();
			baos.close();
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) {
			exception = true;
		}

		return !exception;
	}

	/**
	 * Returns the on/off string id for an options menu item.
	 */
	public int getRMSOptionString(int index) {
		if (index == 82) // sound on/off
		{
			return m_soundManager.isSoundEnabled() ? 90 : 91;
		}
		if (index == 83) {
			return m_rmsGSVibrationEnabled ? 90 : 91;
		}
		if (index == 84) {
			return m_rmsGSTutorialsEnabled ? 90 : 91;
		}
		if (index == 85) {
			return m_rmsGSAutonomityEnabled ? 90 : 91;
		}
		if (index == 86)
			return m_rmsGSSavePrompts ? 90 : 91;
		if (index == 967)
			return m_rmsGSWinterSeasonEnabled ? 90 : 91;

		return -1;
	}

	public int getSimNameLength() {
		return m_rmsSimNameString[m_gameSlotIndex].length();
	}
	public void clearSimName() {
		m_rmsSimNameString[m_gameSlotIndex].setLength(0);
	}
	/**
	 * Inserts c at index len and shifts the rest right. For example, inserting 'x' at 1 in "abc"
	 * gives "axbc".
	 */
	public void insertSimNameChar(int len, char c) {
		SDKString name = m_rmsSimNameString[m_gameSlotIndex];
		int i = name.length();
		name.setLength(name.length() + 1);
		for (; len < i; i--)
			name.setCharAt(i, name.charAt(i - 1));
		name.setCharAt(len, c);
	}
	/**
	 * Removes the char at index len and shifts the rest left. len must be below the name's length.
	 */
	public void removeSimNameChar(int len) {
		SDKString name = m_rmsSimNameString[m_gameSlotIndex];
		int i = name.length() - 1;
		while (len != i) {
			name.setCharAt(len, name.charAt(len + 1));
			len++;
		}
		name.setCharAt(len, ' ');
		name.setLength(i);
	}
	public int getRMSGameSlotIndex() {
		return m_gameSlotIndex;
	}
	public void setRMSGameSlotIndex(int gameslot) {
		m_gameSlotIndex = gameslot;
		// load data for that slot
		if (getRMSActiveGame()) {
			loadRMSGameData();
		}
	}
	public SDKString getSimName() {
		return m_rmsSimNameString[m_gameSlotIndex];
	}
	public SDKString getSimName(int gameslot) {
		return m_rmsSimNameString[gameslot];
	}
	public boolean getRMSActiveGame() {
		return m_rmsGSActiveGame[m_gameSlotIndex];
	}
	public boolean getRMSActiveGame(int gameslot) {
		return m_rmsGSActiveGame[gameslot];
	}

	private void resetSimSaveData() {
		DEBUG_RMS("resetSimSaveData");
		for (int i = 0; i < m_rmsSimNameString.length; i++) {
			resetSimSaveData(i);
		}
	}
	public void resetSimSaveData(int index) {
		m_rmsGSActiveGame[index] = false;
	}

	public void newGame() {
		DEBUG_RMS("newGame");
		// now theres a game here
		m_rmsGSActiveGame[m_gameSlotIndex] = true;
		// reset game flags
		m_rmsGDTutorialFlags = 0;
		// The slot is marked active and the settings are saved before the new game data is
		// written.
		saveRMSAppSettings();
		m_simData.newGame();

		saveRMSGameData();
	}
	public void beginGame() {
		DEBUG_RMS("beginGame");
		loadRMSGameData();
		m_nextHouseId = 0;
	}
	public boolean getRMSHasSeenTutorial(int flag) {
		return ((1 << flag) & m_rmsGDTutorialFlags) != 0;
	}
	public void setRMSHasSeenTutorial(int flag) {
		m_rmsGDTutorialFlags |= (1 << flag);
	}

	public boolean isBonusUnlocked() {
		return m_rmsGSBonusUnlocked;
	}
	public void unlockBonus() {
		m_rmsGSBonusUnlocked = true;
		saveRMSAppSettings();
	}
	private void resetGlobalGoals() {
		m_rmsGSBonusUnlocked = false;
		m_rmsGlobalDreamsDiscovered1 = 0;
		m_rmsGlobalDreamsDiscovered2 = 0;
		m_rmsGlobalDreamsComplete1 = 0;
		m_rmsGlobalDreamsComplete2 = 0;
	}
	public void resetGDGoals() {
		m_rmsGDDreamsDiscovered1 = 0;
		m_rmsGDDreamsDiscovered2 = 0;
		m_rmsGDDreamsComplete1 = 0;
		m_rmsGDDreamsComplete2 = 0;
	}
	public boolean isDreamDiscovered(int flag) {
		// Dream flags 0..127 span two longs. For example, flag 70 is bit 6 of the second word, and
		// the global and per-game bits are ORed together.
		if (flag < 64) {
			return ((m_rmsGlobalDreamsDiscovered1 | m_rmsGDDreamsDiscovered1) & (1L << flag)) != 0;
		} else {
			return ((m_rmsGlobalDreamsDiscovered2 | m_rmsGDDreamsDiscovered2) & (1L << (flag - 64))) != 0;
		}
	}
	public void setGoalDiscovered(int flag) {
		if (flag < 64) {
			m_rmsGDDreamsDiscovered1 |= (1L << flag);
		} else {
			m_rmsGDDreamsDiscovered2 |= (1L << (flag - 64));
		}
	}
	public int getNumGoalsDiscovered() {
		long flags1 = m_rmsGlobalDreamsDiscovered1 | m_rmsGDDreamsDiscovered1;
		long flags2 = m_rmsGlobalDreamsDiscovered2 | m_rmsGDDreamsDiscovered2;
		int count = 0;
		// Counts the set bits of both 64-bit words.
		for (int i = 0; i != 64; i++) {
			count += (flags1 >> i) & 1;
			count += (flags2 >> i) & 1;
		}
		return count;
	}
	public boolean isGoalCompleted(int flag) {
		if (flag < 64) {
			return ((m_rmsGlobalDreamsComplete1 | m_rmsGDDreamsComplete1) & (1L << flag)) != 0;
		} else {
			return ((m_rmsGlobalDreamsComplete2 | m_rmsGDDreamsComplete2) & (1L << (flag - 64))) != 0;
		}
	}

	public void setGoalCompleted(int flag) {
		setGoalDiscovered(flag);

		if (flag < 64) {
			m_rmsGDDreamsComplete1 |= (1L << flag);
		} else {
			m_rmsGDDreamsComplete2 |= (1L << (flag - 64));
		}
	}
	public int getNumGoalsComplete() {
		long flags1 = m_rmsGlobalDreamsComplete1 | m_rmsGDDreamsComplete1;
		long flags2 = m_rmsGlobalDreamsComplete2 | m_rmsGDDreamsComplete2;
		int count = 0;
		for (int i = 0; i != 64; i++) {
			count += (flags1 >> i) & 1;
			// Counts the set bits of both 64-bit words.
			count += (flags2 >> i) & 1;
		}
		return count;
	}

	// //////////////////////////////////////////
	// //////////////////////////////////////////

	public void updateLoading(int aTimeElapsed) {
		// none
		if (m_loadingString == -1) {
			// pick a random loading tip and start it at the right edge
			m_loadingString = rand(927, 965);
			// The loading tip's x is in 16.16 fixed point and starts at the right screen edge. The
			// tip id is picked at random from 927..965.
			m_loadingStringPosXF = getWidth() << 16;
			m_loadingStringWidth = getStringWidth(m_loadingString, 0);
		} else {
			m_loadingStringPosXF -= aTimeElapsed * 4915;
			// Once the tip has fully left the left edge, a new one is picked on the next update.
			if (m_loadingStringPosXF < -(m_loadingStringWidth << 16))
				m_loadingString = -1;
		}
	}

	private int m_loadingString;
	private int m_loadingStringPosXF;
	private int m_loadingStringWidth;

	private void drawThen(Graphics g, int x, int y, int fontId) {
		drawString(getString(28), fontId, x, y, Graphics.HCENTER
				| Graphics.VCENTER);
	}

	public void renderLoading(Graphics g) {
		AnimationManager.setColor(g, 77);
		g.fillRect(0, 0, getWidth(), getHeight());

		// Draw Loading
		drawString(m_currentScene.getUIString(35), 1,
				getHalfWidth(), getHalfHeight(), Graphics.TOP
						| Graphics.HCENTER);

		// Draw logo
		if (getRMSLangIndex() == 1) {
			AnimationManager.drawAnimFrame(g, 568, 9,
					getWidth() >> 1, getHeight() >> 2);
		} else {
			AnimationManager.drawAnimFrame(g, 567, 9,
					getWidth() >> 1, getHeight() >> 2);
		}
		final int[] coord = m_currentScene.m_tempInt4;
		AnimationManager.getAnimFrameFirePoint(coord, 567, 9, 0);
		drawThen(g, (getWidth() >> 1) + coord[0],
				(getHeight() >> 2) + coord[1] + 5, 4);

		// Draw scrolling text
		if (m_loadingString != -1) {
			int offy = getHeight() - 40;
			drawString(m_loadingString, 0, m_loadingStringPosXF >> 16, offy,
					Graphics.TOP | Graphics.LEFT);
		}
	}
	private short m_maxMenuItemsPerScreen;
	
	public int getMaxMenuItemsPerScreen() {
		return m_maxMenuItemsPerScreen;
	}

	// //////////////////////////////////////////
	// shared menus (options, help, etc)

	private int m_sharedMenuState;
	private short[] m_optionsMenu;
	private short[] m_inGameOptionsMenu;
	private short[] m_helpMenu;
	private short[] m_sharedMenu;
	private int m_sharedMenuBackState;

	private void initSharedMenus() {
		// Menu rows are 13 px high, after removing the 15 px soft key bar and 22 px for the
		// header. For example, a height of 320 gives (320 - 37) / 13 = 21 rows.
		m_maxMenuItemsPerScreen = (short) ((getHeight() - 15 - 22) / 13);

		// 5 header entries plus 8 items: the 6 shared options and the 2 main-menu extras appended
		// below.
		short[] menuBegin = new short[13];
		menuClear(menuBegin, 63, m_maxMenuItemsPerScreen);
		menuAppendItem(menuBegin, 82);
		menuAppendItem(menuBegin, 83);
		menuAppendItem(menuBegin, 84);
		menuAppendItem(menuBegin, 85);
		menuAppendItem(menuBegin, 86);
		menuAppendItem(menuBegin, 967);
		// use this as the base for inGame
		m_inGameOptionsMenu = new short[menuBegin[0] + 5];
		// The in-game options copy is sized exactly for the 6 shared items, so it has no room to
		// append more.
		menuCopy(m_inGameOptionsMenu, menuBegin);
		// add the extra items
		menuAppendItem(menuBegin, 3);
		menuAppendItem(menuBegin, 88);
		m_optionsMenu = menuBegin;

		menuBegin = new short[5 + 8];

		menuClear(menuBegin, 64, m_maxMenuItemsPerScreen);
		menuAppendItem(menuBegin, 65);
		menuAppendItem(menuBegin, 93);
		menuAppendItem(menuBegin, 99);
		menuAppendItem(menuBegin, 101);
		menuAppendItem(menuBegin, 103);
		menuAppendItem(menuBegin, 105);
		menuAppendItem(menuBegin, 110);
		menuAppendItem(menuBegin, 112);
		m_helpMenu = menuBegin;

		m_sharedMenuState = -1;

	}

	public int getSharedMenuState() {
		return m_sharedMenuState;
	}

	public void stateTransitionSharedMenu(int state) {
		int back = -1;
		// By default the right soft key is back (4) and the left is select (16). update and
		// processKeysSharedMenu check for exactly these ids.
		int right = 4;
		int left = 16;
		short[] menu = null;

		switch (state) {
		case 0: {
			// options
			menu = m_optionsMenu;
			break;
		}
		case 1: {
			// in game options
			menu = m_inGameOptionsMenu;
			break;
		}
		case 2: {
			// confirm delete message box
			left = 256;
			right = 512;
			back = 0;
			getScene().prepareGenericMessageBox(89, 88);
			break;
		}
		case 3: {
			// help
			menu = m_helpMenu;
			break;
		}
		case 4: {
			// text screen, back goes to help
			left = 0;
			back = 3;
			break;
		}
		case 5: {
			right = 32768;
			left = 16384;
			break;
		}
		default:
			break;
		}

		// init the menu
		if (m_sharedMenuState == -1 && menu != null)
			menu[2] = 0;

		// The cursor resets only when entering from no shared menu. Coming back from a text screen
		// or message box keeps the previous selection.
		m_sharedMenu = menu;

		m_sharedMenuBackState = back;
		m_sharedMenuState = state;
		// refresh the soft key commands
		setSoftKeys(right, left);
	}

	public void renderSharedMenu(Graphics g) {
		int state = m_sharedMenuState;
		int flags;

		// get the current scene
		Scene scene = getScene();
		// what is the menu state?
		switch (state) {
		// any shared menus?
		case -1: {
			ASSERT(false, "no shared menu");
			break;
		}
		// branch for which menu to draw
		case 0:
			flags = 1;
			scene.drawGenericMenu(g, m_optionsMenu, flags);

			break;

		case 1:
			flags = 1;
			scene.drawGenericMenu(g, m_inGameOptionsMenu, flags);
			break;

		case 2: {
			scene.drawGenericMessageBox(g);
			break;
		}

		case 3:

			scene.drawGenericMenu(g, m_helpMenu, 1);
			break;

		case 4:
			scene.drawTextScreen(g);
			return;

		default:
			break;
		}// switch
	}
	public void processKeysSharedMenu(int keysPressed, int commandPressed) {
		if (m_sharedMenu != null) {
			// select command, fire or 5 selects the item
			if (commandPressed == 16
					|| (keysPressed & 0x1020) != 0) {
				clearCommandKeys();
				clearKeyBit(0x1020);
				// The selected item's id sits after the 5 header entries.
				int useItemNow = 5 + m_sharedMenu[2];
				processSharedMenuItem(m_sharedMenu[useItemNow]);
			} else
				menuCursorUpDown(m_sharedMenu, keysPressed);
		}

		if (m_sharedMenuState == 4)
			getScene().processKeysTextScreen(keysPressed);
		else if (m_sharedMenuState == 2) {
			if (commandPressed == 256) {
				// delete all saved data
				clearCommandKeys();
				// Deleting resets every slot and all global goals. Both stores are written before
				// returning to the options menu, and this requires the menu scene to be active.
				resetSimSaveData();
				resetGlobalGoals();
				saveRMSAppSettings();
				resetRMSGameData();
				saveRMSGameData();
				stateTransitionSharedMenu(m_sharedMenuBackState);

				// clean back to main menu
				getSceneMenu().initMainMenu(63);
			} else if (commandPressed == 512) {
				clearCommandKeys();
				stateTransitionSharedMenu(m_sharedMenuBackState);
			}
		}
		// back command clears this menu out
		if (commandPressed == 4) {
			// Back leaves the shared menu for the stored back state, even after a confirm or
			// cancel above in the same call.
			clearCommandKeys();
			stateTransitionSharedMenu(m_sharedMenuBackState);
		}
	}

	private void processSharedMenuItem(int id) {
		// get the scene
		Scene scene = getScene();
		switch (id) {
		case 3: {
			stateTransitionSharedMenu(5);
			break;
		}
		case 65: {
			scene.prepareTextScreen(92, 65);
			stateTransitionSharedMenu(4);
			break;
		}
		case 82: // sound
			// When sound is turned on, the menu scene restarts its music. Other scenes play sound
			// 1 as feedback.
			m_soundManager.setSoundEnabled(!m_soundManager.isSoundEnabled());
			if (m_soundManager.isSoundEnabled()) {
				if (getSceneMenu() != null)
					startMusic(m_musicID);
				else
					m_soundManager.playSound(1);
			}
			break;
		case 83: // vibration
			m_rmsGSVibrationEnabled = !m_rmsGSVibrationEnabled;
			if (m_rmsGSVibrationEnabled)
				vibrate(400);
			saveRMSAppSettings();
			break;

		case 84: // tutorials
			m_rmsGSTutorialsEnabled = !m_rmsGSTutorialsEnabled;
			saveRMSAppSettings();
			break;

		case 85: // autonomy
			m_rmsGSAutonomityEnabled = !m_rmsGSAutonomityEnabled;
			saveRMSAppSettings();
			break;
		case 86: // prompts
			m_rmsGSSavePrompts = !m_rmsGSSavePrompts;
			saveRMSAppSettings();
			break;

		case 88: {
			// confirm deleting the saved data
			stateTransitionSharedMenu(2);
			break;
		}
		case 93: {
			scene.prepareTextScreen(94, 93);
			stateTransitionSharedMenu(4);
			break;
		}
		case 99: {
			scene.prepareTextScreen(100, 99);
			stateTransitionSharedMenu(4);
			break;
		}
		case 101: {
			scene.prepareTextScreen(102, 101);
			stateTransitionSharedMenu(4);
			break;
		}
		case 103: {
			scene.prepareTextScreen(104, 103);
			stateTransitionSharedMenu(4);
			break;
		}
		case 105: {
			scene.prepareTextScreen(106, 105);
			stateTransitionSharedMenu(4);
			break;
		}
		case 110: {
			scene.prepareTextScreen(111, 110);
			stateTransitionSharedMenu(4);
			break;
		}
		case 112: {
			scene.prepareTextScreen(113, 112);
			stateTransitionSharedMenu(4);
			break;
		}
		case 967: // Winter Season
			m_rmsGSWinterSeasonEnabled = !m_rmsGSWinterSeasonEnabled;
			saveRMSAppSettings();
			break;

		default:
			break;
		}// switch
	}

	// //////////////////////////////////////////
	// //////////////////////////////////////////

	private void loadGameData() {
		// allocate panel data
		loadUIPanels();

		m_simWorld = new SimWorld(this);
		m_simData = new SimData(this);

		m_nextHouseId = 0;
		m_nextZoomMapId = -1;

		// no npc interaction encounter
		m_encounterNPCId = -1;
	}

	public void setNextHouseId(int levelId) {
		m_nextHouseId = levelId;

		// force to reload the map
		m_nextZoomMapId = -1;
	}
	public int getNextHouseId() {
		return m_nextHouseId;
	}
	public void setNextZoomMapId(int zoomMapId) {
		m_nextZoomMapId = zoomMapId;
	}
	public int getNextZoomMapId() {
		return m_nextZoomMapId;
	}

	private SimData m_simData;
	private SimWorld m_simWorld;

	private int m_nextHouseId;
	private int m_nextZoomMapId;

	private int m_encounterPlayerXF;
	private int m_encounterPlayerZF;
	private int m_encounterNPCXF;
	private int m_encounterNPCZF;
	private int m_encounterNPCId;

	public SimData getSimData() {
		return m_simData;
	}
	public SimWorld getSimWorld() {
		return m_simWorld;
	}
	public void setupEncounter(MapObjectSim npc) {
		SceneGame g = getSceneGame();
		MapObject player = g.getPlayerSim();
		m_encounterPlayerXF = player.getPosX();
		m_encounterPlayerZF = player.getPosZ();

		if (npc != null) {
			m_encounterNPCXF = npc.getPosX();
			m_encounterNPCZF = npc.getPosZ();
			m_encounterNPCId = npc.getId();
		} else
			m_encounterNPCId = -1;

		m_nextHouseId = -1;
	}
	public int getEncounterPlayerX() {
		return m_encounterPlayerXF;
	}
	public int getEncounterPlayerZ() {
		return m_encounterPlayerZF;
	}
	public int getEncounterNPCX() {
		return m_encounterNPCXF;
	}
	public int getEncounterNPCZ() {
		return m_encounterNPCZF;
	}
	public int getEncounterNPCId() {
		return m_encounterNPCId;
	}

	private static final short lookupSimsUI(DataInputStream dis)
			throws IOException {
		return dis.readShort();
	}

	private void loadUIPanels() {
		ResourceManager rm = this.getResourceManager();

		try {
			DataInputStream dis = new DataInputStream(rm.loadBinaryFile(69));
			// read panels
			byte numPanels = dis.readByte();
			// Panel data: a byte count of panels, then per panel a byte count of entries, each
			// entry a byte followed by a short. The entries are stored flattened, two shorts per
			// entry. Counts are signed bytes, so at most 127 panels or images.
			short[][] ppanels = new short[numPanels][];
			for (int p = 0; p < numPanels; p++) {
				byte pLen = dis.readByte();
				short panel[] = new short[pLen << 1];
				int v = 0;
				for (int q = 0; q < pLen; q++) {
					panel[v] = (short) dis.readByte();
					panel[v + 1] = lookupSimsUI(dis);
					v += 2;
				}
				ppanels[p] = panel;
			}

			// read image ids with their uiid bits
			byte numImages = dis.readByte();
			// Image data: a byte count, then a short id and an int uiid mask for each image,
			// stored as pairs in d_images.
			int[] images = new int[numImages << 1];
			int t = 0;
			for (int q = 0; q < numImages; q++) {
				images[t] = lookupSimsUI(dis);
				images[t + 1] = dis.readInt();
				t += 2;
			}

			d_images = images;
			dis.close();
			d_uiPanels = ppanels;
		} catch (IOException e) {
		}
	}

	private short[][] d_uiPanels;

	public short[] getUIPanel(int uiid) {
		return d_uiPanels[uiid];
	}

}
