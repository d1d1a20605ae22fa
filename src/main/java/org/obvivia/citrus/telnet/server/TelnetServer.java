/*
 * Adapts the standalone telnet server to the Citrus server lifecycle. startup builds a new server
 * on the configured port and starts its accept thread, and shutdown stops it. A bind failure is
 * rethrown as CitrusRuntimeException.
 */
package org.obvivia.citrus.telnet.server;

import com.consol.citrus.exceptions.CitrusRuntimeException;
import com.consol.citrus.server.AbstractServer;

import java.io.IOException;

public class TelnetServer extends AbstractServer {
    private int port = org.obvivia.telnet.server.TelnetServer.DEFAULT_PORT;
    private org.obvivia.telnet.server.TelnetServer server;

    @Override
    protected void shutdown() {
        // This needs a prior successful startup, because server is assigned only there.
        server.shutdown();
    }

    @Override
    protected void startup() {
        try {
            // The port is read only here, so setPort has to be called before startup to have any
            // effect.
            server = new org.obvivia.telnet.server.TelnetServer(port);
            server.start();
        } catch (IOException e) {
            throw new CitrusRuntimeException("Failed to start telnet server", e);
        }
    }

    public void setPort(int port) {
        this.port = port;
    }
}
