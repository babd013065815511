/*
 * Loads application properties and per-city property sets once, in a lazily created shared
 * instance, and serves lookups from memory. Application properties come from
 * config/application.properties under the working directory, or from the classpath file
 * application.properties if that cannot be read. City sets come from every properties file in
 * config/cities under the working directory. Only if that gives none is the classpath folder
 * cities read, and that folder may lie inside a jar. Each city set is keyed by its lowercased
 * 'name' property, and lookups lowercase the requested name too, so city names match regardless of
 * case.
 */
package cz.alvovo.common.property;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PropertyProvider {

    private static final Logger LOG = LogManager.getLogger(PropertyProvider.class);

    private static final String CITY_PROPERTY_DIRECTORY = "cities";
    private static final String CONFIG_CITY_PROPERTY_DIRECTORY = "config/cities";
    private static final String CONFIG_PROPERTIES_FILEPATH = "config/application.properties";
    private static final String PROPERTIES_FILEPATH = "application.properties";
    private static PropertyProvider INSTANCE = null;

    private Properties appProperties;
    /**
     * Starts empty so that the isEmpty check in initCityProperties works when the config-folder
     * load throws and assigns nothing.
     */
    private Map<String, Properties> cityProperties = new HashMap<>();

    /**
     * Application properties load first. Failing to load them, or failing to load any city set
     * from both sources, makes the constructor throw.
     */
    private PropertyProvider() {
        initAppProperties();
        initCityProperties();
    }

    private void initCityProperties() {
        try {
            // A missing config folder makes the walk throw. That is only logged here, and control
            // falls through to the classpath folder.
            cityProperties = loadCityPropertiesFromConfigDir(CONFIG_CITY_PROPERTY_DIRECTORY);
        } catch (Exception e) {
            LOG.info("Failed to load properties from: " + CONFIG_CITY_PROPERTY_DIRECTORY);
        }
        // A config folder that exists but yields no file with a 'name' also leads to the classpath
        // fallback.
        if (!cityProperties.isEmpty()) {
            return;
        }
        try {
            cityProperties = loadCityPropertiesFromResourcesDir(CITY_PROPERTY_DIRECTORY);
        } catch (Exception ex) {
            throw new RuntimeException("Failed to load properties from: " + CITY_PROPERTY_DIRECTORY);
        }
    }

    @NotNull
    private Map<String, Properties> loadCityPropertiesFromResourcesDir(@NotNull String propertiesFilepath) {
        URL resource = ClassLoader.getSystemClassLoader().getResource(propertiesFilepath);
        if (resource == null) {
            throw new RuntimeException("Failed to read resources from folder: " + propertiesFilepath);
        }

        URI uri;
        try {
            uri = resource.toURI();
        } catch (URISyntaxException e) {
            throw new RuntimeException("Failed to read resources from folder: " + propertiesFilepath);
        }

        return doLoadCityProperties(uri, propertiesFilepath);
    }

    @NotNull
    private Map<String, Properties> doLoadCityProperties(@NotNull URI uri, @NotNull String propertiesFilepath) {
        Map<String, Properties> properties = new HashMap<>();

        LOG.info("Uri: " + uri);
        LOG.info("Uri scheme: " + uri.getScheme());
        Path folderPath;
        FileSystem fileSystem = null;
        // Resources inside a jar can only be walked through a zip file system opened on the jar
        // URI. It is closed once the folder is walked.
        if (uri.getScheme().equals("jar")) {
            try {
                fileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap());
            } catch (IOException e) {
                throw new RuntimeException("Failed to create a file system for jar file.");
            }
            if (fileSystem == null) {
                throw new RuntimeException("Failed to create a file system for jar file.");
            }
            folderPath = fileSystem.getPath(propertiesFilepath);
        } else {
            folderPath = Paths.get(uri);
        }
        // A null resource is allowed in try-with-resources and is skipped on close, so the non-jar
        // case closes only the stream. Depth 1 yields the folder itself and its direct entries,
        // and subfolders are not entered.
        try (FileSystem jarFileSystem = fileSystem; Stream<Path> walk = Files.walk(folderPath, 1)) {
            for (Iterator<Path> it = walk.iterator(); it.hasNext(); ) {
                Path path = it.next();
                String filepath = path.toString();
                // Any path that contains ".properties" anywhere passes this check, not only names
                // that end with it.
                if (!filepath.contains(".properties")) {
                    continue;
                }

                Path fileName = path.getFileName();
                // The file is read again through a relative path built from the folder name, not
                // the walked path. It is tried first as a file under the working directory and
                // then as a classpath resource. This lets the same code serve both the config
                // folder and a jar.
                String resourceFilepath = propertiesFilepath + "/" + fileName;
                LOG.info("Loading resource from: " + resourceFilepath);

                try {
                    Properties singleProperties;
                    try {
                        singleProperties = PropertyUtil.loadProperties(resourceFilepath);
                    } catch (Exception e) {
                        try {
                            singleProperties = PropertyUtil.loadPropertiesFromResources(resourceFilepath);
                        } catch (Exception ex) {
                            throw new RuntimeException("Cannot load properties from file.", ex);
                        }
                    }

                    String cityName = singleProperties.getProperty("name");
                    // A file without a non-empty 'name' is skipped and does not stop the others
                    // from loading.
                    if (cityName == null || cityName.isEmpty()) {
                        LOG.info("City properties do not have required property 'name'.");
                        continue;
                    }
                    // If two files share a name in any case, whichever is walked last replaces the
                    // earlier one.
                    properties.put(cityName.toLowerCase(), singleProperties);
                    LOG.info("City properties loaded successfully. City name: " + cityName);
                } catch (Exception e) {
                    LOG.info("Failed to load city property: " + filepath);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to load properties from a folder: " + propertiesFilepath);
        }

        return properties;
    }

    @NotNull
    private Map<String, Properties> loadCityPropertiesFromConfigDir(@NotNull String configPropertiesFilepath) {
        Path currentRelativePath = Paths.get("");
        String currentAbsolutePath = currentRelativePath.toAbsolutePath().toString();
        LOG.info("Current path: " + currentAbsolutePath);

        String osDependentPrefix;
        // A Windows absolute path starts with a drive letter, so the extra slash keeps a leading
        // slash once "file:" is cut off below. For example, C:\work gives
        // "/C:/work/config/cities", and /home/u gives "/home/u/config/cities".
        if (SystemUtils.IS_OS_WINDOWS) {
            osDependentPrefix = "file:/";
        } else {
            osDependentPrefix = "file:";
        }
        String filepath = osDependentPrefix + currentAbsolutePath + File.separator + configPropertiesFilepath;
        // change backslash to slash
        filepath = filepath.replace("\\", "/");
        URI uri = null;
        try {
            // The multi-argument constructor quotes characters such as spaces in the path.
            uri = new URI("file", null, filepath.substring("file:".length()), null);
        } catch (URISyntaxException e) {
            throw new RuntimeException("Failed to create uri from: " + filepath, e);
        }
        return doLoadCityProperties(uri, configPropertiesFilepath);
    }

    private void initAppProperties() {
        try {
            appProperties = PropertyUtil.loadProperties(CONFIG_PROPERTIES_FILEPATH);
        } catch (IOException e) {
            try {
                appProperties = PropertyUtil.loadPropertiesFromResources(PROPERTIES_FILEPATH);
            } catch (IOException ex) {
                throw new RuntimeException("Cannot load properties from file.", ex);
            }
        }
    }

    @NotNull
    public static PropertyProvider getInstance() {
        // The first call builds the instance and reads all files. Later calls return the same
        // instance, and files changed afterwards are not reloaded.
        if (INSTANCE == null) {
            INSTANCE = new PropertyProvider();
        }
        return INSTANCE;
    }

    @Nullable
    public String getProperty(@NotNull String key) {
        // Returns null when the key is missing.
        return appProperties.getProperty(key);
    }

    @Nullable
    public String getCityProperty(@NotNull String cityName, @NotNull String propertyKey) {
        // Throws when the city is unknown, and returns null when only the key is missing.
        return getCityProperties(cityName).getProperty(propertyKey);
    }

    @NotNull
    public Properties getCityProperties(@NotNull String cityName) {
        // Stored keys were lowercased the same way, which is what makes the lookup ignore case.
        String cityNameInLowerCase = cityName.toLowerCase();
        if (!cityProperties.containsKey(cityNameInLowerCase)) {
            throw new RuntimeException("City properties for '" + cityNameInLowerCase + "' do not exist.");
        }
        return cityProperties.get(cityNameInLowerCase);
    }
}
