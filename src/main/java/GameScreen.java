/*
 * Drives the menu and game flow around a play session as a state machine held in state: update
 * handles input and logic each frame, render draws the current state, and onCommand reacts to menu
 * and confirm-box commands. Every transition goes through changeState, which builds the menu or
 * text pagers that update, render and onCommand then read, so those pieces must exist before state
 * changes. Starting a level goes through startGame, which drops the old PlayScreen and enters the
 * loading state 105, where the new session is prepared over many frames before play state 102
 * runs. The static fields are shared with other screens, which set stageFailed and runEnded and
 * read the soft-key icons.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen implements GameCallbacks
{

	/**
	 * Current play session; null whenever no level is loaded, since startGame and endGame both
	 * clear it.
	 */
	public static PlayScreen session;
	/**
	 * Set elsewhere during play; cleared at loading step 99 and read in state 102 to decide
	 * between retry, end and next level.
	 */
	public static boolean stageFailed;
	public static boolean runEnded;
	public static Sprite[] awardIcons;
	public static Sprite[] guiSprites;
	public static Sprite[] backgroundSprites;
	/**
	 * Soft-key icon indexes; -1 means no icon, and drawSoftKeyIcons draws nothing when both are
	 * -1.
	 */
	public static int leftSoftKeyIcon;
	public static int rightSoftKeyIcon;
	public static boolean showOverlay;
	public static int bottomBarHeight;
	/**
	 * One of the numeric state codes used by update, render, changeState and onCommand; it only
	 * changes at the end of changeState.
	 */
	int state;
	private MainController controller;
	private int selectedLevel;
	/**
	 * Loading counter for states 105 and 115, raised by one per frame and capped at 100.
	 */
	private int progress;
	/**
	 * Lines of the bonus text shown after loading; null means loading goes straight into play.
	 */
	private String[] pageLines;
	private TextPager menuList;
	private TextPager secondaryList;
	private int achievementIndex;
	private int recordIndex;
	/**
	 * Set by requestReturn and consumed in play state 102, where it pauses the session and leaves
	 * to screen 8.
	 */
	private boolean pendingReturn;
	private Sprite[] mainMenuItems;
	private Sprite[] sdpMenuItems;
	private Sprite[] newGameItems;
	private Sprite[] profileItems;
	private String[][] stageItems;
	private int backgroundIndex;
	private static int fontHeight;
	private static Sprite headerSprite;
	private static Sprite frameSprite;

	/**
	 * Loads the four menu sprite sets and the shared font and bar heights, then the award and
	 * frame sprites; GameData.init runs before any record is read.
	 */
	public GameScreen(MainController ctrl)
	{
		controller = ctrl;
		mainMenuItems = MainController.loadSprites(MenuIds.modeMenu);
		sdpMenuItems = MainController.loadSprites(MenuIds.sdpMenu);
		newGameItems = MainController.loadSprites(MenuIds.newGameMenu);
		profileItems = MainController.loadSprites(MenuIds.profileMenu);
		GameData.init();
		MainController.getSprite(64);
		fontHeight = MenuPainter.getFont(1).getHeight();
		bottomBarHeight = MenuPainter.menuBgBottom.getHeight();
		loadSprites();
	}

	protected final void update()
	{
		switch (state)
		{
		case 100:
			break;
		case 101:
		case 106:
		default:
			break;
		case 102:
			session.handleInput();
			session.updateLogic();
			if (stageFailed)
			{
				// In endless or timed mode a failure offers a retry through the confirm box of
				// state 106; other modes go straight back to the menu.
				if (PlayScreen.isEndlessMode() || PlayScreen.isTimedMode())
				{
					changeState(106);
				} else
				{
					endGame();
				}
			} else if (PlayScreen.isTimedMode())
			{
				if (runEnded)
				{
					// Passing the last timed stage unlocks sdp and shows the pass confirmation. The
					// flag stays set, since the mode menu offers sdp from it.
					if (GameData.sdpUnlocked)
					{
						changeState(114);
					} else
					{
						endGame();
					}
				} else if (session.levelFinished)
				{
					// A finished level loads the next one with resume set, keeping the run going.
					startGame(PlayScreen.level + 1, true, -1);
				}
			} else if (runEnded)
			{
				endGame();
			} else if (session.levelFinished)
			{
				startGame(PlayScreen.level + 1, true, -1);
			}
			// Because the three flags are also negated, this only passes when pendingReturn or the
			// 2048 key is set while no failure, run end or level finish is pending.
			if ((stageFailed || runEnded || session.levelFinished || pendingReturn || Engine.isKeyHeld(2048)) && !stageFailed && !runEnded && !session.levelFinished)
			{
				pendingReturn = false;
				controller.selectedItem = 0;
				// The timer is paused before switching to screen 8, so the session stays loaded
				// for a later return.
				session.pauseTimer();
				MainController.instance.setScreen(8);
				Engine.clearKeys();
				return;
			}
			break;
		case 105:
			// Loading is spread over frames: each progress step prepares one part of the level
			switch (progress)
			{
			case 10:
				PlayScreen.loadResources();
				break;
			case 20:
			case 30:
			case 40:
			case 50:
			case 60:
			case 70:
				// Steps 20 to 70 run six phases in order: step 20 gives phase 0, step 50 gives (50
				// - 20) / 10 = 3, step 70 gives 5.
				session.runPhase(selectedLevel, (progress - 20) / 10);
				break;
			case 90:
				pageLines = null;
				// The bonus text is built at most once per pending flag, only for game modes 1 and
				// 2; other modes leave pageLines null.
				if (session.bonusPending)
				{
					session.bonusPending = false;
					TextFont font = MenuPainter.getFont(2);
					String text = null;
					switch (PlayScreen.gameMode)
					{
					case 1:
						text = session.getTargetText();
						break;
					case 2:
						text = session.getGoalText();
						break;
					}
					if (text != null)
					{
						pageLines = font.splitLines(text, GameText.dialogWidth);
					}
				}
				break;
			case 99:
				stageFailed = false;
				runEnded = false;
				controller.currentMenu = null;
				break;
			default:
				break;
			}
			// The switch above sees progress before this increment, so each numbered step runs
			// exactly once, and after 100 frames the value stays at 100.
			progress = ++progress > 100 ? 100 : progress;
			if (progress >= 100)
			{
				// With no bonus text play starts at once; otherwise render shows the text and play
				// waits for any held key.
				if (pageLines == null)
				{
					changeState(102);
				} else if (Engine.anyKeyHeld())
				{
					changeState(102);
					Engine.clearKeys();
				}
			}
			break;
		case 115:
			// The background frame image and sprites load at the midpoint, so the bar is drawn at
			// least once before the blocking load.
			if (progress == 50)
			{
				Engine.loadImage("/beijing_kuang.png");
				backgroundIndex = GameData.selectedBackground;
			
				frameSprite = MainController.getSprite(118);
				MainController.getSprite(112);
				MainController.getSprites().reset();
				MainController.getSprites().loadImages();
			}
			progress = ++progress > 100 ? 100 : progress;
			if (progress >= 100)
			{
				// Sound is resumed only once loading is done, then the background menu of state
				// 112 opens.
				Engine.instance.resumeSound();
				changeState(112);
			}
			break;
		case 108:
			if (Engine.isKeyHeld(8))
			{
				achievementIndex = achievementIndex + 1;
				// This wraps over the nine entries, matching the nine awardIcons.
				if (achievementIndex >= 9)
				{
					achievementIndex = 0;
				}
				menuList.setText(GameText.awardDescriptions[achievementIndex]);
				Engine.clearKeys();
				return;
			}
			if (Engine.isKeyHeld(4))
			{
				achievementIndex = achievementIndex - 1;
				if (achievementIndex < 0)
				{
					achievementIndex = 8;
				}
				menuList.setText(GameText.awardDescriptions[achievementIndex]);
				Engine.clearKeys();
				return;
			}
			if (Engine.isKeyHeld(2048))
			{
				changeState(111);
				Engine.clearKeys();
				return;
			}
			// Keys not used above go to the description pager, and are then cleared so they act
			// once.
			menuList.handleInput();
			Engine.clearKeys();
			break;
		case 109:
			if (Engine.isKeyHeld(2048))
			{
				changeState(111);
				Engine.clearKeys();
				return;
			}
			menuList.handleInput();
			secondaryList.handleInput();
			break;
		case 110:
			if (Engine.isKeyHeld(2048))
			{
				changeState(111);
				Engine.clearKeys();
				return;
			}
			if (Engine.isKeyHeld(4))
			{
				recordIndex = recordIndex - 1;
				// This wraps over the profileCount records in both directions.
				if (recordIndex < 0)
				{
					recordIndex = GameData.profileCount - 1;
				}
				// Each record gives two texts; when the second is empty the first pager is
				// anchored with 2 instead of 0, since no second column shares its area.
				String[] rec = GameData.getRecord(recordIndex);
				menuList.setText(rec[0]);
				secondaryList.setText(rec[1]);
				if (rec[1].length() > 0)
				{
					menuList.setAnchor(0);
				} else
				{
					menuList.setAnchor(2);
				}
				Engine.clearKeys();
				return;
			}
			if (Engine.isKeyHeld(8))
			{
				recordIndex = recordIndex + 1;
				if (recordIndex >= GameData.profileCount)
				{
					recordIndex = 0;
				}
				String[] rec = GameData.getRecord(recordIndex);
				menuList.setText(rec[0]);
				secondaryList.setText(rec[1]);
				if (rec[1].length() > 0)
				{
					menuList.setAnchor(0);
				} else
				{
					menuList.setAnchor(2);
				}
				Engine.clearKeys();
				return;
			}
			menuList.handleInput();
			break;
		case 112:
			if (Engine.isKeyHeld(2048))
			{
				MainController.instance.setScreen(14);
				changeState(200);
				Engine.clearKeys();
				return;
			}
			if (Engine.isActionPressed())
			{
				// The last index is the extra entry that buildBackgroundItems adds, and it can be
				// chosen without checking backgroundLocked; locked entries ignore the action key.
				if (backgroundIndex == MenuIds.lastIndex || !GameData.backgroundLocked[backgroundIndex])
				{
					MainController.instance.setScreen(14);
					GameData.selectedBackground = backgroundIndex;
					changeState(200);
				}
				Engine.clearKeys();
				return;
			}
			if (Engine.isKeyHeld(4))
			{
				backgroundIndex = backgroundIndex - 1;
				if (backgroundIndex < 0)
				{
					backgroundIndex = MenuIds.lastIndex;
				}
				Engine.clearKeys();
				return;
			}
			if (Engine.isKeyHeld(8))
			{
				backgroundIndex = backgroundIndex + 1;
				if (backgroundIndex > MenuIds.lastIndex)
				{
					backgroundIndex = 0;
				}
				Engine.clearKeys();
				return;
			}
			break;
		case 200:
			System.out.println("GAME STATE : NULL!!!");
			break;
		}
	}

	/**
	 * Chooses the menu before releasing resources: game mode 2 returns to the sdp menu of state
	 * 101, others to the mode menu of state 100.
	 */
	public final void endGame()
	{
		if (PlayScreen.gameMode == 2)
		{
			changeState(101);
		} else
		{
			changeState(100);
		}
		PlayScreen.releaseResources();
		session = null;
		Engine.instance.playSound(Engine.SOUND_MENU, -1);
		Engine.instance.resumeSound();
	}

	protected final void render(Graphics g)
	{
		switch (state)
		{
		case 100:
		case 104:
		case 107:
		case 111:
			controller.currentMenu.paint(g);
			break;
		case 101:
			controller.currentMenu.paint(g);
			// The label index is the selected item plus 2, so item 0 shows GameData label 2.
			String label = GameData.getLabel(2 + ((ItemList) controller.currentMenu).getSelected());
			MenuPainter.getFont(2).drawCentered(g, label, Engine.screenHeight - MenuPainter.getTitleHeight() - MenuPainter.getFont(2).getHeight() / 2);
			break;
		case 102:
			session.render(g);
			break;
		case 105:
			if (progress >= 100)
			{
				if (pageLines != null)
				{
					session.drawMenuText(g, pageLines);
				}
				MenuPainter.getFont(2).drawText(g, GameText.allStrings[22], Engine.screenHeight - MenuPainter.getFont(2).getHeight());
			} else
			{
				drawLoading(g);
			}
			break;
		case 108:
			// The counter shows the award number one-based out of nine, for example index 0 shows
			// 1/9.
			drawStageProgress(g, GameText.allStrings[12], achievementIndex + 1, 9);
			// The icon sits between the header text and the pager, half the pager height below the
			// font line.
			int iconY = fontHeight + (menuList.getHeight() >> 1);
			headerSprite.draw(g, Engine.screenWidth >> 1, iconY);
			if (GameData.awardsUnlocked[achievementIndex])
			{
				awardIcons[achievementIndex].draw(g, Engine.screenWidth >> 1, iconY);
				// Unlocked awards show their icon and name; locked ones show the frame sprite and
				// the locked text.
				MenuPainter.getFont(2).drawText(g, GameText.awardNames[achievementIndex], iconY + headerSprite.getWidth() / 2);
			} else
			{
				frameSprite.draw(g, Engine.screenWidth >> 1, iconY);
				MenuPainter.getFont(2).drawText(g, GameText.allStrings[47], iconY + headerSprite.getWidth() / 2);
			}
			menuList.paint(g);
			GameScreen.drawSoftKeyIcons(g, true);
			MenuPainter.drawSoftKeyIcons(g, -1, 1, false);
			break;
		case 109:
			drawMessage(g, GameText.allStrings[26]);
			menuList.paint(g);
			secondaryList.paint(g);
			MenuPainter.drawSoftKeyIcons(g, -1, 1, false);
			break;
		case 110:
			String text;
			// Indexes up to modeNameCount read modeNames. Higher ones read challengeNames shifted by
			// modeNameCount + 1. For example, with modeNameCount 4, index 6 reads challengeNames[1].
			if (recordIndex <= GameData.modeNameCount)
			{
				text = GameText.modeNames[recordIndex];
			} else
			{
				text = GameText.challengeNames[recordIndex - GameData.modeNameCount - 1];
			}
			drawStageProgress(g, text, recordIndex + 1, GameData.profileCount);
			menuList.paint(g);
			secondaryList.paint(g);
			MenuPainter.drawSoftKeyIcons(g, -1, 1, false);
			break;
		case 112:
			controller.currentMenu.paint(g);
			// The selection is read back from the menu each frame, so backgroundIndex follows the
			// menu list and decides which soft keys appear.
			backgroundIndex = ((ItemList) controller.currentMenu).getSelected();
			if (backgroundIndex == MenuIds.lastIndex || !GameData.backgroundLocked[backgroundIndex])
			{
				MenuPainter.drawSoftKeyIcons(g, 0, 1, false);
			} else
			{
				MenuPainter.drawSoftKeyIcons(g, -1, 1, false);
			}
			break;
		case 115:
			drawLoading(g);
			break;
		}
		if (showOverlay)
		{
			drawSoftKeyIcons(g, true);
		}
	}

	/**
	 * Every transition resets the frame rate to 50 and turns on the overlay; leaving the
	 * background menu of state 112 also asks for garbage collection.
	 */
	private void changeState(int newState)
	{
		Engine.setFrameRate(50);
		switch (state)
		{
		case 112:
			System.gc();
			break;
		}
		// Soft-key icons are cleared on every transition except entering play.
		if (newState != 102)
		{
			rightSoftKeyIcon = -1;
			leftSoftKeyIcon = -1;
		}
		showOverlay = true;
		switch (newState)
		{
		case 100:
			// The sdp command is added only once sdp has been unlocked, so onCommand sees cmd_sdp
			// only then.
			controller.currentMenu = MainController.createMenu("modeMenu");
			((ImageMenu) controller.currentMenu).setSprites(mainMenuItems);
			if (GameData.sdpUnlocked)
			{
				((ImageMenu) controller.currentMenu).addCommand("cmd_sdp");
			}
			break;
		case 101:
			controller.currentMenu = MainController.createMenu("sdpModeMenu");
			((ImageMenu) controller.currentMenu).setSprites(sdpMenuItems);
			break;
		case 104:
		{
			int stageCount = GameData.currentProfile().stageIndex + 1;
			// One item more than the reached stage count, capped at 50; for example stageIndex 3
			// gives 5 items.
			int itemCount = stageCount + 1;
			itemCount = itemCount > 50 ? 50 : itemCount;
			String[][] data = new String[itemCount][2];
			String[] label = new String[itemCount];
			for (int i = 0; i < itemCount; i++)
			{
				data[i][0] = "cmd";
				label[i] = GameData.getStageName(i);
			}
			// Pad every title with spaces to the width of the widest one
			TextFont font = MenuPainter.getFont(2);
			// The width of "99." is the minimum, so short titles are still padded to a two-digit
			// number width.
			int maxWidth = font.stringWidth("99.");
			for (int i = 0; i < itemCount; i++)
			{
				int width = font.stringWidth(label[i]);
				if (width > maxWidth)
				{
					maxWidth = width;
				}
			}
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < itemCount; i++)
			{
				int diff = maxWidth - font.stringWidth(label[i]);
				// Whole spaces only, rounded down: a 60 wide column, a 42 wide title and 4 wide
				// spaces give 18 / 4 = 4 spaces.
				int padCount = diff / font.stringWidth(" ");
				buf.delete(0, buf.length());
				buf.append(i + 1);
				buf.append('.');
				buf.append(label[i]);
				for (int j = 0; j < padCount; j++)
				{
					buf.append(' ');
				}
				data[i][1] = buf.toString();
			}
			stageItems = data;
			controller.currentMenu = MainController.createMenu("selectStage");
			((ItemList) controller.currentMenu).setItems(stageItems);
			controller.currentMenu.layout();
			((ItemList) controller.currentMenu).setSelected(GameData.lastLevel);
			break;
		}
		case 105:
			Engine.instance.stopSound();
			// The session is created here only when missing; since startGame clears it first, each
			// load builds a new PlayScreen.
			PlayScreen.advanceBackground();
			progress = 0;
			if (session == null)
			{
				session = new PlayScreen(false);
			}
			break;
		case 106:
			controller.confirmBox = (ConfirmBox) MainController.createMenu("cfm_try_again");
			break;
		case 107:
			controller.currentMenu = MainController.createMenu("newAndContinue");
			((ImageMenu) controller.currentMenu).setSprites(newGameItems);
			// The title names the challenge from the modeVariant chosen in the sdp menu.
			controller.currentMenu.title = GameText.challengeNames[PlayScreen.modeVariant];
			break;
		case 108:
			int boxWidth = GameText.dialogWidth;
			// Shifting binds after subtraction, so this halves the height left after the bottom
			// bar and the header line.
			int boxHeight = Engine.screenHeight - bottomBarHeight - fontHeight >> 1;
			// This centres the dialog: (Engine.screenWidth - dialogWidth) halved.
			int boxX = Engine.screenWidth - GameText.dialogWidth >> 1;
			// The pager fills the lower half of that area; the upper half holds the award icon
			// drawn by render.
			int boxY = fontHeight + boxHeight;
			achievementIndex = 0;
			String text = GameText.awardDescriptions[achievementIndex];
			menuList = new TextPager(text, boxX, boxY, boxWidth, boxHeight, MenuPainter.getFont(2));
			break;
		case 109:
			// Labels and values share one rectangle as two pagers, line for line, with the second
			// anchored differently.
			String[] texts = buildStatsText();
			menuList = new TextPager(texts[0], GameText.dialogX, GameText.dialogY, GameText.dialogWidth, GameText.dialogHeight, MenuPainter.getFont(2));
			secondaryList = new TextPager(texts[1], GameText.dialogX, GameText.dialogY, GameText.dialogWidth, GameText.dialogHeight, MenuPainter.getFont(2));
			secondaryList.setAnchor(1);
			break;
		case 110:
			String[] record = GameData.getRecord(GameData.recordStart);
			menuList = new TextPager(record[0], GameText.dialogX, GameText.dialogY, GameText.dialogWidth, GameText.dialogHeight, MenuPainter.getFont(2));
			secondaryList = new TextPager(record[1], GameText.dialogX, GameText.dialogY, GameText.dialogWidth, GameText.dialogHeight, MenuPainter.getFont(2));
			secondaryList.setAnchor(1);
			// The index restarts at zero, so left and right keys step through records from the
			// first one.
			recordIndex = 0;
			break;
		case 111:
			controller.currentMenu = MainController.createMenu("profile");
			((ImageMenu) controller.currentMenu).setSprites(profileItems);
			break;
		case 112:
		{
			String[][] data = buildBackgroundItems();
			controller.currentMenu = MainController.createMenu("selectBackground");
			((ItemList) controller.currentMenu).setItems(data);
			controller.currentMenu.layout();
			((ItemList) controller.currentMenu).setSelected(GameData.selectedBackground);
			break;
		}
		case 114:
			controller.confirmBox = (ConfirmBox) MainController.createMenu("cfm_dp_pass");
			break;
		case 115:
			progress = 0;
			break;
		}
		state = newState;
	}

	protected final void onCommand(String cmd, String boxCommand)
	{
		// Confirm-box replies arrive in boxCommand. The confirm states check it before touching cmd.
		if ((cmd == null) && (boxCommand == null))
		{
			return;
		}
		switch (state)
		{
		case 100:
			// The mode is taken from the selected item before the command is compared, so each
			// mode command starts with it already set.
			PlayScreen.gameMode = ((ItemList) controller.currentMenu).getSelected();
			if (cmd.equals("cmd_qp"))
			{
				startGame(0, false, -1);
			} else if (cmd.equals("cmd_dp"))
			{
				GameData cur = GameData.currentProfile();
				// Without a profile or any reached stage there is nothing to choose, so level 0
				// starts directly instead of opening the stage list.
				if ((cur == null) || (cur.stageIndex < 0))
				{
					startGame(0, false, -1);
				} else
				{
					changeState(104);
				}
			} else if (cmd.equals("cmd_sdp"))
			{
				changeState(101);
			} else if (cmd.equals("CANCEL"))
			{
				changeState(200);
				controller.setScreen(4);
			}
			break;
		case 101:
			if (cmd.equals("cmd_one"))
			{
				PlayScreen.modeVariant = ((ItemList) controller.currentMenu).getSelected();
				// A saved run brings up the new-or-continue menu; otherwise level 0 starts fresh.
				if (GameData.hasSavedRun())
				{
					changeState(107);
				} else
				{
					startGame(0, false, -1);
				}
			} else if (cmd.equals("CANCEL"))
			{
				changeState(100);
			}
			break;
		case 104:
			if (cmd.equals("cmd"))
			{
				startGame(((ItemList) controller.currentMenu).getSelected(), false, -1);
			} else if (cmd.equals("CANCEL"))
			{
				changeState(100);
			}
			break;
		case 106:
			if ((boxCommand != null) && (controller.confirmBox.name.equals("cfm_try_again")))
			{
				if (boxCommand.equals("OK"))
				{
					// The argument reads session.stageLayout before startGame clears the session,
					// so the retry keeps the same layout.
					startGame(PlayScreen.level, true, session.stageLayout);
				} else
				{
					endGame();
				}
				controller.confirmBox = null;
			}
			break;
		case 107:
			if ((boxCommand != null) && (controller.confirmBox.name.equals("cfm_newgame")))
			{
				if (boxCommand.equals("OK"))
				{
					startGame(0, false, -1);
				}
				controller.confirmBox = null;
			} else if (cmd.equals("cmd_new"))
			{
				// Starting over needs a confirmation; its OK reply arrives in boxCommand and
				// starts level 0 without resume.
				controller.confirmBox = (ConfirmBox) MainController.createMenu("cfm_newgame");
			} else if (cmd.equals("cmd_continue"))
			{
				startGame(0, true, -1);
			} else if (cmd.equals("CANCEL"))
			{
				changeState(101);
			}
			break;
		case 111:
			if (cmd.equals("cmd_achievement"))
			{
				changeState(108);
				// The menu is cleared after the change, since these states draw their own pagers
				// instead of a menu.
				controller.currentMenu = null;
			} else if (cmd.equals("cmd_tRecord"))
			{
				changeState(109);
				controller.currentMenu = null;
			} else if (cmd.equals("cmd_mRecord"))
			{
				changeState(110);
				controller.currentMenu = null;
			} else if (cmd.equals("CANCEL"))
			{
				changeState(200);
				MainController.instance.setScreen(4);
			}
			break;
		case 112:
			if (cmd.equals("cmd"))
			{
				int i = ((ItemList) controller.currentMenu).getSelected();
				if ((i == MenuIds.lastIndex) || (!GameData.backgroundLocked[i]))
				{
					MainController.instance.setScreen(14);
					GameData.selectedBackground = i;
					changeState(200);
				}
			} else if (cmd.equals("CANCEL"))
			{
				MainController.instance.setScreen(14);
				changeState(200);
			}
			break;
		case 114:
			if ((boxCommand != null) && (controller.confirmBox.name.equals("cfm_dp_pass")) && (boxCommand.equals("OK")))
			{
				endGame();
				controller.confirmBox = null;
			}
			break;
		}
	}

	protected final void showMainMenu()
	{
		changeState(100);
	}

	/**
	 * Builds one row per background plus a final extra row; rows before it show the background
	 * name or the locked text. For lastIndex 3 this gives rows 0 to 2 from the lock table and row
	 * 3 with text 45.
	 */
	private static String[][] buildBackgroundItems()
	{
		int count = MenuIds.lastIndex + 1;
		String[][] data = new String[count][2];
		int i = 0;
		for (i = 0; i < count - 1; i++)
		{
			data[i][0] = "cmd";
			if (GameData.backgroundLocked[i])
			{
				data[i][1] = GameText.allStrings[47];
			} else
			{
				data[i][1] = GameText.backgroundNames[i];
			}
		}
		int last = count - 1;
		data[last][0] = "cmd";
		data[last][1] = GameText.allStrings[45];
		return data;
	}

	/**
	 * The message is skipped when null, but the soft-key icons are still drawn.
	 */
	public static final void drawMessage(Graphics g, String msg)
	{
		TextFont font = MenuPainter.getFont(1);
		if (msg != null)
		{
			font.drawText(g, msg, 1);
		}
		GameScreen.drawSoftKeyIcons(g, true);
	}

	public static final void drawStageProgress(Graphics g, String label, int current, int total)
	{
		TextFont font = MenuPainter.getFont(1);
		String text = new StringBuffer().append(label).append(" ").append(current).append("/").append(total).toString();
		font.drawText(g, text, 1);
		// The modulo applies first, so ticks cycle the offset 0, 0, 1, 1, 2, 2; tick 5 gives 5 >>
		// 1 = 2, pushing both arrows outward.
		int arrowOffset = (MainController.instance.screenTicks % 6 >> 1);
		// Arrows sit 15 pixels outside each end of the centred text.
		int textStartX = (Engine.screenWidth - font.stringWidth(text) >> 1) - 15;
		int textEndX = (Engine.screenWidth + font.stringWidth(text) >> 1) + 15;
		int centerY = font.getHeight() >> 1;
		MenuPainter.drawHorArrow(g, 0, textStartX - arrowOffset, centerY);
		MenuPainter.drawHorArrow(g, 1, textEndX + arrowOffset, centerY);
		GameScreen.drawSoftKeyIcons(g, true);
	}

	/**
	 * Releases any running session before loading, and records the level as lastLevel only in game
	 * mode 1.
	 */
	private void startGame(int level, boolean resume, int forcedLayout)
	{
		PlayScreen.releaseResources();
		session = null;
		PlayScreen.canResume = resume;
		selectedLevel = level;
		if (PlayScreen.gameMode == 1)
		{
			GameData.lastLevel = selectedLevel;
		}
		// A layout of -1 is passed on every fresh start; only a retry passes the failed session's
		// layout.
		PlayScreen.setForcedLayout(forcedLayout);
		changeState(105);
	}

	private final void drawLoading(Graphics g)
	{
		int centerY = Engine.screenHeight >> 1;
		MenuPainter.getFont(2).drawCentered(g, GameText.allStrings[23], centerY - MenuPainter.getFont(2).getHeight());
		MenuPainter.drawProgressBar(g, progress, centerY);
	}

	/**
	 * Nine award icons match the nine descriptions stepped through in state 108; the same reset
	 * and loadImages order follows the sprite requests in state 115.
	 */
	private static void loadSprites()
	{
		awardIcons = new Sprite[9];
		for (int i = 0; i < 9; i++)
		{
			awardIcons[i] = MainController.getSprite(MenuIds.awardIconIds[i]);
		}
		headerSprite = MainController.getSprite(12);
		frameSprite = MainController.getSprite(118);
		MainController.getSprites().reset();
		MainController.getSprites().loadImages();
	}

	protected final void openProfile()
	{
		MainController.instance.setScreen(30);
		changeState(111);
	}

	protected final void openBackground()
	{
		MainController.instance.setScreen(30);
		changeState(112);
	}

	/**
	 * Builds two parallel columns of four lines, labels and values, with a newline after each of
	 * the first three. Counts show unlocked or cleared over total, for example locks false, true,
	 * false give 2/3; a null array gives 0/0.
	 */
	private static String[] buildStatsText()
	{
		StringBuffer labels = new StringBuffer();
		StringBuffer values = new StringBuffer();

		labels.append(GameText.statLabels[5]);
		values.append(GameData.bestCombo);
		labels.append('\n');
		values.append('\n');

		labels.append(GameText.statLabels[6]);
		values.append(GameData.bestChain);
		labels.append('\n');
		values.append('\n');

		labels.append(GameText.allStrings[24]);
		int unlocked = 0;
		int total = 0;
		if (GameData.backgroundLocked != null)
		{
			total = GameData.backgroundLocked.length;
			for (int i = 0; i < total; i++)
			{
				if (!GameData.backgroundLocked[i])
				{
					unlocked++;
				}
			}
		}
		values.append(unlocked);
		values.append('/');
		values.append(total);
		labels.append('\n');
		values.append('\n');

		labels.append(GameText.allStrings[25]);
		int completed = 0;
		total = 0;
		if (GameData.cleared != null)
		{
			total = GameData.cleared.length;
			for (int i = 0; i < total; i++)
			{
				if (GameData.cleared[i])
				{
					completed++;
				}
			}
		}
		values.append(completed);
		values.append('/');
		values.append(total);

		return new String[]
		{ labels.toString(), values.toString() };
	}

	public static final void drawSoftKeyIcons(Graphics g, boolean mirror)
	{
		if ((leftSoftKeyIcon >= 0) || (rightSoftKeyIcon >= 0))
		{
			MenuPainter.drawSoftKeyIcons(g, leftSoftKeyIcon, rightSoftKeyIcon, mirror);
		}
	}

	/**
	 * The request is kept only during play when the session allows input; update acts on it on the
	 * next frame.
	 */
	public final void requestReturn()
	{
		if ((session != null) && (state == 102) && (session.isInputAllowed()))
		{
			pendingReturn = true;
		}
	}

	/**
	 * True only while loading has finished and the bonus text is waiting for a key.
	 */
	public final boolean isLoadComplete()
	{
		return (state == 105) && (pageLines != null) && (progress >= 100);
	}
}
