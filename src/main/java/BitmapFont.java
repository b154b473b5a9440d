/*
 * Draws text from a strip of glyphs set side by side in one image. Each glyph's width and its
 * running-sum offset into the strip drive the rest: charsWidth adds widths, splitLines uses that
 * sum to break text to a pixel width, drawString clips to each glyph in turn, and the wrapped
 * drawers split the text, place the lines in a box and draw each one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A font of an .ssf file: bytes height, spacing, first char, char count, then
 * each char's width, then the PNG sheet with the glyphs side by side in a row.
 */
public class BitmapFont {
    public int height;
    public int spacing;
    private int firstChar;
    private int[] widths;
    private int[] offsets;
    private Image sheet;

    public BitmapFont(byte[] data){
        height = data[0];
        spacing = data[1];
        firstChar = data[2] & 0xff;
        widths = new int[data[3] & 0xff];
        offsets = new int[widths.length];
        for (int i = 0; i < widths.length; i++){
            widths[i] = data[4 + i];
            if (i > 0){
                // Offsets are running sums of earlier widths, so widths 3, 5, 4 put the glyphs at
                // x 0, 3 and 8 in the strip.
                offsets[i] = offsets[i - 1] + widths[i - 1];
            }
        }
        int start = 4 + widths.length;
        sheet = Image.createImage(data, start, data.length - start);
    }

    // glyph index of a char; unknown chars show as '?'
    private int glyph(char c){
        int index = c - firstChar;
        // Chars outside the range fall back to '?', so the font must contain '?' or the lookup
        // fails.
        if (index < 0 || index >= widths.length){
            index = '?' - firstChar;
        }
        return index;
    }

    public int charsWidth(char[] text){
        return charsWidth(text, 0, text.length);
    }

    private int charsWidth(char[] text, int start, int end){
        int width = 0;
        for (int i = start; i < end; i++){
            width += widths[glyph(text[i])];
        }
        return width;
    }

    // how many lines fit in a height
    public int lineCount(int boxHeight){
        // n lines need n*height+(n-1)*spacing, hence the added spacing: height 10, spacing 2 and
        // box 34 give 36/12 = 3.
        return (boxHeight + spacing) / (height + spacing);
    }

    // breaks the text at spaces and '\n' into lines no wider than width
    public char[][] splitLines(char[] text, int width){
        char[][] lines = new char[text.length + 1][];
        int count = 0;
        int start = 0;
        // count == 0 makes empty text yield one empty line, while a trailing '\n' adds no extra
        // line.
        while (start < text.length || count == 0){
            int end = start;
            int lastSpace = -1;
            while (end < text.length && text[end] != '\n'){
                if (text[end] == ' '){
                    lastSpace = end;
                }
                // end > start keeps at least one char per line even if that char alone is too
                // wide. With widths 6, a limit of 20 and "ab cd", the width reaches 24 at 'c', so
                // the break falls back to the space and gives "ab", then "cd".
                if (charsWidth(text, start, end + 1) > width && end > start){
                    if (lastSpace > start){
                        end = lastSpace;
                    }
                    break;
                }
                end++;
            }
            lines[count] = new char[end - start];
            System.arraycopy(text, start, lines[count], 0, end - start);
            count++;
            start = end;
            if (start < text.length && (text[start] == ' ' || text[start] == '\n')){
                start++;
            }
        }
        char[][] result = new char[count][];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    public void drawString(Graphics g, char[] text, int x, int y, int anchor){
        if ((anchor & Graphics.HCENTER) != 0){
            x -= charsWidth(text) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0){
            x -= charsWidth(text);
        }
        if ((anchor & Graphics.VCENTER) != 0){
            y -= height >> 1;
        }
        for (int i = 0; i < text.length; i++){
            int index = glyph(text[i]);
            // The clip shows one glyph cell, and shifting the strip left by that glyph's offset
            // lines the glyph up with x.
            g.setClip(x, y, widths[index], height);
            g.drawImage(sheet, x - offsets[index], y, Graphics.TOP | Graphics.LEFT);
            x += widths[index];
        }
    }

    // wraps the text in the box, each line placed by the anchor inside it
    public void drawWrapped(Graphics g, char[] text, int x, int y, int width, int boxHeight, int anchor){
        char[][] lines = splitLines(text, width);
        drawLines(g, lines, x, y, width, boxHeight, anchor, 0, lines.length);
    }

    // draws lineCount lines from firstLine, the first one a line below y
    public void drawWrappedLines(Graphics g, char[] text, int x, int y, int width, int boxHeight, int anchor,
            int firstLine, int lineCount){
        drawLines(g, splitLines(text, width), x, y + height, width, boxHeight, anchor, firstLine, lineCount);
    }

    private void drawLines(Graphics g, char[][] lines, int x, int y, int width, int boxHeight, int anchor,
            int firstLine, int lineCount){
        if (firstLine + lineCount > lines.length){
            lineCount = lines.length - firstLine;
        }
        if ((anchor & Graphics.VCENTER) != 0){
            // The block is lineCount*(height+spacing)-spacing tall and is centred in the box: box
            // 40 and three lines of height 10, spacing 2 give (40-36+2)>>1 = 3.
            y += (boxHeight - lineCount * (height + spacing) + spacing) >> 1;
        }
        if ((anchor & Graphics.HCENTER) != 0){
            x += width >> 1;
        }
        for (int i = firstLine; i < firstLine + lineCount; i++){
            // Only HCENTER is passed on, so each line is centred on the box middle or starts at x,
            // with y as its top.
            drawString(g, lines[i], x, y, anchor & Graphics.HCENTER);
            y += height + spacing;
        }
    }
}
