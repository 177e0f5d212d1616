/*
 * Stand-in for the IBM MQ JMS client's JmsFactoryFactory, built by the Maven profile 'stubs' where
 * no IBM MQ queue manager can run. It holds only what Main calls and makes connection factories
 * that reach the stand-in queue manager through Apache ActiveMQ Artemis's JMS client.
 */
package com.ibm.msg.client.jms;

import javax.jms.JMSException;

/** Makes {@link JmsQueueConnectionFactory} instances for every provider name */
public class JmsFactoryFactory {

    private JmsFactoryFactory() {
    }

    /**
     * @param providerName provider asked for; every provider is the Artemis JMS client here
     * @return a new factory factory
     */
    public static JmsFactoryFactory getInstance(String providerName) throws JMSException {
        return new JmsFactoryFactory();
    }

    public JmsQueueConnectionFactory createQueueConnectionFactory() throws JMSException {
        return new JmsQueueConnectionFactory();
    }
}
