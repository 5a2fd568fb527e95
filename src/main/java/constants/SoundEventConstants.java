/*
 * Maps an index passed to ResourceManager.loadResource to the resource ID it loads.
 */
package constants;

public interface SoundEventConstants
{
	public static final int SOUND_DATA_SETS[] =
	{
		113, 117, 111, 115, 104, 105, 106, 107, 108, 109, 110, 119, 100, 102, 96, 98,
	}
	;

}
