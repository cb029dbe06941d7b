// Stand-in for the phone's messaging API (JSR-120, javax.wireless.messaging), which no registry serves: API only.
package javax.wireless.messaging;

/**
 * JSR-120 also declares getAddress and getTimestamp here.
 */
public interface Message {
    void setAddress(String address);
}
