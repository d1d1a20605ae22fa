/*
 * Built-in commands that TelnetServer registers by reflection through their @TelnetCommand
 * annotations. Each method is static and declares only parameter types that processCommand can
 * fill: the server and the client are injected, and an Integer comes from the next token of the
 * command line. quit and shutdown work only by throwing the server's control Throwables, which the
 * client loop turns into a goodbye or a server stop. The other commands write to the client's
 * output stream.
 */
package org.obvivia.telnet.server;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.logging.Level;

public class DefaultCommands
{

	@TelnetCommand(command = "quit", usage = "quit", help = "Terminate the telnet session")
	public static void quit() throws TelnetServer.TSQuit
	{

	    // Because this is thrown through Method.invoke, it arrives wrapped in
	    // InvocationTargetException. processCommand unwraps it, so the client loop sees a plain
	    // TSQuit.
	    throw new TelnetServer.TSQuit();

	}

	@TelnetCommand(command = "shutdown", usage = "shutdown", help = "Shutdown the telnet server", admin = true)
	public static void shutdown() throws TelnetServer.TSShutdown
	{
	    // This is reached only in admin mode, because processCommand refuses admin commands
	    // otherwise. processCommand then stops the server and rethrows the unwrapped signal.
	    throw new TelnetServer.TSShutdown();

	}

	@TelnetCommand(command = "history", usage = "history [count]", help = "Prints out last <count> of commands")
	public static void history(TelnetServer server, TelnetClient cli, Integer count)
	{

	    // With no argument, the whole retained history is shown, which is at most the client's
	    // limit.
	    int cnt = cli.getCommandHistoryLimit();
	    if (count != null)
			cnt = count;

	    int cmdHistSize = cli.getCommandHistory().size();

	    // Clamping keeps the start index at zero or above. For example, with 5 entries and count
	    // 10, cnt becomes 5 and indices 0 to 4 are printed.
	    if (cnt > cmdHistSize)
			cnt = cmdHistSize;

	    try
		{
	    	cli.getOut().write("History {" + cnt + "}:\n");

		    // The numbers are 1-based positions in the retained list, so 100 entries with count 3
		    // prints 98, 99 and 100. The client adds a line to the history only after the command
		    // returns, so this "history" line itself is not listed.
		    for (int i = cmdHistSize - cnt; i < cmdHistSize; i++)
		    {

			cli.getOut().write((i + 1) + ": " + cli.getCommandHistory().get(i) + "\n");
		    }
        }
		catch (IOException e)
		{
            e.printStackTrace();
            server.log(Level.SEVERE, "Failure sending command history to client");
		}
	}

	@TelnetCommand(command = "help", usage = "help", help = "Display listing of available commands")
	public static void help(TelnetClient cli, TelnetServer srv) throws TelnetServer.TSQuit
	{

	    // The listing order follows HashMap iteration, which is unspecified. Admin commands are
	    // listed in every mode and are only marked with '*'.
	    for (Method m : srv.getCommands().values())
		{
			// FIXME:  Add calling context to method so we know who we should list
			// commands for.
	
		    TelnetCommand a = m.getAnnotation(TelnetCommand.class);
	
		    try
			{
		    	cli.getOut().write("\t");
			    cli.getOut().write(a.admin() ? "*" : " ");
			    // When usage is left at its empty default, the command name is shown instead.
			    cli.getOut().write(a.usage().length() == 0 ? a.command() : a.usage());
				cli.getOut().write("\t- ");
			    cli.getOut().write(a.help());
			    cli.getOut().write("\n");
	            cli.getOut().flush();
		    }
	        catch (IOException e)
			{
	            e.printStackTrace();
	            // A write failure ends the session, because the stream to the client can no longer
	            // be used.
	            throw new TelnetServer.TSQuit();
	        }
		}
	}
	
	@TelnetCommand(command = "admin", usage = "admin", help = "Switch to admin mode")
	public static void admin(TelnetClient cli, TelnetServer srv)
	{
	
	    try
		{
	
	        // Admin is disabled if no admin password was set
	    	if(!srv.adminModeEnabled())
	    	{
	    		cli.getOut().write("[ERROR] Admin mode disabled\n");
	    		cli.getOut().flush();
	    		return;
	    	}
	    	
	        if (cli.isInAdminMode())
			{
	        	
	            cli.getOut().write("[ERROR] Already in admin mode\n");
	            cli.getOut().flush();
	            return;
	        }
	
	        cli.getOut().write("Password: ");
	        cli.getOut().flush();
	        int c;
	        String pass = "";
	
	        // Reads raw characters up to a newline. Ctrl-D, Ctrl-C or end of stream abandon the
	        // attempt without any message. Carriage returns are dropped, so CR LF line endings are
	        // accepted.
	        while ((c = cli.getIn().read()) != '\n')
			{
	
	            // End of stream: the client went away
	            if (c == -1)
	            	return;

	            if (c == TelnetServer.ControlD)
	            	return;
	
	            if (c == TelnetServer.ControlC)
	            	return;
	
	            if (c != '\r')
	            	pass += (char) c;
	        }
	
	        // On success nothing is written to the client. The change shows in the next prompt,
	        // which switches from " > " to " # ".
	        if (srv.checkAdminPassword(pass))
			{
	            cli.setAdminMode(true);
	            srv.log(Level.INFO,"Client switched to admin mode");
	        }
			else
			{
	            cli.getOut().write("[ERROR] Incorrect password\n");
	            srv.log(Level.WARNING,"Incorrect password authenticating to admin");
	            cli.getOut().flush();
	        }
		
	    }
		catch (IOException e)
		{
	        srv.log(Level.SEVERE,"IOException authenticating user");
	        e.printStackTrace();
	    }
	}

}
