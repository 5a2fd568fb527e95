/*
 * Gives SDKMoreGames an icon for each known product code. It returns AnimationManager's image for
 * 202 and the code's array index, or null for an unknown code.
 */
package game;

import com.ea.sdk.SDKMoreGames;

import constants.AnimConstants;

import generic.AnimationManager;

import javax.microedition.lcdui.Image;

public final class MoreGames extends SDKMoreGames implements AnimConstants
{
    private final static String[] MG_PROD_CODE =
	{
		"28182",
		"24171",
 		"33322",
 		"LOG"
	};
  
    public MoreGames(int maxHeight, int maxNumIcon)
    {
        super(maxHeight, maxNumIcon);
    }

	public Image getImage(String s)
	{
		for(int i=MG_PROD_CODE.length - 1;i != -1;--i)
		{
			// A null code throws NullPointerException here.
			if(s.equals(MG_PROD_CODE[i]))
			{
				return AnimationManager.getAnimFrameImage(202, i, 0);
			}
		}
		return null;
	}
}
