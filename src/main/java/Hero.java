/*
 * Runs the player character as a per-frame state machine. update() ticks the damage cooldown and
 * optional debug keys, kills the hero when it leaves the camera area, and reads combo input. It
 * then runs the handler for the current state, applies the chosen action, moves with tile
 * collision, steps physics and aims the camera. Positions are fixed point with 8 fractional bits,
 * so x >> 8 is a pixel. Rope, swing, combo and hit-effect state live in static fields shared
 * across frames. reset() must run first because it sets position, health, the initial state and
 * the shadow.
 */
import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor
{
	/**
	 * Zero means no request. update() clears it after the state handlers run, so a request is only
	 * seen during one frame.
	 */
	public static byte requestedState; // buffered state request
	
	/**
	 * Both are nulled at the end of every update(), so they must be filled again before the next
	 * update() for tryAttackTarget and attachToTarget to see them.
	 */
	public Actor leftTarget, rightTarget; // adjacent targets
	
	/**
	 * isHoldingInRange drops heldEntity as soon as the two collision boxes stop overlapping.
	 */
	public static Actor heldEntity, targetEntity; // held/target refs
	
	/**
	 * Combo input window in frames: set to 10 by queueInput and advanceComboStep, counted down by
	 * advanceCombo, and set to -1 once a follow-up press is matched.
	 */
	public int moveTicks;
	
	/**
	 * Set to 8 frames on each damaging hit. While it is above zero, damage from other actors is
	 * refused, but self-inflicted damage still applies.
	 */
	public static int hitCooldown;	// damage cooldown
	
	/**
	 * One-frame camera overrides and edge-death switches. updateCamera consumes them and resets
	 * the field to zero, and update() tests the top bits before that happens.
	 */
	public int pendingFlags;
	/**
	 * Low byte is the vertical camera byte and the second byte the horizontal one; 8 in either
	 * byte means no offset. For 0x060C, vy = y - (12 - 8) * 20 = y - 80 px and the horizontal
	 * factor = (6 - 8) * 15 = -30 px.
	 */
	public int defaultFlags;
	
	public static boolean swingCentred; // set once the swing arc has been re-centred
	
	/**
	 * 1 on entering the swing, counted to 3 over the next frames, 4 once the arc is set up, and 5
	 * after release.
	 */
	public static byte swingPhase; // rope swing phase
	/**
	 * Copied from the target on entering state 18, and refreshed from it again by render while
	 * swinging.
	 */
	public static int anchorX, anchorY; // swing anchor (target position)
	
	/**
	 * Fixed-point base point and spans of the arc; the hero sits at base + span * table / 32.
	 */
	public static int swingBaseX, swingBaseY, swingSpanX, swingSpanY; // swing arc state
	
	/**
	 * These advance together each frame and wrap, indexing swingOffsetsX and swingOffsetsY.
	 */
	public static int swingIndexX, swingIndexY; // swing table indices

	/**
	 * Pixel corner of the grapple target's box 2, written by updateGrapple. render draws the line
	 * and zeroes both, so zero means nothing to draw.
	 */
	public static int ropeX, ropeY; // rope end point
	
	public static Actor hitEffect = null; // active hit effect

	/**
	 * Row i is tested only when bit i of queuedInputs is set, using column comboStep as the key
	 * mask needed for the next hit.
	 */
	public static final int[][] inputMasks = new int[][]
	{
		{16384, 16384, 16384, 16384},
		{16384, 16384, 16384, 16384},
		{16384, 2, 1}
	};

	public static final int inputCount = inputMasks.length;
	/**
	 * Bitmask of armed rows of inputMasks; -1 arms every row.
	 */
	public static int queuedInputs;
	/**
	 * Starts at 1 because setState(2) already plays column 0 of the combo: action 17 with row bit
	 * 1 starts row 0, and action 27 with bit 2 starts row 1.
	 */
	public static byte comboStep;
	/**
	 * Row whose follow-up key was pressed in the current window, or -1 if none.
	 */
	public static int comboIndex;

	/**
	 * Action ids of each combo in order; 21 and 31, the last entries, make updateAttack switch to
	 * screen 13.
	 */
	public static final short[][] comboAnimations = new short[][]
	{
		{
			17, 18, 20, 21
		},
		{
			27, 28, 29, 31
		}
	};

	/**
	 * Class ids whose position selects a row of attachOffsets; classes not listed use row 0.
	 */
	public static byte attachableKinds[] = new byte[]
	{
		31, 28, 11, 34
	};

	/**
	 * Reaction action for a hit target, indexed [kind][reaction]. For example class 34 is kind 3,
	 * and reaction 1 gives action 8.
	 */
	public static byte attachOffsets[][] = new byte[][]
	{
		{
			0, 1, 0, 2
		},
		{
			0, 1, 0, 2
		},
		{
			0, 1, 0, 2
		},
		{
			7, 8, 7, 9
		}
	};

	/**
	 * Frame index of the last frame that landed a hit, so a repeated frame does not deal damage or
	 * hit-stop twice.
	 */
	public static int lastAttachSlot = -1;	// last attach frame

	public static byte stunCounter;

	/**
	 * Sixteen steps of a full back-and-forth horizontal swing, scaled so 32 means the whole span;
	 * entries 4 and 12 (value 16) are the middle.
	 */
	public static int swingOffsetsX[] = new int[]
	{
		0, 1, 4, 9, 16, 23, 28, 31, 32, 31, 28, 23, 16, 9, 4, 1
	};

	/**
	 * Eight steps, so the vertical motion runs twice per horizontal cycle. Because both indices
	 * start together, index 4 (value 32, lowest point) lines up with the horizontal middle.
	 */
	public static int swingOffsetsY[] = new int[]
	{
		0, 2, 8, 18, 32, 18, 8, 2
	};

	/**
	 * While set, updateCamera returns at once and pendingFlags are left as they are.
	 */
	public static boolean cameraLocked = false; // camera lock

	public final void reset() // init hero state
	{
		hitCooldown = 0;
		// Spawn data comes from world values 2, 7, 8 and 9; the position values are pixels shifted
		// into fixed point.
		stateFlags = getWorldValue(2);

		x = (getWorldValue(8) << 8);
		y = (getWorldValue(9) << 8);

		animId = (World.classAnimations[classId]);
		actionId = getWorldValue(7);

		super.reset();
		drawPriority = 30;
		snapToGround();

		health = 50;
		setState(0);
		// A new shadow actor is spawned on each reset; setState later sets its health to 1 on
		// every state change.
		Actor.shadow = Actor.spawn(32, 0, x, y, false);
	}

	public final void setState(int s)
	{
		// default camera data by state
		if (s != 24)
			defaultFlags = 0x060C;
		else
			defaultFlags = 0x0808;
		// Shadow health goes back to 1 on every state change.
		if (shadow != null)
			shadow.health = 1;
		clearFlags(0x80000040);
		super.setState(s);
		switch (s)
		{
			case 0:
			pendingAction = 0;
			setAction(pendingAction);
			return;

			case 1:
			pendingAction = 1;
			setAction(pendingAction);
			return;

			// Picks one of the two combo openers with equal odds (randomRange(0,100) < 50), arming
			// the matching combo row. Action 32, set by updateIdle before entering this state, is
			// kept as it is.
			case 2:
			if (actionId != 32)
			{
				int r = World.randomRange(0, 100); 
				if (r < 50)
				{
					pendingAction = 17;
					setAction(pendingAction);
					queueInput(1);
					return;
				}
				pendingAction = 27;
				setAction(pendingAction);
				queueInput(2);
				return;
			}
			break;

			case 4:
			pendingAction = 2;
			setAction(pendingAction);
			// Starts the jump 4 pixels higher (0x0400 in fixed point).
			y -= 0x0400;
			return;

			case 5:
			pendingAction = 7;
			setAction(pendingAction);
			return;

			case 6:
			airborne = true;
			pendingAction = 11;
			setAction(pendingAction);
			return;

			case 12:
			return;

			// Ledge hang: gripX and gripY, set by snapToTile, are the tile corner. The hero is
			// placed so its raw box top and the edge on the wall side touch that corner; the
			// facing flag picks the left or the right edge.
			case 16:
			pendingAction = 8;
			setAction(pendingAction);
			stopMovement();
			copyBoundsRaw(1, boxB);
			y = gripY - (boxB[1] << 8);
			if (hasFlag(0x80000001))
			{
				x = gripX - (boxB[0] << 8);
				return;
			}
			x = gripX - (boxB[2] << 8);
			return;

			case 17:
			return;

			// targetEntity must be non-null here; every caller of setState(18) checks it first.
			case 18:
			anchorX = targetEntity.x;
			anchorY = targetEntity.y;
			targetEntity.setAction(1);
			swingPhase = 1;
			pendingAction = 22;
			setAction(pendingAction);
			return;

			// Stands the hero on heldEntity: the hero's y is set from the held actor's y plus its
			// top bound plus 2 pixels, and vertical speed is zeroed.
			case 19:
			clearFlags(0x44000000);
			if (heldEntity != null)
			{
				y = heldEntity.y + ((heldEntity.bounds[1] + 2) << 8);
				accY = 0;
				velY = 0;
				setActionOffset(0, (short) 2, (short) -1);
			}
			if (heldEntity != null && heldEntity.classId == 10)
				return;
			setActionOffset(0, (short) 2, (short) -1);
			return;

			// Flight uses camera bytes 0x08/0x08, which give no vertical or horizontal offset.
			case 24:
			pendingAction = 54;
			setAction(pendingAction);
			break;

			default:
			break;
		}
	}

	public final void update()
	{
		// cooldown decrement
		if (hitCooldown > 0)
			hitCooldown--;

		// Debug keys: 32 requests a save, 16 toggles free-move state 15, and in state 15 the arrow
		// keys move 16 pixels per frame with no collision.
		if (DebugConfig.enabled)
		{
			if (KeyInput.isPressed(32))
			{
				GameCanvas.pendingSave = true;
			}
			if (KeyInput.isPressed(16))
			{
				health = 50;
				setState((state == 15) ? 6 : 15);
				clearFlags(0x44000000);
			}
			if (state == 15)
			{
				if (KeyInput.isHeld(8))
					x += (16 << 8);
				else if (KeyInput.isHeld(4))
					x -= (16 << 8);
				else if (KeyInput.isHeld(1))
					y -= (16 << 8);
				else
				if (KeyInput.isHeld(2))
					y += (16 << 8);
				updateCamera();
				return;
			}
		}

		// While a group is active, the hero does not update when the leader's world value 16398 is
		// 0 or 3.
		if (World.currentGroup >= 0)
		{
			if (World.leader.getWorldValue(16398) == 0 || World.leader.getWorldValue(16398) == 3)
			{
				return;
			}
		}

		// death check (below screen)
		if ((World.currentGroup >= 0) || ((pendingFlags & 0x80000000) != 0))
		{
			// Kills the hero with damage equal to its health once it falls more than 320 pixels
			// plus three tile heights below the camera top; self-damage passes the cooldown.
			if (((y >> 8) > (World.cameraY + (320 + TileMap.tileHeight * 3))) && (health > 0))
				takeDamage(this, health);
		}
		// death check (left edge)
		if ((World.currentGroup >= 0) || (((pendingFlags & 0x60000000) != 0)))
		{
			if ((x >> 8) < (World.cameraX - (TileMap.tileHeight * 3)) && (health > 0))
				takeDamage(this, health);
		}

		// Handlers write the wanted action into pendingAction, and it is applied below only if it
		// differs from the current action.
		pendingAction = actionId;

		// Runs before the state handler, so a follow-up press from this frame is visible to
		// advanceComboStep inside updateAttack.
		advanceCombo();
		updateState();

		if (pendingAction != actionId)
			setAction(pendingAction);

		if (velX != 0 || velY != 0)
			moveAndCollide();

		advancePhysics();

		requestedState = 0;

		updateCamera();

		leftTarget = null;
		rightTarget = null;
	}

	public final boolean isHoldingInRange()
	{
		// Has a side effect: when box 1 of the hero and box 1 of the held actor no longer overlap,
		// heldEntity is released.
		if (heldEntity != null)
		{
			copyBounds(1, boxA);
			heldEntity.copyBounds(1, boxB);
			if (World.rectsOverlap(boxA, boxB) == false)
			{
				heldEntity = null;
				return false;
			}
			return true;
		}
		return false;
	}

	public final int measureGap(Actor other)
	{
		short ab, ob;
		// Bound 8 or 9 is used on each side depending on which actor is ahead of the other.
		ab = (isAhead(other) ? (short) 8 : (short) 9);
		ob = (other.isAhead(this) ? (short) 8 : (short) 9);
		return (measureGapWith(ab, other, ob));
	}

	public final int measureGapWith(short ab, Actor other, short ob)
	{
		// Returns the fixed-point x at which this actor's bound ab lines up with the other's bound
		// ob: result + (getBound(ab) << 8) equals other.x + (other.getBound(ob) << 8).
		return ((other.x) + ((other.getBound(ob) - getBound(ab)) << 8));
	}

	// //////////////////////////////////////////////////////////////////////////
	//		state: update
	// //////////////////////////////////////////////////////////////////////////

	public final void updateState()
	{
		// The 0x44000000 flags are cleared every idle frame, so they only last through the states
		// that set them.
		if (state == 0)
			clearFlags(0x44000000);

		stateFrames++;
		ticks++;

		switch (state)
		{
			case 0: updateIdle(); break;
			case 1: updateRun(); break;
			case 2: updateAttack(); break;
			case 4: updateJump(); break;
			// Flag 0x48000000 is treated throughout as the cue that the current action has
			// finished.
			case 5: if (hasFlag(0x48000000)) { setState(0); } break;
			// Falling is left when moveAndCollide lands the hero, not from here.
			case 6: return;
			case 7: updateSlide(); break;
			case 8: updateHurt(); break;
			case 12: updateLaunched(); break;
			case 16: updateLedgeClimb(); break;
			case 17: updateGrapple(); break;
			case 18: updateRopeSwing(); break;
			case 19: updateOnObject(); break;
			case 20: updatePush(); break;
			case 21: updateClimbOnto(); break;
			case 23: updateStun(); break;
			case 24: updateFlight(); break;
			default: break;
		}
	}

	public final void updateIdle()
	{
		// Checks in order: forward starts running, backward turns, the up or forward jump key
		// jumps, and button 16384 attacks or carries out a requested state.
		if (KeyInput.isPressed(pickMaskByFacing(true)) || KeyInput.isHeld(pickMaskByFacing(true)))
		{
			setState(1);
		}
		else if (KeyInput.isPressed(pickMaskByFacing(false)) || KeyInput.isHeld(pickMaskByFacing(false)))
			mirror();
		else
		if (KeyInput.isPressed((1 | pickJumpMask(true))))
			setState(4);
		else if (KeyInput.isPressed(16384))
		{

			if (requestedState != 0)
			{
				switch (requestedState)
				{
					// Chosen by the target's class and action: class 8 with action 3 or less
					// swings, class 8 action 4 or class 24 action 3 grapples, and class 24 action
					// 0 starts attack action 32. Any other target leaves the hero idle, and no
					// target gives a plain attack.
					case 18: // targeted interact
					targetEntity = findActor(stateParams[0]);
					if (targetEntity == null)
					{
						setState(2);
						return;
					}
					if (targetEntity.classId == 8 && targetEntity.actionId <= 3)
					{
						setState(18);
						return;
					}
					else if (targetEntity.classId == 8 && targetEntity.actionId == 4)
					{
						setState(17);
						return;
					}
					else if (targetEntity.classId == 24 && targetEntity.actionId == 3)
					{
						setState(17);
						return;
					}
					else if (targetEntity.classId == 24 && targetEntity.actionId == 0)
					{
						pendingAction = 32;
						setAction(pendingAction);
						setState(2);
						return;
					}
					break;

					default:
					setState(requestedState);
					break;
				}
			}
			else
				setState(2);
		}
	}

	public final void updateRun()
	{
		if (KeyInput.isPressed(pickJumpMask(true)))
			setState(4);
		else
		{
			// Running continues only while the forward key is held.
			if (!KeyInput.isHeld(pickMaskByFacing(true)))
				setState(0);
			else
			{
				return;
			}
		}
	}

	public final void updatePush()
	{
		// Mask 12 covers both horizontal keys. Releasing them, or holding backward, restores the
		// pushed actor's action from its stateParams[0] and stops it.
		if (!KeyInput.isHeld(12) ||
			KeyInput.isHeld(pickMaskByFacing(false)))
		{
			if (heldEntity != null)
			{
				heldEntity.setAction(heldEntity.stateParams[0]);
				heldEntity.accX = 0;
				heldEntity.velX = 0;
			}
			setState(0);
		}
	}

	public final void updateClimbOnto()
	{
		switch (actionId)
		{
			case 8:
			if (hasFlag(0x48000000))
			{
				pendingAction = 9;
				setAction(pendingAction);
			}
			break;

			// Sets the flags and moves to action 10 on the very next frame, without waiting for
			// the action to finish.
			case 9:
			setFlags(0x44000000);
			pendingAction = 10;
			setAction(pendingAction);
			break;

			case 10:
			{
				int slideY;
				// Scans the tiles along the hero's box-top row, one tile width at a time. Any
				// solid tile drops the hero beside heldEntity, 4 pixels past its far edge on the
				// side the hero faces away from, and the hero falls.
				slideY = (y + (bounds[1] << 8));
				int endX = x + (bounds[2] << 8);
				int tile;

				for (int i = (x + (bounds[0] << 8)); i < endX; i += (TileMap.tileWidth << 8))
				{
					tile = TileMap.tileAtPixel(i, slideY);
					if (isSolid(tile))
					{
						if (getDirection() == -1)
							x = heldEntity.x + ((heldEntity.bounds[2] - bounds[0] + 4) << 8);
						else
							x = heldEntity.x + ((heldEntity.bounds[0] - bounds[2] - 4) << 8);
						y = heldEntity.y;
						heldEntity = null;
						setState(6);
						snapToGround();
						accX = 0;
						velX = 0;
						break;
					}
				}

				// When the climb action ends, the hero is placed on the object in state 19.
				if (hasFlag(0x48000000))
				{
					setActionOffset(0, (short) 2, (short) -1);
					setState(19);
				}
			}
			break;

			default:
			break;
		}
	}

	public final void updateOnObject()
	{
		// With nothing to stand on, the hero falls, except during hurt action 12, death action 15
		// or flight.
		if ((heldEntity == null) && (actionId != 12) && (actionId != 15) && (state != 24))
		{
			setState(6);
			return;
		}
		if (actionId == 17 && !hasFlag(0x48000000))
		{
			// While attack action 17 plays on the object, box 2 hits a target for 5 damage each
			// frame.
			tryAttackTarget(5);
			return;
		}
		if (KeyInput.isHeld(12))
		{
			if (KeyInput.isPressed(pickMaskByFacing(true))
				|| KeyInput.isHeld(pickMaskByFacing(true)))
			{
				pendingAction = 1;
				if (pendingAction != actionId)
					setAction(pendingAction);
			}
			else if (KeyInput.isPressed(pickMaskByFacing(false))
				|| KeyInput.isHeld(pickMaskByFacing(false)))
				mirror();
			else if (heldEntity != null)
				velX += heldEntity.velX;
		}
		else
		{
			// Mask 97 is the up key plus both jump masks; jumping also lets go of the object.
			if (KeyInput.isPressed(97))
			{
				setState(4);
				heldEntity = null; // clear held
			}
			else if (KeyInput.isPressed(16384))
			{

				if (requestedState != 0)
				{
					switch (requestedState)
					{
						case 18: // targeted interact
						targetEntity = findActor(stateParams[0]);
						if (targetEntity == null)
						{
							setState(2);
							return;
						}
						if (targetEntity.classId == 8 && targetEntity.actionId <= 3)
						{
							setState(18);
							return;
						}
						else if (targetEntity.classId == 8 && targetEntity.actionId == 4)
						{
							setState(17);
							return;
						}
						else if (targetEntity.classId == 24 && targetEntity.actionId == 3)
						{
							setState(17);
							return;
						}
						break;

						default:
						setState(requestedState);
						break;
					}
				}
				else
				{
					// Attacks on the object keep pace with it by copying its horizontal speed.
					pendingAction = 17;
					setAction(pendingAction);
					if (heldEntity != null)
						velX = heldEntity.velX;
				}
			}
			else if (actionId == 12)
			{
				if (hasFlag(0x48000000))
				{
					pendingAction = 0;
					setAction(pendingAction);
					if (heldEntity != null)
						velX = heldEntity.velX;
				}
			}
			else
			{
				pendingAction = 0;
				setAction(pendingAction);
				// Idle on the object moves with it by taking its speed.
				velX = heldEntity.velX;
			}
		}
	}

	public final void updateSlide()
	{ // sliding..
		if (KeyInput.isPressed(1 | pickJumpMask(true)))
			setState(4);
		else if (!KeyInput.isHeld(pickMaskByFacing(true)))
		{
			setState(0);
		}
		else
		{
			// Caps horizontal speed at 0x0A00 (10 px per frame) in the facing direction.
			if (Math.abs(velX) >= 0x00000A00)
				velX = (getDirection() == -1) ? -0x00000A00 : 0x00000A00;
		}
	}

	public final void updateFlight()
	{
		switch (actionId)
		{
			case 52:
			if (KeyInput.isHeld(4))
			{
				if (KeyInput.isHeld(pickMaskByFacing(false)))
				{
					mirror(); // turn
					clearFlags(0x42000000); // on turn
				}
				// Accelerates 0x80 per frame while a horizontal key is held. Without input, drag
				// of -velX / 16 applies above 1 px per frame; for velX = 0x400 that gives accX =
				// -0x40.
				accX = -0x00000080;
			}
			else if (KeyInput.isHeld(8))
			{
				if (KeyInput.isHeld(pickMaskByFacing(false)))
				{
					mirror(); // turn
					clearFlags(0x42000000); // on turn
				}
				accX = 0x00000080;
			}
			else
			{
				if ((velX < -0x100) || (velX > 0x100))
					accX = (-velX) >> 4;
			}
			// Speed is clamped to 8 pixels per frame on each axis.
			if (velX > 0x00000800)
				velX = 0x00000800;
			if (velX < -0x00000800)
				velX = -0x00000800;

			if (KeyInput.isHeld(1))
			{
				accY = -0x00000080;
			}
			else if (KeyInput.isHeld(2))
			{
				accY = 0x00000080;
			}
			else
			{
				// With no vertical input, fast motion is damped; otherwise the hero sinks slowly
				// at +0x80 per frame.
				if ((velY < -0x200) || (velY > 0x200))
					accY = (-velY) >> 4;
				else
					accY = 0x00000080;
			}
			if (velY > 0x00000800)
				velY = 0x00000800;
			if (velY < -0x00000800)
			{
				velY = -0x00000800;
				return;
			}
			break;

			case 53:
			if (hasFlag(0x48000000))
			{
				pendingAction = 52;
				setAction(pendingAction);
				return;
			}
			break;

			// Action 54 is the flight entry; when it ends, the linked actor is removed and free
			// flight (52) begins.
			case 54:
			if (hasFlag(0x48000000))
			{
				if (linkedActor != null)
				{
					linkedActor.kill(false);
					linkedActor = null;
				}
				pendingAction = 52;
				setAction(pendingAction);
				return;
			}
			break;

			// Action 55 is set by moveAndCollide when flight reaches tile type 2; when it ends,
			// the hero is idle.
			case 55:
			if (hasFlag(0x48000000))
			{
				setState(0);
			}
			break;

			default:
			break;
		}
	}

	public final void spawnHitEffect()
	{
		// Only one effect exists at a time. Action 21 puts it at x, halfway up the top bound
		// (bounds[1] << 7 is half of it in fixed point).
		if (actionId == 21)
		{
			if (hitEffect == null)
			{
				hitEffect = Actor.spawn(12, 1, x, (y + (bounds[1] << 7)), false);
				hitEffect.setDrawPriority(99);
				return;
			}
		}
		else if (actionId == 17 && hitEffect == null)
		{
			copyBounds(2, boxA);
			// The shift comes after the addition, so (left + right) << 7 is the box midpoint in
			// fixed point; a box from 10 to 30 gives 40 << 7 = 20 px.
			hitEffect = Actor.spawn(12, 2, boxA[0] + boxA[2] << 7, boxA[1] + boxA[3] << 7, false);
			hitEffect.setDrawPriority(99);
		}
	}

	public final void queueInput(int buttons)
	{
		// Replaces any earlier queue, opens a 10-frame window, clears the pending follow-up and
		// restarts at step 1.
		queuedInputs = 0;
		moveTicks = 10;
		comboIndex = -1;
		if (buttons == -1)
			queuedInputs = -1;
		else
			queuedInputs |= buttons;
		comboStep = 1;
	}

	public final void advanceCombo()
	{
		// Zero means the window ran out and -1 means a press was already matched; both stop the
		// checks until advanceComboStep reopens the window.
		if (moveTicks <= 0)
			return;

		moveTicks--;
		int i, j;
		for (i = 0; i < inputCount; i++)
		{
			// The first armed row whose key for this step is pressed wins. Other armed rows whose
			// key is not pressed too are disarmed, so only the chosen combo can continue.
			if ((queuedInputs & (1 << i)) != 0 &&
				KeyInput.isPressed(inputMasks[i][comboStep]))
			{
				comboIndex = i;
				// cancel other, overlapping inputs (if not pressed)
				for (j = 0; j < inputCount; j++)
				{
					if (i == j)
						continue;
					if ((queuedInputs & (1 << j)) == 0)
						continue;

					if (!KeyInput.isPressed(inputMasks[j][comboStep]))
					{
						queuedInputs &= ~(1 << j);
					}
				}
				moveTicks = -1; // mark action successfully done
				return;
			}
		}
	}

	public final boolean advanceComboStep()
	{
		if (comboIndex < 0)
			return false;

		// Chains only after attachToTarget has set 0x40020000, meaning the current action landed a
		// hit.
		if (hasFlag(0x40020000))
		{
			pendingAction = comboAnimations[comboIndex][comboStep];
			setAction(pendingAction);

			moveTicks = 10;
			// Example for row 0: after opener 17, presses play 18, 20 and 21. Step 4 reaches the
			// row length, so the row bit is cleared and no further follow-up can match.
			comboStep++;
			if (comboStep >= comboAnimations[comboIndex].length)
			{ // end of combo
				queuedInputs &= ~(1 << comboIndex);
			}
			comboIndex = -1;
			return true;
		}
		else
			return false;
	}

	public final void updateAttack()
	{ // attack

		if (hasFlag(0x48000000))
		{
			// With no follow-up, the hero falls if the tile at its position is not solid (except
			// on an object), else goes idle. The hit flag is then cleared so the next step needs a
			// new hit.
			if (!advanceComboStep())
			{
				// no combo follow-up: fall or return to idle
				int tile = TileMap.tileAtPixel(x, y);
				if (!isSolid(tile) && state != 19)
					setState(6);
				else
					setState(0);
			}
			clearFlags(0x40020000);

			if (actionId == 21 || actionId == 31)
				GameCanvas.setScreen(13);
		}

		// apply hits to targets
		attachToTarget();
	}

	public final void updateStun()
	{
		kill(false);
		stunCounter--;
	}

	public final void updateGrapple()
	{
		// update rope target, if present
		Actor e;
		// Valid targets are class 6 or 23 in action 12, class 24 in action 3, and class 8 in
		// action 4; others leave only the exit check below.
		e = getActorByIndex(stateParams[0]);
		if (e != null && (e.classId == 6 && e.actionId == 12
			|| e.classId == 23 && e.actionId == 12
			|| e.classId == 24 && e.actionId == 3
			|| e.classId == 8 && e.actionId == 4))
		{
			if (isAhead(e))
			{
				pendingAction = 26;
				if (pendingAction != actionId)
					setAction(pendingAction);
				// The rope end is stored only while the target is ahead of the hero, so render
				// draws the line only on those frames.
				e.copyBounds(2, boxA);
				ropeX = boxA[0];
				ropeY = boxA[1];
				if (hasFlag(0x48000000))
				{
					if ((e.classId != 6) && (e.classId != 22) && (e.classId != 23))
					{
						if (e.classId == 8)
						{
							// linkedActor is removed when the pull lands; each class gets its own
							// reaction on the target.
							linkedActor.kill(false);
							linkedActor = null;
							e.setAction(5);
							e.setFlags(0x44000000);
						}
						else if (e.classId == 24)
						{
							linkedActor.kill(false);
							linkedActor = null;
							e.setState(2);
							e.setAction(5);
						}
					}
					else
					{
						linkedActor.kill(false);
						linkedActor = null;
						e.setAction(13);
						e.setFlags(0x44000000);
					}
				}
			}
		}
		if (hasFlag(0x48000000))
		{
			// After a class 24 grapple, the hero returns to the state it had before; other
			// grapples end in idle.
			if (e != null && e.classId == 24)
				setState(prevState);
			else
				setState(0);
		}
	}

	public final void updateRopeSwing()
	{
		if (actionId == 22)
		{
			// Action 22 is the throw; when it ends, the swing action 25 starts.
			if (hasFlag(0x48000000))
			{
				pendingAction = 25;
				setAction(pendingAction);
				return;
			}
		}
		else
		{
			if (swingPhase < 3)
			{
				swingPhase++;
				if (swingPhase == 3)
				{
					// pull the hero towards the anchor and set up the swing arc
					int ax, ay;
					int bx, by;
					bx = this.x;
					by = this.y - (25 << 8);
					ax = anchorX;
					ay = anchorY;

					// Assuming the distance is in the same fixed-point units, weight = 256 * 60 /
					// d for a d-pixel gap. Blending with weight/256 of the hero and the rest of
					// the anchor moves the hand point 60 px from the anchor; d = 120 gives weight
					// 128, halfway.
					int weight = (60 << 16) / World.approxDistance(ax - bx, ay - by);
					bx = (bx * weight) + (ax * (0x100 - weight));
					bx >>= 8;
					by = (by * weight) + (ay * (0x100 - weight));
					by >>= 8;
					int handY;
					handY = by;
					by += (25 << 8);

					this.x = bx;
					this.y = by;
					swingBaseX = this.x;
					swingBaseY = this.y;
					// The span is twice the horizontal gap so the arc reaches the mirror point
					// past the anchor. With the anchor on the left, the base moves left by the
					// span and the index starts at 8 (offset 32), so the hero starts where it
					// stands; a 40 px gap gives an 80 px span.
					swingSpanX = (ax - this.x << 1);
					if (swingSpanX < 0)
					{
						swingSpanX = -swingSpanX;
						swingBaseX -= swingSpanX;
						swingIndexX = 8;
					}
					else
						swingIndexX = 0;
					swingSpanY = (ay + (60 << 8) - handY >> 1);
					swingIndexY = 0;
					swingPhase = 4;
					swingCentred = false;
				}
			}
			else if (swingPhase != 5)
			{
				// Mask 16387 is button 16384 plus up and down. Outside bottom action 24, the jump
				// key for the side the hero is on also lets go.
				if (KeyInput.isPressed(16387)
					|| (actionId != 24
						&& ((KeyInput.isPressed(32) && x < targetEntity.x)
							|| (KeyInput.isPressed(64) && x > targetEntity.x))))
				{
					targetId = -1;
					if (actionId == 24)
					{
						setState(6);
					} else
					{
						// Chains to the target's next target from its stateParams[0]. During 25
						// the swing restarts on it; otherwise the hero jumps off, and action 23
						// first sets the facing.
						setTargetFrom(targetEntity);
						if (targetEntity != null && actionId == 25)
						{
							setAction(23);
							setState(18);
							return;
						}
						if (actionId == 23)
						{
							if (getDirection() == -1)
								clearFlags(0x80000001);
							else
								setFlags(0x80000001);
						}
						setState(4);
						pendingAction = 3;
						setAction(pendingAction);
						swingPhase = 5;
					}
				}
				else
				{

					if (!swingCentred)
					{
						// The first time the hero passes the middle (index 4), the arc changes to
						// a fixed 120 px wide and 5 px deep.
						if (swingIndexX == 4)
						{
							swingCentred = true;
							swingBaseX = anchorX;
							swingBaseX -= (60 << 8);
							swingBaseY = anchorY;
							swingBaseY += (50 << 8);
							swingBaseY += (25 << 8);
							swingSpanX = (120 << 8);
							swingSpanY = (5 << 8);
						}
					}
					if (swingSpanX != 0 || swingSpanY != 0)
					{
						// The base is recomputed from the anchor each frame, so the arc follows a
						// moving target. With a 120 px span, base x is anchor - 60 px, and index 8
						// puts the hero at anchor + 60 px. The lowest point is 85 px below the
						// anchor.
						swingBaseX = anchorX - (swingSpanX >> 1);
						swingBaseY = (((anchorY + (60 << 8)) + (25 << 8)) - swingSpanY);
						this.x = swingBaseX + (swingSpanX * swingOffsetsX[swingIndexX] >> 5);
						this.y = swingBaseY + (swingSpanY * swingOffsetsY[swingIndexY] >> 5);
						swingIndexX++;
						if (swingIndexX >= swingOffsetsX.length)
							swingIndexX = 0;
						swingIndexY++;
						if (swingIndexY >= swingOffsetsY.length)
							swingIndexY = 0;
					}
					int nx = (x - anchorX) >> 8;

					// Within 30 px of the anchor the bottom action 24 plays. Otherwise the side of
					// the anchor, compared with the facing, picks 23 or 25; only 25 attaches
					// effect 9.
					if (Math.abs(nx) < 30)
					{
						pendingAction = 24;
						setAction(pendingAction);
						targetId = -1;
					}
					else
					{
						if (nx > 0)
						{
							if (hasFlag(0x80000001))
							{
								pendingAction = 23;
								setAction(pendingAction);
								targetId = -1;
							}
							else
							{
								pendingAction = 25;
								setAction(pendingAction);
								attachEffect(0x09);
							}
						}
						else
						{
							if (hasFlag(0x80000001))
							{
								pendingAction = 25;
								setAction(pendingAction);
								attachEffect(0x09);
							}
							else
							{
								pendingAction = 23;
								setAction(pendingAction);
								targetId = -1;
							}
						}
					}
				}
			}
			// Any target touched during the swing takes 1000 damage.
			tryAttackTarget(1000);
		}
	}

	private void setTargetFrom(Actor e)
	{
		short id;
		id = e.stateParams[0];
		// A next-target id of -1 ends the chain.
		if (id == -1)
			targetEntity = null;
		else
			targetEntity = findActor(id);
	}

	public final void updateLaunched()
	{
		switch (actionId)
		{
			// Cases 33 and 34 only set pendingAction, which update() applies after the handler.
			case 33: // action-end
			if (hasFlag(0x48000000))
			{
				pendingAction = 34;
				return;
			}
			break;
			case 34: // action-end
			if (hasFlag(0x48000000))
			{
				pendingAction = 4;
				airborne = true;
				return;
			}
			break;

			case 35:
			case 38:
			case 45:
			// The button with a pending swing request grabs the indexed target. Otherwise the
			// action turns to 38 once the hero falls (velY >= 0), and horizontal keys drift at 3
			// px per frame while stateParams[2] is positive.
			if (KeyInput.isPressed(16384))
			{
				if (requestedState == 18)
				{
					targetEntity = getActorByIndex(stateParams[0]);
					if (targetEntity != null)
					{
						pendingAction = 1;
						setAction(pendingAction);
						setState(18);
						return;
					}
				}
			}
			else
			{
				if (velY >= 0)
				{
					setFlags(0x44000000);
					pendingAction = 38;
				}
				if (KeyInput.isHeld(8))
				{
					if (hasFlag(0x80000001))
					{
						mirror();
					}
					if (stateParams[2] > 0)
					{
						velX = 0x00000300;
						return;
					}
				}
				else if (KeyInput.isHeld(4))
				{
					if (stateParams[2] > 0)
					{
						velX = -0x00000300;
						return;
					}
				}
			}

			break;

			case 36:
			case 37:
			case 39:
			if (velY >= 0)
			{
				pendingAction = 38;
			}
			break;

			case 40:
			if (hasFlag(0x48000000))
			{
				setFlags(0x44000000);
				// The action to play after 40 is read from stateParams[9].
				pendingAction = stateParams[9];
				setAction(pendingAction);
				return;
			}
			break;

			default:
			break;
		}
	}

	public final void updateLedgeClimb()
	{
		switch (actionId)
		{
			case 8:
			if (hasFlag(0x48000000))
			{
				pendingAction = 9;
				setAction(pendingAction);
				stopMovement();
			}
			break;

			case 9:
			if (hasFlag(0x48000000))
			{
				pendingAction = 10;
				setAction(pendingAction);
				stopMovement();
			}
			break;

			case 10:
			// At the end of the climb, the hero stands at gripY with x set half a box from the
			// grip corner and then 12 px further onto the ledge, toward the facing side.
			if (hasFlag(0x48000000))
			{
				copyBoundsRaw(1, boxB);
				if (hasFlag(0x80000001))
					x = gripX + ((boxB[0] / 2 - 1) << 8);
				else
					x = gripX + ((boxB[2] / 2 + 1) << 8);
				y = gripY;
				x += (hasFlag(0x80000001)) ? -12 * (0x100) : 12 * (0x100);
				setState(0);
			}
			break;

			default:
			break;
		}
		// Damage equals the hero's own current health.
		tryAttackTarget(health);
	}

	public final void updateJump() // multiphase anim(s)
	{
		switch (actionId)
		{
			case 2:
			// The take-off action 2 ends in rising action 3; stateFrames restarts for the airborne
			// part.
			if (hasFlag(0x48000000))
			{
				setFlags(0x44000000);
				pendingAction = 3;
				setAction(pendingAction);
				airborne = true;
				stateFrames = 0;
				return;
			}
			break;

			case 3:
			// The apex is reached when vertical speed stops being negative; landing is handled by
			// moveAndCollide.
			if (velY >= 0)
			{
				setFlags(0x44000000);
				pendingAction = 4;
				setAction(pendingAction);
			}
			break;

			default:
			break;
		}
	}

	public final void updateHurt()
	{
		// Switches on pendingAction, the copy of actionId taken by update() before the handlers.
		switch (pendingAction)
		{
			case 12:
			if (hasFlag(0x48000000))
			{
				if (!airborne)
				{
					setState(0);
					return;
				}
				setState(6);
				return;
			}
			break;

			case 15:
			if (hasFlag(0x48000000))
			{
				// The death screen (12) is shown once the death action ends; the hero is not
				// snapped to the ground if it died on an object.
				if (prevState != 19)
					snapToGround();
				setFlags(0x80000020);
				GameCanvas.setScreen(12);
			}
			break;

			default:
			break;
		}
	}

	public final boolean takeDamage(Actor other, int amount)
	{
		// In hard mode damage doubles: a 10-point hit on 50 health leaves 30.
		if (GameCanvas.hardMode)
			amount <<= 1;

		boolean unflinching = false;

		// Self-damage (other == this) passes the cooldown, which is how instant kills using amount
		// = health always work.
		if (hitCooldown > 0 && other != this)
			return false;

		// state 5 takes damage without reacting
		if (state == 5)
			unflinching = true;
		// A zero amount changes neither health nor cooldown, but the reaction below still plays
		// and false is returned.
		if (amount > 0)
		{
			hitCooldown = 8;
			health -= amount;
			if (health < 0)
				health = 0;
		}

		pendingAction = actionId;
		if (health > 0)
		{
			if (unflinching)
			{
				if (amount > 0)
					return true;
				else
					return false;
			}
			if (airborne)
			{
				pendingAction = 12;
				setAction(pendingAction);
			}
			else // stagger
			{
				pendingAction = 12;
				setAction(pendingAction);
			}
		}
		else // death
		{
			pendingAction = 15;
			setFlags(0x44000000);
			setFlags(0x42000000);
		}

		// Death plays action 15 through setActionOffset; other hits play action 12.
		if (health <= 0)
			setActionOffset(pendingAction, (short) -1, (short) 3);
		else
			setAction(pendingAction);

		// Hits taken while standing on an object do not change its state; airborne is kept across
		// setState(8).
		boolean prevFlagVal = airborne;
		if (state != 19 || health <= 0 || airborne)
		{
			setState(8);
		}
		airborne = prevFlagVal;

		if (amount > 0)
			return true;
		else
			return false;
	}

	public final int pickMaskByFacing(boolean dir)
	{
		// With the facing flag clear, forward is key 8 and backward key 4; with it set, they swap.
		if (dir ^ hasFlag(0x80000001))
		{
			return 8;
		}
		else
			return 4;
	}
	public final int pickJumpMask(boolean dir)
	{
		if (dir != hasFlag(0x80000001))
		{
			return 64;
		}
		else
			return 32;
	}

	public final void updateCamera()
	{
		if (cameraLocked)
			return;

		// Pending flags with a zero top byte are used as they are. Otherwise the top byte comes
		// from them, and each of the two low bytes comes from them if nonzero, else from
		// defaultFlags.
		int flags, pendingHigh = (pendingFlags & 0xFF000000);
		if ((pendingFlags != 0) && (pendingHigh == 0))
		{
			flags = pendingFlags;
		}
		else // low bytes come from the pending flags if set, else from the defaults
		{
			flags = pendingHigh | ((pendingFlags & 0xFF) != 0 ? pendingFlags : defaultFlags) & 0xFF;
			flags |= ((pendingFlags & 0xFF00) != 0 ? pendingFlags : defaultFlags) & 0xFF00;
		}

		int vx, vy;
		// vertical camera lock
		int flagsHigh = (flags & 0xFF000000);
		// Bit 0x02000000 keeps the current vertical target; bit 0x80000000 lets it move up but not
		// down.
		if (((flagsHigh & 0x02000000) != 0))
		{
			vy = World.cameraTargetY;
		}
		else
		{
			vy = (y >> 8) - ((flags & 0x00FF) - 8) * 20;

			if (((flags & 0x80000000) != 0))
			{
				int val;
				val = World.cameraTargetY;
				if ((val < vy) /* camera keeps sight on bottom bound */)
				{
					vy = val;
				}
			}
		}

		// horizontal camera offset
		int factor;

		// Bit 0x01000000 keeps the current horizontal offset. Otherwise it is (second byte - 8) *
		// 15 px, flipped with the facing unless pendingFlags gave that byte.
		if ((flags & 0x01000000) != 0)
			factor = (x >> 8) - World.cameraTargetX;
		else
			factor = (((flags & 0x0000FF00) - (8 << 8)) >> 8) * 15;

		// mirror the offset with the facing unless it was set explicitly
		if ((flags & 0x01000000) == 0 && (pendingFlags & 0xFF00) == 0 && hasFlag(0x80000001))
			factor = -factor;

		// Bit 0x40000000 stops the target moving left. With 0x60000000 it also cannot move right,
		// so the camera stays put horizontally.
		if (((flags & 0x40000000) != 0) && World.cameraTargetX > (x >> 8) - factor)
			vx = World.cameraTargetX;
		else if (((flags & 0x60000000) == 0x60000000) && World.cameraTargetX < (x >> 8) - factor)
			vx = World.cameraTargetX;
		else
			vx = (x >> 8) - factor;

		World.setCameraTarget(vx, vy);

		// Overrides last one frame.
		pendingFlags = 0;
	}

	public final boolean tryAttackTarget(int damage)
	{
		// Box 2 is the attack box, tested against each target's box 1. At most one target is hit
		// per call, the left one first.
		copyBounds(2, boxA);
		if (leftTarget != null)
		{
			leftTarget.copyBounds(1, boxB);
			if (World.rectsOverlap(boxA, boxB))
				if (leftTarget.health > 0)
				{
					spawnHitEffect();
					return leftTarget.takeDamage(this, damage);
				}
		}

		if (rightTarget != null)
		{
			rightTarget.copyBounds(1, boxB);
			if (World.rectsOverlap(boxA, boxB))
				if (rightTarget.health > 0)
				{
					spawnHitEffect();
					return rightTarget.takeDamage(this, damage);
				}
		}
		return false;
	}

	
	/** Render. */
	public final void render(Graphics g) {
		if (animId < 0) { return; }
		Sprite2 spr;
		spr = World.sprites[animId];
		// Sprites are drawn in screen pixels and mirrored when the facing flag is set.
		spr.drawFrame(g, actionId, frameIndex, (x >> 8) - World.cameraX, (y >> 8) - World.cameraY,
				hasFlag(0x80000001));
		
		// draw the rope line to the target
		switch (state) 
		{
			case 17: // grapple
			if ((actionId == 22 || actionId == 26)
			&&(ropeX != 0) && (ropeY != 0))
			{
				copyBounds(2, boxA);
				short ax = boxA[0];
				short ay = boxA[1];
				int bx = ropeX;
				int by = ropeY;
				// Red while action 26 pulls, white otherwise; the rope is zeroed after drawing, so
				// it shows only on frames where updateGrapple set it.
				GameCanvas.graphics.setColor(actionId==26?0xFF0000:0xffffff); 
				GameCanvas.graphics.drawLine(ax - World.cameraX,ay - World.cameraY,bx - World.cameraX,by - World.cameraY);
				ropeX = 0;
				ropeY = 0;
			}
			break;
			case 18: // swing
			if (actionId != 22)
			{
				if (targetEntity != null)
				{
					// Refreshes the anchor used by updateRopeSwing on the next frame.
					anchorX = targetEntity.x;
					anchorY = targetEntity.y;
				}
				copyBounds(1, boxA);
				short ax = boxA[0];
				short ay = boxA[1];
				int bx = anchorX >> 8;
				int by = anchorY >> 8;
				targetEntity.copyBounds(1, boxB);
				// During the throw (phase 1) the rope reaches only halfway to the anchor; after
				// that it ends at the bottom of the target's box. Two lines one pixel apart draw a
				// thicker rope.
				if (swingPhase == 1)
				{
					bx = (bx + ax) >> 1;
					by = (by + ay) >> 1;
				}
				else
					by = boxB[3];
				int sx = ax - World.cameraX;
				bx = (bx - World.cameraX);
				
				int sy = ay - World.cameraY;
				by = (by - World.cameraY);
				
				GameCanvas.graphics.setColor(0xffffff);
				GameCanvas.graphics.drawLine(sx,sy,bx,by);
				GameCanvas.graphics.drawLine(sx,sy + 1,bx,by + 1);
			}
			break;
			default: break;
		}
	}

	public final void moveAndCollide()
	{
		if (state != 19)
			landOnTile(false, true);
		copyBoundsRaw(1, boxA);

		int height;
		int boundX;
		// The leading edge is the box side in the direction of motion, or the facing side when
		// there is no horizontal motion.
		if (velX != 0)
			boundX = x + (((velX < 0) ? boxA[0] : boxA[2]) << 8);
		else
			boundX = x + (((hasFlag(0x80000001)) ? boxA[0] : boxA[2]) << 8);

		height = TileMap.tileHeight;
		int boundY;
		boundY = y + (boxA[3] << 8) + (4 << 8);
		int destX = boundX + velX;
		int destY;
		int step;
		// Vertical probes further than one tile are limited to half a tile down or a full tile up.
		step = ((Math.abs(velY >> 8)) > height) ? 1 : 0;
		if (step == 0)
			destY = boundY + velY;
		else if (velY > 0)
		{
			step = (height << 7);
			destY = boundY + step;
		}
		else
		{
			step = -(height << 8);
			destY = boundY + step;
		}
		// hero to pit
		int tile;
		tile = TileMap.tileAtPixel(x, destY);
		// Tile type 4 kills at once unless the hero stands on an object.
		if (tile == 4 && state != 19)
		{
			takeDamage(this, health);
			setState(8);
			return;
		}

		// right/left clip detection
		height = (boxA[3] + 2 - boxA[1]) / TileMap.tileHeight;
		byte[] data;
		data = TileMap.columnTiles(destX, destY, height + 1);
		for (int k = 0; k <= height; k++)
		{
			// Tile 1 blocks, and so does tile 14 outside flight. The bottom row blocks only when
			// the hero is not on solid ground. The hero is placed one pixel clear of the tile:
			// with 16-pixel tiles, moving left into column 5 with a left bound of -8 puts it at
			// 6*16 + 8 + 1 = 105 px.
			if ((data[k] == 1) || ((data[k] == 14) && state != 24))
			{
				if (k != 0 || (!isSolid(TileMap.tileAtPixel(x, destY)) && state != 19))
				{
					tile = destX < 0 ? -1 : ((destX >> 8) / TileMap.tileWidth);
					if (state != 20)
					{
						if (velX < 0)
						{
							x = ((tile + 1) * TileMap.tileWidth) - boxA[0] + 1;
							x <<= 8;
							boundX = x + (boxA[0] << 8);
						}
						else if (velX > 0)
						{
							x = (tile * TileMap.tileWidth) - boxA[2] - 1;
							x <<= 8;
							boundX = x + (boxA[2] << 8);
						}
					}
					velX = 0;
					destX = boundX;
					break;
				}
			}
			else if ((data[k] == 2) && (state == 24))
			{
				snapToGround();
				pendingAction = 55;
				setAction(pendingAction);
				return;
			}
		}

		// This branch handles airborne motion; idle, running, hurt, pushing and early attack
		// actions use the ground branch below.
		if (state != 0 && state != 1 && state != 8 && state != 20
				&& (state != 2 || actionId >= 20))
		{
			if (velY < 0)
			{
				// moving up: check the rows above the head
				copyBoundsRaw(1, boxA);
				int headY, row;

				headY = y;
				headY += (boxA[1] << 8);
				headY += velY;
				int col = (destX >> 8) / TileMap.tileWidth;
				int steps = 1;

				do
				{
					// The ceiling test adds one pixel and then moves up half a tile per step,
					// until the steps cover the upward distance.
					row = ((headY >> 8) + 1);
					row /= TileMap.tileHeight;
					if (TileMap.collisionAt(col, row) == 1)
					{
						// solid ceiling
						velY = 0;
						accY = 0;

						// Blocked above or toward the facing side, the hero is pushed just below
						// the ceiling row; otherwise it tries to grab the tile's edge.
						if (TileMap.collisionAt(col, row - 1) != 0)
						{
							y = ((row + 1) * TileMap.tileHeight) - boxA[1];
							y <<= 8;
							return;
						}
						if (TileMap.collisionAt(col + getDirection(), row) != 0)
						{
							y = ((row + 1) * TileMap.tileHeight) - boxA[1];
							y <<= 8;
							return;
						}
						tryStepUp(col, row);
						return;
					}
					tryStepUp(col + getDirection(), row);
					steps++;
					headY -= (TileMap.tileHeight << 7);
				} while ((steps * TileMap.tileHeight / 2) < Math.abs(velY >> 8));
				return;
			}
			if (velY > 0)
			{
				// moving down: look for ground below
				copyBoundsRaw(1, boxA);
				int probeY;
				short healthLeft;
				if (velX == 0)
					destX = x;
				probeY = y;
				healthLeft = health;
				do
				{
					// Probes downward in half-tile steps until it passes y + velY. It lands only
					// when the tile half a tile ahead is solid too; otherwise horizontal motion
					// stops. A pit on the way deals fatal damage.
					probeY += (TileMap.tileHeight << 7);
					int mask = TileMap.tileAtPixel(destX, probeY);

					if (isSolid(mask))
					{
						int mask2 = TileMap.tileAtPixel(x + (getDirection() == -1 ? -(TileMap.tileWidth << 7) : (TileMap.tileWidth << 7)), probeY);
						if (mask2 != 0 && mask2 != 14)
						{
							if (healthLeft == 0)
							{
								setState(8);
								pendingAction = 15;
								setAction(pendingAction);
								return;
							}
							landOnGround();
							return;
						}
						velX = 0;
					}
					else if (mask == 4)
					{
						takeDamage(null, health);
						healthLeft = 0;
						setState(8);
					}
				} while (probeY < y + velY);

				int column = (destX >> 8) / TileMap.tileWidth;
				int lastRow = ((y >> 8) + boxA[1] + (velY >> 8)) / TileMap.tileHeight;
				// Every row crossed this frame is offered as a ledge to grab, in this column and
				// then the next one toward the facing side.
				for (int row = ((y >> 8) + boxA[1] - ((velY - accY) >> 8) + TileMap.tileHeight / 2) / TileMap.tileHeight; row <= lastRow; row++)
				{
					// attempt to step up, else try the neighbouring column
					if (state != 6 && !tryStepUp(column, row))
						tryStepUp(column + getDirection(), row);
				}
			}
		}
		else
		{
			copyBoundsRaw(1, boxA);
			data = TileMap.columnTiles(x + velX, velY > 0 ? destY : boundY, 1);
			if (data[0] == 1)
			{
				// slopes set the vertical speed, flat ground snaps to the tile
				if ((data[1] == 8) || (data[1] == 9) || data[1] == 10)
					velY = -velX / 3;
				else if ((data[1] == 11) || (data[1] == 12) || data[1] == 13)
					velY = velX / 3;
				else
				{
					y = (y >> 8) + TileMap.tileHeight / 2;
					y = y / TileMap.tileHeight * TileMap.tileHeight;
					y <<= 8;
					velY = 0;
				}
				return;
			}
			if (data[0] != 0 && data[0] != 4)
			{
				if (data[0] == 8 || data[0] == 9 || data[0] == 10)
				{
					velY = -velX / 3;
					return;
				}
				if (data[0] == 11 || data[0] == 12 || data[0] == 13)
				{
					velY = velX / 3;
					return;
				}
			}
			else if (state == 20 && heldEntity != null)
			{
				// A pushed actor over an empty tile is let go.
				if (0 == TileMap.tileAtPixel(heldEntity.x, heldEntity.y))
				{
					heldEntity.setAction(heldEntity.stateParams[0]);
					setState(0);
					return;
				}
				if (0 == TileMap.tileAtPixel(x + (bounds[getDirection() == -1 ? 2 : 0] << 8), y))
				{
					y = heldEntity.y;
					return;
				}
			}
			else if (state != 13)
			{
				if (getDirection() == -1 && state == 8)
					x += velX;
				if (state != 8 && state != 24)
				{
					// Walking off an edge starts a fall; except when coming from attack, an object
					// or climbing, the hero is first moved just past the edge of its tile column.
					setState(6);
					if ((prevState != 2) && (prevState != 19) && (prevState != 21))
					{
						copyBoundsRaw(1, boxA);
						int col;
						col = x;
						col >>= 8;
						col /= TileMap.tileWidth;
						if (getDirection() == 1)
						{
							x = (col + 1) * TileMap.tileWidth - boxA[0] + 1;
							x <<= 8;
						}
						else
						{
							x = (col * TileMap.tileWidth) - boxA[2] - 1;
							x <<= 8;
						}
						return;
					}
				}
			}
		}
	}

	public final boolean tryStepUp(int col, int row)
	{
		// A ledge can be grabbed when the cell below is solid, the cell itself is empty, and the
		// cell behind it below is empty. Never in flight or during action 45.
		if (state != 24 && actionId != 45)
		{
			int below;
			below = TileMap.collisionAt(col, row + 1);

			if ((below == 1))
			{
				if ((TileMap.collisionAt(col, row) == 0))
				{
					if (TileMap.collisionAt(col - getDirection(), row + 1) == 0)
					{
						snapToTile(col, row + 1);
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}

	public final void snapToTile(int col, int row)
	{
		int behindCol;
		if (hasFlag(0x80000001))
			behindCol = col + 1;
		else
			behindCol = col - 1;
		int tile;
		// The grab needs an empty cell behind the ledge two rows lower. The grip is the tile's
		// top-left corner in fixed point, or its top-right corner when the direction is -1.
		tile = TileMap.collisionAt(behindCol, row + 2);
		if (tile == 0 && tile != 4)
		{

			gripY = row * TileMap.tileHeight;
			gripY <<= 8;
			gripX = col * TileMap.tileWidth;
			gripX <<= 8;
			if (getDirection() == -1)
				gripX += TileMap.tileWidth << 8;

			setState(16);
		}
	}

	public final void landOnGround()
	{
		copyBoundsRaw(1, boxB);

		accY = 0;
		velY = 0;
		// Remaining horizontal speed is applied once, and then all motion stops.
		x += velX;
		velX = 0;
		airborne = false;

		snapToGround();
		landOnTile(true, true);

		if (health <= 0)
		{
			setState(8);
		}
		else
		{
			clearFlags(0x44000000);
			if (state != 24)
				setState(0);
			copyBoundsRaw(1, boxA);
			int edgeX;
			// After landing, the leading box edge is aligned with the edge of its tile column,
			// except while pushing or flying.
			edgeX = (getDirection() == -1 ? boxA[0] : boxA[2]);
			edgeX <<= 8;
			edgeX += x;
			int col = edgeX < 0 ? -1 : ((edgeX >> 8) / TileMap.tileWidth);
			if (state != 20 && state != 24)
			{
				if (getDirection() == -1)
				{
					x = (col + 1) * TileMap.tileWidth - boxA[0];
					x <<= 8;
				}
				else
				{
					x = (col * TileMap.tileWidth) - boxA[2];
					x <<= 8;
				}
			}
		}
	}

	private void attachToTarget()
	{
		// Only the target on the side the hero faces can be hit, and only on frames that the
		// sprite marks as hits.
		Actor e = (hasFlag(0x80000001) ? leftTarget : rightTarget);
		if (animId < 0)
			return;
		if (e != null)
		{
			Sprite2 spr;
			spr = World.sprites[animId];

			if (spr.hasHit(actionId, frameIndex))
			{
				int frame = frameIndex;
				int damage = spr.getHitDamage(actionId, frame);
				int push = getDirection() * spr.getHitPush(actionId, frame), hitStop = spr.getHitStop(
						actionId, frame), reaction = spr.getHitReaction(actionId, frame);

				// A repeat of the last hit frame counts as a hit without dealing damage again.
				// Class 34 counts only in its states 4 and 5.
				boolean attach = ((lastAttachSlot == frame) || tryAttackTarget(damage));
				if (attach)
				{
					if (e.classId == 34
							&& (e.state == 4 || e.state == 5))
						setFlags(0x40020000);
					else if (e.classId != 34)
						setFlags(0x40020000);
				}
				if (hasFlag(0x40020000))
				{
					nudge(push, 0);
					int kind;
					// Hit-stop and the target's reaction are applied once per hit frame, but the
					// push applies on every frame.
					if (lastAttachSlot != frame)
						adjustTimer(hitStop);
					if ((e != null) && (e.health > 0))
					{
						// Only classes with bit 1 in classFlags react. For example class 11 is
						// kind 2, so reaction 3 gives action attachOffsets[2][3] = 2.
						if ((0 != (1 & World.classFlags[e.classId])))
						{
							if (lastAttachSlot != frame)
							{
								kind = 0;
								for (int j = 0; j < attachableKinds.length; j++)
								{
									if (e.classId == attachableKinds[j])
									{
										kind = j;
										break;
									}
								}
								e.setAction(attachOffsets[kind][reaction]);
								e.adjustTimer(hitStop);
								e.faceTarget(this);
							}
							e.nudge(push, 0);
						}
					}
					lastAttachSlot = frame;
				}
			}
		}
	}
}
