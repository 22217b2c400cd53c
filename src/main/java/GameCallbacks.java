/**
 * Constant tables shared by the play screen, its result view and the tutorial. Special tiles are
 * numbered 101 to 114, levels in the unlock tables are 1-based, and stat ids are the rows of
 * PlayScreen.drawStatRow: 0 time, 1 time limit, 2 score, 3 stage score, 4 total score, 5 max
 * combo, 6 max chain, 7 level, 8 multiplier, 9 target score.
 */
public interface GameCallbacks {
    /** Page of HelpPage's shared data shown by each "How to play" page. */
    int[] tutorialPages = { 0, 1, 2, 3, 4 };
    /** Text of each "How to play" page, an index into GameText.tutorialTexts. */
    int[] tutorialTextIds = { 0, 1, 2, 3, 4 };
    /**
     * "About tiles" pages as {page, hotspot}: the page of shared data and the tile on it to mark
     * (its index in the page's tile order), one page per special tile with a hint: 101, 102, 103
     * to 107, 108, 111, 112, 113 and 114.
     */
    int[][] tilePages = { { 5, 1 }, { 6, 1 }, { 7, 1 }, { 8, 1 }, { 9, 1 }, { 10, 1 }, { 11, 1 }, { 12, 1 } };
    /** Text of each "About tiles" page, an index into GameText.tileHelpTexts. */
    int[] tileTextIds = { 0, 1, 2, 3, 4, 5, 6, 7 };
    /** Play background gradient per background as {bottom colour, top colour}. */
    int[][] backgroundColors = { { 0x0B3D1E, 0x2F8F4E }, { 0x0A2A5C, 0x3F7FD0 }, { 0x4A1A08, 0xC8642A }, { 0x3A0A3E, 0x9A4AA8 }, { 0x101820, 0x506070 },
            { 0x5A0A0A, 0xD04040 }, { 0x0A4A4A, 0x40B0B0 }, { 0x4A3A08, 0xD0B040 }, { 0x1A0A4A, 0x6A50D0 }, { 0x2A2A2A, 0x909090 } };
    /** Colour of the bar under the play area, per background. */
    int[] bottomBarColors = { 0x06240F, 0x06183A, 0x2E0E02, 0x220424, 0x080C10, 0x380404, 0x042C2C, 0x2C2204, 0x0E042E, 0x181818 };
    /** Font of the combo number on the first steps after a match; its length is how long they last. */
    int[] comboStartFonts = { 4, 6, 7, 6, 5 };
    /** Font of the combo number on the last frames of the combo sprite, counted back from the end. */
    int[] comboEndFonts = { 3, 4 };
    /** Timed mode: {level, special tile...}, the tiles unlocked by clearing that level. */
    int[][] itemUnlockLevels = { { 3, 101 }, { 6, 102 }, { 10, 103, 104, 105, 106, 107 }, { 15, 108 }, { 20, 112 }, { 25, 113 }, { 30, 111 }, { 35, 114 } };
    /** Timed mode: clearing level backgroundUnlockLevels[i] unlocks background i + 1. */
    int[] backgroundUnlockLevels = { 5, 10, 15, 20, 25, 30, 35, 40, 45 };
    /** Stages per mode: endless has no end, timed mode 50, the survival stage run [2]. */
    int[] challengeStageCounts = { 0, 50, 10 };
    /** Survival time attack: {seconds to hold out}. */
    int[] timeAttackSettings = { 180 };
    /**
     * Survival combo goal: {base seconds, seconds taken off per ten levels, least seconds, combo
     * length at tier 0, combos needed at level 0}.
     */
    int[] comboSettings = { 300, 60, 60, 3, 5 };
    /** Survival collect: {seconds, unused, unused, unused, unused, target pairs}. */
    int[] collectSettings = { 240, 0, 0, 0, 0, 5 };
    /** Survival score goal: {base seconds, score needed at level 0}. */
    int[] scoreSettings = { 300, 5000 };
    /** Result rows of an endless stage. */
    int[] endlessStatIds = { 0, 2, 8, 3, 5, 6 };
    /** Result rows of a timed stage. */
    int[] timedStatIds = { 0, 1, 2, 8, 3, 9 };
    /** Result rows of each survival variant: stage run, time attack, combo, collect, score. */
    int[][] modeStatIds = { { 7, 2, 4, 5, 6 }, { 1, 2, 4, 5, 6 }, { 0, 7, 4, 5, 6 }, { 0, 7, 4, 5, 6 }, { 0, 9, 2, 7, 4 } };
}
