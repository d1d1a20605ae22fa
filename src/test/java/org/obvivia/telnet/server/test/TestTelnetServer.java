/*
 * Starts a telnet server on port 8808 and registers the sample commands before each test. After
 * each test it waits, shuts the server down, then pauses briefly.
 */
package org.obvivia.telnet.server.test;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.obvivia.telnet.server.TelnetServer;

public class TestTelnetServer {

    TelnetServer server;
    
    @Before
    public void setUp() throws IOException {
        server = new TelnetServer(8808,"server > ", 3);
        server.addCommandHandler(TestCommands.class);
    }
    
    @Test
    public void testTelnetServer() {
    }

    @After
    public void tearDown() throws InterruptedException {
        // Keeps the server listening for one second before shutdown, although the test body itself
        // is empty.
        Thread.sleep(1000);
        System.err.println("Done waiting");
        server.shutdown();
        Thread.sleep(100);
    }
}
