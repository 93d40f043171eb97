/*
 * Brings the chat-settings schema up to its newest layout by running every step on each call. IF
 * NOT EXISTS, INSERT IGNORE and a repeatable column change let it run again on an up-to-date
 * schema without changing anything. Tables referenced by foreign keys are created before the
 * tables that point at them, and each version row is inserted after the statements it covers. DDL
 * commits implicitly, so if a statement fails the earlier steps stay applied and the next call
 * simply repeats them.
 */
package com.dalleren.herochat.persist;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

final class DatabaseMigrator {
    /**
     * Matches the last version row that migrate inserts.
     */
    static final int CURRENT_VERSION = 4;

    private DatabaseMigrator() {
    }

    /**
     * Throws on the first failing statement; MySqlChatterRepository's constructor treats that as a
     * fatal startup error.
     */
    static void migrate(DataSource dataSource) throws SQLException {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS herochat_schema_version (
                  version INT NOT NULL PRIMARY KEY,
                  installed_at TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6)
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci
                """);
            // One row per account with the account-wide preferences and the revision that
            // updateAccount compares against; updated_at refreshes on every update.
            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS herochat_accounts (
                  account_uuid CHAR(36) NOT NULL PRIMARY KEY,
                  active_channel VARCHAR(64) NULL,
                  muted BOOLEAN NOT NULL DEFAULT FALSE,
                  ignore_private_messages BOOLEAN NOT NULL DEFAULT FALSE,
                  revision BIGINT UNSIGNED NOT NULL DEFAULT 0,
                  created_at TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
                  updated_at TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6)
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci
                """);
            // Each profile belongs to one account, and deleting the account cascades to its
            // profiles; last_known_name starts at 16 characters and is widened by the version 4
            // step below.
            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS herochat_profiles (
                  profile_uuid CHAR(36) NOT NULL PRIMARY KEY,
                  account_uuid CHAR(36) NOT NULL,
                  last_known_name VARCHAR(16) NOT NULL,
                  revision BIGINT UNSIGNED NOT NULL DEFAULT 0,
                  created_at TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
                  updated_at TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6),
                  CONSTRAINT fk_herochat_profile_account FOREIGN KEY (account_uuid)
                    REFERENCES herochat_accounts(account_uuid) ON DELETE CASCADE,
                  INDEX idx_herochat_profiles_account (account_uuid),
                  INDEX idx_herochat_profiles_name (last_known_name)
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci
                """);
            // The composite key allows each channel at most once per profile, matching the set in
            // joinedProfileChannels; deleting a profile removes its channel rows.
            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS herochat_profile_channels (
                  profile_uuid CHAR(36) NOT NULL,
                  channel_id VARCHAR(64) NOT NULL,
                  PRIMARY KEY (profile_uuid, channel_id),
                  CONSTRAINT fk_herochat_channel_profile FOREIGN KEY (profile_uuid)
                    REFERENCES herochat_profiles(profile_uuid) ON DELETE CASCADE,
                  INDEX idx_herochat_channels_channel (channel_id)
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci
                """);
            // Only the owner side has a foreign key, so an ignored account does not need its own
            // row.
            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS herochat_account_ignores (
                  owner_account_uuid CHAR(36) NOT NULL,
                  ignored_account_uuid CHAR(36) NOT NULL,
                  PRIMARY KEY (owner_account_uuid, ignored_account_uuid),
                  CONSTRAINT fk_herochat_ignore_owner FOREIGN KEY (owner_account_uuid)
                    REFERENCES herochat_accounts(account_uuid) ON DELETE CASCADE,
                  INDEX idx_herochat_ignores_target (ignored_account_uuid)
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci
                """);
            // Version 1 covers the tables created above; INSERT IGNORE skips the row if an earlier
            // run already recorded it.
            statement.executeUpdate("INSERT IGNORE INTO herochat_schema_version(version) VALUES (1)");
            // One row per 64-character source fingerprint, so the same source cannot be recorded
            // twice; it has no foreign keys, so rows outlive deleted accounts.
            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS herochat_migration_ledger (
                  source_fingerprint CHAR(64) NOT NULL PRIMARY KEY,
                  source_path VARCHAR(512) NOT NULL,
                  profile_uuid CHAR(36) NOT NULL,
                  account_uuid CHAR(36) NOT NULL,
                  source_modified_at TIMESTAMP(6) NOT NULL,
                  backup_path VARCHAR(512) NOT NULL,
                  imported_at TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
                  INDEX idx_herochat_migration_profile (profile_uuid),
                  INDEX idx_herochat_migration_account (account_uuid)
                ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci
                """);
            statement.executeUpdate("INSERT IGNORE INTO herochat_schema_version(version) VALUES (2)");
            // DEFAULT TRUE gives existing accounts the same mention-sound value that
            // ChatterData.empty and the repository's read assume when nothing is stored.
            statement.executeUpdate("""
                ALTER TABLE herochat_accounts
                ADD COLUMN IF NOT EXISTS mention_sounds_enabled BOOLEAN NOT NULL DEFAULT TRUE
                AFTER ignore_private_messages
                """);
            statement.executeUpdate("INSERT IGNORE INTO herochat_schema_version(version) VALUES (3)");
            // Widens names to 32 characters; repeating it with the same definition leaves the
            // column as it is.
            statement.executeUpdate("""
                ALTER TABLE herochat_profiles
                MODIFY COLUMN last_known_name VARCHAR(32) NOT NULL
                """);
            statement.executeUpdate("INSERT IGNORE INTO herochat_schema_version(version) VALUES (4)");
        }
    }
}
