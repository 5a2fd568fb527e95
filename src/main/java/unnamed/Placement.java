/*
 * Holds an x,y position together with the GameEngine that owns it.
 */
package unnamed;

final class Placement
{
	
	int layerX     =  0;
	int layerY      =  0;
	byte flags =  2;
	
	final GameEngine owner;
	
	private Placement(GameEngine game, int x, int y, byte flag)
	{
		owner = game;
		layerX    = x;
		layerY     = y;
	}
	
	Placement(GameEngine game, int x, int y )
	{
		this( game, x, y, (byte) 0);
	}
	
}
