/*
 * Binds one queue name and an optional message selector to a delay and an ordered list of reply
 * tasks. onMessage chooses by delay: zero runs the tasks at once on the calling thread, a negative
 * delay drops the message, and a positive one schedules the tasks on the given executor. Tasks run
 * one by one, each while holding the session's lock, so the listener thread and the scheduler
 * threads never use the session at the same time. Both createList factories build one responder
 * per queue string and hand the same task instances to all of them.
 */
package gca.caps.commons.tools.mqresponder;

import gca.caps.commons.tools.mqresponder.messageTask.ResponseTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueResponder {

    private static final Logger LOG = LoggerFactory.getLogger(QueueResponder.class);
    private final String selector;
    /**
     * Never null: a null argument becomes Duration.ZERO.
     */
    private final Duration delay;
    /**
     * A copy of the constructor's array, so addTask extends this list without touching the
     * caller's array.
     */
    private final List<ResponseTask> tasks;
    private final String queueName;

    public QueueResponder(@Nonnull String queueName, @Nullable String selector, @Nullable Duration delay, ResponseTask... tasks) {
        this.queueName = queueName;
        this.selector = selector;
        this.delay = delay == null ? Duration.ZERO : delay;
        this.tasks = new ArrayList<>(
                Arrays.asList(tasks)
        );
    }

    public void onMessage(ScheduledExecutorService executor, Session session, Message message) {
        LOG.trace("{} > onMessage({})", this, message);
        LOG.trace("{} > delay: {}", this, delay);
        // Example: a delay of PT2M2S is scheduled 122000 ms after receipt; toMillis truncates, so
        // PT0.0005S is positive yet still goes through the scheduler with 0 ms.
        if (Duration.ZERO.equals(delay)) {
            /// no delay defined => process received message as soon as possible
            processTasks(session, message);
        } else if (delay.isNegative()) {
            /// negative delay => never process received message
            LOG.info("{} > never response", this);
        } else {
            /// positive delay => process received message in delay
            LOG.debug("{} > delay '{}' for processing message", this, delay);
            executor.schedule(
                    () -> {
                        processTasks(session, message);
                    },
                    delay.toMillis(),
                    TimeUnit.MILLISECONDS
            );
        }
    }

    /**
     * Tasks run in list order; a JMSException in one is logged and the next still runs, while
     * other exceptions leave the loop. The lock is taken per task, so tasks for two messages may
     * interleave between tasks.
     */
    protected void processTasks(Session session, Message message) {
        LOG.debug("{} > processing tasks", this);
        LOG.trace("{} > input message:\n{}", this, message);
        for (ResponseTask t : tasks) {
            try {
                // The session is shared by the listener and executor threads, and a JMS session
                // is not thread-safe.
                synchronized (session) {
                    t.process(session, message);
                }
            } catch (JMSException e) {
                LOG.error("{} > Unable to perform task: {}", this, t, e);
            }
        }
    }

    public QueueResponder addTask(ResponseTask responseTask) {
        LOG.debug("{}#{} > addTask({})", queueName, selector, responseTask);
        tasks.add(responseTask);
        return this;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getSelector() {
        return selector;
    }

    @Override
    public String toString() {
        // Uses the identity hash, so two responders for the same queue and selector can be told
        // apart in logs.
        return "["+Integer.toHexString(hashCode())+"] "+queueName+ (selector == null ? "" : "#"+selector);
    }

    /**
     * Applies one selector and one delay to every name; names must be plain queue names, since any
     * '#' is rejected.
     */
    public static Iterable<QueueResponder> createList(Iterable<String> queuesToWatch, String selector, Duration delay, ResponseTask... tasks) {
        List<QueueResponder> result = new ArrayList<>();
        for (String q : queuesToWatch) {
            if (q.contains("#")) throw new IllegalArgumentException("Use "+QueueResponder.class.getSimpleName()+".createList(String,ResponseTask...) if you want to use '#' notation");
            String[] params = q.split("#");
            if (params.length < 1) continue;
            result.add(
                    new QueueResponder(
                            params[0]
                            , selector
                            , delay
                            , tasks
                    )
            );
        }
        return result;
    }

    /**
     * Create {@link QueueResponder} from String representation with the format:
     * {@code <queue name>#<selector>#<delay formated in 'ISO-8601 seconds based representation, such as {@code PT2M2S}'>}
     * @param queuesToWatch String representation of {@link QueueResponder}
     * @param tasks tasks to execute
     * @return {@link QueueResponder#QueueResponder(String, String, Duration, ResponseTask...)}
     */
    public static Iterable<QueueResponder> createList(Iterable<String> queuesToWatch, ResponseTask... tasks) {
        List<QueueResponder> result = new ArrayList<>();
        for (String q : queuesToWatch) {
            // Example: "Q1#type='A'#PT5S" gives queue Q1, selector type='A' and a 5 second delay;
            // "Q1" gives no selector and no delay; "Q1##-PT1S" gives an empty-string selector and
            // a negative delay, so no reply. A selector cannot itself contain '#', and fields
            // after the third are ignored.
            String[] params = q.split("#");
            // String.split drops trailing empty strings, so an input made only of '#' characters
            // yields no fields and is skipped, while an empty string yields one empty name.
            if (params.length < 1) continue;
            String selector = params.length > 1 ? params[1] : null;
            // Duration.parse throws DateTimeParseException on a malformed delay, which aborts
            // building the whole list.
            Duration delay = params.length > 2 ? Duration.parse(params[2]) : null;
            result.add(
                    new QueueResponder(
                            params[0]
                            , selector
                            , delay
                            , tasks
                    )
            );
        }
        return result;
    }
}
