/*
 * Loads a named config from FileStore, ignoring any read failure; if the result is empty, loads it
 * from FallbackConfig under the .SystemConfig directory.
 */
package app.storage;

import java.io.File;

import app.util.Strings;

public final class ConfigReader {
    public static String readConfig(String fileName) {
        String config = "";
        try {
            config = FileStore.read(fileName);
        } catch (Throwable ignored) {
        }
        if (Strings.isEmpty(config)) {
            return FallbackConfig.load(".SystemConfig" + File.separator + fileName);
        }
        return config;
    }
}
