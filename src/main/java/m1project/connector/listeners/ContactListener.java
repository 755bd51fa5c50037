/*
 * Receives per-contact events for the contacts ClientListener registers it on, through
 * ClientApplication's getContactListener. It turns status and state changes into GUI broadcasts
 * keyed by "contactId", and sends image loads to the image cache. Both broadcast paths catch and
 * log any exception, so nothing propagates back to the caller.
 */
package m1project.connector.listeners;

import java.util.HashMap;
import java.util.Map;

import m1project.connector.ClientApplication;
import m1project.utils.BroadcastContacts;

import smile.cti.client.ContactEventListener;
import smile.cti.client.ContactInfo;

public class ContactListener implements ContactEventListener
{

    private GUIClientListener guiClientListener;

    public ContactListener(GUIClientListener gui)
    {
        guiClientListener = gui;
    }

    @Override
    public void statusChanged(ContactInfo contactInfo)
    {
        try
        {
            Map data = new HashMap();
            data.put("contactId", contactInfo.getUserId());
            // The same CONTACT_STATUS__CHANGED action ClientListener.contactStatusChanged uses,
            // with the same "contactId" payload.
            guiClientListener.actionBroadcast(BroadcastContacts.CONTACT_STATUS__CHANGED, data);
        } catch (Exception ex)
        {
            ClientApplication.errorToLog(ex);
        }
    }

    @Override
    public void stateChanged(final ContactInfo contact)
    {
        ClientApplication.toLog(toString(), "stateChanged=" + contact);
        try
        {
            // Ignore state changes of the logged-in user
            if (contact.getUserId().equals(ClientApplication.getInstance().getClientConnector().getUserId()))
            {
                return;
            }
            Map data = new HashMap();
            data.put("contactId", contact.getUserId());
            // This reuses STATE_CHANGED, which ClientListener.stateChanged also sends. Here the
            // payload holds "contactId" instead of "state" and "isReload", so receivers must tell
            // the two apart by key.
            guiClientListener.actionBroadcast(BroadcastContacts.STATE_CHANGED, data);
        } catch (Exception ex)
        {
            ClientApplication.errorToLog(ex);
        }
    }

    @Override
    public void imageLoaded(ContactInfo contact)
    {
        if (contact.getImageFile() != null)
        {
            // Calls getContactAvatar, whereas ClientListener.contactImageChanged calls
            // getContactAvatarChanged on the same cache.
            ClientApplication.getInstance().getImageCache().getContactAvatar(contact);
        }
    }

    @Override
    public void dataChanged(ContactInfo contactInfo)
    {

    }

    @Override
    public void imageUploaded(String id)
    {

    }

    @Override
    public void imageErrorLoad(ContactInfo contactInfo)
    {

    }

}
