/*
 * Stand-in for an IBM MQ queue manager, which can't run here: an in-memory Apache ActiveMQ Artemis
 * broker with persistence and security off that makes queues on first use. Built by the Maven
 * profile 'stubs'; the stand-in JmsQueueConnectionFactory reaches it.
 */
package gca.caps.commons.tools.mqresponder.stubs;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;

/** Starts the stand-in queue manager on a port of localhost */
public class StandInQueueManager {

    /**
     * Start a broker listening on localhost at the given port.
     * @param port TCP port
     * @return the started broker
     * @throws Exception If the broker can't start
     */
    public static EmbeddedActiveMQ start(int port) throws Exception {
        return new EmbeddedActiveMQ()
                .setConfiguration(
                        new ConfigurationImpl()
                                .setPersistenceEnabled(false)
                                .setSecurityEnabled(false)
                                .addAcceptorConfiguration("tcp", "tcp://localhost:" + port)
                )
                .start();
    }

    /** Run the stand-in queue manager on the port given as first argument until it is stopped */
    public static void main(String... args) throws Exception {
        start(Integer.parseInt(args[0]));
        Thread.currentThread().join();
    }
}
