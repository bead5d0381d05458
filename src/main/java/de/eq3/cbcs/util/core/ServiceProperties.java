package de.eq3.cbcs.util.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The settings of the service, loaded once from the properties file named on the command line. A
 * pattern such as "Adapter.{0}.Type" is completed with an index by {@link MessageFormat}.
 */
public final class ServiceProperties {

    /**
     * Volatile so that a load on one thread is seen by readers on others. Until load runs, every
     * get finds nothing and returns null or the default.
     */
    private static volatile Properties properties = new Properties();

    private ServiceProperties() {
        // Hidden constructor for utility class
    }

    /**
     * Replaces all settings by those of the given properties file.
     */
    public static void load(final String file) throws IOException {
        // Reads into a fresh object and swaps it in whole, so readers never see a half-read file.
        // On an IOException the old settings stay.
        final Properties loaded = new Properties();
        try (InputStream inputStream = new FileInputStream(file)) {
            loaded.load(inputStream);
        }
        properties = loaded;
    }

    public static String get(final String key) {
        return properties.getProperty(key);
    }

    public static String get(final String key, final String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public static String get(final String pattern, final int index) {
        // The index is passed as a string, so 1000 gives "Adapter.1000.Type" and not the grouped
        // "Adapter.1,000.Type".
        return get(MessageFormat.format(pattern, String.valueOf(index)));
    }

    public static String get(final String pattern, final int index, final String defaultValue) {
        return get(MessageFormat.format(pattern, String.valueOf(index)), defaultValue);
    }

    public static boolean has(final String pattern, final int index) {
        return get(pattern, index) != null;
    }

    public static boolean getBool(final String key, final boolean defaultValue) {
        final String value = get(key);
        // Any text other than true, in any case, reads as false.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static int getInt(final String key, final int defaultValue) {
        final String value = get(key);
        // A value that is not a number throws NumberFormatException rather than falling back to
        // the default.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
