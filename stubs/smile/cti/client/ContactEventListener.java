// Stand-in for the client SDK's listener of one contact's events (smile.cti.client.ContactEventListener).
package smile.cti.client;

public interface ContactEventListener {
    void statusChanged(ContactInfo contact);
    void stateChanged(ContactInfo contact);
    void imageLoaded(ContactInfo contact);
    void dataChanged(ContactInfo contact);
    void imageUploaded(String id);
    void imageErrorLoad(ContactInfo contact);
}
