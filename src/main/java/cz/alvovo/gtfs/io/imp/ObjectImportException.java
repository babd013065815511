package cz.alvovo.gtfs.io.imp;

/**
 * Thrown when a file cannot be imported into objects: it is missing, unreadable or holds a value
 * that cannot be converted.
 */
public class ObjectImportException extends Exception {

    public ObjectImportException(String message) {
        super(message);
    }

    public ObjectImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
