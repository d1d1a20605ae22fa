package org.obvivia.telnet.server.security;

import org.obvivia.telnet.server.TelnetClient;

/**
 * Decides whether a connected telnet client may proceed; true grants access.
 */
public interface Authenticator {
    boolean authenticate(TelnetClient client);
}
