/*
 * Loads a properties file of profile-UUID to account-UUID pairs into an immutable map. Malformed
 * UUIDs and contradictory entries are reported as IOExceptions, and a null path gives an empty map
 * without touching the filesystem.
 */
package com.dalleren.herochat.migration;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/** Reads the mapping from profile UUID to account UUID. */
public final class IdentityMappingFile {
    private IdentityMappingFile() {
    }

    /**
     * Loads the mapping file. {@code null} returns an empty map.
     */
    public static Map<UUID, UUID> load(Path path) throws IOException {
        if (path == null) {
            return Map.of();
        }

        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(path)) {
            properties.load(reader);
        }
        Map<UUID, UUID> result = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            try {
                UUID profile = UUID.fromString(key.trim());
                UUID account = UUID.fromString(properties.getProperty(key).trim());
                UUID previous = result.put(profile, account);
                // Properties keys are unique as text, but keys differing only in surrounding
                // spaces or letter case parse to the same UUID. A repeat with the same account is
                // tolerated, while a repeat with a different account fails the whole load.
                if (previous != null && !previous.equals(account)) {
                    throw new IOException("Conflicting mapping for profile " + profile);
                }
            } catch (IllegalArgumentException exception) {
                // Wrapping the parse error means callers only handle IOException for any bad line,
                // and the message names the offending key.
                throw new IOException("Mapping entries must be profile-uuid=account-uuid: " + key, exception);
            }
        }
        // The copy is immutable, so callers cannot add mappings after loading.
        return Map.copyOf(result);
    }
}
