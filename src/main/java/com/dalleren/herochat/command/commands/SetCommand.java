/*
 * Handles changing one channel setting. It reads the channel, the lower-cased setting name, and
 * every remaining argument joined as one value. It checks that the setting is known and that the
 * sender may modify it, then parses and applies the value in a switch. Any
 * IllegalArgumentException from parsing or the helper checks becomes a single invalid-value reply,
 * so the confirmation is sent only after a setter has run.
 */
package com.dalleren.herochat.command.commands;

import com.dalleren.herochat.Channel;
import com.dalleren.herochat.Herochat;
import com.dalleren.herochat.command.BasicCommand;
import com.dalleren.herochat.util.Messaging;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/** Changes one channel setting; the channel's moderators and holders of the modify permission may. */
public final class SetCommand extends BasicCommand {
    /**
     * Also the whitelist for the switch: contains() is checked first, so the default branch can
     * only ever be chatcost.
     */
    private static final List<String> SETTINGS =
            List.of("nick", "format", "password", "distance", "color", "shortcut", "verbose", "crossworld", "chatcost");

    public SetCommand() {
        super("Set");
        setDescription("Change a channel setting: " + String.join(", ", SETTINGS) + ".");
        setUsage("/ch set <channel> <setting> <value>");
        setArgumentRange(3, Integer.MAX_VALUE);
        setIdentifiers("ch set", "herochat set");
    }

    @Override
    public boolean execute(CommandSender sender, String identifier, String[] args) {
        Channel channel = CommandSupport.channel(sender, args[0]);
        String setting = args[1].toLowerCase(Locale.ROOT);
        // The value may hold spaces. For arguments "g", "format", "{msg}", "here" the value is
        // "{msg} here"; args[1] and index 2 always exist because at least three arguments are
        // required.
        String value = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        // The channel is looked up before the setting is parsed, but only checked for null here,
        // so an unknown channel ends the command before the setting is validated.
        if (channel == null) return true;
        if (!SETTINGS.contains(setting)) {
            // The reply quotes the raw argument as typed, not the lower-cased form.
            Messaging.tell(sender, "set_unknown", "setting", args[1]);
            return true;
        }
        if (CommandSupport.denied(sender, channel, chatter -> chatter.canModify(setting, channel))) return true;
        try {
            switch (setting) {
                case "nick" -> {
                    Channel owner = Herochat.getChannelManager().getChannel(value);
                    // Refused when the name fails validName, or when getChannel(value) finds a
                    // different channel. Finding this same channel is allowed, so re-setting a
                    // channel's own nick works.
                    if (!CommandSupport.validName(value) || owner != null && owner != channel) throw new IllegalArgumentException();
                    channel.setNick(value);
                }
                case "format" -> channel.setFormat(value);
                // "none" clears the password.
                case "password" -> channel.setPassword(value.equalsIgnoreCase("none") ? "" : value);
                // NumberFormatException is an IllegalArgumentException, so both "abc" and "-5" end
                // in the set_invalid reply.
                case "distance" -> channel.setDistance(atLeastZero(Integer.parseInt(value)));
                case "color" -> {
                    ChatColor color = ChatColor.valueOf(value.toUpperCase(Locale.ROOT));
                    // Formatting codes such as BOLD are valid enum names but not colours, so they
                    // are refused.
                    if (!color.isColor()) throw new IllegalArgumentException();
                    channel.setColor(color);
                }
                case "shortcut" -> channel.setShortcutAllowed(bool(value));
                case "verbose" -> channel.setVerbose(bool(value));
                case "crossworld" -> channel.setCrossWorld(bool(value));
                // Double.parseDouble also takes forms such as "1e3", which gives a cost of 1000.0.
                default -> channel.setChatCost(atLeastZero(Double.parseDouble(value)));
            }
        } catch (IllegalArgumentException invalid) {
            // The reply shows the lower-cased setting name and the raw value.
            Messaging.tell(sender, "set_invalid", "setting", setting, "value", value);
            return true;
        }
        Messaging.tell(sender, "set_done", "setting", setting, "channel", channel.getName(), "value", value);
        return true;
    }

    /**
     * Comparing through doubleValue lets one check serve both the Integer distance and the Double
     * cost. Zero passes.
     */
    private static <N extends Number> N atLeastZero(N number) {
        if (number.doubleValue() < 0) throw new IllegalArgumentException();
        return number;
    }

    private static boolean bool(String value) {
        // Strict by design: Boolean.parseBoolean alone would read "yes" as false, so only true or
        // false, in any letter case, get through.
        if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) throw new IllegalArgumentException();
        return Boolean.parseBoolean(value);
    }
}
