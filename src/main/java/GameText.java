/*
 * Holds the game's display strings and the dialog box geometry. load reads every text through
 * TextLoader, keeps the raw list in allStrings and splits most entries at '|' into the named
 * arrays. load has to run before any of the string arrays is read. Until then they are null.
 */
import java.util.Vector;

public final class GameText {
    /**
     * The dialog leaves 30 pixels across and 60 pixels down for margins.
     */
    public static final int dialogWidth = Engine.screenWidth - 30;
    public static final int dialogHeight = Engine.screenHeight - 60;
    /**
     * The dialog box's place and size, centred on the screen. Declaration
     * order matters: dialogWidth and dialogHeight are set above, so dialogX is always 15 and
     * dialogY is 30.
     */
    public static final int dialogX = Engine.screenWidth - dialogWidth >> 1;
    public static final int dialogY = Engine.screenHeight - dialogHeight >> 1;
    public static String[] tileHelpTexts;
    public static String[] tutorialTexts;
    public static String[] pauseMenuLabels;
    public static String[] goalTexts;
    public static String[] modeNames;
    public static String[] challengeNames;
    public static String[] unlockLabels;
    public static String widestValue;
    public static String[] statLabels;
    public static String[] tileNames;
    public static String[] awardNames;
    public static String[] awardDescriptions;
    public static String[] awardDefinitions = new String[]{"1[QP][10][0][0][0][0][0][0]", "2[DP][50][0][0][0][0][0][0]", "3[SDP][30][0][0][0][0][0][0]", "4[0][0][0][10][0][0][0][0]", "5[0][0][300000][0][0][0][0][0]", "6[0][0][0][0][0][0][0][5]", "7[0][0][0][0][10][0][0][0]", "8[0][0][0][0][0][3][0][0]", "9[0][0][0][0][0][0][10][0]"};
    public static String[] backgroundNames;
    public static String[] layoutNames;
    public static String[] allStrings;

    /**
     * The text numbers are not in field order; entry 4 is kept whole as widestValue. Other code
     * reads entries straight from allStrings, such as entry 13 in PathAnimator.
     */
    public static void load() {
        TextLoader loader;
        (loader = new TextLoader()).loadTexts();
        allStrings = loader.texts;
        pauseMenuLabels = splitPipes(loader.getText(0));
        goalTexts = splitPipes(loader.getText(1));
        modeNames = splitPipes(loader.getText(2));
        challengeNames = splitPipes(loader.getText(3));
        widestValue = loader.getText(4);
        statLabels = splitPipes(loader.getText(5));
        tileNames = splitPipes(loader.getText(6));
        awardNames = splitPipes(loader.getText(7));
        awardDescriptions = splitPipes(loader.getText(28));
        backgroundNames = splitPipes(loader.getText(8));
        layoutNames = splitPipes(loader.getText(9));
        unlockLabels = splitPipes(loader.getText(29));
        tutorialTexts = splitPipes(loader.getText(38));
        tileHelpTexts = splitPipes(loader.getText(37));
    }

    /**
     * "A|B|" gives {"A", "B"}, because a trailing pipe adds no empty part. "A||B" gives {"A", "",
     * "B"}, "|A" gives {"", "A"}, and an empty string gives an empty array.
     */
    private static String[] splitPipes(String text) {
        Vector parts = new Vector();
        int start = 0;

        for(int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '|') {
                parts.addElement(text.substring(start, i));
                start = i + 1;
            }
        }

        // Adds the text after the last pipe, or the whole text if there was no pipe.
        if (start < text.length()) {
            parts.addElement(text.substring(start, text.length()));
        }

        String[] result = new String[parts.size()];

        for(int i = 0; i < result.length; ++i) {
            result[i] = (String)parts.elementAt(i);
        }

        return result;
    }
}
