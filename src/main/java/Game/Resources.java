/*
 * Loads game assets from the jar; the string table is read once by setLanguage into a static array
 * that getString indexes, while images and raw data are read on each call. Every loader builds its
 * path with name and rethrows any failure as a RuntimeException naming the file. init or
 * setLanguage must run before getString, since strings is null until then.
 */
package Game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/* Strings, pictures and music of the game, read from the jar:
/lang<n>.txt (line n is string n, "\n" in a line is a line break), /<id>.png and /<id>.
*/
public final class Resources {

    private static String[] strings;

    public static void init(int language)
    {
        setLanguage(language);
    }

    public static void setLanguage(int language)
    {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try
        {
            InputStreamReader in = new InputStreamReader(
                Resources.class.getResourceAsStream(name(language, "/lang", ".txt")), "UTF-8");
            int c;
            // A backslash followed by n is folded into one newline character as it is read, and
            // carriage returns are dropped, so CRLF files split the same as LF files.
            while ((c = in.read()) != -1)
            {
                if (c == '\n')
                {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                else if (c == 'n' && line.length() > 0 && line.charAt(line.length() - 1) == '\\')
                    line.setCharAt(line.length() - 1, '\n');
                else if (c != '\r')
                    line.append((char) c);
            }
            in.close();
        }
        catch (Exception ex)
        {
            throw new RuntimeException(name(language, "Unable to load: lang", ".txt"));
        }
        // The text after the last newline is still added, so a file ending in a newline gives a
        // final empty string and an empty file gives one empty string.
        lines.addElement(line.toString());
        strings = new String[lines.size()];
        lines.copyInto(strings);
    }

    public static String getString(int id)
    {
        // An id at or beyond the loaded line count throws ArrayIndexOutOfBoundsException.
        return strings[id];
    }

    public static Image getImage(int id)
    {
        try
        {
            return Image.createImage(name(id, "/", ".png"));
        }
        catch (Exception ex)
        {
            throw new RuntimeException(name(id, "Unable to load: ", ".png"));
        }
    }

    public static byte[] getData(int id)
    {
        try
        {
            InputStream in = Resources.class.getResourceAsStream(name(id, "/", ""));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int c;
            // read returns -1 only at end of stream, so every byte value 0 to 255 is copied.
            while ((c = in.read()) != -1)
                out.write(c);
            in.close();
            return out.toByteArray();
        }
        catch (Exception ex)
        {
            throw new RuntimeException(name(id, "Unable to load: ", ""));
        }
    }

    private static String name(int id, String prefix, String suffix)
    {
        // For example, id 3 with "/" and ".png" gives "/3.png".
        return new StringBuffer().append(prefix).append(id).append(suffix).toString();
    }
}
