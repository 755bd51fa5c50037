/*
 * Pairs a contact with a delivered value and orders instances by that value, ascending.
 */
package m1project.groups;

import smile.cti.client.ContactInfo;

/**
 * Contact info with delivered state.
 */
public class DeliveryContactInfo implements Comparable<DeliveryContactInfo> {

    public ContactInfo   info;
    public long          delivered  = -1;

    public DeliveryContactInfo(ContactInfo contactInfo, long delivered) {
        this.info = contactInfo;
        this.delivered = delivered;
    }

    @Override
    public int compareTo(DeliveryContactInfo another) {
        // Long.compare avoids the overflow that subtracting two longs and casting to int could
        // cause.
        return Long.compare(delivered, another.delivered);
    }
}
