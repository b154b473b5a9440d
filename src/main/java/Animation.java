import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Animations of an .lqa file: a count of animations; for each, a count of frames;
 * for each frame seven shorts: x, y, width, height in the sheet, the offset to
 * draw it at from the given point, its time in ms. The PNG sheet follows.
 */
public class Animation {
    private short[][][] frames;
    private Image sheet;

    public Animation(byte[] data){
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            frames = new short[in.readByte()][][];
            int read = 1;
            for (int i = 0; i < frames.length; i++){
                frames[i] = new short[in.readByte()][7];
                read++;
                for (int j = 0; j < frames[i].length; j++){
                    for (int k = 0; k < 7; k++){
                        frames[i][j][k] = in.readShort();
                    }
                    read += 14;
                }
            }
            sheet = Image.createImage(data, read, data.length - read);
        } catch (Exception exception){
        }
    }

    // draws the frame that the time falls on; without loop the last frame stays
    public void draw(Graphics g, int animation, long time, int x, int y, boolean loop){
        short[][] sequence = frames[animation];
        long total = 0;
        for (int i = 0; i < sequence.length; i++){
            total += sequence[i][6];
        }
        time = loop ? time % total : Math.min(time, total - 1);
        int i = 0;
        while (time >= sequence[i][6]){
            time -= sequence[i][6];
            i++;
        }
        short[] frame = sequence[i];
        g.setClip(x + frame[4], y + frame[5], frame[2], frame[3]);
        g.drawImage(sheet, x + frame[4] - frame[0], y + frame[5] - frame[1], Graphics.TOP | Graphics.LEFT);
    }
}
