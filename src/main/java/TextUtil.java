/*
 * Static helpers: readResource copies a jar resource into a byte array in 1 KB reads, decodeLines
 * splits decoded text on '\n', and replace rebuilds a string with each match swapped.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

// text helpers that CLDC's String lacks
public class TextUtil {

    // all the bytes of a file in the jar, or null
    public static byte[] readResource(String path){
        try {
            // A missing resource gives a null stream, so the read throws and the method returns
            // null.
            InputStream in = TextUtil.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0){
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception exception){
            return null;
        }
    }

    // splits UTF-8 text into its first lineCount lines
    public static String[] decodeLines(byte[] data, int lineCount){
        String[] lines = new String[lineCount];
        String text;
        try {
            // Falls back to the platform's default encoding if UTF-8 is unsupported.
            text = new String(data, "UTF-8");
        } catch (Exception exception){
            text = new String(data);
        }
        int start = 0;
        // Slots past the end of the text stay null: "a\r\nb" with lineCount 3 gives "a", "b",
        // null, because start reaches 5 after "b".
        for (int i = 0; i < lineCount && start <= text.length(); i++){
            int end = text.indexOf('\n', start);
            if (end < 0){
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")){
                line = line.substring(0, line.length() - 1);
            }
            lines[i] = line;
            start = end + 1;
        }
        return lines;
    }

    public static String replace(String text, String from, String to){
        StringBuffer result = new StringBuffer();
        int start = 0;
        int found;
        while ((found = text.indexOf(from, start)) >= 0){
            result.append(text.substring(start, found)).append(to);
            // Searching resumes after the match, so text that was already replaced is never
            // searched again.
            start = found + from.length();
        }
        return result.append(text.substring(start)).toString();
    }
}
