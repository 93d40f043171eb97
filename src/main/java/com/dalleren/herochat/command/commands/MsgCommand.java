/*
 * Sends a private message from a player. A visible player on this server gets it through send,
 * which formats both sides and links the two chatters as reply partners. A name with no local
 * player goes through the network bridge when the bridge is active. A local player the sender
 * cannot see is reported as not found.
 */
package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Chatter;
import com.dalleren.herochat.CrossServerListener;
import com.dalleren.herochat.Herochat;
import com.dalleren.herochat.NetworkBridgeManager;
import com.dalleren.herochat.command.BasicCommand;
import com.dalleren.herochat.util.Messaging;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Private message to a player on this server, else through the network bridge when one is active. */
public final class MsgCommand extends BasicCommand {

    public MsgCommand() {
        super("Message");
        setDescription("Send a private message.");
        setUsage("/msg <player> <message>");
        setArgumentRange(2, Integer.MAX_VALUE);
        setIdentifiers("msg", "tell", "pm", "w", "ch msg", "herochat msg");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] args) {
        Chatter chatter = CommandSupport.chatter(sender);
        if (chatter == null) return true;
        // Everything after the player name is the message, rejoined with single spaces; the
        // minimum of two arguments guarantees at least one word.
        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        Player target = CommandSupport.visible(sender, args[0]);
        if (target != null) {
            send((Player) sender, chatter, target, message);
        } else if (NetworkBridgeManager.getLocalPlayer(args[0]) == null && NetworkBridgeManager.isActive()) {
            // The remote partner gets a name-based UUID built from the lower-cased name, so one
            // name gives the same UUID whatever its case.
            sendRemote((Player) sender, chatter, new CrossServerListener.RemoteChatter(args[0],
                    UUID.nameUUIDFromBytes(args[0].toLowerCase().getBytes(StandardCharsets.UTF_8))), message);
        } else {
            Messaging.tell(sender, "command_noPlayer", "player", args[0]);
        }
        return true;
    }

    /** Delivers to a player here in the conversation format and makes each the other's reply partner. */
    static void send(Player player, Chatter chatter, Player target, String message) {
        Chatter other = Herochat.getChatterManager().getChatter(target);
        // The checks run in order: sender muted, messaging oneself, target chatter not loaded,
        // target ignoring the sender, target ignoring all private messages. The first one that
        // applies picks the reply.
        String key = chatter.isMuted() ? "msg_muted" : target.equals(player) ? "msg_self" : other == null ? "command_noPlayer"
                : other.isIgnoring(chatter) ? "msg_ignored" : other.isIgnoringPms() ? "msg_ignoringPms" : null;
        if (key != null) {
            Messaging.tell(player, key, "player", target.getName());
            return;
        }
        player.sendMessage(line(player, "To", target, message));
        target.sendMessage(line(target, "From", player, message));
        // The reply partners are set only after both lines are sent. other cannot be null here,
        // because that case returned above.
        chatter.setLastPrivateMessageSource(other);
        other.setLastPrivateMessageSource(chatter);
        // After delivery the sender is told the target is AFK, with an empty text when no AFK
        // message is set.
        if (other.isAFK()) {
            Messaging.tell(player, "msg_afk", "player", target.getName(), "message", Objects.toString(other.getAFKMessage(), ""));
        }
    }

    /** Hands the message to the bridge, which confirms or reports the target offline itself. */
    static void sendRemote(Player player, Chatter chatter, Chatter partner, String message) {
        if (chatter.isMuted()) {
            Messaging.tell(player, "msg_muted");
            return;
        }
        NetworkBridgeManager.sendPrivateMessageAsync(player, partner.getName(), message);
        // The remote partner is recorded right away, while the bridge reports delivery on its own.
        chatter.setLastPrivateMessageSource(partner);
    }

    // Colour codes of the format are translated before the message goes in, so the text keeps its own.
    private static String line(Player viewer, String address, Player partner, String message) {
        return Messaging.formatLegacyColors(Messaging.formatPAPITags(viewer, Herochat.getChannelManager().getConversationFormat()
                .replace("{convoaddress}", address)
                .replace("{convopartner}", Messaging.profileName(partner))
                .replace("{convoplainpartner}", partner.getName()))).replace("{msg}", message);
    }
}
