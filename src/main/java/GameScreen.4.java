import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
	public static int lineHeight = 10;
	public static final String[] levelNames =
	{
		"animales", "animales2", "gorila", "leon", "pack", "pparedA", "pparedB", "pparedC", "menu"
	};
	public static int currentLevel;
	private static int tickCounter = 0;
	public static byte lastKey = 15;

	private static boolean cellFlags[];
	private static boolean paused = false;
	private static int cellCache[] =
	{
		0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	private static int cameraX;
	private static short frameOffsets[];
	public static short cellValues[];
	private static byte cellFlags2[];
	private static short cellTypes[];
	public static Font font = null;
	private static Graphics bufferGraphics;
	private static boolean running = false;
	public static int selectedIndex = -1;
	private static byte currentMusic = -1;
	public static int moveCounts[];
	private static int cameraY2;
	/**
	 * Direction index 0 is up (dy -1), 1 left, 2 down and 3 right, as used by scanLine and the
	 * hazard actions.
	 */
	public static final int dirDx[] =
	{
		0, -1, 0, 1
	};
	public static final int dirDy[] =
	{
		-1, 0, 1, 0
	};
	public static int mapHeight;
	public static int mapDepth;
	public static int actorY2;
	public static int actorFrame;
	public static int actorState2;
	public static int currentLevel2 = -1;
	private static int mapTop;
	public static byte beanFlags[];
	public static byte beanOffsetY[];
	public static short beanOrder[];
	public static byte entityState[];
	public static byte beanFrame[];
	public static byte spriteFlags[];
	public static short actorY[];
	public static short actorZ[];
	public static byte actorSlots[];
	public static byte actorState3[];
	public static byte bombX[];
	public static byte actorTimer2[];
	public static byte beanRank[];
	public static int playerX;
	public static int playerY;
	public static int cellZ;
	/**
	 * Layout: [0] type, [1] frame, [2] flags, then three entries per part from index 3 (part,
	 * frame, flags); part 1 uses indices 6, 7 and 8.
	 */
	public static int drawBuffer[];
	private static int bossHealth;
	private static int BOSS_INIT_HEALTH;
	private static int bossTimer = 0;
	private static int creditsTimer;
	private static int creditsIndex;
	private static int hitCounter;
	private static int facing;
	private static int initialLives = 3;
	private static int mode = 0;
	private static int difficulty2 = 0;
	private static int activeEntity;
	private static int blockedX[];
	private static int blockedY[];
	private static int enemyIndex[];
	private static int enemyDelay[];
	private static int queueDirs[];
	private static int doorXs[];
	private static int doorYs[];
	private static int aimMode = 0;
	private static int modeRun = 1;
	private static int coinXs[];
	private static int coinYs[];
	private static int coinFlags[];
	private static int guardCell[];
	private static int closedFlags[];
	private static int distances[];
	private static int activeIndex = -1;
	private static int activeActor;
	private static int deathCounter;
	private static int aiState;
	private static int activeSprite = -1;
	private static int chaseId;
	private static int aiCounter;
	private static int aiState2;
	private static int aiCount;
	private static boolean cellsSaved;
	private static short savedValues[];
	private static short savedTimes[];
	private static byte savedSpriteX;
	private static byte savedSpriteY;
	private static final int blockedCodes[] =
	{
		50, 57, 11, 151
	};
	private static int blockedCount2;
	private static final byte dirTableA[][] =
	{
		{
			0, 0, 0, 0
		}, {
			3, -3, 0, 0
		}, {
			4, -4, 0, 1
		}, {
			-1, 1, 0, 0
		}, {
			-2, 2, 0, 21
		}, {
			0, 0, 0, 0
		}, {
			1, -1, 0, 0
		}
	};
	private static final byte dirTableB[][] =
	{
		{
			0, 0, 0, 0
		}, {
			1, -1, 0, 0
		}, {
			1, -1, -1, 0
		}, {
			1, -1, 0, 0
		}, {
			0, 0, 0, -10
		}, {
			0, 0, 0, 0
		}, {
			0, 0, 0, 1
		}
	};
	private static final byte dirTableC[][] =
	{
		{
			0, 0, 0, 0
		}, {
			0, 0, 1, 1
		}, {
			0, 0, 1, 1
		}, {
			0, 0, 1, 2
		}, {
			0, 0, 2, 2
		}, {
			0, 0, 2, 3
		}, {
			0, 0, 2, 3
		}
	};
	private static boolean neighborOpen[] =
	{
		false, false, false, false, false, false, false, false, false
	};
	private static int bossCell = -1;
	private static int blinkTimer;
	private static int bossState;
	private static int bossCounter;
	private static int bossTarget;
	private static int bossX;
	private static int bossY;
	private static int pairA[];
	private static int eventQueue[];
	private static int actorSlot[];
	private static int actorKind[];
	private static int actorState[];
	private static int actorTimer[];
	private static int actorDir[];
	private static int actorPauseTimer[];
	private static int actorLeader[];
	private static int bombCells[];
	private static short explosionSizes[];
	private static int bombFlags[];
	private static int explosionTimers[];
	private static int bombCount;
	private static int pathCells[];
	private static boolean pendingLocked[];
	private static int pathCosts[];
	private static int pathBuffer[];
	private static int moverIds[];
	private static int moverStates[];
	private static int moverTimers[];
	private static int lastDoorCount;
	private static int actionCells[];
	private static int actionKeys[];
	private static int lastAction = -1;
	private static int cellLastX = -1;
	private static boolean armedFlag;
	private static final int gateTiles[] =
	{
		73, 155
	};
	private static int gateStates[];
	private static final int collectibleMask[] =
	{
		-1, 67, 112, 32, 85, 1, 11, 2, 72, 151, 217, 199
	};
	private static final int gateOpenTypes[] =
	{
		80, 80, 64, 51, 34, 53, 43, 1, 105, 153, 152, 216
	};
	private static boolean collectedFlags[];
	private static final int hudTileA[] =
	{
		121, 31, 111, 104, 111, 31, 111, 30, 30, 31, 111, 104
	};
	private static final int hudTileC[] =
	{
		80, 81, 48, 52, 54, 89, 58, 42, 121, 216, 200, 168
	};
	private static boolean completedLevels[];

	/**
	 * Parallel tables must match in length: collectedFlags with collectibleMask, completedLevels
	 * with hudTileC, gateStates with gateTiles.
	 */
	private static void initArrays()
	{
		collectedFlags = new boolean[collectibleMask.length];
		completedLevels = new boolean[hudTileC.length];
		gateStates = new int[gateTiles.length];
		savedValues = new short[4];
		savedTimes = new short[4];
		blockedX = new int[4];
		blockedY = new int[4];
		actionCells = new int[4];
		actionKeys = new int[4];
		enemyIndex = new int[4];
		enemyDelay = new int[4];
		queueDirs = new int[4];
		doorXs = new int[4];
		doorYs = new int[4];
		coinXs = new int[4];
		coinYs = new int[4];
		coinFlags = new int[4];
		guardCell = new int[4];
		closedFlags = new int[4];
		distances = new int[4];
		bombCells = new int[4];
		explosionSizes = new short[4];
		bombFlags = new int[4];
		explosionTimers = new int[4];
		pairA = new int[1];
		eventQueue = new int[1];
		pathBuffer = new int[6];
		pathCells = new int[12];
		pendingLocked = new boolean[12];
		pathCosts = new int[12];
		actorSlot = new int[10];
		actorKind = new int[10];
		actorState = new int[10];
		actorTimer = new int[10];
		actorDir = new int[10];
		actorPauseTimer = new int[10];
		actorLeader = new int[10];
		moverIds = new int[10];
		moverStates = new int[10];
		moverTimers = new int[10];
	}

	private static void setTileFlags()
	{
		int windTile = 53;
		beanOffsetY[windTile] = -11;
		// Keeps the high nibble of the flags and sets the low nibble to 2.
		beanFlags[windTile] = (byte)((beanFlags[windTile] & 0xf0) + 2);
		int cloudTile = 122;
		beanOffsetY[cloudTile] = -11;
		// Copies the flags after the wind tile has been updated, so this line must stay after it.
		beanFlags[cloudTile] = beanFlags[windTile];
		beanOffsetY[102] = -11;
		beanOffsetY[63] = -11;
	}

	private static void applyAction(int actorId, int actionType)
	{
		switch(actionType)
		{
		case 3:
			startMove(actorId);
			break;

		case 4:
			startPath(actorId, 0);
			break;

		case 5:
			startPath(actorId, 1);
			break;

		case 6:
			startPath(actorId, 2);
			break;

		case 7:
			startPath(actorId, 3);
			break;

		case 8:
			pushInDirection(actorId, 0);
			break;

		case 9:
			pushInDirection(actorId, 1);
			break;

		case 10:
			pushInDirection(actorId, 2);
			break;

		case 11:
			pushInDirection(actorId, 3);
			break;

		case 12:
			startBentPath(actorId, 2, 1);
			break;

		case 13:
			startBentPath(actorId, 3, 1);
			break;

		case 15:
			spawnEntity(actorId);
			break;

		case 20:
			queueMover(actorId);
			break;

		case 28:
			addActor(actorId, actionType);
			break;

		case 29:
			addActor(actorId, actionType);
			break;

		case 30:
		case 31:
		case 104:
		case 111:
		case 121:
			activateSwitch(actorId, actionType);
			break;

		case 36:
		case 37:
		case 38:
		case 39:
			// These actions both queue a move and place a bean.
			queueMove(actorId, actionType);
			placeBean(actorId, actionType, 1);
			break;

		case 40:
			addHazard(actorId, aimMode, 0);
			break;

		case 41:
			addHazard(actorId, aimMode, 1);
			break;

		case 42:
			addHazard(actorId, aimMode, 2);
			break;

		case 43:
			addHazard(actorId, aimMode, 3);
			break;

		case 51:
			addPendingCell(actorId);
			break;

		case 53:
		case 122:
			addMovingPiece(actorId, actionType);
			break;

		case 56:
		case 57:
		case 105:
		case 106:
			queueItem(actorId, actionType);
			break;

		case 63:
			placeBomb(actorId, actionType);
			break;

		case 93:
			addActor(actorId, actionType);
			break;

		case 95:
			// Hazards use modeRun here and aimMode for actions 40 to 43; action 95 maps to
			// direction 3 and 96 to 98 to directions 0 to 2.
			addHazard(actorId, modeRun, 3);
			break;

		case 96:
			addHazard(actorId, modeRun, 0);
			break;

		case 97:
			addHazard(actorId, modeRun, 1);
			break;

		case 98:
			addHazard(actorId, modeRun, 2);
			break;

		case 102:
			attackCell(actorId);
			break;

		case 107:
			startBentPath(actorId, 3, 2);
			break;

		case 108:
			startBentPath(actorId, 3, 3);
			break;

		case 109:
			startBentPath(actorId, 2, 2);
			break;

		case 110:
			startBentPath(actorId, 2, 3);
			break;

		case 112:
			requestAction(actorId, actionType, true);
			// Action 112 clears armedFlag after the request is made.
			armedFlag = false;
			break;

		default:
			break;
		}
	}

	// Fills drawBuffer with the type, frame and flip flags of each part of the sprite
	private static void loadSpriteInfo(int id)
	{
		if(entityState[id] == 4)
		{
			switch(beanOrder[id])
			{
			case 0:
			case 8:
			{
				int flags = getSpriteFlags(id);
				short frame = (short)beanFrame[id];
				drawBuffer[0] = beanOrder[id];
				drawBuffer[1] = frame;
				drawBuffer[2] = flags;
				drawBuffer[3] = 0;
				if(difficulty2 == 1 || difficulty2 == 2)
					drawBuffer[4] = 2;
				else
				if(difficulty2 == 5)
					drawBuffer[4] = 1;
				else
					drawBuffer[4] = 0;
				drawBuffer[5] = flags;
				break;
			}

			case 16:
			{
				short frame = (short)beanFrame[id];
				drawBuffer[0] = beanOrder[id];
				drawBuffer[1] = 0;
				drawBuffer[2] = 0;
				int count = getFrameCount(beanOrder[id]);
				for(int i = 0; i < count; i++)
				{
					// In state 4 part 1 is always drawn at frame 0.
					drawBuffer[i * 3 + 3] = i;
					if(i != 1)
						drawBuffer[i * 3 + 4] = frame;
					else
						drawBuffer[i * 3 + 4] = 0;
					drawBuffer[i * 3 + 5] = 0;
				}

				break;
			}

			default:
				break;
			}
		} else
		if(entityState[id] == 3)
		{
			switch(beanOrder[id])
			{
			case 0:
			case 12:
			{
				int flags = getSpriteFlags(id);
				short frame = (short)beanFrame[id];
				drawBuffer[0] = beanOrder[id];
				drawBuffer[1] = 0;
				drawBuffer[2] = flags;
				int count = getFrameCount(beanOrder[id]);
				for(int i = 0; i < count; i++)
				{
					drawBuffer[i * 3 + 3] = i;
					drawBuffer[i * 3 + 4] = frame;
					drawBuffer[i * 3 + 5] = flags;
				}

				break;
			}

			default:
				break;
			}
		} else
		if(entityState[id] == 2)
			switch(beanOrder[id])
			{
			case 4:
			{
				// The part positions are saved once per run of cellsSaved; save and restore both
				// use activeSprite's type, not id's.
				if(!cellsSaved)
				{
					saveSprites();
					cellsSaved = true;
				}
				// Restoring the saved part positions before adding the frame offsets keeps the
				// offsets from building up over repeated draws.
				restoreSprites();
				int flags = getSpriteFlags(id);
				short type = beanOrder[id];
				short frame = (short)beanFrame[id];
				drawBuffer[0] = type;
				drawBuffer[1] = 0;
				drawBuffer[2] = flags;
				int count = getFrameCount(type);
				for(int i = 0; i < count; i++)
				{
					int cell = getPartOffset(type, 0, i);
					// The frame indexes one of the seven rows of the direction tables, and parts
					// use columns 1 to 3, so a type with more than three parts would overrun them.
					cellValues[cell] += dirTableA[frame][1 + i];
					cellValues[cell + 1] += dirTableB[frame][1 + i];
					drawBuffer[i * 3 + 3] = i;
					drawBuffer[i * 3 + 4] = dirTableC[frame][1 + i];
					drawBuffer[i * 3 + 5] = flags;
				}

				break;
			}

			default:
				break;
			}
	}

	private static int getSpriteFlags(int id)
	{
		byte flags = spriteFlags[id];
		int result = 0;
		// Flag bit 0 maps to 0x2000 and bit 1 to 0x4000; flags 3 give 0x6000.
		if((flags & 1) > 0)
			result = 8192;
		if((flags & 2) > 0)
			result |= 0x4000;
		return result;
	}

	private static void attackCell(int i)
	{
		cellLastX = i;
		// The actor is lowered 11 before its bean is placed; the extra sprite is added only when
		// the current level's entry is collected.
		int nz = actorZ[cellLastX] - 11;
		actorZ[cellLastX] = (short)nz;
		setCellFromSpritePos(cellLastX);
		placeBean(cellLastX, 102, 1);
		if(!isFlaggedCell(currentLevel2))
			return;
		// playerX, playerY and cellZ are loaded again from sprite i before use.
		setCellFromSpritePos(i);
		int cell = addSprite(30, playerX, playerY, cellZ);
		actorZ[cell]++;
		actorTimer2[cell] = -10;
		setBeanSolid(cell, false);
	}

	private static void queueMover(int bomb)
	{
		// Movers past the capacity of moverIds are ignored.
		if(lastDoorCount >= moverIds.length)
			return;
		placeBean(bomb, 20, 0);
		setCellFromSpritePos(bomb);
		int cell = allocSlot(bomb);
		moverIds[lastDoorCount] = cell;
		moverStates[lastDoorCount] = 0;
		lastDoorCount++;
	}

	private static void updateMovers()
	{
		for(int i = 0; i < lastDoorCount; i++)
		{
			int bomb;
			switch(moverStates[i])
			{
			case 0:
			{
				setCellFromSpritePos(bomb = getCellAnim(moverIds[i]));
				int x = playerX;
				int y = playerY;
				int z = cellZ;
				// A mover triggers once the active entity stands one layer above it in mode 0, or
				// once a 254 tile is there; it then waits 16 ticks.
				if(isOccupiedBy(x, y, z + 1, activeEntity) && mode == 0
						|| getMapTile(x, y, z + 1) == 254)
				{
					moverTimers[i] = 16;
					moverStates[i] = 1;
				}
				break;
			}

			case 1:
				moverTimers[i]--;
				if(moverTimers[i] == 0)
				{
					removeBean(bomb = getCellAnim(moverIds[i]), 20, 0);
					// After the bean is removed the slot animation runs, and the piece is unlocked
					// only when it has finished; state 3 is final.
					initSlot(moverIds[i], 9, 0, 2, false);
					setCellFromSpritePos(bomb);
					fillTiles(playerX, playerY, cellZ, 1, 255);
					moverStates[i] = 2;
				}
				break;

			case 2:
				if(!isCellActive(moverIds[i]))
				{
					setBeanLocked(bomb = getCellAnim(moverIds[i]), false);
					moverStates[i] = 3;
				}
				break;

			default:
				break;
			}
		}

	}

	private static boolean isSafeCell(int x, int y)
	{
		// A cell is safe when its floor tile is none of 253, 254, 21, 94 or 58 and no layer above
		// the floor is blocked.
		int tile = getMapTile(x, y, 0);
		if(tile == 253 || tile == 254 || tile == 21
		              || tile == 94 || tile == 58)
			return false;
		for(int k = 1; k < mapDepth; k++)
			if(isBlocked(x, y, k))
				return false;

		return true;
	}

	private static void startMove(int id)
	{
		// After action 121, or on a blocked level code, the sprite is removed instead of starting
		// the AI.
		if(lastAction == 121)
		{
			removeSprite(id);
			return;
		}
		// Only the first blockedCount2 codes are checked, so blockedCount2 must not exceed the
		// four entries.
		for(int i = 0; i < blockedCount2; i++)
			if(currentLevel2 == blockedCodes[i])
			{
				removeSprite(id);
				return;
			}

		setBeanHidden(id, true);
		setBeanSolid(id, false);
		activeSprite = id;
		aiCounter = 1;
		aiState2 = 0;
	}

	private static void saveSprites()
	{
		short type = beanOrder[activeSprite];
		int count = getFrameCount(type);
		for(int i = 0; i < count; i++)
		{
			int cell = getPartOffset(type, 0, i);
			savedValues[i] = cellValues[cell];
			savedTimes[i] = cellValues[cell + 1];
		}

	}

	private static void restoreSprites()
	{
		short type = beanOrder[activeSprite];
		int count = getFrameCount(type);
		for(int i = 0; i < count; i++)
		{
			int cell = getPartOffset(type, 0, i);
			cellValues[cell] = savedValues[i];
			cellValues[cell + 1] = savedTimes[i];
		}

	}

	private static void updateAi()
	{
		if(activeSprite < 0)
			return;
		int tile;
		switch(aiState2)
		{
		default:
			break;

		case 0:
			aiCounter--;
			if(aiCounter == 0)
			{
				setCellFromSpritePos(activeSprite);
				if((tile = getMapTile(playerX, playerY, cellZ - 1)) == 255)
				{
					aiState2 = 2;
					aiCount = 0;
				} else
				{
					setCellFromSpritePos(activeEntity);
					int x = playerX;
					int y = playerY;
					// neighborOpen is a 3x3 grid in row order around the entity, so index 4 is its
					// own cell and index 5 is (x+1, y).
					neighborOpen[0] = isSafeCell(x - 1, y - 1);
					neighborOpen[1] = isSafeCell(x, y - 1);
					neighborOpen[2] = isSafeCell(x + 1, y - 1);
					neighborOpen[3] = isSafeCell(x - 1, y);
					neighborOpen[4] = isSafeCell(x, y);
					neighborOpen[5] = isSafeCell(x + 1, y);
					neighborOpen[6] = isSafeCell(x - 1, y + 1);
					neighborOpen[7] = isSafeCell(x, y + 1);
					neighborOpen[8] = isSafeCell(x + 1, y + 1);
					// Pick a random open neighbour, giving up after nine tries
					int code = 9;
					int dir = randomInRange(0, 8);
					do
					{
						if(neighborOpen[dir] || code <= 0)
							break;
						dir = randomInRange(0, 8);
						code--;
					} while(true);
					// With no open neighbour found the whole choice is retried after 15 ticks.
					if(code <= 0)
					{
						aiCounter = 15;
						return;
					}
					switch(dir)
					{
					case 0:
						bossX = x - 1;
						bossY = y - 1;
						break;

					case 1:
						bossX = x;
						bossY = y - 1;
						break;

					case 2:
						bossX = x + 1;
						bossY = y - 1;
						break;

					case 3:
						bossX = x - 1;
						bossY = y;
						break;

					case 4:
						bossX = x;
						bossY = y;
						break;

					case 5:
						bossX = x + 1;
						bossY = y;
						break;

					case 6:
						bossX = x - 1;
						bossY = y + 1;
						break;

					case 7:
						bossX = x;
						bossY = y + 1;
						break;

					case 8:
						bossX = x + 1;
						bossY = y + 1;
						break;

					default:
						break;
					}
					savedSpriteX = bombX[activeSprite];
					savedSpriteY = actorTimer2[activeSprite];
					aiCounter = 3;
					aiState2 = 4;
					playSample(1);
				}
			}
			break;

		case 1:
			setCellFromSpritePos(activeSprite);
			if((tile = getMapTile(playerX, playerY, cellZ - 1)) == 255)
			{
				aiState2 = 2;
				aiCount = 0;
			} else
			if(bossCell == -1)
			{
				aiCounter = 1;
				aiState2 = 0;
			}
			break;

		case 2:
			aiCount++;
			// The fall speeds up by one each tick; a return smaller than asked means the sprite
			// landed.
			int moved = slideSpriteBy(activeSprite, -aiCount);
			actorZ[activeSprite] += moved;
			if(moved != aiCount)
			{
				setCellFromSpritePos(activeSprite);
				// Landing on tile 21 or 94 swaps the sprite for sprite 55 and plays its slot
				// animation, which state 3 waits out.
				if((tile = getMapTile(playerX, playerY, cellZ - 1)) == 21 || tile == 94)
				{
					removeSprite(activeSprite);
					activeSprite = addSprite(55, playerX, playerY, cellZ);
					chaseId = allocSlot(activeSprite);
					initSlot(chaseId, 6, 0, 3, false);
					aiState2 = 3;
				}
			}
			break;

		case 3:
			if(!isCellActive(chaseId))
			{
				freeSlot(chaseId);
				removeSprite(activeSprite);
				activeSprite = -1;
			}
			break;

		case 4:
			aiCounter--;
			if(aiCounter == 0)
			{
				// Frames cycle 0 to 6, one every 3 ticks; each is placed from the saved position,
				// not the last one, so the offsets do not accumulate.
				beanFrame[activeSprite] = (byte)((beanFrame[activeSprite] + 1) % 7);
				byte frame = beanFrame[activeSprite];
				bombX[activeSprite] = (byte)(savedSpriteX + dirTableA[frame][0]);
				actorTimer2[activeSprite] = (byte)(savedSpriteY + dirTableB[frame][0]);
				// Frame 4 drops the boss sprite; returning to frame 0 hands over to state 1, which
				// waits for that sprite to be gone.
				if(beanFrame[activeSprite] == 4)
				{
					setCellFromSpritePos(activeSprite);
					tryStartAction(playerX, playerY, cellZ);
				}
				if(beanFrame[activeSprite] == 0)
					aiState2 = 1;
				else
					aiCounter = 3;
			}
			break;
		}
	}

	private static void tryStartAction(int x, int y, int z)
	{
		// Only one boss sprite exists at a time; a request while one is alive is dropped.
		if(bossCell >= 0)
			return;
		bossCell = addSprite(100, x, y, z);
		bombX[bossCell] = -50;
		actorTimer2[bossCell] = -74;
		bossCounter = 10;
		bossState = 6;
	}

	private static void updateBoss()
	{
		if(bossCell < 0)
			return;
		switch(bossState)
		{
		case 0:
			bossCounter++;
			int nz;
			// Falling phase: the step grows by one each tick, so from z 220 it takes 20 ticks
			// (1+...+20 = 210) to pass 11, then it is clamped to 11.
			if((nz = actorZ[bossCell] - bossCounter) <= 11)
			{
				playSample(6);
				actorZ[bossCell] = 11;
				blinkTimer = 15;
				bossState = 2;
			} else
			{
				actorZ[bossCell] = (short)nz;
			}
			break;

		case 1:
			blinkTimer--;
			if(blinkTimer == 0)
			{
				removeSprite(bossTarget);
				removeSprite(bossCell);
				bossCell = -1;
			}
			break;

		case 2:
			// States 2 to 5 give one bounce, one offset per tick (-5, 0, -2, 0), before the
			// 15-tick wait in state 1.
			actorTimer2[bossCell] = -5;
			bossState = 3;
			break;

		case 3:
			actorTimer2[bossCell] = 0;
			bossState = 4;
			break;

		case 4:
			actorTimer2[bossCell] = -2;
			bossState = 5;
			break;

		case 5:
			actorTimer2[bossCell] = 0;
			blinkTimer = 15;
			bossState = 1;
			break;

		case 6:
			bossCounter--;
			// Rising phase: the step shrinks 9, 8, ... 0 from a start of 10, lifting the sprite 45
			// in all before it moves to the target.
			int z = actorZ[bossCell] + bossCounter;
			actorZ[bossCell] = (short)z;
			if(bossCounter == 0)
			{
				removeSprite(bossCell);
				bossTarget = addSprite(16, bossX, bossY, 1);
				setBeanFlipped(bossTarget, true);
				bossCell = addSprite(100, bossX, bossY, 1);
				actorZ[bossCell] = 220;
				bossCounter = 0;
				bossState = 0;
			}
			break;

		default:
			break;
		}
	}

	private static void placeBomb(int bomb, int actionType)
	{
		int nz = actorZ[bomb] - 11;
		actorZ[bomb] = (short)nz;
		placeBean(bomb, actionType, 1);
		setCellFromSpritePos(bomb);
		// The bomb sprite is made one layer up and lowered back by 11 when queued.
		int cell = addSprite(62, playerX, playerY, cellZ + 1);
		queueExplosion(cell);
	}

	private static void queueExplosion(int id)
	{
		// Bombs past the four slots are not queued, though their sprite has already been added.
		if(bombCount >= bombCells.length)
			return;
		setBeanLocked(id, false);
		int cell = allocSlot(id);
		int nz = actorZ[id] + 11;
		actorZ[id] = (short)nz;
		bombCells[bombCount] = cell;
		explosionTimers[bombCount] = 27;
		bombFlags[bombCount] = 0;
		bombCount++;
	}

	private static void updateExplosions()
	{
		for(int i = 0; i < bombCount; i++)
		{
			int cell = bombCells[i];
			int slot = getCellAnim(cell);
			int tile = 0;
			switch(bombFlags[i])
			{
			default:
				break;

			case 0:
				if(--explosionTimers[i] == 0)
				{
					setCellFromSpritePos(slot);
					tile = getMapTile(playerX, playerY, cellZ - 1);
					// A 254 tile under the bomb holds it armed and restarts the 27-tick wait.
					if(tile == 254)
					{
						explosionTimers[i] = 27;
						break;
					}
					initSlot(cell, 8, 2, 0, false);
					actorTimer2[slot] = 0;
					setBeanLocked(slot, true);
					explosionSizes[i] = 10;
					bombFlags[i] = 1;
				}
				break;

			case 1:
				explosionSizes[i]--;
				// Each tick subtracts the shrinking size, so starting from 0 the offset reaches
				// -(9+8+...+0) = -45 when the size hits 0.
				actorTimer2[slot] -= explosionSizes[i];
				if(explosionSizes[i] == 4)
					initSlot(bombCells[i], 8, 2, 2, false);
				else
				if(explosionSizes[i] == 0)
					bombFlags[i] = 3;
				break;

			case 3:
				explosionSizes[i]--;
				// Sizes -1 to -10 add back 55 in all, so one full cycle leaves actorTimer2 at +10,
				// within byte range.
				actorTimer2[slot] -= explosionSizes[i];
				if(explosionSizes[i] == -4)
					initSlot(cell, 8, 2, 0, false);
				else
				if(explosionSizes[i] == -10)
				{
					setBeanLocked(slot, false);
					explosionTimers[i] = 27;
					bombFlags[i] = 0;
				}
				break;
			}
		}

	}

	private static void startPath(int id, int dir)
	{
		// The original sprite is hidden and made non-solid; the path is then driven through its
		// slot.
		setBeanHidden(id, true);
		setBeanSolid(id, false);
		activeIndex = id;
		activeActor = allocSlot(id);
		deathCounter = 0;
		initSlot(activeActor, 7, dir, 2, true);
		aiState = 0;
	}

	private static boolean scanLine(int id, int x, int y, int z, int dir)
	{
		setCellFromSpritePos(id);
		int dx = dirDx[dir];
		int dy = dirDy[dir];
		// Walks from (x, y, z) one step at a time until tile 253, so a 253 tile must lie on the
		// line or the loop does not end.
		while(getMapTile(x, y, z) != 253)
		{
			// True when the walk reaches the cell of sprite id.
			if(playerX == x && playerY == y && cellZ == z)
				return true;
			x += dx;
			y += dy;
		}
		return false;
	}

	private static boolean isFlaggedCell(int action)
	{
		boolean result = false;
		for(int i = 0; i < collectibleMask.length; i++)
		{
			// Returns the collected flag of the first entry whose HUD tile is 30 and whose gate
			// type equals action, and false when none matches; hudTileA, gateOpenTypes and
			// collectedFlags are indexed in step with collectibleMask.
			if(hudTileA[i] != 30 || gateOpenTypes[i] != action)
				continue;
			result = collectedFlags[i];
			break;
		}

		return result;
	}
}
