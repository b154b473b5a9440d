/*
 * Prefixes each name with '/' to make an absolute jar path; a failed image load gives null, and
 * the byte loaders pass on readResource's null.
 */
import javax.microedition.lcdui.Image;

// loads the art from the root of the jar
public class ResourceLoader {

    public Image loadImage(String name){
        try {
            return Image.createImage("/" + name);
        } catch (Exception exception){
            return null;
        }
    }

    public byte[] loadAnimation(String name){
        return TextUtil.readResource("/" + name);
    }

    public byte[] loadFont(String name){
        return TextUtil.readResource("/" + name);
    }
}
