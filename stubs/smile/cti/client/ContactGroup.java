// Stand-in for the client SDK's contact group (smile.cti.client.ContactGroup); the program only passes it on.
package smile.cti.client;

public class ContactGroup {
}
