package de.eq3.cbcs.util.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a setting that may also be kept in a separate properties file, such as the keys in the
 * file that Network.Key.File names.
 */
public final class ServicePropertyHelper {

    private ServicePropertyHelper() {
        // Hidden constructor for utility class
    }

    /**
     * The setting key; when it is unset, key as read from the file that the setting fileKey names
     * (if that file exists); else the default value.
     */
    public static String get(final String key, final String fileKey, final String defaultValue) throws IOException {
        // The main settings win over the file. The file is read anew on every call, not cached.
        final String value = ServiceProperties.get(key);
        if (value != null) {
            return value;
        }
        final String fileName = ServiceProperties.get(fileKey);
        // A missing file, or a path to a directory, gives the default without error. An unreadable
        // file throws IOException.
        if (fileName != null && new File(fileName).isFile()) {
            final Properties fileProperties = new Properties();
            try (InputStream inputStream = new FileInputStream(fileName)) {
                fileProperties.load(inputStream);
            }
            return fileProperties.getProperty(key, defaultValue);
        }
        return defaultValue;
    }
}
