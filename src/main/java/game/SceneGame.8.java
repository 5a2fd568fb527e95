package game;

import com.ea.sdk.SDKString;
import generic.AnimationManager;
import generic.MathExt;

import javax.microedition.lcdui.Graphics;

public final class SceneGame extends Scene implements Runnable {
	/**
	 * Scratch buffer shared across calls. Its contents hold only until the next call that fills
	 * it.
	 */
	private int m_tempInt10[] = new int[10];
    
    private SimData m_simData;
    private SimWorld m_simWorld;
    private int m_infoScreenState;
    private int m_infoScreenSimSelectedIndex;
    private int m_infoScreenRecipeSelected;
    private int m_infoScreenItemSelectedIndex;

    private int m_jobOfferCareer;
    private int m_jobOfferLevel;
    private int m_payIncome;

    private boolean m_quitJobConfirmed;
    
    private int m_skillLongestStringLength;
    private int m_motiveLongestStringLength;
    private int m_shoppingObjectType;
    
    /**
     * A null g only measures: the width cache is filled and the two-line height is returned.
     */
    public int drawUISkill(Graphics g, int x, int y, int w, int h, int index) {
    	AppEngine engine = m_engine;
    	SimData simData = m_simData;

    	// precompute the longest skill name length
    	if (m_skillLongestStringLength == 0) {
    		// Widths are cached once. If every width is 0, the cache looks unset and is measured
    		// again on the next call.
    		final int num = simData.getSkillCount();
    		int longest = 0;

    		for (int i = 0; i < num; ++i) {
    			final int descString = simData.getSkillDesc(i);
    			int length = engine.getStringWidth(descString, 1);
    			if (length > longest) {
    				longest = length;
    			}
    		}
    		m_skillLongestStringLength = longest;
    	}
    	
    	if (g != null) {
    		final int descString = simData.getSkillDesc(index);
    		final int level = simData.getSkillLevel(index);
    		final int levelString = simData.getSkillLevelDesc(index);
    		
    		final int textBufferInteraction = 3;
    		final int levelBarW = w - m_skillLongestStringLength - textBufferInteraction;
    		final int levelBarX = x + w - levelBarW;
    		
    		engine.drawString(descString, 1, x, y + 1, Graphics.TOP | Graphics.LEFT);
    		drawSkillBar(g, levelBarX, y + 1, levelBarW, level);
    		engine.drawString(levelString, 1, levelBarX, y + m_uiTextHeight + 1, Graphics.TOP | Graphics.LEFT);
       	}
    	return m_uiTextHeight << 1;
    }
    
    private void drawSkillBar(Graphics g, final int x, final int y, final int w, int value) {
    	final int minimum = 0;
    	final int maximum = 320;
    	
    	final int fillS31_x = minimum;
    	final int fillS31_w = value - fillS31_x;
    	final int fillS31_norm_w = maximum - fillS31_x;
    			
    	// Shifting value right by 10 before the multiply keeps the product small. A value of
    	// 327680 gives 320 and fills the whole inner width. 163840 with w = 102 gives 100 * 160 /
    	// 320 = 50 pixels. The w - 2 matches fillW, the width inside the one-pixel padding.
    	final int fillPixels = ((w - 2) * ((fillS31_w) >> 10)) / fillS31_norm_w;
    	
    	final int height = AnimationManager.getAnimFrameHeight(666, 0);

    	// horizontal bars are aligned top left.  fill order is from left to right.
    	final int paddingX = 1;
    	final int paddingY = 1;
    	final int fillX = x + paddingX;
    	final int fillY = y + paddingY;
    	final int fillW = w - paddingX - paddingX;
    	final int frameH = height + paddingY + paddingY;

    	// Draw the border.
    	AnimationManager.setColor(g, 77);
    	// drawRect covers width + 1 pixels, hence the - 1.
    	g.drawRect(x, y, w - 1, frameH - 1);
    	
    	// Save clip regions for later restoration
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipW = g.getClipWidth();
		final int clipH = g.getClipHeight();
		
    	// Draw the empty bar.
		g.setClip(fillX, clipY, fillW, clipH);
		AnimationManager.drawAnimFrame(g, 666, 0, fillX, fillY);
    	g.setClip(clipX, clipY, clipW, clipH);

    	// Draw the tick marks over the empty bar.
    	AnimationManager.setColor(g, 77);
    	for (int i = 1; i < 5; ++i) {
    		g.fillRect(x + ((w * i) / 5), fillY, 1, height);
        }

    	// Draw the filled part of the bar.
		g.setClip(fillX, clipY, fillPixels, clipH);
		AnimationManager.drawAnimFrame(g, 667, 0, fillX, fillY);
    	
    	// draw tick marks to fill
    	AnimationManager.setColor(g, 76);
    	// These are the same four tick positions at fifths of w, redrawn in colour 76 under the
    	// fill clip. Ticks over the filled part change colour and ticks beyond it keep colour 77.
    	for (int i = 1; i < 5; ++i) {
    		g.fillRect(x + ((w * i) / 5), fillY, 1, height);
        }
		g.setClip(clipX, clipY, clipW, clipH);
    }
    
    private void initListDreams() {
        initList(4, 27, -1);
    }
    
    public int drawUICurrentDream(Graphics g, int x, int y, int w, int context) {
    	if (g != null) {

        	final int bottom = 13;

        	final int thought = 2;
        	final int thinkBubbleLeft = x + 10;

    		// Icon is vertically centred on the bottom edge of the panel.
    		final int animOffsetY = bottom - (AnimationManager.getAnimFrameHeight(575, 0) >> 1);

        	// Text takes everything right of the first 30 pixels.
        	final int animationW = w - 30;
        	final int dreamTextLeft = x + w - animationW;
        	
        	SimData simData = m_simData;
    		final int dream = simData.getDream();
    		final int dreamDescString = simData.getDreamDescString(dream);
        	int iconID = 598;
        	
        	// With no dream (-1), a different icon is shown.
        	if (dream == -1) {
        		iconID = 203;
        	}
        	
           	final int weight = 6;
        	m_engine.drawWrappedStringChunk(19, dreamDescString, 1, animationW, dreamTextLeft, y + bottom + thought, weight);
        	
    		AnimationManager.drawAnimFrame(g, iconID, 0, thinkBubbleLeft, y + animOffsetY);
    	}
    	
    	// The fixed height is returned whether or not anything is drawn.
    	return 30;
    }
    
    private void renderInfoScreenStatus(Graphics g) {

    	AppEngine engine = m_engine;
    	SimData simData = m_simData;

    	final int size = 1;
    	setUIPlaceholderString(size, simData.getMoodDescStringId());
    	
    	final int dayNumber = simData.getTotalDays();
    	
    	SDKString dayDynamic = engine.clearStringBuffer();
    	engine.appendIntToBuffer(dayNumber);
    	engine.dynamicString(-9, dayDynamic);
    	
    	final int size2 = 2;

    	setUIPlaceholderString(size2, -9);

    	// Money uses id -8, apart from the -9 day string, so slots 2 and 3 show different text.
    	SDKString felonyDebt = engine.clearStringBuffer();
    	engine.appendMoneyToBuffer(simData.getMoneySpent());
    	engine.dynamicString(-8, felonyDebt);
    	final int size3 = 3;

    	setUIPlaceholderString(size3, -8);
    	
    	final int background = 10;
    	drawUIFullScreen(g, background);
    }
    
    private void initListStatus() {
    	initList(m_simData.getMotiveCount(), 17, -1);
    }
    
    public void drawListStatus(Graphics g, int x, int y, int w, int h) {

    	AppEngine engine = m_engine;
    	SimData simData = engine.getSimData();

    	final int num = simData.getMotiveCount();

    	// precompute the longest motive name length
    	if (m_motiveLongestStringLength == 0) {
    		int longest = 0;
    		for (int i = 0; i < num; ++i) {
    			final int descString = simData.getMotiveDescString(i);
    			int length = engine.getStringWidth(descString, 1);
    			if (length > longest) {
    				longest = length;
    			}
    		}
    		m_motiveLongestStringLength = longest;
    	}
    	
		final int rowH = 17;
		final int indentText = 3;
		final int textY = 5;
		final int textX = x + indentText;
		// The bar's right edge sits 3 pixels in from w. The longest name starts at x + 3 and still
		// leaves 3 pixels before the bar. With w = 120 and longest = 50, barW is 61 and the bar
		// starts at x + 56.
		final int barW = w - m_motiveLongestStringLength - 9;
		final int barStatusX = x + w - barW - indentText;

		int rowY = y;
		int i = getListOffset();
		// Rows start at the list offset and stop at the bottom of the area or the end of the list.
		while (rowY < (y + h) && i < getListNum()) {
			
			final int descString = simData.getMotiveDescString(i);
			final int valueLevel = simData.getMotiveLevel(i);
			
			engine.drawString(descString, 1, textX, rowY + textY, Graphics.TOP | Graphics.LEFT);
			drawStatusBar(g, barStatusX, rowY + textY, barW, valueLevel);
			rowY += rowH;
			
			++i;
			
			// rowY has already advanced, so the divider goes under the row just drawn.
			drawListDivider(g, x, rowY, w);
		}
    }
    
    private void initListPersonaGoals() {
    	initList(m_simData.getPersonaNthGoalCount(), 27, -1);
    }

    private void renderInfoScreenPersona(Graphics g) {
    	AppEngine engine = m_engine;
    	final int name = 1;
    	engine.dynamicString(-9, engine.getSimName());
    	setUIPlaceholderString(name, -9);
    	
    	final int personaID = m_simData.getPersonaDescString(m_simData.getPersona());
    	setUIPlaceholderString(2, personaID);
    	
    	final int background = 16;
    	drawUIFullScreen(g, background);
    }
    
    private void initListInventory() {
    	// On return from state 10, the cursor goes back to the item stored by initListRecipe;
    	// otherwise it starts at the top.
    	final int slot = (m_infoScreenState == 10) ? m_infoScreenItemSelectedIndex : 0;
    	initList(m_simData.getInventoryNthCount(), 18, slot);
    }

    private void initListRecipe() {
    	// The cursor must be read before initList resets the list. getInfoItem also reads the
    	// cursor, so it must run before initList as well.
    	m_infoScreenItemSelectedIndex = getListCursor();
    	m_infoScreenRecipeSelected = m_simWorld.getRecipeForItem(getInfoItem());
    	
    	final int scroll = -1;
    	initList(m_simWorld.getRecipeIngredientCount(m_infoScreenRecipeSelected), 18, scroll);
    }
    
    private int getInfoItem() {
    	return m_simData.getInventoryNthItem(getListCursor());
    }
	
    public void drawListInventory(Graphics g, int x, int y, int width, int height, int style) {
    	AppEngine engine = m_engine;
    	SimData simData = m_simData;
    	SimWorld simWorld = m_simWorld;
    	
    	final int slot = 16;
    	final int rowH = 18;
    	final int indentText = 3;
    	// The icon is placed half a slot in, on the row's vertical centre.
    	final int iconOffset = (slot >> 1);
		final int iconLeft = x + indentText + iconOffset;
		final int cursorOffset = 3;
		final int dividerLeft = x + indentText + slot + cursorOffset;
		final int nameLeft = dividerLeft + indentText;
		final int countRight = x + width - indentText;
		final int dividerRight = countRight - 25;
		final int centreY = rowH >> 1;

		AnimationManager.setColor(g, 75);
		g.fillRect(dividerLeft, y, 1, height);
		g.fillRect(dividerRight, y, 1, height);
		
		int rowTopY = y;
		int i = getListOffset();
		final int currentItem = getListCursor(); 
		while (rowTopY < (y + height) && i < getListNum()) {
			final int item;
			// Style 5 is the inventory, 9 is shop items of m_shoppingObjectType, and anything else
			// must be 6, recipe ingredients.
			if (style == 5) {
				item = simData.getInventoryNthItem(i);
			} else if (style == 9) {
				item = simWorld.getItemNthItem(m_shoppingObjectType, i);
			} else {
				AppEngine.ASSERT(style == 6, ("argh!"));
				item = simWorld.getRecipeIngredient(m_infoScreenRecipeSelected, i);
			}

			final int itemDescString = simWorld.getItemDescString(item);
			final int itemImage = simWorld.getItemIcon(item);

			// Rows below y + height are limited by the bottom edge passed to drawListSelect.
			if (i == currentItem) {
				drawListSelect(g, x, rowTopY, width, rowH, y + height, 82, i);
			}

			// draw icon
			AnimationManager.drawAnimFrame(g, itemImage, 0, iconLeft, rowTopY + centreY);
			// draw text
			engine.drawString(itemDescString, 1, nameLeft, rowTopY + centreY, Graphics.VCENTER | Graphics.LEFT);

			final int cash = simData.getInventoryCount(item);
			// Ingredient rows always show "held/1", even at zero. Other rows show "held/max" only
			// when at least one is held.
			if (cash > 0 || style == 6) {
				SDKString string = engine.clearStringBuffer();
				engine.appendIntToBuffer(cash);
				engine.appendStringIdToBuffer(30);
				if (style == 6) {
					engine.appendIntToBuffer(1);
				} else {
					engine.appendIntToBuffer(simWorld.getItemMaxInventory(item));
				}
				engine.drawString(string, 1, countRight, rowTopY + centreY, Graphics.VCENTER | Graphics.RIGHT);
			}

			rowTopY += rowH;

			++i;
			
			drawListDivider(g, x, rowTopY, width);
		}
    }

    private void renderInfoScreenRecipe(Graphics g) {
    	
   		final int boxMargin = 4;
   		AppEngine engine = m_engine;
   		final SimWorld simWorld = m_simWorld;
    	AnimationManager.setColor(g, 77);
    	g.fillRect(0, 0, engine.getWidth(), engine.getHeight());
   		int ry = drawDropDownTitle(g, boxMargin, engine.getWidth() - (boxMargin << 1), 129);
    	
    	setUIPlaceholderString(1, simWorld.getItemDescString(simWorld.getRecipeItem(m_infoScreenRecipeSelected)));
    	
    	final int background = 13;
    	drawUIFullScreen(g, background, ry);
    }
    
    public int getInfoSim() {
        final int partnerNum = m_simData.getRelationshipNthItem(m_infoScreenSimSelectedIndex);
        return partnerNum;
    }

    private void renderInfoScreenNPCRelationship(Graphics g) {
    	
		AppEngine engine = m_engine;
		SimData simData = m_simData;
		final int partnerNum = getInfoSim();
   		final int boxMargin = 4;
    	AnimationManager.setColor(g, 77);
    	g.fillRect(0, 0, engine.getWidth(), engine.getHeight());
   		int ry = drawDropDownTitle(g, boxMargin, engine.getWidth() - (boxMargin << 1), 123);
   		
    	final int size1 = 1;
    	setUIPlaceholderString(size1, simData.getSimName(partnerNum));
    	
    	final int partnerOfNPC = simData.getSimPartner(partnerNum);
    	
   		final int size2;
   		
    	// With no partner, slots 2 and 3 both get string 27. Otherwise slot 3 gets the partner's
    	// name.
    	if (partnerOfNPC == -1) {
    		size2 = 27;
    		setUIPlaceholderString(2, size2);
    		setUIPlaceholderString(3, size2);
    	} else {

        	size2 = 652;
        	setUIPlaceholderString(2, size2);
        	setUIPlaceholderString(size1 + 2, simData.getSimName(partnerOfNPC));
    	}
    	
    	final int career = simData.getSimCareer(partnerNum);
    	final int careerNameId = simData.getCareerDescString(career);
    	setUIPlaceholderString(4, careerNameId);
    	
    	final int background = 15;
    	drawUIFullScreen(g, background, ry);
    }
    
    public int drawUIRelationship(Graphics g, int x, int y, int w, int context) {
    	if (g != null) {
    		SimData simData = m_simData;
        	final int partnerNum = getInfoSim();

        	final int relState = simData.getRelState(partnerNum);
        	// Values are in 16.16 fixed point
    		final int valueLevel = 65536;
    		int rowH = 15;
        	int rowY = y;
        	// The first bar shows the overall relationship state at full width (65536).
        	drawRelBar(g, x, rowY, w, relState, valueLevel, true);
    		rowY += rowH;

	    	int[] babs = m_tempInt10;
	    	simData.getRelationshipLevels(partnerNum, babs);
			
	    	// Pairs of (relationship state, level); -1 ends the list.
	    	for (int i = 0; i < 4; i += 2) {
	    		
	    		// The scratch array holds at most two (state, level) pairs. A -1 state ends them
	    		// early.
	    		final int levelState = babs[i];
	    		
	    		if (levelState == -1) {
	    			break;
	    		}

	    		final int interactionLevel = babs[i + 1];
	    		rowY += 3;
	    		drawRelBar(g, x, rowY, w, levelState, interactionLevel, false);
	    		rowY += rowH;
	    	}
       	}
    	// The height is fixed at 15 + (3 + 15) * 2 = 51. Room is kept for both level bars even
    	// when the list ends early.
    	return 51;
    }

    public void drawUINPCPortrait(Graphics g, int x, int y, int w, int h) {
    	drawHUDSim(g, x + w - 20, y + h - 1, getInfoSim(), true, 1);
    }
    
    public void drawUIPlayerPortrait(Graphics g, int x, int y, int w, int h) {
    	// The player is sim 0.
    	drawHUDSim(g, x + w - 20, y + h - 1, 0, true, 0);
    }
    
	private void drawAnimBar(Graphics g, int left, int top, int width, int valueLevel,
			int leftFrame, int rightFrame, int centerFrame, int color) {
		// Save clip regions
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipW = g.getClipWidth();
		final int clipH = g.getClipHeight();
		// Compute variables for clipping and placement
		final int fillW = MathExt.Fmul(width, valueLevel); // valueLevel is a fixed-point fraction
		// Left & Right images have a constant width
		final int widthLeftImage  = AnimationManager.getAnimFrameWidth(leftFrame, color);
		// The end caps have a fixed width. fillW is width scaled by a 16.16 fraction, so 65536
		// fills the whole bar. With width 100 and valueLevel 32768, fillW is 50.
		final int widthRightImage = AnimationManager.getAnimFrameWidth(rightFrame, color);
		// The centre is clipped to whichever is smaller: the space between the caps, or the fill
		// past the left cap. With 4-pixel caps and fillW 50 this is min(92, 46) = 46.
		final int clipCenterW     = Math.min(width - widthRightImage - widthLeftImage, fillW - widthLeftImage);

		// Clip to the filled width
		g.setClip(left, clipY, fillW, clipH);
		// Both caps are drawn under the fill clip, so the right cap only appears once the fill
		// reaches the end of the bar.
		AnimationManager.drawAnimFrame(g, leftFrame,  color, left, top);                                // Draw left frame
		AnimationManager.drawAnimFrame(g, rightFrame, color, left + width - widthRightImage, top);      // Draw right frame
		
		// Clip to center area only
		g.setClip(left + widthLeftImage, clipY, clipCenterW, clipH);
		AnimationManager.drawAnimFrame(g, centerFrame, color, left + widthLeftImage, top);  // Draw center frames

		// Restore clip area to the original
		g.setClip(clipX, clipY, clipW, clipH);
	}

	private void drawStatusBar(Graphics g, int x, int y, int w, int statusValue) {
		final int left = x;
		final int right = x + w;
		final int width_ = right - left;
		// statusValue is 16.16 on a 0..100 scale, and dividing by 100 << 16 turns it into a 16.16
		// fraction of the bar. 50 << 16 gives 32768, half the width.
		final int majorValue = MathExt.Fdiv(statusValue, 6553600);

		// A full-width bar in frame colour 0 goes down first as the background the fill is drawn
		// over.
		drawAnimBar(g, left, y, width_, 65536, 673, 674, 672, 0);
		// Low values use a different bar frame
		int color;
		// The threshold is 35 << 16; values below it use colour 2.
		if (statusValue < 2293760) {
			color = 2;
		} else {
			color = 1;
		}
		drawAnimBar(g, left, y, width_, majorValue, 673, 674, 672, color);
	}

	private void drawRelBar(Graphics g, int x, int y, int w, int relIndex, int valueLevel, boolean option) {
    	final int value = 65536;
    	// The bar is widened by one pixel, and the centred text uses this widened width too.
    	w++;
    	
    	final int relStateFlags = m_simData.getRelStateFlags(relIndex);
    	int color;
        // Flag 2 takes precedence over flag 1; with neither set, colour 2 is used.
        final boolean colorHighValue = ((relStateFlags & 2) != 0);
        final boolean colorLowValue = ((relStateFlags & 1) != 0);
        if (colorHighValue) {
        	color = 1;
        } else if (colorLowValue) {
        	color = 3;
        } else {
			color = 2;
		}
		// In option mode a single full bar is drawn in the state colour. Otherwise a colour-0
		// background is drawn and then filled in colour + 3.
		drawAnimBar(g, x, y, w, value, 664, 665, 663, option ? color : 0);

		if (!option) {
			drawAnimBar(g, x, y, w, valueLevel, 664, 665, 663, color + 3);
		}
		
		int relTextDescString = m_simData.getRelStateDescString(relIndex);
		
		final int left = x + (w >> 1);
		
		int moo = 0;
		final int socialText = y + moo;
		
		int tuna;
		// Option mode uses font 0 for the label; level bars use font 1.
		if (option) {
			tuna = 0;
		} else {
			tuna = 1;
		}
		
		m_engine.drawString(relTextDescString, tuna, left, socialText, Graphics.TOP | Graphics.HCENTER);
	}

    public void showJobOffer(int career, int level, boolean continueTraining) {
    	hideQuickLinks();
    	
    	m_jobOfferCareer = career;
    	m_jobOfferLevel = level;
    	
    	if (career == -1) {
    		prepareGenericMessageBox(559, 635);
    	} else {
    		// When requirements are not met, the raise-failure screen moves to its own state. The
    		// return skips the move to state 10.
    		if (!continueTraining && !m_simData.careerRequirementsMet(career, level)) {
        		showJobRaiseFail(career, level);
        		return;
        	} else {
        		int messageId;

        		// The message depends on the player's current career: none, the same one
        		// (promotion), or a different one.
        		int oldCareer = m_simData.getSimCareer(0);

        		if (oldCareer == -1) {
        			messageId = 638;
        		} else if (oldCareer == career) {
        			messageId = 640;
        		} else {
        			messageId = 639;
        		}
        		m_engine.wrapString(messageId, 1, m_uiMessageBoxWrapWidth);
        	}
    	}
    	stateTransition(10);
    }
    
    private void processKeysJobOffer(int clearBits, int setBits) {

    	// Exactly one of the two masks is non-zero. Which keys apply depends on whether a job was
    	// offered.
    	final int jobNA = (m_jobOfferCareer == -1) ? 4128 : 0;
    	final int jobAvail = (jobNA == 0) ? 4128 : 0;

		if (checkKeys(clearBits, setBits, jobNA, 524)) {
    		stateTransition(5);
    	} else if (checkKeys(clearBits, setBits, jobAvail, 256)) {
			SimData simData = m_simData;
			// The old career and level are read before careerAcceptJob, so the comparisons below
			// see the values from before the change.
			final int oldCareer = simData.getSimCareer(0);
			final int oldCareerLevel = simData.getSimCareerLevel(0);
			final int newCareer = m_jobOfferCareer;
			final int level = m_jobOfferLevel;
			simData.careerAcceptJob(newCareer, level);
			
			// True only when switching to a different, real career. Promotion within the same
			// career is handled separately below.
			final boolean newOrPromotion = ((oldCareer != newCareer) && (newCareer != -1));
			if (newOrPromotion) {
				simData.dreamCompleteEvent(27);
			}
			if (oldCareer == newCareer && (oldCareerLevel < level)) {
				simData.dreamCompleteEvent(61);
			}

			// Reaching the last level of the career also completes event 62, on top of either
			// event above.
			if (level == simData.getCareerLevelCount(newCareer) - 1) {
				simData.dreamCompleteEvent(62);
			}
    	}
    }
    
    private void renderJobOffer(Graphics g) {
       	AppEngine engine = m_engine;
       	if (m_jobOfferCareer != -1) {
       		final boolean showTraining = true;
       		renderInfoScreenCareer(g, showTraining);
       	} else {
        	renderMain(g);
          	engine.renderBackgroundDim(g);
          	drawGenericMessageBox(g);
       	}
       	renderSoftkeyBar(g);
    }

    public void finishWork() {
		// randPercent below 5 kills the player on the way back from work.
		if (m_engine.randPercent() < 5) {
			killPlayer(m_simData.getCareerDeathString());
		} else {
			stateTransition(11);
		}
	}

    public void processKeysPay(int clearBits, int setBits) {
        
		if (checkKeys(clearBits, setBits, 4128, 12)) {
			SimData simData = m_simData;
			// An auto-promotion is offered at the next level with continueTraining false, so the
			// requirements are checked first.
			if (simData.careerAutoPromotionDue()) {
				int career = simData.getSimCareer(0);
				int level = simData.getSimCareerLevel(0) + 1;

				boolean continueTraining = false;
				
				showJobOffer(career, level, continueTraining);
			} else {
				// randPercent below 15 draws a chance card; otherwise play returns to state 5.
				if (m_engine.randPercent() < 15) {
					triggerChanceCard(m_simData.getChanceCardForWork());
				} else {
					stateTransition(5);
				}
			}
		}
    }
    
    private void renderPay(Graphics g) {
    	final AppEngine engine = m_engine;
    	
    	final int size = 1;
    	setUIPlaceholderString(size, 710);
    	setUIPlaceholderString(size + 1, 655);
    	SDKString moneyAval = engine.clearStringBuffer();
    	engine.appendMoneyToBuffer(m_payIncome);
    	engine.dynamicString(-9, moneyAval);
    	setUIPlaceholderString(3, -9);

		renderMain(g);
    	engine.renderBackgroundDim(g);
    	drawUIFullScreen(g,20);
    	renderSoftkeyBar(g);
    }

    public void showJobRaiseFail(int careerIndex, int levelIndex) {

    	final SimData simData = m_simData;
    	
    	m_jobOfferCareer = careerIndex;
    	m_jobOfferLevel = levelIndex;

    	final int careerFailString = simData.getCareerFailString(careerIndex);
    	m_engine.wrapString(careerFailString, 1, m_uiMessageBoxWrapWidth);

    	stateTransition(12);
    }
    
    private void renderRaiseFailure(Graphics g) {
    	final SimData simData = m_simData;
    	AppEngine engine = m_engine;
    	renderMain(g);
    	m_engine.renderBackgroundDim(g);
		int level = m_jobOfferLevel;
		byte[] levelRequirements = simData.getCareerLevelRequirements(m_jobOfferCareer, level);

		// The requirements come as [id1, value1, id2, value2]. An id of -1 means there is no such
		// requirement.
		byte requirement1 = levelRequirements[0];
		byte requirement1Value = levelRequirements[1];
		byte requirement2 = levelRequirements[2];
		byte requirement2Value = levelRequirements[3];

		int boss = simData.getCareerBoss(m_jobOfferCareer);
		int bossName = simData.getSimName(boss);
		
		final int size0 = 0;
		setUIPlaceholderString(size0, bossName);

		setUIPlaceholderString(size0 + 1, bossName);

		int backgroundImage = 1;

		if (requirement1 != -1) {
			backgroundImage = 20;

			final int size2 = 2;

			setUIPlaceholderString(size2, simData.getRequimentName(requirement1));

			SDKString requirementText = engine.clearStringBuffer();
			engine.appendIntToBuffer(simData.getRequirementValue(requirement1));
			engine.appendStringIdToBuffer(30);
			engine.appendIntToBuffer(requirement1Value);
			engine.dynamicString(-9, requirementText);

			final int size3 = 3;

			setUIPlaceholderString(size3, -9);
		}

		// When both requirements exist, background 21 replaces 20. If neither exists, background 1
		// stays.
		if (requirement2 != -1) {
			backgroundImage = 21;

			setUIPlaceholderString(4, simData.getRequimentName(requirement2));

			final int size5 = 5;
			SDKString requirementText = engine.clearStringBuffer();
			engine.appendIntToBuffer(simData.getRequirementValue(requirement2));
			engine.appendStringIdToBuffer(30);
			engine.appendIntToBuffer(requirement2Value);
			// Ids -9 and -8 are separate, so the first requirement text in slot 3 and the second
			// in slot 5 stay distinct.
			engine.dynamicString(-8, requirementText);

			setUIPlaceholderString(size5, -8);
		}
		drawUIFullScreen(g, backgroundImage);
    	renderSoftkeyBar(g);
    }

    private void processKeysRaiseFailure(int clearBits, int setBits) {
    	if (checkKeys(clearBits, setBits, 4128, 8)) {
    		stateTransition(5);
    	}
    }
    
    public void showQuitJob() {
     	// Confirmation is cleared each time the quit dialog opens.
     	m_quitJobConfirmed = false;
        final SimData simData = m_simData;
     	final int career = simData.getSimCareer(0);
     	final int careerLevel = simData.getSimCareerLevel(0);
     	final int desc = simData.getCareerLevelDescString(career, careerLevel);
		prepareGenericMessageBox(712, desc);
		stateTransition(13);
    }

}
