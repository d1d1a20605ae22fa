/*
 * Checked exception for telnet server errors; it carries no extra state.
 */
package org.obvivia.telnet.server.util;

public class TelnetServerException extends Exception {
    private static final long serialVersionUID = -3209995132359393036L;

}
