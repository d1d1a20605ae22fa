/*
 * Runs a line-oriented telnet command server. The constructor binds the listening socket at once,
 * start launches the accept thread, and each accepted connection gets its own TelnetClient thread
 * until connectionLimit sessions are open. Commands are static @TelnetCommand methods that
 * addCommandHandler collects into a map keyed by name. processCommand looks up the first word of a
 * line, fills the method's parameters by type and invokes it, and signals the session through
 * three Throwable subclasses. shutdown runs the hook methods, closes the socket and waits briefly
 * for the accept thread, which then closes the remaining clients.
 */
package org.obvivia.telnet.server;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.obvivia.telnet.server.logging.TelnetLogger;
import org.obvivia.telnet.server.security.Authenticator;

public class TelnetServer implements Runnable
{
    public static final int DEFAULT_PORT = 9777;
    public static final int DEFAULT_MAX_CONN = 100;
    public static final String ADMIN_PROMPT = " # ";
    public static final String USER_PROMPT = " > ";
    /**
     * These are the raw character codes that the client loop and the admin prompt check for: 4 for
     * Ctrl-D and 3 for Ctrl-C.
     */
    public static final int ControlD = 4;
    public static final int ControlC = 3;

    /**
     * These signals extend Throwable rather than Exception. That makes them checked, so commands
     * that throw them must declare them, and they pass through catch blocks for Exception.
     */
    public static class TSQuit extends Throwable
    {
        private static final long serialVersionUID = 2454180509089281482L;
    }

    public static class TSShutdown extends Throwable
    {
        private static final long serialVersionUID = -6021653614217081617L;
    }

    public static class TSUnknownCommand extends Throwable
    {

        private static final long serialVersionUID = 8418754188601554802L;
        /**
         * The first word of the rejected line, echoed back in the client's error message.
         */
        public String command;

        public TSUnknownCommand(String s)
        {
            command = s;
        }
    }

    /*
     * Singleton mode: start(port, prompt, connections) creates and starts the
     * shared server, addHandler(Class c) registers a class with @TelnetCommand
     * methods on it, shutdownServer() shuts it down.
     */
    private static TelnetServer instance = null;
    /**
     * Does nothing unless the singleton has already been started.
     */
    @Deprecated
    public static void addHandler(Class c)
    {
        if (instance != null)
            instance.addCommandHandler(c);
    }
    @Deprecated
    public static TelnetServer instance() throws IOException
    {
        if (instance != null)
            return instance;
        // Creates the singleton lazily on the default port with an empty prompt and a limit of 5
        // connections. An empty prompt still gets " > " appended, because only null suppresses the
        // prompt.
        start(DEFAULT_PORT, "", 5);
        return instance;
    }

    /*
	 * TEST
	 */
    public static void main(String[] args) throws IOException,
            InterruptedException
    {
        TelnetServer telnet = new TelnetServer(8808, "server", 5);
        telnet.setGreeting("Welcome to telnet");
        telnet.setAdminPassword("password");
        telnet.start();
        while (telnet.isRunning())
            Thread.sleep(100);
    }
    
    @Deprecated
    public static void shutdownServer()
    {
        if (instance == null)
        {
            System.err.println("Not running in sungleton mode");
            return;
        }
        instance.shutdown();
    }
    @Deprecated
    public static void start(int port, String prompt, int connLim)
            throws IOException
    {
        if (instance == null)
        {
            // Later calls keep the existing instance and ignore their arguments.
            instance = new TelnetServer(port, prompt, connLim);
            instance.start();
        }
        else
            System.out.println("Already started");
    }
    private String adminPassword = null;
    private Authenticator authenticator = null;

    /**
     * Keyed by TelnetCommand.command. A later handler with the same name replaces the earlier
     * method.
     */
    private Map<String, Method> commands = new HashMap<String, Method>();

    private String greeting = null;

    private String prompt = null;
    private List<Method> shutdownHooks;
    private Thread thr;
    private TelnetLogger logger;

    protected List<TelnetClient> clients;

    /**
     * Compared with the live client count on each accept. A connection over the limit gets an
     * error line and is closed.
     */
    protected int connectionLimit = 10;

    protected int port = DEFAULT_PORT;

    protected boolean running = false;

    protected ServerSocket socket = null;

    public TelnetServer(int port) throws IOException
    {
        this(port, "telnet", DEFAULT_MAX_CONN);
    }

    public TelnetServer(int port, String prompt) throws IOException
    {
        this(port, prompt, DEFAULT_MAX_CONN);
    }

    /**
     * Because binding happens in the constructor, a busy port fails here with an IOException
     * rather than in start. SO_REUSEADDR is set before bind so that a recently closed port can be
     * bound again.
     */
    public TelnetServer(int port, String prompt, int connLim)
            throws IOException
    {
        this.port = port;
        this.prompt = prompt;
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(this.port));
        // Synchronized because client threads remove themselves while the accept thread adds new
        // clients.
        clients = Collections.synchronizedList(new LinkedList<TelnetClient>());
        shutdownHooks = new LinkedList<Method>();
        connectionLimit = connLim;

        thr = new Thread(this);
        thr.setName("TelnetServer");

        logger = new TelnetLogger(this);

        // The built-in commands are registered first, so a later handler can replace one by
        // reusing its name.
        addCommandHandler(DefaultCommands.class);

    }

    public void addCommandHandler(Class c)
    {
        for (Method m : c.getMethods())
        {
            // getMethods returns only public methods, inherited ones included. Since invoke is
            // later called with a null target, annotated methods must be static.
            if (m.isAnnotationPresent(TelnetCommand.class))
            {
                commands.put(m.getAnnotation(TelnetCommand.class).command(), m);
            }
        }
    }

    public void addShutdownHook(Method m)
    {
        shutdownHooks.add(m);
    }

    public Authenticator getAuthenticator()
    {
        return authenticator;
    }

    public String getGreeting()
    {
        return greeting == null ? "" : greeting;
    }

    public int getPort()
    {
        return port;
    }

    /**
     * Example: prompt "server" gives "server > " for users and "server # " in admin mode. A null
     * prompt gives no prompt at all.
     */
    public String getPrompt(TelnetClient cli)
    {
        if (prompt == null)
            return "";
        return prompt + (cli.isInAdminMode() ? ADMIN_PROMPT : USER_PROMPT);
    }

    public boolean isRunning()
    {
        return running;
    }

    public void log(Level l, String m)
    {
        logger.publish(new LogRecord(l, m));
    }

    @Deprecated
    public void log(LogRecord m)
    {
        logger.publish(m);
    }

    public TelnetLogger getLogger()
    {
        return logger;
    }

    public void processCommand(String line, TelnetClient client)
            throws TSQuit, TSShutdown, TSUnknownCommand, IOException
    {
        if (line == null)
            throw new TSQuit();
        if (line.trim().length() == 0)
            return;
        // Splits on whitespace. The first token names the command, and the remaining tokens feed
        // the String and Integer parameters in order.
        StringTokenizer st = new StringTokenizer(line);
        String cmd = st.nextToken();
        if (!commands.containsKey(cmd))
            throw new TSUnknownCommand(cmd);
        Method m = commands.get(cmd);
        // An admin-only command is refused with a message, but the session continues.
        if (m.getAnnotation(TelnetCommand.class).admin()
                && !client.isInAdminMode())
        {
            try
            {
                client.getOut().write("[ERROR] Must be in admin mode\n");
                log(Level.WARNING, "Client attempted to execute admin command");
                client.getOut().flush();
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                log(Level.SEVERE, "Failed to send response to client");
                throw new TSQuit();
            }
        }
        try
        {
            Vector<Object> args = new Vector<Object>();
            // Fills arguments by declared type, in order. Example: history(TelnetServer,
            // TelnetClient, Integer) on "history 5" receives this server, the client and 5; a
            // missing token gives null.
            for (Class cls : m.getParameterTypes())
            {
                if (cls.equals(TelnetClient.class))
                {
                    args.add(client);
                }
                else if (cls.equals(TelnetServer.class))
                {
                    args.add(this);
                }
                else if (cls.equals(String.class))
                {
                    if (st.hasMoreTokens())
                        args.add(st.nextToken());
                    else
                        args.add(null);
                }
                else if (cls.equals(Integer.class))
                {
                    // A non-numeric token makes the Integer constructor throw
                    // NumberFormatException, which propagates to the caller.
                    if (st.hasMoreTokens())
                        args.add(new Integer(st.nextToken()));
                    else
                        args.add(null);
                }
                else
                {
                    // No argument is added for an unknown type, so invoke gets too few arguments
                    // and throws IllegalArgumentException, which ends the session below.
                    log(Level.WARNING,
                            "Unknown parameter type: " + cls.getName());
                    System.err.println("Unknown parameter type: "
                            + cls.getName());
                }
            }
            // A null receiver works only for static methods.
            m.invoke(null, args.toArray());
            log(Level.FINE, "Executed command: " + line);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
            log(new LogRecord(Level.SEVERE,
                    "[ERROR] Command failed with IllegalArgumentException"));
            client.getOut().write(
                    "[ERROR] Command failed with IllegalArgumentException\n");
            client.getOut().flush();
            throw new TSQuit();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
            log(new LogRecord(Level.SEVERE,
                    "[ERROR] Command failed with IllegalAccessException"));
            client.getOut().write(
                    "[ERROR] Command failed with IllegalAccessException\n");
            client.getOut().flush();
            throw new TSQuit();
        }
        catch (InvocationTargetException e)
        {
            // Exceptions thrown inside a command arrive wrapped. The control signals are unwrapped
            // and rethrown for the client loop to handle; any other failure is reported and ends
            // the session.
            if (e.getCause() instanceof TelnetServer.TSQuit)
                throw (TelnetServer.TSQuit) e.getCause();
            else if (e.getCause() instanceof TelnetServer.TSShutdown)
            {
                // The server is stopped here, before the client loop sees TSShutdown.
                shutdown();
                throw (TelnetServer.TSShutdown) e.getCause();
            }
            else
            {
                e.printStackTrace();
                log(Level.SEVERE,
                        "[ERROR] Command failed with InvocationTargetException");
                client.getOut()
                        .write("[ERROR] Command failed with InvocationTargetException\n");
                client.getOut().flush();
                throw new TSQuit();
            }
        }
    }

    @Override
    public void run()
    {
        running = true;
        // After an exception, accepting restarts only while running stays true. shutdown clears
        // it, which ends the loop.
        while (running)
        {
            Socket cli = null;
            try
            {
                log(Level.INFO, "TelnetServer listening for connections on "
                        + port);
                // accept blocks until a connection arrives. When shutdown closes the socket,
                // accept throws SocketException, and that is how the loop is left.
                while (!socket.isClosed() && (cli = socket.accept()) != null)
                {

                    log(Level.INFO, "Client connected");
                    if (clients.size() < connectionLimit)
                    {
                        clients.add(new TelnetClient(cli, this));
                    }
                    else
                    {
                        try
                        {
                            cli.getOutputStream()
                                    .write(
                                            ("[ERROR] Exceeded maximum number of connections: "
                                                    + connectionLimit
                                                    + "\n").getBytes());
                        }
                        catch (IOException e)
                        {
                            // The rejected client has gone already; the server goes on accepting.
                        }
                        cli.close();
                    }
                }
            }
            catch (SocketException e)
            {
                shutdown();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                shutdown();
            }
        }
        // Walks a copy so that the clients' shutdown calls cannot change the list while it is
        // being iterated.
        for (TelnetClient tc : new ArrayList<TelnetClient>(clients))
            tc.shutdown("\nTelnet Server is shutting down\n");
    }

    public void setAuthenticator(Authenticator authenticator)
    {
        this.authenticator = authenticator;
    }

    public void setGreeting(String greeting)
    {
        this.greeting = greeting;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public void shutdown()
    {
        // running is cleared before the closed-socket check. Repeated calls therefore still stop
        // the loops, but the hooks run only once.
        running = false;

        if (socket.isClosed())
            return;

        running = false;

        for (Method m : shutdownHooks)
        {
            try
            {
                // Each hook is invoked as a static no-argument method. A failing hook is printed,
                // and the remaining hooks still run.
                m.invoke(null, (Object[]) null);
            }
            catch (IllegalArgumentException e)
            {
                System.err
                        .println("Invalid shutdown hook method args. Should be no args.");
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            socket.close();
            // Waits at most one second for the accept thread, which then closes the remaining
            // clients.
            thr.join(1000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The thread was created in the constructor and can be started only once.
     */
    public void start()
    {
        thr.start();
    }

    protected void clientDone(TelnetClient client)
    {
        if (clients.contains(client))
            clients.remove(client);
    }

    @Override
    protected void finalize() throws Throwable
    {
        socket.close();

    }
    public void setAdminPassword(String pass)
    {
        adminPassword = pass;
    }
    public Map<String, Method> getCommands()
    {
        return commands;
    }
    /**
     * Compares with equals. DefaultCommands.admin checks adminModeEnabled before calling this.
     */
    public boolean checkAdminPassword(String pass)
    {
        return adminPassword.equals(pass);
    }
    /**
     * With no admin password set, the admin command refuses every attempt.
     */
    public boolean adminModeEnabled()
    {
    	return adminPassword != null;
    }
}
