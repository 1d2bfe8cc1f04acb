package mn.mongoldaatgal.www.mongoldaatgal;

/**
 * A menu row: its label and icon drawable.
 */
public class DrawerModel {
    /**
     * image holds a drawable resource id, and name stays null until set.
     */
    String name=null;
    int image;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }
}
