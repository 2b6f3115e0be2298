/*
 * Loads one level's tile map and object layout from two resources, turns the layout into game
 * objects, answers tile and collision queries, steers a camera toward a target and draws the map.
 * The constructor reads the .dat file (tile size, tile flags, zones, messages), then the .mdb file
 * (grid and object tables), then the tile-sheet image. createEntities or createEntitiesAlt must
 * run next, because they fill the buttons, pickups, turrets and hazards arrays that the update,
 * render and base/flag getters read. Units and the player live in static GameCanvas fields shared
 * with the rest of the game, and release clears them along with this object's arrays. Drawing goes
 * straight to GameCanvas.screenGraphics unless the static buffered flag is set; with it set, a
 * wrapping off-screen buffer repaints only newly exposed tiles.
 */
package unnamed;

import Default.MainMIDlet;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player2 {

	/**
	 * Mode 2 always loads level "99" with tile set 1. Other modes load the named level and pick
	 * the tile set from levelStart in groups of three: levelStart 1 to 3 gives mapCell1 and 4 to 6
	 * gives mapCell2. Both level files are read before createBuffer because it rounds to the
	 * tileWidth and tileHeight that those files set.
	 */
	public Player2(String level) {
		if (GameCanvas.gameMode != 2) {
			loadLevelData(level);
			loadEntityData(level);
			GameImages.spareImage = GameImages.loadImage("res/level/mapCell" + ((GameConstants.levelStart - 1) / 3 + 1));
			if(!buffered){ // 关闭静帧背景
				GameImages.spareImage2 = GameImages.loadImage("res/level/mapBack" + ((GameConstants.levelStart - 1) / 3 + 1));
			}
			GameCanvas.resetCounters();
			if (buffered) {
				createBuffer(320,240);// 创建屏幕尺寸的缓冲区
			}
		} else {
			loadLevelData("99");
			loadEntityData("99");
			GameImages.spareImage = GameImages.loadImage("res/level/mapCell1");
			if(!buffered){
				GameImages.spareImage2 = GameImages.loadImage("res/level/mapBack1");
			}
			GameCanvas.resetCounters();
			if (buffered) {
				createBuffer(320,240);// 创建屏幕尺寸的缓冲区
			}
		}
	}

	public final void setTarget(int targetX, int targetY) {
		// Each call also puts the horizontal focus back to 160, the middle of the 320-wide view,
		// and leaves focusY as it is. updateCamera then moves the camera until targetX sits at
		// cameraX + focusX.
		this.targetX = targetX;
		this.targetY = targetY;
		setFocusX(160);
	}

	public final BonusController[] getHazards() {
		// In versus mode a new empty array replaces the field on every call, so callers get
		// nothing to iterate. createEntitiesAlt never fills hazards.
		if(GameConstants.versusMode){
			hazards = new BonusController[0];
		}
		return hazards;
	}

	public final Bot getEnemyBase() {
		// The four base and flag indices are set by createEntities or createEntitiesAlt from each
		// box's mode (0 to 3). When no box had a given mode its index stays 0, so the getter
		// returns the first box.
		return buttons[this.enemyBaseIndex];
	}

	public final Bot getPlayerBase() {
		return buttons[this.playerBaseIndex];
	}

	public final Bot getEnemyCarriedFlag() {
		return buttons[this.enemyCarriedFlagIndex];
	}

	public final Bot getPlayerCarriedFlag() {
		return buttons[this.playerCarriedFlagIndex];
	}

	private void setFocusX(int focus) {
		this.focusX = (short) focus;
	}

	public final Rect getCameraRect() {
		// Returns a new Rect on every call, always 320 by 240 at the camera position in map
		// pixels, whatever viewportWidth and viewportHeight hold.
		Rect rect;
		(rect = new Rect()).x = this.cameraX;
		rect.y = this.cameraY;
		rect.width = 320;
		rect.height = 240;
		return rect;
	}

	// 刷新摄像机
	public final void updateCamera() {
		// Moves the camera 2 px per step on each axis toward the point where the target sits at
		// (cameraX+focusX, cameraY+focusY). It runs up to cameraStepsX steps for x and
		// cameraStepsY for y, so one call moves at most 64 px across and 120 px vertically.
		// Example: cameraX 0, focusX 160 and targetX 400 give 32 steps right, ending at cameraX
		// 64. The loop ends early once both axes are within 4 px, and cameraMoving reports whether
		// a step moved.
		int xStep = 0; // X轴到位标志
		int yStep = 0; // Y轴到位标志
		this.cameraMoving = false; // 摄像机移动状态
		int step = 0; // 已移动次数
		while (true) {
			if (step < cameraStepsX || step < cameraStepsY) {
				if (step < cameraStepsX) {
					if (xStep == 0) {
						// An axis counts as settled once the gap is 4 px or less. With 2 px steps
						// this keeps the camera from stepping back and forth across the target.
						if (Math.abs(targetX - (cameraX + focusX)) <= 4) { // 防晃动
							xStep = 1;
							this.cameraMoving = false;
						} else if ((targetX - cameraX > focusX) // 目标-视点>焦点
								&& (cameraX < grid[0].length * tileWidth - 320)) { // 相机小于地图宽度-屏幕宽度
							cameraX += 2;
							this.cameraMoving = true;
						} else if ((targetX - cameraX < focusX) && (cameraX > 0)) {
							cameraX -= 2;
							this.cameraMoving = true;
						}
					}
				}
				if (step < cameraStepsY) {
					if (yStep == 0) {
						if (Math.abs(targetY - (cameraY + focusY)) <= 4) {
							yStep = 1;
						} else if ((targetY - cameraY > focusY)
								&& (cameraY < grid.length * tileHeight - 240)) {
							cameraY += 2;
							this.cameraMoving = true;
						} else if ((targetY - cameraY < focusY) && (cameraY > 0)) {
							cameraY -= 2;
							this.cameraMoving = true;
						}
					}
				}
				// Both axes must have settled to leave early; otherwise the loop runs until both
				// step budgets are spent.
				if ((xStep != 0) && (yStep != 0)) {
					break;
				}
				step++;
				continue;
			}
			break;
		}
	}

	// 获得所在实体地面的左右范围
	public final int[] getFloorSpan(int x, int y) {
		// Takes tile coordinates, not pixels. Starting from a tile that isSolidTile accepts, it
		// scans the row both ways to the nearest tile with flags 0 (or an empty cell) and returns
		// {left, right, row}. Example: columns 3 to 7 with non-zero flags and x 5 give {3, 7, y}.
		// The scan stops only at flags 0, so tiles that isSolidTile rejects, such as flags 1 or
		// 32, still extend the span.
		if (!isSolidTile(x, y)) { // 所取位置不是实体地形
			return null;
		}
		int[] wallData = {0, -1, y}; // 左边界, 右边界, 行
		short type; // 图块属性
		// 向右扫描
		for (int i = x; i < grid[y].length; i++) {
			if (grid[y][i] == -1) // 空格子标记为透空
			{
				type = 0;
			} else {
				type = tileFlags[grid[y][i]]; // 从属性表中取得图块属性
			}
			if (type == 0) {
				wallData[1] = i - 1; // 减1记录右边界
				break;
			}
		}
		// 向左扫描
		for (int j = x; j >= 0; j--) {
			if (grid[y][j] == -1) // 空格子标记为透空
			{
				type = 0;
			} else {
				type = tileFlags[grid[y][j]]; // 从属性表中取得图块属性
			}
			if (type == 0) {
				wallData[0] = j + 1; // 加1记录左边界
				break;
			}
		}

		// With no open tile to the right, -1 becomes the row length, one past the last column.
		// With no open tile to the left, the left bound stays 0.
		if (wallData[1] == -1) {
			wallData[1] = grid[y].length;
		}
		return wallData;
	}

	// 下方是否有实体地形
	public final boolean hasGroundBelow(int x, int y) {
		// Takes pixels. The scan starts two tile rows below the row holding y. With tileHeight 24
		// and y 100 that row is 4, so rows 6 and down are checked in column x/tileWidth. Any
		// non-zero flag value counts as ground, and a position whose next row is the last row
		// reports false at once.
		int col = x / tileWidth;
		int row = y / tileHeight + 1;
		if (row == grid.length - 1) {
			return false;
		}
		for (int r = row + 1; r < grid.length; r++) {
			short type;
			if (grid[r][col] == -1) {
				type = 0;
			} else {
				type = tileFlags[grid[r][col]];
			}
			if (type != 0) {
				return true;
			}
		}
		return false;
	}

	// 得到一个图块属性
	public final short getTileFlags(int x, int y) {
		// Takes pixels and converts them to a tile. An empty cell (-1) reads as 0. Any exception
		// from the lookup gives 128, for example a position off the grid or a negative tile value
		// other than -1.
		try {
			short type;
			if ((type = (short) grid[y / tileHeight][x / tileWidth]) == -1) {
				return 0;
			}
			return tileFlags[type];
		} catch (Exception e) {
		}
		return 128; // 越界
	}

	// 是否空地形
	public final boolean isOpenTile(int x, int y) {
		// Takes tile coordinates. An empty cell is looked up as tile 0, so it counts as open only
		// when tile 0's flags are -1 or 0. Positions off the grid return false.
		try {
			short type;
			if ((type = (short) grid[y][x]) == -1) {
				type = 0;
			}
			switch (tileFlags[type]) {
			case -1:
			case 0:
				return true;
			default:
				break;
			}
		} catch (Exception e) {
		}
		return false;
	}

	// 是否有实体地形
	public final boolean isSolidTile(int x, int y) {
		// Takes tile coordinates. Only the exact flag values listed count as non-solid. A combined
		// value such as 3 (1|2), or any value with 64 or 128 set, counts as solid. Empty cells are
		// not solid; positions off the grid are.
		try {
			short type;
			if ((type = (short) grid[y][x]) == -1) {
				return false;
			}
			switch (tileFlags[type]) {
			case -1:
			case 0:
			case 32:
			case 1:
			case 2:
			case 4:
			case 8:
			case 16:
				return false;
			default:
				break;
			}
		} catch (Exception e) {
			return true; // 越界
		}
		return true;
	}

	// 得到一个碰撞信息
	public final short getCollision(Object o) {
		// Takes the sprite position in pixels and samples three tiles in the row that contains y:
		// one at x and one at each of x ± half the collision width. A Monster uses its hitWidth,
		// an Enemy 15 and a Bot 25. Any other object type keeps x, y and width at 0 and so samples
		// tile (0,0).
		try {
			int x = 0;
			int y = 0;
			byte collisionWidth = 0;
			if (o instanceof Monster) {
				Monster m;
				x = (m = (Monster) o).sprite.offsetX;
				y = m.sprite.offsetY;
				collisionWidth = m.hitWidth;
				// A riding monster is reported as 128 before any tile is read.
				if(m.riding ){
					return 128;
				}
			}else if (o instanceof Enemy) {
				Enemy tp;
				x = (tp = (Enemy) o).sprite.offsetX;
				y = tp.sprite.offsetY;
				collisionWidth = 15;
			}else if (o instanceof Bot) {
				Bot tp;
				x = (tp = (Bot) o).sprite.offsetX;
				y = tp.sprite.offsetY;
				collisionWidth = 25;
			}

			// 碰撞位置中心点
			short tile = -1;
			// Integer division truncates toward zero, so an x - width/2 from -23 to -1 still lands
			// in column 0 instead of throwing. Other indices off the grid throw, and the method
			// then returns 0.
			if (grid[(y / tileHeight)][(x / tileWidth)] != -1) {
				tile = tileFlags[grid[(y / tileHeight)][(x / tileWidth)]];
			}
			if (tile == -1) {
				tile = 0;
			}

			// 碰撞位置左侧
			short tileLeft = -1;
			if (grid[(y / tileHeight)][((x - collisionWidth / 2) / tileWidth)] != -1) {
				tileLeft = tileFlags[grid[(y / tileHeight)][((x - collisionWidth / 2) / tileWidth)]];
			}
			if (tileLeft == -1) {
				tileLeft = 0;
			}

			// 碰撞位置右侧
			short tileRight = -1;
			if (grid[(y / tileHeight)][((x + collisionWidth / 2) / tileWidth)] != -1) {
				tileRight = tileFlags[grid[(y / tileHeight)][((x + collisionWidth / 2) / tileWidth)]];
			}
			if (tileRight == -1) {
				tileRight = 0;
			}

			// 中心点碰撞处理
			if ((tile & 0x4) != 0) {
				return 4;
			}

			if ((tile & 0x1) != 0) {
				return 1;
			}

			if ((tile & 0x2) != 0) {
				return 2;
			}

			if ((tile & 0x8) != 0) {
				return 8;
			}

			if (((tile & 0x40) != 0) || ((tileLeft & 0x40) != 0)
					|| ((tileRight & 0x40) != 0)) {
				// These three results require y to sit exactly on a tile boundary; otherwise -1 is
				// returned. Example with tileHeight 24: a left sample with 0x10 and y 48 gives 16,
				// while y 50 gives -1.
				if ((y) % tileHeight != 0) {
					return -1;
				}
				return 64;
			}

			if (((tile & 0x10) != 0) || ((tileLeft & 0x10) != 0)
					|| ((tileRight & 0x10) != 0)) {
				if ((y) % tileHeight != 0) {
					return -1;
				}
				return 16;
			}

			if (((tile & 0x80) != 0) || ((tileLeft & 0x80) != 0)
					|| ((tileRight & 0x80) != 0)) {
				if ((y) % tileHeight != 0) {
					return -1;
				}
				return 128;
			}

			return 0;
		} catch (Exception e) {
			// 越界
		}
		return 0;
	}

	// 碰撞前方检测
	public final short getCollisionAhead(Object o) {
		// Uses the same sampling and priority as getCollision. For a Monster the centre moves a
		// third of a tile toward its facing, to the left when mirrorX is set (8 px with 24 px
		// tiles). Any other object keeps x and y at 0, and any exception returns 0.
		try {
			int x = 0;
			int y = 0;
			byte collisionWidth = 0;
			if (o instanceof Monster) {
				int orgx;
				Monster m;
				orgx = (m = (Monster) o).sprite.offsetX;
				y = m.sprite.offsetY;
				if (m.sprite.mirrorX) {
					x = orgx - tileWidth / 3;
				} else {
					x = orgx + tileWidth / 3;
				}
				collisionWidth = m.hitWidth;
				if(m.riding ){
					return 128;
				}
			}

			short tile = -1;
			if (grid[(y / tileHeight)][(x / tileWidth)] != -1) {
				tile = tileFlags[grid[(y / tileHeight)][(x / tileWidth)]];
			}
			if (tile == -1) {
				tile = 0;
			}

			short tileLeft = -1;
			if (grid[(y / tileHeight)][((x - collisionWidth / 2) / tileWidth)] != -1) {
				tileLeft = tileFlags[grid[(y / tileHeight)][((x - collisionWidth / 2) / tileWidth)]];
			}
			if (tileLeft == -1) {
				tileLeft = 0;
			}

			short tileRight = -1;
			if (grid[(y / tileHeight)][((x + collisionWidth / 2) / tileWidth)] != -1) {
				tileRight = tileFlags[grid[(y / tileHeight)][((x + collisionWidth / 2) / tileWidth)]];
			}
			if (tileRight == -1) {
				tileRight = 0;
			}

			// 中心点
			if ((tile & 0x4) != 0) {
				return 4;
			}

			if ((tile & 0x1) != 0) {
				return 1;
			}

			if ((tile & 0x2) != 0) {
				return 2;
			}

			if ((tile & 0x8) != 0) {
				return 8;
			}

			if (((tile & 0x40) != 0) || ((tileLeft & 0x40) != 0)
					|| ((tileRight & 0x40) != 0)) {
				if ((y) % tileHeight != 0) {
					return -1;
				}
				return 64;
			}

			if (((tile & 0x10) != 0) || ((tileLeft & 0x10) != 0)
					|| ((tileRight & 0x10) != 0)) {
				if ((y) % tileHeight != 0) {
					return -1;
				}
				return 16;
			}

			if (((tile & 0x80) != 0) || ((tileLeft & 0x80) != 0)
					|| ((tileRight & 0x80) != 0)) {
				if ((y) % tileHeight != 0) {
					return -1;
				}
				return 128;
			}

			return 0;
		} catch (Exception e) {
			// 越界
			return 0;
		}
	}

	// 障碍物判定
	public final int getLeftWallType(int x, int y, int bottom) {
		// Checks the column a fixed 24 px left of x at two heights, y-1-bottom (isFloor) and y-2
		// (isBottom), since y is decremented first. When both are 0 or empty the result is 0. Bits
		// of isBottom are tested in the order 4, 1, 2, 8. After that, 0x80 or 0x20 in either
		// sample returns 128, as does any exception such as an index off the grid.
		try {
			y--;
			short isFloor = -1; // 是否地板
			short isBottom = -1; // 是否底部

			int cx = (x - 24) / tileWidth;
			if (grid[(y - bottom) / tileHeight][cx] != -1) {
				isFloor = tileFlags[grid[(y - bottom) / tileHeight][cx]];
			}

			if (grid[(y - 1) / tileHeight][cx] != -1) {
				isBottom = tileFlags[grid[(y - 1) / tileHeight][cx]];
			}

			if (isFloor == -1) {
				isFloor = 0;
			}

			if (isBottom == -1) {
				isBottom = 0;
			}

			if ((isFloor == 0) && (isBottom == 0)) {
				return 0;
			}

			if ((isBottom & 0x4) != 0) {
				return 4;
			}

			if ((isBottom & 0x1) != 0) {
				return 1;
			}

			if ((isBottom & 0x2) != 0) {
				return 2;
			}

			if ((isBottom & 0x8) != 0) {
				return 8;
			}

			if (((isFloor & 0x80) != 0) || ((isBottom & 0x80) != 0)) {
				return 128;
			}
			if (((isFloor & 0x20) != 0) || ((isBottom & 0x20) != 0)) {
				return 128;
			}
			return 0;
		} catch (Exception e) {
			return 128;
		}
	}

	/**
	 * Mirrors getLeftWallType, 24 px to the right of x, but tests isBottom bits in the order 2, 8,
	 * 4, 1. A tile with flags 3 therefore returns 1 on the left side and 2 on the right.
	 */
	public final int getRightWallType(int x, int y, int bottom) {
		try {
			y--;
			short isFloor = -1;
			short isBottom = -1;

			x += 24;
			int cx = x / tileWidth;
			if (grid[(y - bottom) / tileHeight][cx] != -1) {
				isFloor = tileFlags[grid[(y - bottom) / tileHeight][cx]];
			}

			if (grid[(y - 1) / tileHeight][cx] != -1) {
				isBottom = tileFlags[grid[(y - 1) / tileHeight][cx]];
			}

			if (isFloor == -1) {
				isFloor = 0;
			}

			if (isBottom == -1) {
				isBottom = 0;
			}

			if ((isFloor == 0) && (isBottom == 0)) {
				return 0;
			}

			if ((isBottom & 0x2) != 0) {
				return 2;
			} else if ((isBottom & 0x8) != 0) {
				return 8;
			} else if ((isBottom & 0x4) != 0) {
				return 4;
			} else if ((isBottom & 0x1) != 0) {
				return 1;
			} else if (((isFloor & 0x80) != 0) || ((isBottom & 0x80) != 0)) {
				return 128;
			} else if (((isFloor & 0x20) != 0) || ((isBottom & 0x20) != 0)) {
				return 128;
			}
		} catch (Exception e) {
			return 128;
		}
		return 0;
	}

	// 当前位置能否站立
	public final boolean canStandAt(int x, int y, int width, int lr) {
		// Samples the row one tile above y at x ± width/2 and rejects only when a sample's flags
		// equal exactly 128, so a combined value like 0x90 still passes. An empty cell passes, and
		// any lookup exception returns false.
		try {
			byte tileAddY = tileHeight;
			short tileLeft = -1;
			short tileRight = -1;

			if (grid[(y - tileAddY) / tileHeight][(x - width / 2) / tileWidth] != -1) {
				tileLeft = tileFlags[grid[(y - tileAddY) / tileHeight][(x - width / 2) / tileWidth]];
			}

			if (grid[(y - tileAddY) / tileHeight][(x + width / 2) / tileWidth] != -1) {
				tileRight = tileFlags[grid[(y - tileAddY) / tileHeight][(x + width / 2) / tileWidth]];
			}

			if (tileLeft == -1) {
				tileLeft = 0;
			}
			if (tileRight == -1) {
				tileRight = 0;
			}

			if ((tileLeft == 128) || (tileRight == 128)) {
				return false;
			}

			return true;
		} catch (Exception e) {
			return false;
		}

	}

	/*********************************************************************************/
	/*********************************双缓冲背景**************************************/
	/*********************************************************************************/

	// 快速背景
	public static int cachedLeft;
	/**
	 * cachedLeft through cachedBottom hold the inclusive tile range already drawn into
	 * bufferImage. paint compares them with the current range so it draws only new rows and
	 * columns.
	 */
	public static int cachedRight;
	public static int cachedTop;
	public static int cachedBottom;
	/**
	 * bufferWidth and bufferHeight exceed the viewport by two tiles. Buffer coordinates are map
	 * pixels taken modulo these sizes.
	 */
	public static int bufferWidth = 0;
	public static int bufferHeight = 0;
	public static int viewportWidth = 0;
	public static int viewportHeight = 0;
	public static Image bufferImage = null;
	public static Graphics bufferGraphics = null;
	private static int clearWidth;
	private static int clearHeight;
	/**
	 * While this is false, the constructor skips createBuffer and loads the mapBack image, and
	 * paint goes through drawWorld.
	 */
	private static boolean buffered = false;	// 缓冲关闭
	/**
	 * Forces paint to clear the buffer and redraw the whole visible tile range once. createBuffer
	 * sets it again.
	 */
	private static boolean redraw = true;

	// 瓷砖尺寸
	public byte tileWidth = 24; // 地图tile宽度
	/**
	 * These are defaults only; loadLevelData replaces both with the values from the .dat file.
	 */
	public byte tileHeight = 24; // 地图tile高度

	
	/**
	 * Rounds the requested size up to whole tiles and allocates a buffer two tiles larger. Example
	 * with 24 px tiles: 320 becomes 336 and 240 stays 240, so the buffer is 384 by 288. Failures
	 * are caught and printed.
	 */
	private void createBuffer(int width, int height) {
		// 将尺寸向上取整到tile的倍数
		if (width % tileWidth != 0) {
			width = (width / tileWidth + 1) * tileWidth;
		}
		if (height % tileHeight != 0) {
			height = (height / tileHeight + 1) * tileHeight;
		}

		// 缓冲区比视口多出两块tile
		try {
			redraw = true;
			viewportWidth = width;
			viewportHeight = height;
			bufferWidth = viewportWidth + 2 * tileWidth;
			bufferHeight = viewportHeight + 2 * tileWidth;
			bufferImage = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = bufferImage.getGraphics();
			GameImages.spareImage.getWidth();
		} catch (Exception ex) {
			ex.printStackTrace(); // 堆栈打印
			System.out.println("Map.getMapInstance err!");
		}
	}

	// 画缓冲区的一部分
	private static void drawBufferPart(int offsetX, int offsetY, int areaWidth,
			int areaHeight, int screenX, int screenY) {
		// 从缓冲区截取一块画到屏幕指定位置
		GameCanvas.screenGraphics.setClip(screenX, screenY, areaWidth, areaHeight);
		// Clips the screen to the destination rectangle and draws the whole buffer shifted so that
		// buffer point (offsetX, offsetY) lands on (screenX, screenY); only that rectangle shows.
		// paint calls this up to four times when the view wraps around the buffer edges.
		GameCanvas.screenGraphics.clipRect(screenX, screenY, areaWidth, areaHeight);
		GameCanvas.screenGraphics.drawImage(bufferImage, screenX - offsetX,
				screenY - offsetY, Graphics.LEFT | Graphics.TOP);
	}


	/*********************************************************************************/
	/***********************************实体安置**************************************/
	/*********************************************************************************/

	// 各类物体信息
	public Bot[] buttons;// 物体
	/**
	 * createEntities and createEntitiesAlt size these arrays to exactly the number of matching
	 * objects. Every box slot gets filled, and the update loops for the other arrays check for
	 * null.
	 */
	public Enemy[] pickups;// 道具
	public Obstacle[] turrets;// 炮台
	private BonusController[] hazards;// 障碍物

	// 按钮在buttons中的索引
	public byte playerCarriedFlagIndex;
	/**
	 * These are set from box modes: playerBase 0, enemyBase 1, playerCarriedFlag 2,
	 * enemyCarriedFlag 3. A later box with the same mode overwrites the index of an earlier one.
	 */
	public byte enemyCarriedFlagIndex;
	public byte playerBaseIndex;
	public byte enemyBaseIndex;

	/**
	 * Top-left of the view in map pixels. updateCamera keeps it inside the map.
	 */
	public short cameraX = 0;// 摄像机位置
	public short cameraY = 0;// 摄像机位置

	/**
	 * Grid size in tiles, read as signed bytes from the .mdb file, so each is at most 127.
	 */
	public int columns = 0; // 地图地形宽度
	public int rows = 0; // 地图地形高度

	// 切片属性
	public short[] tileFlags;
	/**
	 * tileSrcX and tileSrcY, like tileFlags, hold one entry per tile, and the .dat file's tile
	 * count sets their length. Grid cells index into them.
	 */
	public byte[] tileSrcX;
	public byte[] tileSrcY;

	// 地形数据
	public byte[][] grid;

	// 实体属性
	public short entityCount;// 此地图中实体对象数量
	/**
	 * Three parallel arrays of entityCount entries each, stored in the file as three consecutive
	 * blocks.
	 */
	public byte[] entityFlags;
	public byte[] entityRows;
	public byte[] entityHeights;

	// 物体索引
	private short objectCount;// 此地图中物体对象数量
	/**
	 * Parallel tables of objectCount entries. objectParams[i] is filled only for types 1, 2, 6 and
	 * 0x0E; for every other type it stays null.
	 */
	private byte[] objectKinds;// 物体类型
	private byte[] objectColumns;// 物体位置列数
	private byte[] objectRows;// 物体位置行数
	private byte[] objectTypes;// 0:SELF 1:ITEM 2:ENEMY 3:BONUS 5:BOX 14:TURRET
	private byte[][] objectParams;// 属性数组

	// 区域
	private byte zoneCount;
	/**
	 * zoneCount pairs of bytes from the .dat file.
	 */
	private byte[][] zonePairs;

	// 消息数量
	private byte messageCount;
	/**
	 * Each message has two UTF texts and a two-byte coordinate, read in that order.
	 */
	private byte[][] messageCoords;// 位置
	private String[][] messageTexts;// 内容

	/**
	 * The screen offset where the target is kept. 160,120 is the centre of the 320 by 240 view
	 * used by getCameraRect.
	 */
	private int focusX = 160;// 小窗口焦点
	private int focusY = 120;

	/**
	 * Each step moves 2 px, so these cap one updateCamera call at 64 px across and 120 px
	 * vertically.
	 */
	private byte cameraStepsX = 32;// 摄像机每帧最大移动次数
	private byte cameraStepsY = 60;
	private int targetX; // 目标位置
	private int targetY;

	public boolean cameraMoving = false; // 摄像机移动状态
	/**
	 * While false the player is respawned after each death; nothing sets it yet.
	 */
	public boolean finished;

	// 加载地图数据
	private void loadLevelData(String level) {
		// Reads the .dat file strictly in order: tile width and height, two skipped bytes, the
		// tile count, that many source x/y byte pairs, that many short flags, then zones and
		// messages. Counts are signed bytes, so a count above 127 reads as negative and the array
		// allocation throws. Any exception is printed, and the fields already read stay set.
		DataInputStream dis = null;
		try {
			String fileName = "/res/level/" + level + ".dat";
			InputStream is = "".getClass().getResourceAsStream(fileName);// 读取文件指定路径
			dis = new DataInputStream(is);

			// 地图的基本参数
			tileWidth = dis.readByte(); // 地图图块的宽度
			tileHeight = dis.readByte(); // 地图图块的高度
			dis.readByte(); // 跳过
			dis.readByte(); // 跳过

			// 瓷砖信息
			byte tc = dis.readByte(); // 瓷砖的数量
			tileSrcX = new byte[tc];
			tileSrcY = new byte[tc];
			for (int i = 0; i < tc; i++) {
				tileSrcX[i] = dis.readByte();
				tileSrcY[i] = dis.readByte();
			}

			// 瓷砖属性
			tileFlags = new short[tc];
			for (int i = 0; i < tc; i++) {
				tileFlags[i] = dis.readShort(); // 瓷砖属性
			}

			// 区域信息
			zoneCount = dis.readByte(); // 区域数量
			zonePairs = new byte[zoneCount][2];
			for (int i = 0; i < zoneCount; i++) {
				zonePairs[i][0] = dis.readByte();
				zonePairs[i][1] = dis.readByte();
			}

			System.out.println();
			System.out.println();

			// 消息提示信息
			messageCount = dis.readByte(); // 消息数量
			messageCoords = new byte[messageCount][2];
			messageTexts = new String[messageCount][2]; // 2个文本信息
			for (int i = 0; i < messageCount; i++) {
				messageTexts[i][0] = dis.readUTF();
				messageTexts[i][1] = dis.readUTF();
				messageCoords[i][0] = dis.readByte();
				messageCoords[i][1] = dis.readByte();
			}
			System.gc();
		} catch (Exception ex) {
			System.out.println("load_Jacky_res err" + ex);
		} finally {
			try {
				// Closing here covers the error path too; a failure while closing is ignored.
				dis.close();
			} catch (Exception ex) {
			}
		}
	}

	// 加载地图实体
	private void loadEntityData(String level) {
		// Reads the .mdb file: column and row counts, the grid row by row, entityCount as a short
		// followed by three byte blocks, then objectCount as a signed byte and the object kind,
		// column and row blocks. Each object then has a type byte, a type-specific payload and a
		// trailing length-prefixed list that is skipped. The field order must match the file
		// exactly, because one wrong payload length shifts every later read.
		DataInputStream dis = null;
		try {
			String fileName = "/res/level/" + level + ".mdb"; // 文件名称
			InputStream is = "".getClass().getResourceAsStream(fileName); // 读取文件指定路径
			dis = new DataInputStream(is);

			// 基本信息
			this.columns = dis.readByte();
			this.rows = dis.readByte();
			grid = (byte[][]) null;
			grid = new byte[this.rows][this.columns]; // 地形数据
			for (int i = 0; i < this.rows; i++) { // 2D地形数据读取
				for (int c = 0; c < this.columns; c++) {
					grid[i][c] = dis.readByte();
				}
			}

			// 实体信息
			this.entityCount = dis.readShort(); // 读取地图中实体数量
			entityFlags = new byte[this.entityCount];
			for (int i = 0; i < this.entityCount; i++)
			{
				this.entityFlags[i] = dis.readByte();
			}
			entityRows = new byte[this.entityCount];
			for (int i = 0; i < this.entityCount; i++) {
				this.entityRows[i] = dis.readByte();
			}
			entityHeights = new byte[this.entityCount];
			for (int i = 0; i < this.entityCount; i++) {
				this.entityHeights[i] = dis.readByte();
			}

			// 物体信息
			this.objectCount = dis.readByte(); // 地图上的物体数量
			objectKinds = new byte[this.objectCount];
			for (int i = 0; i < this.objectCount; i++) {
				this.objectKinds[i] = dis.readByte();
			}
			// 物体所在列
			objectColumns = new byte[this.objectCount];
			for (int i = 0; i < this.objectCount; i++) {
				this.objectColumns[i] = dis.readByte();
			}
			// 物体所在行
			objectRows = new byte[this.objectCount];
			for (int i = 0; i < this.objectCount; i++) {
				this.objectRows[i] = dis.readByte();
			}
			// 物体实例数据
			this.objectTypes = new byte[this.objectCount];
			objectParams = new byte[this.objectCount][];
			for (int i = 0; i < this.objectCount; i++) {
				this.objectTypes[i] = dis.readByte(); // 物体类型编号
				// Payload sizes by type: 0 is a UTF string that is discarded, 1 is four bytes, 2
				// is twelve, 5 is one discarded byte, 6 is five bytes stored into a twelve-slot
				// array, and 0x0E is eight. Any other type, including 3, has no payload.
				switch (this.objectTypes[i]) {
				case 0x00: // SELF
					dis.readUTF(); // 暂时不用
					break;
				case 0x01: // ITEM
					objectParams[i] = new byte[4];
					objectParams[i][0] = dis.readByte();
					objectParams[i][1] = dis.readByte();
					objectParams[i][2] = dis.readByte();
					objectParams[i][3] = dis.readByte();
					break;
				case 0x02: // ENEMY
					objectParams[i] = new byte[12];
					objectParams[i][0] = dis.readByte(); // 角色编号
					objectParams[i][1] = dis.readByte();
					objectParams[i][2] = dis.readByte();
					objectParams[i][3] = dis.readByte();
					objectParams[i][4] = dis.readByte();
					objectParams[i][5] = dis.readByte();
					objectParams[i][6] = dis.readByte();
					objectParams[i][7] = dis.readByte();
					objectParams[i][8] = dis.readByte();
					objectParams[i][9] = dis.readByte();
					objectParams[i][10] = dis.readByte();
					objectParams[i][11] = dis.readByte();
					break;
				case 0x05: // BOX 按钮
					dis.readByte();
					break;
				case 0x06:
					objectParams[i] = new byte[12];
					objectParams[i][0] = dis.readByte();
					objectParams[i][1] = dis.readByte();
					objectParams[i][2] = dis.readByte();
					objectParams[i][3] = dis.readByte();
					objectParams[i][4] = dis.readByte();
					break;
				case 0x0E: // TURRET 炮座
					objectParams[i] = new byte[8];
					objectParams[i][0] = dis.readByte();
					objectParams[i][1] = dis.readByte(); // 方向
					objectParams[i][2] = dis.readByte(); // 横向距离
					objectParams[i][3] = dis.readByte(); // 纵向距离
					objectParams[i][4] = dis.readByte(); // 区域A X
					objectParams[i][5] = dis.readByte(); // 区域A Y
					objectParams[i][6] = dis.readByte(); // 区域B X
					objectParams[i][7] = dis.readByte(); // 区域B Y
					
					break;
				default:
					break;
				}
				// 跳过附加数据
				byte length = dis.readByte();
				for (int j = 0; j < length; j++) {
					dis.readByte();
					dis.readByte();
				}
			}
			System.gc();
		} catch (Exception ex) {
			System.out.println("load_Jacky_data err" + ex);
			ex.printStackTrace();
		} finally {
			try {
				dis.close();
			} catch (Exception ex) {
			}
		}
	}

	// 创建实体
	public final void createEntities() {
		// 清空各个实体*********************************************************
		int btnAmount = 0; // 按钮数量
		// Makes two passes over the object table: the first counts each kind to size the arrays,
		// and the second builds the objects and fills slots in file order. In mode 0, any SELF or
		// ENEMY sizes units to enemyCount+1. In mode 1, units is sized to the level's
		// levelEnemyCounts entry plus 1. Other modes count the SELF and ENEMY objects. In the
		// second pass, ENEMY objects past levelEnemyCounts (mode 1) or enemyCount (other modes)
		// are skipped.
		int pkpAmount = 0; // 道具数量
		int unitAmount = 0; // 单位数量
		int turtmp = 0; // 炮台数量
		int bncAmount = 0; // 障碍物数量

		// 扫描物体 统计数量
		for (int i = 0; i < this.objectCount; i++) {
			switch (this.objectTypes[i]) { // objectType为byte
			case 0x00: // SELF
			case 0x02: // ENEMY
				if (GameCanvas.gameMode == 0) {
					unitAmount = GameConstants.enemyCount + 1;
				} else {
					unitAmount++;
				}
				break;
			case 0x01: // ITEM
				pkpAmount++;
				break;
			case 0x03: // BONUS
				bncAmount++;
				break;
			case 0x05: // BOX
				btnAmount++;
				break;
			case 0x0E: // TURRET
				turtmp++;
				break;
			default:
				break;
			} // switch
		} // for
		// 分配对象数组

		buttons = new Bot[btnAmount];
		turrets = new Obstacle[turtmp];
		pickups = new Enemy[pkpAmount];
		hazards = new BonusController[bncAmount];

		if (GameCanvas.gameMode == 1) {
			unitAmount = GameConstants.levelEnemyCounts[(GameConstants.levelStart - 1)] + 1;
		}

		GameCanvas.units = new Monster[unitAmount];

		// 为实体赋值以生成具体实体
		int pkpIndex = 0; // 道具编号
		int btnIndex = 0; // 按钮编号
		int unitIndex = 0; // 单位编号
		int turIndex = 0; // 炮台编号
		int bncIndex = 0; // 障碍物编号
		int holeInIndex = 0; // 已创建的敌人数量

		for (int i = 0; i < this.objectCount; i++) {
			switch (this.objectTypes[i]) {
			case 0x00: // SELF 主角
				GameCanvas.units[unitIndex] = createPlayer(GameConstants.playerCharacter);
				GameCanvas.units[unitIndex].level = GameConstants.playerCharacter;
				GameCanvas.units[unitIndex].isPlayerSide = true;
				// Spawn points are tile corners: column and row times the tile size. Column 5 with
				// 24 px tiles gives x 120.
				GameCanvas.units[unitIndex].sprite.offsetX = this.objectColumns[i] * this.tileWidth;
				GameCanvas.units[unitIndex].sprite.offsetY = this.objectRows[i] * this.tileHeight;
				GameCanvas.units[unitIndex].layer = (byte) unitIndex;
				GameConstants.playerIndex = (byte) unitIndex;
				GameCanvas.player = GameCanvas.units[GameConstants.playerIndex];
				// Units placed right of the map's middle start mirrored. With 40 columns of 24 px
				// the middle is at 480, so a start at column 25 (x 600) is mirrored.
				if (GameCanvas.units[unitIndex].sprite.offsetX > (this.tileWidth
						* this.columns / 2)) {
					GameCanvas.units[unitIndex].sprite.mirrorX = true;
				} else {
					GameCanvas.units[unitIndex].sprite.mirrorX = false;
				}
				unitIndex++;
				break;
			case 0x01: // ITEM 道具
				// Pickups get a fixed health of 10 and take their damage from param 3. The index
				// is bumped before the setters run, hence pkpIndex - 1.
				pickups[pkpIndex] = new Enemy(this.objectKinds[i]); // 创建同参数的道具对象
				pkpIndex++; // 计数
				pickups[(pkpIndex - 1)].sprite.offsetX = this.objectColumns[i]
						* this.tileWidth;
				pickups[(pkpIndex - 1)].sprite.offsetY = this.objectRows[i] * this.tileHeight;
				pickups[(pkpIndex - 1)].health = 10;
				pickups[(pkpIndex - 1)].damage = (short) objectParams[i][3];
				break;
			case 0x02: // ENEMY
				if (GameCanvas.gameMode == 1) {
					if (holeInIndex >= GameConstants.levelEnemyCounts[(GameConstants.levelStart - 1)]) {
						break;
					}
				} else if (holeInIndex >= GameConstants.enemyCount) {
					break;
				}

				int unitType;
				if (GameCanvas.gameMode == 1) {
					unitType = objectParams[i][0];
					// A character that matches the player's or exceeds characterCount is replaced
					// by a random one from 1 to characterCount other than the player's. With a
					// single character the loop exits with 1.
					if ((unitType == GameConstants.playerCharacter)
							|| (unitType > GameConstants.characterCount)) {
						do {
							if (GameConstants.characterCount == 1) {
								unitType = 1;
								break;
							}
						} while ((unitType = GameConstants.randomRange(1, GameConstants.characterCount)) == GameConstants.playerCharacter);
					}
				} else {
					unitType = objectParams[i][0]; // 根据实体参数设置参数
					if ((unitType == GameConstants.playerCharacter)
							|| (unitType > GameConstants.characterCount)) {
						do {
							if (GameConstants.characterCount == 1) {
								unitType = 1;
								break;
							}
						} while ((unitType = GameConstants.randomRange(1, GameConstants.characterCount)) == GameConstants.playerCharacter);
					}
				}
				// holeInIndex counts the enemies created so far, against the limit checked above.
				holeInIndex++;
				GameCanvas.units[unitIndex] = createPlayer(unitType); // 创建角色对象
				GameCanvas.units[unitIndex].level = (byte) unitType;
				GameCanvas.units[unitIndex].isPlayerSide = false;
				GameCanvas.units[unitIndex].sprite.offsetX = (this.objectColumns[i]
						* this.tileWidth); // 坐标
				GameCanvas.units[unitIndex].sprite.offsetY = (this.objectRows[i] * this.tileHeight); // 坐标
				// The path controller is attached to the unit, then loadState receives this
				// object's twelve ENEMY parameter bytes.
				PathController pathCtl = new PathController();

				GameCanvas.units[unitIndex].setBrain(pathCtl);
				GameCanvas.units[unitIndex].layer = (byte) unitIndex;
				pathCtl.loadState(this.objectParams[i]);
				unitIndex++;

				break;
			case 0x03: // BONUS
				hazards[bncIndex] = new BonusController();
				hazards[bncIndex].bonusPanel.offsetX = (this.objectColumns[i]
						* this.tileWidth);
				// Bonus panels sit 2 px above the tile top and start in state 1.
				hazards[bncIndex].bonusPanel.offsetY = (this.objectRows[i]
						* this.tileHeight - 2);
				hazards[bncIndex].setState((byte) 1);
				bncIndex++;

				break;
			case 0x05: // BOX
				buttons[btnIndex] = new Bot(GameCanvas.propSprite);
				buttons[btnIndex].mode = this.objectKinds[i];

				buttons[btnIndex].setSavedX(this.objectColumns[i] * this.tileWidth);
				buttons[btnIndex].setSavedY(this.objectRows[i] * this.tileHeight);
				buttons[btnIndex].sprite.offsetX = this.objectColumns[i]
						* this.tileWidth;
				buttons[btnIndex].sprite.offsetY = this.objectRows[i]
						* this.tileHeight;
				buttons[btnIndex].playAction(); // Action
				// Modes 0 to 3 record where the base and flag boxes are for the getters. Boxes
				// with other modes are placed but not indexed.
				switch (buttons[btnIndex].mode) {
				case 0:
					playerBaseIndex = (byte) btnIndex;
					break;
				case 1:
					enemyBaseIndex = (byte) btnIndex;
					break;
				case 2:
					playerCarriedFlagIndex = (byte) btnIndex;
					break;
				case 3:
					enemyCarriedFlagIndex = (byte) btnIndex;
					break;
				default:
					break;
				}
				btnIndex++;
				break;
			case 0x0E: // TURRET
				turrets[turIndex] = new Obstacle();
				turrets[turIndex].sprite.offsetX = this.objectColumns[i]
						* this.tileWidth + this.tileWidth * 2; // 坐标
				turrets[turIndex].sprite.offsetY = this.objectRows[i]
						* this.tileHeight; // 坐标
				turrets[turIndex].orientation = this.objectParams[i][1];
				// 设置转移范围
				turrets[turIndex].setHorizontalRange(this.objectParams[i][2]); // 横向
				turrets[turIndex].setVerticalRange(this.objectParams[i][3]); // 纵向
				// 启用区域A
				Rect rect = new Rect();
				rect.x = (int) objectParams[i][4] * tileWidth;
				rect.y = (int) objectParams[i][5] * tileHeight;
				rect.width = tileWidth;
				rect.height = tileHeight;
				turrets[turIndex].saveOldBounds(rect);
				// 启用区域B
				rect.x = (int) objectParams[i][6] * tileWidth;
				rect.y = (int) objectParams[i][7] * tileHeight;
				turrets[turIndex].saveNewBounds(rect);
				turIndex++;
				break;
			default:
				break;
			}
		}
	}

	// 创建玩家对象
	private static Monster createPlayer(int id) {
		// The shared gun and shot images in slot 0 are loaded once and reused. The character image
		// res/player<id> and its sprite are requested on every call.
		if (GameImages.gunImages[0] == null) {
			GameImages.gunImages[0] = (GameImages.loadImage("res/gun0"));
		}
		if (GameImages.shotImages[0] == null) {
			GameImages.shotImages[0] = (GameImages.loadImage("res/shot0"));
		}

		Image img = GameImages.loadImage("res/player" + id);
		SpriteAnimation sprite = SpriteAnimation.createSprite("player"+id, img);

		Monster player = new Monster(id, sprite, GameCanvas.propSprites[0]);
		return player;
	}

	// 创建实体 对战版
	public final void createEntitiesAlt() {
		// 清空各个实体
		int btnAmount = 0; // 按钮数量
		// Versus setup with exactly two unit slots. On player side 0 the SELF object is the human
		// and the first ENEMY is the rival; on the other side the roles swap. Only the first
		// ENEMY is used, and slots follow object order in the file.
		int pkpAmount = 0; // 道具数量
		// Only items, boxes and turrets are counted. Hazards are not rebuilt here, and getHazards
		// returns an empty array in versus mode. The units array has exactly two slots whatever
		// the object counts.
		int turtmp = 0; // 炮台数量

		// 扫描物体 统计数量
		for (int i = 0; i < this.objectCount; i++) {
			switch (this.objectTypes[i]) {
			case 0x01: // ITEM
				pkpAmount++;
				break;
			case 0x05: // BOX
				btnAmount++;
				break;
			case 0x0E: // TURRET
				turtmp++;
				break;
			default:
				break;
			}
		}
		// 分配对象数组
		buttons = new Bot[btnAmount];
		turrets = new Obstacle[turtmp];
		pickups = new Enemy[pkpAmount];
		GameCanvas.units = new Monster[2];

		// 为实体赋值以生成具体实体
		int pkpIndex = 0; // 道具编号
		int btnIndex = 0; // 按钮编号
		int unitIndex = 0; // 单位编号
		int turIndex = 0; // 炮台编号
		int holeInIndex = 0; // 已创建的敌方数量

		for (int i = 0; i < this.objectCount; i++) {
			switch (this.objectTypes[i]) {
			case 0x00: // SELF
				if (GameCanvas.getPlayerSide() == 0) {
					GameCanvas.units[unitIndex] = createPlayer(GameConstants.playerCharacter);
					GameCanvas.units[unitIndex].level = GameConstants.playerCharacter;
					GameCanvas.units[unitIndex].isPlayerSide = true;
					GameCanvas.units[unitIndex].sprite.offsetX = this.objectColumns[i]
							* tileWidth; // 坐标
					GameCanvas.units[unitIndex].sprite.offsetY = this.objectRows[i]
							* tileHeight; // 坐标
					GameCanvas.units[unitIndex].layer = (byte) unitIndex;
					GameConstants.playerIndex = (byte) unitIndex;
					GameCanvas.player = GameCanvas.units[GameConstants.playerIndex];
				} else {
					// The rival uses the character in GameCanvas.startupFlag and a new
					// PathController, cleared with 2 in slot 1 and with 1 in slot 0. rivalIndex
					// records its slot.
					GameCanvas.units[unitIndex] = createPlayer(GameCanvas.startupFlag); // 创建对手对象
					GameCanvas.units[unitIndex].level = GameCanvas.startupFlag;
					GameCanvas.units[unitIndex].isPlayerSide = false;
					GameCanvas.units[unitIndex].sprite.offsetX = (this.objectColumns[i]
							* tileWidth); // 坐标
					GameCanvas.units[unitIndex].sprite.offsetY = (this.objectRows[i]
							* tileHeight); // 坐标
					PathController pathCtl = new PathController();
					GameCanvas.units[unitIndex].setBrain(pathCtl);
					if (unitIndex == 1) {
						pathCtl.clearState((byte) 2);
					} else{
						pathCtl.clearState((byte) 1);
					}
					GameCanvas.units[unitIndex].layer = (byte) unitIndex;
					GameConstants.rivalIndex = (byte) unitIndex;
				}

				// Same right-half mirroring rule as in createEntities.
				if (GameCanvas.units[unitIndex].sprite.offsetX > (tileWidth * columns / 2)) {
					GameCanvas.units[unitIndex].sprite.mirrorX = true;
				} else {
					GameCanvas.units[unitIndex].sprite.mirrorX = false;
				}
				unitIndex++;
				break;
			case 0x01: // ITEM 道具
				pickups[pkpIndex] = new Enemy(objectKinds[i]); // 创建同参数的道具对象
				pkpIndex++; // 计数
				pickups[(pkpIndex - 1)].sprite.offsetX = this.objectColumns[i]
						* tileWidth; // 坐标
				pickups[(pkpIndex - 1)].sprite.offsetY = this.objectRows[i] * tileHeight; // 坐标
				// Versus pickups take their health from param 2, unlike createEntities, and their
				// damage from param 3.
				pickups[(pkpIndex - 1)].health = (short) objectParams[i][2];
				pickups[(pkpIndex - 1)].damage = (short) objectParams[i][3];
				break;
			case 0x02: // ENEMY
				// Only the first ENEMY object is used; holeInIndex becomes 1 after it.
				if( holeInIndex == 1 ){
					break; 
				}
				if (GameCanvas.getPlayerSide() == 1) {
					GameCanvas.units[unitIndex] = createPlayer(GameConstants.playerCharacter);
					GameCanvas.units[unitIndex].level = GameConstants.playerCharacter;
					GameCanvas.units[unitIndex].isPlayerSide = true;
					GameCanvas.units[unitIndex].sprite.offsetX = this.objectColumns[i]
							* tileWidth; // 坐标
					GameCanvas.units[unitIndex].sprite.offsetY = this.objectRows[i]
							* tileHeight; // 坐标
					GameCanvas.units[unitIndex].layer = (byte) unitIndex;
					GameConstants.playerIndex = (byte) unitIndex;
					GameCanvas.player = GameCanvas.units[GameConstants.playerIndex];
				} else {
					GameCanvas.units[unitIndex] = createPlayer(GameCanvas.startupFlag); // 创建对手对象
					GameCanvas.units[unitIndex].level = GameCanvas.startupFlag;
					GameCanvas.units[unitIndex].isPlayerSide = false;
					GameCanvas.units[unitIndex].sprite.offsetX = (this.objectColumns[i]
							* this.tileWidth); // 坐标
					GameCanvas.units[unitIndex].sprite.offsetY = (this.objectRows[i]
							* this.tileHeight); // 坐标
					PathController pathCtl = new PathController();
					GameCanvas.units[unitIndex].setBrain(pathCtl);
					if (unitIndex == 1) {
						pathCtl.clearState((byte) 2);
					} else{
						pathCtl.clearState((byte) 1);
					}
					GameCanvas.units[unitIndex].layer = (byte) unitIndex;
					GameConstants.rivalIndex = (byte) unitIndex;
				}
				if (GameCanvas.units[unitIndex].sprite.offsetX > (tileWidth * columns / 2)) {
					GameCanvas.units[unitIndex].sprite.mirrorX = true;
				} else {
					GameCanvas.units[unitIndex].sprite.mirrorX = false;
				}
				holeInIndex++;
				unitIndex++;
				break;
			case 0x05: // BOX
				buttons[btnIndex] = new Bot(GameCanvas.propSprite);
				buttons[btnIndex].mode = objectKinds[i];
				buttons[btnIndex].setSavedX(objectColumns[i]
						* tileWidth);
				buttons[btnIndex].setSavedY(objectRows[i]
						* tileHeight);
				buttons[btnIndex].sprite.offsetX = objectColumns[i]
						* tileWidth;
				buttons[btnIndex].sprite.offsetY = objectRows[i]
						* tileHeight;
				buttons[btnIndex].playAction(); // Action
				switch (buttons[btnIndex].mode) {
				case 0:
					playerBaseIndex = (byte) btnIndex;
					break;
				case 1:
					enemyBaseIndex = (byte) btnIndex;
					break;
				case 2:
					playerCarriedFlagIndex = (byte) btnIndex;
					break;
				case 3:
					enemyCarriedFlagIndex = (byte) btnIndex;
					break;
				default:
					break;
				}
				btnIndex++;
				break;
			case 0x0E: // TURRET
				turrets[turIndex] = new Obstacle();
				turrets[turIndex].sprite.offsetX = this.objectColumns[i] * tileWidth + tileWidth * 2; // 坐标
				turrets[turIndex].sprite.offsetY = this.objectRows[i] * tileHeight; // 坐标
				turrets[turIndex].orientation = this.objectParams[i][1]; // 方向
				// 设置转移范围
				turrets[turIndex].setHorizontalRange(this.objectParams[i][2]); // 横向
				turrets[turIndex].setVerticalRange(this.objectParams[i][3]); // 纵向
				// 启用区域A
				Rect rect = new Rect();
				rect.x = (int) objectParams[i][4] * tileWidth;
				rect.y = (int) objectParams[i][5] * tileHeight;
				rect.width = tileWidth;
				rect.height = tileHeight;
				turrets[turIndex].saveOldBounds(rect);
				// 启用区域B
				rect.x = (int) objectParams[i][6] * tileWidth;
				rect.y = (int) objectParams[i][7] * tileHeight;
				turrets[turIndex].saveNewBounds(rect);
				turIndex++;
				break;
			default:
				break;
			}
		}
	}

	// 绘制地图图块
	private void drawTiles(Graphics g) {
		// Draws straight to g without the buffer. The first visible tile comes from the camera,
		// and the loops run while a tile's screen position is within 240 down and 320 across and
		// inside the grid. Each cell clips to its screen square and draws the whole tile sheet
		// shifted left by the tile number times tileWidth, so only that frame shows; tile 3 with
		// 24 px tiles shifts it 72 px. An empty cell (-1) shifts the sheet one tile right, leaving
		// nothing inside the clip.
		byte topX = (byte) (cameraX / tileWidth);
		byte topY = (byte) (cameraY / tileHeight);
		if (topX < 0) {
			topX = 0;
		}
		if (topY < 0) {
			topY = 0;
		}
		
		for (byte y = 0; topY + y<grid.length && topY * tileHeight-cameraY+y*tileHeight <= 240; y++) {
			for (byte x=0;x+topX<grid[0].length && topX*tileWidth-cameraX+x*tileWidth <= 320 ; x++){		
					g.setClip(topX*tileWidth-cameraX+x*tileWidth, topY*tileHeight-cameraY+y*tileHeight, tileWidth, tileHeight);
					g.drawImage(GameImages.spareImage, x*tileWidth+topX*tileWidth-cameraX-grid[topY+y][topX+x]*tileWidth, y*tileHeight+topY*tileHeight - cameraY, Graphics.LEFT | Graphics.TOP);
			}
		}
		
		// 绘制网格
		if (GameConstants.showGrid) {
			// Debug grid of 20 lines each way, starting from the first visible tile. Vertical
			// lines are drawn once, during the first row pass.
			g.setClip(0, 0, 500, 500);
			for (byte lineY = 0; lineY < 20; lineY++) { // 行
				if (lineY == 0) {
					for (byte lineX = 0; lineX < 20; lineX++) { // 列
						g.setColor(0xff00);
						g.drawLine(-cameraX + (topX+lineX) * tileWidth, 0,
								-cameraX + (topX+lineX) * tileWidth, 500);
					}
				}
				g.drawLine(0, -cameraY + (topY+lineY) * tileHeight, 500,
						-cameraY + (topY+lineY) * tileHeight);
			}
		}
	}

	// 背景
	private void drawBackground(Graphics g) {
		// Parallax backdrop: the offset moves at one eighth of the camera speed, and the image
		// repeats across the 320 px width. Example: with an image 200 wide and cameraX 400 the
		// offset is -50. The first loop always subtracts at least once, giving -250, and copies
		// are drawn at -250, -50 and 150 before 350 passes 320.
		g.setClip(0, 0, 320, 240);
		// 背景以摄像机1/8速度视差滚动
		int backOffX = -cameraX / 8 % GameImages.spareImage2.getWidth();

		// 起点最左端
		while (true) {
			backOffX -= GameImages.spareImage2.getWidth();
			if (backOffX < 0)
				break;
		}

		int repeat = 0;
		while (true) {
			if ((backOffX + GameImages.spareImage2.getWidth() * repeat) > 320)
				break;
			// 通过重复平铺背景图补足屏幕宽度
			g.drawImage(GameImages.spareImage2, backOffX + GameImages.spareImage2.getWidth()
					* repeat, 0, g.LEFT | g.TOP);
			repeat++;
		}
	}

	// 更新各实体状态
	public final void updateButtons() {
		// There is no null check here because createEntities sizes buttons to the number of boxes
		// and fills every slot.
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].update();
		}
	}
	public final void updatePickups() {
		for (int i = 0; i < pickups.length; i++) {
			if (pickups[i] != null) {
				pickups[i].update();
			}
		}
	}
	public final void updateTurrets() {
		for (int i = 0; i < turrets.length; i++) {
			if (turrets[i] != null) {
				turrets[i].update();
			}
		}
	}
	public final void updateHazards() {
		for (int i = 0; i < hazards.length; i++) {
			if (hazards[i] != null) {
				hazards[i].update();
			}
		}
	}
	/**
	 * These four methods draw rather than update. They draw boxes whose collided flag is set,
	 * pickups in view, turrets on camera and, outside versus mode, visible hazards.
	 */
	public final void updateActiveButtons() {
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i].collided) // 碰撞记录
				buttons[i].render();
		}
	}
	public final void updateActivePickups() {
		for (int i = 0; i < pickups.length; i++) {
			if (pickups[i] != null) {
				if (pickups[i].inView) {
					pickups[i].render();
				}
			}
		}
	}
	public final void updateActiveTurrets() {
		for (int i = 0; i < turrets.length; i++) {
			if ((turrets[i] != null) && (turrets[i].onCamera)) {
				turrets[i].render();
			}
		}
	}
	public final void updateActiveHazards() {
		if (!GameConstants.versusMode) {
			for (int i = 0; i < hazards.length; i++) {
				if ((hazards[i] != null) && (hazards[i].visible)) {
					hazards[i].render();
				}
			}
		}
	}

	// 按钮代号转实体索引
	public final int findButtonIndex(int buttonId) {
		// Linear search for the first box whose mode equals buttonId; -1 when none matches.
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i].mode == buttonId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * With the buffer active, brings bufferImage up to date for the visible tile range and copies
	 * it to the screen, splitting the copy where the view wraps past the buffer's right or bottom
	 * edge. Otherwise it paints the backdrop and tiles directly through drawWorld.
	 */
	public final void paint(Graphics g) {
		if (buffered && bufferImage != null) {
			/*
			 * 若允许快速背景且缓存图已创建,则通过环形缓存图绘制背景画面
			 */
			int m = cameraX / tileWidth;
			int n = cameraY / tileHeight;
			// The range reaches one tile past the viewport so partly visible tiles are included,
			// and it is clamped to the last row and column.
			int rightLim = m + viewportWidth / tileWidth + 1;
			int botLim = n + viewportHeight / tileHeight + 1;
			if (botLim > this.rows - 1) {
				botLim = this.rows - 1;
			}
			if (rightLim > this.columns - 1) {
				rightLim = this.columns - 1;
			}
			// A full redraw clears the buffer, draws the whole range once and records it in the
			// cached bounds.
			if (redraw) {
				redraw = false;
				bufferGraphics.setColor(0);
				bufferGraphics.fillRect(0, 0, clearWidth, clearHeight);
				drawTileRegion(m, n, rightLim, botLim);
				cachedLeft = m;
				cachedRight = rightLim;
				cachedTop = n;
				cachedBottom = botLim;
			}
			// 横向更新 Horizontal
			if (cachedLeft != m) {
				int startX;
				int endX;
				if (cachedLeft < m) {
					startX = cachedRight + 1;
					endX = rightLim;
				} else {
					startX = m;
					endX = cachedLeft - 1;
				}
				drawTileRegion(startX, n, endX, botLim);
				cachedLeft = m;
				cachedRight = rightLim;
			}
			// 纵向更新 Vertical
			if (cachedTop != n) {
				int startY;
				int endY;
				if (cachedTop < n) {
					startY = cachedBottom + 1;
					endY = botLim;
				} else {
					startY = n;
					endY = cachedTop - 1;
				}
				drawTileRegion(m, startY, rightLim, endY);
				cachedTop = n;
				cachedBottom = botLim;
			}
			// 开头 凑余值
			int srcX = cameraX % bufferWidth;
			int srcY = cameraY % bufferHeight;
			// 结尾 凑余值
			int srcRightX = (cameraX + viewportWidth) % bufferWidth;
			int srcBottomY = (cameraY + viewportHeight) % bufferHeight;
			// X轴结尾大于X轴开头
			if (srcRightX > srcX) {
				if (srcBottomY > srcY) {
					// X轴结尾大于X轴开头 Y轴结尾大于Y轴开头
					drawBufferPart(srcX, 0 + srcY, viewportWidth,
							viewportHeight, 0, 0);
				} else {
					// X轴结尾大于X轴开头 Y轴结尾小于Y轴开头
					drawBufferPart(srcX, 0 + srcY, viewportWidth,
							viewportHeight - srcBottomY, 0, 0);
					drawBufferPart(srcX, 0, viewportWidth, srcBottomY, 0,
							viewportHeight - srcBottomY);
				}
			} else {
				// X轴结尾小于X轴开头
				if (srcBottomY > srcY) {
					// X轴结尾小于X轴开头 Y轴结尾大于Y轴开头
					drawBufferPart(srcX, 0 + srcY, viewportWidth - srcRightX,
							viewportHeight, 0, 0);
					// Second piece of a horizontal wrap. Example with bufferWidth 384 and
					// viewportWidth 336: cameraX 200 gives srcX 200 and srcRightX 152. The piece
					// above copies 184 px starting at buffer x 200, and this one copies 152 px
					// from buffer x 0 to screen x 184.
					drawBufferPart(0, 0 + srcY, srcRightX, viewportHeight,
							viewportWidth - srcRightX, 0);
				} else {
					// X轴结尾小于X轴开头 Y轴结尾小于Y轴开头
					drawBufferPart(srcX, 0 + srcY, viewportWidth - srcRightX,
							viewportHeight - srcBottomY, 0, 0);
					// When both axes wrap, the view is stitched from four pieces: top-left,
					// bottom-left, top-right and bottom-right of the screen.
					drawBufferPart(srcX, 0, viewportWidth - srcRightX,
							srcBottomY, 0, viewportHeight - srcBottomY);
					drawBufferPart(0, 0 + srcY, srcRightX, viewportHeight
							- srcBottomY, viewportWidth - srcRightX, 0);
					drawBufferPart(0, 0, srcRightX, srcBottomY, viewportWidth
							- srcRightX, viewportHeight - srcBottomY);
				}
			}
			// Sets the clip back to the whole viewport after the piece-wise clips.
			g.setClip(0, 0, viewportWidth, viewportHeight);
		} else {
			drawWorld();// 直接绘制
		}
	}

	// 绘制切片区域
	private void drawTileRegion(int left, int top, int right, int bottom) {

		// Draws tiles left to right and top to bottom (inclusive tile indices) into the buffer at
		// their map positions modulo the buffer size. Each cell is first filled with one
		// background colour. Non-negative cells then get the tile-sheet frame starting at x = tile
		// number times tileWidth in row 0, while empty cells keep only the fill.
		int y = (top * tileHeight) % bufferHeight; // 缓存当前行起始Y坐标

		for (int row = top; row <= bottom; row++) {
			int x = (left * tileWidth) % bufferWidth; // 缓存当前列X坐标

			for (int col = left; col <= right; col++) {
				byte type = grid[row][col];

				bufferGraphics.setClip(x, y, tileWidth, tileHeight);

				bufferGraphics.clipRect(x, y, tileWidth, tileHeight);

				// 普通图块
				if (grid[row][col] >= 0) {
					bufferGraphics.setColor(0,142,209);
					bufferGraphics.fillRect(x, y,tileWidth, tileHeight);
					SnowEffect.drawImageRegion(bufferGraphics, GameImages.spareImage,
							grid[row][col] * tileWidth, 0, // 区域图块
							tileWidth, tileHeight, 0, x, y, bufferGraphics.LEFT
									| bufferGraphics.TOP);
				}
				// 空图块 只填充背景
				else if (type < 0) {
					bufferGraphics.setColor(0);
					bufferGraphics.setColor(0,142,209);
					bufferGraphics.fillRect(x, y,tileWidth, tileHeight);
				}

				// 超右侧边界 回绕
				if ((x += tileWidth) >= bufferWidth) {
					x = bufferWidth - x;
				}
			}

			// 超下侧边界 回绕
			if ((y += tileHeight) >= bufferHeight) {
				y = bufferHeight - y;
			}
		}
	}

	// 绘制游戏世界
	private void drawWorld() {
		// Unbuffered path: the backdrop comes first, then the canvas's playHintCue call, then the
		// tiles, so the tiles cover the backdrop.
		Graphics g = GameCanvas.screenGraphics;
		// 背景
		drawBackground(g);
		MainMIDlet.instance.gamecanvas.playHintCue();
		// 地图图块
		drawTiles(g);
	}

	/**
	 * Entries are nulled after release so a second call skips them. The shared GameCanvas.units and
	 * GameCanvas.player are cleared here too.
	 */
	public final void release() {
		// Boxes, pickups, units and turrets are released one by one. Hazards, the entity and
		// object tables, zones and message texts are dropped as whole arrays. grid and tileFlags
		// stay, so tile queries still work after release.
		int i;
		if (buttons != null) {
			for (i = 0; i < buttons.length; i++) {
				if (buttons[i] != null) {
					buttons[i].release();
					buttons[i] = null;
				}
			}
		}

		if (pickups != null) {
			for (i = 0; i < pickups.length; i++) {
				if (pickups[i] != null) {
					pickups[i].releaseAssets();
					pickups[i] = null;
				}
			}
		}

		if (GameCanvas.units != null) {
			for (i = 0; i < GameCanvas.units.length; i++) {
				if (GameCanvas.units[i] != null) {
					GameCanvas.units[i].dispose();
					GameCanvas.units[i] = null;
				}
			}
			GameCanvas.units = (Monster[]) null;
		}
		GameCanvas.player = null;

		if (turrets != null) {
			for (i = 0; i < turrets.length; i++) {
				if (turrets[i] != null) {
					turrets[i].release();
					turrets[i] = null;
				}
			}
		}

		hazards = null;
		entityFlags = (byte[]) null;
		entityRows = (byte[]) null;
		entityHeights = (byte[]) null;

		objectKinds = (byte[]) null;
		objectColumns = (byte[]) null;
		objectRows = (byte[]) null;
		objectTypes = (byte[]) null;
		objectParams = (byte[][]) null;

		zonePairs = (byte[][]) null;
		messageTexts = (String[][]) null;

		bufferImage = null;
	}

}
