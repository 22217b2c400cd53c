import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Hands out sprites by id from the data file /data/&lt;name&gt;.txt. A sprite is usable at once
 * for its size and timing; its images are read by the next loadImages, so a loading step can
 * request many sprites and then read their images in one go.
 */
public final class SpriteStore {

    private final String name;

    /** Rows of the data file by id (see Sprite.data); null while the table is not held. */
    private short[][] rows;

    /** Image file of each id; a '#' in it stands for the frame number. */
    private String[] files;

    /** Frames read for each id, shared by all sprites of that id. */
    private Image[][] images;

    /** The instance getSprite hands out for each id. */
    private Sprite[] shared;

    /** Sprites handed out whose images are not read yet. */
    private final Vector pending = new Vector();

    public SpriteStore(String name) {
        this.name = name;
    }

    /**
     * Reads the data table unless it is held. Each line is: id, image file, frame width, frame
     * height, frame count, updates per frame, loop (1 or 0), anchor x and anchor y inside the frame.
     */
    public final void loadData() {
        if (rows != null) {
            return;
        }
        Vector table = readTable("/" + name + ".txt");
        int count = 0;
        for (int i = 0; i < table.size(); i++) {
            count = Math.max(count, Integer.parseInt(((String[]) table.elementAt(i))[0]) + 1);
        }
        rows = new short[count][];
        files = new String[count];
        if (shared == null) {
            shared = new Sprite[count];
            images = new Image[count][];
        }
        for (int i = 0; i < table.size(); i++) {
            String[] row = (String[]) table.elementAt(i);
            int id = Integer.parseInt(row[0]);
            files[id] = row[1];
            rows[id] = new short[] {
                (short) -Integer.parseInt(row[7]), (short) -Integer.parseInt(row[8]),
                (short) Integer.parseInt(row[2]), (short) Integer.parseInt(row[3]),
                (short) Integer.parseInt(row[4]), (short) Integer.parseInt(row[5]),
                (short) Integer.parseInt(row[6])
            };
        }
    }

    /**
     * Drops the data table; the next request reads it again. Sprites already made keep working.
     */
    public final void close() {
        rows = null;
        files = null;
    }

    /**
     * The one shared sprite of this id, or null for an id the data file does not list.
     */
    public final Sprite getSprite(int id) {
        loadData();
        if (id < 0 || id >= rows.length || rows[id] == null) {
            return null;
        }
        if (shared[id] == null) {
            shared[id] = createSprite(id);
        }
        return shared[id];
    }

    /**
     * A new sprite of this id with its own frame and timing, or null for an unlisted id.
     */
    public final Sprite createSprite(int id) {
        loadData();
        if (id < 0 || id >= rows.length || rows[id] == null) {
            return null;
        }
        Sprite sprite = new Sprite(id, rows[id]);
        if (images[id] != null) {
            sprite.frames = images[id];
        }
        else {
            pending.addElement(sprite);
        }
        return sprite;
    }

    /**
     * Reads the images of every sprite handed out since the last call.
     */
    public final void loadImages() {
        for (int i = 0; i < pending.size(); i++) {
            Sprite sprite = (Sprite) pending.elementAt(i);
            if (images[sprite.id] == null) {
                images[sprite.id] = readFrames(sprite.id);
            }
            sprite.frames = images[sprite.id];
        }
        pending.removeAllElements();
    }

    /**
     * Forgets the shared sprite and the images of this id, so they can be collected once nobody
     * else holds them; a later request makes and reads them again.
     */
    public final void release(int id) {
        if (shared != null && id >= 0 && id < shared.length) {
            shared[id] = null;
            images[id] = null;
        }
    }

    /**
     * Sends every shared sprite back to its first frame.
     */
    public final void reset() {
        if (shared == null) {
            return;
        }
        for (int i = 0; i < shared.length; i++) {
            if (shared[i] != null) {
                shared[i].setFrame(0);
            }
        }
    }

    /**
     * A file with '#' gives one image per frame ("tile#.png" is tile0.png, tile1.png, ...); any
     * other file holds the frames side by side.
     */
    private Image[] readFrames(int id) {
        loadData();
        short[] row = rows[id];
        String file = files[id];
        Image[] frames = new Image[row[4]];
        int mark = file.indexOf('#');
        Image strip = mark < 0 ? Engine.loadImage("/" + file) : null;
        for (int i = 0; i < frames.length; i++) {
            if (mark >= 0) {
                frames[i] = Engine.loadImage("/" + file.substring(0, mark) + i + file.substring(mark + 1));
            }
            else if (strip != null) {
                frames[i] = Image.createImage(strip, i * row[2], 0, row[2], row[3], 0);
            }
        }
        return frames;
    }

    /**
     * The lines of a text file in /data split at spaces and tabs; blank lines and lines starting
     * with '#' are left out.
     */
    static Vector readTable(String file) {
        Vector table = new Vector();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataInputStream in = Engine.openDataStream(file);
        try {
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        String text = new String(bytes.toByteArray());
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            Vector words = new Vector();
            int i = start;
            while (i < end) {
                while (i < end && text.charAt(i) <= ' ') {
                    i++;
                }
                int wordStart = i;
                while (i < end && text.charAt(i) > ' ') {
                    i++;
                }
                if (i > wordStart) {
                    words.addElement(text.substring(wordStart, i));
                }
            }
            if (words.size() > 0 && !((String) words.elementAt(0)).startsWith("#")) {
                String[] row = new String[words.size()];
                words.copyInto(row);
                table.addElement(row);
            }
            start = end + 1;
        }
        return table;
    }
}
