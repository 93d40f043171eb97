package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Channel;
import com.dalleren.herochat.Chatter;
import com.dalleren.herochat.Herochat;
import com.dalleren.herochat.NetworkBridgeManager;
import com.dalleren.herochat.util.Messaging;

import java.util.function.Function;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Replies and look-ups the subcommands share; each look-up tells the sender when it finds nothing. */
final class CommandSupport {
    /**
     * One or more ASCII letters, digits, underscores or hyphens and nothing else: "trade_2"
     * passes, while "my chan" and the empty string fail.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]+");

    private CommandSupport() {
    }

    /** Tells the sender and, when it is someone else, the target too. */
    static void tellBoth(CommandSender sender, Player target, String key, String... replacements) {
        Messaging.tell(sender, key, replacements);
        // Compared by reference, so a player acting on themselves gets the reply once; the console
        // never equals a player.
        if (target != sender) Messaging.tell(target, key, replacements);
    }

    /** The sending player's chatter; null for the console or a player whose chatter is not loaded yet. */
    static Chatter chatter(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            Messaging.tell(sender, "command_playersOnly");
            return null;
        }
        Chatter chatter = Herochat.getChatterManager().getChatter(player);
        // The reply goes out here, so callers only stop on null.
        if (chatter == null) Messaging.tell(sender, "command_notReady");
        return chatter;
    }

    /**
     * The named channel, else null after telling the sender.
     */
    static Channel channel(CommandSender sender, String name) {
        Channel channel = Herochat.getChannelManager().getChannel(name);
        if (channel == null) Messaging.tell(sender, "command_noChannel", "channel", name);
        return channel;
    }

    /** The named channel, or the sender's active channel when the name is null (the console has none). */
    static Channel channelOrActive(CommandSender sender, String name) {
        if (name != null) return channel(sender, name);
        if (!(sender instanceof Player)) {
            Messaging.tell(sender, "command_noActiveChannel");
            return null;
        }
        Chatter chatter = chatter(sender);
        if (chatter == null) return null;
        // Still returns the null, after the reply, so callers only check for null.
        if (chatter.getActiveChannel() == null) Messaging.tell(sender, "command_noActiveChannel");
        return chatter.getActiveChannel();
    }

    /** The online player of that name (any case) whom the sender can see, else null without a reply. */
    static Player visible(CommandSender sender, String name) {
        Player target = NetworkBridgeManager.getLocalPlayer(name);
        // The console sees everyone, but a player hidden from the sender counts as absent, exactly
        // like an offline one.
        return target == null || sender instanceof Player viewer && !viewer.canSee(target) ? null : target;
    }

    /**
     * The visible player of that name, else null after telling the sender.
     */
    static Player player(CommandSender sender, String name) {
        Player target = visible(sender, name);
        if (target == null) Messaging.tell(sender, "command_noPlayer", "player", name);
        return target;
    }

    /** True after telling the sender why the result refuses; INVALID answers with the caller's key. */
    static boolean refused(CommandSender sender, Chatter.Result result, Channel channel, String invalidKey) {
        // No default branch, so the switch only compiles while every result has a case; a new
        // result needs one here.
        String key = switch (result) {
            case ALLOWED -> null;
            case INVALID -> invalidKey;
            case NO_PERMISSION -> "command_channelPermission";
            case BANNED -> "command_banned";
            case MUTED -> "command_muted";
            case BAD_PASSWORD -> "command_badPassword";
            case UNAVAILABLE -> "command_unavailable";
        };
        // The channel is read only when refusing, so with ALLOWED it is never touched.
        if (key != null) Messaging.tell(sender, key, "channel", channel.getName());
        return key != null;
    }

    /** A moderation check for a player sender; the console may moderate every channel. */
    static boolean denied(CommandSender sender, Channel channel, Function<Chatter, Chatter.Result> check) {
        if (!(sender instanceof Player)) return false;
        Chatter chatter = chatter(sender);
        // A missing chatter counts as denied; chatter() has already replied. An INVALID check
        // result is answered as a permission refusal.
        return chatter == null || refused(sender, check.apply(chatter), channel, "command_channelPermission");
    }

    /** Channel names and nicks become file names and command literals. */
    static boolean validName(String name) {
        // matches() needs the whole name to fit, not just a part of it.
        return NAME.matcher(name).matches();
    }
}
