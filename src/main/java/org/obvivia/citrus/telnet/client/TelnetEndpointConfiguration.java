/*
 * Holds the settings a telnet client reads on each send: the host and port to connect to, and the
 * user and password it gives at the login prompts. The inherited timeout bounds both socket reads
 * and reply polling.
 */
package org.obvivia.citrus.telnet.client;

import com.consol.citrus.endpoint.AbstractPollableEndpointConfiguration;
import com.consol.citrus.message.DefaultMessageCorrelator;
import com.consol.citrus.message.MessageCorrelator;

/**
 * Where the telnet client connects and whom it logs in as.
 */
public class TelnetEndpointConfiguration extends AbstractPollableEndpointConfiguration {
    private String host = "localhost";
    private int port = org.obvivia.telnet.server.TelnetServer.DEFAULT_PORT;
    private String user;
    private String password;
    /**
     * There is one correlator per configuration, so send and receive derive the same key name and
     * key.
     */
    private final MessageCorrelator correlator = new DefaultMessageCorrelator();

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public MessageCorrelator getCorrelator() {
        return correlator;
    }
}
