/*
 * Checks how chat hover data is cleaned and how a hover tooltip is attached to a speaker's name.
 * Building a ChatHoverData strips colour codes and replaces blanks with fallback words.
 * ChatHoverData.local builds one from a joined player and a channel, reading placeholders.
 * ChatNameHoverFormatter.decorate turns a colour-coded chat line into a component, which is
 * compared as MiniMessage text.
 */
package com.dalleren.herochat;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/** Hover data cleaning (ChatHoverData) and the name hover (ChatNameHoverFormatter). */
class ChatHoverTest {
    /**
     * Serialising to MiniMessage markup lets a component be compared as one plain string, hover
     * tags included.
     */
    static String render(Component component) {
        return MiniMessage.miniMessage().serialize(component);
    }

    /**
     * The record's second field is the profile and its first is the account. The account loses
     * colour codes and trailing spaces, a profile that is blank after cleaning takes the account,
     * other blanks become None, and the sixth field becomes Unknown.
     */
    @Test
    void fieldsLoseColoursAndBlanksTakeFallbacks() {
        ChatHoverData data = new ChatHoverData("§aAlice ", " §c ", null, "", "§6Gold", null, "Global", true);
        assertEquals(new ChatHoverData("Alice", "Alice", "None", "None", "Gold", "Unknown", "Global", true), data);
        // Here the account cleans to empty, so the missing profile has nothing to fall back on and
        // reads Unknown.
        assertEquals("Unknown", new ChatHoverData("§r", null, "", "", "", "", "", false).profile());
    }

    /**
     * A resolved placeholder value is cleaned like any other field, while values the server leaves
     * unresolved count as missing and read None.
     */
    @Test
    void localReadsPlaceholdersAndTreatsUnresolvedAsMissing(@TempDir Path dir) throws Exception {
        StandInServer server = TestServer.start(dir, Map.of(), "PlaceholderAPI");
        try {
            server.placeholder("Alice", "%avatar_nation%", "§cFire Nation");
            ChatHoverData data = ChatHoverData.local(server.join("Alice"), Herochat.getChannelManager().getDefaultChannel());
            assertEquals(new ChatHoverData("Alice", "Alice", "Fire Nation", "None", "None", "server", "Global", false), data);
        } finally {
            server.stop();
        }
    }

    @Test
    void hoverGoesOnTheFirstNameOnlyWithValuesAsText() {
        // Because the data's last flag is true, the first template is used. The rank's markup is
        // escaped in the hover rather than parsed, and an unknown token such as {nope} stays as
        // written.
        ChatHoverData data = new ChatHoverData("Alice", "Korra", "", "", "<red>Chief", "", "", true);
        String line = render(ChatNameHoverFormatter.decorate("§2[G] §fKorra§2: Korra hi", "Korra", data, true,
                "{profile} {account} {rank} {nope}", "{account}"));
        // Only the name segment carries the hover; the second Korra inside the message body stays
        // plain text.
        assertEquals("<dark_green>[G] </dark_green><white><hover:show_text:'Korra Alice \\\\<red>Chief {nope}'>Korra</hover></white>"
                + "<dark_green>: Korra hi", line);
        // With decorate's own flag false, no hover is added at all.
        assertTrue(render(ChatNameHoverFormatter.decorate("§fKorra", "Korra", data, false, "{profile}", "{account}")).indexOf("hover") < 0);
        data = new ChatHoverData("Alice", "", "", "", "", "", "", false);
        // With the data flag false, the second template is used, and the blank profile has taken
        // the account name Alice.
        assertTrue(render(ChatNameHoverFormatter.decorate("Alice", "Alice", data, true, "P", "A {account}")).contains("'A Alice'"));
    }
}
