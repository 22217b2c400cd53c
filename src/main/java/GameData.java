import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The player's settings and progress, kept in the record store under RECORD_NAME. The static part
 * holds what is shared; each instance is the profile of one mode: 0 endless, 1 timed, then one
 * per survival variant from firstChallengeProfile. The profiles are also the record pages of the
 * profile screen, titled by getLabel.
 */
public final class GameData
{
    private static final String RECORD_NAME = "GameData";
    /** Layouts 0 to 49 are the timed stages, coded "DP0" to "DP49"; the rest are free to play. */
    private static final int TIMED_STAGES = 50;
    /** Stat ids 0 to 9, as PlayScreen.getStatValue and drawStatRow number them. */
    private static final int STAT_COUNT = 10;
    /** Special tiles are numbered from 100 to 114. */
    private static final int ITEM_COUNT = 15;

    public static final int firstChallengeProfile = 2;
    public static final int lastChallengeProfile = firstChallengeProfile + GameCallbacks.modeStatIds.length - 1;
    public static final int profileCount = lastChallengeProfile + 1;
    /** Record pages up to this index are titled by GameText.modeNames, later ones by challengeNames. */
    public static final int modeNameCount = firstChallengeProfile - 1;
    public static final int recordStart = 0;

    public static GameData[] profiles;
    public static int currentProfileIndex;
    public static boolean hintEnabled;
    public static boolean sdpUnlocked;
    public static int selectedBackground;
    /** The selector's last entry, which picks a free background for each game. */
    public static int randomBackground;
    public static boolean[] backgroundLocked;
    public static boolean[] layoutUnlocked;
    /** Per layout: {tile count, code}. */
    public static String[][] layoutInfo;
    public static boolean[] awardsUnlocked;
    /** Per timed stage: passed. */
    public static boolean[] cleared;
    public static int lastLevel;
    /** The highest level won in any mode, counted from 0. */
    public static int highestLevel;
    /**
     * The best max combo and max chain of any stage: the total record shows them under the stat
     * labels 5 and 6.
     */
    public static int bestCombo;
    public static int bestChain;

    private static boolean[] itemUnlocked;
    private static boolean[] newRecords = new boolean[STAT_COUNT];

    /** Timed: the furthest stage passed. Survival: the level the saved run goes on with. -1 for none. */
    public int stageIndex;
    public int stagesCleared;
    /** The furthest level won, -1 for none. */
    public int bestStage;
    private int layout;
    private int runScore;
    private int runTime;
    /** The best value of each stat id, -1 for none. */
    private int[] best = new int[STAT_COUNT];

    private GameData()
    {
        stageIndex = -1;
        bestStage = -1;
        layout = Integer.MIN_VALUE;
        for (int i = 0; i < STAT_COUNT; i++)
        {
            best[i] = -1;
        }
    }

    /**
     * Reads the layouts' tile counts and names, then sets the defaults that load may replace.
     * Needs GameText loaded.
     */
    public static void init()
    {
        DataInputStream in = Engine.openDataStream("/layout.dat");
        try
        {
            int count = in.readByte();
            int cells = in.readByte() * in.readByte();
            layoutInfo = new String[count][];
            for (int i = 0; i < count; i++)
            {
                // Every non-zero cell byte places a tile.
                int size = in.readByte() * cells;
                int tiles = 0;
                for (int j = 0; j < size; j++)
                {
                    if (in.readByte() != 0)
                    {
                        tiles++;
                    }
                }
                layoutInfo[i] = new String[] { String.valueOf(tiles),
                    new StringBuffer().append(i < TIMED_STAGES ? "DP" : "L").append(i).toString() };
            }
            in.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        randomBackground = MenuIds.lastIndex;
        backgroundLocked = new boolean[MenuIds.backgroundCount];
        layoutUnlocked = new boolean[layoutInfo.length];
        cleared = new boolean[TIMED_STAGES];
        awardsUnlocked = new boolean[GameText.awardDefinitions.length];
        itemUnlocked = new boolean[ITEM_COUNT];
        profiles = new GameData[profileCount];
        setDefaults();
    }

    /**
     * A new player has the first background, the layouts outside the timed stages, hints on and
     * no progress.
     */
    private static void setDefaults()
    {
        hintEnabled = true;
        sdpUnlocked = false;
        selectedBackground = 0;
        lastLevel = 0;
        highestLevel = -1;
        bestCombo = 0;
        bestChain = 0;
        for (int i = 0; i < backgroundLocked.length; i++)
        {
            backgroundLocked[i] = i > 0;
        }
        for (int i = 0; i < layoutInfo.length; i++)
        {
            layoutUnlocked[i] = !layoutInfo[i][1].startsWith("DP");
        }
        for (int i = 0; i < cleared.length; i++)
        {
            cleared[i] = false;
        }
        for (int i = 0; i < awardsUnlocked.length; i++)
        {
            awardsUnlocked[i] = false;
        }
        for (int i = 0; i < itemUnlocked.length; i++)
        {
            itemUnlocked[i] = false;
        }
        for (int i = 0; i < profiles.length; i++)
        {
            profiles[i] = new GameData();
        }
    }

    public static void reset()
    {
        setDefaults();
        save();
    }

    public static void save()
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        try
        {
            out.writeBoolean(hintEnabled);
            out.writeBoolean(sdpUnlocked);
            out.writeInt(selectedBackground);
            out.writeInt(lastLevel);
            out.writeInt(highestLevel);
            out.writeInt(bestCombo);
            out.writeInt(bestChain);
            writeFlags(out, backgroundLocked);
            writeFlags(out, layoutUnlocked);
            writeFlags(out, cleared);
            writeFlags(out, awardsUnlocked);
            writeFlags(out, itemUnlocked);
            out.writeByte(profiles.length);
            for (int i = 0; i < profiles.length; i++)
            {
                GameData p = profiles[i];
                out.writeInt(p.stageIndex);
                out.writeInt(p.stagesCleared);
                out.writeInt(p.bestStage);
                out.writeInt(p.layout);
                out.writeInt(p.runScore);
                out.writeInt(p.runTime);
                for (int j = 0; j < STAT_COUNT; j++)
                {
                    out.writeInt(p.best[j]);
                }
            }
            out.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        Engine.saveRecord(RECORD_NAME, bout.toByteArray());
    }

    /**
     * Without a record the defaults from init stay.
     */
    public static void load()
    {
        byte[] bytes = Engine.loadRecord(RECORD_NAME);
        if (bytes == null)
        {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        try
        {
            hintEnabled = in.readBoolean();
            sdpUnlocked = in.readBoolean();
            selectedBackground = in.readInt();
            lastLevel = in.readInt();
            highestLevel = in.readInt();
            bestCombo = in.readInt();
            bestChain = in.readInt();
            readFlags(in, backgroundLocked);
            readFlags(in, layoutUnlocked);
            readFlags(in, cleared);
            readFlags(in, awardsUnlocked);
            readFlags(in, itemUnlocked);
            int count = in.readByte();
            for (int i = 0; i < count; i++)
            {
                GameData p = i < profiles.length ? profiles[i] : new GameData();
                p.stageIndex = in.readInt();
                p.stagesCleared = in.readInt();
                p.bestStage = in.readInt();
                p.layout = in.readInt();
                p.runScore = in.readInt();
                p.runTime = in.readInt();
                for (int j = 0; j < STAT_COUNT; j++)
                {
                    p.best[j] = in.readInt();
                }
            }
            in.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    private static void writeFlags(DataOutputStream out, boolean[] flags) throws IOException
    {
        out.writeByte(flags.length);
        for (int i = 0; i < flags.length; i++)
        {
            out.writeBoolean(flags[i]);
        }
    }

    /**
     * Flags beyond the array, from data with more entries, are read and dropped.
     */
    private static void readFlags(DataInputStream in, boolean[] flags) throws IOException
    {
        int count = in.readUnsignedByte();
        for (int i = 0; i < count; i++)
        {
            boolean flag = in.readBoolean();
            if (i < flags.length)
            {
                flags[i] = flag;
            }
        }
    }

    /**
     * The profile of the mode being played, which also becomes currentProfileIndex.
     */
    public static GameData currentProfile()
    {
        currentProfileIndex = PlayScreen.isSurvivalMode() ? firstChallengeProfile + PlayScreen.modeVariant : PlayScreen.gameMode;
        return profiles[currentProfileIndex];
    }

    /**
     * Starts a new survival run: no saved stage and no layout yet.
     */
    public final void resetProgress()
    {
        stageIndex = -1;
        layout = Integer.MIN_VALUE;
        runScore = 0;
        runTime = 0;
    }

    public final int getLayout()
    {
        return layout;
    }

    public final void setLayout(int index)
    {
        layout = index;
    }

    private static int[] getStatIds(int profile)
    {
        if (profile == 0)
        {
            return GameCallbacks.endlessStatIds;
        }
        if (profile == 1)
        {
            return GameCallbacks.timedStatIds;
        }
        return GameCallbacks.modeStatIds[profile - firstChallengeProfile];
    }

    /**
     * Runs when a stage's score is known. Keeps each stat the result screen shows when it beats
     * the profile's best, and marks it for takeNewRecords. In survival the run then ends,
     * unless saveRun stores it again.
     */
    public static void updateRecords()
    {
        PlayScreen game = PlayScreen.instance;
        GameData p = currentProfile();
        int[] ids = getStatIds(currentProfileIndex);
        newRecords = new boolean[STAT_COUNT];
        for (int i = 0; i < ids.length; i++)
        {
            int id = ids[i];
            int value = game.getStatValue(id);
            if (value < 0)
            {
                continue;
            }
            // The clock counts up outside survival, so less time is better there.
            boolean lowerWins = id == 0 && !PlayScreen.isSurvivalMode();
            if (p.best[id] < 0 || (lowerWins ? value < p.best[id] : value > p.best[id]))
            {
                p.best[id] = value;
                newRecords[id] = true;
            }
        }
        bestCombo = Math.max(bestCombo, game.maxCombo);
        bestChain = Math.max(bestChain, game.maxChain);
        boolean won = !game.failed && (!PlayScreen.isTimedMode() || game.goalReached);
        if (PlayScreen.isSurvivalMode())
        {
            // saveRun counts the stages a run goes on from. Variant 0 comes here only after
            // winning its last stage.
            if (won && PlayScreen.modeVariant == 0)
            {
                stageWon(p);
            }
            p.resetProgress();
        } else if (won)
        {
            stageWon(p);
            if (PlayScreen.isTimedMode())
            {
                p.stageIndex = Math.max(p.stageIndex, PlayScreen.level);
                cleared[PlayScreen.level] = true;
                if (PlayScreen.level >= TIMED_STAGES - 1)
                {
                    sdpUnlocked = true;
                }
            }
        }
    }

    private static void stageWon(GameData p)
    {
        p.stagesCleared++;
        p.bestStage = Math.max(p.bestStage, PlayScreen.level);
        highestLevel = Math.max(highestLevel, PlayScreen.level);
    }

    /**
     * Per stat id, whether the last updateRecords set a record. Each call hands the marks over
     * once, so a result screen without an update shows none.
     */
    public static boolean[] takeNewRecords()
    {
        boolean[] marks = newRecords;
        newRecords = new boolean[STAT_COUNT];
        return marks;
    }

    /**
     * Stores a survival run after a won stage so it goes on with the next level, which picks its
     * own layout.
     */
    public static void saveRun()
    {
        PlayScreen game = PlayScreen.instance;
        GameData p = currentProfile();
        stageWon(p);
        bestCombo = Math.max(bestCombo, game.maxCombo);
        bestChain = Math.max(bestChain, game.maxChain);
        p.stageIndex = PlayScreen.level + 1;
        p.layout = Integer.MIN_VALUE;
        p.runScore = game.accumulatedScore;
        p.runTime = game.timer.getSeconds();
        save();
    }

    /**
     * Brings back the run's total score, and the clock of the variants whose clock runs across
     * stages: 0 counts up, 1 and 3 count down.
     */
    public static void loadRun()
    {
        PlayScreen game = PlayScreen.instance;
        GameData p = currentProfile();
        game.accumulatedScore = p.runScore;
        switch (PlayScreen.modeVariant)
        {
        case 0:
            game.timer = new CountdownTimer();
            game.timer.adjust(p.runTime);
            break;
        case 1:
        case 3:
            game.timer = new CountdownTimer(p.runTime);
            break;
        }
    }

    public static boolean hasSavedRun()
    {
        return currentProfile().stageIndex >= 0;
    }

    public static int getSavedLevel()
    {
        return currentProfile().stageIndex;
    }

    /**
     * Both return true only when the id was locked before.
     */
    public static boolean unlockItem(int id)
    {
        boolean unlocked = !itemUnlocked[id - 100];
        itemUnlocked[id - 100] = true;
        return unlocked;
    }

    public static boolean unlockAward(int i)
    {
        boolean unlocked = !awardsUnlocked[i];
        awardsUnlocked[i] = true;
        return unlocked;
    }

    /**
     * Record page i: the stat labels and the profile's best values, one per line. A profile with
     * no record gives a single message and an empty second column.
     */
    public static String[] getRecord(int i)
    {
        GameData p = profiles[i];
        int[] ids = getStatIds(i);
        StringBuffer labels = new StringBuffer();
        StringBuffer values = new StringBuffer();
        for (int j = 0; j < ids.length; j++)
        {
            int value = p.best[ids[j]];
            if (value < 0)
            {
                continue;
            }
            if (labels.length() > 0)
            {
                labels.append('\n');
                values.append('\n');
            }
            labels.append(GameText.statLabels[ids[j]]);
            if (ids[j] == 0)
            {
                values.append(CountdownTimer.format(value));
            } else
            {
                values.append(value);
            }
        }
        if (labels.length() == 0)
        {
            return new String[] { GameText.allStrings[27], "" };
        }
        return new String[] { labels.toString(), values.toString() };
    }

    /**
     * The name of profile i: the endless and timed modes, then the survival variants.
     */
    public static String getLabel(int i)
    {
        if (i <= modeNameCount)
        {
            return GameText.modeNames[i];
        }
        return GameText.challengeNames[i - modeNameCount - 1];
    }

    /**
     * A timed stage is named after its layout.
     */
    public static String getStageName(int level)
    {
        return getLayoutName(PlayScreen.findLayoutIndex(level));
    }

    /**
     * The name from text 9, or the code when the text has no name for it.
     */
    public static String getLayoutName(int i)
    {
        return i < GameText.layoutNames.length ? GameText.layoutNames[i] : layoutInfo[i][1];
    }
}
