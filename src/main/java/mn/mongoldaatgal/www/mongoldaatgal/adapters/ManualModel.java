package mn.mongoldaatgal.www.mongoldaatgal.adapters;

/**
 * A dashboard warning light: its title, explanation and the drawable showing the light.
 */
public class ManualModel {
    String title=null;
    String desc=null;
    int img;
    String flag=null;

    /**
     * img is a drawable resource id. flag is stored but has no getter here.
     */
    public ManualModel(String title, String desc, int img, String flag) {
        this.title = title;
        this.desc = desc;
        this.img = img;
        this.flag = flag;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public int getImg() {
        return img;
    }
}
