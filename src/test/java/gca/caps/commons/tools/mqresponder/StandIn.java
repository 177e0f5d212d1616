package gca.caps.commons.tools.mqresponder;

import gca.caps.commons.tools.mqresponder.stubs.StandInQueueManager;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.jms.BytesMessage;
import javax.jms.JMSConsumer;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueConnectionFactory;
import javax.jms.TemporaryQueue;

import org.apache.activemq.artemis.jms.client.ActiveMQQueueConnectionFactory;

/** Test support: the stand-in queue manager, started once per JVM on a free port, and a client of it */
final class StandIn {

    static final long REPLY_TIMEOUT = 5000;
    /**
     * Each test that expects no reply spends all of this wait.
     */
    static final long NO_REPLY_TIMEOUT = 1000;
    static final int PORT;
    static final QueueConnectionFactory FACTORY;
    static final JMSContext CONTEXT;

    static {
        try {
            // Port 0 asks for a free port. The socket is closed so the broker can bind to that
            // port.
            try (ServerSocket socket = new ServerSocket(0)) {
                PORT = socket.getLocalPort();
            }
            StandInQueueManager.start(PORT);
            FACTORY = new ActiveMQQueueConnectionFactory("tcp://localhost:" + PORT);
            CONTEXT = FACTORY.createContext();
            // Main reads standard input forever: give it one that blocks
            System.setIn(new PipedInputStream(new PipedOutputStream()));
        } catch (Exception e) {
            // Any later use of this class then fails with NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private StandIn() {
    }

    /** Run {@link Main} in the background on the stand-in queue manager, with the arguments from the header pattern on */
    static void runMain(String... headersAndQueues) {
        // Six fixed arguments come first, so the caller's first argument becomes Main's seventh.
        String[] args = Stream.concat(
                Stream.of("localhost", String.valueOf(PORT), "QM1", "DEV.APP.SVRCONN", "", ""),
                Arrays.stream(headersAndQueues)
        ).toArray(String[]::new);
        // Main.main does not return. A daemon thread will not keep the JVM alive, and an exception
        // here ends only this thread.
        Thread thread = new Thread(() -> {
            try {
                Main.main(args);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    static BytesMessage bytes(String body) throws JMSException {
        BytesMessage message = CONTEXT.createBytesMessage();
        message.writeBytes(body.getBytes());
        return message;
    }

    /** Send the request to the queue with a new temporary reply queue, and return that queue */
    static TemporaryQueue send(String queue, Message request) throws JMSException {
        // A new temporary queue for each request keeps replies to different calls apart.
        TemporaryQueue replyTo = CONTEXT.createTemporaryQueue();
        request.setJMSReplyTo(replyTo);
        CONTEXT.createProducer().send(CONTEXT.createQueue(queue), request);
        return replyTo;
    }

    /** Send the request to the queue and wait for the reply, or null */
    static Message call(String queue, Message request, long timeoutMillis) throws JMSException {
        return receive(send(queue, request), timeoutMillis);
    }

    static Message receive(TemporaryQueue replyTo, long timeoutMillis) {
        try (JMSConsumer consumer = CONTEXT.createConsumer(replyTo)) {
            // Gives null when nothing arrives in time; the consumer is closed either way.
            return consumer.receive(timeoutMillis);
        }
    }
}
