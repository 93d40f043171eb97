/*
 * Runs the YAML-to-MySQL migration through YamlMigrationService in three forms: dry-run builds a
 * plan, optionally with a mapping file, execute applies a plan by id, and status prints the
 * service's status text. The service calls return completion stages, and their callbacks hand each
 * reply to a scheduler task on the plugin before messaging the sender. Bad arguments and rejected
 * mapping paths fail synchronously and end as one rejection message. Asynchronous failures are
 * reduced to their innermost message by rootMessage.
 */
package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Herochat;
import com.dalleren.herochat.command.BasicCommand;
import com.dalleren.herochat.migration.MigrationPlan;
import com.dalleren.herochat.migration.MigrationResult;
import com.dalleren.herochat.migration.YamlMigrationService;
import com.dalleren.herochat.util.Messaging;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public final class MigrateCommand extends BasicCommand {

    public MigrateCommand() {
        super("Migrate");
        setDescription("Dry-run, execute, or inspect the explicit YAML-to-MySQL migration.");
        setUsage("/ch migrate <dry-run [mapping.properties]|execute <plan-id> [mapping.properties]|status>");
        // The range covers the longest form, execute with plan id and mapping; each subcommand
        // checks its own count again below.
        setArgumentRange(1, 3);
        setIdentifiers("ch migrate", "herochat migrate");
        setPermission("herochat.migrate");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] args) {
        YamlMigrationService service = Herochat.getMigrationService();
        if (service == null) {
            Messaging.send(sender, "YAML migration is available only while storage.type is mysql and storage is healthy.");
            return true;
        }
        // Catches exceptions thrown while validating arguments or starting a service call, such as
        // the IllegalArgumentException from resolveMapping; failures of the returned stages reach
        // the callbacks instead.
        try {
            // Subcommand names match in any case; an unknown name prints usage.
            switch (args[0].toLowerCase()) {
                case "dry-run" -> {
                    if (args.length > 2) return usage(sender);
                    // The mapping is resolved before the start message, so a bad path is rejected
                    // without announcing a run.
                    Path mapping = args.length == 2 ? resolveMapping(args[1]) : null;
                    Messaging.send(sender, "Herochat migration dry-run started.");
                    respond(sender, service.dryRun(mapping), false);
                }
                case "execute" -> {
                    // Execute needs the plan id shown by a dry-run; execute alone prints usage.
                    if (args.length < 2 || args.length > 3) return usage(sender);
                    Path mapping = args.length == 3 ? resolveMapping(args[2]) : null;
                    Messaging.send(sender, "Herochat migration execution started for plan " + args[1] + ".");
                    respond(sender, service.execute(args[1], mapping), true);
                }
                case "status" -> {
                    if (args.length != 1) return usage(sender);
                    service.status().whenComplete((status, failure) -> Bukkit.getScheduler().runTask(
                            Herochat.getPlugin(),
                            () -> Messaging.send(
                                    sender,
                                    failure == null ? status : "Migration status failed: " + rootMessage(failure)
                            )
                    ));
                }
                default -> {
                    return usage(sender);
                }
            }
        } catch (Exception error) {
            Messaging.send(sender, "Migration command rejected: " + error.getMessage());
        }
        return true;
    }

    /**
     * Reports a dry-run or execute result once the stage completes: a failure becomes one line,
     * while success prints the plan counts and report path, then the review hint for a dry-run or
     * the backup path for an execution, and the quarantine path only when it is non-null.
     */
    private static void respond(CommandSender sender, CompletionStage<MigrationResult> operation, boolean execute) {
        operation.whenComplete((result, failure) -> Bukkit.getScheduler().runTask(Herochat.getPlugin(), () -> {
            if (failure != null) {
                Messaging.send(sender, "Migration " + (execute ? "execution" : "dry-run") + " failed: " + rootMessage(failure));
                return;
            }
            MigrationPlan plan = result.plan();
            Messaging.send(sender, "Migration plan " + plan.planId() + ": "
                    + plan.profiles().size() + " profiles, "
                    + plan.accounts().size() + " accounts, "
                    + plan.unresolved().size() + " unresolved, "
                    + plan.legacyConflicts().size() + " legacy conflicts, "
                    + result.targetConflicts().size() + " existing-MySQL conflicts.");
            Messaging.send(sender, "Report: " + result.reportPath());
            if (!execute) {
                Messaging.send(sender, "Execute only after review: /ch migrate execute " + plan.planId());
            } else {
                Messaging.send(sender, "Backup: " + result.backupPath());
            }
            if (result.quarantinePath() != null) {
                Messaging.send(sender, "Quarantine: " + result.quarantinePath());
            }
        }));
    }

    private static Path resolveMapping(String value) {
        // The root is made absolute and normalized so it compares with the normalized target; e.g.
        // ../other.properties normalizes to the data folder's parent and fails startsWith, and an
        // absolute path outside the folder fails the same way.
        Path root = Herochat.getPlugin().getDataFolder().toPath().toAbsolutePath().normalize();
        Path path = root.resolve(value).normalize();
        if (!path.startsWith(root)) {
            throw new IllegalArgumentException("Mapping file must be inside Herochat's data folder");
        }
        // Directories and missing files are both rejected.
        if (!Files.isRegularFile(path)) {
            throw new IllegalArgumentException("Mapping file does not exist: " + value);
        }
        return path;
    }

    private boolean usage(CommandSender sender) {
        Messaging.send(sender, getUsage());
        return true;
    }

    /**
     * Unwraps only CompletionException and ExecutionException layers, stopping at the first other
     * type; e.g. a CompletionException wrapping an IOException with message x yields x, and a
     * cause without a message yields its simple class name.
     */
    private static String rootMessage(Throwable failure) {
        Throwable current = failure;
        while (current.getCause() != null
                && (current instanceof CompletionException
                || current instanceof ExecutionException)) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }
}
