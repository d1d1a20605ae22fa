package org.obvivia.citrus.telnet.server;

import com.consol.citrus.server.AbstractServer;

public class TelnetServer extends AbstractServer {
    @Override
    protected void shutdown() {

    }

    @Override
    protected void startup() {

    }
}
