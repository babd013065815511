/*
 * Base class for the OSRM connectors. It holds the shared property provider from which subclasses
 * read service URLs, and it performs the HTTP GET that turns a URL into parsed JSON. callApi opens
 * a new default client on each call and returns null after logging any failure, so callers must
 * check for null.
 */
package cz.alvovo.osrm.connector;

import cz.alvovo.common.property.PropertyProvider;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public abstract class OsrmApiConnector {

    private static final Logger LOG = LogManager.getLogger(OsrmApiConnector.class);

    /**
     * Shared by all subclasses, which build their keys per service and profile.
     */
    protected static final PropertyProvider propertyProvider = PropertyProvider.getInstance();


    @Nullable
    protected static JSONObject callApi(@NotNull String url) {
        // Closing the client also releases its connections.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpGet request = new HttpGet(new URIBuilder(url).build());
            request.addHeader("Accept", "application/json");
            // Any HTTP status is accepted and only the body is parsed, which is why callers check
            // the OSRM code field themselves.
            HttpResponse response = httpClient.execute(request);
            // OSRM answers in UTF-8 JSON.
            return new JSONObject(IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOG.error("Some error occurred while accessing the OSRM API. " + e.getMessage());
            return null;
        }
    }
}
