/**
 * Sprite ids of /data/a.txt that the menus and the play screen take. Each menu list has one id per
 * menu row, in the row order of the menu's block in /ui_en.cfg.
 */
public final class MenuIds {

    /** Main menu with the buy row: play, tutorial, profile, options, help, about, buy, more games, exit. */
    public static final short[] mainMenu1 = { 74, 75, 76, 77, 78, 79, 80, 81, 82 };

    /** Main menu without the buy row. */
    public static final short[] mainMenu2 = { 74, 75, 76, 77, 78, 79, 81, 82 };

    /** Sound, hint, background, language, reset. */
    public static final short[] optionMenu = { 83, 84, 85, 86, 87 };

    /** Resume, sound, hint, help, main menu, quit. */
    public static final short[] pauseMenu = { 88, 83, 84, 78, 89, 90 };

    /** How to play, about tiles. */
    public static final short[] tutorialMenu = { 75, 91 };

    /** Mode menu: quick play, stage mode, survival. */
    public static final short[] modeMenu = { 92, 93, 94 };

    /** The five survival variants. */
    public static final short[] sdpMenu = { 95, 96, 97, 98, 99 };

    /** New game, continue. */
    public static final short[] newGameMenu = { 100, 101 };

    /** Achievements, total record, mode records. */
    public static final short[] profileMenu = { 102, 103, 104 };

    /** The nine award icons. */
    public static final short[] awardIconIds = { 105, 106, 107, 108, 109, 110, 111, 112, 113 };

    /** Start-up animations, released when a game loads. */
    public static final short[] commonSprites = { 10, 65, 66 };

    /**
     * Per background: [1] top decor, [2] bottom bar, [3] side strip; [0] repeats [1]. No id is
     * shared between backgrounds, since loading one releases the others'.
     */
    public static final short[][] backgroundSprites = {
        { 15, 15, 16, 17 }, { 18, 18, 19, 20 }, { 21, 21, 22, 23 }, { 24, 24, 25, 26 },
        { 27, 27, 28, 29 }, { 30, 30, 31, 32 }, { 33, 33, 34, 35 }, { 36, 36, 37, 38 },
        { 39, 39, 40, 41 }, { 42, 42, 43, 44 }
    };

    public static final int backgroundCount = 10;

    /** Index of the last row of the background list, the random choice after the backgrounds. */
    public static final int lastIndex = backgroundCount;

    /**
     * Ids the play screen loads into PlayScreen.sprites: cursors, bars, frames and effects.
     */
    public static boolean isGameSprite(int id) {
        return id == 1 || id == 3 || (id >= 50 && id <= 64)
                || (id >= 68 && id <= 70) || (id >= 119 && id <= 121);
    }
}
