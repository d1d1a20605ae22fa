/*
 * Keeps a bounded in-memory history of log records and exposes it over telnet through the "log"
 * and "tail" commands. The constructor registers this class with the server, so the annotated
 * static methods become commands. publish appends records and trims the oldest ones. Both commands
 * reach the logger through server.getLogger() and read copies taken by records(), so printing
 * never holds the lock that publish needs.
 */
package org.obvivia.telnet.server.logging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.obvivia.telnet.server.TelnetClient;
import org.obvivia.telnet.server.TelnetCommand;
import org.obvivia.telnet.server.TelnetServer;

public class TelnetLogger  {
    /**
     * Default cap on how many records are kept.
     */
    private static final long MAX_RECORDS = 1000;
    
    private List<LogRecord> _log;
    
    private long maxRecords = MAX_RECORDS;
    
    public TelnetLogger(TelnetServer server) {
        _log = new LinkedList<LogRecord>();        
        server.addCommandHandler(TelnetLogger.class);
    }

    /**
     * Appends first, then drops from the head until the size fits, so the 1001st record under the
     * default cap evicts the oldest one. A cap lowered by setMaxRecords is applied here, removing
     * several records at once if needed.
     */
    public synchronized void publish(LogRecord record) {
        _log.add(record);
        while(_log.size()>maxRecords) {
            _log.remove(0);
        }
    }

    /** A copy of the records, taken while no thread publishes. */
    private synchronized List<LogRecord> records() {
        return new ArrayList<LogRecord>(_log);
    }

    @TelnetCommand(command = "log", 
            usage = "log [count]", 
            help = "list last <count> of lines in the log.")
    public static void last(TelnetServer server, TelnetClient cli, Integer lines) {
        try {
            cli.getOut().write("Displaying the log file:\n");
            int count = 10;
            if(lines != null) {
                // A negative count is clamped to 0, which prints only the header line.
                count = Math.max(lines, 0);
            }
            // Reads a copy of the logger's list, which a publishing thread can't change meanwhile.
            List<LogRecord> cur_log = server.getLogger().records();
            
            // With 25 records and a count of 10, startIx is 15 and records 15 to 24 are printed. A
            // count of 30 exceeds the size, so printing starts at 0.
            int startIx = count>cur_log.size()?0:cur_log.size() - count;
            
            for(LogRecord l : cur_log.subList(startIx, cur_log.size())) {
                cli.getOut().write(format(l));
            }
            cli.getOut().flush();
            
        } catch (IOException e) {
            server.log(Level.SEVERE, "Failed to send response to client");
            e.printStackTrace();
        }        
    }
    
    @TelnetCommand(command = "tail", 
            help = "Tails internal log. Any key press will interrupt.")
    public static void tail(TelnetServer server, TelnetClient cli) {
        try {
            cli.getOut().write("Tailing the log file (any user input will interrupt):\n");
            int count = 10;
            List<LogRecord> cur_log = server.getLogger().records();
            
            int startIx = count>cur_log.size()?0:cur_log.size() - count;
            
            // Only records appended after the last one printed are streamed; the first ten were
            // already printed.
            LogRecord last = null;
            // If the log is empty, nothing is printed and last stays null.
            for(LogRecord l : cur_log.subList(startIx, cur_log.size())) {
                cli.getOut().write(format(l));
                last = l;
            }
            cli.getOut().flush();
            
            while(true) {
                // Polls every 100 ms. Any readable input ends the command; ready only checks and
                // does not consume the input.
                Thread.sleep(100);
                if(cli.getIn().ready()) {
                    return;
                }
                // Goes on after the last record shown, wherever trimming has moved it.
                int ix;
                cur_log = server.getLogger().records();
                // LogRecord does not override equals, so indexOf matches the very object printed
                // last. When last is null, indexOf returns -1, so ix becomes 0 and streaming
                // starts from the oldest record.
                while((ix = cur_log.indexOf(last) + 1) < cur_log.size()) {
                    last = cur_log.get(ix);
                    cli.getOut().write(format(last));
                    cli.getOut().flush();
                }
                if(!cli.isRunning()) {
                    return;
                }
            }
        } catch (IOException e) {
            server.log(Level.SEVERE, "Failed to send response to client");
            e.printStackTrace();
        } catch (InterruptedException e) {
            server.log(Level.SEVERE, "Got InterruptedException while waiting");
            e.printStackTrace();
            // Restores the interrupt flag that was cleared when InterruptedException was thrown.
            Thread.currentThread().interrupt();
        }        
    }
    
    protected static String format(LogRecord record){
        Date d = new Date(record.getMillis());
        // Produces a line such as "INFO:" followed by Date.toString() of the record time, a colon,
        // the message and a newline.
        return record.getLevel() + ":" + d.toString() + ":" + record.getMessage()+"\n";
    }

    public long getMaxRecords() {
        return maxRecords;
    }

    /**
     * Not synchronized, and it has no effect until the next publish call.
     */
    public void setMaxRecords(long maxRecords) {
        this.maxRecords = maxRecords;
    } 
}
