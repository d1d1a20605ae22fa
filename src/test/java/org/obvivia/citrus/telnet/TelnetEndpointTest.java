/*
 * Runs a telnet client against a server on localhost through Citrus test actions, covering a named
 * endpoint, an endpoint given as a URI with credentials, and a failing login.
 */
package org.obvivia.citrus.telnet;

import com.consol.citrus.annotations.CitrusTest;
import com.consol.citrus.dsl.junit.JUnit4CitrusTestRunner;
import com.consol.citrus.exceptions.CitrusRuntimeException;
import com.consol.citrus.message.MessageType;
import org.junit.Test;

public class TelnetEndpointTest extends JUnit4CitrusTestRunner {

    @Test
    @CitrusTest
    public void sendsCommandsThroughConfiguredClient() {
        send(builder -> builder.endpoint("telnetClient").payload("help"));
        receive(builder -> builder.endpoint("telnetClient").messageType(MessageType.PLAINTEXT)
                .payload("@contains('help\t- Display listing of available commands')@"));
        send(builder -> builder.endpoint("telnetClient").payload("history"));
        // History lists the earlier help command, which shows that both sends shared one logged-in
        // session.
        receive(builder -> builder.endpoint("telnetClient").messageType(MessageType.PLAINTEXT)
                .payload("History {1}:\n1: help\ntelnet > "));
    }

    @Test
    @CitrusTest
    public void logsInThroughEndpointUri() {
        send(builder -> builder.endpoint("telnet:user:secret@localhost:18812").payload("history"));
        // This URI gets a session of its own, so its history is still empty.
        receive(builder -> builder.endpoint("telnet:user:secret@localhost:18812").messageType(MessageType.PLAINTEXT)
                .payload("History {0}:\ntelnet > "));
    }

    @Test
    @CitrusTest
    public void wrongPasswordFailsSend() {
        // The failure surfaces in send itself, because login happens on the first send.
        assertException().exception(CitrusRuntimeException.class)
                .actions(send(builder -> builder.endpoint("telnet:user:wrong@localhost:18812").payload("help")));
    }
}
