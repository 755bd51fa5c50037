package m1project.fragments;

import java.util.Comparator;

import smile.cti.client.SessionInfo;

/**
 * Sessions with a last message sort before those without. Within each group the later time comes
 * first. Equal times compare as 0.
 */
public class SessionsComparator implements Comparator{
    
    public int compare(Object o1, Object o2) { 
        
        SessionInfo rSessionInfo = (SessionInfo)o1; 
        SessionInfo lSessionInfo = (SessionInfo)o2; 
        
        if(lSessionInfo.getLastMessage() != null && rSessionInfo.getLastMessage() != null)
            return Long.compare(lSessionInfo.getLastMessage().getTime(), rSessionInfo.getLastMessage().getTime());
        else if( rSessionInfo.getLastMessage() != null && lSessionInfo.getLastMessage() == null)
            return -1;
        else if( rSessionInfo.getLastMessage() == null && lSessionInfo.getLastMessage() != null)
            return 1;
        else if(rSessionInfo.getLastMessage() == null && lSessionInfo.getLastMessage() == null)
            return Long.compare(lSessionInfo.getCreated(), rSessionInfo.getCreated());
            
        return 0;
        
    }
    
}
