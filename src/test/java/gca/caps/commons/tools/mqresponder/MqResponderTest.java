/*
 * Runs MqResponder as a library caller would: given a connection factory to the StandIn broker and
 * a list of QueueResponders, it listens until closed. One test uses try-with-resources to close
 * it. The other shows that closing it right after a delayed request arrives still lets that reply
 * reach the temporary reply queue.
 */
package gca.caps.commons.tools.mqresponder;

import static gca.caps.commons.tools.mqresponder.StandIn.FACTORY;
import static gca.caps.commons.tools.mqresponder.StandIn.REPLY_TIMEOUT;
import static gca.caps.commons.tools.mqresponder.StandIn.bytes;
import static gca.caps.commons.tools.mqresponder.StandIn.call;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gca.caps.commons.tools.mqresponder.messageTask.ResponseMessageTask;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.junit.jupiter.api.Test;

/** The responder embedded by a library caller, without {@link Main} */
class MqResponderTest {

    @Test
    void embeddedResponderAnswersBytesRequest() throws Exception {
        try (MqResponder responder = new MqResponder(FACTORY, null, null)) {
            // Null selector and null delay: every request on EMBEDDED.Q is answered without
            // waiting.
            responder.start(List.of(new QueueResponder("EMBEDDED.Q", null, null, new ResponseMessageTask())));
            assertInstanceOf(BytesMessage.class, call("EMBEDDED.Q", bytes("ping"), REPLY_TIMEOUT));
        }
    }

    @Test
    void closeLetsPendingDelayedReplyGoOut() throws Exception {
        CountDownLatch received = new CountDownLatch(1);
        // Counting down after super.onMessage returns marks that the request was handed over,
        // while its reply is still held back by the one-second delay.
        QueueResponder queueResponder = new QueueResponder("STOPPING.Q", null, Duration.ofSeconds(1), new ResponseMessageTask()) {
            @Override
            public void onMessage(ScheduledExecutorService executor, Session session, Message message) {
                super.onMessage(executor, session, message);
                received.countDown();
            }
        };
        MqResponder responder = new MqResponder(FACTORY, null, null).start(List.of(queueResponder));
        // Keeping the reply queue lets the test wait for the reply only after the responder is
        // closed.
        TemporaryQueue replyTo = StandIn.send("STOPPING.Q", bytes("ping"));
        assertTrue(received.await(REPLY_TIMEOUT, TimeUnit.MILLISECONDS));

        // Closed before the one-second delay can have run out; the reply arriving anyway shows
        // close waits for pending replies.
        responder.close();
        assertNotNull(StandIn.receive(replyTo, REPLY_TIMEOUT));
    }
}
