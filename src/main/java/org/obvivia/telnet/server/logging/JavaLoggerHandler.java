/*
 * Bridges java.util.logging to the telnet server: each published record's level and raw message go
 * to the server's log method, and closing only calls flush, which does nothing.
 */
package org.obvivia.telnet.server.logging;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.obvivia.telnet.server.TelnetServer;

public class JavaLoggerHandler extends Handler{
    private TelnetServer server;
    
    public JavaLoggerHandler(TelnetServer server) {
        this.server = server;
    }
    
    @Override
    public void close() throws SecurityException {
        flush();
    }

    @Override
    public void flush() {
        
    }

    /* (non-Javadoc)
     * @see java.util.logging.Handler#publish(java.util.logging.LogRecord)
     */
    @Override
    public void publish(LogRecord record) {
        // getMessage returns the unformatted text, so any record parameters are not substituted
        // and the record's time is dropped.
        server.log(record.getLevel(), record.getMessage());
    }

}
