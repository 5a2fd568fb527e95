/*
 * Models one placed object in a house scene: its type-driven state machine, its animation players
 * and their effects, its saved value, its floor footprint and depth sort, and the postures sims
 * hold on it. init reads the type tables and the saved value, then passes the restored state to
 * stateTransition, which dispatches on parent type or type to a per-object handler that picks
 * anims and effects. update advances state time, break/clean points and the anim players, and
 * fires follow-on transitions when one-shot anims finish. Changes that must survive a reload go
 * through saveObjectValue, which packs state, broken/dirty bits, break/clean points and three
 * runtime bits into one int per house and id. A computer (parent type 8) owns a chair object of
 * type 40 that it creates, moves, hides and destroys with itself, finding it again each time by a
 * nearest-position search.
 */
package game;

import com.ea.sdk.SDKString;

import constants.AnimConstants;
import constants.ResourceConstants;
import constants.SoundEventConstants;

import generic.AnimPlayer;
import generic.AnimationManager;
import generic.MathExt;

import javax.microedition.lcdui.Graphics;

public class MapObject implements AnimConstants, ResourceConstants, SoundEventConstants
{
	/**
	 * Both accessors ask the engine on every call and cache nothing here.
	 */
	public final SimData getSimData() { return m_engine.getSimData(); }
	public final SimWorld getSimWorld() { return m_engine.getSimWorld(); }

	protected final SceneGame			m_scene;
	/**
	 * Taken from AppEngine.getCanvas() at construction, not passed in, so every object shares the
	 * same engine.
	 */
	protected final AppEngine			m_engine;

	private int							m_type;
	private int							m_id;
	/**
	 * String id for the current type; init, plantSeed and plantUproot refresh it whenever m_type
	 * changes.
	 */
	private short						m_typeString;

	/**
	 * Loaded from the per-type table in init only, so a later change of m_type (plant seeding or
	 * uprooting) leaves these flags as they were; setFlag can add bits and nothing in this class
	 * clears them.
	 */
	private int							m_flags;
	/**
	 * Bits used in this class: 128 picks playback flags 20 instead of 16 in setAnim, 256 marks
	 * broken, 512 dirty, 64 on or open, 8192 hidden, 1 fixed anim timing, 2048 and 4096 anim
	 * speed, and 16384, 32768 and 65536 are saved with the object value.
	 */
	private int							m_runtimeFlags;

	/**
	 * Meaning depends on the parent type's handler; m_stateTime grows by elapsed in update and is
	 * reset to 0 by stateTransition.
	 */
	private int							m_state;
	private int							m_stateTime;

	//
	//	Position
	//

	private int							m_posXF;					// object position, in world fixed-point units
	private int							m_posZF;
	/**
	 * Facing runs 0 to 3 and is wrapped with % 4 wherever it is rotated; directions 1 and 3 swap
	 * footprint width and height.
	 */
	private int							m_facingDir;
	private byte						m_footprintWidth;			// used to calculate "screen->world" offset
	private byte						m_footprintHeight;			// ditto

	private boolean						m_inView;
	private short 						m_breakCleanPoints;			// accumulates until the object breaks or gets dirty
	private int 						m_breakCleanTimer;			// adds a break/clean point each time it passes 4000

	private boolean						m_updateCachedStuff;
	/**
	 * Cached depth keys: screen Y of the object's origin plus the left and right offsets, valid
	 * only while m_updateCachedStuff is false.
	 */
	private int							m_cachedZSortOrderLeft;		// [can make byte, if memory warrants]
	private int							m_cachedZSortOrderRight;	// [see above]

	//
	//	Animation
	//

	private AnimPlayer[]				m_animPlayers;

	/**
	 * -1 means the primary anim was set directly; any other value makes setFacingDir re-pick the
	 * anim from this set for the new facing.
	 */
	private short						m_animSetId;
	/**
	 * -1 turns spawnEffects off in updateAnim.
	 */
	private short						m_effectAnimId;

	/**
	 * Added to the origin's screen Y to give the cached sort keys; setZSortOffset sets both to one
	 * value, applyFootprint can set them apart.
	 */
	private int							m_zSortOffsetLeft;			// [can make byte, if memory warrants]
	private int							m_zSortOffsetRight;			// [see above]

	//
	//	Posture stuff
	//

	protected static final int[] 		s_tempInt10 = new int[10];

	/**
	 * With object flag 8388608 each posture owns one bit; without it a capture sets all bits to
	 * -1, so one user blocks every posture.
	 */
	private int							m_occupiedFlags;			// these are the final say on whether a point is available for posturing, for posturing objects only
																// (for non-posturing objects, it's still used internally by both objects & sims to track whether an item is in use for, e.g. breaking/cleaning purposes)

	private MapObjectSim				m_postRenderTarget1;		// do I do a post-render after myself?
	/**
	 * Filled by setPostRenderTarget and drawn by render2D only for objects with flag 33554432,
	 * before the overlay frame.
	 */
	private MapObjectSim				m_postRenderTarget2;		// and how about another one?

	//
	//	ctor
	//

	public MapObject( SceneGame scene )
	{
		m_scene = scene;
		m_engine = AppEngine.getCanvas();
		// Slot 0 always exists from here on, so setAnim and isAnimating() use it without a null
		// check; higher slots are made on demand by getAnimPlayerCreate.
		m_animPlayers = new AnimPlayer[ 1 ];
		m_animPlayers[ 0 ] = new AnimPlayer();
	}

	//
	//	initialization
	//

	public void init( int type, int posX, int posZ, int facing, int id )
	{
		// Order matters: position and facing first, then type tables and flags, then the anim
		// (which needs flag 128), then the saved state, broken/dirty bits and companion objects.
		final SimWorld simWorld = getSimWorld();
		final SimData simData = getSimData();

		// position/animation basics
		setPos( posX, posZ );
		setFacingDir( facing );
		m_type = type;
		m_id = id;

		// flags
		m_flags = simWorld.getObjectFlags( m_type );
		// Runtime flags start clear so bits left from an earlier use of this instance do not leak
		// into the restored state.
		m_runtimeFlags = 0;
		m_typeString = ( short )simWorld.getObjectStringId( m_type );

		// animation stuff
		m_zSortOffsetLeft = m_zSortOffsetRight = 0;

		// a few other things
		m_postRenderTarget1 = m_postRenderTarget2 = null;

		// Set before the first setAnim so the starting anim plays with flags 20; effect and plant
		// code clear it to get flags 16.
		setRuntimeFlag( 128 );

		// reset posture-related
		m_occupiedFlags = 0;

		// start off with the standard animation
		int anim = simWorld.getObjectAnimId( type );
		final int defaultAnimSetId = simWorld.getObjectAnimSetId( type, 0 );
		// Type 100 takes its anim from SimWorld.getPlayerHouseMMAnim instead of the type table.
		if ( type == 100 )
		{
			anim = simWorld.getPlayerHouseMMAnim();
			AppEngine.ASSERT( defaultAnimSetId == 0, "player house shouldn't have an animset" );
		}
		// When the table anim is 203 and the type has an anim set, the object follows that set, so
		// later facing changes re-pick the anim; otherwise m_animSetId is -1 and the anim stays
		// fixed.
		if ( anim == 203 && defaultAnimSetId != 0 )
		{
			setAnimSet( defaultAnimSetId );
		}
		else
		{
			// standard case -- go straight to a normal anim
			m_animSetId = -1;
			setAnim( anim );
		}
		// Clears any effect id so an earlier use of this instance spawns nothing.
		setEffectAnimId( -1 );

		// set the object's state (if it's saved, read that in first)
		int state = 0;
		// getObjectValue returns 0 for objects with id -1, so those start from every default
		// below.
		final int objectValue = getObjectValue();
		if ( type == 9 )
		{
			state = 1; // default active
		}
		else if ( type == 92 )
		{
			// Trash can (type 92): the low 24 bits of the saved value are its state.
			state = objectValue & 0xffffff;

			// Outside house 0 a stored trash-can state expires: saved at game time 1000 and read
			// at 2500 gives 1500 > 1440, so it resets to idle. A valueTime of -1 keeps the stored
			// state.
			if ( state != 0 && simWorld.getHouseId() != 0 )
			{
				// drop the stored state once it is older than 1440 time units
				final int gameTime = simData.getGameTimeAbs();
				final int valueTime = getObjectValueTime();
				if ( valueTime != -1 && gameTime - valueTime > 1440 )
				{
					state = 0;
				}
			}
		}
		else if ( simWorld.getObjectParent( type ) == 16 )
		{
			// Plant objects (parent 16) also keep their state in the low 24 bits.
			state = objectValue & 0xffffff;
		}
		// Runs the type's handler, so a restored plant or trash can shows the anims of its saved
		// state, and m_stateTime starts at 0.
		stateTransition( state );

		// restore the saved on-state and bonus-fruit flags
		setRuntimeFlag( 16384, ( objectValue & 0x4000000 ) != 0 );
		// Bits 0x4000000, 0x8000000 and 0x10000000 of the saved value map back to runtime flags
		// 16384, 32768 and 65536, the reverse of saveObjectValue.
		setRuntimeFlag( 32768, ( objectValue & 0x8000000 ) != 0 );
		setRuntimeFlag( 65536, ( objectValue & 0x10000000 ) != 0 );

		// restore the saved broken/dirty state
		if ( ( objectValue & 0x1000000 ) != 0 )
		{
			// Rebuilding the broken or dirty state also starts its smoke anim and saves the value
			// again.
			breakObject();
		}
		if ( ( objectValue & 0x2000000 ) != 0 )
		{
			dirtyObject();
		}

		// 201326592 is 67108864 plus 134217728, the breakable and dirtiable flags that
		// saveObjectValue checks; points are only read back when the object is neither broken
		// (256) nor dirty (512), as 768 covers both.
		if ( getFlag( 201326592 ) && ( getRuntimeFlag( 768 ) == false ) )
		{
			m_breakCleanPoints = ( short )( objectValue & 0xffffff );
			m_breakCleanTimer = 0;

			// randomized initial break/clean value
			if ( m_breakCleanPoints == 0 )
			{
				// A stored 0 is treated as unset and replaced by a value from rand(0, 100).
				m_breakCleanPoints = ( short )m_engine.rand( 0, 100 );
			}
		}

		// set up doors -- each door gets a companion object of its own type
		if ( getParentType() == 10 )
		{
			// Every door creates a companion object at the same position, facing and id: type 48
			// gets 49, 50 gets 51, 52 gets 53, and any other door type gets 47.
			int glassDoorType = 47;
			switch ( m_type )
			{
				case 48:		glassDoorType = 49;		break;
				case 50:		glassDoorType = 51;		break;
				case 52:		glassDoorType = 53;		break;
			}
			// The companion sorts 20 pixels later than its own origin.
			m_scene.createObject( glassDoorType, getPosX(), getPosZ(), getFacingDir(), getId() ).setZSortOffset( 20 );
		}

		// if computer, create chair
		if ( getParentType() == 8 )
		{
			// The chair is created with id -1, so it is never saved on its own and is rebuilt from
			// the computer each load.
			computerCreateChair();
		}
	}

	public void destroy()
	{
		// if computer, delete chair
		if ( getParentType() == 8 )
		{
			// The chair is found by position before this computer leaves the scene.
			final MapObject chair = computerGetChair();
			chair.destroy();
		}

		// The post-render links are dropped so the removed object keeps no reference to sims.
		m_scene.removeObject( this );
		m_postRenderTarget1 = m_postRenderTarget2 = null;
	}

	public void setInView( boolean inView )
	{
		m_inView = inView;
	}

	public boolean isInView()
	{
		return m_inView;
	}

	///////////////////////////////////////
	// Misc. Accessors

	public final int getType()
	{
		return m_type;
	}

	public final int getParentType()
	{
		return getSimWorld().getObjectParent( m_type );
	}

	public final int getId()
	{
		return m_id;
	}

	public final int getTypeString()
	{
		// Objects with flag 64 get a name built from whoever lives in their house instead of the
		// fixed type string.
		if ( getFlag( 64 ) )
		{
			return getHouseTypeString();
		}
		return m_typeString;
	}

	public final int getPosX()
	{
		return m_posXF;
	}

	public final int getPosZ()
	{
		return m_posZF;
	}

	public void setPos( int posX, int posZ )
	{
		// Any move invalidates the cached sort keys; they are rebuilt on the next getZSortOrder
		// call.
		m_updateCachedStuff = true;
		m_posXF = posX;
		m_posZF = posZ;
	}

	public boolean getFlag( int flag )
	{
		return ( m_flags & flag ) != 0;
	}

	public void setFlag( int flag )
	{
		m_flags |= flag;
	}

	public boolean getRuntimeFlag( int flag )
	{
		return ( m_runtimeFlags & flag ) != 0;
	}

	public void setRuntimeFlag( int flag, boolean value )
	{
		if ( value )
		{
			setRuntimeFlag( flag );
		}
		else
		{
			unsetRuntimeFlag( flag );
		}
	}

	public void setRuntimeFlag( int flag )
	{
		m_runtimeFlags |= flag;
	}

	public void unsetRuntimeFlag( int flag )
	{
		m_runtimeFlags &= ~flag;
	}

	public void hide()
	{
		// Hiding a computer hides its chair too, and unhide mirrors this, so the pair always shows
		// together.
		setRuntimeFlag( 8192 );

		if ( getParentType() == 8 )
		{
			final MapObject chair = computerGetChair();
			chair.setRuntimeFlag( 8192 );
		}
	}

	public void unhide()
	{
		unsetRuntimeFlag( 8192 );

		if ( getParentType() == 8 )
		{
			final MapObject chair = computerGetChair();
			chair.unsetRuntimeFlag( 8192 );
		}
	}

	public void reposition( int posX, int posZ, int facingDir )
	{
		// a computer moves its chair along with it
		final MapObject chair = ( getParentType() == 8 ) ? computerGetChair() : null;

		// The chair is looked up above, before the move, because computerGetChair searches near
		// the computer's current position; after setPos it would search the new spot.
		setPos( posX, posZ );
		setFacingDir( facingDir );
		if ( chair != null )
		{
			// The chair's target is worked out from the computer's new position and facing.
			final int[] chairData = s_tempInt10;
			computerGetChairPosition( chairData );
			chair.reposition( chairData[ 0 ], chairData[ 1 ], chairData[ 2 ] );
		}
	}

	protected void updateCachedStuff()
	{
		// Recomputes only when a position, facing or sort offset change marked the cache stale.
		if ( m_updateCachedStuff )
		{
			m_updateCachedStuff = false;
			final int originY = getSimWorld().coordWorldToScreenPixelsY( m_posXF, m_posZF );
			m_cachedZSortOrderLeft = originY + m_zSortOffsetLeft;
			m_cachedZSortOrderRight = originY + m_zSortOffsetRight;
		}
	}

	public int getTooltipStringId()
	{
		int id;
		// Objects without flag 16 all share tooltip string 27.
		if ( getFlag( 16 ) )
		{
			id = getTypeString();
		}
		else
		{
			id = 27;
		}
		return id;
	}

	public void getHotSpot( final int[] fp )
	{
		// The result is a screen point in fixed-point form: object origin plus a pixel offset
		// shifted left by 16.
		final SimWorld simWorld = getSimWorld();
		int endX = 0;
		int endY = 0;
		final AnimPlayer animPlayer = getAnimPlayer( 0 );
		int animId = animPlayer.getAnimID();
		int animFrame = animPlayer.getCurrAnimFrame();

		// Plant boxes measure from frame 0 of the empty-box anim 278, whatever they are currently
		// playing.
		if ( getParentType() == 16 )
		{
			// plant boxes always use the first frame of the empty box anim
			animId = 278;
			animFrame = 0;
		}

		if ( animId != -1 )
		{
			// Fire point 0 of the current frame, when the anim has one, gives the pixel offset of
			// the hot spot.
			if ( AnimationManager.getAnimFrameFirePoint( fp, animId, animFrame, 0 ) )
			{
				endX = fp[0];
				endY = fp[1];
			}
			else
			{
				// Without a fire point, objects with flag 16384 lift the hot spot 7 pixels in map
				// mode or 38 otherwise.
				if ( getFlag( 16384 ) )
				{
					endY -= m_scene.isMapMode() ? 7 : 38;
				}
			}
		}

		// fp is both scratch for the fire point and the output, so its old contents are
		// overwritten.
		fp[ 0 ] = simWorld.coordWorldToScreenX( getPosX(), getPosZ() ) + ( endX << 16 );
		fp[ 1 ] = simWorld.coordWorldToScreenY( getPosX(), getPosZ() ) + ( endY << 16 );
	}

	public void getInterestPoint(final int[] fp, int index)
	{
		final SimWorld simWorld = getSimWorld();
		// Works in tiles: the object's tile plus the per-facing interest-point offset, then back
		// to the world centre of that tile.
		int objectPosX = simWorld.coordWorldToWorldTileX(getPosX());
		int objectPosZ = simWorld.coordWorldToWorldTileZ(getPosZ());

		// Offsets come from the type table for the current facing, so rotating the object moves
		// its interest points.
		int storedX = simWorld.getObjectInterestPointX( getType(), index, getFacingDir() );
		int storedZ = simWorld.getObjectInterestPointZ( getType(), index, getFacingDir() );

		objectPosX += storedX;
		objectPosZ += storedZ;

		fp[0] = simWorld.coordWorldTileToWorldCenterX( objectPosX );
		fp[1] = simWorld.coordWorldTileToWorldCenterZ( objectPosZ );
	}

	public int getClosestInterestPoint(int x, int z, boolean checkAvailability, MapObjectSim caller)
	{
		final SimWorld simWorld = getSimWorld();
		final int[] tempPos = s_tempInt10;
		// With no interest points the method returns -1 straight away.
		int maxCount = simWorld.getObjectInterestPointCount(getType());
		if( maxCount > 0 )
		{
			int closestIndex = -1;
			int closestSum = Integer.MAX_VALUE;

			for ( int i = 0; i < maxCount; i++ )
			{
				// With checkAvailability, postures whose occupied bit is set are skipped.
				if ( !checkAvailability || occupiedIsAvailable( i ))
				{
					getInterestPoint(tempPos, i);

					int posX = tempPos[0];
					int posZ = tempPos[1];

					// Points on unwalkable tiles are never chosen.
					if ( simWorld.isWorldPointWalkable( posX, posZ ) )
					{
						boolean isCellOccupied = false;

						// skip points whose tile is already taken by another sim
						if ( checkAvailability && !getFlag( 4194304 ) )
						{
							// Objects with flag 4194304 skip the per-tile check, so any number of
							// sims may stand on their points.
							int tileX = simWorld.coordWorldToWorldTileX( posX );
							int tileZ = simWorld.coordWorldToWorldTileZ( posZ );
							MapObjectSim[] sims = m_scene.getSimObjects();
							boolean checkMore = true;
							for ( int v = 0; ( v < sims.length ) && checkMore; v++ )
							{
								MapObject curSim = sims[ v ];
								// The caller is skipped, so a sim standing on a point does not
								// block itself.
								if ( curSim == caller )
								{
									continue;
								}
								int simTileX = simWorld.coordWorldToWorldTileX( curSim.getPosX() );
								int simTileZ = simWorld.coordWorldToWorldTileZ( curSim.getPosZ() );
								if ( simTileX == tileX && simTileZ == tileZ )
								{
									isCellOccupied = true;
									checkMore = false;
								}
							}
							// Another sim on the same tile rules this point out.
							if ( isCellOccupied == true )
							{
								continue;
							}
						}

						// Manhattan distance in world units; strict < keeps the lowest index on a
						// tie. From (0,0), points at (3,4) and (5,2) both cost 7, so the first is
						// kept.
						int diffX = Math.abs(x - posX);
						int diffZ = Math.abs(z - posZ);

						int sumCost = (diffX + diffZ);
						if ( sumCost < closestSum )
						{
							closestSum = sumCost;
							closestIndex = i;
						}
					}
				}
			}
			// Also -1 when every point is unwalkable or taken.
			return closestIndex;	// will be -1 if all points are occupied
		}
		return -1;
	}

	public boolean occupiedCapture(int posture, MapObjectSim caller)
	{
		// Objects with flag 4194304 accept every capture and track nothing.
		if( getFlag( 4194304 ) == true )
		{
			return true;
		}
		// Per-posture objects only refuse a posture whose own bit is already set.
		if( getFlag( 8388608 ) == true )
		{
			if( (m_occupiedFlags & (1 << posture)) == 0 )
			{
				m_occupiedFlags |= (1 << posture);
				return true;
			}
		}
		else
		{
			// Exclusive objects can be captured only when nothing holds them.
			if( m_occupiedFlags == 0 )
			{
				m_occupiedFlags = -1; // all bits set this is now "unavailable" for all postures - claimed by one posture
				return true;
			}
		}
		return false;
	}

	public void occupiedRelease(int posture)
	{
		if( getFlag( 8388608 ) == true )
		{
			AppEngine.ASSERT( (m_occupiedFlags & (1 << posture)) != 0, "releasing already unoccupied flag" );
			// Releasing a posture clears its bit only; other postures stay held.
			m_occupiedFlags &= ~(1 << posture);
		}
		else
		{
			// reset all bits
			m_occupiedFlags = 0;
		}
	}

	public boolean occupiedIsEmpty()
	{
		// Flag 4194304 objects always count as empty, matching occupiedCapture.
		if( getFlag( 4194304 ) == true )
		{
			return true;
		}
		return ( m_occupiedFlags == 0 );
	}

	public boolean occupiedIsAnyAvailable()
	{
		// Checks whether at least one interest-point bit is still clear.
		if( occupiedIsEmpty() )
		{
			return true;
		}
		SimWorld simWorld = getSimWorld();
		int interestPointCount = simWorld.getObjectInterestPointCount( getType() );
		// Three interest points give mask 7; flags 5 (binary 101) leave posture 1 free, while -1
		// from an exclusive capture fills the mask.
		final int mask = ( 1 << interestPointCount ) - 1;
		return ( m_occupiedFlags & mask ) != mask;
	}

	public boolean occupiedIsAvailable(int posture)
	{
		// Tests the bit only and does not consult flag 4194304.
		return (m_occupiedFlags & (1 << posture)) == 0;
	}

	///////////////////////////////////////
	// Object value (persistent)

	private int getObjectValue()
	{
		// Objects without an id have no saved value and read as 0.
		if ( getId() == -1 ) return 0;

		final SimWorld simWorld = getSimWorld();
		return getSimData().getObjectValue( simWorld.getHouseId(), getId() );
	}

	private int getObjectValueTime()
	{
		// -1 also serves as the "no time" marker that init checks.
		if ( getId() == -1 ) return -1;

		final SimWorld simWorld = getSimWorld();
		return getSimData().getObjectValueTime( simWorld.getHouseId(), getId() );
	}

	private void saveObjectValue()
	{
		// Objects with id -1, such as the computer's chair, are never written.
		if ( getId() == -1 ) return; // objects without an id aren't persisted

		final SimWorld simWorld = getSimWorld();
		final SimData simData = getSimData();
		// Layout: low 24 bits hold the state or break/clean points, 0x1000000 broken, 0x2000000
		// dirty, 0x4000000 runtime flag 16384, 0x8000000 flag 32768, 0x10000000 flag 65536.
		int objectValue = 0;

		// Only trash cans and plants store their state.
		if ( getType() == 92 || getParentType() == 16 )
		{
			objectValue = m_state;
		}

		// if needed, save off broken/dirty...
		if ( getFlag( 67108864 ) && getRuntimeFlag( 256 ) )
		{
			// Broken is saved only for breakable objects and dirty only for dirtiable ones,
			// matching the checks in init.
			objectValue |= 0x1000000;
		}

		if ( getFlag( 134217728 ) && getRuntimeFlag( 512 ) )
		{
			objectValue |= 0x2000000;
		}

		// break/clean points are only stored for house 0
		if ( simWorld.getHouseId() == 0 && getFlag( 201326592 ))
		{
			// Break/clean points are ORed into the same low 24 bits used for state, and only for
			// house 0.
			objectValue |= m_breakCleanPoints;
		}

		// These three runtime bits are saved for every object type, not only the types that set
		// them.
		if ( getRuntimeFlag( 32768 ) )
		{
			objectValue |= 0x8000000;
		}

		if ( getRuntimeFlag( 16384 ) )
		{
			objectValue |= 0x4000000;
		}

		if ( getRuntimeFlag( 65536 ) )
		{
			objectValue |= 0x10000000;
		}

		// The whole int is replaced each time, so every bit above is rebuilt from current state,
		// not merged with what was stored.
		simData.saveObjectValue( simWorld.getHouseId(), getId(), objectValue );
	}

	///////////////////////////////////////
	// Generic object states

	public boolean isIdle()
	{
		// A plant is idle only when both its primary and secondary anims have stopped and it is
		// not fruiting (state 1).
		if ( getParentType() == 16 )
		{
			return isAnimating() == false && isAnimating( 1 ) == false && m_state != 1;
		}
		else
		{
			return ( m_state == 0 );
		}
	}

	public boolean isActive()
	{
		// A plant still playing either anim is not active whatever its state.
		if ( getParentType() == 16 && ( isAnimating() || isAnimating( 1 ) ) )
		{
			return false;
		}
		else
		{
			return ( m_state == 1 );
		}
	}

	protected final void stateTransition(int newState)
	{
		// Dispatches on parent type, then on type 92 for trash cans; other objects only get the
		// state and timer update below.
		final int parent = getParentType();
		if ( parent == 2 )
		{
			basinStateTransition( newState );
		}
		else if ( parent == 3 )
		{
			bathStateTransition( newState );
		}
		else if ( parent == 7 )
		{
			coffeeMachineStateTransition( newState );
		}
		else if ( parent == 8 )
		{
			computerStateTransition( newState );
		}
		else if ( parent == 10 )
		{
			doorStateTransition( newState );
		}
		else if ( parent == 17 )
		{
			showerStateTransition( newState );
		}
		else if ( parent == 19 )
		{
			stoveStateTransition( newState );
		}
		else if ( parent == 16 )
		{
			plantStateTransition( newState );
		}
		else if ( getType() == 92 )
		{
			trashCanStateTransition( newState );
		}

		// always record the new current state & reset the state timer
		m_state = newState;
		// The handlers that write m_state themselves are overwritten here with the same value, and
		// the state timer restarts at 0.
		m_stateTime = 0;

		// Trash cans save on every transition so a kick or empty survives a reload.
		if ( getType() == 92 )
		{
			saveObjectValue();
		}
	}

	///////////////////////////////////////
	// update

	public void update( int elapsed )
	{
		// State time and the break/clean timer use the real elapsed, before flag 1 can replace it
		// below.
		m_stateTime += elapsed;

		// Runs only for breakable or dirtiable objects that are not yet broken or dirty.
		if ( getFlag( 201326592 ) && getRuntimeFlag( 768 ) == false )
		{
			m_breakCleanTimer += elapsed;
			// Subtracting keeps the remainder: elapsed totals of 2500 then 2000 make 4500, add one
			// point and carry 500.
			if ( m_breakCleanTimer > 4000 )
			{
				m_breakCleanTimer -= 4000;
				addBreakCleanPoints( 1 );
			}
		}

		// Objects with runtime flag 1 (set by effectPlayAnim for anims 36 and 37) animate at the
		// scene's normal step whatever elapsed was passed.
		if ( getRuntimeFlag( 1 ) )
		{
			elapsed = m_scene.getNormalTimeStep();
		}

		final int type = getType();
		final int parent = getParentType();

		// Update object-specific stuff
		if ( parent == 3 )
		{
			// Baths and plants have their own updaters, each of which calls updateAnim itself.
			bathUpdate( elapsed );
		}
		else if ( parent == 16 )
		{
			plantUpdate( elapsed );
		}
		else
		{
			// Generic objects advance slots 0 and 1 here, which may spawn effects.
			updateAnim( elapsed );

			// The checks below react to the primary anim having finished.
			if ( !isAnimating() )
			{
				// A coffee machine whose primary anim has stopped is moved to state 2, which
				// coffeeMachineIsReady reports; this runs again on each update while it stays
				// stopped.
				if ( parent == 7 )
				{
					// Coffee machine (is a one-shot)
					stateTransition( 2 );
				}
				else if ( type == 92 && m_state == 2 )
				{
					// A kicked trash can (state 2) settles into state 1 once its kick anim ends.
					stateTransition( 1 );
				}
			}

			if ( parent == 8 )
			{
				// Computers drive their screen anim on slot 2; when it stops, state 2 goes to 1
				// and every other state goes to 0.
				updateAnimPlayer( elapsed, 2 );
				if ( !isAnimating( 2 ) )
				{
					if ( m_state == 2 )
					{
						stateTransition( 1 );
					}
					else
					{
						stateTransition( 0 );
					}
				}
			}
		}

		// Type 7 objects disappear once their anim ends, and type 8 (the money pop-up) after 1500
		// of state time.
		if ( type == 7 )
		{
			if ( !isAnimating() )
			{
				destroy();
			}
		}
		else if ( type == 8 )
		{
			if ( m_stateTime > (1500) )
			{
				destroy();
			}
		}
	}

	protected void updateAnim( int elapsed )
	{
		// speed up or slow down the animation time
		if ( getRuntimeFlag( 2048 ) )
		{
			// The shift puts elapsed in the same 16.16 form as the factor: 81920 is 1.25 and 49152
			// is 0.75 in that form, so an elapsed of 40 becomes 50 or 30.
			elapsed = MathExt.Fmul( elapsed << 16, 81920 ) >> 16;
		}
		else if ( getRuntimeFlag( 4096 ) )
		{
			elapsed = MathExt.Fmul( elapsed << 16, 49152 ) >> 16;
		}

		// Both slots advance by the same time; an effect is spawned when either reports true.
		boolean doEffect = updateAnimPlayer( elapsed, 0 );

		// Update any second anim players
		if ( updateAnimPlayer( elapsed, 1 ) )
		{
			doEffect = true;
		}

		if ( m_effectAnimId != -1 && doEffect )
		{
			spawnEffects();
		}
	}

	protected boolean updateAnimPlayer( int elapsed, int animPlayerId )
	{
		// A missing player counts as not signalling.
		final AnimPlayer player = getAnimPlayer( animPlayerId );
		if ( player != null )
		{
			return player.updateAnim( elapsed );
		}
		return false;
	}

	protected final void spawnEffects()
	{
		final int[] fp = s_tempInt10;
		// Fire point 0 of the primary anim is skipped by default; when the secondary anim plays,
		// its fire points are used from 0.
		int startPoint = 1;
		int offsetX = 0;
		int offsetY = 0;
		AnimPlayer player = getAnimPlayer( 0 );

		// If object has a secondary animation playing
		final AnimPlayer animPlayer = getAnimPlayer( 1 );
		// While slot 1 plays, effects come from its fire points, offset by fire point 1 of the
		// primary anim, or by 30 pixels lower when there is none and runtime flag 1024 is set.
		if ( animPlayer != null && animPlayer.isAnimating() )
		{
			// Change the player
			player = animPlayer;
			startPoint = 0;

			if ( getAnimPlayer( 0 ).getFirePointCurrFrame( fp, 1 ) )
			{
				offsetX = fp[ 0 ];
				offsetY = fp[ 1 ];
			}
			else if ( getRuntimeFlag( 1024 ) )
			{
				// lower object burst a bit
				offsetY = -30;
			}
		}

		// Nothing is spawned unless the current frame has more fire points than startPoint.
		final int firePoints = player.getNumFirePointsCurrFrame();
		if ( firePoints > startPoint )
		{
			final SimWorld simWorld = getSimWorld();
			// Plants show fruit on their own players instead of scene effects.
			if ( getParentType() == 16 )
			{
				// plants show one of their fruit players instead of spawning an effect
				final int curFrame = player.getCurrAnimFrame();
				// The frame picks the fruit slot: a ground plant has 5 fruit, so frame 3 gives
				// slot 2 + 5 - 3 = 4.
				final int thing = 2 + fruitPerHarvest() - curFrame;
				AppEngine.ASSERT( thing >= 2 && thing <= 9, "too many fruit spawns!" );

				DEBUG_PLANT( "spawn fruit" );
				// Starts the effect anim with flags 16 on that fruit slot, creating it if needed.
				getAnimPlayerCreate( thing ).startAnim( m_effectAnimId, 16 );
			}
			else
			{
				// else, just add the effect...
				for ( int i = startPoint; i < firePoints; i++ )
				{
					// Each fire point is a pixel offset from the object's screen origin; it is
					// added in fixed-point form and turned back into world coordinates for the
					// effect.
					final int posX = getPosX(), posZ = getPosZ();
					final int worldPixX = simWorld.coordWorldToScreenX( posX, posZ );
					final int worldPixY = simWorld.coordWorldToScreenY( posX, posZ );
					player.getFirePointCurrFrame( fp, i );
					// The shift by 16 matches the fixed-point screen coordinates returned by
					// coordWorldToScreenX and Y.
					final int offsetWorldPixX = worldPixX + ( ( fp[ 0 ] + offsetX ) << 16 );
					final int offsetWorldPixY = worldPixY + ( ( fp[ 1 ] + offsetY ) << 16 );
					final int worldCoordX = simWorld.coordScreenToWorldX( offsetWorldPixX, offsetWorldPixY );
					final int worldCoordZ = simWorld.coordScreenToWorldZ( offsetWorldPixX, offsetWorldPixY );

					// set y order
					final int order = -(fp[ 1 ] + offsetY);

					// objects with flag 524288 push their effects a bit further forward
					final int zopt = ( getFlag( 524288 ) ) ? 5 : 0;
					// The depth order is the negated pixel height of the fire point, plus 5 for
					// flag 524288 objects, so higher points sort earlier.
					m_scene.createEffectAnim( worldCoordX, worldCoordZ, m_effectAnimId, zopt + order );
				}
			}
		}
	}

	///////////////////////////////////////
	// Respond

	public boolean respondToAction(int action, MapObjectSim caller)
	{
		// Every branch returns false; the handling is done through side effects.
		if ( getType() == 92 )
		{
			if ( action == 150 )
			{
				stateTransition( 0 );
			}
		}
		else if( getType() == 9 )
		{
			if ( action == 151 )
			{
				if ( getId() != -1 )
				{
					// The sale is recorded only for objects that have an id, but the object is
					// destroyed either way.
					getSimWorld().objectSell( getId() );
				}

				destroy(); // selling
			}
		}
		else if ( getParentType() == 10 )
		{
			// Actions 152 and 155 open the door.
			if ( action == 152 || action == 155 )
			{
				stateTransition( 1 );
				// Only sim 0 triggers event 23, and only while its relationship state flag 1 is
				// clear.
				if ( caller.getId() == 0 && !getSimData().getSimCurRelStateFlags( 0, 1 ) )
				{
					// only sim 0 advertises the doorstep, and only while this flag isn't set
					m_scene.advertiseEvent( 23, caller, this );
				}
			}
			else if ( action == 153 )
			{
				// Action 153 closes the door only when scene.isObjectAt(0, ...) reports nothing at
				// the door's position.
				if ( !m_scene.isObjectAt( 0, this.getPosX(), this.getPosZ() ) )
				{
					stateTransition( 0 );
				}
			}
			else if ( action == 154 )
			{
				// Action 154 triggers event 24, again only for sim 0.
				if ( caller.getId() == 0)
				{
					m_scene.advertiseEvent( 24, caller, this );
				}
			}
		}
		else if ( getParentType() == 22 )
		{
			// switch between the two persisted on-states
			if ( action == 133 )
			{
				// Parent type 22 switches between the two saved on-state bits; exactly one is left
				// set and the change is saved.
				unsetRuntimeFlag( 16384 );
				setRuntimeFlag( 32768 );
				saveObjectValue();
			}
			else if ( action == 132 )
			{
				setRuntimeFlag( 16384 );
				unsetRuntimeFlag( 32768 );
				saveObjectValue();
			}
		}
		else if ( getParentType() == 16 )
		{
			if ( action == 114 )
			{
				// flag for bonus fruit at the next harvest
				setRuntimeFlag( 65536 );
				// Flag 65536 adds 2 to the next harvest and is saved so it survives a reload.
				saveObjectValue();
			}
		}
		return false; // do nothing
	}

	///////////////////////////////////////
	// Object-specific behaviour

	public void breakObject()
	{
		// Runtime flag 256 is the broken bit that saveObjectValue and init read.
		setRuntimeFlag( 256 );

		// some objects switch off when broken
		switch ( getParentType() )
		{
			default:
				break;

			case 15:
			case 22:
			case 23:
				// turnOff adds 15 break/clean points; when the break came from
				// addBreakCleanPoints, points were reset to 0 first, so this cannot cause a second
				// break.
				turnOff();
				break;
		}

		// always save off changes so that object states persist
		saveObjectValue();

		// Slot 1 plays anim 29 with flags 20 while broken; repairObject stops it.
		setSecondaryAnim( 29, 20 );

		// Shows tutorial message 8 each time an object breaks.
		m_scene.showTutorialMessage( ( byte )8 );
	}

	public void repairObject()
	{
		// Clearing the bit and saving keep the repaired state across reloads.
		unsetRuntimeFlag( 256 );
		saveObjectValue();
		stopSecondaryAnim(); // any left-over smoke
	}

	public void dirtyObject()
	{
		setRuntimeFlag( 512 );

		// always save off changes so that object states persist
		saveObjectValue();

		setSecondaryAnim( 42, 20 );

		m_scene.showTutorialMessage( ( byte )9 );
	}

	public void cleanObject()
	{
		unsetRuntimeFlag( 512 );
		saveObjectValue();
		stopSecondaryAnim();
	}

	// adds break/clean points to a breakable/messable object
	public void addBreakCleanPoints( int points )
	{
		final SimWorld simWorld = getSimWorld();
		// Break/clean points only build up in house 0; other houses return before anything
		// changes.
		if ( simWorld.getHouseId() != 0 )
		{
			return;
		}

		// 299 plus 15 gives 314, which is over 300: points return to 0 and a breakable object
		// breaks, any other dirties.
		m_breakCleanPoints += points;
		if ( m_breakCleanPoints > 300 )
		{
			// set to 0
			m_breakCleanPoints = 0;

			// Breakable wins, so an object with both flags always breaks instead of getting dirty.
			if ( getFlag( 67108864 ) )
			{
				breakObject();
			}
			else
			{
				dirtyObject();
			}
		}

		// std save/load
		saveObjectValue();
	}

	// turns on an object
	public void turnOn()
	{
		final int parent = getParentType();
		// These parent types show on and off by switching to anim set 1 or 0.
		if ( parent == 15 || parent == 22 || parent == 18 || parent == 23 )
		{
			setAnimSetIndex( 1 );
		}

		// 49152 covers both saved on-state bits; when neither is set, turning on picks 32768.
		if ( parent == 22 && !getRuntimeFlag( 49152 ))
		{
			setRuntimeFlag( 32768 );
		}
		else if ( parent == 8  )
		{
			// special-case onto state 2 for one-shot anim
			stateTransition( 2 );
		}

		// Runtime flag 64 marks the object as on, and each use adds 15 break/clean points.
		setRuntimeFlag( 64 );
		addBreakCleanPoints( 15 );
	}

	// turns off the object
	public void turnOff()
	{
		final int parent = getParentType();
		// A computer goes through the closing anim (state 3) on its way back to 0 instead of
		// switching anim set.
		if ( parent == 15 || parent == 22 || parent == 18 || parent == 23 )
		{
			setAnimSetIndex( 0 );
		}
		else if ( parent == 8 )
		{
			// special case, go through a one-shot anim on the way back to state 0
			stateTransition( 3 );
		}

		unsetRuntimeFlag( 64 );
		addBreakCleanPoints( 15 );
	}

	public void effectPlayAnim( int id, int zsorty )
	{
		// Clearing 128 makes setAnim use flags 16; anims 36 and 37 also get the scene's fixed time
		// step in update.
		unsetRuntimeFlag( 128 );
		setAnim( id );
		if ( id == 36 || id == 37 )
		{
			setRuntimeFlag( 1 );
		}
		setZSortOffset( zsorty );
	}

	/**
	 * Amount drawn by renderMoneyEffect for a type 8 object.
	 */
	private int											m_effectMoney;

	public void effectShowMoney(int money)
	{
		// Anim 203 is the blank anim used across this class; the money is drawn as text by
		// render2D instead.
		m_effectMoney = money;

		setAnim( 203 );

		// float bit higher than usual...
		setZSortOffset( 30 );
	}

	private void renderMoneyEffect( int posX, int posY )
	{
		// The text starts 40 pixels above the origin and rises about 30 more as smoothstepF ramps
		// over 1500 of state time, the same time after which update destroys type 8 objects.
		int timeScroll = MathExt.smoothstepF( 0, 1500, m_stateTime );
		int offsetY = -40 + MathExt.Fmul( timeScroll, -30 );

		final AppEngine gameCanvas = m_engine;
		SDKString buffer = gameCanvas.clearStringBuffer();
		gameCanvas.appendMoneyToBuffer( m_effectMoney );
		gameCanvas.drawString( buffer, 0, posX, posY + offsetY, Graphics.TOP | Graphics.HCENTER );
	}

	///////////////////////////////////////
	/// basin

	public void basinStart()
	{
		stateTransition( 1 );
	}

	public void basinEnd()
	{
		stateTransition( 0 );
	}

	private void basinStateTransition(int newState)
	{
		// Idle uses anim set 0 and no effect; state 1 switches to set 1 and effect anim 45.
		int animSet = 0; // default idle animset
		int effectAnim = -1;

		switch ( newState )
		{
			default:
				AppEngine.ASSERT( false, "invalid state for basin" );

			case 0:	// idle
				break;

			case 1: // active
				animSet = 1;
				effectAnim = 45;
				break;
		}

		setEffectAnimId( effectAnim );
		setAnimSetIndex( animSet );
	}

	///////////////////////////////////////
	/// bath

	public void bathToFill()
	{
		// empty or draining -> filling
		if( m_state == 0 || m_state == 3 )
		{
			stateTransition( 2 );
		}
	}

	public void bathToEmpty()
	{
		// full or filling -> draining
		if( m_state == 1 || m_state == 2 )
		{
			stateTransition( 3 );
		}
	}

	public boolean bathIsFull()
	{
		return ( m_state == 1 );
	}

	public void getBathSimPos( final int[] fp)
	{
		final SimWorld simWorld = getSimWorld();
		// Pixel screen position plus fire point 0 of the bath-water anim gives where a bathing sim
		// is placed.
		final int posX = simWorld.coordWorldToScreenPixelsX( getPosX(), getPosZ() );
		final int posY = simWorld.coordWorldToScreenPixelsY( getPosX(), getPosZ() );

		// Slot 2 is created by bathStateTransition, which init reaches through stateTransition, so
		// it exists for every bath.
		getAnimPlayer( 2 ).getFirePointCurrFrame( fp, 0 );

		fp[ 0 ] += posX;
		fp[ 1 ] += posY;
	}

	/**
	 * Do the bath-tub update
	 */
	private void bathUpdate(int elapsed)
	{
		// Update any second anim players
		updateAnim( elapsed );

		// The bath water plays on slot 2; when filling ends the bath becomes full, and when
		// draining ends it becomes empty.
		updateAnimPlayer( elapsed, 2 );
		if ( !isAnimating( 2 ) )
		{
			if( m_state == 2 )
			{
				stateTransition( 1 );
			}
			else if ( m_state == 3 )
			{
				stateTransition( 0 );
			}
		}
	}

	private void bathStateTransition(int newState)
	{
		// Full (1) uses flags 20; filling (2) and draining (3) use flags 16, and bathUpdate waits
		// for those to end before moving on.
		int animId = -1;
		int flags = 20;

		switch ( newState )
		{
			case 0: // empty
				break;

			case 1: // full
				animId = 158;
				break;

			case 2: // filling
				animId = 157;
				flags = 16;
				break;

			case 3: // draining
				animId = 159;
				flags = 16;
				break;

			default:
				AppEngine.ASSERT( false, "invalid state for bath" );
				break;
		}

		// Slot 2 is created even for the empty state so render2D and getBathSimPos can use it
		// without a null check.
		final AnimPlayer animPlayer = getAnimPlayerCreate( 2 );
		if( animId != -1 )
		{
			final SimWorld simWorld = getSimWorld();
			// Anim ids here are resolved for the current facing through SimWorld.getAnim.
			animId = simWorld.getAnim( animId, getFacingDir() );
			animPlayer.startAnim( animId, flags );
		}
		else
		{
			// Empty stops the water anim, so render2D skips it.
			animPlayer.setAnimating( false );
		}
	}

	///////////////////////////////////////
	/// Bed

	public int bedGetRelStateFlags()
	{
		// standard rel state flag if no other bed found
		int relStateFlags = 512;

		// Only the first other bed found is compared; with no other bed the flag is 512.
		final MapObject[] objects = m_scene.getObjects();
		MapObject otherBed = null;
		for ( int i = 0; i < objects.length; ++i )
		{
			final MapObject object = objects[ i ];

			// get out immediately if we find another bed!
			if ( object!= this && object.getParentType() == 4 )
			{
				otherBed = object;
				break;
			}
		}

		if ( otherBed != null )
		{
			// if found another bed, the lower id decides which flag to use
			final int myId = getId();

			// The lower id gets 512 and the other 1024; equal ids both get 1024.
			if ( myId < otherBed.getId() )
			{
				relStateFlags = 512;
			}
			else
			{
				relStateFlags = 1024;
			}
		}

		return relStateFlags;
	}

	///////////////////////////////////////
	/// Chairs

	public boolean chairShouldSnap()
	{
		// Tile coordinates are needed for the wall test, which checks a 1 by 1 area in the chair's
		// facing.
		final SimWorld simWorld = getSimWorld();
		final int worldX = simWorld.coordWorldToWorldTileX( getPosX() );
		final int worldZ = simWorld.coordWorldToWorldTileZ( getPosZ() );

		// don't snap chairs that are against a wall, nor the computer chair
		return !simWorld.isAgainstWall( worldX, worldZ, 1, 1, getFacingDir() ) && getType() != 40;
	}

	public MapObject computerChairGetComputer()
	{
		final MapObject[] objects = m_scene.getObjects();
		MapObject computer = null;
		for ( int cc = 0; cc < objects.length; ++cc )
		{
			MapObject object = objects[ cc ];
			// A chair belongs to the computer whose nearest-position lookup returns it; null when
			// none does.
			if ( object.getParentType() == 8 && object.computerGetChair() == this )
			{
				computer = object;
				break;
			}
		}

		return computer;
	}

	///////////////////////////////////////
	/// Coffee machine

	public void coffeeMachineActivate()
	{
		stateTransition( 1 );
	}

	public void coffeeMachineDeactivate()
	{
		stateTransition( 0 );
	}

	private void coffeeMachineStateTransition(int newState)
	{
		// Active machines (state 1) play without the captive flag and spawn effect 43; any other
		// state, including 2, is idle with flag 128 set.
		boolean captive = true;
		int animSet = 0; // default idle animset

		int effectAnim = -1;

		switch ( newState )
		{
			case 0:	// idle
				break;

			case 1: // active
				captive = false;
				animSet = 1;
				effectAnim = 43;
				break;
		}

		// Writes the field directly, with the same effect as setEffectAnimId.
		m_effectAnimId = ( short )effectAnim;
		setRuntimeFlag( 128, captive );
		setAnimSetIndex( animSet );
	}

	public boolean coffeeMachineIsReady()
	{
		return ( m_state == 2 );
	}

	///////////////////////////////////////
	// Computer functions

	private void computerCreateChair()
	{
		final SceneGame scene = m_scene;
		// The chair gets id -1 so it is not saved and depends on the computer for its life.
		final int computerChairType = 40;
		final int[] chairData = s_tempInt10;
		computerGetChairPosition( chairData );
		scene.createObject( computerChairType, chairData[ 0 ], chairData[ 1 ], chairData[ 2 ], -1 );
	}

	private void computerGetChairPosition(final int[] chairData)
	{
		final int computerCornerX = this.getPosX();
		final int computerCornerZ = this.getPosZ();
		int chairX;
		int chairZ;
		int chairFacing;
		// Facing 0 puts the chair +524288 in X and -524288 in Z with facing 2; every other facing
		// uses the opposite offsets with facing 3.
		if ( this.getFacingDir() == 0 )
		{
			chairX = computerCornerX + 524288;
			chairZ = computerCornerZ - 524288;
			chairFacing = 2;
		}
		else
		{
			chairX = computerCornerX - 524288;
			chairZ = computerCornerZ + 524288;
			chairFacing = 3;
		}
		chairData[ 0 ] = chairX;
		chairData[ 1 ] = chairZ;
		chairData[ 2 ] = chairFacing;
	}

	public MapObject computerGetChair()
	{
		final int[] chairData = s_tempInt10;
		computerGetChairPosition( chairData );
		final SceneGame scene = m_scene;
		// Relies on the chair sitting where computerGetChairPosition says, so reposition must move
		// both together.
		return scene.findObjectByTypeNearest( 40, chairData[ 0 ], chairData[ 1 ] );
	}

	public void computerStateTransition(int newState)
	{
		// States: 1 opening with flags 20, 2 in use and 3 closing with flags 16; any other state
		// stops slot 2.
		m_state = newState;
		int animSetIndex = -1;
		int flags = 20;

		switch ( newState )
		{
			case 1: // opening
				animSetIndex = 1;
				break;

			case 2: // in use
				animSetIndex = 2;
				flags = 16;
				break;

			case 3: // closing
				animSetIndex = 3;
				flags = 16;
				break;

			default:
				break;
		}

		// Slot 2 is created on first use here, so render2D and update can query it afterward.
		if ( animSetIndex != -1 )
		{
			final SimWorld simWorld = getSimWorld();
			int animSetId = simWorld.getObjectAnimSetId( getType(), animSetIndex );
			int anim = simWorld.getAnim( animSetId, getFacingDir() );
			final AnimPlayer animPlayer = getAnimPlayerCreate( 2 );
			animPlayer.startAnim( anim, flags );
		}
		else
		{
			final AnimPlayer animPlayer = getAnimPlayerCreate( 2 );
			animPlayer.setAnimating( false );
		}

	}

	///////////////////////////////////////
	// Door functions

	private void doorStateTransition(int newState)
	{
		// Closed (0) uses anim set 0 and clears flag 64; open (1) uses set 1, sorts 15 pixels
		// earlier and sets flag 64.
		m_state = newState;

		int animSetIndex = -1;
		int zsort = 0;

		switch ( newState )
		{
			case 0:	// closed
				animSetIndex = 0;
				zsort = 0;
				unsetRuntimeFlag( 64 );
				break;

			case 1: // open
				animSetIndex = 1;
				zsort = -15;
				setRuntimeFlag( 64 );
				break;
		}

		setAnimSetIndex( animSetIndex );
		// An open door takes its footprint off the grid and a closed one puts it back.
		applyFootprint( !getRuntimeFlag( 64 ) );
		setZSortOffset( zsort );
	}

	///////////////////////////////////////
	// Fridge functions

	public void fridgeOpen()	{ setAnimSetIndex( 1 ); }
	/**
	 * Closing the fridge counts as one use of 15 break/clean points.
	 */
	public void fridgeClose()	{ setAnimSetIndex( 0 ); addBreakCleanPoints( 15 ); }

	///////////////////////////////////////

	// names the house object
	private final int getHouseTypeString()
	{
		final SimWorld simworld = getSimWorld();
		// Finds up to two sims whose home is this house; a third only raises an assertion.
		int houseId = simworld.getHouseForObject( getType() ); // who lives where
		int simId1 = -1;
		int simId2 = -1;
		final SimData dreamData = getSimData();
		int simCount = dreamData.getSimCount();
		for ( int i =0; i < simCount;i++ )
		{
			if( dreamData.getSimHome( i ) == houseId )
			{
				if( simId1 == -1 )
				{
					simId1 = i;
				}
				else if( simId2 == -1 )
				{
					simId2 = i;
				}
				else
				{
					AppEngine.ASSERT( false, "argh, three sims in the one house!" );
				}
			}
		}

		// Returns fixed string 208 for an empty house.
		if( simId1 == -1 && simId2 == -1 )
		{
			return 208;
		}
		else
		{
			AppEngine gameCanvas = m_engine;
			SDKString sim1FirstName;

			// Sim 0's name comes from the engine instead of the sim data table.
			if( simId1 == 0 )
			{
				sim1FirstName = gameCanvas.getSimName();
			}
			else
			{
				sim1FirstName = gameCanvas.getString( dreamData.getSimName( simId1 ) );
			}
			if( simId2 == -1 )
			{
				// Builds dynamic string -10 from template 209 for one resident or 210 for two.
				gameCanvas.dynamicString( -10, 209, sim1FirstName );
			}
			else
			{
				gameCanvas.dynamicString( -10, 210, sim1FirstName, gameCanvas.getString( dreamData.getSimName( simId2 ) ) );
			}
			// The caller receives the dynamic slot id -10.
			return -10;
		}
	}

	///////////////////////////////////////
	/// Plant stuff

	private void DEBUG_PLANT( final String string )
	{
	}

	private static final int plantForSeed( final int seeds )
	{
		// Maps a seed item type to the plant object type it grows.
		switch ( seeds )
		{
			case 9:		return 18;
			case 10:	return 21;
			case 11:	return 19;
			case 12:	return 22;
			case 13:	return 20;
		}
		AppEngine.ASSERT( false, "invalid seed type" );
		return -1;
	}

	private static final int fruitAnimForPlant( final int plant, final int growthAnimId)
	{
		// Types 21 and 22 pick a different fruit anim for growth type 0 than for 1; the others
		// ignore it.
		switch ( plant )
		{
			case 18:	return 272;
			case 19:	return 273;
			case 20:	return 274;
			case 21:
				if ( growthAnimId == 0 )
				{
					return 270;
				}
				else
				{
					return 271;
				}
			case 22:
				if ( growthAnimId == 0 )
				{
					return 276;
				}
				else
				{
					return 277;
				}
		}
		AppEngine.ASSERT( false, "invalid plant type" );
		return -1;
	}

	private static final int fruitItemForPlant( final int plant)
	{
		switch ( plant )
		{
			// Maps a plant type to the inventory item its harvest yields.
			case 18:	return 15;
			case 19:	return 17;
			case 20:	return 23;
			case 21:	return 16;
			case 22:	return 19;
		}
		AppEngine.ASSERT( false, "invalid plant type" );
		return -1;
	}

	private int fruitPerHarvest()
	{
		// Ground plants carry 5 fruit and pot plants 8, giving fruit slots 2 to 6 or 2 to 9.
		return ( isGroundPlant() ) ? 5 : 8;
	}

	private boolean isGroundPlant()
	{
		// Reads the type table instead of m_flags because m_type changes during seeding and
		// uprooting while m_flags stays as loaded by init.
		return ( getSimWorld().getObjectFlags( getType() ) & 0x10000 ) != 0;
	}

	public void plantSeed( final int seedsType )
	{
		DEBUG_PLANT( "plantSeed" );

		final SimWorld world = getSimWorld();
		final int plantType = plantForSeed( seedsType );
		// instead of delete and re-place, just modify basic info
		m_type = plantType;
		// The object is changed in place, and the world table is updated for the same id.
		world.objectChange( getId(), plantType );
		m_typeString = ( short )world.getObjectStringId( plantType );

		// animation...
		m_state = 2;
		// State 2 is written and saved directly without stateTransition, so the state timer keeps
		// running.
		saveObjectValue();
		// Clearing 128 makes the growth anims play with flags 16.
		unsetRuntimeFlag( 128 );
		// Ground plants show soil on slot 1 and set the fruit anim for growth type 0; pot plants
		// only change the primary anim.
		if ( isGroundPlant() )
		{
			setAnim( 279 );
			setSecondaryAnim( 275, 16 );
			setEffectAnimId( fruitAnimForPlant( plantType, 0 ));
		}
		else
		{
			setAnim( 280 );
		}

		DEBUG_PLANT( "plantSeeded" );
	}

	public void plantGrow()
	{
		DEBUG_PLANT( "plantGrow" );

		int growthType = -1;
		// From seeded: ground plants go straight to fruiting and pot plants to grown; from grown,
		// every plant goes to fruiting.
		switch ( m_state )
		{
			default:
				AppEngine.ASSERT( false, "invalid state for plant growth" );

			case 2: // seeded
				if ( isGroundPlant() )
				{
					growthType = 1;
					m_state = 1;
					unsetRuntimeFlag( 128 );
					setAnim( 279 );
					setSecondaryAnim( 275, 16 );
					setEffectAnimId( fruitAnimForPlant( getType(), 1 ));
				}
				else
				{
					// A pot plant reaching grown leaves growthType at -1, so no dream events fire
					// for it.
					m_state = 3;
					unsetRuntimeFlag( 128 );
					setAnim( 281 );
				}
				break;

			case 3: // grown
				growthType = 1;
				m_state = 1;
				unsetRuntimeFlag( 128 );
				setAnim( 282 );
				setSecondaryAnim( 283, 16 );
				setEffectAnimId( fruitAnimForPlant( getType(), 0 ));
				break;
		}

		// Event 39 fires on any fruiting; types 21, 19 and 20 fire one more event each.
		if ( growthType != -1 )
		{
			// track the fruiting dream events
			SimData dreams = getSimData();
			dreams.dreamCompleteEvent( 39 );
			if ( getType() == 21 ) dreams.dreamCompleteEvent( 40 );
			else if ( getType() == 19 ) dreams.dreamCompleteEvent( 41 );
			else if ( getType() == 20 ) dreams.dreamCompleteEvent( 42 );

		}
		// Saves the new state written above without going through stateTransition.
		saveObjectValue();
		DEBUG_PLANT( "plantGrowing" );
	}

	private void plantClearFruit()
	{
		// nuke any possible secondary effects...
		setSecondaryAnim( 203, 16 );

		// clean-up fruit stuff...
		for ( int i = 2; i <= 9; i++ )
		{
			// Missing fruit slots are skipped; existing ones are set to the blank anim 203.
			AnimPlayer animPlayer = getAnimPlayer( i );
			if ( animPlayer != null )
			{
				animPlayer.startAnim( 203, 16 );
			}
		}
	}

	private void plantCreateFruit(int growthType)
	{
		// Fills slots from the highest down: a ground plant with 5 fruit uses slots 6, 5, 4, 3, 2.
		int fruitAnim = fruitAnimForPlant( getType(), growthType);
		int fruitCount = fruitPerHarvest();

		final int baseId = 2;
		int animPlayerId = ( ( baseId + fruitCount ) - 1 );
		for ( int i = 0; i < fruitCount; i++, animPlayerId-- )
		{
			AnimPlayer player = getAnimPlayerCreate( animPlayerId );
			// Each fruit jumps to its last frame so restored fruit appears fully grown.
			player.startAnim( fruitAnim, 16 );
			player.setLastFrame();
		}
	}

	public void plantHarvest()
	{
		DEBUG_PLANT( "plantHarvest" );

		// Yield is 5 or 8, plus 2 when the bonus flag is set, so a pot plant with the bonus gives
		// 10.
		int itemType = fruitItemForPlant( getType() );
		int itemCount = fruitPerHarvest();
		if ( getRuntimeFlag( 65536 ) )
		{
			itemCount += 2;
			unsetRuntimeFlag( 65536 );
		}

		// register the harvest with the sim
		SimData dreams = getSimData();
		// The harvest is counted and added to inventory before the plant is reset.
		dreams.registerHarvest( itemCount );

		dreams.adjustInventory( itemType, itemCount );
		m_scene.showGetItem( itemType, itemCount, 296, 722 );

		// ground plants turn back into their empty patch, while pot plants go back to grown
		if ( isGroundPlant() )
		{
			// Ground plants revert to the empty patch, while pot plants return to grown through
			// stateTransition.
			plantUproot();
		}
		else
		{
			stateTransition( 3 );
		}
		// Fruit is cleared after either path, so pot plants lose their fruit slots too.
		plantClearFruit();
		saveObjectValue();
	}

	public void plantUproot()
	{
		// Uprooting turns the object into type 17 in place, both here and in the world table.
		m_type = 17;
		getSimWorld().objectChange( getId(), 17 );
		m_typeString = ( short )getSimWorld().getObjectStringId( 17 );

		m_state = 0;
		plantClearFruit();
		unsetRuntimeFlag( 128 );
		setAnim( 278 );
		saveObjectValue();
		DEBUG_PLANT( "plantUprooted" );
	}

	private void plantStateTransition(int newState)
	{
		// Slots 0 and 1 are jumped to their last frame so a restored plant shows the end of its
		// growth anims at once.
		m_state = newState;
		int anim;

		switch ( newState )
		{
			default:
				AppEngine.ASSERT( false, "invalid state for shower" );

			case 0: // empty
				anim = 278;
				break;

			case 1: // fruiting
			{
				// Fruiting creates fruit for growth type 1; ground plants use soil anims 275 and
				// 279, pot plants 283 and 282.
				plantCreateFruit( 1 );
				int secondaryAnim = 283;
				anim = 282;

				if ( isGroundPlant() )
				{
					secondaryAnim = 275;
					anim = 279;
				}
				final AnimPlayer secondaryAnimPlayer = getAnimPlayerCreate( 1 );
				secondaryAnimPlayer.startAnim( secondaryAnim, 16 );
				secondaryAnimPlayer.setLastFrame();
				break;
			}

			case 2: // seeded
				// Seeded ground plants already show growth-type-0 fruit and soil; seeded pot
				// plants show only anim 280.
				if ( isGroundPlant() )
				{
					plantCreateFruit( 0 );
					anim = 279;
					final AnimPlayer soilPlayer = getAnimPlayerCreate( 1 );
					soilPlayer.startAnim( 275, 16 );
					soilPlayer.setLastFrame();
					break;
				}
				anim = 280;
				break;

			case 3: // grown
				anim = 281;
				break;
		}
		// Clearing 128 lets the anim run with flags 16 before it is set to its last frame.
		unsetRuntimeFlag( 128 );
		setAnim( anim );
		getAnimPlayer( 0 ).setLastFrame();
	}

	private void plantUpdate( int elapsed )
	{
		// Only slots 2 to 2 + fruitPerHarvest() - 1 are advanced; updateAnim then covers slots 0
		// and 1 and spawns fruit effects.
		for ( int i = 0, max = fruitPerHarvest(); i < max; i++ )
		{
			updateAnimPlayer( elapsed, 2 + i );
		}

		updateAnim( elapsed );

	}

	///////////////////////////////////////
	///	Phone

	public void phonePickup() { setAnimSetIndex( 1 ); }
	public void phoneHangup() { setAnimSetIndex( 0 ); }


	///////////////////////////////////////
	///	Shower

	public void showerStart() { stateTransition( 1 ); }
	/**
	 * Ending a shower counts as one use of 15 break/clean points before it goes idle.
	 */
	public void showerEnd() { addBreakCleanPoints( 15 ); stateTransition( 0 ); }

	private void showerStateTransition(int newState)
	{
		// Idle uses anim set 0 and no effect; active switches to set 1 and effect anim 43.
		m_state = newState;
		int animSet = 0; // default idle animset

		int effectAnim = -1;

		switch (newState)
		{
			default:
				AppEngine.ASSERT( false, "invalid state for shower" );

			case 0:	// idle
				break;

			case 1: // active
				effectAnim = 43;
				animSet = 1;
				break;
		}

		setEffectAnimId( effectAnim );
		setAnimSetIndex( animSet );
	}

	///////////////////////////////////////
	/// Stove

	public void stoveStart()	{ stateTransition( 1 ); }
	public void stoveEnd()		{ stateTransition( 0 ); }

	private void stoveStateTransition(int newState)
	{
		m_state = newState;
		int effectAnim = -1;
		int animSet = 0; // default idle animset

		switch ( newState )
		{
			default:
				AppEngine.ASSERT( false, "invalid state for stove" );

			case 0:	// idle
				break;

			case 1: // active
				effectAnim = 43;
				animSet = 1;
				break;
		}

		setEffectAnimId( effectAnim );
		setAnimSetIndex( animSet );
	}

	///////////////////////////////////////
	/// trashcan

	public void trashCanKick(MapObjectSim caller)
	{
		// Event 21 is raised before the can turns and changes state.
		m_scene.advertiseEvent( 21, caller, this );

		setFacingObject( caller );
		// turn away from the kicker
		setFacingDir( ( m_facingDir + 2 ) % 4 );
		// Facing the kicker and then adding 2 points the can away: if the kicker lies in direction
		// 1, the can ends up facing 3.
		stateTransition( 2 );
	}

	private void trashCanStateTransition(int newState)
	{
		AppEngine.ASSERT( true, "idle state for trashcan must be 0 to match default persistant value" );

		// States: 0 idle with slot 1 stopped, 1 with anim 42 and flags 4 on slot 1, 2 kicked with
		// anim 42 and flags 20; only kicked clears the captive flag 128.
		boolean captive = true;
		int animSetIndex = 0;

		switch ( newState )
		{
			default:
				AppEngine.ASSERT( false, "invalid state for trashcan" );

			case 0: // idle
				// turn off secondary animation, we're good!
				stopSecondaryAnim();
				// State 0 is the idle state and the default saved value for trash cans.
				animSetIndex = 0;

				break;

			case 1:
				setSecondaryAnim( 42, 4 );
				animSetIndex = 2;

				break;

			case 2: // kicked
				setSecondaryAnim( 42, 20 );
				animSetIndex = 1;
				captive = false;

				break;
		}

		// Captive is set before the anim set so setAnim picks flags 20 or 16 from it.
		setRuntimeFlag( 128, captive );
		setAnimSetIndex( animSetIndex );
	}

	///////////////////////////////////////
	// Wrapped up animator functionality

	/**
	 * Retrieves a specific animation player associated with this object
	 * @param index Index of animation player to retrieve
	 * @return the animation player if found, null if no such animation player exists
	 */
	protected AnimPlayer getAnimPlayer( final int index )
	{
		// Slots beyond the array, and empty slots inside it, both come back null.
		if ( index < m_animPlayers.length )
		{
			return m_animPlayers[ index ];
		}
		return null;
	}

	/**
	 * Retrieves a specific animation player associated with this object, and creates it if necessary
	 * @param index Index of animation player to retrieve
	 * @return the animation player
	 */
	protected AnimPlayer getAnimPlayerCreate( final int index )
	{
		// Check for new segment
		if ( index >= m_animPlayers.length )
		{
			// The array grows to exactly index + 1: length 1 and index 5 give length 6, with only
			// slot 5 filled.
			AnimPlayer[] newPlayers = new AnimPlayer[ index + 1 ];
			System.arraycopy( m_animPlayers, 0, newPlayers, 0, m_animPlayers.length );
			m_animPlayers = newPlayers;
		}

		if ( m_animPlayers[ index ] == null )
		{
			AnimPlayer curPlayer = new AnimPlayer();
			m_animPlayers[ index ] = curPlayer;
			// A new player starts stopped, so it draws nothing until an anim is started.
			curPlayer.setAnimating( false );
		}

		return m_animPlayers[ index ];
	}

	/**
	 * Starts an anim on the secondary animation player
	 * @param anim The anim to run
	 * @param flags Any flags to use for anim playback
	 */
	protected void setSecondaryAnim( int anim, int flags )
	{
		// Slot 1 holds smoke, soil and other secondary anims.
		final AnimPlayer player = getAnimPlayerCreate( 1 );
		player.startAnim( anim, flags );
	}

	protected void stopSecondaryAnim()
	{
		// Does nothing when slot 1 was never created.
		final AnimPlayer player =	getAnimPlayer( 1 );
		if ( player != null )
		{
			player.setAnimating( false );
		}
	}

	public void setEffectAnimId( int animId )
	{
		m_effectAnimId = ( short )animId;
	}

	// Returns the z order adjusted to the object's current position
	public int getZSortOrderLeft()
	{
		// Both getters rebuild the cache first, so callers always get keys for the current
		// position and offsets.
		updateCachedStuff();
		return m_cachedZSortOrderLeft;
	}

	public int getZSortOrderRight()
	{
		updateCachedStuff();
		return m_cachedZSortOrderRight;
	}

	public void setZSortOffset( int zsort )
	{
		// Setting one offset for both sides overrides any split left by applyFootprint.
		m_zSortOffsetLeft = m_zSortOffsetRight = zsort;
		m_updateCachedStuff = true;
	}

	public void setPostRenderTarget( MapObjectSim renderer )
	{
		// Up to two sims can be drawn after this object; a third only raises an assertion.
		if ( m_postRenderTarget1 == null )
		{
			m_postRenderTarget1 = renderer;
		}
		else if ( m_postRenderTarget2 == null )
		{
			m_postRenderTarget2 = renderer;
		}
		else
		{
			AppEngine.ASSERT( false, "can't have three post-render targets" );
		}
	}

	public void releasePostRenderTarget( MapObjectSim renderer )
	{
		// Clears whichever slot holds the renderer, so a sim stored in both slots is cleared from
		// both.
		if ( m_postRenderTarget1 == renderer ) m_postRenderTarget1 = null;
		if ( m_postRenderTarget2 == renderer ) m_postRenderTarget2 = null;
	}

	/**
	 * Renders the object
	 * @param g Graphics to render with
	 */
	public void render2D( final Graphics g )
	{
		// Draws at camera offset plus the object's pixel position; slot 0 comes first and later
		// layers draw over it.
		final SimWorld simWorld = getSimWorld();
		final int[] fp = s_tempInt10;
		final int cameraPixelX = simWorld.getCameraPixelX();
		final int cameraPixelY = simWorld.getCameraPixelY();
		int worldPixX = cameraPixelX + simWorld.coordWorldToScreenPixelsX( getPosX(), getPosZ() );
		int worldPixY = cameraPixelY + simWorld.coordWorldToScreenPixelsY( getPosX(), getPosZ() );

		// money FX is drawn in code
		if ( getType() == 8 )
		{
			// The money pop-up is text only, with no anim drawn.
			renderMoneyEffect( worldPixX, worldPixY );
			return;
		}

		// Get primary animation players
		final AnimPlayer tempPlayer = getAnimPlayer( 0 );

		// Render primary anim
		tempPlayer.drawAnim( g, worldPixX, worldPixY );


		// The parent type decides which extra layers are drawn.
		final int objectType = getParentType();

		// computer's own anim player
		if ( objectType == 8 )
		{
			// The computer's screen anim shares the object origin.
			AnimPlayer tempPlayer2 = getAnimPlayer( 2 );
			if ( tempPlayer2 != null && tempPlayer2.isAnimating() )
			{
				tempPlayer2.drawAnim( g, worldPixX, worldPixY );
			}
		}

		// effect player to draw?
		int effectX = worldPixX;
		// Effects are anchored at fire point 1 of the primary frame, or fire point 0, or the
		// origin when neither exists.
		int effectY = worldPixY;

		// Render FX
		final AnimPlayer animPlayer = getAnimPlayer( 1 );
		if ( animPlayer != null && animPlayer.isAnimating() )
		{
			if ( tempPlayer.getFirePointCurrFrame( fp, 1 ) )
			{
				// use FX2
				effectX += fp[ 0 ];
				effectY += fp[ 1 ];
			}
			else if ( tempPlayer.getFirePointCurrFrame( fp, 0 ) )
			{
				// use FX1
				effectX += fp[ 0 ];
				effectY += fp[ 1 ];
			}

			// The secondary layer is drawn only while it is playing.
			animPlayer.drawAnim( g, effectX, effectY );
		}

		// render plants!
		if ( objectType == 16 && animPlayer != null )
		{
			// Fruit follows the slot 1 anim; when that is the blank anim 203 no fruit is drawn.
			final int controllingID = animPlayer.getAnimID();
			if ( controllingID != 203 )
			{
				final int fruitCount = fruitPerHarvest();
				// Slot 2 + i is drawn at fire point 0 of frame fruitCount - i of the controlling
				// anim, from the last fruit to the first.
				for ( int i = fruitCount - 1; i >= 0; i--)
				{
					final AnimPlayer plantPlayer = getAnimPlayer( 2 + i);
					if ( plantPlayer != null )
					{
						// fp keeps the previous values if this frame has no fire point.
						AnimationManager.getAnimFrameFirePoint( fp, controllingID, fruitCount - i, 0 );
						plantPlayer.drawAnim( g, effectX + fp[ 0 ], effectY + fp[ 1 ] );
					}
				}
			}
		}

		// bath water
		if ( objectType == 3 )
		{
			// Slot 2 always exists for baths because bathStateTransition creates it.
			AnimPlayer animPlayer2 = getAnimPlayer( 2 );
			if ( animPlayer2.isAnimating() )
			{
				animPlayer2.drawAnim( g, worldPixX, worldPixY );
			}
		}

		// draw post-render targets, then the overlay frame on top
		if ( getFlag( 33554432 ) )
		{
			// Sims using this object are drawn before the overlay, so the overlay covers them.
			if ( m_postRenderTarget1 != null )
			{
				m_postRenderTarget1.render2DPost( g );
			}
			if ( m_postRenderTarget2 != null )
			{
				m_postRenderTarget2.render2DPost( g );
			}

			// The overlay is frame 0 of anim set index 1 for the current facing.
			int animSetId = simWorld.getObjectAnimSetId( getType(), 1 );
			int anim = simWorld.getAnim( animSetId, getFacingDir() );
			AnimationManager.drawAnimFrame( g, anim, 0, worldPixX, worldPixY );
		}
	}

	///////////////////////////////////////
	/// build context menu

	public void createBuildContextMenu(short[] cm)
	{
		// The menu title is the type string.
		AppEngine.menuClear( cm, m_typeString );

		// An object in use offers only item 282; otherwise rotate, move and sell are offered when
		// each check passes.
		if( buildInUse() == false)
		{
			if( buildCanRotate() == true )
			{
				AppEngine.menuAppendItem( cm, 333 );
			}
			if( buildCanMove() == true )
			{
				AppEngine.menuAppendItem( cm, 332 );
			}
			if( buildCanSell() == true )
			{
				AppEngine.menuAppendItem( cm, 331 );
			}
		}
		else
		{
			// buildInUse is checked first, so the move and rotate checks never run, nor touch the
			// footprint, for an object in use.
			AppEngine.menuAppendItem( cm, 282 );
		}
	}

	/**
	 * Applies (or removes) footprint from build grid
	 * @param isUsing true to apply the footprint, false to remove it
	 */
	public void applyFootprint( boolean isUsing )
	{
		// Flag 524288 objects never touch the grid; they only get a sort offset of 5.
		if ( getFlag( 524288 ) )
		{
			setZSortOffset( 5 );
			return;
		}

		// objects with flag 4 don't touch the grid
		if ( getFlag( 4 ) )
		{
			// Flag 4 objects skip the grid as well, and type 11 also sorts 5 later.
			if ( getType() == 11 )
			{
				setZSortOffset( 5 );
			}
			return;
		}

		final SimWorld simWorld = getSimWorld();
		final int worldCoordX = simWorld.coordWorldToWorldTileX( getPosX() );
		final int worldCoordZ = simWorld.coordWorldToWorldTileZ( getPosZ() );
		// Facings 1 and 3 swap width and height, so the painted area follows the rotation.
		int width = simWorld.getObjectFootprintWidth( getType() );
		int height = simWorld.getObjectFootprintHeight( getType() );

		if ( getFacingDir() == 1 || getFacingDir() == 3 )
		{
			int temp = width;
			width = height;
			height = temp;
		}

		int val;
		int clear;
		if ( isUsing )
		{
			// Placing a door paints with clear value 32, type 117 with -129 and 0, and other
			// objects with 128; removing uses -161 and 0.
			if ( getParentType() == 10 )
			{
				val = 255;
				clear = 32;
			}
			else if ( getType() == 117 )
			{
				val = -129;
				clear = 0;
			}
			else
			{
				val = 255;
				clear = 128;
			}
		}
		else
		{
			val = -161;
			clear = 0;
		}

		// The object's tile is the far corner: width 3, height 2 at tile (10,10) covers X 8 to 10
		// and Z 9 to 10.
		simWorld.paintAttributes( ( worldCoordX - width ) + 1,
													 ( worldCoordZ - height ) + 1,
													 width,
													 height,
													 val, clear );

		// The rotated size is kept for setFacingObject.
		m_footprintWidth = ( byte )width;
		m_footprintHeight = ( byte )height;

		// Flag 16777216, flag 8 and parent types 14 and 12 use fixed sort offsets; otherwise the
		// offsets come from the footprint.
		if ( getFlag( 16777216 ) )
		{
			setZSortOffset( -10 );
		}
		else if ( getFlag( 8 ) )
		{
			setZSortOffset( 0 );
		}
		else if ( getParentType() == 14 || getParentType() == 12 )
		{
			setZSortOffset( 20 );
		}
		else if ( width != 0 && height != 0 )
		{
			// Width 3 and height 2 give a left offset of -8 * 3 + 4 = -20 and a right offset of
			// -12, one per side of the footprint.
			int diffWidth = -8 * width;
			int diffHeight = -8 * height;
			m_zSortOffsetLeft = diffWidth + 4;
			m_zSortOffsetRight = diffHeight + 4;
		}
		// Marks the cache stale because the offsets may have been written directly above.
		m_updateCachedStuff = true;
	}

	public int getFacingDir()
	{
		return m_facingDir;
	}

	public void setFacingDir( int dir )
	{
		// Same-facing calls do nothing, which keeps the anim from restarting.
		if ( m_facingDir != dir )
		{
			m_updateCachedStuff = true;
			m_facingDir = dir;

			// update anim
			if ( m_animSetId != -1 ) setAnimSet( m_animSetId );
		}
	}

	public void setFacingDir(int offsetX, int offsetZ)
	{
		// The larger axis wins; a tie goes to Z. An offset of (-5, 3) faces 2, (2, -2) faces 3.
		final int absX = Math.abs( offsetX );
		final int absZ = Math.abs( offsetZ );
		int dir;
		if ( absX > absZ )
		{
			dir = ( ( offsetX < 0 ) ? 2 : 0 );
		}
		else
		{
			dir = ( ( offsetZ < 0 ) ? 3 : 1 );
		}
		setFacingDir( dir );
	}

	public void setFacingObject(MapObject object)
	{
		// Aims at the other object's footprint: since the footprint runs to lower coordinates,
		// each cell beyond the first moves the target 262144 world units back on that axis.
		int objectWidthOffset = Math.max( object.m_footprintWidth - 1, 0 );
		int objectHeightOffset = Math.max( object.m_footprintHeight - 1, 0 );
		int offsetX = objectWidthOffset << 18;
		int offsetZ = objectHeightOffset << 18;
		int centerX = object.getPosX() - offsetX;
		int centerZ = object.getPosZ() - offsetZ;
		setFacingDir( centerX - this.getPosX(), centerZ - this.getPosZ() );
	}

	public void setAnim( int anim )
	{
		final AnimPlayer animPlayer = getAnimPlayer( 0 );
		// The captive flag 128 picks playback flags 20, otherwise 16.
		animPlayer.startAnim( anim, getRuntimeFlag( 128 ) ? 20 : 16 );
	}

	public boolean isAnimating()
	{
		// Slot 0 always exists from the constructor.
		return m_animPlayers[ 0 ].isAnimating();
	}

	public boolean isAnimating(int index)
	{
		final AnimPlayer animPlayer = getAnimPlayer( index );
		return (animPlayer != null && animPlayer.isAnimating() );
	}

	public void setAnimSet(int animSet)
	{
		// Remembering the set lets setFacingDir re-pick the anim on rotation.
		m_animSetId = ( short )animSet;
		final SimWorld simWorld = getSimWorld();
		int anim = simWorld.getAnim( animSet, getFacingDir() );
		setAnim( anim );
	}

	public void setAnimSetIndex(int animSetIndex)
	{
		final SimWorld simWorld = getSimWorld();
		// Resolves a per-type index into a set id, then the anim for the current facing.
		int animSetId = simWorld.getObjectAnimSetId( getType(), animSetIndex );
		setAnimSet( animSetId );
	}

	/**
	 * In use means any posture is held, a bench-top object sits on this object's footprint, or
	 * some sim is posturing on it.
	 */
	private boolean buildInUse()
	{
		// first check posture-free objects...
		if ( m_occupiedFlags != 0 )
		{
			return true;
		}

		// ...check for objects on bench tops (& rotation)...
		if ( getFlag( 262144 ) )
		{
			// Flag 262144 objects check every tile of their rotated footprint, from the origin
			// tile back toward lower coordinates.
			final SimWorld simWorld = getSimWorld();
			int type = getType();
			int width = simWorld.getObjectFootprintWidth( type );
			int height = simWorld.getObjectFootprintHeight( type );

			if ( getFacingDir() == 1 || getFacingDir() == 3 )
			{
				int temp = width;
				width = height;
				height = temp;
			}
			int worldCoordX = simWorld.coordWorldToWorldTileX( getPosX() );
			int worldCoordZ = simWorld.coordWorldToWorldTileZ( getPosZ() );

			for ( int x = 0; x < width; x++ )
			{
				for ( int z = 0; z < height; z++ )
				{
					if ( simWorld.isBenchTopObjectAt( worldCoordX - x, worldCoordZ - z ) )
					{
						return true;
					}
				}
			}
		}

		// ...last check for sims posturing on this object
		final MapObjectSim[] mapMonkeys = m_scene.getSimObjects();
		// Scans every sim in the scene, whether or not it holds an occupied bit.
		for ( int i = 0; i < mapMonkeys.length; i++ )
		{
			if ( mapMonkeys[ i ].getPostureObject() == this )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Calculates whether the object is sellable
	 * @return true if sellable, false otherwise
	 */

	public boolean buildCanSell()
	{
		final SimWorld simWorld = getSimWorld();
		// A sell price of 0 or less means the object cannot be sold.
		return simWorld.getObjectSellPrice( m_type ) <= 0 ? false : true;
	}

	/**
	 * Calculates whether the object can be moved
	 * @return true if movable, false otherwise
	 */
	public boolean buildCanMove()
	{
		final SimWorld simWorld = getSimWorld();

		// The footprint is lifted so the object's own tiles do not block it, and put back after
		// the build points are counted and removed.
		applyFootprint( false );
		int rotations = simWorld.createBuildPoints( getType() );
		m_scene.removeBuildPoints();
		applyFootprint( true );

		// More than one build position means there is somewhere else to go.
		return ( rotations > 1 );
	}

	/**
	 * Calculates whether the object can be rotated
	 * @return true if can be rotated false otherwise
	 */
	public boolean buildCanRotate()
	{
		// getNextValidRotation falls back to the current facing, so a match means no other facing
		// fits.
		int nextRotation = getNextValidRotation();
		return nextRotation != getFacingDir();
	}

	private int getNextValidRotation()
	{
		final SimWorld simWorld = getSimWorld();

		// Hovering objects never painted the grid, so there is nothing to lift.
		final boolean hovering = getFlag( 524288 );
		if ( hovering == false )
		{
			applyFootprint( false );
		}
		final int startRotation = getFacingDir();
		int newRotation = startRotation;

		int worldCoordX = simWorld.coordWorldToWorldTileX( getPosX() );
		int worldCoordZ = simWorld.coordWorldToWorldTileZ( getPosZ() );

		// A bit mask of the facings allowed at this tile, tested through SimWorld.ROTATION_FLAGS.
		int rotations = simWorld.getObjectValidRotations( getType(), worldCoordX, worldCoordZ );

		int curRotation;

		AppEngine.ASSERT( rotations != 0, "object in invalid position" );

		// Tries the next facings in order; the fourth step returns to the start. From facing 3
		// with only facing 1 allowed, 0 fails and 1 is chosen.
		for ( int counter = 1; counter <= 4; counter++ )
		{
			curRotation = ( startRotation + counter ) % 4;
			if ( ( rotations & SimWorld.ROTATION_FLAGS[ curRotation ] ) != 0 )
			{
				newRotation = curRotation;
				break;
			}
		}

		// restore & return
		if ( hovering == false )
		{
			// The footprint is restored before returning.
			applyFootprint( true );
		}

		return newRotation;
	}

	/**
	 * Rotates the object
	 */
	public void buildRotate()
	{
		// The footprint is lifted while moving so the old area is cleared and the new rotated area
		// is painted, and a computer's chair is moved too.
		int newRotation = getNextValidRotation();
		applyFootprint( false );
		reposition( getPosX(), getPosZ(), newRotation );
		applyFootprint( true );
	}

}
