/*
 * Registers the bean definition parsers for the telnet XML namespace, so Spring handles "server"
 * elements with TelnetServerParser and "client" elements with TelnetClientParser.
 */
package org.obvivia.citrus.telnet.config.handler;

import org.obvivia.citrus.telnet.config.xml.TelnetClientParser;
import org.obvivia.citrus.telnet.config.xml.TelnetServerParser;
import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class CitrusTelnetConfigNamespaceHandler extends NamespaceHandlerSupport {
    @Override
    public void init() {
        registerBeanDefinitionParser("server", new TelnetServerParser());
        registerBeanDefinitionParser("client", new TelnetClientParser());
    }
}
