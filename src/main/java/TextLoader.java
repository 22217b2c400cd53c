/*
 * Reads strings from /text.dat. The file holds a short count, then one absolute int offset per
 * string, then each string as a short byte length and UTF-8 bytes, unescaped through BlockParser.
 * loadTexts caches every string in order. Until it has run, getText reopens the file and seeks to
 * the one string it needs.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TextLoader
{
    public String[] texts;
    
    private String textPath;

    public TextLoader()
    {
        textPath = "/text.dat";
    }
    
    private static String readString (DataInputStream stream)
    {
        String result = null;
        try
        {            
            // The length is a signed short, which caps one string at 32767 bytes.
            short length = stream.readShort ();
            byte[] bytes = new byte[length];
            
            stream.readFully (bytes);
            
            result = new String (bytes, "UTF-8");
            result = BlockParser.unescape (result);
        }
        catch (IOException ex)
        {
            ex.printStackTrace ();
        }
        
        return result;
    }
    
    private String readTextAt (int index)
    {
        String result = null;
        
        DataInputStream stream = Engine.openDataStream(textPath);
        
        try
        {
            // The first skip reaches the offset entry and the second reaches the string. For index
            // 3, it skips 14 bytes, reads the offset at bytes 14 to 17, then skips offset - 18
            // bytes.
            stream.skipBytes (2 + (index << 2));
            int offset = stream.readInt ();
            stream.skipBytes (offset - (2 + (index << 2) + 4));
            
            result = readString (stream);
            
            stream.close ();
        }
        catch (IOException ex)
        {
            ex.printStackTrace ();
        }
        
        return result;
    }
    
    public final void loadTexts ()
    {
        DataInputStream stream = Engine.openDataStream(textPath);
        
        try
        {            
            short size = stream.readShort ();
            // The offset table is skipped, because the strings are stored back to back and read in
            // sequence.
            stream.skipBytes (size << 2);
            
            texts = new String[size];            
            for (int i = 0; i < texts.length; i++)
            {
                texts[i] = readString (stream);
            }
            stream.close ();
        }
        catch (IOException ex)
        {
            ex.printStackTrace ();
        }
    }
    
    public final String getText(int index)
    {
        if (texts != null)
        {
            return texts[index];
        }
        else
        {
            return readTextAt (index);
        }
    }
}
