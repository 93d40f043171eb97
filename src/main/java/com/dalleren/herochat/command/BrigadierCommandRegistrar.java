/*
 * Registers the plugin's Brigadier commands when Paper fires its COMMANDS lifecycle event. It
 * registers a "herochat" root with its aliases, a separate "reply" root, and one literal per
 * channel shortcut. Every execution path turns the typed text into a label plus whitespace-split
 * arguments and forwards them to CommandHandler.dispatch, so command logic stays in the handler.
 * Tab completion splits the text after the literal into finished arguments and the partial last
 * one, moves the builder to that partial word, and offers channels, players or fixed values that
 * pass the sender's permission checks. The handler's per-command permissions also decide which
 * subcommand literals a sender can see and use.
 */
package com.dalleren.herochat.command;

import com.dalleren.herochat.Channel;
import com.dalleren.herochat.Chatter;
import com.dalleren.herochat.Herochat;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Holds no per-player state; the channel and chatter managers are read anew on each suggestion, so
 * completions follow channel changes without re-registering.
 */
public final class BrigadierCommandRegistrar {
    /**
     * Registered as aliases of "herochat", so invokedRoot returns the alias actually typed; that
     * alias becomes the handler label and selects the completion branch in suggestRootArguments.
     */
    static final List<String> ROOT_ALIASES = List.of("ch", "leave", "join", "ignore", "msg", "tell", "pm", "w", "afk", "ignorepm", "me");
    static final List<String> REPLY_ALIASES = List.of("r");
    /**
     * Each entry becomes a literal child of the root and is dispatched under the typed root, as
     * "ch <subcommand> ...", so "/join afk" still joins. A name added here also needs a matching
     * "ch <name>" command in the handler, or mayUseSubcommand cannot gate it and always allows it.
     */
    static final List<String> SUBCOMMANDS = List.of("focus", "join", "leave", "qm", "ignore", "ignorepm", "msg", "reply", "list", "who", "afk",
            "emote", "create", "remove", "set", "info", "mute", "migrate", "kick", "ban", "mod", "save", "reload", "mentions", "help");

    /**
     * Used only to reach the lifecycle manager; every command execution goes through handler.
     */
    private final Herochat plugin;
    private final CommandHandler handler;

    public BrigadierCommandRegistrar(Herochat plugin, CommandHandler handler) {
        this.plugin = plugin;
        this.handler = handler;
    }

    public void registerLifecycle() {
        // The event handler calls register each time Paper fires COMMANDS, so every node is built
        // inside that callback rather than at construction.
        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> register(event.registrar()));
    }

    void register(Commands commands) {
        // A bare root, such as "/join", reaches the handler with the typed label and no arguments.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("herochat")
                .executes(context -> dispatch(context, invokedRoot(context), ""));
        // Catches any text whose first word is not a subcommand literal, such as "/ch general hi",
        // and passes it through unchanged.
        root.then(Commands.argument("arguments", StringArgumentType.greedyString())
                .suggests(this::suggestRootArguments)
                .executes(context -> dispatch(context, invokedRoot(context), StringArgumentType.getString(context, "arguments"))));
        for (String subcommand : SUBCOMMANDS) {
            // The requires check hides the literal from completion and blocks its use for senders
            // that mayUseSubcommand rejects.
            LiteralArgumentBuilder<CommandSourceStack> literal = Commands.literal(subcommand)
                    .requires(source -> mayUseSubcommand(source.getSender(), subcommand))
                    .executes(context -> dispatch(context, invokedRoot(context), subcommand));
            literal.then(Commands.argument("arguments", StringArgumentType.greedyString())
                    .suggests((context, builder) -> suggestSubcommandArguments(subcommand, context, builder))
                    .executes(context -> dispatch(context, invokedRoot(context), subcommand + " " + StringArgumentType.getString(context, "arguments"))));
            root.then(literal);
        }
        commands.register(root.build(), "Herochat command", ROOT_ALIASES);

        // With no arguments the label is the typed root ("r" or "reply"), but with arguments it is
        // always "reply"; so "/r hi" dispatches label "reply" with ["hi"].
        LiteralArgumentBuilder<CommandSourceStack> reply = Commands.literal("reply")
                .executes(context -> dispatch(context, invokedRoot(context), ""));
        reply.then(Commands.argument("arguments", StringArgumentType.greedyString())
                .executes(context -> dispatch(context, "reply", StringArgumentType.getString(context, "arguments"))));
        commands.register(reply.build(), "Reply to the last private message", REPLY_ALIASES);
        // Runs after both roots are registered, so the ownership checks in the shortcut loop
        // already see their literals.
        registerChannelShortcuts(commands);
    }

    private void registerChannelShortcuts(Commands commands) {
        // eligible counts channels that allow shortcuts, and registered counts those that actually
        // got a command; the two are compared in the summary log.
        int eligible = 0;
        int registered = 0;

        for (Channel channel : Herochat.getChannelManager().getChannels()) {
            if (!channel.isShortcutAllowed()) continue;
            eligible++;
            if (channel.getNick() == null) {
                Herochat.warning("Channel " + channel.getName() + " allows shortcuts but has no nickname; no shortcut was registered.");
                continue;
            }
            // Locale.ROOT keeps the lowercasing the same on every server locale; a nick "G" gives
            // the shortcut "/g".
            String shortcut = channel.getNick().toLowerCase(Locale.ROOT);
            if (!isValidLiteral(shortcut)) {
                Herochat.warning("Channel shortcut /" + shortcut + " was not registered: invalid command literal.");
                continue;
            }
            // Checked before building, so a shortcut never replaces a command already in the
            // dispatcher.
            if (commands.getDispatcher().getRoot().getChild(shortcut) != null) {
                Herochat.warning("Channel shortcut /" + shortcut + " was not registered because another command already owns it.");
                continue;
            }

            LiteralArgumentBuilder<CommandSourceStack> command = Commands.literal(shortcut)
                    .requires(source -> {
                        CommandSender sender = source.getSender();
                        return sender instanceof Player player && Herochat.hasChannelPermission(player, channel, Chatter.Permission.SPEAK);
                    })
                    .then(Commands.argument("message", StringArgumentType.greedyString())
                            .executes(context -> {
                                // "/g hello there" reaches the handler as label "ch" with
                                // arguments ["qm", "g", "hello", "there"]; a bare "/g" has no
                                // executes and does not run.
                                handler.dispatch(context.getSource().getSender(), "ch",
                                        splitArguments("qm " + shortcut + " " + StringArgumentType.getString(context, "message")));
                                return 1;
                            }));
            // Paper returns the labels it actually registered, so a shortcut missing from the set
            // lost a name clash raised during registration.
            Set<String> labels = commands.register(command.build(),
                    "Send a quick message to " + channel.getName());
            if (labels.contains(shortcut)) {
                registered++;
            } else {
                Herochat.warning("Channel shortcut /" + shortcut + " was not registered because another command already owns it.");
            }
        }

        Herochat.info("Registered " + registered + " of " + eligible + " eligible channel shortcuts.");
    }

    // -------------------------------------------------------------------------
    // Suggestions
    // -------------------------------------------------------------------------

    private CompletableFuture<Suggestions> suggestRootArguments(
            CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        CommandSender sender = context.getSource().getSender();
        String alias = invokedRoot(context);
        // builder covers only the greedy argument, so for "/join gen" remaining is "gen".
        String remaining = builder.getRemaining();
        ParsedArgs parsed = new ParsedArgs(remaining);
        // Offsetting to the partial word means a chosen suggestion replaces only that word and
        // keeps the earlier arguments.
        SuggestionsBuilder offsetBuilder =
                builder.createOffset(builder.getStart() + parsed.lastArgStart);
        // Candidates are lowercased before startsWith, so matching ignores case while suggestions
        // keep their stored case.
        String lastArgLower = parsed.lastArg.toLowerCase(Locale.ROOT);

        // Each branch completes only the first argument; later positions get no suggestions.
        if (alias.equals("join")) {
            if (parsed.previousArgs.length == 0) {
                suggestChannels(offsetBuilder, lastArgLower, sender, Chatter.Permission.JOIN);
            }
        } else if (alias.equals("leave")) {
            if (parsed.previousArgs.length == 0) {
                suggestPlayerChannels(offsetBuilder, lastArgLower, sender);
            }
        } else if (alias.equals("focus")) {
            if (parsed.previousArgs.length == 0) {
                suggestChannels(offsetBuilder, lastArgLower, sender, Chatter.Permission.FOCUS);
            }
        } else if (alias.equals("ignore")) {
            if (parsed.previousArgs.length == 0) {
                suggestPlayers(offsetBuilder, lastArgLower, sender);
            }
        } else if (Set.of("msg", "tell", "pm", "w").contains(alias)) {
            if (parsed.previousArgs.length == 0) {
                suggestPlayers(offsetBuilder, lastArgLower, sender);
            }
        } else if (alias.equals("qm")) {
            if (parsed.previousArgs.length == 0) {
                suggestChannels(offsetBuilder, lastArgLower, sender, Chatter.Permission.SPEAK);
            }
        } else if (alias.equals("ch") || alias.equals("herochat")) {
            // Both the real root and its "ch" alias offer permitted subcommand names and
            // FOCUS-permitted channels for the first word.
            if (parsed.previousArgs.length == 0) {
                for (String subcommand : SUBCOMMANDS) {
                    if (subcommand.startsWith(lastArgLower) && mayUseSubcommand(sender, subcommand)) offsetBuilder.suggest(subcommand);
                }
                suggestChannels(offsetBuilder, lastArgLower, sender, Chatter.Permission.FOCUS);
            }
        }

        return offsetBuilder.buildFuture();
    }

    private CompletableFuture<Suggestions> suggestSubcommandArguments(
            String subcommand, CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        CommandSender sender = context.getSource().getSender();
        // Holds only the text after the subcommand literal; for "/ch mute general Ste" it is
        // "general Ste", giving lastArgStart 8, lastArg "Ste" and previousArgs ["general"].
        String remaining = builder.getRemaining();
        ParsedArgs parsed = new ParsedArgs(remaining);
        SuggestionsBuilder offsetBuilder =
                builder.createOffset(builder.getStart() + parsed.lastArgStart);
        String lastArgLower = parsed.lastArg.toLowerCase(Locale.ROOT);

        switch (subcommand) {
            case "focus" -> {
                if (parsed.previousArgs.length == 0) {
                    suggestChannels(offsetBuilder, lastArgLower, sender, Chatter.Permission.FOCUS);
                }
            }
            case "join" -> {
                if (parsed.previousArgs.length == 0) {
                    suggestChannels(offsetBuilder, lastArgLower, sender, Chatter.Permission.JOIN);
                }
            }
            case "leave" -> {
                if (parsed.previousArgs.length == 0) {
                    suggestPlayerChannels(offsetBuilder, lastArgLower, sender);
                }
            }
            // Offered at every argument position, not only the first.
            case "mentions" -> {
                for (String value : List.of("on", "off", "status")) {
                    if (value.startsWith(lastArgLower)) offsetBuilder.suggest(value);
                }
            }
            case "qm" -> {
                if (parsed.previousArgs.length == 0) {
                    suggestChannels(offsetBuilder, lastArgLower, sender, Chatter.Permission.SPEAK);
                }
            }
            case "who" -> {
                if (parsed.previousArgs.length == 0) {
                    // A null permission lists every channel without a permission filter.
                    suggestChannels(offsetBuilder, lastArgLower, sender, null);
                }
            }
            case "info" -> {
                if (parsed.previousArgs.length == 0) {
                    suggestChannels(offsetBuilder, lastArgLower, sender, Chatter.Permission.INFO);
                }
            }
            case "remove" -> {
                if (parsed.previousArgs.length == 0) {
                    suggestChannels(offsetBuilder, lastArgLower, sender, Chatter.Permission.REMOVE);
                }
            }
            // The first word may be a channel or a player, so both are offered; players are
            // offered second only when the first word names a known channel.
            case "mute" -> {
                if (parsed.previousArgs.length == 0) {
                    suggestChannels(offsetBuilder, lastArgLower, sender, Chatter.Permission.MUTE);
                    suggestPlayers(offsetBuilder, lastArgLower, sender);
                } else if (parsed.previousArgs.length == 1) {
                    if (Herochat.getChannelManager().hasChannel(parsed.previousArgs[0])) {
                        suggestPlayers(offsetBuilder, lastArgLower, sender);
                    }
                }
            }
            case "kick" -> {
                if (parsed.previousArgs.length == 0) {
                    suggestChannels(offsetBuilder, lastArgLower, sender, Chatter.Permission.KICK);
                    suggestPlayers(offsetBuilder, lastArgLower, sender);
                } else if (parsed.previousArgs.length == 1) {
                    if (Herochat.getChannelManager().hasChannel(parsed.previousArgs[0])) {
                        suggestPlayers(offsetBuilder, lastArgLower, sender);
                    }
                }
            }
            case "ban" -> {
                if (parsed.previousArgs.length == 0) {
                    suggestChannels(offsetBuilder, lastArgLower, sender, Chatter.Permission.BAN);
                    suggestPlayers(offsetBuilder, lastArgLower, sender);
                } else if (parsed.previousArgs.length == 1) {
                    if (Herochat.getChannelManager().hasChannel(parsed.previousArgs[0])) {
                        suggestPlayers(offsetBuilder, lastArgLower, sender);
                    }
                }
            }
            case "mod" -> {
                if (parsed.previousArgs.length == 0) {
                    // Moderation channels are filtered by canModChannel instead of a channel
                    // permission.
                    suggestModChannels(offsetBuilder, lastArgLower, sender);
                    suggestPlayers(offsetBuilder, lastArgLower, sender);
                } else if (parsed.previousArgs.length == 1) {
                    if (Herochat.getChannelManager().hasChannel(parsed.previousArgs[0])) {
                        suggestPlayers(offsetBuilder, lastArgLower, sender);
                    }
                }
            }
            case "ignore" -> {
                if (parsed.previousArgs.length == 0) {
                    suggestPlayers(offsetBuilder, lastArgLower, sender);
                }
            }
            case "msg" -> {
                if (parsed.previousArgs.length == 0) {
                    suggestPlayers(offsetBuilder, lastArgLower, sender);
                }
            }
            // Completion goes channel, then setting name, then a value; only boolean settings and
            // color get value suggestions, and other settings get none.
            case "set" -> {
                if (parsed.previousArgs.length == 0) {
                    suggestChannels(offsetBuilder, lastArgLower, sender, null);
                } else if (parsed.previousArgs.length == 1) {
                    for (String setting : List.of("nick", "format", "password", "distance", "color", "shortcut", "verbose", "crossworld", "chatcost")) {
                        if (setting.startsWith(lastArgLower)) offsetBuilder.suggest(setting);
                    }
                } else if (parsed.previousArgs.length == 2) {
                    // Lowercased so "/ch set global Color " still suggests color names.
                    String setting = parsed.previousArgs[1].toLowerCase(Locale.ROOT);
                    if (Set.of("crossworld", "verbose", "shortcut").contains(setting)) {
                        for (String val : List.of("true", "false")) {
                            if (val.startsWith(lastArgLower)) offsetBuilder.suggest(val);
                        }
                    } else if (setting.equals("color")) {
                        for (String color : List.of("black", "dark_blue", "dark_green", "dark_aqua",
                                "dark_red", "dark_purple", "gold", "gray", "dark_gray",
                                "blue", "green", "aqua", "red", "light_purple", "yellow", "white")) {
                            if (color.startsWith(lastArgLower)) offsetBuilder.suggest(color);
                        }
                    }
                }
            }
            default -> {
            }
        }

        return offsetBuilder.buildFuture();
    }

    private void suggestChannels(SuggestionsBuilder builder, String remaining,
                                 CommandSender sender, Chatter.Permission perm) {
        for (Channel channel : Herochat.getChannelManager().getChannels()) {
            if (perm != null && !Herochat.hasChannelPermission(sender, channel, perm)) continue;
            // Both the name and the nick are matched, so a channel can be completed by either; a
            // null nick is skipped.
            for (String candidate : new String[]{channel.getName(), channel.getNick()}) {
                if (candidate != null && candidate.toLowerCase(Locale.ROOT).startsWith(remaining)) {
                    builder.suggest(candidate);
                }
            }
        }
    }

    private void suggestPlayerChannels(SuggestionsBuilder builder, String remaining,
                                       CommandSender sender) {
        // Non-player senders, and players without a chatter record, get no suggestions here.
        if (!(sender instanceof Player player)) return;
        Chatter chatter = Herochat.getChatterManager().getChatter(player);
        if (chatter == null) return;
        for (Channel channel : chatter.getChannels()) {
            // Offers only channels the player is in and has LEAVE permission for.
            if (!Herochat.hasChannelPermission(sender, channel, Chatter.Permission.LEAVE)) continue;
            for (String candidate : new String[]{channel.getName(), channel.getNick()}) {
                if (candidate != null && candidate.toLowerCase(Locale.ROOT).startsWith(remaining)) {
                    builder.suggest(candidate);
                }
            }
        }
    }

    private void suggestPlayers(SuggestionsBuilder builder, String remaining,
                                CommandSender sender) {
        String senderName = sender.getName();
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            // Leaves out the sender's own name, ignoring case.
            if (onlinePlayer.getName().equalsIgnoreCase(senderName)) continue;
            // Players the sender cannot see are left out; non-player senders skip this check.
            if (sender instanceof Player player && !player.canSee(onlinePlayer)) continue;
            if (!onlinePlayer.getName().toLowerCase(Locale.ROOT).startsWith(remaining)) continue;
            builder.suggest(onlinePlayer.getName());
        }
    }

    private boolean canModChannel(CommandSender sender, Channel channel) {
        // The herochat.mod permission allows every channel; otherwise a player must have a chatter
        // record and be listed as the channel's moderator.
        if (sender.hasPermission("herochat.mod")) return true;
        if (sender instanceof Player player) {
            Chatter chatter = Herochat.getChatterManager().getChatter(player);
            return chatter != null && channel.isModerator(player.getUniqueId());
        }
        // Non-player senders such as the console pass for every channel.
        return true;
    }

    private void suggestModChannels(SuggestionsBuilder builder, String remaining,
                                    CommandSender sender) {
        for (Channel channel : Herochat.getChannelManager().getChannels()) {
            if (!canModChannel(sender, channel)) continue;
            for (String candidate : new String[]{channel.getName(), channel.getNick()}) {
                if (candidate != null && candidate.toLowerCase(Locale.ROOT).startsWith(remaining)) {
                    builder.suggest(candidate);
                }
            }
        }
    }

    private boolean mayUseSubcommand(CommandSender sender, String subcommand) {
        // Looks up the handler's "ch <subcommand>" command; if none is found, or its permission is
        // empty, the subcommand is allowed.
        Command command = handler.getCmdFromIdent("ch " + subcommand, sender);
        return command == null || command.getPermission().isEmpty()
                || sender.hasPermission(command.getPermission());
    }

    /**
     * Splits the raw argument string and hands it to the command handler under the given label.
     */
    private int dispatch(CommandContext<CommandSourceStack> context, String label, String rawArguments) {
        // Always returns 1, Brigadier's success count, whatever the handler does with the input.
        handler.dispatch(context.getSource().getSender(), label, splitArguments(rawArguments));
        return 1;
    }

    /** The exact root literal typed by the player, without relying on Brigadier aliases. */
    static String invokedRoot(CommandContext<CommandSourceStack> context) {
        // Leading spaces and a namespace are stripped and the label is lowercased, so
        // " herochat:CH foo" yields "ch".
        String input = context.getInput().stripLeading();
        // Only the first space-delimited token is the label; input with no space is all label.
        int separator = input.indexOf(' ');
        String label = separator < 0 ? input : input.substring(0, separator);
        // indexOf gives -1 when there is no namespace, so substring(0) keeps the whole label.
        return label.substring(label.indexOf(':') + 1).toLowerCase(Locale.ROOT);
    }

    static String[] splitArguments(String raw) {
        // Null or blank input gives an empty array, and runs of whitespace collapse, so " qm  g hi
        // " gives ["qm", "g", "hi"].
        String stripped = raw == null ? "" : raw.strip();
        return stripped.isEmpty() ? new String[0] : stripped.split("\\s+");
    }

    static boolean isValidLiteral(String literal) {
        // Unicode letters and digits, underscore and hyphen are allowed; chars() yields UTF-16
        // units, so characters outside the Basic Multilingual Plane fail as lone surrogates.
        return !literal.isBlank() && literal.chars().allMatch(character ->
                Character.isLetterOrDigit(character) || character == '_' || character == '-');
    }

    /** Parses the remaining command string into contextual suggestion state. */
    private static class ParsedArgs {
        /** Start index of the argument currently being completed. */
        final int lastArgStart;
        /** Partial value of the argument currently being completed. */
        final String lastArg;
        /** Complete arguments before the one currently being edited. */
        final String[] previousArgs;

        /**
         * Only a plain space separates arguments while finding the partial word; empty input gives
         * lastArgStart 0, an empty lastArg and no previous arguments.
         */
        ParsedArgs(String remaining) {
            int len = remaining.length();
            // A trailing space starts a new empty argument: "general " gives lastArgStart 8,
            // lastArg "" and previousArgs ["general"].
            if (len > 0 && remaining.charAt(len - 1) == ' ') {
                lastArgStart = len;
                lastArg = "";
            } else {
                // Scans back to the last space; for "general St" the loop stops at index 7, so
                // lastArgStart is 8 and lastArg is "St".
                int i = len - 1;
                while (i >= 0 && remaining.charAt(i) != ' ') i--;
                lastArgStart = i + 1;
                lastArg = remaining.substring(lastArgStart);
            }
            // Only text before the partial word is split, so previousArgs never includes the
            // argument being typed.
            String previousString = remaining.substring(0, lastArgStart).strip();
            previousArgs = previousString.isEmpty() ? new String[0] : previousString.split("\\s+");
        }
    }
}
