/*
 * Serves one connected telnet session on its own thread, which the constructor starts. run writes
 * the greeting and lets the server's optional Authenticator accept or reject the session. It then
 * loops: write the prompt, read a line character by character, pass it to
 * TelnetServer.processCommand and record it in a bounded history. The server's control Throwables
 * steer the loop: TSQuit ends the session, TSUnknownCommand is reported and the loop continues,
 * and TSShutdown stops the whole server. shutdown unregisters the session, sends a final message
 * and closes the socket.
 */
package org.obvivia.telnet.server;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

public class TelnetClient
        implements
            Runnable
{
	private Socket socket;
	private boolean running = false;
	private TelnetServer server = null;
	private OutputStreamWriter out = null;
	private InputStreamReader in = null;
	private Thread thr;
	private boolean adminMode = false;
	/**
	 * The oldest commands are dropped once more than commandHistoryLimit are held.
	 * DefaultCommands.history reads this list directly.
	 */
	private List<String> commandHistory;
	private int commandHistoryLimit = 100;
	
	public TelnetClient(Socket sock, TelnetServer serv)
	{
		// The thread is created here but started only at the end of the constructor, so run sees
		// the socket, server and streams already assigned.
		thr = new Thread(this);
        thr.setName("TelnetServer client from " + sock.getRemoteSocketAddress().toString());
		commandHistory = new LinkedList<String>();
		socket = sock;
		server = serv;

		try
        {
            out = new OutputStreamWriter(socket.getOutputStream());
			in = new InputStreamReader(socket.getInputStream());
		}
        catch (IOException e)
        {
            e.printStackTrace();
			serv.log(Level.SEVERE,"Failed to get I/O streams from client");
			shutdown("Oops");
        }
		
		thr.start();
	}

	public boolean isInAdminMode()
    {
		return adminMode;
	}

	public void setAdminMode(boolean mode)
    {
		adminMode = mode;
	}

       @Override
	public void run()
	{
		running = true;
       try
    {
            out.write(server.getGreeting() + "\n");
		// With no Authenticator set, every connection goes straight to the prompt.
		if (server.getAuthenticator() != null)
        {
			if (!server.getAuthenticator().authenticate(this))
			{
				server.log(Level.SEVERE,
						"Client failed to authenticate: "
								+ socket.getRemoteSocketAddress().toString());
				shutdown("Authentication failed\n");
				return;
			}
		}
    }
	catch (IOException e)
	{
		e.printStackTrace();
       	// An I/O failure while sending the greeting leaves running false, so the command loop is
       	// never entered.
       	running = false;
	}
		
		while (running && socket.isConnected())
        {
    	   try
    	   {
    		   out.write(server.getPrompt(this));
    		   out.flush();
    		   String line = "";
    		   int c;
    		   try
    		   {
    			   // InputStreamReader decodes with the platform default charset. A line ends at
    			   // '\n', and because '\r' is dropped below, both LF and CR LF endings work.
    			   while ((c = in.read()) != '\n')
    			   {
    				   if (c == -1)
    				   {
    					   // End of stream: the client went away
    					   running = false;
    					   // The partial line is cleared so that it is not run after the client
    					   // disconnects.
    					   line = "";
    					   break;
    				   }
    				   else if (c == TelnetServer.ControlD)
    				   {
    					   // Ctrl-D leaves admin mode if it is active and keeps reading the same
    					   // line; otherwise it ends the session the same way quit does.
    					   if (isInAdminMode())
    					   {
    						   setAdminMode(false);
    					   }
    					   else
    						throw new TelnetServer.TSQuit();
    				   }
    				   else if (c == TelnetServer.ControlC)
    				   {
    					   // Ctrl-C discards the partial line, so nothing runs and a fresh prompt
    					   // follows.
    					   line = "";
    					   break;
    				   }
    				   else if (c != '\r')
    					line += (char) c;
    			   }
    		   }
    		   catch (SocketException e)
    		   {
    			   running = false;
    		   }
    		   // Only non-empty lines are run and recorded. A line whose command throws, such as
    		   // quit, an unknown command or shutdown, is never added to the history.
    		   if (line.length() > 0)
    		   {
    			   server.processCommand(line, this);
    			   commandHistory.add(line);
    			   // Trims from the front, keeping the newest commandHistoryLimit entries. If the
    			   // limit is lowered, the surplus is dropped on the next command.
    			   while (commandHistory.size() > commandHistoryLimit)
    				   commandHistory.remove(0);
    		   }
    	   }
    	   catch (TelnetServer.TSQuit q)
    	   {
    		   try
    		   {
    			   out.write("Goodbye\n");
    			   server.log(Level.INFO, "Client logged out");
    			   out.flush();
    		   }
    		   catch (IOException e)
    		   {
    			   e.printStackTrace();
    			   server.log(Level.SEVERE, "IOException logging out");
    		   }
    		   running = false;
    	   }
    	   catch (TelnetServer.TSUnknownCommand e)
    	   {
    		   try
    		   {
    			   out.write("[ERROR] Unknown command: " + e.command + "\n");
    			   server.log(Level.INFO, "Unknown command: " + e.command);
    			   out.flush();
    		   }
    		   catch (IOException ex)
    		   {
    			   ex.printStackTrace();
    			   server.log(Level.SEVERE, "IOException reporting unknown command");
    		   }
    	   }
    	   catch (TelnetServer.TSShutdown e)
    	   {
    		   // processCommand has already called server.shutdown before rethrowing, so this
    		   // second call returns early on the closed socket.
    		   server.shutdown();
    		   shutdown("\nShutting down the telnet server\n");
    		   server.log(Level.INFO, "Shutting down the telnet server");
    		   running = false;
    	   }
           catch (IOException e)
           {
                e.printStackTrace();
                server.log(Level.SEVERE, "IOException reporting server shutdown");
                running = false;
           }
        }
		server.log(Level.INFO, "Client exiting");
		// Every way out of the loop ends here, so the session is unregistered and its socket
		// closed.
		shutdown("Client done\n");
	}
	
	public synchronized InputStreamReader getIn()
    {
		return in;
	}

	public OutputStreamWriter getOut()
    {
		return out;
	}

	public boolean isRunning()
    {
		return running;
	}

       public void shutdown(String message)
       {
		// While the server is stopping, TelnetServer.run closes clients from a copy of its list,
		// so removal is skipped then.
		if (server.isRunning())
			server.clientDone(this);
		try
		{
			if (message != null && out != null)
			{
				out.write(message);
				out.flush();
			}
		}
		catch (IOException e)
		{
			server.log(Level.SEVERE, "Got IOException: " + e.getLocalizedMessage());
		}
		running = false;
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			server.log(Level.SEVERE, "Got IOException: " + e.getLocalizedMessage());
		}
       }

	public int getCommandHistoryLimit()
	{
		return commandHistoryLimit;
	}

	public void setCommandHistoryLimit(int commandHistoryLimit)
	{
		this.commandHistoryLimit = commandHistoryLimit;
	}

	public List<String> getCommandHistory()
	{
		return commandHistory;
	}
}
