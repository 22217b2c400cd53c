/*
 * Runs a full-screen MIDP canvas game. The first call to show makes the canvas current and starts
 * one thread on run. Each frame, run moves the keys gathered by keyPressed into frameKeys and lets
 * MainController update, or waits for an action key while suspended. It then repaints
 * synchronously and sleeps out the rest of frameMillis, while paint draws either the suspended
 * screen or the controller's render. Static helpers load images, data streams and RMS records and
 * draw clipped frames and outlined text. A single MIDI Player plays sounds, started only when
 * soundOn is true, and once stopRunning ends the loop, settings are saved, the activation client
 * closed and the MIDlet destroyed.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Engine
extends Canvas
implements Runnable {
    
    /** 是否启用秘籍 */
    public static boolean cheatMode = false;
    
    /** 大屏(240x320, *true*)还是小屏(176x208, *false*) */
    private static boolean wideScreen = true;
    
    /** 屏幕宽度 */
    public static int screenWidth = wideScreen ? 240 : 176;
    
    /** 屏幕高度 */
    public static int screenHeight = wideScreen ? 320 : 208;
    
    /** 每帧毫秒数(默认50, 即每秒20帧) */
    private static int frameMillis = 50;
    
    /** 每秒运行的帧数 */
    public static int fps = 1000 / frameMillis;
    
    /** 当前实例 */
    public static Engine instance;
    
    /**
     * Bit mask of KEY_* flags set by keyPressed. Soft and number keys replace the whole mask,
     * while direction and fire keys are OR-ed in. run moves it to frameKeys at the start of every
     * frame, so each press is seen by exactly one update, even one made during update or repaint.
     */
    private static int keyState = 0;

    /** The keys of the current frame, which update reads. */
    private static int frameKeys = 0;
    
    /** 是否已经暂停(挂起) */
    private boolean suspended;

    /** 主游戏循环是否已经结束 */
    private boolean finished;
    
    private MainController controller;

    /**
     * Incremented once per pass of run and set back to 0 on reaching Integer.MAX_VALUE, so it
     * never turns negative.
     */
    public static int frameCount = 0;
    
    private MIDlet midlet;

    /** 秘籍按键序列 */
    private final int[] cheatCode = {
    		KEY_NUM1, 
    		KEY_NUM6, 
    		KEY_NUM8, 
    		KEY_NUM1, 
    		KEY_NUM6, 
    		KEY_NUM8, 
    		KEY_NUM1, 
    		KEY_NUM6, 
    		KEY_NUM8
    };
    
    /**
     * How many entries of cheatCode (keys 1, 6, 8 three times) have been matched in a row, 0 to 8;
     * it drops to 0 on a wrong key and after a full match.
     */
    private int cheatIndex = 0;
    
    /** 当前游戏帧开始时的系统时间，由此计算游戏帧速 */
    private long lastFrameTime;
    
    private static boolean initialized = false;
    
    /**
     * openDataStream and loadImage append the caller's filename to these prefixes, so a name needs
     * its own leading slash: "/bg.png" reads "/image/bg.png".
     */
    private static String dataPath = "/data";
    
    private static String imagePath = "/image";
    
    /**
     * Last code keyPressed accepted, after -11 and Integer.MIN_VALUE are remapped; run sets it to
     * 0 on frames without input.
     */
    public static int lastKey;
    
    public static boolean soundOn = false;
    
    public static String version = "1.0";
    
    public final void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // 擦除背景缓冲区
        g.setColor(0x02B8EC);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        if (suspended) {    // game suspended, a special plain screen is displayed
            final Font font = g.getFont();
            String s = "SUSPENDED";
            int w = font.stringWidth(s);    // 字符串宽度
            int h = font.getHeight();        // 字符串高度(行高)
            // Halving the free space centres the text: a 90-pixel string on a 240-wide screen
            // starts at x = 75.
            int x = (screenWidth - w) >> 1; // 字符串横坐标
            int y = (screenHeight - h) >> 1;    // 字符串纵坐标
            drawOutlinedText(g, s, x, y, Graphics.TOP | Graphics.LEFT);
            drawOutlinedText(g, "RESUME", 2, screenHeight - h - 2, Graphics.TOP | Graphics.LEFT);
        } 
        else {  // not suspended, let the game controller draw
            controller.render(g);
        }
        
        // Drawn after either branch, with the full clip restored so the text is not cut; it prints
        // frameMillis, not a measured rate.
        if (PlayScreen.showGrid) {
            setFullClip(g);
            g.setColor(0xFF0000);
            g.drawString(" dbg: " + Engine.frameMillis, 5, 25, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void run() {
    	while (!finished) {
        	
       		// Taken before input and update so the sleep below subtracts all of this frame's work.
       		lastFrameTime = System.currentTimeMillis();
       		// Copying then clearing keyState moves presses into this frame; any press arriving
       		// later lands in the next one.
       		frameKeys = keyState;
       		keyState = 0;
       		if (frameKeys == 0) {
       			lastKey = 0;
       		}

       		if (suspended) {
           		if (isActionPressed()) {
           			// loopCount -1 (its start value, or the last playSound looped endlessly) means
           			// menu music should play, so it is reloaded and started after the suspension
           			// stopped it.
           			if (loopCount == -1 && controller.isMusicAllowed()) {
           				playSound(Engine.SOUND_MENU, -1);
           				resumeSound();
           			}
           			suspended = false;  // manually resume the game
           			frameKeys = 0;
           		}
       		} 
       		else {  // game is not suspended
           		controller.update();
       		}
       		// Cleared before repainting, so render and anything outside update see no keys.
       		frameKeys = 0;
       		// update screen
           repaint();
           serviceRepaints();

           // fps counter
           if (++frameCount >= Integer.MAX_VALUE) {
               frameCount = 0;
           }
           // With frameMillis 50, a frame that took 18 ms sleeps 32 ms; one that took 60 ms does
           // not sleep, so slow frames lower the real rate.
           final long elapsed = System.currentTimeMillis() - lastFrameTime;
           if (elapsed < frameMillis)
           {
               try {
                   Thread.sleep(frameMillis - elapsed);
               } catch (InterruptedException ex) {
                      ex.printStackTrace();
               }
           }
   		}
    	
    	// Settings are saved before the activation client is closed, and the MIDlet is told it is
    	// destroyed last.
    	Engine.releaseResources();
       
    	PromptManager.closeClient();
    	
       midlet.notifyDestroyed();
    }
	
	//===============================================================
    //[Begin] key
	//===============================================================
    private static final int KEY_UP     = 1 << 0;
    private static final int KEY_DOWN   = 1 << 1;
    private static final int KEY_LEFT   = 1 << 2;
    private static final int KEY_RIGHT  = 1 << 3;
    
    /**
     * Fire is OR-ed with the direction bits, so UP (1) with FIRE gives 257; the soft-key bits each
     * replace the whole mask.
     */
    private static final int KEY_FIRE   = 1 << 8;
    private static final int KEY_SOFT1  = 1 << 10;
    private static final int KEY_SOFT2  = 1 << 11;
    
    /**
     * Mask bits for star, hash and keypad 0, 1, 3, 7 and 9, which keyState holds; the KEY_NUMn
     * constants below are raw codes, not bits.
     */
    private static final int KEY_NUM_STAR   = 1 << 12;
    private static final int KEY_NUM_HASH   = 1 << 13;
    private static final int KEY_NUM_0      = 1 << 14;
    private static final int KEY_NUM_1      = 1 << 15;
    private static final int KEY_NUM_3      = 1 << 16;
    private static final int KEY_NUM_7      = 1 << 17;
    private static final int KEY_NUM_9      = 1 << 18;
    
    /**
     * Raw Canvas codes, the character codes of the keypad keys, which keyPressed compares before
     * translating to mask bits.
     */
    private static final int KEY_NUM0       = 48;
    private static final int KEY_NUM1       = 49;
    private static final int KEY_NUM6       = 54;
    private static final int KEY_NUM8       = 56;
    private static final int KEY_NUM3       = 51;
    private static final int KEY_NUM7       = 55;
    private static final int KEY_NUM9       = 57;
    private static final int KEY_ASTERISK   = 42;
    private static final int KEY_POUND      = 35;

    private static final int KEY_S1 = -6;
    private static final int KEY_S2 = -7;
    /** Integer.MIN_VALUE 转换后的键值, 按右软键处理 */
    private static final int KEY_S3 = -80;
    private static final int KEY_MOTO_LEFT = -10;
    private static final int KEY_MOTO_DOWN = -11;

    /**
     * 按键事件响应
     * @param keyCode
     */
    public final void keyPressed(int keyCode) {
    	// The activation client receives every raw code first, before -11 or Integer.MIN_VALUE are
    	// remapped.
    	PromptManager.forwardKey(keyCode);
    	
    	// A code of 0 neither advances nor resets the sequence. A wrong key restarts it without
    	// counting as a first entry, so only nine matches in a row toggle cheatMode, and another
    	// nine toggle it back.
    	if (cheatIndex < cheatCode.length && keyCode != 0) {
    		if (keyCode == cheatCode[cheatIndex]) {
    			cheatIndex++;
    			if (cheatIndex == cheatCode.length) {
    				cheatMode = !cheatMode;
    				cheatIndex = 0;
    			}
    		} 
    		else {
    			cheatIndex = 0;
    		}
    	}

        // -11 is handled as the right soft key
        if (keyCode == KEY_MOTO_DOWN) {
        	keyCode = KEY_S2;
        }
        // -10 returns here without touching lastKey or keyState; -11 has already become -7 and
        // passes.
        if (keyCode != KEY_MOTO_LEFT && keyCode != KEY_MOTO_DOWN) {
            if (keyCode == Integer.MIN_VALUE) {
                keyCode = KEY_S3;
            }

            lastKey = keyCode;

            // Soft and number keys overwrite keyState and return, discarding direction or Fire
            // bits already gathered this frame.
            if (keyCode == KEY_S1) {
                keyState = KEY_SOFT1;
                return;
            }
            if (keyCode == KEY_S2 || keyCode == KEY_S3) {
                keyState = KEY_SOFT2;
                return;
            }

            // sub-games keys.
            if (keyCode == KEY_ASTERISK) {
                keyState = KEY_NUM_STAR;
                return;
            }
            if (keyCode == KEY_POUND) {
                keyState = KEY_NUM_HASH;
                return;
            }
            if (keyCode == KEY_NUM0) {
                keyState = KEY_NUM_0;
                return;
            }
            if (keyCode == KEY_NUM1) {
                keyState = KEY_NUM_1;
                return;
            }
            if (keyCode == KEY_NUM3) {
                keyState = KEY_NUM_3;
                return;
            }
            if (keyCode == KEY_NUM7) {
                keyState = KEY_NUM_7;
                return;
            }
            if (keyCode == KEY_NUM9) {
                keyState = KEY_NUM_9;
                return;
            }

			// Other codes, including keypad 2, 4, 5, 6 and 8, go through the device's game-action
			// mapping; one with no matching action sets no bit.
			int gameKeyCode = getGameAction(keyCode);            

            if (gameKeyCode == UP) {
                keyState |= KEY_UP;
            }
            if (gameKeyCode == DOWN) {
                keyState |= KEY_DOWN;
            }
            if (gameKeyCode == LEFT) {
                keyState |= KEY_LEFT;
            }
            if (gameKeyCode == RIGHT) {
                keyState |= KEY_RIGHT;
            }
            if (gameKeyCode == FIRE) {
                keyState |= KEY_FIRE;
            }
		}
	}
    
    /**
     * Releases are ignored because frameKeys is cleared every frame.
     */
    public final void keyReleased(int keyCode) {
    }

    /**
     * True when any of the given bits is in frameKeys, which holds input only during the frame's
     * update or suspended check.
     */
    public static boolean isKeyHeld(int key) {
        return (frameKeys & key) != 0;
    }

    /**
     * Any input this frame counts, unless lastKey is -80, the code that Integer.MIN_VALUE is
     * converted to.
     */
    public static boolean anyKeyHeld() {
    	if (!(frameKeys == 0 || lastKey == KEY_S3)) {
    		return true;
    	} 
    	else {
    		return false;
    	}
    }
    
    /**
     * 确定键(方向键Fire或左软键)有效
     * @return
     */
    public static boolean isActionPressed() {
       if ((frameKeys & KEY_FIRE) == 0 && (frameKeys & KEY_SOFT1) == 0) {
    	   return false;
    	}
       return true;
    }
    
    /**
     * Lets update consume the frame's input so later checks in the same update see nothing.
     */
    public static void clearKeys() {
        frameKeys = 0;
    }
    
    public final void hideNotify() {
        // Dropping presses run has not taken yet keeps keys from before hiding from acting after
        // the canvas returns.
        keyState = 0;
        pauseGame();
    }
    
    public final void showNotify() {
    	// Once started, the canvas is already on its way to the screen: setting it current again
    	// would hide it first, which suspends the game.
    	if (!started) {
    		show();
    	}
    }

    /**
     * 暂停游戏
     */
    public final void pauseGame(){
    	// Sound is stopped in every case. A game in play uses its own pause. Otherwise
    	// the engine suspends only when no pause menu is open and no session exists.
    	stopSound();
        if (controller.isInPlay()) {
            controller.game.requestReturn();
        } 
        else {
            if (!controller.isPauseMenu() && GameScreen.session == null) {
                suspended = true;
            }
        }
    }
    
    /**
     * 主游戏循环结束
     */
    public final void stopRunning() {
        // run finishes the current frame, sleep included, before shutting down.
        finished = true;
    }

    /**
     * 释放资源
     */
    public static void releaseResources() {
    	if(MainController.instance != null) {
    		MainController.instance.saveSettings();
    	}
    }    
    
    //===============================================================
    //[Begin] resources
    //===============================================================
    public static Image loadImage(String filename) {
		// A failed load prints the error and returns null, so callers get no exception.
		Image image = null;
		try {
			image = Image.createImage(imagePath + filename);
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		return image;
    }
    
    /**
     * 加载数据文件返回数据流
     */
    public static DataInputStream openDataStream(String filename) {
        return new DataInputStream("".getClass().getResourceAsStream(dataPath + filename));
    }
    
    public static SpriteStore openResource(String name) {
		return new SpriteStore(name);
    }
    //===============================================================
    //[End] resources
    //===============================================================
    
    public static void setFullClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * 绘制图片; 有变换时区域总是从图片的(0,0)开始, srcX/srcY 不使用
     */
    public static void drawFrame(Graphics g, Image image, int srcX, int srcY, int width, int height,
            int transform, int x, int y, int anchor) {
        // Without a transform the clip becomes width by height at x,y and the whole image is drawn
        // there, so only its top-left region shows. The whole screen is the clip again afterwards.
        if (transform == 0) {
            g.setClip(x, y, width, height);
            g.drawImage(image, x, y, anchor);
            setFullClip(g);
            return;
        }
        setFullClip(g);
        g.drawRegion(image, 0, 0, width, height, transform, x, y, anchor);
    }
    
    /**
     * 绘制带黑色描边的黄色文字(总是按左上角对齐, anchor 不使用)
     */
    private static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor) {
        setFullClip(g);
        // Black copies at the four diagonal one-pixel offsets form the outline; yellow goes last
        // so it covers their centre.
        g.setColor(0x000000);
        g.drawString(s, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFF00);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Constructor
     * @param midlet
     */
    public Engine(MIDlet midlet) {
    	this.midlet = midlet;
        // Set before MainController is built, so Engine.instance is already this object during
        // that construction.
        Engine.instance = this;
        this.setFullScreenMode(true);
        
        String str;
        version = this.midlet.getAppProperty("MIDlet-Version");
        // Cheats follow the CheatMode property, on only for ON in any letter case, such as "on"; a
        // missing property turns them off, whatever the field held.
        cheatMode = (str = this.midlet.getAppProperty("CheatMode")) != null
                && str.toUpperCase().equals("ON");
        // the "more games" properties are read but not used
        this.midlet.getAppProperty("EnableMoreGames");
        this.midlet.getAppProperty("More-Games-Name");
        this.midlet.getAppProperty("More-Games");
        
        controller = new MainController();
    }
    
    /**
     * 设置每帧毫秒数
     * @param millis
     */
    public static final void setFrameRate(int millis) {
        // millis is per frame, not frames per second: 40 gives fps 25. A value of 0 throws
        // ArithmeticException.
        frameMillis = millis;
        fps = 1000 / frameMillis;
    }

    //[Begin] Sound and Music.
    public static final int SOUND_MENU = 0;
    
    public static final int SOUND_REMOVE_NORMAL = 1;
    
    public static final int SOUND_REMOVE_ST = 2;
    
    public static final int SOUND_ST_APPEAR = 3;
    
    public static final int SOUND_UNLOCK = 4;
    
    public static final int SOUND_SUITKILLER = 5;
    
    public static final int SOUND_STAGE_CLEAR = 6;
    
    public static final int SOUND_GAME_OVER = 7;
    
    /**
     * One Player shared by all sounds; loading a different sound closes and replaces it.
     */
    Player player;
    
    /** 当前的声音ID */
    private int currentSound = -1;
    
    /** 循环次数 */
    private int loopCount = -1;
    
    /** 声音文件名称 */
    private String[] soundNames = {
    		"Menu",
    		"RemoveNormal",
    		"RemoveST",
    		"STAppear",
    		"Unlock",
    		"SuitKiller",
    		"StageClear",
    		"GameOver",
    };
    
    /**
     * 播放声音
     * @param sound 声音ID
     * @param loop 循环次数, -1为无限循环
     */
    public final void playSound(int sound, int loop) {
        // A player already holding the same sound is kept and the call returns, leaving its loop
        // count; SOUND_REMOVE_NORMAL or another sound closes it and loads afresh, so that effect
        // restarts on each call.
        try {
            if (player != null) {
            	if (currentSound != sound || currentSound == Engine.SOUND_REMOVE_NORMAL) {
                    player.stop();
                    player.deallocate();//调用关闭资源
                    player.close();
                    player = null;
            	} else {
            		return;
            	}
            }
            // sound must be a SOUND_* value 0 to 7, e.g. SOUND_STAGE_CLEAR loads
            // "/sound/StageClear.mid"; other values throw ArrayIndexOutOfBoundsException, which is
            // not caught here.
            String soundName = "/sound/" + soundNames[sound] + ".mid";
            System.out.println("init sound " + soundName); 
            // Set before loading, so a failed load leaves player null and the next call for this
            // sound tries again.
            currentSound = sound;
            player = Manager.createPlayer("".getClass().getResourceAsStream(soundName), "audio/midi"); 
            player.prefetch();
            player.realize();
            // The player is loaded but not started; resumeSound starts it, only when soundOn is
            // true, and run reads loopCount on resume.
            this.loopCount = loop;
            player.setLoopCount(loopCount);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * 继续播放音乐
     */
    public final void resumeSound() {
    	if (player != null && soundOn) {
    		try {
                System.out.println("play sound ...");
    			player.start();
    		} catch (MediaException ex) {
    			ex.printStackTrace();
    		}
    	}
    }
    
    /**
     * 停止播放音乐
     */
    public final void stopSound() {
    	if (player == null) {
    		return;
    	}
    	try {
            System.out.println("stop sound ...");
    		player.stop();
    		player.deallocate();
    		player.close();
    		player = null;
    	} catch (MediaException ex) {
    		ex.printStackTrace();
    	}
    }
    
    /**
     * 切换声音开关
     */
    public final void toggleSound() {
    	Engine.soundOn = !Engine.soundOn;
    	if (Engine.soundOn) {
    		// Menu music restarts only when the controller allows music.
    		if (controller.isMusicAllowed()) {
    			Engine.instance.playSound(SOUND_MENU, -1);
    			resumeSound();
        	}
    	} 
    	else {
    		this.stopSound();
    	}
    }
    
    /**
     * 释放播放器对象
     */
    public final void releasePlayer() {
    	if (player != null) {
    		try {
    			player.stop();
    			player.deallocate();//调用关闭资源
    			player.close();
    		} catch (MediaException e) {
    		}
    	}
    	// Cleared even when stopping or closing failed, unlike stopSound.
    	player = null;
    }
    //[End] Sound and Music.
    
    public static void saveRecord(String recordName, byte[] data) {
        // A null array returns before the old store is deleted, so saved data stays as it was.
        if (data == null)
        {
            return;
        }
        try
        {
            // Deleting first makes the data the only record of a fresh store, where RMS gives it
            // ID 1, the ID loadRecord reads; if no store exists yet the exception is printed and
            // saving goes on.
            RecordStore.deleteRecordStore(recordName);
        } catch (RecordStoreException ex)
        {
            ex.printStackTrace();
        }
        System.out.println("Saved length: " + data.length + " Byte");
        try
        {
        	RecordStore records = RecordStore.openRecordStore(recordName, true);
        	try {
        		records.addRecord(data, 0, data.length);
        	} finally {
        		records.closeRecordStore();//close the records, also when adding fails
        	}
        } 
        catch (RecordStoreException e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Returns null when the store is missing, since opening without creation throws, or when
     * record 1 cannot be read; an opened store is closed either way.
     */
    public static byte[] loadRecord(String name) {
        byte[] ret = null;
        try {
            RecordStore record = RecordStore.openRecordStore(name, false);
            try {
                ret = record.getRecord(1);
            } finally {
                record.closeRecordStore();
            }
        } 
        catch (RecordStoreException e) {
        	e.printStackTrace();
        }
        return ret;
    }
    
    public final void suspendAll() {
    	stopSound();
       PromptManager.openPlatformRequest();
    }

    public final void showMainMenu() {
    	MainController.instance.setScreen(4);
    }
    
    public final void setProductFlag(boolean flag) {
        Flags.enabled = flag;
    }
    
    private boolean started;
    
    /**
     * The first call sets started, makes the canvas current and starts the only game thread on
     * run; later calls only bring the canvas back when something else is current.
     */
    public final void show() {
    	System.out.println("started = " + started);
    	if (!started) {
    		started = true;
    		Display.getDisplay(midlet).setCurrent(this);
    		new Thread(this).start();
    	}
   else 
       if (Display.getDisplay(midlet).getCurrent() != this) {
           Display.getDisplay(midlet).setCurrent(this);
       }
    }
}
