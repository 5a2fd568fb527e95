package game;
import com.ea.sdk.SDKString;

import generic.AnimPlayer;
import generic.AnimationManager;
import generic.MathExt;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class SceneGame extends Scene implements Runnable
{
    private int[] m_tempInt10 = new int[10];
    private int m_viewportX;
    private int m_viewportWidth;
    private SimData m_simData;
    private boolean m_pauseMenuActive;
    private int m_miniGameState;
    private int m_minigameBottom;
    private int m_fishingCursorPosF;
    private int m_fishingFishPosF;
    private int m_fishingLevelF;
    private AnimPlayer m_fishingAnimPlayer;
    private AnimPlayer m_fishingHighlightAnimPlayer;
    public static int SKIER_SPEED = 0;
    public static int MINI_GAME_SCREEN_WIDTH = 320;
    public static int MINI_GAME_SCREEN_HEIGHT = 240;
    public static boolean MINIGAME_STARTED = false;
    public static boolean PRESS_OK = false;
    public static boolean START_COUNTDOWN = false;
    public static boolean VIBRATE_ON_COLLISION = false;
    public static int LIFE_COUNT = 3;
    public static boolean SKIER_BLINKING = false;
    public static boolean collidedWithCandy = false;
    public static int START_PIT_Y = MINI_GAME_SCREEN_HEIGHT >> 1;
    public static boolean START_GAME = false;
    public static int COUNTDOWN_TIMER_INTERVAL = 8;
    public static int GAME_COUNTDOWN_TIMER = COUNTDOWN_TIMER_INTERVAL;
    public static int GAME_TIMER_COUNT = 3;
    public static int SKEER_BEHAVIOUR = 1;
    public static int CAMERA_PANNING_FACTOR = 0;

    private void renderMiniGameSkee(Graphics g)
    {
        final AppEngine app = m_engine;
        g.setColor(0xffffff);
        g.fillRect(0, 0, app.getWidth(), app.getHeight());

        // Stylus and clock run only after the countdown sets START_GAME.
        if (START_GAME)
        {
            drawStylus(g);
            calculateTime();
        }

        // Only even-indexed border points are drawn.
        for (int i = 0; i < m_engine.m_DrawBorderPoints.length; i++)
        {
            if (i % 2 == 0)
                m_engine.m_DrawBorderPoints[i].drawBorderPoints(g);
        }

        for (int i = 0; i < m_engine.m_AddBoards.length; i++)
        {
            m_engine.m_AddBoards[i].drawAddBoards(g);
            m_engine.m_AddBoards1[i].drawAddBoards(g);
            m_engine.m_AddBoards2[i].drawAddBoards(g);

        }

        for (int i = 0; i < m_engine.m_AddBoardsEA1.length; i++)
        {
            m_engine.m_AddBoardsEA1[i].drawAddBoardsEA(g);
            m_engine.m_AddBoardsEA2[i].drawAddBoardsEA(g);

        }

        for (int i = 0; i < m_engine.m_FencePoint2_0.length; i++)
        {
            m_engine.m_FencePoint2_0[i].drawFencePoint2(g);
            m_engine.m_FencePoint2_1[i].drawFencePoint2(g);
            m_engine.m_FencePoint2_2[i].drawFencePoint2(g);

        }

        for (int i = 0; i < m_engine.m_FencePoint.length; i++)
        {
            m_engine.m_FencePoint[i].drawFencePoint(g);
            m_engine.m_FencePoint1[i].drawFencePoint(g);
            m_engine.m_FencePoint2[i].drawFencePoint(g);

        }

        for (int i = 0; i < m_engine.m_Crowd.length; i++)
        {
            m_engine.m_Crowd[i].drawCrowd(g);

        }

        for (int i = 0; i < m_engine.m_DrawTree.length; i++)
        {
            m_engine.m_DrawTree[i].drawTree(g);

        }

        m_engine.m_CandyCane.drawCandyCane(g);

        for (int i = 0; i < m_engine.m_Obstacle.length; i++)
        {
            m_engine.m_Obstacle[i].drawObstacle(g);
        }

        // Painter's order: scenery, candy and obstacles, then the skier, then the HUD and the
        // collision flash on top.
        drawGameEnding();
        drawSkeer(g, SKEER_BEHAVIOUR, SKEER_X, SKEER_Y);

        drawStartPoint(g);
        renderskiingGameHud(g);
        if (collidedWithCandy)
        {
            drawBorder(g);
        }
    }

    private int borderCounter = 0;

    public void drawBorder(Graphics g)
    {
        ++borderCounter;
        if (borderCounter < 15)
        {
            // With the counter raised first, the outline shows on counts 1-3, 7-9 and 13-14: three
            // flashes, then count 15 clears the flag.
            if (((borderCounter >= 0) && (borderCounter <= 3)) || ((borderCounter > 6) && (borderCounter <= 9)) || ((borderCounter > 12) && (borderCounter <= 15)))
            {
                g.setColor(255, 0, 0);
                // Two rectangles one pixel apart give a 2-pixel outline below the HUD.
                g.drawRect(0, SKIING_GAME_HUD, MINI_GAME_SCREEN_WIDTH - 3, MINI_GAME_SCREEN_HEIGHT - 15 - SKIING_GAME_HUD - 3);
                g.drawRect(1, SKIING_GAME_HUD + 1, MINI_GAME_SCREEN_WIDTH - 3, (MINI_GAME_SCREEN_HEIGHT - 15) - SKIING_GAME_HUD - 3);
            }
        }
        else
        {
            borderCounter = 0;
            collidedWithCandy = false;
        }
    }

    public void drawStartPoint(Graphics g)
    {
        final AppEngine app = m_engine;

        // Starts at 120 and rises by SKIER_SPEED each frame until fully above the top, then stops
        // drawing and moving.
        if (START_PIT_Y > -(AppEngine.start_Point.getHeight()))
        {
            g.drawImage(AppEngine.start_Point, (app.getWidth() >> 1) - CAMERA_PANNING_FACTOR, START_PIT_Y, Graphics.TOP | Graphics.HCENTER);
            START_PIT_Y -= SKIER_SPEED;
        }
    }

    private int tempCounter = 0;
    static boolean switchOutOfMiniGameSuccess = false;
    static boolean switchOutOfMiniGameFailure = false;

    public void drawGameEnding()
    {
        // Success is checked first, so it wins if lives or time run out on the same frame.
        if (skiingGameSuccess())
        {
            // Speed drops by one every third frame; after 22 frames the finished flag is raised.
            ++tempCounter;
            if (tempCounter % 3 == 0)
            {
                if (SKIER_SPEED > 0)
                    --SKIER_SPEED;
            }

            if (tempCounter < 22)
            {
                SKEER_BEHAVIOUR = 3;
            }
            else
            {
                tempCounter = 0;
                switchOutOfMiniGameSuccess = true;
            }
        }
        else if (lifeEnds() || timeEnds() || COLLISION_WITH_BORDER)
        {
            ++tempCounter;
            if (tempCounter % 3 == 0)
            {
                if (SKIER_SPEED > 0)
                    --SKIER_SPEED;
            }

            if (tempCounter < 22)
            {
                SKEER_BEHAVIOUR = 4;
            }
            else
            {
                tempCounter = 0;
                switchOutOfMiniGameFailure = true;
            }
        }

        if (COLLISION_WITH_BORDER)
        {
            // Latch so a border hit vibrates once.
            if(!VIBRATE_ON_COLLISION)
            {
                m_engine.vibrate(250);
                VIBRATE_ON_COLLISION = true;
            }
        }
    }

    public static long SYSTEM_TIME = 0;
    public static long SYSTEM_TEMP = 0;
    public static int TIME_CAL = 0;
    public static boolean GET_TIME = false;

    // counts the level time down once the game has started
    public void calculateTime()
    {
        if (miniGameOverByAnyCondition())
        {
            return;
        }

        if (!GET_TIME)
        {
            SYSTEM_TIME = System.currentTimeMillis();
            TIME_CAL = getCurrentLevelTime();
            GET_TIME =  true;
        }

        // Time is summed from frame deltas, so the clock only runs while this is called during
        // rendering.
        SYSTEM_TEMP += System.currentTimeMillis() - SYSTEM_TIME;
        if (SYSTEM_TEMP > 1000)
        {
            --TIME_CAL;
            // Any time past 1000 ms is dropped, e.g. 1040 ms loses 40 ms.
            SYSTEM_TEMP = 0;
        }

        SYSTEM_TIME = System.currentTimeMillis();
    }

    public boolean miniGameOverByAnyCondition()
    {

        return skiingGameSuccess() || lifeEnds() || timeEnds();
    }

    public static int STYLUS_TIP = (MINI_GAME_SCREEN_WIDTH - SceneGame.TRACK_WIDTH) >> 1;
    public static int STYLUS_CURVE_PEAK_X = 0;
    public static int CURVE_RENDERING_WIDTH = 200;
    public static boolean GENERATE_NEXT_CURVE = true;
    public static float CURVENESS = (MINI_GAME_SCREEN_WIDTH - SceneGame.TRACK_WIDTH) >> 1;
    public static float CURVE_FACTOR = 1;
    public static float SPEED_TO_CURVE_RATIO = 0.0f;

    public void drawStylus(Graphics g)
    {
        // move the stylus towards a random peak X, slowing down as it gets close
        SPEED_TO_CURVE_RATIO = getCurrentGameSpeed();

        if (GENERATE_NEXT_CURVE)
        {
            Random r = new Random();
            r.setSeed(System.currentTimeMillis());
            // Peak is 60 + 40 * (0, 1 or 2) on the 320-wide screen, giving 60, 100 or 140.
            STYLUS_CURVE_PEAK_X = ((((MINI_GAME_SCREEN_WIDTH - CURVE_RENDERING_WIDTH) >> 1)) + (((CURVE_RENDERING_WIDTH / 5) * (r.nextInt(3)))));
            GENERATE_NEXT_CURVE = false;
        }

        // Step shrinks as the tip nears the peak: a distance of 10 or more moves speed/2, 7..9
        // moves speed/4, 4..6 moves speed/5 and 0..3 moves speed/10; with speed 0 the tip never
        // moves.
        if (STYLUS_TIP > STYLUS_CURVE_PEAK_X)
        {
            if ((STYLUS_TIP - (STYLUS_CURVE_PEAK_X)) < 10 && (STYLUS_TIP - (STYLUS_CURVE_PEAK_X)) > 6)
            {
                CURVE_FACTOR = SPEED_TO_CURVE_RATIO / 4;
                CURVENESS -= CURVE_FACTOR;

            }
            else if ((STYLUS_TIP - (STYLUS_CURVE_PEAK_X)) < 7 && (STYLUS_TIP - (STYLUS_CURVE_PEAK_X)) > 3)
            {
                CURVE_FACTOR = SPEED_TO_CURVE_RATIO / 5;
                CURVENESS -= CURVE_FACTOR;

            }
            else if ((STYLUS_TIP - (STYLUS_CURVE_PEAK_X)) < 4)
            {
                CURVE_FACTOR = SPEED_TO_CURVE_RATIO / 10;
                CURVENESS -= CURVE_FACTOR;

            }
            else
            {
                CURVE_FACTOR = SPEED_TO_CURVE_RATIO / 2f;
                CURVENESS -= CURVE_FACTOR;
            }
        }

        else if (STYLUS_TIP < STYLUS_CURVE_PEAK_X)
        {
            if (((STYLUS_CURVE_PEAK_X) - (STYLUS_TIP)) < 10 && ((STYLUS_CURVE_PEAK_X) - (STYLUS_TIP)) > 6)
            {
                CURVE_FACTOR = SPEED_TO_CURVE_RATIO / 4;
                CURVENESS += CURVE_FACTOR;

            }
            else if (((STYLUS_CURVE_PEAK_X) - (STYLUS_TIP)) < 7 && ((STYLUS_CURVE_PEAK_X) - (STYLUS_TIP)) > 3)
            {
                CURVE_FACTOR = SPEED_TO_CURVE_RATIO / 5;
                CURVENESS += CURVE_FACTOR;

            }
            else if (((STYLUS_CURVE_PEAK_X) - (STYLUS_TIP)) < 4)
            {
                CURVE_FACTOR = SPEED_TO_CURVE_RATIO / 10;
                CURVENESS += CURVE_FACTOR;

            }
            else
            {
                CURVE_FACTOR = SPEED_TO_CURVE_RATIO / 2f;
                CURVENESS += CURVE_FACTOR;

            }
        }
        else
            GENERATE_NEXT_CURVE = true;

        // CURVENESS keeps the fractional position; the tip is its truncated int.
        STYLUS_TIP =(int) CURVENESS;
    }

    private int getCurrentSkillLevel()
    {
        // Keeps the upper 16 bits, e.g. 0x30000 gives level 3.
        return m_simData.getSkillLevel(5) >> 16;
    }

   public static int FLAG_HAS_TO_TAKEN=0;
    public static int FLAG_TAKEN=0;

    public boolean skiingGameSuccess()
    {
        switch (getCurrentSkillLevel())
        {
            case 0:
                FLAG_HAS_TO_TAKEN = 10;
                break;
            case 1:
                FLAG_HAS_TO_TAKEN = 15;
                break;
            case 2:
                FLAG_HAS_TO_TAKEN = 20;
                break;
            case 3:
                FLAG_HAS_TO_TAKEN = 25;
                break;
            case 4:
                FLAG_HAS_TO_TAKEN = 30;
                break;
            case 5:
                FLAG_HAS_TO_TAKEN = 30;
                break;
        }
        
       // Success needs an exact match; levels outside 0..5 keep the previous target.
       if (FLAG_HAS_TO_TAKEN == getFlagCount())
        return true;
       else
        return false;
    }

    public static boolean COLLISION_WITH_BORDER = false;
    public static int TIME=0;
    
    public int getCurrentLevelTime()
    {
        switch (getCurrentSkillLevel())
        {
            case 0:
                TIME = 90;
                break;
            case 1:
                TIME = 90;
                break;
            case 2:
                TIME = 90;
                break;
            case 3:
                TIME = 90;
                break;
            case 4:
                TIME = 90;
                break;
        }
        // Levels outside 0..4 return whatever TIME held before.
        return TIME;
    }

    private boolean skiiingMiniGameFinished()
    {
        if (switchOutOfMiniGameSuccess || switchOutOfMiniGameFailure)
        {
            return true;
        }
        return false;
    }

    private int getFlagCount()
    {
        return FLAG_TAKEN;
    }

    public boolean lifeEnds()
    {
        if (LIFE_COUNT == 0)
        {
            if(!m_pauseMenuActive)
            {
                // Vibrates on every call while lives are zero, unless paused; this runs more than
                // once per frame.
                m_engine.vibrate(250);
            }
            return true;
        }
        else
            return false;
    }

    public boolean timeEnds()
    {
        // Ends at -1 rather than 0, so "0:0" stays up for a full second; 90 starts give about 91
        // seconds.
        if (TIME_CAL == -1)
        {
            return true;
        }
        else
            return false;
    }

    public static int SKEER_WIDTH = 40;
    public static int SKEER_HEIGHT = 47;

    private void drawSkeer(Graphics g, int imageNumber, int x, int y)
    {
        final AppEngine app = m_engine;

        // Records the horizontal centre and bottom of the 40x47 skier box.
        SKIER_X = x + (SKEER_WIDTH >> 1);
        SKIER_Y = y + (SKEER_HEIGHT);

        switch (imageNumber)
        {
            case 0:
                app.skeer = app.skeer1;
                AppEngine.ski_sprite = AppEngine.skiing_sprite1;
                break;
            case 1:
                app.skeer = app.skeer2;
                AppEngine.ski_sprite = AppEngine.skiing_sprite2;
                break;
            case 2:
                app.skeer = app.skeer3;
                AppEngine.ski_sprite = AppEngine.skiing_sprite3;
                break;
            // Behaviours 3 and 4 change only the sprite, and the image draws below skip app.skeer
            // for them.
            case 3:
                AppEngine.ski_sprite = AppEngine.skiing_sprite4;
                break;
            case 4:
                AppEngine.ski_sprite = AppEngine.skiing_sprite5;
                break;

        }

        if (!SKIER_BLINKING)
        {
            if (imageNumber == 0 || imageNumber == 1 || imageNumber == 2)
            {
                g.drawImage(app.skeer, x, y, 0);
            }

            AppEngine.ski_sprite.setRefPixelPosition(x, y);
            AppEngine.ski_sprite.paint(g);
        }
        else
        {
            if (animForSkierCollision())
            {

                if (imageNumber == 0 || imageNumber == 1 || imageNumber == 2)
                {
                    g.drawImage(app.skeer, x, y, 0);
                }
                AppEngine.ski_sprite.setRefPixelPosition(x, y);
                AppEngine.ski_sprite.paint(g);
            }

            // Counts 30 down to -1, so blinking lasts 31 frames before resetting.
            --COLLISION_TIME;
            if (COLLISION_TIME < 0)
            {
                SKIER_BLINKING = false;
                COLLISION_TIME = BLINKING_EFFECT_INTERVAL;
            }
        }
        // Puts back the full-screen clip for the draws that follow.
        g.setClip(0, 0, app.getWidth(), app.getHeight());
    }

    public static int SKEER_X = (MINI_GAME_SCREEN_WIDTH >> 1) - ((AppEngine.skiing_sprite2.getWidth()) >> 1);
    /**
     * Static init reads AppEngine.skiing_sprite2, so that sprite must be loaded before SceneGame
     * is first used.
     */
    public static int SKEER_Y = 30;

    public static int SKIER_X = 0;
    public static int SKIER_Y = 0;

    public static int ANIM_COLLISION_TIME = 3;
    public static int BLINKING_EFFECT_INTERVAL = 30;
    public static int COLLISION_TIME = BLINKING_EFFECT_INTERVAL;
    public static boolean SHOW_SKIER = false;

    public boolean animForSkierCollision()
    {
        // Flips visibility every third call: three frames shown, three hidden.
        --ANIM_COLLISION_TIME;
        if (ANIM_COLLISION_TIME == 0)
        {
            SHOW_SKIER = !SHOW_SKIER;
            ANIM_COLLISION_TIME = 3;
        }
        return SHOW_SKIER;
    }
 public static  int SKIING_GAME_HUD = 20;                    
private void renderskiingGameHud(Graphics g)
{
    final AppEngine app = m_engine;

    SDKString scoreCount = new SDKString(""+getFlagCount());
    SDKString maxFlags = new SDKString("/"+FLAG_HAS_TO_TAKEN);
    SDKString lifeCount = new SDKString("x  "+LIFE_COUNT);
    SDKString time = new SDKString("0:"+TIME_CAL);

    g.setColor(0x000000);
    g.fillRect(0, 0, app.getWidth(), SKIING_GAME_HUD);


    g.setColor(0xffffff);
    g.drawImage(app.hud_candy, (app.getWidth()>>1)-10, (SKIING_GAME_HUD>>1), Graphics.HCENTER | Graphics.VCENTER);//draw candy icon
    
    app.drawString(scoreCount, 2, (app.getWidth()>>1)+5,  (SKIING_GAME_HUD>>1), Graphics.LEFT | Graphics.VCENTER);// draw collected count
    app.drawString(maxFlags, 2, (app.getWidth()>>1)+20,  (SKIING_GAME_HUD>>1), Graphics.LEFT | Graphics.VCENTER);// draw required count

    g.drawImage(app.timer, app.getWidth()-50, (SKIING_GAME_HUD>>1), Graphics.HCENTER | Graphics.VCENTER);//draw timer icon
    app.drawString(time, 2, (app.getWidth()-10),  (SKIING_GAME_HUD>>1), Graphics.RIGHT | Graphics.VCENTER);// draw remaining time

    g.drawImage(app.life, 8, SKIING_GAME_HUD>>1, Graphics.HCENTER | Graphics.VCENTER);// draw life icon
    app.drawString(lifeCount, 2, 8+app.life.getWidth()+4,  SKIING_GAME_HUD>>1, Graphics.LEFT | Graphics.VCENTER);//draw life count

    if(!PRESS_OK)
    {
        app.drawString(37, 0, (app.getWidth()>>1) -5, (app.getWidth()>>1), Graphics.HCENTER | Graphics.VCENTER);
    }

    if (START_COUNTDOWN)
    {
        renderskiingGameCountDown(g);
    }
}

private void renderskiingGameCountDown(Graphics g)
{
    final AppEngine app = m_engine;

    if (!START_GAME)
    {
        // The visible window is one quarter of the countdown image; its bottom sits at the
        // screen's vertical centre.
        int clipX = (app.getWidth() >> 1) - (AppEngine.countdown.getWidth() >> 1);
        int clipY = (app.getHeight() >> 1) - (AppEngine.countdown.getHeight() >> 2);
        int clipWidth = AppEngine.countdown.getWidth();
        int clipHeight = AppEngine.countdown.getHeight() / 4;
        int moveUpZooms = 0;

        // Each digit shows for COUNTDOWN_TIMER_INTERVAL (8) frames; when the count passes below 0
        // the game starts and the count is reset to 3.
        if (GAME_COUNTDOWN_TIMER == 0)
        {
            GAME_TIMER_COUNT--;
            GAME_COUNTDOWN_TIMER = COUNTDOWN_TIMER_INTERVAL;

            if (GAME_TIMER_COUNT < 0)
            {
                START_GAME = true;
                SKIER_SPEED = getCurrentGameSpeed();
                GAME_TIMER_COUNT = 3;
                MINIGAME_STARTED = true;
                START_COUNTDOWN = false;
            }
        }

        // the countdown image holds four stacked frames: 3, 2, 1, go
        switch (GAME_TIMER_COUNT)
        {
            case 0:
                moveUpZooms -= clipHeight * 3;
                break;
            case 1:
                moveUpZooms -= clipHeight * 2;
                break;
            case 2:
                moveUpZooms -= clipHeight;
                break;
            case 3:
                moveUpZooms = 0;
                break;
        }
        g.setClip(clipX, clipY, (clipWidth), (clipHeight));

        // After the reset to 3 on the start frame, this check keeps the first frame from flashing
        // back up.
        if(!MINIGAME_STARTED)
            g.drawImage(AppEngine.countdown, clipX, clipY + moveUpZooms, 0);

        g.setClip(0, 0, app.getWidth(), app.getHeight());

        --GAME_COUNTDOWN_TIMER;

    }
}

private void renderMiniGameFishing(Graphics g) {
        // States 0 and 7 draw nothing.
        if( m_miniGameState == 0 || m_miniGameState == 7 )
        {
            return;
        }
        final int barX = m_viewportX + (m_viewportWidth>>1);
        final int barY = m_minigameBottom + 18;

        AnimationManager.drawAnimFrame(g, 631, 0, barX, barY);

        int[] array = m_tempInt10;
        AnimationManager.getAnimFrameCollisionBox(array, 631, 0, 0);
        final int effectiveBarX = (barX + array[0]);
        final int baseBarX = effectiveBarX;
        // Bottom edge of the bar's collision box.
        int effectiveBarY = (barY + array[1] + array[3]);
        int barWidth = (array[2]);
        // The F-suffixed values are compared against 1<<16 and 65536, so 65536 stands for 1.0;
        // dividing by 131072 (2.0) maps a position of 0..2.0 onto the bar, e.g. 65536 lands at
        // half of barWidth.
        int cursorX = effectiveBarX + MathExt.Fmul(barWidth, MathExt.Fdiv(m_fishingCursorPosF, 131072));

        if( fishInZone() )
        {
            int frame = -1;
            // Near full level the per-frame bar gives way to the looping highlight animation.
            if( m_fishingLevelF  < 0xE666 )
            {
                // Splits 0..1.0 of level into equal steps, one per frame; with 10 frames msize is
                // 6553, so level 32768 picks frame 5 and the 0xE666 cap keeps the index at 9 or
                // less.
                int msize = (1<<16) / AnimationManager.getAnimFrameCount( 628 );
                frame = m_fishingLevelF  / msize;
            }

            int clx = g.getClipX();
            int cly = g.getClipY();
            int clw = g.getClipWidth();
            int clh = g.getClipHeight();

            // Narrows the clip to the bar so the level art cannot spill past it; the caller's clip
            // is saved first and put back after.
            g.setClip( effectiveBarX, cly, barWidth, clh );
            if( frame != -1 )
            {
                AnimationManager.drawAnimFrame( g, 628, frame, cursorX, effectiveBarY );
            }
            else
            {
                AnimationManager.drawAnim( g, m_fishingHighlightAnimPlayer, cursorX, effectiveBarY );
            }
            g.setClip( clx, cly, clw, clh );

        }

        if( m_fishingLevelF  > -0x4000 && m_fishingLevelF  < 65536 )
        {
            AnimationManager.drawAnimFrame( g, 630, 0, cursorX, effectiveBarY );
        }

        int fishX = baseBarX + MathExt.Fmul( barWidth, MathExt.Fdiv(m_fishingFishPosF, 131072));
        AnimationManager.drawAnim( g, m_fishingAnimPlayer, fishX, effectiveBarY );
    }
}
