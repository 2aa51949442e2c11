/**
 * Simulates and draws one on-road object, with behaviour picked by `type`. Type 1 reads the keys
 * and drives the camera. Type 4 races in lanes. Types 2, 3 and 6 drift with the player's speed.
 * Types 5 and 10 are chasers run by a phase machine. Types 9, 11 and 12 are markers, and type 7 is
 * a short effect sprite. Each frame `updateState` moves the object and returns false for some
 * types once it leaves the window around the player. `updateRelativeTo` then projects and draws
 * it, or draws the player's own car when given null, and calls `spawnEffect` for that car. The
 * static fields hold the driven car's steering, drift, energy and speed limits, written by
 * `setType(1)`, `updateState` and `applySteering`. `setAnimation`, `updateSprite` and
 * `tickAnimation` decode frames from the shared `SpriteAnimation` bank.
 */
public final class Racer {
	/**
	 * Scratch reference to the object most recently built by a spawn. Each new spawn overwrites
	 * it, so it is only valid right after assignment.
	 */
	static public Racer spawned;
	/**
	 * Shared object drawn under cars by `updateRelativeTo` and moved to each car's screen position
	 * before drawing, so it is not owned by any one racer.
	 */
	static public Racer shadow;
	/**
	 * Height used for the shadow's screen row while flag 0x20000 is set, so the shadow stays on
	 * the road below the car.
	 */
	public static int roadHeight;
	public int verticalSpeed;
	/**
	 * Frames left in the 5-frame input window counted down in `updateState`.
	 */
	public static int slideTimer;
	/**
	 * Key bits that, pressed while `slideTimer` runs, start the 0x880000 slide. It is either
	 * 0x280c or the exact keys that opened the window.
	 */
	public static int sideMask;
	/**
	 * Sideways step of the driven car, recomputed by each `applySteering` call. Chaser type 10 and
	 * the drawn car offset also follow it.
	 */
	public static int lateralSpeed;
	/**
	 * Accumulated steering input, kept within -240..240 while building and decayed toward 0 when
	 * no direction is held.
	 */
	public static int steerSpeed;
	/**
	 * Braking strength, raised by 4 per braking frame to at most 64 and lowered by 8 otherwise. It
	 * scales how much target speed and side drift are cut.
	 */
	public static int skidLevel;
	/**
	 * Drift strength, from 0 up to the car's byte 47. It feeds the drift steering frame, the drawn
	 * offset and extra sideways movement.
	 */
	public static int driftLevel;
	/**
	 * Current gear's speed step, car record byte 0 shifted left by 5, refreshed each non-braking
	 * frame.
	 */
	public static int acceleration;
	/**
	 * Top-gear speed limit, byte 1 of the last gear record shifted left by 10. It caps the target
	 * speed, 6/5 of it during nitro.
	 */
	public static int maxSpeed;
	/**
	 * Energy of the driven car. An edge hit costs 4, a frame below 32 refills it, and reaching 0
	 * or less enters the 0x4000000 crash state.
	 */
	public static int energy;
	/**
	 * Frames of blinking after a crash recovery, set to 20.
	 */
	public static int respawnTimer;
	/**
	 * Next link of the actor chain that starts at `GameCanvas.actorListHead`. The lap wrap walks
	 * it to shift every actor.
	 */
	public Racer nextSprite;
	public Racer previousSprite;
	public Racer nearerSprite;
	/**
	 * Next object in depth order. The rival look-ahead loop stops at the first entry more than
	 * 512000 ahead, so it expects this chain sorted by `trackPos`.
	 */
	public Racer fartherSprite;
	/**
	 * Sprite source. The animation methods return early when it is null, but the drawing paths use
	 * it directly.
	 */
	public SpriteAnimation bank;
	/**
	 * Sideways position on the road for track objects. Effects and the shadow store screen x here
	 * instead.
	 */
	public int worldX;
	/**
	 * Height, compared with `GameCanvas.cameraHeight` when projecting. Effects store screen y
	 * here.
	 */
	public int worldY;
	/**
	 * Distance along the track in fixed point, shifted right by 8 or 7 when projecting. Effects
	 * are given -1 or 1.
	 */
	public int trackPos;
	/**
	 * Draw scale passed to the bank: 255 for the player view, otherwise 50688 divided by distance.
	 */
	public int scale;
	/**
	 * Curve offset added to a type 2 or 4 object's sideways delta. On the player it shifts every
	 * projected row by `bend*224/256`.
	 */
	public int bend;
	/**
	 * Screen x of the object before the fixed 48-pixel offset added when drawing.
	 */
	public int screenX;
	public int halfWidth;
	/**
	 * Advance per frame for most types. For type 5 it instead holds the lead over the player.
	 */
	public int speed;
	/**
	 * Consecutive frames with `speed>>9` in 201..299. After 26 such frames it pays a reward and
	 * restarts.
	 */
	public int fastFrames;
	/**
	 * Consecutive frames with `speed>>9` of 300 or more, rewarded the same way.
	 */
	public int topSpeedFrames;
	/**
	 * Rival crash cooldown. It is -1 when idle, set to 19 on an edge crash, and counts down back
	 * to -1.
	 */
	public int recoverTimer = -1;
	/**
	 * Damage. The driven car caps it at 4096 and recovers it each frame. Rivals compare theirs
	 * with the player's to pick a speed offset.
	 */
	public int damage;
	public int animIndex;
	public int frameIndex;
	/**
	 * Byte offset of the current 5-byte frame record in `cellData`.
	 */
	public int frameOffset;
	/**
	 * Frame timer, advanced by 3 per `tickAnimation` call.
	 */
	public int animTick;
	/**
	 * Top three bits of frame record byte 1, mixed with the state bits to give the mirror mode.
	 */
	public int frameFlags;
	public int tileIndex;
	/**
	 * Bit set of per-object states. Bits 0x100 to 0x4000 request one frame of effects and are
	 * cleared by `spawnEffect`.
	 */
	public int stateFlags;
	/**
	 * Scratch copy of the current frame's duration byte.
	 */
	public static int timerLimit;
	/**
	 * Number of wraps of the current animation since it was last changed.
	 */
	public int loopCount;
	/**
	 * Rival index into `rivalData` rows of 7 entries. It also sets the start shift in `setType`.
	 */
	public int variant;
	public int type;
	/**
	 * Per-type slots. On the driven car: 0 is a decaying side push, 1 the target speed, 2 the
	 * nitro timer, 3 the nitro charges and 5 the effect counter. On a rival: 2 is the lane, 3 the
	 * next lane-change position, 4 the car, 5 the gear step, 6 the gear, 7 the top speed and 8 the
	 * speed offset.
	 */
	public int[] params = new int[10];
	/**
	 * Step of the chaser state machine. 98 is leaving and 99 is removal.
	 */
	public int phase;
	/**
	 * Frames since the chase began. Past 300 (type 10) or 500 (type 5) the chaser leaves.
	 */
	public int phaseTimer;
	/**
	 * Consecutive frames the type-10 chaser has stayed lined up with the player. While above 0, a
	 * tinted line is drawn.
	 */
	public int lockCounter;
	public int colorTint;
	/**
	 * Running average of `lateralSpeed` (old plus new, halved), so the chaser reacts only to
	 * changes in steering.
	 */
	public int lastSteer;
	/**
	 * Type-5 sideways velocity, clamped to -25..25 each frame.
	 */
	public int steerAdjust;
	/**
	 * Chaser step counter. Type 10 uses it as vertical velocity or exit drift, type 5 as pending
	 * lead changes.
	 */
	public int targetDelta;
	/**
	 * Type-10 screen row, kept inside a band relative to the player's row.
	 */
	public int offsetY;
	/**
	 * True while a chaser is in its pursuit phases. While it holds, an edge hit may slow the
	 * player below a quarter of the target.
	 */
	public static boolean chaseActive;
	public int rank;
	public int heightOffset;
	public int iterCount;
	/**
	 * Scratch mirror mode computed just before each bank draw.
	 */
	public static int mirrorBits;
	
	/**
	 * Rebuilds `tileIndex`, `frameOffset` and `frameFlags` from the current animation and frame.
	 * Record number is `cellStart[anim] + frame`, and each record spans 5 bytes. Example: bytes
	 * 0x34, 0x41 give tile 0x134 = 308 and flags 0x40.
	 */
	public final void updateSprite() {
		if (bank == null) return;
		// Without cell data there is nothing to decode, so the previous frame fields stay as they
		// are.
		if (bank.cellData == null) return;
		// Past the last frame the animation wraps to frame 0, and loopCount records each wrap.
		// cellSpans is read as an unsigned byte.
		if (this.frameIndex >= (this.bank.cellSpans[this.animIndex] & 0xff)) {
			this.frameIndex = 0;
			this.loopCount++;
		}
		// `tileIndex` briefly holds the record number before being replaced by the decoded tile.
		this.tileIndex = this.bank.cellStart[this.animIndex] + this.frameIndex;
		this.frameOffset = this.tileIndex * 5;
		this.tileIndex = (this.bank.cellData[this.frameOffset + 0] & 0xff) | ((this.bank.cellData[this.frameOffset + 1] & 0x1f) << 8);
		this.frameFlags = this.bank.cellData[this.frameOffset + 1] & 0xe0;
	}

	/**
	 * Selects an animation. An index past `cellStart` falls back to 0. Calling again with the
	 * current index keeps the frame and timer, so per-frame calls do not restart it.
	 */
	public final void setAnimation(int index) {
		if (bank == null) return;
		if (index >= this.bank.cellStart.length) {
			index = 0;
		}
		if (index != this.animIndex) {
			this.frameIndex = 0;
			this.loopCount = 0;
			this.animTick = 0;
		}
		this.animIndex = index;
		this.updateSprite();
	}
	/**
	 * Advances time by 3 and moves to the next frame once `animTick` reaches the frame's duration.
	 * Example: duration 10 advances on the fourth call (3, 6, 9, 12). A duration of 0 holds the
	 * frame.
	 */
	public final void tickAnimation() {
		if (bank == null) return;
		timerLimit = (this.bank.cellData[this.frameOffset + 2] & 0xff);
		if (timerLimit == 0) return;
		this.animTick += 3;
		if (this.animTick < timerLimit) return;
		this.animTick = 0;
		this.frameIndex++;
		this.updateSprite();
	}
	
	/**
	 * Builds the object. `bank` and `updateSprite` come first because `setType` may read the bank
	 * or call `setAnimation`. Only objects built with `inList` true join the actor list here.
	 */
	public Racer(SpriteAnimation bankRef, int typeId, int[] paramsRef, boolean inList) {
		bank = bankRef;
		updateSprite();
		if (typeId != -1) {
			setType(typeId, paramsRef);
		}
		// After `setType`, `params[0]` is set only for types 12 and 11, so this early exit applies
		// to a type-12 object whose `paramsRef[0]` is 2. It also skips the resets below.
		if (GameCanvas.gameMode == 1 && params[0] == 2) {
			return;
		}
		if (inList) {
			GameCanvas.addActor(this);
		}
		if (typeId == 5 || typeId == 10) {
			phase = 0;
			speed = 0;
		}
		offsetY = 0;
		phase = 0;
	}
	
	/**
	 * Projects this object relative to `player` and draws it. With null it draws the driven car at
	 * its fixed screen place. Hidden objects (flag 0x20) and phases 99 and up return at once.
	 */
	public final void updateRelativeTo(Racer player) {
		int turn = 0;
		int screenY = 0;
		
		// Flag 0x20 hides the object, and phases 99 and up are waiting for removal.
		if ((this.stateFlags & 0x20) != 0) return;
		if (this.phase >= 99) return;
		
		if (player != null) {
			int deltaX = this.worldX - player.worldX;
			// Subtraction binds tighter than >>, so this is (this.worldY - player.worldY) >> 8.
			// The same holds for deltaZ and for depth below.
			int deltaY = this.worldY - player.worldY >> 8;
			int deltaZ = this.trackPos - player.trackPos >> 8;
			// A sum that is zero or wraps to a negative value returns without drawing.
			int distSq = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
			if (distSq <= 0) return;
			
			int fastDist = GameCanvas.fastSqrt(distSq);
			// Clamped to 1 so the scale division cannot divide by zero.
			if (fastDist == 0) {
				fastDist = 1;
			}
			// The draw scale falls off as 1/distance. A distance of 198 gives 256.
			this.scale = 50688 / fastDist;
			if (this.type == 12) {
				this.scale += 20;
			}
			if (this.type == 2 || this.type == 4) {
				if (fastDist >> 8 != 0) {
					// Perspective: the sideways gap is divided by distance in units of 256.
					deltaX /= fastDist >> 8;
				}
				deltaX += this.bend;
				// Example: `deltaX + bend` of 8 gives `turn` 16, clamped to 15. Then `turn/15` is
				// 1 and the frame index is (2 - 1) % 5 = 1.
				turn = deltaX * 2;
				if (Math.abs(turn) > 15) {
					turn = 15 * (turn > 0 ? 1 : turn < 0 ? -1 : 0);
				}
				if (deltaY > 255) {
					deltaY = 255;
				}
				if (deltaY < 0) {
					deltaY = 0;
				}
				// turn/15 is -1, 0 or 1, so the index is 1..3, or 6..8 when flag 0x10000 is set.
				this.setAnimation((2 - turn / 15 + 5 * (deltaY / 127)) % 5 + ((this.stateFlags & 0x10000) != 0 ? 5 : 0));
			}
			// Depth uses a shift of 7, twice the resolution of `deltaZ`. Zero is replaced by 1
			// before it divides.
			int depth = this.trackPos - player.trackPos >> 7;
			if (depth == 0) {
				depth = 1;
			}
			// The row starts at 64, shifts with the player's bend, and adds the gap between camera
			// height and the object's top (frame height shifted left by 9) divided by depth.
			screenY = 64 + player.bend * 224 / 256 + (GameCanvas.cameraHeight - this.worldY - ((this.bank.frameHeights[this.tileIndex] & 0xff) << 9)) / depth;
			// A type-6 object with flag 1 on animation 0 turns into a debris effect at its screen
			// spot and leaves the actor list. On animation 1 it moves on to animation 2.
			if (this.type == 6 && (this.stateFlags & 1) != 0) {
				if (this.animIndex == 0) {
					spawned = new Racer(GameCanvas.spriteBanks[27], 7, null, false);
					// `Math.abs` of `nextInt() % 3` gives 0, 1 or 2.
					spawned.setAnimation(0 + Math.abs(GameCanvas.random.nextInt() % 3));
					spawned.worldX = 48 + this.screenX + GameCanvas.random.nextInt() % 15;
					spawned.worldY = screenY + GameCanvas.random.nextInt() % 15 - 16;
					spawned.trackPos = -1;
					GameCanvas.addEffect(spawned);
					GameCanvas.removeActor(this);
					return;
				}
				if (this.animIndex == 1) {
					this.setAnimation(2);
				}
			}
		} else {
			// While respawnTimer counts down, odd values skip drawing, so the car blinks on alternate
			// frames.
			if (respawnTimer != 0) {
				respawnTimer--;
				if ((respawnTimer & 1) != 0) {
					return;
				}
			}
			this.scale = 255;
			// This is the road slope change per unit distance, clamped to -1..1. Consecutive
			// hillZ entries must differ. hillIndex + 1 must stay inside both tables.
			int steerDir = (GameCanvas.hillY[GameCanvas.hillIndex + 1] - GameCanvas.hillY[GameCanvas.hillIndex]) * 32 / (GameCanvas.hillZ[GameCanvas.hillIndex + 1] - GameCanvas.hillZ[GameCanvas.hillIndex]);
			if (Math.abs(steerDir) > 1) {
				steerDir = 1 * (steerDir > 0 ? 1 : steerDir < 0 ? -1 : 0);
			}
			int steerAmt = 0;
			// The lean frame comes from `steerAmt`. With no drift it leans 1 only when steering
			// exceeds 80. The first drift stage leans 2. The second stage alone leans `1 +
			// driftLevel*2/cap`, clamped to 2. Example: cap 100 and `driftLevel` 60 give 2.
			if ((this.stateFlags & 0x180000) == 0) {
				if (Math.abs(steerSpeed) > 80) {
					steerAmt = 1 * ((steerSpeed > 0 ? 1 : steerSpeed < 0 ? -1 : 0));
				}
			} else if ((this.stateFlags & 0x80000) != 0) {
				steerAmt = (steerSpeed > 0 ? 1 : steerSpeed < 0 ? -1 : 0) * 2;
			} else {
				steerAmt = (1 + driftLevel * 2 / (GameCanvas.carData[GameCanvas.selectedCar * 65 + 47] & 0xff)) * (steerSpeed > 0 ? 1 : steerSpeed < 0 ? -1 : 0);
				if (Math.abs(steerAmt) > 2) {
					steerAmt = (steerAmt > 0 ? 1 : steerAmt < 0 ? -1 : 0) * 2;
				}
			}
			if ((this.stateFlags & 0x4000000) != 0) {
				this.setAnimation(10);
			} else {
				// `steerAmt` -2..2 gives frames 0..4, because the `steerDir` term is a multiple of
				// 5 and drops out under % 5. Skid flag 0x10000 moves to frames 5..9.
				this.setAnimation((2 + steerAmt + 5 * (1 + steerDir)) % 5 + ((this.stateFlags & 0x10000) != 0 ? 5 : 0));
			}
			// The driven car's row depends only on camera height minus car height.
			screenY = 78 + (GameCanvas.cameraHeight - this.worldY >> 8) - 50;
			if (this.params[2] != 0) {
				// During nitro the row is raised by up to 4 pixels, shrinking as the timer grows.
				screenY -= (100 - this.params[2]) * 5 / 100;
			}
		}
		int drawX = 48 + this.screenX;
		// `&&` binds tighter than `||`. The shadow is drawn for the player view, for type 2, and
		// for type 4 only without flag 0x100.
		if (player == null || this.type == 2 || this.type == 4 && (this.stateFlags & 0x100) == 0) {
			// The shared static shadow object must exist before any call reaches here.
			shadow.setAnimation(this.animIndex % 15);
			shadow.scale = this.scale;
			if (player == null) {
				// The car is drawn shifted by `driftLevel` toward the direction of sideways
				// movement.
				drawX += (lateralSpeed > 0 ? 1 : lateralSpeed < 0 ? -1 : 0) * driftLevel;
				if (this.params[2] <= 6) {
					// During nitro timer values 1..6, odd values add 1 pixel, so the car shakes. A
					// timer of 0 adds nothing.
					drawX += this.params[2] & 1;
				}
				// Effects are spawned only for the driven car, at its final draw position.
				this.spawnEffect(drawX, screenY);
				shadow.scale = 255;
			}
			if ((this.stateFlags & 0x20000) != 0) {
				// With flag 0x20000 the shadow stays at road height while the car is drawn higher.
				shadow.worldY = 78 + (GameCanvas.cameraHeight - roadHeight >> 8) - 50 - 16;
			} else {
				shadow.worldY = screenY - 16;
			}
			shadow.worldX = drawX;
			shadow.draw();
		}
		// The state bits 0x40 and 0x80 toggle the frame's own flip bits rather than replacing them.
		mirrorBits = this.frameFlags & 0xc0 ^ this.stateFlags & 0xc0;
		int drawY;
		// Type 10 is drawn relative to the driven car's screen spot. `worldX` is a sideways offset
		// and `offsetY` a screen row.
		if (this.type == 10) {
			int cx = 48 + GameCanvas.player.screenX;
			int cy = 78 + (GameCanvas.cameraHeight - GameCanvas.player.worldY >> 8) - 50;
			drawX = cx + (lateralSpeed > 0 ? 1 : lateralSpeed < 0 ? -1 : 0) * driftLevel + this.worldX;
			drawY = this.offsetY + 20;
			if (this.lockCounter > 0) {
				GameCanvas.graphics.setColor(this.colorTint);
				GameCanvas.graphics.drawLine(drawX, drawY - 16, cx, cy - 16);
			}
		} else {
			drawY = screenY + this.offsetY;
		}
		if (this.type != 4 || (this.stateFlags & 0x100) == 0) {
			// A type-4 object with flag 0x100 skips its own sprite and gets a marker below
			// instead.
			this.bank.draw(this.tileIndex, drawX, drawY - 16, mirrorBits, this.scale);
		}
		if (this.type == 4 && (this.stateFlags & 0x100) != 0) {
			int frame = 0;
			if (this == GameCanvas.nearestOpponent) {
				// The rival's marker is shown only once it is more than 69120 (17920 + 51200)
				// ahead of the player.
				if (this.trackPos <= GameCanvas.player.trackPos + 17920 + 51200) {
					return;
				}
				// The nearest opponent's marker frame follows `opponentsAhead - 1`, so it needs
				// `opponentsAhead` of at least 1.
				frame = GameCanvas.spriteBanks[28].getCell(9, GameCanvas.opponentsAhead - 1);
			} else {
				frame = GameCanvas.spriteBanks[28].getCell(10, 0);
			}
			// The marker sits above the car, raised by a quarter of the scale.
			GameCanvas.spriteBanks[28].draw(frame, drawX, drawY - (this.scale >> 2) - 16, 0, 0);
		}
	}
	
	/**
	 * Draws at `worldX`/`worldY` taken as screen coordinates with the object's own scale. The
	 * shadow and effects use it.
	 */
	public final void draw() {
		if ((this.stateFlags & 0x20) != 0) return;
		mirrorBits = this.frameFlags & 0xc0 ^ this.stateFlags & 0xc0;
		this.bank.draw(this.tileIndex, this.worldX, this.worldY, mirrorBits, this.scale);
	}
	
	/**
	 * Stores the type and sets its fields. Types 4 and 12 read `paramsRef` without a null check.
	 * Type 11 reads `bank` widths.
	 */
	public final void setType(int typeId, int[] paramsRef) {
		this.type = typeId;
		if (paramsRef != null) {
			// A non-null `paramsRef` gives variant, half width and speed in entries 0..2 and
			// starts the object at height -10.
			this.variant = paramsRef[0];
			this.halfWidth = paramsRef[1];
			this.speed = paramsRef[2];
			this.worldY = -10;
		}
		if (typeId == 4) {
			this.damage = paramsRef[3];
			this.params[3] = this.damage >> 1;
			this.params[2] = paramsRef[4];
			this.params[4] = paramsRef[5];
			// Each car has a 65-byte row in carData. Per-gear 5-byte records start at offset 5.
			// Byte 0 is the speed increment (<<5) and byte 1 is the gear's speed limit (<<10).
			this.params[5] = (GameCanvas.carData[this.params[4] * 65 + 5] & 0xff) << 5;
			// Byte 4 of the car row is its top gear. Example: top gear 5 and limit byte 50 read
			// offset 5 + 25 + 1 and give 50 << 10 = 51200.
			this.params[7] = (GameCanvas.carData[this.params[4] * 65 + 5 + GameCanvas.carData[this.params[4] * 65 + 4] * 5 + 1] & 0xff) << 10;
			this.halfWidth = GameCanvas.carData[this.params[4] * 65 + 42];
			// The start position matches the lane target that the easing in `updateState` settles
			// on.
			this.worldX = GameCanvas.laneScenery[this.params[2]][0] << 2;
			if (GameCanvas.gameMode == 1) {
				// `+` binds tighter than `<<`, so the sum is shifted left by 4 - variant here and
				// by 9 - variant below.
				this.trackPos = GameCanvas.player.trackPos + 17920 + 55040 + 500 << 4 - this.variant;
				// Halved after `params[3]` has already taken `damage>>1`.
				this.damage /= 2;
			} else {
				this.trackPos = GameCanvas.player.trackPos + 17920 + 55040 + 500 << 9 - this.variant;
			}
			this.rank = this.variant;
			this.params[6] = 1;
			this.params[8] = 0;
			this.recoverTimer = -1;
			return;
		}
		if (typeId == 1) {
			this.params[3] = 5;
			// Same formula as a rival's `params[7]`, applied to the selected car. Energy starts
			// full at 32.
			maxSpeed = (GameCanvas.carData[GameCanvas.selectedCar * 65 + 5 + GameCanvas.carData[GameCanvas.selectedCar * 65 + 4] * 5 + 1] & 0xff) << 10;
			energy = 32;
			return;
		}
		if (typeId == 12) {
			this.params[0] = paramsRef[0];
			this.worldX = paramsRef[3];
			this.halfWidth = paramsRef[4];
			this.setAnimation(paramsRef[2]);
			return;
		}
		if (this.type == 11) {
			this.params[0] = 11;
			// The hit width comes from the width of frame 0 of the bank.
			this.halfWidth = this.bank.frameWidths[0] / 2;
			return;
		}
		// Chaser counters reset here. The constructor then zeroes `phase`, so the state machine
		// begins at phase 0.
		if (this.type == 5 || this.type == 10) {
			this.phaseTimer = 0;
			this.lockCounter = 0;
			this.colorTint = 0;
			this.lastSteer = 0;
		}
	}
	
	/**
	 * Updates steering and drift from direction `dir` (-1, 0 or 1) and speed `amount`, then moves
	 * the car sideways. Below speed 256 or in the air (0x20000) nothing changes, including
	 * `lateralSpeed`.
	 */
	public final void applySteering(int dir, int amount) {
		if (this.speed < 256) return;
		if ((this.stateFlags & 0x20000) != 0) return;
		if (dir == 0) {
			if (steerSpeed == 0) return;
			// In the second drift stage, releasing the keys leaves `steerSpeed` untouched.
			if ((this.stateFlags & 0x100000) == 0) {
				int steerSign = steerSpeed > 0 ? 1 : steerSpeed < 0 ? -1 : 0;
				// If stepping would cross or reach zero, the sign test fails and the step snaps to
				// 0. Example: 5 minus step 8 is -3, whose sign differs, so it becomes 0. Exactly 8
				// gives sign 0, also 0.
				if ((steerSpeed - steerSign * GameCanvas.carData[GameCanvas.selectedCar * 65 + 44] > 0 ? 1 : steerSpeed - steerSign * GameCanvas.carData[GameCanvas.selectedCar * 65 + 44] < 0 ? -1 : 0) != steerSign) {
					steerSpeed = 0;
				} else {
					steerSpeed -= steerSign * GameCanvas.carData[GameCanvas.selectedCar * 65 + 44];
				}
			}
		} else if (lateralSpeed != 0 && dir != (lateralSpeed > 0 ? 1 : lateralSpeed < 0 ? -1 : 0)) {
			// 0x180000 is 0x80000 | 0x100000. Counter-steering during either drift stage bleeds
			// driftLevel, and at 0 both bits clear.
			if ((this.stateFlags & 0x180000) != 0) {
				if ((this.stateFlags & 0x100) != 0) {
					driftLevel -= GameCanvas.carData[GameCanvas.selectedCar * 65 + 45];
				} else {
					driftLevel -= GameCanvas.carData[GameCanvas.selectedCar * 65 + 45] >> 1;
				}
				if (driftLevel <= 0) {
					driftLevel = 0;
					this.stateFlags &= ~0x180000;
				}
			} else {
				// Outside a drift, counter-steering adds the same byte-44 step used for decay.
				steerSpeed += GameCanvas.carData[GameCanvas.selectedCar * 65 + 44] * dir;
			}
		} else {
			// Only the first drift stage (0x80000 alone) builds driftLevel. Reaching the cap (car
			// byte 47) switches to stage 0x100000 with driftLevel pinned at the cap.
			if ((this.stateFlags & 0x180000) == 0x80000) {
				driftLevel += GameCanvas.carData[GameCanvas.selectedCar * 65 + 45];
				if (driftLevel >= (GameCanvas.carData[GameCanvas.selectedCar * 65 + 47] & 0xff)) {
					this.stateFlags |= 0x100000;
					driftLevel = GameCanvas.carData[GameCanvas.selectedCar * 65 + 47] & 0xff;
				}
			}
			steerSpeed += GameCanvas.carData[GameCanvas.selectedCar * 65 + 43] * dir;
			// The cap keeps the sign of `dir`.
			if (Math.abs(steerSpeed) > 240) {
				steerSpeed = dir * 240;
			}
		}
		// Example: `steerSpeed` 240, gear byte 32 and `amount` 51200 (200 after the shift) give
		// 240*32*200 >> 14 = 93.
		lateralSpeed = steerSpeed * GameCanvas.carData[GameCanvas.selectedCar * 65 + 5 + GameCanvas.gear * 5 + 4] * (amount >> 8) >> 14;
		if ((this.stateFlags & 0x100000) != 0) {
			// The second stage adds `lateral*driftLevel*byte48/(cap<<6)`. At the cap with byte 48
			// equal to 64, the extra equals `lateralSpeed`, doubling the movement.
			this.worldX += lateralSpeed + lateralSpeed * driftLevel * (GameCanvas.carData[GameCanvas.selectedCar * 65 + 48] & 0xff) / ((GameCanvas.carData[GameCanvas.selectedCar * 65 + 47] & 0xff) << 6);
		} else {
			this.worldX += lateralSpeed;
		}
		// The second drift stage winds down on its own each call, twice as fast with flag 0x100.
		if ((this.stateFlags & 0x180000) == 0x100000) {
			if ((this.stateFlags & 0x100) != 0) {
				driftLevel -= GameCanvas.carData[GameCanvas.selectedCar * 65 + 46] << 1;
			} else {
				driftLevel -= GameCanvas.carData[GameCanvas.selectedCar * 65 + 46];
			}
			if (driftLevel <= 0) {
				driftLevel = 0;
				this.stateFlags &= ~0x100000;
			}
		} else if ((this.stateFlags & 0x180000) == 0 && driftLevel != 0) {
			driftLevel = 0;
		}
	}

	/**
	 * Advances one frame for the object's type. Types 2, 3, 6, 9 and 12 return false once outside
	 * their window around the player. Type 11 and the chasers remove themselves from the actor
	 * list instead. Otherwise it returns true.
	 */
	public final boolean updateState() {
		// Both names are reused later as scratch for the player's screen row.
		int startEdge;
		int finishEdge;
		switch (this.type) {
			case 1:
				// 0x4020000 is 0x4000000 | 0x20000. Either flag freezes throttle, brake and drift
				// input.
				if ((this.stateFlags & 0x4020000) == 0) {
					if ((this.stateFlags & 0x2000000) != 0) {
						if (this.speed > 0) {
							// Flag 0x2000000 halves speed every frame. Once the car stops,
							// state becomes 16.
							this.speed /= 2;
						} else {
							GameCanvas.state = 16;
						}
					} else {
						// Drift and slide input counts only above a sixteenth of `maxSpeed`.
						// Example: 51200 gives 3200.
						if (this.speed > maxSpeed >> 4) {
							// Keys 0x14500 start the first drift stage, and 0x400 asks for one
							// frame of drift effect.
							if ((this.stateFlags & 0x180000) == 0 && (GameCanvas.pressedKeys & 0x14500) != 0) {
								this.params[2] = 0;
								this.stateFlags |= 0x80000;
								this.stateFlags |= 0x400;
							}
							if (slideTimer > 0) {
								slideTimer--;
								// slideTimer opens a 5-frame window. Pressing a sideMask key
								// within it sets 0x880000 (0x800000 | 0x80000) and closes the window.
								if ((this.stateFlags & 0x180000) == 0 && (GameCanvas.pressedKeys & sideMask) != 0) {
									this.params[2] = 0;
									this.stateFlags |= 0x880000;
									this.stateFlags |= 0x400;
									slideTimer = 0;
								}
							} else if ((GameCanvas.pressedKeys & 0x8002) != 0) {
								// Key 0x8002 opens the window for the 0x280c keys. A 0x280c key
								// opens it for the keys held at that moment.
								slideTimer = 5;
								sideMask = 0x280c;
							} else if ((GameCanvas.pressedKeys & 0x280c) != 0) {
								slideTimer = 5;
								sideMask = GameCanvas.pressedKeys;
							} else if ((this.stateFlags & 0x80000) != 0 && (GameCanvas.releasedKeys & (sideMask | 0x100 | 0x400 | 0x4000 | 0x10000)) != 0) {
								if ((this.stateFlags & 0x800000) != 0) {
									this.stateFlags &= ~0x800000;
								}
								this.stateFlags &= ~0x80000;
							}
						}
						// Once `finishPlace` is set, the car brakes on its own. Skid rises, and
						// the target and speed are cut by skid times byte 40, with speed cut twice
						// as much.
						if (GameCanvas.finishPlace != -1) {
							if (skidLevel < 64) {
								skidLevel += 4;
							}
							this.stateFlags |= 0x10000;
							this.params[1] -= skidLevel * GameCanvas.carData[GameCanvas.selectedCar * 65 + 40];
							if (this.params[1] < 0) {
								this.params[1] = 0;
							}
							this.speed -= skidLevel * GameCanvas.carData[GameCanvas.selectedCar * 65 + 40] << 1;
							if (this.speed < 0) {
								this.speed = 0;
							}
						} else {
							this.stateFlags &= ~0x10000;
							acceleration = (GameCanvas.carData[GameCanvas.selectedCar * 65 + 5 + GameCanvas.gear * 5] & 0xff) << 5;
							// params[3] counts nitro charges (5 at start) and params[2] times the
							// nitro from 1 to 30. A new nitro needs params[2] back at 0.
							if ((GameCanvas.pressedKeys & 0x1211) != 0 && this.params[3] != 0 && this.params[2] == 0) {
								GameCanvas.playSound(5, 1);
								if (this.params[3] != 0) {
									this.params[3]--;
								}
								this.params[2]++;
							}
							if (this.params[2] != 0) {
								this.stateFlags |= 0x200;
								this.params[2]++;
								if (this.params[2] > 30) {
									this.params[2] = 0;
								}
								this.params[1] += acceleration * 2;
								this.speed += acceleration;
								// While the nitro runs, the target may exceed maxSpeed by a fifth. For
								// example, 51200 allows 61440.
								if (this.params[1] > maxSpeed * 6 / 5) {
									this.params[1] = maxSpeed * 6 / 5;
								}
							} else {
								this.params[1] += acceleration;
								if (this.params[1] > maxSpeed) {
									this.params[1] = maxSpeed;
								}
							}
							// Brake keys cancel nitro and build skid. The target drops, and
							// `speed` follows through the slowdown step below.
							if ((GameCanvas.prevKeys & 0x1c002) != 0) {
								this.params[2] = 0;
								if (skidLevel < 64) {
									skidLevel += 4;
								}
								this.stateFlags |= 0x10000;
								this.params[1] -= skidLevel * GameCanvas.carData[GameCanvas.selectedCar * 65 + 40];
								if (this.params[1] < 0) {
									this.params[1] = 0;
								}
							} else if (skidLevel > 0) {
								skidLevel -= 8;
							}
							// Speed climbs one gear step toward the target. Above the target it
							// drops by byte 40 shifted left by 4 each frame.
							if (this.speed < this.params[1]) {
								this.speed += acceleration;
							}
						}
						if (this.speed > this.params[1]) {
							this.speed -= GameCanvas.carData[GameCanvas.selectedCar * 65 + 40] << 4;
						}
						if (this.speed < 0) {
							this.speed = 0;
						}
					}
				}
				// `startEdge` is the point 1024000 ahead and `finishEdge` is the last hill
				// position shifted left by 8. When that point crosses the finish this frame, a
				// type-9 marker is placed there.
				startEdge = this.trackPos + 1024000;
				finishEdge = GameCanvas.hillZ[GameCanvas.hillZ.length - 1] << 8;
				if (startEdge < finishEdge && startEdge + this.speed > finishEdge) {
					spawned = new Racer(GameCanvas.spriteBanks[25], 9, null, true);
					spawned.setAnimation(4);
					spawned.worldX = 0;
					spawned.trackPos = startEdge;
				}
				this.trackPos += this.speed;
				// On a lap wrap, every listed actor moves back by the lap length to keep relative
				// gaps. Rivals get a lane change right away, track cursors restart, and pickups
				// whose byte 0 is not 2 return.
				if (this.trackPos > finishEdge) {
					GameCanvas.bannerIndex = 0;
					GameCanvas.lapCompleted = true;
					for (Racer entry = GameCanvas.actorListHead; entry != null; entry = entry.nextSprite) {
						entry.trackPos -= finishEdge;
						if (entry.type == 4) {
							entry.params[3] = 0;
						}
					}
					GameCanvas.hillIndex = 0;
					GameCanvas.curveIndex = 0;
					GameCanvas.structureIndex = 0;
					GameCanvas.pickupIndex = 0;
					for (int slot = 0; slot < GameCanvas.pickupTaken.length; slot++) {
						if (GameCanvas.pickupData[slot * 5 + 0] != 2) {
							GameCanvas.pickupTaken[slot] = false;
						}
					}
				}
				// The push halves each frame. -1 is forced to 0 because -1 >> 1 stays -1. Example:
				// 20 goes 10, 5, 2, 1, 0.
				if (this.params[0] != 0) {
					this.worldX += this.params[0];
					this.params[0] = this.params[0] >> 1;
					if (this.params[0] == -1) {
						this.params[0] = 0;
					}
				}
				if ((this.stateFlags & 0x20000) == 0) {
					if ((GameCanvas.prevKeys & 0x4904) != 0) {
						this.applySteering(1, this.speed);
						// The steer sound plays only when the direction came from the 0x4100 keys
						// alone.
						if ((GameCanvas.prevKeys & 0x804) == 0) {
							GameCanvas.playSound(4, 1);
						}
					} else if ((GameCanvas.prevKeys & 0x12408) != 0) {
						this.applySteering(-1, this.speed);
						if ((GameCanvas.prevKeys & 0x2008) == 0) {
							GameCanvas.playSound(4, 1);
						}
					} else {
						this.applySteering(0, this.speed);
					}
				}
				// Curve strength is scaled to 82% and clamped to ±256 before indexing the
				// 1024-entry table at `sideDrift - 256`.
				int sideDrift = (GameCanvas.curvature[GameCanvas.curveIndex] * 82 / 100);
				if (Math.abs(sideDrift) > 256) {
					sideDrift = 256 * (sideDrift > 0 ? 1 : sideDrift < 0 ? -1 : 0);
				}
				int lateral = (this.speed >> 8) * GameCanvas.sinTable[sideDrift - 256 & 1023] / 32767 >> 2;
				if (skidLevel > 0) {
					// Skid removes `skidLevel`/128 of the sideways push, up to half at 64.
					lateral -= lateral * skidLevel >> 7;
				}
				// Sideways push also costs track progress in proportion to offset and speed.
				this.trackPos -= lateral * this.worldX * (this.speed >> 8) >> 9;
				this.worldX += lateral;
				// Within 67 of the edge, damage rises on the left side of a left-curving segment
				// and falls by a quarter step elsewhere.
				if (Math.abs(this.worldX) >= GameCanvas.edgeLimit - 67) {
					if (GameCanvas.curvature[GameCanvas.curveIndex] < 0 && this.worldX < 0) {
						this.damage += GameCanvas.trackParams[2];
					} else {
						this.damage -= GameCanvas.trackParams[2] / 4;
					}
				}
				// An edge hit adds damage, marks the hit frame, pushes back by half of
				// `lateralSpeed` and removes 1/16 of speed.
				if (Math.abs(this.worldX) >= GameCanvas.edgeLimit) {
					GameCanvas.playSound(3, 1);
					if (this.speed > 256) {
						this.stateFlags |= 0x100;
					}
					this.stateFlags &= ~0x800000;
					this.damage += GameCanvas.trackParams[1];
					this.stateFlags |= 0x200000;
					this.worldX += lateralSpeed >> 1;
					this.speed -= this.speed >> 4;
					// While no chase is active, an edge hit never drops speed below a quarter of the
					// target.
					if (!chaseActive && this.speed < this.params[1] / 4) {
						this.speed = this.params[1] / 4;
					}
					if ((this.stateFlags & 0x4000000) == 0) {
						energy -= 4;
					}
				}
				// The car is never drawn more than 30 beyond the edge limit.
				if (Math.abs(this.worldX) > GameCanvas.edgeLimit + 30) {
					this.worldX = (GameCanvas.edgeLimit + 30) * (this.worldX > 0 ? 1 : this.worldX < 0 ? -1 : 0);
				}
				// The camera follows the driven car.
				GameCanvas.roadShift = this.worldX;
				GameCanvas.cameraZ = this.trackPos;
				if (this.damage > 4096) {
					this.damage = 4096;
				}
				// Flag 0x200000 marks a hit this frame. It blocks one frame of damage recovery and
				// is then cleared.
				if ((this.stateFlags & 0x200000) == 0) {
					if (this.damage > GameCanvas.trackParams[5]) {
						this.damage -= GameCanvas.trackParams[5];
					} else {
						this.damage = 0;
					}
				} else {
					this.stateFlags &= ~0x200000;
				}
				// Example: speed 51200 gives level 100, too slow for either reward.
				int speedLevel = this.speed >> 9;
				if (speedLevel > 200) {
					if (speedLevel < 300) {
						this.fastFrames++;
						this.topSpeedFrames = 0;
						if (this.fastFrames > 25) {
							this.fastFrames = 0;
							GameCanvas.earningsByType[4]++;
							GameCanvas.roundEarnings += GameCanvas.doubleReward ? 200 : 100;
							GameCanvas.score += 15;
							GameCanvas.moneyDirty = true;
							GameCanvas.recordEvent(37, 13);
						}
					} else {
						this.fastFrames = 0;
						this.topSpeedFrames++;
						if (this.topSpeedFrames > 25) {
							this.topSpeedFrames = 0;
							GameCanvas.earningsByType[5]++;
							GameCanvas.roundEarnings += GameCanvas.doubleReward ? 400 : 200;
							GameCanvas.score += 25;
							GameCanvas.moneyDirty = true;
							GameCanvas.recordEvent(39, 13);
						}
					}
				} else {
					this.fastFrames = 0;
					this.topSpeedFrames = 0;
				}
				// At zero energy the car enters the 0x4000000 state. The HUD and crash timer are
				// set only on entry.
				if (energy <= 0) {
					this.damage += GameCanvas.trackParams[4];
					driftLevel = 0;
					if ((this.stateFlags & 0x4000000) == 0) {
						GameCanvas.popupText = 27;
						GameCanvas.popupTimer = 20;
					}
					this.stateFlags |= 0x4000000;
				}
				// Energy refills per frame from byte 51, or byte 52 while crashed. Reaching 32
				// during a crash recovers the car: centred, blinking for 20 frames and drifts
				// cleared.
				if (energy < 32) {
					if ((this.stateFlags & 0x4000000) == 0) {
						energy += GameCanvas.carData[GameCanvas.selectedCar * 65 + 51];
					} else {
						energy += GameCanvas.carData[GameCanvas.selectedCar * 65 + 52];
					}
				} else if ((this.stateFlags & 0x4000000) != 0) {
					this.worldX = 0;
					respawnTimer = 20;
					this.stateFlags &= ~0x4000000;
					// A ready nitro is used up to keep two thirds of the speed. Otherwise the car
					// restarts at 256.
					if (!GameCanvas.nitroReady) {
						this.speed = 256;
					} else {
						this.speed = this.speed * 2 / 3;
						GameCanvas.nitroReady = false;
					}
					lateralSpeed = 0;
					this.params[0] = 0;
					this.stateFlags &= ~0x180000;
				}
				break;
			case 2:
				// Moves at its own speed plus two thirds of the player's. `params[1]` and
				// `params[0]` are knock pushes that halve each frame.
				this.trackPos += this.speed + GameCanvas.player.speed * 2 / 3;
				if (this.params[1] != 0) {
					this.trackPos += this.params[1];
					this.params[1] = this.params[1] >> 1;
					if (this.params[1] == -1) {
						this.params[1] = 0;
					}
				}
				if (this.params[0] != 0) {
					this.worldX += this.params[0];
					this.params[0] = this.params[0] >> 1;
					if (this.params[0] == -1) {
						this.params[0] = 0;
					}
				}
				if (this.trackPos < GameCanvas.playerRef.trackPos - 256 || this.trackPos > GameCanvas.playerRef.trackPos + 1024000) {
					return false;
				}
				break;
				
			case 3:
				// When its own speed plus half the player's is above -1, it creeps back by 1.
				// Otherwise it moves by that negative sum.
				if (this.speed + (GameCanvas.player.speed / 2) > -1) {
					this.trackPos -= 1;
				} else {
					this.trackPos += this.speed + (GameCanvas.player.speed / 2);
				}
				if (this.params[1] != 0) {
					this.trackPos += this.params[1];
					this.params[1] = this.params[1] >> 1;
					if (this.params[1] == -1) {
						this.params[1] = 0;
					}
				}
				if (this.params[0] != 0) {
					this.worldX += this.params[0];
					this.params[0] = this.params[0] >> 1;
					if (this.params[0] == -1) {
						this.params[0] = 0;
					}
				}
				if (this.trackPos < GameCanvas.playerRef.trackPos - 256 || this.trackPos > GameCanvas.playerRef.trackPos + 1024000) {
					return false;
				}
				break;
			case 4: {
				// speed adjustment relative to the player's state
				if (GameCanvas.player.params[2] != 0) {
					// The shift binds last, so params[8] becomes the average of its old value and
					// the new target. Each branch below eases toward a different rivalOffsets
					// entry instead of jumping to it.
					this.params[8] = this.params[8] + (GameCanvas.player.speed * GameCanvas.rivalOffsets[0] >> 8) >> 1;
				} else if (GameCanvas.player.damage > this.damage >> 1 && GameCanvas.player.damage < this.damage) {
					this.params[8] = this.params[8] + (GameCanvas.player.speed * GameCanvas.rivalOffsets[2] >> 8) >> 1;
				} else if (GameCanvas.player.damage <= this.damage) {
					this.params[8] = this.params[8] + (GameCanvas.player.speed * GameCanvas.rivalOffsets[3] >> 8) >> 1;
				} else if (this.trackPos < GameCanvas.player.trackPos && GameCanvas.player.damage > this.damage) {
					this.params[8] = this.params[8] + (GameCanvas.player.speed * GameCanvas.rivalOffsets[1] >> 8) >> 1;
				} else {
					this.params[8] >>= 1;
				}
				// With no opponents ahead, a negative offset is halved again, so rivals ahead slow
				// less.
				if (GameCanvas.opponentsAhead == 0 && this.params[8] < 0) {
					this.params[8] >>= 1;
				}
				// Player flag 0x400000 makes every rival except the nearest match the player's
				// speed.
				if ((GameCanvas.player.stateFlags & 0x400000) != 0 && GameCanvas.nearestOpponent != this) {
					this.speed = GameCanvas.player.speed;
				} else if (GameCanvas.player.params[2] == 0 && this.trackPos - GameCanvas.player.trackPos + 51200 < 128000) {
					this.speed = GameCanvas.player.speed + (this.params[8] >> 8) * Math.abs(this.trackPos - GameCanvas.player.trackPos + 51200) / 1000;
				} else {
					this.speed = GameCanvas.player.speed + this.params[8];
				}
				// Below half `maxSpeed` a rival goes through gears 0 and 1 with each gear's step,
				// shifting once past that gear's limit. From gear 2 on it snaps to half
				// `maxSpeed`.
				if (this.speed < maxSpeed >> 1) {
					if (this.params[6] >= 2) {
						this.speed = maxSpeed >> 1;
					} else {
						int carBase = this.params[4] * 65 + 5;
						if (this.speed > (GameCanvas.carData[carBase + this.params[6] * 5 + 1] & 0xff) << 10) {
							this.params[6]++;
							this.params[5] = (GameCanvas.carData[carBase + this.params[6] * 5] & 0xff) << 5;
						}
						this.speed += this.params[5];
					}
				}
				// At the edge a rival loses 1/16 of its speed and its lane-change point moves back
				// by its speed.
				if (Math.abs(this.worldX) >= GameCanvas.edgeLimit - 10 && this.recoverTimer < 20) {
					this.params[3] -= this.speed;
					this.speed -= this.speed >> 4;
				}
				if (this.speed > this.params[7]) {
					this.speed = this.params[7];
				}
				this.trackPos += this.speed;
				// For rivals this push only decays and never moves `trackPos`.
				if (this.params[1] != 0) {
					this.params[1] >>= 1;
					if (this.params[1] == -1) {
						this.params[1] = 0;
					}
				}
				if (this.params[0] != 0) {
					this.worldX += this.params[0];
					// The push shrinks by a quarter, or by 1 once under 4. Reaching 0 ends the
					// slow lane easing set by flag 0x40000.
					if (Math.abs(this.params[0]) < 4) {
						this.params[0] -= this.params[0] > 0 ? 1 : this.params[0] < 0 ? -1 : 0;
					} else {
						this.params[0] -= this.params[0] >> 2;
					}
					if (this.params[0] == -1) {
						this.params[0] = 0;
					}
					if (this.params[0] == 0) {
						this.stateFlags &= ~0x40000;
					}
				}
				// 4095 marks that no nearby car has been found. The loop keeps the `worldX`
				// closest to the current lane among cars passed before a blocker.
				int nearestX = 4095;
				int laneX = GameCanvas.laneScenery[this.params[2]][0] << 2;
				// look ahead for a sprite blocking the current lane
				for (Racer ahead = this.fartherSprite; ahead != null && ahead.trackPos - this.trackPos <= 512000; ahead = ahead.fartherSprite) {
					if (ahead.trackPos - this.trackPos > 0 && ahead.worldX == laneX) {
						// `nearestX` is converted back to lane units, and the lane within 1 of it
						// is looked up.
						int blockedLane = nearestX >> 2;
						int lane = 0;
						while (lane < GameCanvas.sceneryLaneCount) {
							if (Math.abs(GameCanvas.laneScenery[lane][0] - blockedLane) >= 2) {
								lane++;
								continue;
							}
							// This steps one lane away from the lane lying near nearestX. Bounds
							// come from rivalData entries 4 and 5, and clamping lands one lane
							// inside them.
							if (this.params[2] < lane) {
								this.params[2]--;
								if (this.params[2] < GameCanvas.rivalData[this.variant * 7 + 4]) {
									this.params[2] = GameCanvas.rivalData[this.variant * 7 + 4] + 1;
								}
							} else if (this.params[2] >= lane) {
								this.params[2]++;
								if (this.params[2] > GameCanvas.rivalData[this.variant * 7 + 5]) {
									this.params[2] = GameCanvas.rivalData[this.variant * 7 + 5] - 1;
								}
							}
							break;
						}
						if (lane == GameCanvas.sceneryLaneCount) {
							// `nextInt() % 2` is -1, 0 or 1, and 0 becomes 1, so the step is ±1.
							int laneStep = GameCanvas.random.nextInt() % 2;
							if (laneStep == 0) {
								laneStep = 1;
							}
							this.params[2] += laneStep;
							if (this.params[2] < GameCanvas.rivalData[this.variant * 7 + 4]) {
								this.params[2] = GameCanvas.rivalData[this.variant * 7 + 4] + 1;
							}
							if (this.params[2] > GameCanvas.rivalData[this.variant * 7 + 5]) {
								this.params[2] = GameCanvas.rivalData[this.variant * 7 + 5] - 1;
							}
						}
						break;
					}
					if (Math.abs(nearestX - laneX) > Math.abs(ahead.worldX - laneX)) {
						nearestX = ahead.worldX;
					}
				}
				if (this.trackPos > this.params[3]) {
					// Past the scheduled point, the next one lies four times the player gap
					// further on plus 0..65535. The lane moves by -1..1.
					this.params[3] = this.trackPos + (Math.abs(this.trackPos - GameCanvas.player.trackPos) << 2) + (GameCanvas.random.nextInt() & 0xffff);
					this.params[2] += GameCanvas.random.nextInt() % 2;
					if (this.params[2] < GameCanvas.rivalData[this.variant * 7 + 4]) {
						this.params[2] = GameCanvas.rivalData[this.variant * 7 + 4] + 1;
					}
					if (this.params[2] > GameCanvas.rivalData[this.variant * 7 + 5]) {
						this.params[2] = GameCanvas.rivalData[this.variant * 7 + 5] - 1;
					}
				}
				if ((this.stateFlags & 0x40000) != 0) {
					// The shift binds last, so this is (lane - worldX/4) >> 3. worldX settles at
					// laneScenery<<2 and keeps 31/32 of the remaining gap each frame; the line below
					// keeps 7/8.
					this.worldX += GameCanvas.laneScenery[this.params[2]][0] - (this.worldX >> 2) >> 3;
				} else {
					this.worldX += GameCanvas.laneScenery[this.params[2]][0] - (this.worldX >> 2) >> 1;
				}
				// `recoverTimer == -1` allows one edge crash per cooldown. The rival stops and the
				// player is paid.
				if (Math.abs(this.worldX) >= GameCanvas.edgeLimit - 10 && this.recoverTimer == -1) {
					this.recoverTimer = 19;
					this.speed = 0;
					GameCanvas.earningsByType[1]++;
					GameCanvas.roundEarnings += GameCanvas.doubleReward ? 5000 : 2500;
					GameCanvas.score += 50;
					GameCanvas.moneyDirty = true;
					GameCanvas.recordEvent(29, 13);
				}
				if (this.recoverTimer >= 0) {
					this.recoverTimer--;
				}
				break;
			}
			case 9:
				// Kept only while between the player and 1024000 ahead.
				if (this.trackPos < GameCanvas.playerRef.trackPos) {
					return false;
				}
				if (this.trackPos > GameCanvas.playerRef.trackPos + 1024000) {
					return false;
				}
				break;
			case 6:
				if (this.params[1] != 0) {
					this.trackPos += this.params[1];
					// Pushes lose 1/16 per frame here instead of halving.
					this.params[1] -= this.params[1] >> 4;
					if (this.params[1] == -1) {
						this.params[1] = 0;
					}
				}
				if (this.params[0] != 0) {
					this.worldX += this.params[0];
					this.params[0] -= this.params[0] >> 4;
					if (this.params[0] == -1) {
						this.params[0] = 0;
					}
				}
				if (this.trackPos < GameCanvas.playerRef.trackPos - 256 || this.trackPos > GameCanvas.playerRef.trackPos + 1024000) {
					return false;
				}
				break;
			case 11:
				// Moves at 80% of the player's speed and leaves the list once 256 behind.
				this.trackPos += GameCanvas.playerRef.speed * 80 / 100;
				if (this.trackPos < GameCanvas.playerRef.trackPos - 256) {
					GameCanvas.removeActor(this);
				}
				break;
			case 12:
				// Moves at 80% of the player's speed and returns false once behind.
				this.trackPos += GameCanvas.playerRef.speed * 80 / 100;
				if (this.trackPos < GameCanvas.playerRef.trackPos) {
					return false;
				}
				break;
				
			case 10:
				// Past 300 frames the chaser leaves, drifting sideways by its facing. Inside a
				// tunnel it chooses phase 50 or 51 from the value of the previous structure.
				this.phaseTimer++;
				if (this.phase < 98) {
					if (this.phaseTimer > 300) {
						if (this.animIndex == 0) {
							this.targetDelta = 2;
						} else {
							this.targetDelta = -2;
						}
						this.phase = 98;
					} else if (GameCanvas.inTunnel) {
						try {
							// With structureIndex 0 the index is -3. The exception leaves the
							// phase unchanged.
							if (GameCanvas.structures[(GameCanvas.structureIndex - 1) * 6 + 3] < 9350) {
								this.phase = 50;
							} else {
								this.phase = 51;
							}
						} catch (Exception e) {
						}
					}
				}
				switch (this.phase) {
					case 0:
						// Start: placed 25900 ahead at side 128, facing 0, with `chaseActive` set.
						this.setAnimation(0);
						this.stateFlags = 1;
						this.worldX = 128;
						this.offsetY = 0;
						this.trackPos = GameCanvas.player.trackPos + 25600 + 300;
						this.speed = GameCanvas.player.speed;
						this.targetDelta = 2;
						this.phaseTimer = 0;
						this.lockCounter = 0;
						this.phase = 1;
						chaseActive = true;
						this.lastSteer = 0;
						break;
						
					case 1:
						// Approach: it follows changes in the player's steering at 1.5 times,
						// while its offset decays by 13/16 (32 becomes 26, then 21). It descends 2
						// rows per frame until within 48 rows of the player, then switches to
						// phase 2.
						this.trackPos = GameCanvas.player.trackPos + 25600 + 200;
						if (steerSpeed < 0) {
							this.worldX += (lateralSpeed - this.lastSteer) * 3 / 2;
						} else if (steerSpeed > 0) {
							this.worldX += (lateralSpeed - this.lastSteer) * 3 / 2;
						}
						this.lastSteer = (this.lastSteer + lateralSpeed) / 2;
						this.worldX *= 13;
						this.worldX /= 16;
						if (lateralSpeed > 0) {
							this.setAnimation(0);
						} else if (lateralSpeed < 0) {
							this.setAnimation(1);
						}
						startEdge = 78 + (GameCanvas.cameraHeight - GameCanvas.player.worldY >> 8) - 50;
						if (startEdge - this.offsetY > 48) {
							this.offsetY += 2;
						} else {
							this.phase = 2;
						}
						if (GameCanvas.player.verticalSpeed < 0) {
							this.offsetY--;
						}
						if (GameCanvas.player.params[2] != 0) {
							this.offsetY -= 5;
						}
						break;
						
					case 2:
						this.trackPos = GameCanvas.player.trackPos + 25600 + 200;
						if (steerSpeed < 0) {
							this.worldX += (lateralSpeed - this.lastSteer) / 2;
						} else if (steerSpeed > 0) {
							this.worldX += (lateralSpeed - this.lastSteer) / 2;
						}
						this.lastSteer = (this.lastSteer + lateralSpeed) / 2;
						this.worldX *= 13;
						this.worldX /= 16;
						if (lateralSpeed > 0) {
							this.setAnimation(0);
						} else if (lateralSpeed < 0) {
							this.setAnimation(1);
						}
						// `targetDelta` acts as vertical velocity. It is damped toward 0, tilted
						// by road slope and pulled toward the row 48 above the player.
						if (this.targetDelta > 0) {
							this.targetDelta--;
						} else if (this.targetDelta < 0) {
							this.targetDelta++;
						}
						this.targetDelta += (GameCanvas.hillY[GameCanvas.hillIndex + 1] - GameCanvas.hillY[GameCanvas.hillIndex]) / 32;
						startEdge = 78 + (GameCanvas.cameraHeight - GameCanvas.player.worldY >> 8) - 50;
						if (this.offsetY > startEdge - 48) {
							this.targetDelta--;
						} else if (this.offsetY < startEdge - 48) {
							this.targetDelta += 2;
						}
						if (GameCanvas.player.verticalSpeed < 0) {
							this.targetDelta--;
						}
						if (GameCanvas.player.params[2] != 0) {
							// Nitro lifts it 10 rows per frame within a band from 78 to 38 rows
							// above the player.
							this.offsetY -= 10;
							this.targetDelta = 0;
							if (this.offsetY > startEdge - 38) {
								this.offsetY = startEdge - 38;
							} else if (this.offsetY < startEdge - 78) {
								this.offsetY = startEdge - 78;
							}
						} else {
							// Otherwise it moves by `targetDelta` within a band from 66 to 38 rows
							// above, and hitting a limit stops the motion.
							this.offsetY += this.targetDelta;
							if (this.offsetY > startEdge - 38) {
								this.offsetY = startEdge - 38;
								this.targetDelta = 0;
							} else if (this.offsetY < startEdge - 66) {
								this.offsetY = startEdge - 66;
								this.targetDelta = 0;
							}
						}
						// Staying aligned with the player for 22 frames sets flag 0x2000000 on the
						// player, which stops its car. The tint steps through five colours on the
						// way.
						if (this.offsetY > startEdge - 57 && Math.abs(this.worldX) < 6) {
							this.lockCounter++;
							if (this.lockCounter > 21) {
								if ((GameCanvas.player.stateFlags & 0x2000000) == 0) {
									GameCanvas.player.stateFlags |= 0x2000000;
								}
								this.phase = 98;
								if (this.animIndex == 0) {
									this.targetDelta = -2;
								} else {
									this.targetDelta = 2;
								}
							} else if (this.lockCounter > 16) {
								this.colorTint = 0xffffff;
							} else if (this.lockCounter > 12) {
								this.colorTint = 0xff0000;
							} else if (this.lockCounter > 8) {
								this.colorTint = 0xff7f00;
							} else if (this.lockCounter > 4) {
								this.colorTint = 0xffff00;
							} else {
								this.colorTint = 0x00ff00;
							}
						} else {
							this.lockCounter = 0;
						}
						break;
						
					case 50:
						// Tunnel with a low structure value: it climbs 5 rows per frame to row 0
						// and returns to phase 1 after the tunnel.
						this.lockCounter = 0;
						if (steerSpeed < 0) {
							this.worldX += lateralSpeed - this.lastSteer;
						} else if (steerSpeed > 0) {
							this.worldX += lateralSpeed - this.lastSteer;
						}
						this.lastSteer = (this.lastSteer + lateralSpeed) / 2;
						this.worldX *= 13;
						this.worldX /= 16;
						if (lateralSpeed > 0) {
							this.setAnimation(0);
						} else if (lateralSpeed < 0) {
							this.setAnimation(1);
						}
						if (this.offsetY > 0) {
							this.offsetY -= 5;
						}
						this.trackPos = GameCanvas.player.trackPos + 25600 + 200;
						if (!GameCanvas.inTunnel) {
							this.phase = 1;
						}
						break;
						
					case 51:
						// Tunnel with a high structure value: it descends to 29 rows above the
						// player and returns to phase 2 after.
						this.lockCounter = 0;
						if (steerSpeed < 0) {
							this.worldX += lateralSpeed - this.lastSteer;
						} else if (steerSpeed > 0) {
							this.worldX += lateralSpeed - this.lastSteer;
						}
						this.lastSteer = (this.lastSteer + lateralSpeed) / 2;
						this.worldX *= 13;
						this.worldX /= 16;
						if (lateralSpeed > 0) {
							this.setAnimation(0);
						} else if (lateralSpeed < 0) {
							this.setAnimation(1);
						}
						this.offsetY += 5;
						startEdge = 78 + (GameCanvas.cameraHeight - GameCanvas.player.worldY >> 8) - 50;
						if (this.offsetY > startEdge - 29) {
							this.offsetY = startEdge - 29;
						}
						this.trackPos = GameCanvas.player.trackPos + 25600 + 200;
						if (!GameCanvas.inTunnel) {
							this.phase = 2;
						}
						break;
						
					case 98:
						// Leaving: it climbs 3 rows per frame while drifting sideways by
						// `targetDelta`, then switches to phase 99.
						chaseActive = false;
						this.lockCounter = 0;
						this.trackPos = GameCanvas.player.trackPos + 25600 + 200;
						if (this.offsetY > 0) {
							this.offsetY -= 3;
							this.worldX += this.targetDelta;
						} else {
							this.phase = 99;
						}
						break;
						
					case 99:
						// Removal clears the boss slots so another chase can begin.
						GameCanvas.removeActor(this);
						GameCanvas.bossActor = null;
						chaseActive = false;
						GameCanvas.bossTimer = 0;
						break;
				}
				break;
				
			case 5:
				// Past 500 frames the chaser leaves on the exit path.
				this.phaseTimer++;
				if (this.phase < 98 && this.phaseTimer > 500) {
					this.setAnimation(1);
					this.phase = 98;
					this.targetDelta = -1280;
				}
				switch (this.phase) {
					case 0:
						this.setAnimation(0);
						this.bank.setFrame(0);
						this.halfWidth = SpriteAnimation.curWidth / 4;
						// The speed field doubles as the lead over the player (trackPos = player +
						// 17920 + speed), kept within 30464..78080.
						this.speed = 30464;
						this.worldX = 0;
						this.worldY = 0;
						this.trackPos = GameCanvas.player.trackPos + 17920 + this.speed;
						this.offsetY = 0;
						this.phaseTimer = 0;
						this.phase = 1;
						break;
						
					// Approach: with no nitro the lead grows 1280 per frame. From 30464 it passes
					// 53248 after 18 steps (53504), then pursuit begins. Nitro pushes it back.
					// Dropping below 30464 ends the chase with no reward.
					case 1:
						this.worldX = 0;
						this.worldY = 0;
						this.offsetY = 0;
						this.trackPos = GameCanvas.player.trackPos + 17920 + this.speed;
						if (GameCanvas.player.params[2] != 0) {
							this.targetDelta = -20;
							this.speed -= 1536;
						}
						if (this.speed > 53248) {
							this.stateFlags &= ~0x40000;
							this.params[0] = 0;
							this.phase = 2;
						} else if (this.targetDelta == 0) {
							this.targetDelta = 1;
						}
						if (this.targetDelta > 0) {
							this.targetDelta--;
							this.speed += 1280;
						} else if (this.targetDelta < 0) {
							this.targetDelta++;
							this.speed -= 1280;
						}
						if (GameCanvas.player.params[2] != 0) {
							this.targetDelta = -5;
							this.speed -= 1536;
						}
						if (this.speed > 78080) {
							this.speed = 78080;
						} else if (this.speed < 30464) {
							this.speed = 30464;
							this.phase = 99;
						}
						break;
						
					case 2:
						chaseActive = true;
						// While the player scrapes the edge, the chase removes a quarter of the
						// player's speed each frame.
						if (Math.abs(GameCanvas.player.worldX) >= GameCanvas.edgeLimit) {
							GameCanvas.player.speed *= 6;
							GameCanvas.player.speed /= 8;
						}
						// At a player speed of 20 or less (speed / 512), the chase ends with
						// state 17.
						if (GameCanvas.player.speed / 512 <= 20) {
							this.setAnimation(1);
							GameCanvas.state = 17;
							this.phase = 98;
							this.targetDelta = -1280;
							break;
						}
						// Unknocked, it steers toward the player 5 units per frame. Knocked
						// (0x40000), it takes a third of the push, decays it by 7/8 and clears the
						// flag at 0.
						if ((this.stateFlags & 0x40000) == 0) {
							if (this.worldX < GameCanvas.player.worldX) {
								this.steerAdjust += 5;
							} else if (this.worldX > GameCanvas.player.worldX) {
								this.steerAdjust -= 5;
							}
						} else {
							if (this.params[0] != 0) {
								this.steerAdjust = this.params[0] / 3;
								this.params[0] = 0;
							} else {
								this.steerAdjust *= 7;
								this.steerAdjust /= 8;
								if (this.steerAdjust == 0) {
									this.stateFlags &= ~0x40000;
								}
							}
						}
						if (this.steerAdjust > 25) {
							this.steerAdjust = 25;
						} else if (this.steerAdjust < -25) {
							this.steerAdjust = -25;
						}
						this.worldX += this.steerAdjust;
						// Near the edge it is nudged back inward, by 1 on the left and 2 on the
						// right.
						if (Math.abs(this.worldX) >= GameCanvas.edgeLimit - 15) {
							if (this.worldX < 0) {
								this.steerAdjust++;
							} else {
								this.steerAdjust -= 2;
							}
						}
						this.worldY = 0;
						this.offsetY = 0;
						// Player nitro pushes it back, and the player's skid flag lets it gain.
						if (GameCanvas.player.params[2] != 0) {
							this.targetDelta = -5;
							this.speed -= 1536;
						} else if ((GameCanvas.player.stateFlags & 0x10000) != 0) {
							this.targetDelta = 0;
							this.speed += 1536;
						}
						// `targetDelta` pulls the lead toward 53248 and is clamped to ±10. Each
						// pending step moves the lead by 256.
						if (this.speed > 53248) {
							this.targetDelta--;
						} else {
							this.targetDelta++;
						}
						if (this.targetDelta > 10) {
							this.targetDelta = 10;
						} else if (this.targetDelta < -10) {
							this.targetDelta = -10;
						}
						if (this.targetDelta > 0) {
							this.targetDelta--;
							this.speed += 256;
							if (this.animIndex != 0) {
								this.setAnimation(0);
							}
						} else if (this.targetDelta < 0) {
							this.targetDelta++;
							this.speed -= 256;
						}
						if (this.speed > 78080) {
							this.speed = 78080;
							if (this.targetDelta > 0) {
								this.targetDelta = 0;
							}
						} else if (this.speed < 30464) {
							this.speed = 30464;
							this.phase = 99;
							GameCanvas.earningsByType[0]++;
							GameCanvas.roundEarnings += 5000;
							GameCanvas.score += 200;
							GameCanvas.moneyDirty = true;
							GameCanvas.recordEvent(35, 13);
						}
						this.trackPos = GameCanvas.player.trackPos + 17920 + this.speed;
						// Going 10 past the edge also ends the chase with the same reward.
						if (Math.abs(this.worldX) >= GameCanvas.edgeLimit + 10) {
							this.phase = 98;
							this.targetDelta = -1280;
							this.setAnimation(1);
							GameCanvas.earningsByType[0]++;
							GameCanvas.roundEarnings += 5000;
							GameCanvas.score += 200;
							GameCanvas.moneyDirty = true;
							GameCanvas.recordEvent(35, 13);
						}
						break;
						
					case 98:
						// Leaving: the lead shrinks by 1280 per frame as it slides back to centre,
						// then switches to phase 99.
						chaseActive = false;
						if (this.worldX > 0) {
							this.worldX--;
						} else if (this.worldX < 0) {
							this.worldX++;
						}
						this.trackPos = GameCanvas.player.trackPos + 17920 + this.speed;
						this.speed -= 1280;
						if (this.speed < 30464) {
							this.speed = 30464;
							this.phase = 99;
						}
						break;
						
					case 99:
						GameCanvas.removeActor(this);
						GameCanvas.bossActor = null;
						chaseActive = false;
						GameCanvas.bossTimer = 0;
						break;
				}
				break;
		}
		return true;
	}
	
	/**
	 * Creates type-7 effect sprites at screen point (x, y) from the state flags, sending them to
	 * `GameCanvas.addEffect` rather than the actor list.
	 */
	public final void spawnEffect(int x, int y) {
		// Only the first matching flag spawns an effect. params[5] counts calls and throttles
		// spawning: 0x200 spawns on every other call, 0x100 on every eighth.
		if ((this.stateFlags & 0x2000000) != 0) {
			spawned = new Racer(GameCanvas.spriteBanks[29], 7, null, false);
			spawned.setAnimation(0 + GameCanvas.stateTimer % 5);
			spawned.worldX = x;
			GameCanvas.spriteBanks[29].setFrame(0);
			spawned.worldY = y - 16;
			spawned.trackPos = -1;
			GameCanvas.addEffect(spawned);
		} else if ((this.stateFlags & 0x200) != 0) {
			if ((this.params[5] & 1) == 0) {
				spawned = new Racer(GameCanvas.spriteBanks[26], 7, null, false);
				spawned.setAnimation(9);
				spawned.worldX = x;
				spawned.worldY = y - 16;
				spawned.trackPos = -1;
				GameCanvas.addEffect(spawned);
			}
		} else if ((this.stateFlags & 0x100) != 0) {
			// Scrape effect: the row shifts by 0 or 2 on alternate calls, and the frame depends on
			// which side of centre the car is.
			int yOffset = y + ((this.params[5] & 1) << 1);
			if ((this.params[5] & 7) == 0) {
				spawned = new Racer(GameCanvas.spriteBanks[26], 7, null, false);
				if (this.worldX < 0) {
					spawned.setAnimation(3);
				} else {
					spawned.setAnimation(2);
				}
				spawned.worldX = x;
				spawned.worldY = yOffset - 16;
				spawned.trackPos = -1;
				GameCanvas.addEffect(spawned);
			}
		} else if ((this.stateFlags & 0x1800) != 0) {
			// 0x1800 plays a sound on each call. 0x800 and 0x1000 each add a sprite one pixel
			// apart, and 0x2000 picks their frames.
			int xOffset = x + ((this.params[5] & 1) << 1);
			GameCanvas.playSound(1, 1);
			if ((this.stateFlags & 0x800) != 0) {
				spawned = new Racer(GameCanvas.spriteBanks[26], 7, null, false);
				if ((this.stateFlags & 0x2000) != 0) {
					spawned.setAnimation(5);
				} else {
					spawned.setAnimation(6);
				}
				spawned.worldX = xOffset + 1;
				spawned.worldY = y - 16 + 4;
				spawned.trackPos = 1;
				GameCanvas.addEffect(spawned);
			}
			if ((this.stateFlags & 0x1000) != 0) {
				spawned = new Racer(GameCanvas.spriteBanks[26], 7, null, false);
				if ((this.stateFlags & 0x2000) != 0) {
					spawned.setAnimation(7);
				} else {
					spawned.setAnimation(8);
				}
				spawned.worldX = xOffset - 1;
				spawned.worldY = y - 16 + 4;
				spawned.trackPos = 1;
				GameCanvas.addEffect(spawned);
			}
		} else if ((this.stateFlags & 0x400) != 0) {
			// The drift request spawns only during the first drift stage, with the frame chosen by
			// keys 0x904.
			if ((this.stateFlags & 0x80000) != 0) {
				spawned = new Racer(GameCanvas.spriteBanks[26], 7, null, false);
				if ((GameCanvas.pressedKeys & 0x904) != 0) {
					spawned.setAnimation(0);
				} else {
					spawned.setAnimation(1);
				}
				spawned.worldX = x;
				spawned.worldY = y - 16;
				spawned.trackPos = -1;
				GameCanvas.addEffect(spawned);
			}
		} else if ((this.stateFlags & 0x4000) != 0) {
			GameCanvas.playSound(2, 1);
			spawned = new Racer(GameCanvas.spriteBanks[26], 7, null, false);
			spawned.setAnimation(15);
			spawned.worldX = x;
			spawned.worldY = y - 16;
			spawned.trackPos = -1;
			GameCanvas.addEffect(spawned);
		}
		this.params[5]++;
		// This clears bits 0x100 through 0x4000 (0x7f00 in total), so those flags request an effect
		// for one frame only.
		this.stateFlags &= ~0x7f00;
	}
}
