/*
 * Builds a telnet client endpoint from a resource path of the form user:password@host, with an
 * optional :port. The path is split on ':' and '@', the values go into the client's own
 * configuration, and then the shared parameter enrichment runs.
 */
package org.obvivia.citrus.telnet.client;

import com.consol.citrus.context.TestContext;
import com.consol.citrus.endpoint.AbstractEndpointComponent;
import com.consol.citrus.endpoint.Endpoint;

import java.util.Map;
import java.util.StringTokenizer;

public class TelnetEndpointComponent extends AbstractEndpointComponent {

    @Override
    protected Endpoint createEndpoint(String resourcePath, Map<String, String> parameters, TestContext context) {
        TelnetClient client = new TelnetClient();
        TelnetEndpointConfiguration endpointConfiguration = client.getEndpointConfiguration();
        // Example: "user:pw@localhost:2323" gives the tokens user, pw, localhost and 2323. Since
        // both characters are delimiters, none of the parts can contain ':' or '@'. A path with
        // fewer than three tokens makes nextToken throw NoSuchElementException.
        StringTokenizer tok = new StringTokenizer(resourcePath, ":@");
        endpointConfiguration.setUser(tok.nextToken());
        endpointConfiguration.setPassword(tok.nextToken());
        endpointConfiguration.setHost(tok.nextToken());
        if (tok.hasMoreTokens()) {
            endpointConfiguration.setPort(Integer.parseInt(tok.nextToken()));
        }
        enrichEndpointConfiguration(client.getEndpointConfiguration(), parameters, context);
        return client;
    }
}
