import java.util.Vector;

/**
 * One BEGIN TYPE name ... END block of a UI configuration file: its name, its type (MENU,
 * TEXTFIELD, CONFIRMBOX or IMAGEMENU) and its KEY = value lines.
 */
public final class Block {
    /** The blocks of the file read last by load. */
    public static Vector blocks = new Vector();

    String name;
    String type;
    /** String[]{KEY, value} pairs in file order; BlockParser upper-cases the keys. */
    Vector properties;

    public Block(String name, String type) {
        this.name = name;
        this.type = type;
        this.properties = new Vector();
    }

    /**
     * Replaces the loaded blocks with those of the given resource, so loading a UI file after the
     * language file leaves only the UI blocks.
     */
    public static void load(String path) {
        blocks = new BlockParser().readBlocks(path);
    }

    /**
     * Returns the value of the first line with the given key, or null when the block has none.
     */
    public final String getProperty(String key) {
        for (int i = 0; i < this.properties.size(); ++i) {
            String[] property = (String[])this.properties.elementAt(i);
            if (property[0].equals(key)) {
                return property[1];
            }
        }

        return null;
    }
}
