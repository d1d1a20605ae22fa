/*
 * Checks a client against a single fixed password by prompting for it, reading one line character
 * by character and comparing it exactly.
 */
package org.obvivia.telnet.server.security;

import java.io.IOException;

import org.obvivia.telnet.server.TelnetClient;

public class SimpleAuthenticator implements Authenticator {
    private String password = null;
    
    public SimpleAuthenticator(String password) {
        this.password = password;
    }
    
    @Override
    public boolean authenticate(TelnetClient client) {
        // Without a configured password, every client is refused.
        if(password == null) {
            return false;
        }
        
        try {
            client.getOut().write("Password: ");
            client.getOut().flush();
            String pass = "";
            int c;
            while((c = client.getIn().read()) != '\n') {
                // connection closed before the line was complete
                if(c == -1) {
                    return false;
                }
                // Carriage returns are dropped so CRLF line endings still match.
                if(c!='\r') {
                    pass += (char)c;
                }
            }
            
            return password.equals(pass);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An I/O failure counts as a failed login.
        return false;
    }
}
