/*
 * Builds a telnet server bean from XML, copying only the port attribute on top of what the base
 * server parser reads; a missing port leaves that property unset.
 */
package org.obvivia.citrus.telnet.config.xml;

import com.consol.citrus.config.util.BeanDefinitionParserUtils;
import com.consol.citrus.config.xml.AbstractServerParser;
import com.consol.citrus.server.AbstractServer;
import org.obvivia.citrus.telnet.server.TelnetServer;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class TelnetServerParser extends AbstractServerParser {
    @Override
    protected void parseServer(BeanDefinitionBuilder builder, Element element, ParserContext parserContext) {
        BeanDefinitionParserUtils.setPropertyValue(builder, element.getAttribute("port"), "port");
    }

    @Override
    protected Class<? extends AbstractServer> getServerClass() {
        return TelnetServer.class;
    }
}
