// Stand-in for the phone's messaging API (JSR-120, javax.wireless.messaging), which no registry serves: API only.
// MicroEmulator opens no sms:// connection, so no class implements it and every purchase answers unpaid.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * JSR-120 also declares receive, setMessageListener and a two-argument newMessage here.
 */
public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
