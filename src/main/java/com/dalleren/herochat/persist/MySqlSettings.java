/*
 * Holds validated MySQL connection and pool settings and builds a JDBC URL from them. The compact
 * constructor rejects blank text, unknown SSL modes, out-of-range ports, bad pool sizes and
 * non-positive timeouts, so every instance that exists has already passed these checks and
 * `jdbcUrl` can use the fields as they are.
 */
package com.dalleren.herochat.persist;

import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public record MySqlSettings(
    String host,
    int port,
    String database,
    String username,
    String password,
    String sslMode,
    int maximumPoolSize,
    int minimumIdle,
    Duration connectionTimeout) {
  public MySqlSettings {
    requireText(host, "host");
    requireText(database, "database");
    requireText(username, "username");
    // The password may be empty but not null, unlike the other text fields, which must also be
    // non-blank.
    Objects.requireNonNull(password, "password");
    requireText(sslMode, "sslMode");
    // The mode is upper-cased before the check and stored that way, so "required" is accepted and
    // kept as REQUIRED.
    sslMode = sslMode.toUpperCase(Locale.ROOT);
    if (!Set.of("DISABLED", "PREFERRED", "REQUIRED", "VERIFY_CA", "VERIFY_IDENTITY")
        .contains(sslMode)) {
      throw new IllegalArgumentException("Unsupported MySQL SSL mode");
    }
    Objects.requireNonNull(connectionTimeout, "connectionTimeout");
    if (port < 1 || port > 65_535) {
      throw new IllegalArgumentException("Invalid MySQL port");
    }
    if (maximumPoolSize < 1) {
      throw new IllegalArgumentException("maximumPoolSize must be positive");
    }
    // The idle count must lie between 0 and the pool size inclusive: with a pool size of 10, an
    // idle count of 10 passes and 11 is rejected.
    if (minimumIdle < 0 || minimumIdle > maximumPoolSize) {
      throw new IllegalArgumentException("Invalid minimumIdle");
    }
    if (connectionTimeout.isNegative() || connectionTimeout.isZero()) {
      throw new IllegalArgumentException("connectionTimeout must be positive");
    }
  }

  /**
   * The timeout is written in milliseconds to both URL parameters, so a five-second timeout gives
   * connectTimeout=5000 and socketTimeout=5000.
   */
  public String jdbcUrl() {
    return "jdbc:mysql://"
        + host
        + ":"
        + port
        + "/"
        + database
        + "?sslMode="
        + sslMode
        // Public-key retrieval is only allowed when SSL is disabled.
        + "&allowPublicKeyRetrieval="
        + sslMode.equals("DISABLED")
        + "&serverTimezone=UTC&characterEncoding=UTF-8"
        + "&connectTimeout="
        + connectionTimeout.toMillis()
        + "&socketTimeout="
        + connectionTimeout.toMillis();
  }

  private static void requireText(String value, String name) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException(name + " cannot be blank");
    }
  }
}
