package org.obvivia.telnet.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.obvivia.telnet.server.logging.JavaLoggerHandler;
import org.obvivia.telnet.server.security.SimpleAuthenticator;

public class TelnetServerTest {
    private static final int PORT = 18821;
    private static final String PROMPT = "srv > ";
    private static final String ADMIN = "srv # ";
    private static int shutdowns;

    private TelnetServer server;

    public static class Handlers {
        @TelnetCommand(command = "add", usage = "add <name> <number>", help = "Adds one")
        public static void add(TelnetClient cli, String name, Integer number) throws IOException {
            cli.getOut().write(name + "=" + (number + 1) + "\n");
        }
    }

    public static void countShutdown() {
        shutdowns++;
    }

    /** A telnet session as a user's terminal holds it, reading with a time limit. */
    static class Session {
        private final Socket socket;
        private final InputStreamReader in;
        private final OutputStreamWriter out;

        Session(int port) throws IOException {
            socket = new Socket("localhost", port);
            socket.setSoTimeout(5000);
            in = new InputStreamReader(socket.getInputStream());
            out = new OutputStreamWriter(socket.getOutputStream());
        }

        /** Reads until the output ends with the text, or to the end of the stream when it is null. */
        String readUntil(String end) throws IOException {
            StringBuilder output = new StringBuilder();
            int c;
            while ((end == null || !output.toString().endsWith(end)) && (c = in.read()) != -1) {
                output.append((char) c);
            }
            return output.toString();
        }

        String send(String text, String end) throws IOException {
            out.write(text);
            out.flush();
            return readUntil(end);
        }
    }

    @Before
    public void setUp() throws IOException {
        server = new TelnetServer(PORT, "srv", 2);
        server.setAdminPassword("pw");
        server.addCommandHandler(Handlers.class);
        server.start();
    }

    @After
    public void tearDown() {
        server.shutdown();
    }

    private Session login() throws IOException {
        Session session = new Session(PORT);
        session.readUntil(PROMPT);
        return session;
    }

    @Test
    public void userCommands() throws IOException {
        Session session = login();
        String help = session.send("help\r\n", PROMPT);
        for (Method m : server.getCommands().values()) {
            TelnetCommand command = m.getAnnotation(TelnetCommand.class);
            String usage = command.usage().isEmpty() ? command.command() : command.usage();
            assertTrue(help, help.contains("\t" + (command.admin() ? "*" : " ") + usage + "\t- " + command.help() + "\n"));
        }
        assertEquals("History {1}:\n1: help\n" + PROMPT, session.send("history\r\n", PROMPT));
        assertEquals("History {1}:\n2: history\n" + PROMPT, session.send("history 1\r\n", PROMPT));
        assertEquals("[ERROR] Unknown command: bogus\n" + PROMPT, session.send("bogus\r\n", PROMPT));
        assertTrue(session.send("quit\r\n", null).startsWith("Goodbye\n"));
    }

    @Test
    public void controlCDiscardsTheLine() throws IOException {
        Session session = login();
        assertEquals(PROMPT, session.send("bogus\u0003", PROMPT));
        assertEquals("Password: ", session.send("admin\r\n", "Password: "));
        assertEquals(PROMPT, session.send("pw\u0003", PROMPT));
    }

    @Test
    public void adminMode() throws IOException {
        Session session = login();
        server.setAdminPassword(null);
        assertEquals("[ERROR] Admin mode disabled\n" + PROMPT, session.send("admin\r\n", PROMPT));
        server.setAdminPassword("pw");
        session.send("admin\r\n", "Password: ");
        assertEquals("[ERROR] Incorrect password\n" + PROMPT, session.send("wrong\r\n", PROMPT));
        session.send("admin\r\n", "Password: ");
        assertEquals(ADMIN, session.send("pw\r\n", ADMIN));
        assertEquals("[ERROR] Already in admin mode\n" + ADMIN, session.send("admin\r\n", ADMIN));
        assertEquals(PROMPT, session.send("\u0004\r\n", PROMPT));
    }

    @Test
    public void shutdownCommand() throws Exception {
        shutdowns = 0;
        server.addShutdownHook(TelnetServerTest.class.getMethod("countShutdown"));
        Session other = login();
        Session session = login();
        assertEquals("[ERROR] Must be in admin mode\n" + PROMPT, session.send("shutdown\r\n", PROMPT));
        session.send("admin\r\n", "Password: ");
        session.send("pw\r\n", ADMIN);
        assertTrue(session.send("shutdown\r\n", null).contains("\nTelnet Server is shutting down\n"));
        assertTrue(other.readUntil(null).contains("\nTelnet Server is shutting down\n"));
        assertFalse(server.isRunning());
        server.shutdown();
        assertEquals(1, shutdowns);
    }

    @Test
    public void commandHandlerArguments() throws IOException {
        Session session = login();
        assertEquals("x=42\n" + PROMPT, session.send("add x 41\r\n", PROMPT));
        String failure = session.send("add x many\r\n", null);
        assertTrue(failure, failure.startsWith("[ERROR] Command failed with IllegalArgumentException\nGoodbye\n"));
    }

    @Test
    public void connectionLimit() throws IOException {
        login();
        login();
        assertEquals("[ERROR] Exceeded maximum number of connections: 2\n", new Session(PORT).readUntil(null));
    }

    @Test
    public void passwordAuthentication() throws IOException {
        server.setAuthenticator(new SimpleAuthenticator("secret"));
        Session session = new Session(PORT);
        session.readUntil("Password: ");
        assertEquals(PROMPT, session.send("secret\r\n", PROMPT));
        Session intruder = new Session(PORT);
        intruder.readUntil("Password: ");
        assertEquals("Authentication failed\n", intruder.send("guess\r\n", null));
    }

    @Test
    public void logShowsLastRecordsAndJavaLogging() throws IOException {
        Session session = login();
        Logger logger = Logger.getLogger(TelnetServerTest.class.getName());
        logger.setUseParentHandlers(false);
        logger.addHandler(new JavaLoggerHandler(server));
        server.log(Level.INFO, "first");
        server.log(Level.INFO, "second");
        logger.warning("from java logging");
        String log = session.send("log 2\r\n", PROMPT);
        assertTrue(log, log.startsWith("Displaying the log file:\nINFO:") && !log.contains(":first\n"));
        assertTrue(log, log.contains(":second\nWARNING:") && log.endsWith(":from java logging\n" + PROMPT));
    }

    @Test
    public void logWhileRecordsArrive() throws Exception {
        Session session = login();
        Thread publisher = new Thread(() -> {
            while (server.isRunning()) {
                server.log(Level.INFO, "busy");
            }
        });
        publisher.start();
        for (int i = 0; i < 20; i++) {
            String log = session.send("log 1000\r\n", PROMPT);
            assertFalse(log, log.contains("[ERROR]"));
        }
        server.shutdown();
        publisher.join();
    }

    @Test
    public void tailGoesOnOnceTheLogIsFull() throws IOException {
        Session session = login();
        server.getLogger().setMaxRecords(5);
        for (int i = 0; i < 5; i++) {
            server.log(Level.INFO, "old" + i);
        }
        assertTrue(session.send("tail\r\n", ":old4\n").startsWith("Tailing the log file"));
        for (int i = 0; i < 3; i++) {
            server.log(Level.INFO, "new" + i);
            assertTrue(session.readUntil(":new" + i + "\n").startsWith("INFO:"));
        }
        assertEquals(PROMPT, session.send("\r\n", PROMPT));
    }

    @Test
    public void singletonServer() throws IOException {
        TelnetServer.start(18829, "single", 1);
        TelnetServer.addHandler(Handlers.class);
        TelnetServer single = TelnetServer.instance();
        assertSame(single, TelnetServer.instance());
        Session session = new Session(18829);
        session.readUntil("single > ");
        assertEquals("x=2\nsingle > ", session.send("add x 1\r\n", "single > "));
        TelnetServer.shutdownServer();
        assertFalse(single.isRunning());
    }
}
