/*
 * Listens on a set of queues and hands each received message to the QueueResponder that watches
 * it. Two connections are opened from one factory. The queue connection's session owns the
 * receivers whose listeners fire. The other connection's session creates the queue objects and is
 * passed to responders for sending replies, both directly and from a pool of five scheduler
 * threads used for delayed replies. Callers construct the object and then call start once with the
 * responders; close stops receiving, waits for delayed work and then closes the JMS objects.
 */
package gca.caps.commons.tools.mqresponder;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqResponder
        implements Closeable {

    private static final Logger LOG = LoggerFactory.getLogger(MqResponder.class);
    /**
     * Receivers keyed by responder, filled by start and closed first by close; QueueResponder does
     * not override equals or hashCode, so two responders on the same queue keep separate entries.
     */
    private final Map<QueueResponder, QueueReceiver> queueReceiverMap;
    private final Connection connection;
    private final Session synchronousSession;
    private final QueueConnection queueConnection;
    private final QueueSession asynchronousSession;
    /**
     * Scheduler for delayed replies; close waits up to 30 seconds for it to drain.
     */
    private ScheduledExecutorService delayedTaskExecutor = Executors.newScheduledThreadPool(5);
    private Map<Queue, QueueResponder> messageListeners = new ConcurrentHashMap<>();
    /**
     * Opens both connections with the same credentials; if any step fails, whichever connections
     * were already opened are closed before the JMSException is rethrown wrapped in a
     * RuntimeException.
     */
    public MqResponder(QueueConnectionFactory connectionFactory, String username, String password) {
        Connection openedConnection = null;
        QueueConnection openedQueueConnection = null;
        try {
            connection = openedConnection = connectionFactory.createConnection(username, password);
            queueConnection = openedQueueConnection = connectionFactory.createQueueConnection(username, password);
            // Replies and scheduled tasks all use this one session, one thread at a time (see
            // QueueResponder#processTasks).
            synchronousSession = connection.createSession();
            asynchronousSession = queueConnection.createQueueSession(
                    false,
                    Session.AUTO_ACKNOWLEDGE
            );
            queueReceiverMap = new HashMap<>();
        } catch (JMSException e) {
            closeQuietly(openedQueueConnection, openedConnection);
            throw new RuntimeException(e);
        }
    }

    /**
     * Gives null for a null destination and, after logging an error, for any destination that is
     * not a Queue, so callers must check the result.
     */
    public Queue toQueue(Destination destination) {
        if (destination == null)
            return null;
        if (!(destination instanceof Queue)) {
            LOG.error("Destination is not a queue: {}", destination);
            return null;
        }
        return (Queue) destination;
    }

    /**
     * Resolves each name in order through toQueue(String); the list keeps the input order and any
     * duplicates.
     */
    public Iterable<Queue> toQueues(Iterable<String> queueNames) throws JMSException {
        List<Queue> queues = new ArrayList<>();
        for (String qn : queueNames) {
            queues.add(
                    toQueue(qn)
            );
        }
        return queues;
    }

    public Queue toQueue(String queueName) throws JMSException {
        return synchronousSession.createQueue(queueName);
    }

    /** Create a receiver on the queue watched by the given responder and bind the responder as its listener */
    private QueueReceiver createQueueReceiver(QueueResponder queueResponder) throws JMSException {
        // The queue object comes from the synchronous session, but the receiver is created on the
        // asynchronous one, whose delivery thread runs the listener.
        final Queue queue = synchronousSession.createQueue(queueResponder.getQueueName());
        LOG.trace("Add listener for {} ; selector: {}", queue, queueResponder.getSelector());
        QueueReceiver receiver = null;
        try {
            receiver = asynchronousSession.createReceiver(
                    queue,
                    queueResponder.getSelector()
            );
        } catch (JMSException e) {
            // Rethrows a new JMSException naming the queue and selector, with the original
            // exception linked and its stack trace copied, so logs point to the failing call.
            JMSException jmse = new JMSException("Impossible de créer un QueueReceiver pour : " + queue + " avec le sélector: " + queueResponder.getSelector());
            jmse.setLinkedException(e);
            jmse.setStackTrace(e.getStackTrace());
            throw jmse;
        }
        receiver.setMessageListener(
                new MessageListener() {
                    @Override
                    public void onMessage(Message message) {
                        // The responder gets the shared scheduler and the synchronous session, so
                        // immediate and delayed replies both go through that one session.
                        queueResponder.onMessage(delayedTaskExecutor, synchronousSession, message);
                    }
                }
        );
        return receiver;
    }

    /** Stop this server */
    @Override
    public void close() throws IOException {
        LOG.info("Closing ...");
        // No more requests are received, so none is scheduled after the shutdown below.
        for (MessageConsumer l : queueReceiverMap.values()) {
            closeQuietly(l);
        }
        /// waiting all delayed events finished
        delayedTaskExecutor.shutdown();
        try {
            // The cast holds because newScheduledThreadPool returns a ThreadPoolExecutor subclass;
            // the count includes tasks already completed, hence only approximate.
            LOG.info("Wait (max: 30s) until all (appriximatively {}) delayed tasks finished", ((ThreadPoolExecutor) delayedTaskExecutor).getTaskCount());
            // The boolean result is not checked: after 30 seconds the sessions and connections are
            // closed even if delayed tasks are still pending.
            delayedTaskExecutor.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOG.error(e.getMessage(), e);
        }
        /// closing JMS
        closeQuietly(
                asynchronousSession,
                synchronousSession,
                queueConnection,
                connection
        );
        LOG.info("Closed!");
    }

    /**
     * Closes each non-null argument in the given order, logging any failure as a warning and going
     * on with the rest.
     */
    private static void closeQuietly(AutoCloseable... closeables) {
        for (AutoCloseable closeable : closeables) {
            try {
                if (null != closeable)
                    closeable.close();
            } catch (Exception e) {
                LOG.warn(e.getMessage(), e);
            }
        }
    }

    /** Start this server */
    public MqResponder start(Iterable<QueueResponder> queuesToWatch) throws Exception {
        // All receivers and listeners are bound before either connection is started, so no message
        // arrives before its listener is set; if a selector is rejected for the second responder,
        // the exception leaves start before any connection is started.
        for (QueueResponder q : queuesToWatch) {
            QueueReceiver r = createQueueReceiver(q);
            queueReceiverMap.put(q, r);
        }
        LOG.debug("Starting ...");
        connection.start();
        queueConnection.start();
        LOG.info("Started");
        return this;
    }
}
