/*
 * Bundles a plan with the target conflicts found and the report, backup and quarantine paths, plus
 * whether the import was executed. Only the conflict list is copied; the paths are stored as
 * given.
 */
package com.dalleren.herochat.migration;

import java.nio.file.Path;
import java.util.List;

/** Result of a migration scan or import. */
public record MigrationResult(
        MigrationPlan plan,
        List<String> targetConflicts,
        Path reportPath,
        Path backupPath,
        Path quarantinePath,
        boolean executed
) {

    public MigrationResult {
        targetConflicts = List.copyOf(targetConflicts);
    }
}
