package gca.caps.commons.tools.mqresponder;

import com.ibm.msg.client.jms.JmsFactoryFactory;
import com.ibm.msg.client.jms.JmsQueueConnectionFactory;

import gca.caps.commons.tools.mqresponder.messageTask.ResponseMessageTask;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Main class of {@link MqResponder} program */
public class Main {

    private static final Logger LOG = LoggerFactory.getLogger(Main.class);
    private static final String USAGE = "Usage: <MQ server hostname> <MQ server port number> <MQ server queue manager name> " +
            "<MQ server channel name> <MQ server username> <MQ server password>" +
            "<JMS headers to copy> <queue to watch> [<true to always reply with null characters> [<queue to watch> ...]]";
    /**
     * Set once from the ninth argument before any listener is started, and read by every
     * ResponseMessageTask; false unless main sets it.
     */
    public static Boolean WITH_NULL_CHARACTER = false;

    /**
     * Run {@link MqResponder} program.
     * @throws Exception If a JMS error occurs
     */
    @SuppressWarnings("resource")
    public static void main(String... args) throws Exception {
        try {
            String hostname = args[0];
            int port = Integer.parseInt(args[1]);
            String queueManager = args[2];
            String channelName = args[3];
            // An empty username, password or header pattern becomes null, so an empty string on
            // the command line means "not given".
            String username = args[4] != null && !args[4].isEmpty() ? args[4] : null;
            String password = args[5] != null && !args[5].isEmpty() ? args[5] : null;
            String headersToCopy = args[6] != null && !args[6].isEmpty() ? args[6] : null;
            // Index 7 is the first queue spec and index 8, when given, is this flag; the other
            // queue specs follow the flag.
            String[] queuesToWatch_arr = new String[args.length - (args.length > 8 ? 8 : 7)];
            WITH_NULL_CHARACTER = args.length > 8 && args[8] != null && !args[8].isEmpty() ? Boolean.parseBoolean(args[8]) : false;
            // Copies the tail of args from index 8 or 7, then puts the first queue spec in place of
            // the flag; without a queue spec this raises the usage error.
            System.arraycopy(args, args.length - queuesToWatch_arr.length, queuesToWatch_arr, 0, queuesToWatch_arr.length);
            queuesToWatch_arr[0] = args[7];
            List<String> queuesToWatch = Arrays.asList(
                    queuesToWatch_arr
            );

            LOG.info("Launch :\n" +
                            "- hostname: {}\n" +
                            "- port: {}\n" +
                            "- qmgr: {}\n" +
                            "- channel: {}\n" +
                            "- username: {}\n" +
                            "- password: {}\n" +
                            "- JMS headers to copy: {}\n" +
                            "- Queues to watch: {}",
                    hostname, port, queueManager, channelName, username, password == null ? null : "********",
                    headersToCopy, queuesToWatch);

            // The factory is looked up by provider name at runtime, so the IBM MQ client must be
            // on the classpath.
            JmsFactoryFactory ff = JmsFactoryFactory.getInstance("com.ibm.msg.client.wmq");
            JmsQueueConnectionFactory cf = ff.createQueueConnectionFactory();

            cf.setStringProperty("XMSC_WMQ_HOST_NAME", hostname);
            cf.setIntProperty("XMSC_WMQ_PORT", port);
            cf.setStringProperty("XMSC_WMQ_CHANNEL", channelName);
            // Connection mode 1 is passed as a raw integer to the provider.
            cf.setIntProperty("XMSC_WMQ_CONNECTION_MODE", 1);
            cf.setStringProperty("XMSC_WMQ_QUEUE_MANAGER", queueManager);

            MqResponder server = new MqResponder(cf, username, password);

            // The hook drains delayed replies and closes JMS resources when the JVM is asked to
            // stop.
            Runtime.getRuntime().addShutdownHook(
                    new Thread(() -> {
                        try {
                            server.close();
                        } catch (Exception e) {
                            LOG.error(e.getMessage(), e);
                            throw new RuntimeException(e);
                        }
                    })
            );
            Pattern pattern = headersToCopy == null ? null : Pattern.compile(headersToCopy);
            server.start(
                    QueueResponder.createList(queuesToWatch
                            , new ResponseMessageTask(pattern)
                    )
            );
            // Keeps the main thread alive; replies come from listener and executor threads.
            while (true) {
                System.in.read();
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            throw new IllegalArgumentException(
                    USAGE,
                    e
            );
        }
    }
}
