package game;

import com.ea.sdk.SDKString;
import generic.AnimPlayer;
import generic.AnimationManager;
import generic.MathExt;
import javax.microedition.lcdui.Graphics;

public final class SceneGame extends Scene implements Runnable {

    public static int m_state;
    private int m_stateTime;

    private boolean m_keyLeft, m_keyRight, m_keyDown, m_keyUp;

    private boolean m_pauseMenuActive;
    private int m_pauseMenuState;

    private SimData m_simData;
    private SimWorld m_simWorld;

    private int m_miniGameState;
    private AnimPlayer[] m_miniGameAnimPool;
    private int[][] m_miniGameAnimPoolPos;

    private int m_miniGameTimer;
    private int m_miniGameTimerMax;

    // minigame cleaning
    private AnimPlayer m_cleaningAnimPlayer;
    private int m_cleaningCursorPosXF;
    private int m_cleaningCursorPosYF;

    private int m_cleaningCursorDirtIndex;

    private int m_cleaningWobbleRange;
    private int m_cleaningWobbleAccelF;
    private int m_cleaningWobbleVelXF;
    private int m_cleaningWobbleVelYF;
    private int m_cleaningWobbleOffsetXF;
    private int m_cleaningWobbleOffsetYF;

    // purchase menu
    private final static int GAME_STATE_SHOPPING_BROWSE     = 0;
    private final static int GAME_STATE_SHOPPING_IQUIRY     = 1;

    private int m_shoppingState, m_shoppingObjectType;
    private int m_shoppingTradeAmount;

    // cheat menu
    private final static int CHEAT_MONEY            = 0;
    private final static int CHEAT_TIME_1H          = 1;
    private final static int CHEAT_TIME_1D          = 2;
    private final static int CHEAT_MOTIVES          = 3;
    private final static int CHEAT_STATIC_BASE_ID   = 5;

    private final static short CHEAT_COUNT = 35;
    private short[] m_cheatMenu;
    private SDKString[] m_cheatMenuStrings;

private void processKeysMiniGameCleaning(int aPressed, int aReleased)
{
    processKeysCursorDirs(aPressed);

    // Animation 613 is not restarted while it is already playing, so repeated presses do not reset
    // the spray.
    if (m_cleaningAnimPlayer.getAnimID() != 613
        && checkKeys(aPressed, aReleased, 4128, 0))
    {  // spray
        m_cleaningAnimPlayer.startAnim(613, 16);
    }

    // debug
    if (m_engine.m_debugCheatMenuEnabled)
    {
        if (checkKeys(aPressed, aReleased, 1, 0))
        {
            stateTransitionMiniGame(2);
        }
    }
}

private void updateMiniGameCleaning(int aDeltaTime)
{
    switch (m_miniGameState)
    {
        case 1:

            miniGameUpdateAnimPool(aDeltaTime, 2);
            m_cleaningAnimPlayer.updateAnim(aDeltaTime);

            // update spray
            if (!m_cleaningAnimPlayer.isAnimating())
            {
                m_cleaningAnimPlayer.startAnim(614, 20);
                // Uses the dirt index found on the previous update, because the nearest-dirt
                // search runs further down in this case. An index of -1 from that search makes
                // this call a no-op.
                cleaningCleanDirt(m_cleaningCursorDirtIndex);
            }

            // The cursor and wobble freeze while animation 613 plays, so the spray hits one fixed
            // spot.
            if (m_cleaningAnimPlayer.getAnimID() != 613)
            {
                // move cursor
                int velX = (m_keyRight ? 229 : 0)
                    + (m_keyLeft ? -229 : 0);

                int velY = (m_keyDown ? 229 : 0)
                    + (m_keyUp ? -229 : 0);

                m_cleaningCursorPosXF += velX * aDeltaTime;
                m_cleaningCursorPosYF += velY * aDeltaTime;

                m_cleaningCursorPosXF = Math.max(0, Math.min
                    (524288, m_cleaningCursorPosXF));

                m_cleaningCursorPosYF = Math.max(0, Math.min
                    (524288, m_cleaningCursorPosYF));

                m_cleaningWobbleVelXF += aDeltaTime;
                m_cleaningWobbleVelYF += aDeltaTime;

                // update wobble
                int accelDelayX = MathExt.Fmul(m_cleaningWobbleAccelF, 1966);
                // X and Y use different multipliers, 1966 and 1638, so their periods differ and
                // the two axes drift out of phase instead of moving in step.
                int accelDelayY = MathExt.Fmul(m_cleaningWobbleAccelF, 1638);

                // m_cleaningWobbleVelXF works as a time accumulator, not a velocity. It wraps to 0
                // once it passes the period, so each axis repeats its wobble cycle.
                if (m_cleaningWobbleVelXF > accelDelayX)
                    m_cleaningWobbleVelXF = 0;
                // In the second half of the period the offset eases back from the full range to 0.
                // In the first half it eases from 0 up to the range.
                if (m_cleaningWobbleVelXF > accelDelayX >> 1)
                {
                    int smoothTime = MathExt.smoothstepF
                        (accelDelayX >> 1, accelDelayX, m_cleaningWobbleVelXF);

                    m_cleaningWobbleOffsetXF = 
                        m_cleaningWobbleRange - MathExt.Fmul(smoothTime, m_cleaningWobbleRange);
                }
                else
                {
                    int smoothTime = MathExt.smoothstepF
                        (0, accelDelayX >> 1, m_cleaningWobbleVelXF);

                    m_cleaningWobbleOffsetXF = MathExt.Fmul(smoothTime, m_cleaningWobbleRange);
                }

                // Centres the offset so it spans -range/2 to +range/2. With a range of 20 it moves
                // between -10 and +10.
                m_cleaningWobbleOffsetXF -= m_cleaningWobbleRange >> 1;

                if (m_cleaningWobbleVelYF > accelDelayY)
                    m_cleaningWobbleVelYF = 0;

                if (m_cleaningWobbleVelYF > accelDelayY >> 1)
                {
                    int smoothTime = MathExt.smoothstepF
                        (accelDelayY >> 1, accelDelayY, m_cleaningWobbleVelYF);

                    m_cleaningWobbleOffsetYF = 
                        m_cleaningWobbleRange - MathExt.Fmul(smoothTime, m_cleaningWobbleRange);
                }
                else
                {
                    int smoothTime = MathExt.smoothstepF
                        (0, accelDelayY >> 1, m_cleaningWobbleVelYF);

                    m_cleaningWobbleOffsetYF = MathExt.Fmul(smoothTime, m_cleaningWobbleRange);
                }

                m_cleaningWobbleOffsetYF -= m_cleaningWobbleRange >> 1;
            } 

            {
                int cellSizeX = AnimationManager.
                    getAnimFrameWidth(612, 0) * 4;
                int cellSizeY = AnimationManager.
                    getAnimFrameWidth(612, 0) * 4;

                // The wobble is added after the clamp, so the probed point can lie up to half the
                // wobble range outside 0..524288.
                int x = (m_cleaningCursorPosXF + m_cleaningWobbleOffsetXF)
                    >> 3;
                int y = (m_cleaningCursorPosYF + m_cleaningWobbleOffsetYF)
                    >> 3;

                x = MathExt.Fmul(x, cellSizeX);
                y = MathExt.Fmul(y, cellSizeY);

                boolean allClean = true;

                int bestDist = -1, bestIndex = -1;
                // Pool slots 2 to 23 hold dirt. The earlier slots are left out of both the search
                // and the all-clean test.
                for (int i = 2; i < 24; i++)
                {
                    int[] dirtPos = m_miniGameAnimPoolPos[i];

                    // A stage of -1 marks dirt that is already cleaned, so only the remaining dirt
                    // counts.
                    if (dirtPos[2] != -1)
                    {
                        allClean = false;

                        int dx = (x - dirtPos[0]);
                        int dy = (y - dirtPos[1]);
                        int distSq = dx * dx + dy * dy;

                        if (bestIndex == -1 || (distSq < bestDist))
                        {
                            bestDist = distSq;
                            bestIndex = i;
                        }
                    }
                }

                // used by cleaningCleanDirt
                if (bestDist > 15 * 15)
                    bestIndex = -1;
                m_cleaningCursorDirtIndex = bestIndex;

                if (allClean)
                {
                    stateTransitionMiniGame(9);
                }
                else
                {
                    // The timer only advances while dirt remains, so its final value tells the two
                    // end states apart.
                    m_miniGameTimer += aDeltaTime;
                    if (m_miniGameTimer > m_miniGameTimerMax)
                    {
                        m_engine.vibrate();
                        stateTransitionMiniGame(9);
                    }
                }
            }
            break;

        case 9:

            miniGameUpdateAnimPool(aDeltaTime, 2);

            m_miniGameAnimPool[0].updateAnim(aDeltaTime);
            if (m_stateTime > 3200)
            {
                // A timer past its maximum means time ran out and leads to state 3. Finishing in
                // time leads to state 2.
                if (m_miniGameTimer > m_miniGameTimerMax)
                    stateTransitionMiniGame(3);
                else
                    stateTransitionMiniGame(2);
            }
                    
            break;

        default:
            break;
    }
}

private void cleaningCleanDirt(int aIndex)
{
    if (aIndex != -1)
    {
        int[] aPos = m_miniGameAnimPoolPos[aIndex];
        aPos[2] += 1;

        // Each call advances the dirt by one stage. When the stage reaches the frame count of 615,
        // the slot is marked cleaned with -1 and 616 plays on it.
        if (aPos[2] >= AnimationManager.getAnimFrameCount(615))
        {
            aPos[2] = -1;
            m_miniGameAnimPool[aIndex].startAnim(616, 16);
        }
    }
}

public void openShop(MapObject aObject)
{
    int objectType = aObject.getType();

    // Type 115 shops stay closed with a message until the bonus is unlocked. The previous trade
    // state is left as it was.
    if (objectType == 115 && !m_engine.isBonusUnlocked())
    {
        showMessageBox(792, 791);
        return;
    }

    m_shoppingObjectType = objectType;
    // Every shop visit starts with no pending trade.
    m_shoppingTradeAmount = 0;

    stateTransition(17);
    stateTransitionShopping(GAME_STATE_SHOPPING_BROWSE);
}

private void stateTransitionShopping(int aGameState)
{
    m_shoppingState = aGameState;

    switch (m_shoppingState)
    {
        case GAME_STATE_SHOPPING_BROWSE:
            initListShopping();
            break;

        case GAME_STATE_SHOPPING_IQUIRY:
            stateTransition(5);
            break;
    }

    setupSoftkeys();
}

private void renderShopping(Graphics aGraphics)
{
    switch (m_shoppingState)
    {
        // Only the browse state draws anything. Inquiry hands off to game state 5 instead.
        case GAME_STATE_SHOPPING_BROWSE:
            renderShoppingBrowseMenu(aGraphics);
            break;
    }

    renderSoftkeyBar(aGraphics);
}

private void renderShoppingBrowseMenu(Graphics aGraphics)
{
    AppEngine m_engine = this.m_engine;
    SimWorld m_simWorld = this.m_simWorld;
    SimData m_simData = this.m_simData;

    int cursorObjectType = m_simWorld.getItemNthItem
        (m_shoppingObjectType, getListCursor());

    // set attributes
    setUIPlaceholderString(1, m_simWorld.
        getObjectStringId(m_shoppingObjectType));

    // buy
    int buyPrice = m_simWorld.getItemBuyPrice(cursorObjectType);
    if (buyPrice > 0)
    {
        // set buy price
        SDKString dst = m_engine.clearStringBuffer();
        m_engine.appendMoneyToBuffer(buyPrice);
        m_engine.dynamicString(-9, dst);
        setUIPlaceholderString(2, -9);
    }
    else
    {
        // cannot buy
        setUIPlaceholderString(2, 718);
    }

    // sell
    int sellPrice = m_simWorld.getItemSellPrice(cursorObjectType);
    if (sellPrice > 0)
    {
        // set sell price
        SDKString dst = m_engine.clearStringBuffer();
        m_engine.appendMoneyToBuffer(sellPrice);
        m_engine.dynamicString(-8, dst);
        setUIPlaceholderString(3, -8);
    }
    else
    {
        // cannot sell
        setUIPlaceholderString(3, 718);
    }

    // quantity/value
    int currentMonetaryValue = (m_shoppingTradeAmount >= 0)
        ? (m_shoppingTradeAmount * buyPrice)
        : (-m_shoppingTradeAmount * sellPrice);

    // set quantity
    SDKString dst = m_engine.clearStringBuffer();
    m_engine.appendIntToBuffer(m_simData.getInventoryCount(cursorObjectType));
    m_engine.appendStringIdToBuffer(30);
    m_engine.appendIntToBuffer(m_simWorld.getItemMaxInventory(cursorObjectType));
    m_engine.dynamicString(-7, dst);
    setUIPlaceholderString(4, -7);

    // set trade quantity
    dst = m_engine.clearStringBuffer();
    m_engine.appendIntToBuffer(m_shoppingTradeAmount);
    m_engine.dynamicString(-6, dst);
    setUIPlaceholderString(5, -6);

    // set current money value
    dst = m_engine.clearStringBuffer();
    m_engine.appendMoneyToBuffer(currentMonetaryValue);
    m_engine.dynamicString(-5, dst);
    setUIPlaceholderString(6, -5);

    drawUIFullScreen(aGraphics, 22);
}

private void initListShopping()
{
    initList(m_simWorld.getItemNthCount
        (m_shoppingObjectType), 18, 0);
}

private void processKeysShopping(int aPressed, int aReleased)
{
    SimData m_simData = this.m_simData;
    SimWorld m_simWorld = this.m_simWorld;

    switch (m_shoppingState)
    {
        case GAME_STATE_SHOPPING_BROWSE:
            if (checkKeys(aPressed, aReleased, 0, 4))
            {
                // leave shop
                stateTransitionShopping(GAME_STATE_SHOPPING_IQUIRY);
                break;
            }

            // move cursor
            if (processKeysList(aPressed, aReleased))
            {
                // cursor moved
                setShoppingTradeAmount(0);
                break;
            }

            // A zero amount makes the confirm key do nothing. After a trade the amount goes back
            // to 0, which also re-runs the limit check against the new money and inventory.
            if (checkKeys(aPressed, aReleased, 4128, 12288)
                && m_shoppingTradeAmount != 0)
            {
                int cursorObjectType = m_simWorld
                    .getItemNthItem(m_shoppingObjectType, getListCursor());
                // The price follows the sign of the amount, so per is negative when selling.
                // Selling 3 at 15 gives -45 and adjustMoney(-per) adds 45. Buying 2 at 40
                // subtracts 80.
                int dest = (m_shoppingTradeAmount > 0) ? m_simWorld.getItemBuyPrice(cursorObjectType)
                    : m_simWorld.getItemSellPrice(cursorObjectType);
                int per = m_shoppingTradeAmount * dest;

                // Inventory changes by the signed amount, so a sale removes items.
                m_simData.adjustInventory(cursorObjectType, m_shoppingTradeAmount);

                // registerBuyItem runs once per purchase whatever the quantity, and never for a
                // sale.
                if (m_shoppingTradeAmount > 0)
                    m_simData.registerBuyItem(cursorObjectType);

                m_simData.adjustMoney(-per);

                // buy/sold
                setShoppingTradeAmount(0);
                break;
            }

            // reduce quantity
            if (checkKeys(aPressed, aReleased, 32784, 0))
                setShoppingTradeAmount(m_shoppingTradeAmount - 1);

            // increase quantity
            if (checkKeys(aPressed, aReleased, 65600, 0))
                setShoppingTradeAmount(m_shoppingTradeAmount + 1);

            break;
    }
}

private void setShoppingTradeAmount(int aAmount)
{
    SimData m_simData = this.m_simData;
    SimWorld m_simWorld = this.m_simWorld;

    int cursorObjectType = m_simWorld.getItemNthItem
        (m_shoppingObjectType, getListCursor());

    int currentMoney = m_simData.getMoney();
    int buyPrice = m_simWorld.getItemBuyPrice(cursorObjectType);
    int sellPrice = m_simWorld.getItemSellPrice(cursorObjectType);

     // check upper limit
    int maxBuy;
    // A price of 0 or less disables that direction by pinning its limit to 0.
    if (buyPrice <= 0)
        maxBuy = 0;
    else
    {
        // The buy limit is the free room or what the money covers, whichever is smaller: min(10 -
        // 3, 250 / 40) = min(7, 6) = 6.
        maxBuy = Math.min(m_simWorld.getItemMaxInventory(cursorObjectType)
                - m_simData.getInventoryCount(cursorObjectType),
                currentMoney / buyPrice);
        maxBuy = Math.min(maxBuy, m_simWorld.getItemMaxInventory(cursorObjectType));
    }

    int maxSell;
    if (sellPrice <= 0)
        maxSell = 0;
    else
        maxSell = -m_simData.getInventoryCount(cursorObjectType);

    // Negative amounts mean selling and positive ones mean buying. Example: max inventory 10, 3
    // held, 250 money, buy price 40 and sell price 15 give a range of -3..6.
    m_shoppingTradeAmount = MathExt.clip(aAmount, maxSell, maxBuy);

    setupSoftkeys();
}

public void activateCheatMenu()
{
    // The cheat menu can only open in game state 5.
    if (m_state != 5)
        return;

    // The pause menu is only reopened when the cheat page is not already showing.
    if (!m_pauseMenuActive
        || m_pauseMenuState != 5)
    {
        hideMenus();
        showPauseMenu();
        stateTransitionPauseMenu(5);
    }
}

private void initCheatMenu()
{
    AppEngine m_engine = this.m_engine;
    SimData m_simData = this.m_simData;

    // must be altered in case CHEAT_COUNT is updated
    short[] cheats = new short[CHEAT_COUNT];
    // The 16 fixed rows plus 9 NPC rows use 25 of the 35 slots.
    SDKString[] cheatsText = new SDKString[CHEAT_COUNT];

    int index = 0;
    AppEngine.menuClear(cheats, 130, 
        m_engine.getMaxMenuItemsPerScreen() - 4);

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("Give Money");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("Advance 1 hour");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("Advance 1 day");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("Clear Motives");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("Get Friends");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("Break everything");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("Fix everything");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("Dirty everything");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("Clean everything");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("Unlock bonus");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("Give all");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("< Cooking: "
        + m_simData.getSkillRank(0) + " >");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("< Cleaning: "
        + m_simData.getSkillRank(1) + " >");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("< Fishing: "
        + m_simData.getSkillRank(2) + " >");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("< Repairing: "
        + m_simData.getSkillRank(3) + " >");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("< Gardening: "
        + m_simData.getSkillRank(4) + " >");

    // The order of appends must match the cursor indices handled in processKeysCheatMenu. Rows 0
    // to 3 are the CHEAT_ constants, 11 to 15 are the skill rows, and 16 onward are the NPC rows.
    int npc = m_simData.getLastNPC();

    if (npc != -1)
    {
        String npcName = m_engine.getString(m_simData.getSimName(npc)).toString();

        AppEngine.menuAppendItem(cheats, 3);
        cheatsText[index++] = AppEngine.stringToSDKString(npcName + ": Friends");

        AppEngine.menuAppendItem(cheats, 4);
        cheatsText[index++] = AppEngine.stringToSDKString(npcName + ": Disliked");

        AppEngine.menuAppendItem(cheats, 5);
        cheatsText[index++] = AppEngine.stringToSDKString(npcName + ": Romance");

        AppEngine.menuAppendItem(cheats, 6);
        cheatsText[index++] = AppEngine.stringToSDKString(npcName + ": Good Friends");

        AppEngine.menuAppendItem(cheats, 7);
        cheatsText[index++] = AppEngine.stringToSDKString(npcName + ": Enemies");

        AppEngine.menuAppendItem(cheats, 8);
        cheatsText[index++] = AppEngine.stringToSDKString(npcName + ": Date");

        AppEngine.menuAppendItem(cheats, 9);
        cheatsText[index++] = AppEngine.stringToSDKString(npcName + ": Best Friends");

        AppEngine.menuAppendItem(cheats, 10);
        cheatsText[index++] = AppEngine.stringToSDKString(npcName + ": Nemesis");

        AppEngine.menuAppendItem(cheats, 11);
        cheatsText[index++] = AppEngine.stringToSDKString(npcName + ": Partner");
    }

    m_cheatMenu = cheats;
    // Index 2 of the menu array holds the cursor. It is reset below, and processKeysCheatMenu
    // reads the selection from there.
    m_cheatMenuStrings = cheatsText;

    // reset cursor
    m_cheatMenu[2] = 0;
}

private void processKeysCheatMenu(int aPressed, int aReleased)
{
    AppEngine m_engine = this.m_engine;
    m_engine.menuCursorUpDown(m_cheatMenu, aPressed);

    SimData m_simData = this.m_simData;
    short index = m_cheatMenu[2];

    if (checkKeys(aPressed, aReleased, 4128, 16))
    {
        switch (index)
        {
            case CHEAT_MONEY:
                m_simData.adjustMoney(1000);
                break;

            case CHEAT_TIME_1H:
                m_simData.cheatMenuHook(0);
                break;

            case CHEAT_TIME_1D:
                m_simData.cheatMenuHook(1);
                break;

            case CHEAT_MOTIVES:
                m_simData.cheatMenuHook(2);
                hidePauseMenu();
                break;

            case 4:
                {
                    m_simData.cheatMenuHook(12);

                    hidePauseMenu();
                }
                break;

            case 5:
                {
                    MapObject[] objects = getObjects();
                    for (int i = 0; i < objects.length; i++)
                    {
                        // Break and fix use mirror filters on runtime flag 256, so each touches
                        // only objects in the opposite state. Dirty and clean do the same with
                        // flag 512.
                        if (objects[i].getFlag(67108864)
                            && !objects[i].getRuntimeFlag(256))
                            objects[i].breakObject();
                    }

                    hidePauseMenu();
                }
                break;

            case 6:
                {
                    MapObject[] objects = getObjects();
                    for (int i = 0; i < objects.length; i++)
                    {
                        if (objects[i].getFlag(67108864)
                            && objects[i].getRuntimeFlag(256))
                            objects[i].repairObject();
                    }

                    hidePauseMenu();
                }
                break;

            case 7:
                {
                    MapObject[] objects = getObjects();
                    for (int i = 0; i < objects.length; i++)
                    {
                        if (objects[i].getFlag(134217728)
                            && !objects[i].getRuntimeFlag(512))
                            objects[i].dirtyObject();
                    }

                    hidePauseMenu();
                }
                break;

            case 8:
                {
                    MapObject[] objects = getObjects();
                    for (int i = 0; i < objects.length; i++)
                    {
                        if (objects[i].getFlag(134217728)
                            && objects[i].getRuntimeFlag(512))
                            objects[i].cleanObject();
                    }

                    hidePauseMenu();
                }
                break;

            case 9:
                m_simData.cheatMenuHook(24);

                hidePauseMenu();
                break;

            case 10:
                m_simData.cheatMenuHook(25);

                hidePauseMenu();
                break;

            // Skill rows have no confirm action.
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                // skill entries change with left/right only
                break;

            default:
                // Item values are read from index CHEAT_STATIC_BASE_ID onward. For the NPC rows
                // this passes the value given to menuAppendItem (3 to 11) as the hook id. This
                // case is only reachable when NPC rows were added.
                m_simData.cheatMenuHook(m_cheatMenu[CHEAT_STATIC_BASE_ID + index]);
                hidePauseMenu();
                break;
        }
    }
    else if (checkKeys(aPressed, aReleased, 98384, 0))
    { 
        // 98384 combines 32784 and 65600, the shop's reduce and increase masks. up is true for the
        // 0x8010 set and picks the odd hook id of each pair.
        boolean up = (aPressed & 0x8010) != 0;

        int i;
        // i steps through 11..15 alongside the hook pairs. The refreshed label goes back to the
        // same index so the row shows the new rank.
        if (index == (i = 11))
        {
            // cooking
            m_simData.cheatMenuHook(up ? 13 : 14);
            m_cheatMenuStrings[i] = AppEngine.stringToSDKString("< Cooking: "
                + m_simData.getSkillRank(0) + " >");
        }
        else if (index == ++i)
        { 
            // cleaning 
            m_simData.cheatMenuHook(up ? 15 : 16);
            m_cheatMenuStrings[i] = AppEngine.stringToSDKString("< Cleaning: "
                + m_simData.getSkillRank(1) + " >");
        }
        else if (index == ++i)
        { 
            // fishing  
            m_simData.cheatMenuHook(up ? 17 : 18);
            m_cheatMenuStrings[i] = AppEngine.stringToSDKString("< Fishing: "
                + m_simData.getSkillRank(2) + " >");
        }
        else if (index == ++i)
        { 
            // repairing
            m_simData.cheatMenuHook(up ? 19 : 20);
            m_cheatMenuStrings[i] = AppEngine.stringToSDKString("< Repairing: "
                + m_simData.getSkillRank(3) + " >");
        }
        else if (index == ++i)
        { 
            // gardening
            m_simData.cheatMenuHook(up ? 21 : 22);
            m_cheatMenuStrings[i] = AppEngine.stringToSDKString("< Gardening: "
                + m_simData.getSkillRank(4) + " >");
        }
    }
    else if (checkKeys(aPressed, aReleased, 0, 4))
    {
        hidePauseMenu();
    }
}

private void renderCheatMenu(Graphics aGraphics)
{
    drawGenericMenu(aGraphics, m_cheatMenu, 0, m_cheatMenuStrings);
}

}
