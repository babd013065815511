package cz.alvovo;

import com.sun.net.httpserver.HttpServer;

import cz.alvovo.common.property.PropertyProvider;

import java.io.IOException;
import java.net.URI;

import osrm.OsrmStandIn;

/**
 * Starts the OSRM stand-in from stubs/ on the port of the configured table service URL.
 */
public class TestOsrm {

    public static HttpServer start() throws IOException {
        String url = PropertyProvider.getInstance().getProperty("osrm.table.walking.api.url");
        return OsrmStandIn.start(URI.create(url).getPort());
    }
}
