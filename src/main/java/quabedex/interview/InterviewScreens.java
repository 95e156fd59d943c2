/*
 * Holds a document's screens by name in insertion order and runs bulk operations over them. Label
 * shuffling, content shuffling and init each visit every screen, and getScreenOrder collects the
 * content order of only the screens that report random content.
 */
package quabedex.interview;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import quabedex.interview.screens.QScreen;

public class InterviewScreens
{
    private final LinkedHashMap<String, QScreen> screenList;
    private final InterviewDocument parent;


    public InterviewScreens(InterviewDocument parent)
    {
        screenList = new LinkedHashMap<>();
        this.parent = parent;
    }

    public int size()
    {
        return screenList.size();
    }
    
    public QScreen get(String name)
    {
        return screenList.get(name);
    }
    
    /**
     * Reusing a name replaces the screen but keeps its original position in the iteration order.
     */
    public void put(String name, QScreen screen)
    {
        screenList.put(name, screen);
    }
    
    public void shuffleLabels()
    {
        for (QScreen qScreen : screenList.values())
            qScreen.shuffleLabels();
    }
    
    public void shuffleScreencontents()
    {
        for (QScreen qScreen : screenList.values())
            qScreen.shuffleScreencontent();
    }
    
    public void initScreens()
    {
        for (QScreen qScreen : screenList.values())
            qScreen.init();
    }

    /**
     * Get the content order of screens with random content.
     * @return Screen Order.
     */
    public List<DataEntity> getScreenOrder()
    {
        // Screens without random content are left out, so an empty list means no screen has
        // shuffled content.
        List<DataEntity> screenOrder = new LinkedList<>();

        for(QScreen scr : screenList.values())
            if(scr.hasRandomContent())
                screenOrder.add(new DataEntity(scr.getName(), scr.getContentOrder()));

        return screenOrder;
    }

    public List<QScreen> getScreens()
    {
        // A fresh list is built on each call, so changing it does not alter the stored screens.
        return new ArrayList<>(screenList.values());
    }

}
