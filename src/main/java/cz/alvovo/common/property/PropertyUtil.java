/*
 * Reads a properties file either from a path relative to the working directory or from the
 * classpath through the system class loader. Each call returns a new Properties object, and read
 * errors are passed to the caller so it can try the other source.
 */
package cz.alvovo.common.property;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class PropertyUtil {

    private static final Logger LOG = LogManager.getLogger(PropertyUtil.class);

    @NotNull
    public static Properties loadProperties(@NotNull String propertiesFilepath) throws IOException {
        Path currentRelativePath = Paths.get("");
        String currentAbsolutePath = currentRelativePath.toAbsolutePath().toString();
        LOG.info("Current path: " + currentAbsolutePath);
        // The path is always joined to the working directory, so an absolute argument does not
        // work as one.
        String filepath = currentAbsolutePath + File.separator + propertiesFilepath;

        LOG.info("Loading properties from path: " + filepath);
        Properties appProps = new Properties();
        // A missing file throws FileNotFoundException, an IOException, which callers catch to fall
        // back to the classpath copy.
        try (InputStream inputStream = new FileInputStream(filepath)) {
            appProps.load(inputStream);
        }
        return appProps;
    }

    @NotNull
    public static Properties loadPropertiesFromResources(@NotNull String propertiesFilepath) throws IOException {
        LOG.info("Loading properties from path: " + propertiesFilepath);
        Properties appProps = new Properties();
        // A missing resource yields a null stream, and Properties.load then throws
        // NullPointerException, not IOException.
        try (InputStream resourceAsStream = ClassLoader.getSystemClassLoader().getResourceAsStream(propertiesFilepath)) {
            appProps.load(resourceAsStream);
        }
        return appProps;
    }
}
