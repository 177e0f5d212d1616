/*
 * Stand-in for the IBM MQ JMS client's JmsQueueConnectionFactory, built by the Maven profile 'stubs'
 * where no IBM MQ queue manager can run. It connects through Apache ActiveMQ Artemis's JMS client
 * to the host and port set as XMSC_WMQ_HOST_NAME and XMSC_WMQ_PORT; other properties are ignored.
 */
package com.ibm.msg.client.jms;

import javax.jms.JMSException;

import org.apache.activemq.artemis.jms.client.ActiveMQQueueConnectionFactory;

/** Queue connection factory configured by IBM MQ property names */
public class JmsQueueConnectionFactory
        extends ActiveMQQueueConnectionFactory {

    private String hostName = "localhost";
    private int port = 1414;

    public void setStringProperty(String name, String value) throws JMSException {
        if ("XMSC_WMQ_HOST_NAME".equals(name)) {
            hostName = value;
            setBrokerURL("tcp://" + hostName + ":" + port);
        }
    }

    public void setIntProperty(String name, int value) throws JMSException {
        if ("XMSC_WMQ_PORT".equals(name)) {
            port = value;
            setBrokerURL("tcp://" + hostName + ":" + port);
        }
    }
}
