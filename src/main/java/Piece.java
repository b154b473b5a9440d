// a suspect's card: which suspect it shows, whether it still stands, its name and traits
public class Piece {
    public byte id;
    public boolean selected;
    public boolean[][] traits;
    public String name;

    public Piece(byte id){
        this.id = id;
    }
}
