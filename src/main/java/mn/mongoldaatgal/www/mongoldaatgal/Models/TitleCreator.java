/*
 * Lazily creates one shared TitleCreator holding three fixed TitleParent entries with ids "1", "2"
 * and "3", and hands back that same instance, and so the same list, on every later call to get.
 */
package mn.mongoldaatgal.www.mongoldaatgal.Models;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TitleCreator {
    static TitleCreator _titleCreator;
    public List<TitleParent> _titleParents;

    public TitleCreator(Context context){
        _titleParents =new ArrayList<TitleParent>();
        TitleParent title1=new TitleParent("УБ хотын салбар","1");
        _titleParents.add(title1);

        TitleParent title2=new TitleParent("Суурин төлөөлөгчийн газар","2");
        _titleParents.add(title2);

        TitleParent title3=new TitleParent("Орон нутгийн салбарууд","3");
        _titleParents.add(title3);


    }
    public static TitleCreator get(Context context){
        if(_titleCreator==null){
            _titleCreator=new TitleCreator(context);
        }
        return _titleCreator;
    }
    /**
     * Returns the live list, so a change a caller makes to it is seen by every later getAll on the
     * shared instance.
     */
    public List<TitleParent> getAll(){
        return _titleParents;
    }
}
