package gca.caps.commons.tools.mqresponder.messageTask;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * Reply action run by a QueueResponder for each received message; it may run on a listener thread
 * or on an executor thread.
 */
public interface ResponseTask {

    /**
     * Generate response for the received message
     * @param session JMS session
     * @param msg received message
     * @throws JMSException If a JMS error occurs
     */
    void process(Session session, Message msg) throws JMSException;
}
