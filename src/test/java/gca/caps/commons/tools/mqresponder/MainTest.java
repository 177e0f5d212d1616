/*
 * Runs Main from its command-line arguments on a daemon thread against the StandIn broker, and
 * checks its replies by sending requests with a temporary reply queue through StandIn.call. One
 * Main started before all tests serves every test. Its arguments after the six connection values
 * are a header pattern, a queue, a flag, and further queues written as name#selector#delay. Some
 * tests start extra Mains on queues of their own, and the last test calls Main.main directly to
 * check bad arguments.
 */
package gca.caps.commons.tools.mqresponder;

import static gca.caps.commons.tools.mqresponder.StandIn.CONTEXT;
import static gca.caps.commons.tools.mqresponder.StandIn.NO_REPLY_TIMEOUT;
import static gca.caps.commons.tools.mqresponder.StandIn.REPLY_TIMEOUT;
import static gca.caps.commons.tools.mqresponder.StandIn.bytes;
import static gca.caps.commons.tools.mqresponder.StandIn.call;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.Message;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The responder as its command line starts it, on the stand-in queue manager */
class MainTest {

    /**
     * The body a reply carries when it does not echo the request; it is compared as text against
     * the decoded reply.
     */
    private static final String GENERATED = "1130\0\0\0\0" + "1111";

    @BeforeAll
    static void startResponder() {
        // Headers matching X_.* are copied to replies; SELECTOR.Q answers only color='red',
        // DELAYED.Q waits one second, and the negative delay on NEVER.Q stops any reply.
        StandIn.runMain("X_.*", "REQUEST.Q", "false", "SELECTOR.Q#color='red'", "DELAYED.Q##PT1S", "NEVER.Q##PT-1S");
    }

    /**
     * Decodes with the platform charset, the same one StandIn.bytes uses to encode, so echoed text
     * compares equal.
     */
    private static String body(Message reply) throws Exception {
        assertInstanceOf(BytesMessage.class, reply);
        return new String(reply.getBody(byte[].class));
    }

    @Test
    void bytesRequestGetsBytesReply() throws Exception {
        Message reply = call("REQUEST.Q", bytes("ping"), REPLY_TIMEOUT);
        assertInstanceOf(BytesMessage.class, reply);
        assertEquals(2, reply.getIntProperty("JMS_IBM_MsgType"));
    }

    @Test
    void bytesReplyEchoesRequestOrIsGenerated() throws Exception {
        Set<String> kinds = new HashSet<>();
        // Forty requests give room for both kinds to turn up; the size check of 2 fails if every
        // reply was the same kind.
        for (int i = 0; i < 40; i++) {
            Message reply = call("REQUEST.Q", bytes("ping " + i), REPLY_TIMEOUT);
            assertNotNull(reply, "request " + i);
            String body = body(reply);
            assertTrue(body.equals("ping " + i) || body.equals(GENERATED), body);
            kinds.add(body.equals(GENERATED) ? "generated" : "echo");
            assertEquals(2, reply.getIntProperty("JMS_IBM_MsgType"));
            assertEquals("", reply.getStringProperty("JMS_IBM_Format"));
        }
        assertEquals(2, kinds.size());
    }

    @Test
    void ninthArgumentIsOnlyAnOptionalFlag() throws Exception {
        StandIn.runMain("", "SINGLE.Q");
        assertNotNull(call("SINGLE.Q", bytes("ping"), REPLY_TIMEOUT));

        // The ninth argument true makes every reply generated, and the test checks that no queue
        // named true is served.
        StandIn.runMain("", "FLAGGED.Q", "true");
        try {
            for (int i = 0; i < 10; i++) {
                assertEquals(GENERATED, body(call("FLAGGED.Q", bytes("ping " + i), REPLY_TIMEOUT)));
            }
            assertNull(call("true", bytes("ping"), NO_REPLY_TIMEOUT));
        } finally {
            // WITH_NULL_CHARACTER is static, so it is shared by every Main in this JVM; putting it
            // back keeps later tests getting echoed replies.
            Main.WITH_NULL_CHARACTER = false;
        }
    }

    @Test
    void replyCarriesCorrelationIdElseMessageId() throws Exception {
        BytesMessage correlated = bytes("ping");
        correlated.setJMSCorrelationID("request-1");
        assertEquals("request-1", call("REQUEST.Q", correlated, REPLY_TIMEOUT).getJMSCorrelationID());

        // Sending assigns the request a message ID, and that ID is what the reply must carry as
        // correlation ID.
        BytesMessage uncorrelated = bytes("ping");
        Message reply = call("REQUEST.Q", uncorrelated, REPLY_TIMEOUT);
        assertEquals(uncorrelated.getJMSMessageID(), reply.getJMSCorrelationID());
    }

    @Test
    void replyCopiesOnlyMatchingHeaders() throws Exception {
        BytesMessage request = bytes("ping");
        request.setStringProperty("X_A", "copied");
        request.setStringProperty("Y_B", "left");
        Message reply = call("REQUEST.Q", request, REPLY_TIMEOUT);
        assertEquals("copied", reply.getStringProperty("X_A"));
        assertFalse(reply.propertyExists("Y_B"));
    }

    @Test
    void textRequestGetsBytesReply() throws Exception {
        assertInstanceOf(BytesMessage.class, call("REQUEST.Q", CONTEXT.createTextMessage("ping"), REPLY_TIMEOUT));
    }

    @Test
    void requestWithoutReplyToIsSkipped() throws Exception {
        // Sent without a reply queue; the next call still getting an answer shows the responder
        // passed over this request and kept serving.
        CONTEXT.createProducer().send(CONTEXT.createQueue("REQUEST.Q"), bytes("nobody waits"));
        assertNotNull(call("REQUEST.Q", bytes("ping"), REPLY_TIMEOUT));
    }

    @Test
    void selectorAnswersOnlyMatchingRequests() throws Exception {
        BytesMessage blue = bytes("ping");
        blue.setStringProperty("color", "blue");
        // Blue does not match the selector, so the request stays unconsumed and no reply comes
        // within NO_REPLY_TIMEOUT.
        assertNull(call("SELECTOR.Q", blue, NO_REPLY_TIMEOUT));

        BytesMessage red = bytes("ping");
        red.setStringProperty("color", "red");
        assertNotNull(call("SELECTOR.Q", red, REPLY_TIMEOUT));
    }

    @Test
    void positiveDelayRepliesLaterAndNegativeNever() throws Exception {
        long start = System.currentTimeMillis();
        assertNotNull(call("DELAYED.Q", bytes("ping"), REPLY_TIMEOUT));
        // The reply must come within REPLY_TIMEOUT, 5000 ms, yet no sooner than the 1000 ms delay.
        assertTrue(System.currentTimeMillis() - start >= 1000);

        // Waits 2000 ms, twice the positive delay used above, before concluding NEVER.Q never
        // replies.
        assertNull(call("NEVER.Q", bytes("ping"), 2 * NO_REPLY_TIMEOUT));
    }

    @Test
    void badCommandLineThrowsUsage() {
        IllegalArgumentException tooFew = assertThrows(IllegalArgumentException.class,
                () -> Main.main("localhost", "1414", "QM1", "DEV.APP.SVRCONN", "", "", ""));
        assertTrue(tooFew.getMessage().startsWith("Usage:"));
        IllegalArgumentException badPort = assertThrows(IllegalArgumentException.class,
                () -> Main.main("localhost", "port", "QM1", "DEV.APP.SVRCONN", "", "", "", "REQUEST.Q", "false"));
        assertTrue(badPort.getMessage().startsWith("Usage:"));
    }
}
