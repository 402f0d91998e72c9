/*
 * Runs the moving platforms of the current level. loadLevel builds a set of Mover objects for the
 * level, movePlatforms slides each one back and forth between two limits, checkCollisions lands
 * the player on them, and draw paints them with the level scroll applied. The state these share is
 * each Mover's done flag. checkCollisions sets it when the player lands on or stands on a
 * platform, and movePlatforms then adds that platform's step to the player's velocity so the
 * player rides along. Player data and the pose cursor are read and written through the
 * LoadingScreen passed to the constructor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MovingPlatforms {
	private LoadingScreen game;

	/**
	 * Only the first count entries are used. Levels without platforms set count to 0 and leave the
	 * array as it was, so every loop here skips it.
	 */
	Mover[] platforms;
	int count = 0;
	/**
	 * Every platform in every level gets this 40 by 20 size.
	 */
	private int platformWidth = 40;
	private int platformHeight = 20;
	/**
	 * Set by checkCollisions when any platform has done set; loadLevel and updatePlatforms clear
	 * it.
	 */
	boolean onPlatform;

	/**
	 * One image shared by all platforms, loaded again on each loadLevel.
	 */
	ImageHolder image;



	public MovingPlatforms(LoadingScreen gm) {
		game = gm;
	}

	/**
	 * Each case resets a fresh Mover before configuring it, so nothing carries over from the
	 * previous level. Only levels 1, 2, 4, 5, 6, 7 and 8 get platforms.
	 */
	public final void loadLevel() {
		int i;
		image = new ImageHolder();
		image.loadImage(5123);
		switch (LoadingScreen.level) {

			case 1:
				count = 2;
				platforms = new Mover[count];
				for (i = 0; i < count; i++) {
					platforms[i] = new Mover();
					platforms[i].reset();
				}
				platforms[0].configure(420,100,420,244,platformWidth,platformHeight,(byte) 3,(byte) 2,(byte) 20);
				platforms[1].configure(420,430,420,320,platformWidth,platformHeight,(byte) 3,(byte) 3,(byte) 20);
				onPlatform = false;
				break;

			case 2:

				count = 4;
				platforms = new Mover[count];
				for (i = 0; i < count; i++) {
					platforms[i] = new Mover();
					platforms[i].reset();
				}

				platforms[0].configure(270, 180, 270, 130, platformWidth, platformHeight, (byte) 2, (byte) 3, (byte) 15);
				platforms[1].configure(210, 90, 290, 90, platformWidth, platformHeight, (byte) 0, (byte) 0, (byte) 30);
				platforms[2].configure(380, 150, 380, 110, platformWidth, platformHeight, (byte) 2, (byte) 3, (byte) 15);
				platforms[3].configure(530, 180, 530, 100, platformWidth, platformHeight, (byte) 2, (byte) 3, (byte) 20);
				onPlatform = false;
				break;

			case 4:
				count = 2;
				platforms = new Mover[count];
				for (i = 0; i < count; i++) {
					platforms[i] = new Mover();
					platforms[i].reset();
				}

				platforms[0].configure(220, 470, 220, 420, platformWidth, platformHeight, (byte) 2, (byte) 3, (byte) 15);
				platforms[1].configure(280, 470, 280, 560, platformWidth, platformHeight, (byte) 3, (byte) 2, (byte) 15);

				onPlatform = false;
				break;

			case 5:

				count = 3;
				platforms = new Mover[count];
				for (i = 0; i < count; i++) {
					platforms[i] = new Mover();
					platforms[i].reset();
				}

				platforms[0].configure(320, 410, 320, 240, platformWidth, platformHeight, (byte) 2, (byte) 3, (byte) 40);
				platforms[1].configure(460, 540, 460, 430, platformWidth, platformHeight, (byte) 2, (byte) 3, (byte) 25);
				platforms[2].configure(460, 290, 460, 200, platformWidth, platformHeight, (byte) 2, (byte) 3, (byte) 25);

				onPlatform = false;
				break;

			case 6:
				count = 1;
				platforms = new Mover[count];
				for (i = 0; i < count; i++) {
					platforms[i] = new Mover();
					platforms[i].reset();
				}

				platforms[0].configure(590, 240, 590, 180, platformWidth, platformHeight, (byte) 2, (byte) 3, (byte) 40);
				break;

			case 7:

				count = 3;
				platforms = new Mover[count];
				for (i = 0; i < count; i++) {
					platforms[i] = new Mover();
					platforms[i].reset();
				}

				platforms[0].configure(220, 120, 220, 170, platformWidth, platformHeight, (byte) 3, (byte) 2, (byte) 20);
				platforms[1].configure(1450, 120, 1570, 120, platformWidth, platformHeight, (byte) 0, (byte) 0, (byte) 40);
				platforms[2].configure(1760, 100, 1660, 100, platformWidth, platformHeight, (byte) 1, (byte) 1, (byte) 40);
				break;

			case 8:
				count = 6;
				platforms = new Mover[count];
				for (i = 0; i < count; i++) {
					platforms[i] = new Mover();
					platforms[i].reset();
				}

				platforms[0].configure(90, 90, 90, 130, platformWidth, platformHeight, (byte) 3, (byte) 2, (byte) 20);
				platforms[1].configure(170, 90, 170, 50, platformWidth, platformHeight, (byte) 2, (byte) 3, (byte) 20);
				platforms[2].configure(250, 90, 350, 90, platformWidth, platformHeight, (byte) 0, (byte) 0, (byte) 40);
				platforms[3].configure(520, 90, 420, 90, platformWidth, platformHeight, (byte) 1, (byte) 1, (byte) 40);
				platforms[4].configure(600, 90, 600, 50, platformWidth, platformHeight, (byte) 2, (byte) 3, (byte) 20);
				platforms[5].configure(680, 50, 680, 90, platformWidth, platformHeight, (byte) 3, (byte) 2, (byte) 20);

				onPlatform = false;
				break;

			// Any other level has no platforms, and count 0 makes movePlatforms, checkCollisions
			// and draw do nothing.
			default:
				count = 0;
				break;
		}
	}

	/**
	 * Calls reset on each current platform and clears onPlatform, without calling configure again
	 * as loadLevel does.
	 */
	public final void updatePlatforms() {
		int i;
		for (i = 0; i < count; i++) {
			platforms[i].reset();
		}
		onPlatform = false;
	}

	/**
	 * Moves each platform by steps per call along its current axis. A move that would pass a limit
	 * is not made; the axis just flips, so the platform pauses for one call at each end. Example:
	 * with steps 20, bounds.x 400 and a limit of 420, 420 <= 420 moves it to 420; on the next call
	 * 440 > 420, so the axis flips to 1 instead.
	 */
	public final void movePlatforms() {
		int i;
		for (i = count - 1; i >= 0; i--) {
			Mover tPlatform = platforms[i];
			// axis 0/1: moving along x forward/back, 3/2: moving along y forward/back
			if (tPlatform.axis == 0) {
				// Mode 0 makes startX the lower x limit and endX the upper one; any other mode
				// swaps the two limits.
				if (tPlatform.mode == 0) {
					if (tPlatform.bounds.x + (tPlatform.steps) <= tPlatform.endX) {
						tPlatform.bounds.x = tPlatform.bounds.x + tPlatform.steps;
						// While the player stands on this platform, the same step is added to the
						// player's velocity, so the player moves with it.
						if (tPlatform.done) {
							game.actor.player.velocity.x = game.actor.player.velocity.x + tPlatform.steps;
						}
					} else {
						tPlatform.axis = 1;
					}
				} else {
					if (tPlatform.bounds.x + (tPlatform.steps) <= tPlatform.startX) {
						tPlatform.bounds.x = tPlatform.bounds.x + tPlatform.steps;
						if (tPlatform.done) {
							game.actor.player.velocity.x = game.actor.player.velocity.x + tPlatform.steps;
						}
					} else {
						tPlatform.axis = 1;
					}
				}
			} else if (tPlatform.axis == 1) {
				if (tPlatform.mode == 0) {
					if (tPlatform.bounds.x - (tPlatform.steps) >= tPlatform.startX) {
						tPlatform.bounds.x = tPlatform.bounds.x - tPlatform.steps;
						if (tPlatform.done) {
							game.actor.player.velocity.x = game.actor.player.velocity.x - tPlatform.steps;
						}
					} else {
						tPlatform.axis = 0;
					}
				} else {
					if (tPlatform.bounds.x - (tPlatform.steps) >= tPlatform.endX) {
						tPlatform.bounds.x = tPlatform.bounds.x - tPlatform.steps;
						if (tPlatform.done) {
							game.actor.player.velocity.x = game.actor.player.velocity.x - tPlatform.steps;
						}
					} else {
						tPlatform.axis = 0;
					}
				}
			} else if (tPlatform.axis == 3) {
				// Mode 2 makes startY the lower y limit and endY the upper one; any other mode
				// swaps them, as on the x axis.
				if (tPlatform.mode == 2) {
					if (tPlatform.bounds.y + (tPlatform.steps) <= tPlatform.endY) {
						tPlatform.bounds.y = tPlatform.bounds.y + tPlatform.steps;
						if (tPlatform.done) {
							game.actor.player.velocity.y = game.actor.player.velocity.y + tPlatform.steps;
						}
					} else {
						tPlatform.axis = 2;
					}
				} else {
					if (tPlatform.bounds.y + (tPlatform.steps) <= tPlatform.startY) {
						tPlatform.bounds.y = tPlatform.bounds.y + tPlatform.steps;
						if (tPlatform.done) {
							game.actor.player.velocity.y = game.actor.player.velocity.y + tPlatform.steps;
						}
					} else {
						tPlatform.axis = 2;
					}
				}
			} else if (tPlatform.axis == 2) {
				if (tPlatform.mode == 2) {
					if (tPlatform.bounds.y - (tPlatform.steps) >= tPlatform.startY) {
						tPlatform.bounds.y = tPlatform.bounds.y - tPlatform.steps;
						if (tPlatform.done) {
							game.actor.player.velocity.y = game.actor.player.velocity.y - tPlatform.steps;
						}
					} else {
						tPlatform.axis = 3;
					}
				} else {
					if (tPlatform.bounds.y - (tPlatform.steps) >= tPlatform.endY) {
						tPlatform.bounds.y = tPlatform.bounds.y - tPlatform.steps;
						if (tPlatform.done) {
							game.actor.player.velocity.y = game.actor.player.velocity.y - tPlatform.steps;
						}
					} else {
						tPlatform.axis = 3;
					}
				}
			}
			platforms[i] = tPlatform;
		}
	}

	/**
	 * Tests the player's next position (position plus velocity) against every platform and sets
	 * each platform's done flag from the result. It then updates onPlatform and activeIndex.
	 */
	public final void checkCollisions() {

		Rect player = new Rect();

		player.x = game.actor.player.position.x + game.actor.player.velocity.x;
		player.y = game.actor.player.position.y + game.actor.player.velocity.y;
		player.width = game.actor.player.velocity.width;
		player.height = game.actor.player.velocity.height;

		// In state 8 the probe shrinks to a 2-pixel strip at the frame's x offset from stageData.
		// The offset is measured from the player's left edge when mode is 0 and from the right
		// edge otherwise.
		if (game.actor.player.state == 8) {
			game.cursor = game.actor.stageData.getPosition(8, game.actor.player.frame);
			if (game.actor.player.mode == 0) {
				player.x = game.actor.player.position.x + game.cursor.x;
				player.width = 2;
			} else {
				player.x = game.actor.player.position.x + game.actor.player.position.width
						- game.cursor.x;
				player.width = 2;
			}
			player.height = game.actor.player.velocity.height;
			player.y = game.actor.player.position.y + game.actor.player.velocity.y;
		}

		for (int i = count - 1; i >= 0; i--) {
			Mover platform = platforms[i];
			platform.hitBounds.x = platform.bounds.x;
			// The hit box sits one tile height below the drawn bounds.
			platform.hitBounds.y = platform.bounds.y + TileMap.tileHeight;

			// side flags of the overlap between the player and the platform
			int cl = LoadingScreen.collisionFlags(player, platform.hitBounds);
			// Bit 0x02 marks the platform done in any player state. Only states 3, 5, 7 and 1 are
			// snapped so the player's bottom rests on hitBounds.y: with hitBounds.y 300 and height
			// 40, position.y becomes 260.
			if ((cl & 0x02) == 0x02) {
				if ((game.actor.player.state == 3)
						|| (game.actor.player.state == 5)
						|| (game.actor.player.state == 7)
						|| (game.actor.player.state == 1)) {
					game.actor.player.position.y = platform.hitBounds.y - game.actor.player.velocity.height;
					game.actor.player.velocity.y = 0;

					// State 1 keeps its pose. The other states switch to pose 0, using the offset
					// stageData gives for the current state and frame.
					if (game.actor.player.state != 1) {
						game.cursor = game.actor.stageData.getOffset(game.actor.player.state, game.actor.player.frame,
								0, game.actor.player.facingLeft);
						game.setActorPose(0, game.cursor);
					}

				}
				platform.done = true;
			}

			// Bit 0x10 without 0x02 lands only states 3, 5 and 7, and marks the platform done only
			// for them.
			if (((cl & 0x10) == 0x10) && ((cl & 0x02) != 0x02)) {
				if ((game.actor.player.state == 3)
						|| (game.actor.player.state == 5)
						|| (game.actor.player.state == 7)) {
					game.actor.player.position.y = platform.hitBounds.y - game.actor.player.velocity.height;
					game.actor.player.velocity.y = 0;

					game.cursor = game.actor.stageData.getOffset(game.actor.player.state, game.actor.player.frame, 0,
							game.actor.player.facingLeft);
					game.setActorPose(0, game.cursor);

					platform.done = true;
				}
			}

			// With neither bit set the player is off this platform, so it stops carrying the
			// player.
			if (((cl & 0x02) != 0x02) && ((cl & 0x10) != 0x10)) {
				platform.done = false;
			}
			platforms[i] = platform;
		}
		
		boolean hold = false;
		// Scans from the highest index, so when several platforms are done, activeIndex names the
		// highest-numbered one. When none is done, activeIndex keeps its old value.
		for (int j = count - 1; j >= 0; j--) {
			if (platforms[j].done) {
				hold = true;
				activeIndex = j;
				break;
			}
		}
		onPlatform = hold;

	}

	/**
	 * Draws the image's top-left region at each platform's width and height, shifted by the level
	 * scroll.
	 */
	public final void draw(Graphics graphics) {
		for (int i = count - 1; i >= 0; i--) {

			Surface.drawImageRegion(graphics, image, platforms[i].bounds.x - LoadingScreen.scrollX,
					platforms[i].bounds.y - LoadingScreen.scrollY,
					0, 0, platforms[i].bounds.width, platforms[i].bounds.height,
					0);
		}
	}

	/**
	 * Static, so it is shared by all instances; holds the index of the platform last found under
	 * the player.
	 */
	static int activeIndex;
}
