/*
 * Abstract holder for a controller's display strings, its list of ATAChannel objects and its
 * nested sub-controllers. A channel's position in Channels() is the index that GetIndex reports.
 */
package DalmeTix;

import java.util.ArrayList;

public abstract class ATAController {    
    private String __FriendlyName;             
    private String __Description;
    private ArrayList<ATAChannel> __Channels =
        new ArrayList<ATAChannel>();
    private ArrayList<ATAController> __SubControllers;
    
    public ATAController(String description, String friendlyName) {
        __Description = description;
        __FriendlyName = friendlyName;
        __SubControllers = new ArrayList<ATAController>();                
    }       
    
    public String FriendlyName() {
        return __FriendlyName;
    }

    
    public String Description() {
        return __Description;
    }
    
    /**
     * Returns the live list, so callers that add or remove channels change what GetIndex sees.
     */
    public final ArrayList<ATAChannel> Channels() {
        return __Channels;
    }
    
    public ArrayList<ATAController> SubControllers() {
        return __SubControllers;
    }
    
    public void OnConnectionEstablished() {
        
    }
    
    /**
     * Compares by reference, not equals, so only the exact instance stored in the list matches; a
     * channel that is not in the list gives -1.
     */
    public int GetIndex(ATAChannel channel) {
		if(channel == null) throw new IllegalArgumentException("channel");
		
		for(int i = 0; i < __Channels.size(); i++) 
			if(channel == __Channels.get(i)) return i;
		
		return -1;
    }   
}
