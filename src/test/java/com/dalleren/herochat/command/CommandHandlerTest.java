/*
 * Exercises CommandHandler dispatch apart from the plug-in's own commands. Each test registers
 * anonymous BasicCommand instances whose execute records the name, the matched identifier and the
 * joined arguments in calls. It then dispatches labels and arguments as Alice and compares the
 * recorded list and the printed errors. A fresh server per test keeps the output counts starting
 * from zero.
 */
package com.dalleren.herochat.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalleren.herochat.TestServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

class CommandHandlerTest {
    @TempDir
    Path dir;
    StandInServer server;
    Player alice;
    /**
     * This handler is separate from the plug-in's, so only the five commands added below can
     * match.
     */
    final CommandHandler handler = new CommandHandler();
    final List<String> calls = new ArrayList<>();

    @BeforeEach
    void start() throws IOException {
        server = TestServer.start(dir, Map.of());
        alice = server.join("Alice");
        // Registered so that neither the first nor the last match is the longest one.
        add("help", 0, 0, "", "ch");
        // The upper-case identifier still matches "ch set nick", so identifiers are matched
        // ignoring case.
        add("nick", 0, 9, "", "CH SET NICK");
        add("set", 0, 9, "", "ch set");
        add("focus", 1, 2, "", "ch focus");
        add("admin", 0, 0, "test.admin", "ch admin");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * min and max bound the number of arguments left after the identifier's words. An empty
     * permission lets Alice run the command with no grant.
     */
    private void add(String name, int min, int max, String permission, String... identifiers) {
        BasicCommand command = new BasicCommand(name) {
            @Override
            public boolean execute(CommandSender sender, String identifier, String[] args) {
                calls.add(name + "|" + identifier + "|" + String.join(" ", args));
                return true;
            }
        };
        command.setUsage("/" + name + " usage");
        command.setArgumentRange(min, max);
        command.setPermission(permission);
        command.setIdentifiers(identifiers);
        handler.addCommand(command);
    }

    private boolean dispatch(String label, String... args) {
        return handler.dispatch(alice, label, args);
    }

    /**
     * "ch set nick Foo" matches both "ch set" and "CH SET NICK", and the longer one wins. A bare
     * "ch" runs help, and "ch Trade" matches no longer identifier, so it goes to focus with Trade
     * as the argument. An unknown label returns false and prints Unknown command once.
     */
    @Test
    void longestIdentifierWinsAndChannelFallsBackToFocus() {
        dispatch("ch", "set", "nick", "Foo");
        dispatch("ch", "set", "color", "red");
        dispatch("ch");
        dispatch("ch", "Trade");
        assertEquals(List.of("nick|CH SET NICK|Foo", "set|ch set|color red", "help|ch|", "focus|ch focus|Trade"), calls);
        assertFalse(dispatch("nothing"));
        assertEquals(1, TestServer.lines(server, "Unknown command").size());
    }

    /**
     * focus takes one or two arguments, so zero and three each print its usage without running it.
     */
    @Test
    void argumentsOutsideTheRangePrintTheUsage() {
        dispatch("ch", "focus");
        dispatch("ch", "focus", "a", "b", "c");
        assertEquals(List.of(), calls);
        assertEquals(2, TestServer.lines(server, "Usage: /focus usage").size());
        dispatch("ch", "focus", "a", "b");
        assertEquals(List.of("focus|ch focus|a b"), calls);
    }

    /**
     * Without test.admin the command is refused with a message and never runs; after the grant it
     * runs.
     */
    @Test
    void commandNeedsItsPermission() {
        dispatch("ch", "admin");
        assertTrue(calls.isEmpty());
        assertEquals(1, TestServer.lines(server, "You do not have permission to use this command").size());
        server.perm("Alice", "test.admin", true);
        dispatch("ch", "admin");
        assertEquals(List.of("admin|ch admin|"), calls);
    }
}
