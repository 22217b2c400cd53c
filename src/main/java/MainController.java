/*
 * Runs the app's screens as a state machine keyed by an integer screen id. setScreen records the
 * previous id, zeroes the tick count and builds the new screen's menu from loaded config blocks.
 * Each update call first handles the -80 key, then routes input, then advances the current screen.
 * render then draws that screen. Startup begins on screen 12, which steps through incremental
 * loading, and then moves through language choice, the sound prompt, two animations, the title and
 * the main menu. While a confirm box is set, it takes all input and painting in place of the menu.
 * The static instance and sprite helpers expose the shared sprite store to other classes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainController
{
    /**
     * Set by the constructor. The static sprite helpers below dereference it, so they need a
     * constructed controller whose loading has passed step 10.
     */
    public static MainController instance;
    /**
     * Also acts as the loaded flag for the buy and more-games images: setScreen(4) loads all five
     * only while this is null.
     */
    public static Image buyImage = null;
    public static Image[] buyImages = new Image[2];
    public static Image[] moreGamesImages = new Image[2];
    
    /**
     * Numeric id of the current screen. setScreen, update, render, isMusicAllowed and isInPlay all
     * switch or test on it.
     */
    private int screenId;
    /**
     * The screen shown before the last setScreen call. Screens use it to return to options (14) or
     * pause (8) instead of the main menu.
     */
    private int previousScreenId;
    
    public GameScreen game;
    
    /**
     * Either 50 (tile pages) or 51 (tutorial pages), chosen on screen 48. Screen 49 loads for this
     * target and then switches to it.
     */
    private int tutorialTarget;
    
    /**
     * Counts update calls since the last setScreen. The logo screens 2 and 3 use it as a timeout.
     */
    int screenTicks;
    
    MenuScreen currentMenu;
    /**
     * Modal confirmation dialog. While non-null, update sends input only to it and render paints
     * only it over the background. Screen handlers set it back to null after reading an answer,
     * because setScreen does not clear it.
     */
    ConfirmBox confirmBox;
    
    /**
     * Pause-menu selection, saved when a pause command is handled and restored when setScreen(8)
     * rebuilds the pause menu.
     */
    int selectedItem;
    
    private SpriteStore sprites;
    private Sprite loadingAnim;
    private Sprite splashAnim;
    private Sprite backgroundAnim;
    
    /**
     * Progress counter shared by startup loading (screen 12) and tutorial loading (screen 49).
     * Both add 2 per update and pass it to drawProgressBar. It is zeroed by the constructor and by
     * setScreen(49).
     */
    private int stepIndex ;      
    /**
     * Null until it is chosen on screen 0 or read from the "Menu" record. It selects the
     * per-language ui config, and saveSettings writes nothing while it is null.
     */
    private String languageCode;

    /**
     * Built from one of two id lists depending on activation state. Its length later decides which
     * main menu block setScreen(4) creates.
     */
    private Sprite[] mainMenuSprites;
    private Sprite[] optionSprites;
    private Sprite[] pauseSprites;
    
    private Sprite[] tutorialSprites;
    
    /**
     * Filled at step 90 of screen 49 and dropped when screen 50 or 51 is cancelled. It is indexed
     * by pageIndex.
     */
    private HelpPage[] helpPages;
    /**
     * Current page on screens 50 and 51. It wraps at both ends.
     */
    private int pageIndex;
    
    public MainController()
    {
        stepIndex = 0;
        
        // setScreen below overwrites this at once with screenId's default 0.
        previousScreenId = -1;
        
        instance = this;
        
        MenuPainter.loadProgressImages();
        MenuPainter.loadMenuBackgrounds();
        
        // Begins on the loading screen. From here update calls advanceLoading once per call until
        // it reports done.
        setScreen(12);
    }
    
    /**
     * Finds the first block in Block.blocks whose name matches, then wraps it in the menu class
     * for its type and lays it out. The name must exist and the type must be MENU, TEXTFIELD,
     * CONFIRMBOX or IMAGEMENU; otherwise a null is dereferenced and a NullPointerException
     * follows.
     */
    public static MenuScreen createMenu(String name)
    {
        Block block = null;
        for (int i = 0; i < Block.blocks.size(); i++) 
        {
            Block blockInList = (Block) Block.blocks.elementAt(i);
            if (blockInList.name.equals(name))
            {
                block = blockInList;
                break;
            }
        }
        
        MenuScreen menu = null;
        
        if (block.type.equals("MENU"))
        {
            menu = new ItemList(block);
        }
        else if (block.type.equals("TEXTFIELD"))
        {
            menu = new TextPanel(block);
        }
        else if (block.type.equals("CONFIRMBOX"))
        {
            menu = new ConfirmBox(block);
        }
        else if (block.type.equals("IMAGEMENU"))
        {
            menu = new ImageMenu(block);
        }
        
        menu.layout();
        
        return menu;
    }
      
    /**
     * Does one loading stage per call, keyed by stepIndex, then adds 2. Only stepIndex 10, 20, 30,
     * 40, 50 and 60 do work, that is calls 6, 11, 16, 21, 26 and 31; the other calls only move the
     * progress bar. It returns true when stepIndex reaches 104, which is on the 52nd call.
     */
    private boolean advanceLoading()
    {
        boolean done = false;
        
        switch (stepIndex)
        {
            case 10:
            {
                // The text and the sprite store "a" must be loaded first, because steps 30 and 40
                // read sprites through this store.
                GameText.load ();
                sprites = Engine.openResource("a");
                break;
            }
            case 20:
            {
                MenuPainter.loadAssets ();
                break;
            }
            case 30:
            {
                ImageMenu.configure ((short) 8, 9, (short) 7);
                
                // Activation state picks which main-menu icon id list is used. The length of the
                // result later selects block mainMenu1 or mainMenu2.
                if (!PromptManager.isActivated())
                {
                    mainMenuSprites = loadSprites (MenuIds.mainMenu1);
                }
                else
                {
                    mainMenuSprites = loadSprites (MenuIds.mainMenu2);
                }
                
                optionSprites = loadSprites(MenuIds.optionMenu);                
                pauseSprites = loadSprites(MenuIds.pauseMenu);
                tutorialSprites = loadSprites(MenuIds.tutorialMenu);
                
                // The game screen is created once here and then reused for every session.
                game = new GameScreen(this);
                break;
            }
            case 40:
            {
                // These two animations are set to play once, because screens 2 and 3 wait on
                // isFinished before moving on.
                loadingAnim = sprites.getSprite(10);
                loadingAnim.setLooping(false);
                
                splashAnim = sprites.getSprite(66);
                splashAnim.setLooping(false);
                
                backgroundAnim = sprites.getSprite(65);
                break;
            }
            case 50:
            {                
                sprites.loadData();
                sprites.loadImages();
                
                break;
            }
            case 60:
            {
                // Reset first, so that a missing or unreadable record leaves it null and startup
                // goes to language selection (screen 0).
                languageCode = null;

                byte[] bytes = Engine.loadRecord ("Menu");
                if(bytes!=null)
                {
                    DataInputStream stream = new DataInputStream (new ByteArrayInputStream (bytes));
                    try
                    {
                        System.out.println("load rms ...");
                        // The record holds one UTF string, as written by saveSettings. If reading
                        // fails, languageCode stays null.
                        languageCode = stream.readUTF ();
                        stream.close ();
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace ();
                    }
                }
                
                GameData.load ();
                break;
            }
        }
        
        // The counter advances by 2 on every call, including calls that did no work, so the bar
        // moves evenly.
        stepIndex += 2;
        if (stepIndex >= 104)
        {
            done = true;
        }
        return done;
    }
    
    /**
     * Always resets the frame rate to 50, stores the old id, zeroes screenTicks, drops the current
     * menu and clears keys, then builds what the new screen needs. Cases 2, 3, 22 and 30 build
     * nothing, so currentMenu stays null for them. confirmBox is left as it is.
     */
    public final void setScreen (int id)
    {
        Engine.setFrameRate(50);
        
        previousScreenId = screenId;
        screenId = id;
        screenTicks = 0;
        
        currentMenu = null;
        
        // Key state is cleared on every switch, so the new screen starts without pending input.
        Engine.clearKeys ();
        
        switch (screenId)
        {
            // Language Selection
            case 0:
            {               
                // The language menu comes from its own config file, because no per-language ui
                // config can be chosen yet.
                Block.load("/language.cfg");
                currentMenu = createMenu("languageMenu");                
                break;
            }   
            // Sound confirmation
            case 1:
            {    
                currentMenu = createMenu("cfmSound");                
                currentMenu.layout();
                break;
            }          
            case 3:
            {
                break;
            }    
            case 2:
            {
                break;
            }
            
            case 4:
            {      
                // Runs only the first time the main menu opens. An IOException is printed, and any
                // image not yet created stays null.
                if(buyImage==null)
                {
                    try
                    {
                        buyImage = Image.createImage("/image/buy.png");
                        moreGamesImages[0] = Image.createImage("/image/MoreGames_0.png");
                        moreGamesImages[1] = Image.createImage("/image/MoreGames_1.png");

                        buyImages[0] = Image.createImage("/image/Buy_0.png");
                        buyImages[1] = Image.createImage("/image/Buy_1.png");                         
                    }
                    catch (IOException ex)
                    {                        
                        ex.printStackTrace();
                    }
                }
                
                // The menu block is picked by matching the icon count against the two id lists. If
                // neither matches, currentMenu stays null and the cast below fails.
                if (mainMenuSprites.length == MenuIds.mainMenu1.length)
                {
                    currentMenu = createMenu("mainMenu1");
                }
                else if (mainMenuSprites.length == MenuIds.mainMenu2.length)
                {
                    currentMenu = createMenu("mainMenu2");
                }
                ((ImageMenu) currentMenu).setIcons(mainMenuSprites);
                ((ImageMenu) currentMenu).setMainMenu(true);
                
                break;
            }
            case 22:
            {                
                break;
            }
            // About
            case 10:
            // Help
            case 11:
            // Tutorial
            case 48:
            // About Tiles
            case 50:
            // Tutorial pages
            case 51:
            {
                // One case handles all five ids. Screens 50 and 51 both use tfCommon at frame rate
                // 100, and their early breaks leave the switch just like the final break does.
                if(id==10)
                {
                    currentMenu = createMenu("tfAbout");
                }
                else if(id==11)
                {
                    currentMenu = createMenu("tfHelp");
                }
                else if(id==48)
                {
                    currentMenu = createMenu("tfTutorial");
                    ((ImageMenu) currentMenu).setIcons(tutorialSprites);
                }
                else if(id==51)
                {
                    currentMenu = createMenu("tfCommon");
                    Engine.setFrameRate(100);
                    break;
                }
                else if (id == 50)
                {
                    currentMenu = createMenu("tfCommon");
                    Engine.setFrameRate(100);
                    break;
                }
                break;
            }
            // Option
            case 14:
            {
                // Flag value 0 marks an enabled setting and 1 a disabled one. The optionMenu block
                // must be an IMAGEMENU, because its icons are set through ImageMenu.
                currentMenu = createMenu("optionMenu");
                ((ItemList) currentMenu).setFlag("cmd_sound",
                    Engine.soundOn ? 0 : 1);
                ((ItemList) currentMenu).setFlag("cmd_hint",
                    GameData.hintEnabled ? 0 : 1);
                ((ImageMenu) currentMenu).setIcons(optionSprites);
                
                break;
            }
            // Tutorial
            case 49:
            {
                // Reuses stepIndex from 0 as the tutorial loading counter.
                stepIndex = 0;
                break;
            }
            // Game Screen
            case 30:
            {
                break;
            }
            // Pause
            case 8:
            {
                // Puts the selection back where it was the last time the pause menu was left.
                currentMenu = createMenu("pauseMenu");
                ((ItemList) currentMenu).setSelected(selectedItem);
                ((ItemList) currentMenu).setFlag("cmd_sound",
                    Engine.soundOn ? 0 : 1);
                ((ItemList) currentMenu).setFlag("cmd_hint",
                    GameData.hintEnabled ? 0 : 1);
                ((ImageMenu)currentMenu).setIcons(pauseSprites);
                
                break;
            }
        }
    }
    
    /**
     * Each call handles the -80 key first, then counts a tick, routes input to the confirm box or
     * the menu, restarts menu music if needed, and runs the current screen's logic.
     */
    public final void update ()
    {
        if (Engine.lastKey == -80)
        {
            // On startup screens the -80 key stops the engine. On the game screen it pauses only
            // in the three cases below. On any other screen it is passed on like a normal key.
            boolean startupScreen = screenId == 12 || screenId == 0 || screenId == 1 ||
            screenId == 2 || screenId == 3 || screenId == 22;
            
            boolean pauseInGame = false;
            if (screenId == 30 && game != null)
            {
                // These are the pause cases: state 102 with session input blocked, any state once
                // isLoadComplete is true, or state 114.
                if (game.state == 102 && !GameScreen.session.isInputAllowed ())
                {
                    pauseInGame = true;
                }
                else if (game.isLoadComplete ())
                {
                    pauseInGame = true;
                }
                else if (game.state == 114)
                {
                    pauseInGame = true;
                }
            }
            
            // Both branches return early, so that call neither counts a tick nor runs any screen
            // logic.
            if (startupScreen)
            {
                Engine.instance.stopRunning();
                Engine.clearKeys();
                return;
            }
            else if (pauseInGame)
            {
                Engine.instance.pauseGame();
                Engine.clearKeys();
                return;
            }
        }
        
        screenTicks++;
        String userCommand = null;
        String boxCommand = null;
        
        // Only one source is read, so at most one of userCommand and boxCommand is non-null in a
        // call.
        if (confirmBox != null)
        {
            boxCommand = confirmBox.handleInput();
        }
        else if (currentMenu != null)
        {
            userCommand = currentMenu.handleInput();
        }
        
        // Restarts looping menu music when the engine is shown, has no player, sound is on and the
        // current screen allows music.
        if (Engine.instance.isShown() && 
            Engine.instance.player == null &&
            Engine.soundOn )
        {
            if (isMusicAllowed())
            {
                Engine.instance.playSound(Engine.SOUND_MENU, -1);
                Engine.instance.resumeSound();
            }
        }
        
        switch (screenId)
        {
            case 0:
            {
                if (userCommand != null)
                {
                    // CANCEL only acts when the language screen was opened from options. At
                    // startup it is ignored, so a language must be chosen.
                    if (userCommand.equals("CANCEL"))
                    {
                        // re-entry from option screen
                        if (previousScreenId == 14)
                        {
                            // Reloads the ui config for the unchanged language, because this
                            // screen loaded language.cfg.
                            loadUiConfig ();
                            setScreen (previousScreenId);
                        }
                    }
                    else
                    {
                        // Any other command is taken as the language code itself and selects
                        // /ui_<code>.cfg.
                        languageCode = userCommand;
                        
                        loadUiConfig();
                     
                        // After a choice made from options, the app returns there; at startup it
                        // goes on to the sound prompt.
                        setScreen (previousScreenId == 14 ? 14 : 1);
                    }
                }
                break;
            }
            case 1:
            {
                if (userCommand != null)
                {                    
                    // Any answer except CANCEL turns sound on. Both answers continue to screen 2.
                    if (!userCommand.equals("CANCEL"))
                    {
                        Engine.soundOn = true;                        
                    }
                    setScreen (2);                    
                }
                break;
            }
            case 2:
            {
                loadingAnim.update ();
                // The screen leaves once the animation has finished and either a key is held or
                // the ticks pass twice fps plus the animation length. With fps 20 and a duration
                // of 30, that happens on tick 71 at the latest.
                if (loadingAnim.isFinished ())
                {
                    if ( (Engine.anyKeyHeld()) || 
                        (screenTicks > (Engine.fps << 1) + 
                            loadingAnim.getDuration()) )
                    {
                        setScreen(3);
                    }
                }
                break;
            }
            case 3:
            {
                splashAnim.update();
                if (splashAnim.isFinished())
                {
                    if (Engine.anyKeyHeld() ||
                        (screenTicks > (Engine.fps << 1) + 
                            splashAnim.getDuration()))
                    {
                        // Starts the menu music before the title screen when sound is on.
                        if(Engine.soundOn)
                        {
                            Engine.instance.playSound(Engine.SOUND_MENU, -1);
                            Engine.instance.resumeSound();
                        }
                        
                        setScreen(22);
                    }
                }
                break;    
            }
            case 4:
            {                
                boolean confirmExit = false;
                
                // The exit box is the only box opened on this screen. OK stops the engine; any
                // other answer closes the box.
                if (boxCommand != null && 
                    confirmBox.name.equals("cfmExit"))
                {
                    if (boxCommand.equals("OK"))
                    {
                        Engine.instance.stopRunning();
                    }
                    else
                    {
                        confirmBox = null;
                    }
                    confirmExit = true;
                }
                
                if (!confirmExit &&
                    userCommand != null)
                {
                    ((ItemList) currentMenu).getSelected();
                    // The play command switches to the game screen first, then asks the game to
                    // show its own main menu.
                    if (userCommand.equals("cmd_play"))
                    {
                        setScreen(30);
                        game.showMainMenu();
                    }
                    else if (userCommand.equals("cmd_option"))
                    {
                        setScreen(14);
                    }
                    else if (userCommand.equals("cmd_help"))
                    {
                        setScreen(11);
                    }
                    else if (userCommand.equals("cmd_about"))
                    {
                        setScreen(10);
                    }
                    else if (userCommand.equals("cmd_exit") ||
                                     userCommand.equals("CANCEL"))
                    {
                        confirmBox = (ConfirmBox) createMenu("cfmExit");                        
                    }
                    else if (userCommand.equals("cmd_more_disney"))
                    {
                        // The two more-games entries share the same suspendAll call.
                        Engine.instance.suspendAll();        
                    }
                    else if (userCommand.equals("cmd_profile"))
                    {
                        game.openProfile();
                    }
                    else if (userCommand.equals("cmd_tutorial"))
                    {
                        setScreen(48);
                    }
                    else if (userCommand.equals("cmd_more_games"))
                    {
                        Engine.instance.suspendAll();
                    }
                    else if (userCommand.equals("cmd_buy"))
                    {
                        PromptManager.showActivation();
                    }
                }
                break;
            }
            
            // About, Help
            case 10:
            case 11:
            {
                if (userCommand != null && 
                    userCommand.equals("CANCEL"))
                {
                    // Returns to pause when help was opened from pause, otherwise to the main
                    // menu.
                    setScreen(previousScreenId == 8 ? 8 : 4);
                }
                break;
            }
            // Tutorial: About Tiles, How to play
            case 50:
            case 51:
            {
                // Keys 4 and 8 step one page back or forward with wraparound; with 5 pages, going
                // back from page 0 gives page 4. The new page is reset and keys are cleared so one
                // press moves one page.
                if (Engine.isKeyHeld(4))
                {
                    pageIndex--;
                    if (pageIndex < 0)
                    {
                        pageIndex = helpPages.length - 1;
                    }
                    helpPages[pageIndex].reset();
                    Engine.clearKeys();
                }
                else if (Engine.isKeyHeld(8))
                {
                    pageIndex++;
                    if (pageIndex >= helpPages.length)
                    {
                        pageIndex = 0;
                    }
                    helpPages[pageIndex].reset();
                    Engine.clearKeys();
                }
                
                // The visible page is updated on every call, including calls that turned a page.
                helpPages[pageIndex].update();
                if (userCommand != null && userCommand.equals("CANCEL"))
                {                    
                    // Clears HelpPage's shared static image and data, points PlayScreen.instance
                    // at the current game session, and nulls every page with garbage collection
                    // between steps. The array is then dropped and the tutorial menu returns.
                    for (int i=0;i<helpPages.length;i++)
                    {
                        HelpPage.sharedImage = null;
                        HelpPage.sharedData = null;

                        PlayScreen.instance = null;
                        PlayScreen.instance = GameScreen.session;
                        System.gc();
                        helpPages[i] = null;
                        System.gc();
                    }
                    helpPages=null;
                    setScreen(48);
                }       
                                
                break;
            }
            case 12:
            {
                // When loading completes without a saved language, the language screen opens. With
                // a saved language, its ui config is loaded and the sound prompt opens.
                if ( advanceLoading() )
                {
                    if (languageCode == null)
                    {
                        setScreen(0);
                    }
                    else
                    {
                        loadUiConfig ();
                        setScreen (1);
                    }
                }
                break;        
            }
            case 14:
            {                
                // On OK, reset restores the defaults: saved data is reset, sound is turned off and
                // the player released, hints are enabled, and both flags are redrawn. Any answer
                // closes the box.
                if (boxCommand != null && 
                    confirmBox.name.equals("cfmReset"))
                {
                    if (boxCommand.equals("OK"))
                    {
                        GameData.reset ();
                        
                        Engine.soundOn = false;
                        Engine.instance.releasePlayer();
                        
                        GameData.hintEnabled = true;
                        
                        ((ItemList) currentMenu).setFlag("cmd_sound",
                            Engine.soundOn ? 0 : 1);
                        ((ItemList) currentMenu).setFlag("cmd_hint",
                            GameData.hintEnabled ? 0 : 1);
                    }
                    confirmBox = null;
                }
                else if (userCommand != null)
                {
                    if (userCommand.equals("cmd_hint"))
                    {
                        // Hint toggling changes the shared GameData flag directly and redraws its
                        // menu flag.
                        GameData.hintEnabled = !GameData.hintEnabled;
                        
                        ((ItemList) currentMenu).setFlag("cmd_hint",
                            GameData.hintEnabled ? 0 : 1);
                    }
                    else if (userCommand.equals("cmd_sound"))
                    {
                        Engine.instance.playSound(Engine.SOUND_MENU, -1);
                        Engine.instance.toggleSound();
                        
                        ((ItemList) currentMenu).setFlag("cmd_sound",
                            Engine.soundOn ? 0 : 1);
                    }
                    else if (userCommand.equals("cmd_reset"))
                    {
                        confirmBox = (ConfirmBox) createMenu("cfmReset");
                    }
                    else if (userCommand.equals("cmd_lang"))
                    {
                        // Entering language selection from here makes previousScreenId 14, so both
                        // its choice and its CANCEL return to options.
                        setScreen(0);
                    }
                    else if (userCommand.equals("cmd_bg"))
                    {
                        // The background picker is handled by the game screen.
                        game.openBackground();
                    }
                    else if (userCommand.equals("CANCEL"))
                    {                        
                        setScreen(previousScreenId == 8 ? 8 : 4);
                    }
                }
                break;
            }
            case 22:
            {
                // Title screen: the animation runs until any key is held, and then the main menu
                // opens.
                backgroundAnim.update();
                if(Engine.anyKeyHeld())
                {
                    setScreen(4);
                }
                break;
            }
            case 48:
            {
                if (userCommand != null)
                {
                    // Both entries stop the sound, record the target page set and go to the
                    // loading screen 49.
                    if (userCommand.equals("cmd_tutorial"))
                    {
                        tutorialTarget = 51;
                        Engine.instance.stopSound();
                        setScreen(49);
                    }
                    else if (userCommand.equals("cmd_aboutTiles"))
                    {
                        tutorialTarget = 50;
                        Engine.instance.stopSound();
                        setScreen(49);
                    }
                    else if (userCommand.equals("CANCEL"))
                    {                        
                        setScreen(4);
                    }
                }
                break;
            }
            // Tutorial
            case 49:
            {   
                // On calls 1 to 25 (stepIndex 0 to 48), pages 0 to 24 are preloaded. Call 46
                // (stepIndex 90) builds the pages. After call 51 the counter passes 100, so sound
                // resumes and the target screen opens.
                if(stepIndex<50)
                {
                    HelpPage.preload(stepIndex/2);
                }
                else if(stepIndex==90)
                {
                    if(tutorialTarget==50)
                    {
                        buildHelpPages(false);
                    }
                    else
                    {
                        buildHelpPages(true);
                    }
                }
                                
                stepIndex+=2;
                
                if(stepIndex>100)
                {
                    Engine.instance.resumeSound();
                    setScreen(tutorialTarget);
                }
                break;
            }
            
            case 30:
            {               
                // The game receives both command slots, because a confirm box can be open over it.
                game.onCommand(userCommand, boxCommand);
                game.update();
                break;
            }
            
            // Pause 
            case 8:
            {
                if (boxCommand != null)
                {
                    // Quit to main menu on OK restarts the menu music, releases play resources,
                    // drops the session and shows the main menu. Any answer closes the box.
                    if (confirmBox.name.equals("cfmQuitToMainMenu"))
                    {
                        if (boxCommand.equals("OK"))
                        {
                            Engine.instance.playSound(Engine.SOUND_MENU, -1);
                            Engine.instance.resumeSound();
                            
                            PlayScreen.releaseResources();
                            
                            GameScreen.session = null;
                         
                            setScreen(4);
                        }
                        confirmBox = null;
                    }
                    else if (confirmBox.name.equals("cfmQuit"))
                    {
                        // Quit on OK returns to the game screen and then ends the game. Any answer
                        // closes the box.
                        if (boxCommand.equals("OK"))
                        {
                            Engine.instance.playSound(Engine.SOUND_MENU, -1);
                            Engine.instance.resumeSound();
                            
                            setScreen(30);
                            game.endGame();
                        }
                        confirmBox = null;
                    }
                }
                else if (userCommand!=null)
                {
                    // The selection is saved before leaving, so a later setScreen(8), for example
                    // coming back from help, restores it.
                    selectedItem = ((ItemList) currentMenu).getSelected();
                    if (userCommand.equals("cmd_resume") ||
                             userCommand.equals("CANCEL"))
                    {
                        
                        // setScreen forces frame rate 50, so a running session (state 102) gets
                        // its own delay reapplied and its timer resumed.
                        setScreen(30);
                        if (game.state == 102)
                        {
                            // resume the game
                            Engine.setFrameRate(GameScreen.session.stateDelay);
                            GameScreen.session.resumeTimer();
                        }
                    }
                    else if (userCommand.equals("cmd_hint"))
                    {
                        GameData.hintEnabled = !GameData.hintEnabled;
                        
                        ((ItemList) currentMenu).setFlag("cmd_hint",
                            GameData.hintEnabled ? 0 : 1);
                    }
                    else if (userCommand.equals("cmd_sound"))
                    {
                     
                        Engine.instance.toggleSound();
                        
                        ((ItemList) currentMenu).setFlag("cmd_sound",
                            Engine.soundOn ? 0 : 1);
                    }
                    else if (userCommand.equals("cmd_help"))
                    {
                        // Help opened from here returns to pause on CANCEL, because
                        // previousScreenId is 8.
                        setScreen(11);
                    }
                    else if (userCommand.equals("cmd_mainmenu"))
                    {
                        confirmBox = (ConfirmBox) createMenu("cfmQuitToMainMenu");
                    }
                    else if (userCommand.equals("cmd_quit"))
                    {
                        confirmBox = (ConfirmBox) createMenu("cfmQuit");
                    }
                                       
                }
                break;
            }
        
        }
    }
    
    /**
     * The menu background is drawn first, except on the game screen in state 102. An open confirm
     * box is then painted in place of the screen's own content.
     */
    public final void render (Graphics g)
    {
        int centerX = Engine.screenWidth >> 1;
        int centerY = Engine.screenHeight >> 1;
        Engine.setFullClip(g);
        
        if (!(screenId == 30 && game != null && game.state == 102))
        {
            drawBackground(g);
        }
        
        if (confirmBox != null)
        {
            confirmBox.paint(g);
        }
        else
        {
            switch (screenId)
            {    
                case 0:
                    currentMenu.paint(g);
                    if(previousScreenId == 14)
                    {
                        // The soft-key icons appear only when the language screen was opened from
                        // options, where it can be cancelled.
                        MenuPainter.drawSoftKeyIcons(g, -1, 1, true);
                    }
                    
                    break;
                    
                case 1:
                    currentMenu.paint(g);
                    break;
                    
                case 2:
                {
                    g.setColor (0x24469D);
                    g.fillRect (0, 0, Engine.screenWidth, Engine.screenHeight);
                    
                    // (width - 166) >> 1 gives the left edge that centers a 166-wide area; at
                    // width 240 that is 37. The vertical value is computed the same way with 90.
                    loadingAnim.draw(g, 
                        (Engine.screenWidth - 166) >> 1, 
                        (Engine.screenHeight - 90) >> 1);                    
                    break;
                }
                case 3:
                {
                    g.setColor (0xffffff);
                    g.fillRect (0, 0, Engine.screenWidth, Engine.screenHeight);
                    
                    splashAnim.draw(g, Engine.screenWidth >> 1, Engine.screenHeight >> 1);
                    break;
                }
                case 22:
                {
                    // The clip leaves out the bottom bar, GameScreen.bottomBarHeight pixels high.
                    g.setClip(0, 0, Engine.screenWidth, 
                            Engine.screenHeight - GameScreen.bottomBarHeight);
                    backgroundAnim.draw(g, 0, 0);
                    // Blinks the prompt: it is drawn while the frame count mod 16 is 0 to 9, and
                    // hidden for the other 6 of every 16 frames.
                    if ((Engine.frameCount % 16) < 10)
                    {                        
                        String text = GameText.allStrings[22];
                        MenuPainter.getFont(2)
                                .drawText(g, text, 
                                    Engine.screenHeight - 
                                    MenuPainter.getFont(2).getHeight());
                    }
                    break;
                }
                case 4:
                {
                    currentMenu.paint(g);
                    break;
                }
                case 10:
                case 48:
                // Tutorial
                case 11:
                case 14: 
                {
                    currentMenu.paint(g);
                    break;
                }
                
                case 30:
                {                
                    game.render(g);
                    break;
                }

                case 8:
                {
                    // Any playing sound is stopped whenever the pause menu is painted.
                    if (Engine.instance.player != null)
                    {
                        Engine.instance.stopSound();
                    }
                    currentMenu.paint(g);
                    break;
                }
                case 12:
                {
                    // The text is drawn four times in a dark color, shifted one pixel diagonally
                    // each way, and then once in white on top, which gives an outline. The text
                    // block sits 10 pixels plus one font height above the center.
                    String text = "Loading...";
                    Font font = g.getFont();
                    g.setColor(0x501708);
                    
                    g.drawString(text, centerX-font.stringWidth(text)/2-1, 
                        centerY-font.getHeight()-10-1, Graphics.TOP |
                        Graphics.LEFT);
                    
                    g.drawString(text, centerX-font.stringWidth(text)/2+1, 
                        centerY-font.getHeight()-10-1, Graphics.TOP |
                        Graphics.LEFT);
                    
                    g.drawString(text, centerX-font.stringWidth(text)/2-1, 
                        centerY-font.getHeight()-10+1, Graphics.TOP |
                        Graphics.LEFT);
                    
                    g.drawString(text, centerX-font.stringWidth(text)/2+1, 
                        centerY-font.getHeight()-10+1, Graphics.TOP |
                        Graphics.LEFT);
                    
                    g.setColor(0xffffff);
                    g.drawString(text, centerX-font.stringWidth(text)/2, 
                        centerY-font.getHeight()-10, Graphics.TOP |Graphics.LEFT);
                    // The bar shows stepIndex progress, which finishes at 104 on this screen.
                    MenuPainter.drawProgressBar (g, stepIndex, centerY);
                    break;
                }
                // Tutorial
                case 49:
                {
                    // Recomputes the same value that centerY already holds.
                    centerY = Engine.screenHeight >> 1;
                    String text = GameText.allStrings[23];
                    MenuPainter.getFont (2)
                        .drawTextBlock (g, text, 
                            centerY - MenuPainter.getFont(2).getHeight());
                    MenuPainter.drawProgressBar (g, stepIndex, centerY);
                    break;
                }
                // Tutorial: About Tiles, How to play?
                case 51:
                case 50:
                {
                    // Draws the menu, then the current page, then the title with a 1-based page
                    // count; index 2 of 5 pages shows as 3 of 5.
                    currentMenu.paint(g);
                    helpPages[pageIndex].paint(g);
                    
                    String title=null;
                    if(screenId==50)
                    {
                        title=GameText.allStrings[39];
                    }
                    else
                    {
                        title=GameText.allStrings[40];
                    }
                    
                    GameScreen.drawStageProgress (g, title, 
                            (pageIndex + 1), helpPages.length);
                    break;
                }
            }
        }
    }
    
    /**
     * Does nothing at all while no language is chosen, which also skips GameData.save. Otherwise
     * it writes the language code as one UTF string into the "Menu" record that loading step 60
     * reads.
     */
    public final void saveSettings ()
    {
        if ( languageCode == null )
            return;
        
        ByteArrayOutputStream bout = new ByteArrayOutputStream ();
        DataOutputStream stream = new DataOutputStream (bout);
        
        try
        {
            System.out.println("save rms ...");
            stream.writeUTF (languageCode);
            // The stream is closed before the bytes are taken, so the written data has reached
            // bout.
            stream.close ();
        }
        catch (IOException ex)
        {
            ex.printStackTrace ();
        }
        
        Engine.saveRecord ("Menu", bout.toByteArray ());
        
        GameData.save ();
    }
    
    private void loadUiConfig()
    {
        // Needs a non-null code; the code "en", for example, loads /ui_en.cfg.
        Block.load("/ui_" + languageCode + ".cfg");
    }
    
    /**
     * The rules are checked in order. Screens 8, 1, 2, 3 and 49 block music, as does help opened
     * from pause and the game screen in any of the listed states. Everything else allows it. The
     * game-screen rule dereferences game, so it needs loading step 30 to be done.
     */
    public final boolean isMusicAllowed()
    {
        if (screenId == 8 || 
            screenId == 1 ||
            screenId == 2 ||
            screenId == 3 ||
            screenId == 49)
        {
            return false;
        }
        else if (screenId == 0 && previousScreenId == 14)
        {
            return true;
        }
        else if (screenId == 11 && previousScreenId == 8)
        {
            return false;
        }
        else if ((screenId == 30 ) &&
            (game.state == 105 ||
             game.state == 106 ||
             game.state == 114 ||
             game.state == 113 ||
             game.state == 102 ||
             game.state == 115) )
        {
            return false;
        }
        
        return true;
    }
      
    public final boolean isInPlay()
    {
        // The session null check comes before isInPlay calls isInputAllowed, so a missing session
        // returns false instead of throwing.
        if (screenId == 30 &&
            game.state == 102 &&
            GameScreen.session != null &&
            GameScreen.session.isInputAllowed())
        {
            return true;
        }
        return false;
    }
    
    public final boolean isPauseMenu()
    {
        if (screenId == 8)
        {
            return true;
        }
        return false;
    }
    
    public static void drawBackground (Graphics g)
    {
        MenuPainter.drawMenuBackground (g);
    }
    
    public static SpriteStore getSprites()
    {
        return instance.sprites;
    }
    
    public static Sprite getSprite (int id)
    {
        return instance.sprites.getSprite (id);
    }
    
    /**
     * Returns one sprite per id, in the same order. It needs the store opened at loading step 10.
     */
    public static Sprite[] loadSprites (short[] ids)
    {
        Sprite[] sprites = new Sprite[ids.length];
        for (int i = 0; i < sprites.length; i++)
        {
            sprites[i] = instance.sprites.getSprite(ids[i]);
        }
        return sprites;
    }
    
    /**
     * Always starts at page 0. Tutorial pages take their text from tutorialTexts at the index in
     * tutorialTextIds[i]. Tile pages read their page from tilePages[i][0], their text through
     * tileTextIds, and a hotspot from tilePages[i][1], where a negative value sets no hotspot.
     */
    private void buildHelpPages (boolean tutorial)
    {
        pageIndex=0;
        if(tutorial)
        {
            helpPages = new HelpPage[GameCallbacks.tutorialPages.length];
            for (int i = 0; i < helpPages.length; i++)
            {       
                int startIndex = GameCallbacks.tutorialTextIds [i];
                helpPages[i]=new HelpPage (GameCallbacks.tutorialPages[i],
                    GameText.tutorialTexts[startIndex]);
            }
        }
        else
        {
            helpPages = new HelpPage[GameCallbacks.tilePages.length];
            for (int i = 0; i < helpPages.length; i++)
            {                
                int hotspot;
                int startIndex = GameCallbacks.tileTextIds [i];
                helpPages[i]=new HelpPage (GameCallbacks.tilePages[i][0],
                    GameText.tileHelpTexts[startIndex]);
                
                hotspot=GameCallbacks.tilePages [i][1];
                if(hotspot >= 0)
                {
                    helpPages[i].setHotspot(hotspot);
                }
            }
        }
    }
}
