/*
 * Connects a Citrus test to a telnet server. On the first send it opens a socket and logs in by
 * answering the login and password prompts. Each send then writes its payload as one line, reads
 * the text up to the next prompt and stores that text under the message's correlation key. The
 * receive methods poll that store by key, so a send must come before its receive. Producer and
 * consumer are this one object and share one socket.
 */
package org.obvivia.citrus.telnet.client;

import com.consol.citrus.context.TestContext;
import com.consol.citrus.endpoint.AbstractEndpoint;
import com.consol.citrus.exceptions.ActionTimeoutException;
import com.consol.citrus.exceptions.CitrusRuntimeException;
import com.consol.citrus.message.DefaultMessage;
import com.consol.citrus.message.Message;
import com.consol.citrus.message.correlation.CorrelationManager;
import com.consol.citrus.message.correlation.PollingCorrelationManager;
import com.consol.citrus.messaging.Consumer;
import com.consol.citrus.messaging.Producer;
import com.consol.citrus.messaging.ReplyConsumer;
import org.obvivia.telnet.server.TelnetServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * Sends each message as one command line to a telnet server and keeps what the server answers,
 * up to its next prompt, as the reply. The session stays open until the server closes it.
 */
public class TelnetClient extends AbstractEndpoint implements Producer, ReplyConsumer {
    /**
     * This is matched against the end of the server's output: during login it triggers sending the
     * configured password, and afterwards it ends a reply.
     */
    private static final String PASSWORD_PROMPT = "Password: ";
    private static final String LOGIN_PROMPT = "login: ";

    private final CorrelationManager<Message> correlationManager;
    private Socket socket;
    private InputStreamReader in;
    private OutputStreamWriter out;

    public TelnetClient() {
        this(new TelnetEndpointConfiguration());
    }

    public TelnetClient(TelnetEndpointConfiguration endpointConfiguration) {
        super(endpointConfiguration);
        correlationManager = new PollingCorrelationManager<>(endpointConfiguration, "Reply message did not arrive yet");
    }

    @Override
    public TelnetEndpointConfiguration getEndpointConfiguration() {
        return (TelnetEndpointConfiguration) super.getEndpointConfiguration();
    }

    @Override
    public synchronized void send(Message message, TestContext context) {
        // The key is saved in the test context before any network work, so a later receive without
        // a selector can look it up under the same key name.
        String correlationKeyName = getEndpointConfiguration().getCorrelator().getCorrelationKeyName(getName());
        String correlationKey = getEndpointConfiguration().getCorrelator().getCorrelationKey(message);
        correlationManager.saveCorrelationKey(correlationKeyName, correlationKey, context);
        try {
            if (socket == null) {
                socket = new Socket(getEndpointConfiguration().getHost(), getEndpointConfiguration().getPort());
                // Reads block for at most the endpoint timeout. A read past that throws a socket
                // timeout, which is an IOException and so ends the session below.
                socket.setSoTimeout((int) getEndpointConfiguration().getTimeout());
                in = new InputStreamReader(socket.getInputStream());
                out = new OutputStreamWriter(socket.getOutputStream());
                // This consumes the greeting and the login exchange up to the first command
                // prompt, so the command's reply starts clean.
                readReply(true);
            }
            writeLine(message.getPayload(String.class));
            correlationManager.store(correlationKey, new DefaultMessage(readReply(false)));
        } catch (IOException e) {
            // Dropping the socket makes the next send reconnect and log in again.
            close();
            throw new CitrusRuntimeException("Failed to talk to telnet server", e);
        }
    }

    /**
     * Reads until the server shows a prompt or closes the session. While logging in, answers the
     * login and password prompts; otherwise a password prompt ends the reply.
     */
    private String readReply(boolean login) throws IOException {
        StringBuilder output = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            output.append((char) c);
            if (endsWith(output, TelnetServer.USER_PROMPT) || endsWith(output, TelnetServer.ADMIN_PROMPT)
                    || (!login && endsWith(output, PASSWORD_PROMPT))) {
                return output.toString();
            } else if (login && endsWith(output, LOGIN_PROMPT)) {
                writeLine(getEndpointConfiguration().getUser());
            } else if (login && endsWith(output, PASSWORD_PROMPT)) {
                writeLine(getEndpointConfiguration().getPassword());
            }
        }
        // End of stream means the server closed the session, for example after quit. The partial
        // text is still returned as the reply, but during login it is an error.
        close();
        if (login) {
            throw new CitrusRuntimeException("Telnet login failed: " + output);
        }
        return output.toString();
    }

    private static boolean endsWith(StringBuilder output, String suffix) {
        // Example: 10 characters of output and a 7-character suffix give start 3, so only a match
        // at index 3 counts; a negative start means the output is too short to match.
        int start = output.length() - suffix.length();
        return start >= 0 && output.indexOf(suffix, start) == start;
    }

    private void writeLine(String line) throws IOException {
        // Telnet lines end in CR LF. The flush sends the line now, because the reply loop then
        // blocks on reading.
        out.write(line + "\r\n");
        out.flush();
    }

    private void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // the session is gone either way
        }
        socket = null;
    }

    @Override
    public Message receive(TestContext context) {
        return receive(context, getEndpointConfiguration().getTimeout());
    }

    @Override
    public Message receive(TestContext context, long timeout) {
        // This uses the key that send saved under this endpoint's key name, so it finds the reply
        // that send stored.
        return receive(correlationManager.getCorrelationKey(
                getEndpointConfiguration().getCorrelator().getCorrelationKeyName(getName()), context), context, timeout);
    }

    @Override
    public Message receive(String selector, TestContext context) {
        return receive(selector, context, getEndpointConfiguration().getTimeout());
    }

    @Override
    public Message receive(String selector, TestContext context, long timeout) {
        Message message = correlationManager.find(selector, timeout);
        if (message == null) {
            throw new ActionTimeoutException("Action timeout while receiving synchronous reply message from telnet server");
        }
        return message;
    }

    @Override
    public Producer createProducer() {
        // The client is its own producer and consumer, so sends and receives share one session and
        // one reply store.
        return this;
    }

    @Override
    public Consumer createConsumer() {
        return this;
    }
}
