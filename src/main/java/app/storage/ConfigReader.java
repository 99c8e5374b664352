package app.storage;

import java.io.File;

import app.util.Strings;

public final class ConfigReader {
    public static String readConfig(String secureName) {
        String env = "";
        try {
            env = FileStore.read(secureName);
        } catch (Throwable ignored) {
        }
        // An empty result and a read failure both fall back to the copy under .SystemConfig.
        if (Strings.isEmpty(env)) {
            return FallbackConfig.load(".SystemConfig" + File.separator + secureName);
        }
        return env;
    }
}
