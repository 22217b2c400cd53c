/*
 * Reads a text resource of BEGIN/END blocks into a Vector of Block objects, each holding KEY =
 * VALUE properties. readBlocks calls readBlock until it returns null. readBlock gets lines from
 * readLine, splits each with tokenize and calls itself for the next line until it meets END or the
 * input runs out. tokenize resets the shared static pos to 0 and nextToken advances it, so each
 * tokenize call scans its string from the start. unquote, unescape and closingMark are also used
 * on property values by other classes.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class BlockParser {
    /**
     * Index of the next character nextToken reads; tokenize sets it back to 0.
     */
    private static int pos;

    public final Vector readBlocks(String path) {
        Vector blocks = new Vector();
        // If the resource is missing this is null, the first read throws, and the catch below ends
        // the load with whatever blocks were already read.
        InputStream in = this.getClass().getResourceAsStream(path);

        try {
            Block block;

            // readBlock returns null only when the input ends while no block is open, which ends
            // the loop.
            while((block = this.readBlock(in, null)) != null) {
                blocks.addElement(block);
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            // The stream is closed on this path too; a missing resource has none to close.
            try {
                in.close();
            } catch (Exception closing) {
            }
        }

        System.out.println("read done!");
        return blocks;
    }

    /**
     * Handles one line per call and recurses for the next one, carrying the open block in the
     * parameter. It returns on END or at end of input. A BEGIN line replaces any block still open,
     * so an unfinished block is dropped. The recursion depth grows with the number of lines in a
     * block.
     */
    private Block readBlock(InputStream in, Block block) {
        String line;

        if ((line = readLine(in)) != null) {
            Vector tokens;
            if (equalsIgnoreCase((tokens = tokenize(line, false)).firstElement(), "BEGIN")) {
                // For "BEGIN MENU main", the constructor gets "main" first and then "MENU".
                block = new Block((String)tokens.elementAt(2), (String)tokens.elementAt(1));
            } else {
                if (equalsIgnoreCase(tokens.firstElement(), "END")) {
                    // Closes the block; the next readBlocks iteration starts over with null.
                    return block;
                }

                if (block == null) {
                    System.out.println("Error: Block should be start with a tag BEGIN.");
                }

                // A key line outside any block is reported and skipped.
                if (block != null && "=".equals(tokens.elementAt(1))) {
                    String key = (String)tokens.elementAt(0);
                    String value;
                    // For TITLE = "Hi\nyou" the third token is the quoted string; unquote strips
                    // the quotes and unescape turns the two characters \n into a newline. The key
                    // is stored upper-cased.
                    if ((value = (String)tokens.elementAt(2)).charAt(0) == '"') {
                        value = unquote(value);
                    }

                    value = unescape(value);
                    block.properties.addElement(new String[]{key.toUpperCase(), value});
                } else {
                    System.out.println(new StringBuffer().append("unknwon line:").append(line).toString());
                }
            }

            // The result of the recursive call becomes this call's result, so the finished block
            // passes back up the chain.
            block = this.readBlock(in, block);
        }

        // At end of input an open block without END is still returned, and readBlocks keeps it.
        return block;
    }

    // reads the next non-empty line; lines starting with '#' are skipped
    private static String readLine(InputStream in) {
        // A line feed (10) ends the line only once bytes are gathered, so blank lines are passed
        // over. '#' starts a comment only as the first byte of a line.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        String line = null;

        try {
            int read;
            while((read = in.read()) != -1) {
                if (read != 10) {
                    if (buffer.size() == 0 && read == '#') {
                        int skipped;
                        while((skipped = in.read()) != 10 && skipped != -1) {
                            ;
                        }
                        continue;
                    }

                    // Carriage returns are always dropped. Before the first kept byte, spaces and
                    // byte values above 128 are also dropped, so leading blanks never start a
                    // line.
                    if (read != 13 && (buffer.size() != 0 || read != 32 && read <= 128)) {
                        buffer.write(read);
                    }
                    continue;
                }

                if (buffer.size() != 0) {
                    break;
                }
            }

            if (buffer.size() > 0) {
                // Bytes are decoded as UTF-8 and trimmed; an empty buffer at end of stream leaves
                // null.
                line = new String(buffer.toByteArray(), "UTF-8").trim();
            }
            return line;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return line;
    }

    /**
     * "a, b" gives "a", ",", "b", or just "a", "b" when skipCommas is true.
     */
    public static Vector tokenize(String text, boolean skipCommas) {
        pos = 0;
        Vector tokens = new Vector();

        String token;
        while((token = nextToken(text)) != null) {
            if (!skipCommas || !",".equals(token)) {
                tokens.addElement(token);
            }
        }

        return tokens;
    }

    /**
     * Letters, digits and '_' build a word. Whitespace ends it. Any other character ends a word in
     * progress, or else becomes a one-character token. Brackets and quotes are the exception and
     * take in everything up to their closing mark. So KEY = "x y" yields KEY, = and "x y" with its
     * quotes.
     */
    private static String nextToken(String text) {
        StringBuffer token = new StringBuffer();

        while(pos < text.length()) {
            char ch = text.charAt(pos);
            ++pos;
            if (ch != '_' && (ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z') && (ch < '0' || ch > '9')) {
                if (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r') {
                    if (token.length() == 0) {
                        continue;
                    }
                    break;
                }

                if (token.length() == 0) {
                    // a bracket or quote starts a token that runs to its closing mark
                    int endMark;
                    if ((endMark = closingMark(ch)) != -1) {
                        int start = pos - 1;
                        int end;
                        // Brackets don't nest: the token ends at the first closing mark, so
                        // "[a[b]]" yields "[a[b]".
                        // With no closing mark the token runs to the end of the text.
                        if ((end = text.indexOf(endMark, start + 1) + 1) <= 0) {
                            System.out.println(new StringBuffer().append("Error: start mark:").append(ch).append(" can not found a end mark:").append((char)endMark).toString());
                            System.out.println(new StringBuffer().append("start ").append(start).append(" end ").append(end).toString());
                            end = text.length();
                        }

                        token.append(text.substring(start, end));
                        // Continues after the closing mark.
                        pos = end;
                        break;
                    }

                    token.append(ch);
                    break;
                }

                // leave the separator for the next call
                --pos;
                break;
            }

            token.append(ch);
        }

        // Null when only whitespace was left, which ends tokenize's loop.
        if (token.length() == 0) {
            return null;
        } else {
            return token.toString();
        }
    }

    /**
     * Gives the closing character's code for an opening one: 34 is '"', 125 '}', 93 ']' and 41
     * ')'; any other character gives -1.
     */
    public static int closingMark(char ch) {
        int mark = -1;
        if (ch == '"') {
            mark = 34;
        } else if (ch == '{') {
            mark = 125;
        } else if (ch == '[') {
            mark = 93;
        } else if (ch == '(') {
            mark = 41;
        }

        return mark;
    }

    /**
     * Drops the first and last characters whatever they are; text shorter than two characters
     * makes substring throw.
     */
    public static String unquote(String text) {
        return text.substring(1, text.length() - 1);
    }

    private static boolean equalsIgnoreCase(Object first, Object second) {
        return first.toString().toUpperCase().equals(second.toString().toUpperCase());
    }

    /**
     * Only backslash-n becomes a newline. Any other backslash is dropped and the character after
     * it is kept as is, so a\tb gives "atb".
     */
    public static String unescape(String text) {
        StringBuffer result = new StringBuffer();

        for(int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '\\') {
                if (i < text.length() - 1 && text.charAt(i + 1) == 'n') {
                    result.append('\n');
                    ++i;
                }
            } else {
                result.append(text.charAt(i));
            }
        }

        return result.toString();
    }
}
