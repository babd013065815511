package cz.alvovo.osrm.connector;

import cz.alvovo.common.property.PropertyProvider;

import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * Shared HTTP GET for the OSRM connectors. Subclasses build the URL from configured properties.
 */
public abstract class OsrmApiConnector {

    private static final Logger LOG = LogManager.getLogger(OsrmApiConnector.class);

    protected static final PropertyProvider propertyProvider = PropertyProvider.getInstance();


    /**
     * Returns null on any failure (bad URL, I/O, non-JSON body) after logging, so callers must
     * check. The HTTP status is not inspected.
     */
    @Nullable
    protected static JSONObject callApi(@NotNull String url) {
        HttpClient httpClient = HttpClients.createDefault();
        try {
            HttpGet request = new HttpGet(new URIBuilder(url).build());
            request.addHeader("Accept", "application/json");
            HttpResponse response = httpClient.execute(request);
            // The body is decoded with the platform default charset.
            return new JSONObject(IOUtils.toString(response.getEntity().getContent(), Charset.defaultCharset()));
        } catch (Exception e) {
            LOG.error("Some error occurred while accessing the OSRM API. " + e.getMessage());
            return null;
        }
    }
}
