/*
 * Builds a telnet client bean from an XML element. The base parser reads the common endpoint
 * attributes, then the four telnet attributes are copied onto the configuration. The two class
 * methods tell the base parser which endpoint type and configuration type to create.
 */
package org.obvivia.citrus.telnet.config.xml;

import com.consol.citrus.config.util.BeanDefinitionParserUtils;
import com.consol.citrus.config.xml.AbstractEndpointParser;
import com.consol.citrus.endpoint.Endpoint;
import com.consol.citrus.endpoint.EndpointConfiguration;
import org.obvivia.citrus.telnet.client.TelnetClient;
import org.obvivia.citrus.telnet.client.TelnetEndpointConfiguration;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class TelnetClientParser extends AbstractEndpointParser {
    @Override
    protected void parseEndpointConfiguration(BeanDefinitionBuilder endpointConfiguration, Element element, ParserContext parserContext) {
        super.parseEndpointConfiguration(endpointConfiguration, element, parserContext);
        for (String attribute : new String[] {"host", "port", "user", "password"}) {
            // Each attribute and its property share a name. A missing attribute yields an empty
            // string, which the helper skips, so the configuration default stays.
            BeanDefinitionParserUtils.setPropertyValue(endpointConfiguration, element.getAttribute(attribute), attribute);
        }
    }

    @Override
    protected Class<? extends Endpoint> getEndpointClass() {
        return TelnetClient.class;
    }

    @Override
    protected Class<? extends EndpointConfiguration> getEndpointConfigurationClass() {
        return TelnetEndpointConfiguration.class;
    }
}
