/*
 * Builds a bytes reply to a received message and sends it to that message's reply-to destination
 * through the given session. For a BytesMessage request, the body is either echoed or replaced by
 * a fixed body, matching properties are copied and the correlation ID is set. Any other message
 * type is answered with an empty bytes message that gets none of these. Without a reply-to
 * destination nothing is sent.
 */
package gca.caps.commons.tools.mqresponder.messageTask;

import gca.caps.commons.tools.mqresponder.Main;

import java.util.Collections;
import java.util.Random;
import java.util.regex.Pattern;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseMessageTask
        implements ResponseTask {

    private final Logger log = LoggerFactory.getLogger(ResponseMessageTask.class);

    /**
     * Property names must match the whole pattern; null turns header copying off.
     */
    private final Pattern headersToCopy;

    public ResponseMessageTask() {
        this(null);
    }

    public ResponseMessageTask(Pattern headersToCopy) {
        this.headersToCopy = headersToCopy;
    }

    @Override
    public void process(Session session, Message msg) throws JMSException {
        log.trace("{} - Process message:\n{}", session, msg);
        Random random = new Random();
        BytesMessage reponse = session.createBytesMessage();
        if (msg instanceof BytesMessage) {
            // Echoes the body only when the global flag is off and nextInt is odd; Java's % keeps
            // the sign, so -3 % 2 is -1 and also counts as odd. Otherwise, and always when the
            // flag is on, the fixed body is written, giving about even odds between the two when
            // the flag is off.
            if (!Main.WITH_NULL_CHARACTER && (random.nextInt() % 2) != 0) {
                reponse.writeBytes(msg.getBody(byte[].class));
            } else reponse = generateMessageWithNull(reponse);
            copyHeaders(msg, reponse, headersToCopy);
            copyCorrelationID(msg, reponse);
            reponse.setIntProperty("JMS_IBM_MsgType", 2);
            reponse.setStringProperty("JMS_IBM_Format", "");
        }
        Destination replyTo = msg.getJMSReplyTo();
        if (replyTo == null) {
            log.info("No reply queue defined for message received from: {}", msg.getJMSDestination());
            return;
        }
        // A producer is created per reply on the shared session and closed by try-with-resources
        // after sending.
        try (MessageProducer messageProducer = session.createProducer(replyTo)) {
            log.debug("send message to {}", replyTo);
            log.trace("message content:\n{}", msg);
            messageProducer.send(reponse);
        }
    }

    /**
     * Writes twelve bytes: four digit characters in the platform default charset, four zero bytes,
     * then four more digit characters.
     */
    private BytesMessage generateMessageWithNull(BytesMessage reponse) throws JMSException {
        reponse.writeBytes("1130".getBytes());

        reponse.writeBytes(new byte[]{0x00, 0x00, 0x00, 0x00});

        reponse.writeBytes("1111".getBytes());
        return reponse;
    }

    private void copyHeaders(Message msg, final BytesMessage response, Pattern headersToCopy) throws JMSException {
        if (headersToCopy == null)
            return;
        // Example: with pattern X.*, a property named XA is copied but AX is not, because matches
        // needs the whole name.
        for (Object prop : Collections.list(msg.getPropertyNames())) {
            String propStr = String.valueOf(prop);
            if (headersToCopy.matcher(propStr).matches()) {
                Object value = msg.getObjectProperty(propStr);
                log.trace("Copy header {}: {}", propStr, value);
                response.setObjectProperty(propStr, value);
            }
        }
    }

    /**
     * Example: a request with no correlation ID and message ID ID:abc gets the reply correlation
     * ID ID:abc, while one with correlation ID C1 gets C1.
     */
    private void copyCorrelationID(Message msg, final BytesMessage response) throws JMSException {
        String responseCorrelationID = msg.getJMSCorrelationID();
        if (responseCorrelationID == null)
            responseCorrelationID = msg.getJMSMessageID();
        response.setJMSCorrelationID(responseCorrelationID);
    }

    @Override
    public String toString() {
        return ResponseMessageTask.class.getSimpleName()+" (headers: "+ headersToCopy +")";
    }
}
