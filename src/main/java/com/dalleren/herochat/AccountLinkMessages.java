/*
 * Turns a configured broadcast format into an Adventure component by rewriting its brace tokens
 * into MiniMessage tags before parsing.
 */
package com.dalleren.herochat;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

public final class AccountLinkMessages {
    private AccountLinkMessages() {
    }

    /** Values go in as unparsed placeholders, so tags inside a name or Discord tag stay literal. */
    public static Component broadcast(String format, String playerName, String discordId, String discordTag) {
        // A null format becomes an empty template; the ternary binds before the replace chain, so
        // the replacements run only on a non-null format, turning "{player} linked {discord_tag}"
        // into "<player> linked <discord_tag>".
        String template = format == null ? "" : format
                .replace("{player}", "<player>")
                .replace("{discord_id}", "<discord_id>")
                .replace("{discord_tag}", "<discord_tag>");
        return MiniMessage.miniMessage().deserialize(template,
                Placeholder.unparsed("player", playerName),
                Placeholder.unparsed("discord_id", discordId),
                Placeholder.unparsed("discord_tag", discordTag));
    }
}
