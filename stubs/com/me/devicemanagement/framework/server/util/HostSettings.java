// Stand-in for the app server's settings: plain properties files under the server home, read fresh on every call.
package com.me.devicemanagement.framework.server.util;

import com.me.devicemanagement.framework.utility.file.FolderX;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The host's settings (product code, summary-server flag, user roles, agent counts, http port) live
 * in conf/host_settings.properties under the server home.
 */
public class HostSettings {

    public static String get(String key) {
        return load("conf", "host_settings.properties").getProperty(key);
    }

    /**
     * Reads the properties file at the given path under the server home, as UTF-8.
     */
    public static Properties load(String... path) {
        File file = FolderX.SERVER_HOME();
        for (String name : path) {
            file = new File(file, name);
        }
        final Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
