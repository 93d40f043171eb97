/*
 * Handles the reply command. It takes the sender's chatter, finds the partner of the last private
 * message and joins all arguments into one message. It then sends the message over the network
 * bridge when the partner has no local player, or to a player the sender can see on this server.
 */
package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Chatter;
import com.dalleren.herochat.NetworkBridgeManager;
import com.dalleren.herochat.command.BasicCommand;
import com.dalleren.herochat.util.Messaging;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Answers the last private-message partner; a remote partner is reached through the bridge. */
public final class ReplyCommand extends BasicCommand {

    public ReplyCommand() {
        super("Reply");
        setDescription("Reply to your last private message.");
        setUsage("/r <message>");
        setArgumentRange(1, Integer.MAX_VALUE);
        setIdentifiers("reply", "r", "ch reply", "herochat reply");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] args) {
        Chatter chatter = CommandSupport.chatter(sender);
        if (chatter == null) return true;
        Chatter partner = chatter.getLastPrivateMessageSource();
        // Arguments are rejoined with single spaces, so the message is everything after the
        // command word.
        String message = String.join(" ", args);
        // The partner's chatter may be from before a rejoin, so the player is looked up by name.
        Player target = partner == null ? null : CommandSupport.visible(sender, partner.getName());
        // The branch order matters. A partner whose chatter has no player goes remote while the
        // bridge is active, even though the visible lookup found nobody; only otherwise does a
        // failed lookup report a missing player.
        if (partner == null) {
            Messaging.tell(sender, "msg_noPartner");
        } else if (partner.getPlayer() == null && NetworkBridgeManager.isActive()) {
            MsgCommand.sendRemote((Player) sender, chatter, partner, message);
        } else if (target == null) {
            Messaging.tell(sender, "command_noPlayer", "player", partner.getName());
        } else {
            MsgCommand.send((Player) sender, chatter, target, message);
        }
        return true;
    }
}
