/*
 * Tests QueueResponder with no broker. Tasks only record their names in a list, and onMessage gets
 * a proxy session, a null executor and a null message. These checks show how createList reads
 * name#selector#delay strings, that a negative delay runs no task, and that tasks run in order
 * even when one of them throws.
 */
package gca.caps.commons.tools.mqresponder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import gca.caps.commons.tools.mqresponder.messageTask.ResponseTask;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Session;

import org.junit.jupiter.api.Test;

class QueueResponderTest {

    /** A session that the tasks below never use */
    private static final Session SESSION = (Session) Proxy.newProxyInstance(
            Session.class.getClassLoader(), new Class<?>[]{Session.class}, (proxy, method, args) -> null);

    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty list.
     */
    private final List<String> done = new ArrayList<>();

    private ResponseTask task(String name) {
        return (session, msg) -> done.add(name);
    }

    @Test
    void createListReadsQueueSelectorAndDelay() {
        // The first string holds a queue, a selector and a negative delay; the second holds only a
        // queue name.
        Iterator<QueueResponder> responders = QueueResponder.createList(
                List.of("NEVER.Q#color='red'#PT-1S", "PLAIN.Q"), task("run")).iterator();
        QueueResponder never = responders.next();
        assertEquals("NEVER.Q", never.getQueueName());
        assertEquals("color='red'", never.getSelector());
        // With the negative delay nothing runs, so the null executor and message are never
        // touched.
        never.onMessage(null, SESSION, null);
        assertEquals(List.of(), done);

        QueueResponder plain = responders.next();
        assertEquals("PLAIN.Q", plain.getQueueName());
        assertNull(plain.getSelector());
        // With no delay the task runs at once on the calling thread and records "run".
        plain.onMessage(null, SESSION, null);
        assertEquals(List.of("run"), done);
    }

    @Test
    void createListWithSelectorRefusesHashInName() {
        // When the selector is passed separately, a # in the queue name is rejected instead of
        // being split.
        assertThrows(IllegalArgumentException.class,
                () -> QueueResponder.createList(List.of("Q#color='red'"), "color='red'", Duration.ZERO, task("run")));
    }

    @Test
    void tasksRunInOrderPastFailingOne() {
        ResponseTask failing = (session, msg) -> {
            done.add("first");
            throw new JMSException("failed");
        };
        // Constructor tasks run first, then added ones; the JMSException from the first does not
        // stop the rest and does not reach the caller.
        new QueueResponder("Q", null, null, failing, task("second"))
                .addTask(task("third"))
                .onMessage(null, SESSION, null);
        assertEquals(List.of("first", "second", "third"), done);
    }
}
