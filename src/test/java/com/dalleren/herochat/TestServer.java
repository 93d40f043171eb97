package com.dalleren.herochat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.server.StandInServer;

/** Starts the plug-in from the class path on the in-process stand-in server, with config overrides. */
public final class TestServer {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private TestServer() {
    }

    /**
     * Writes the shipped config.yml with the given overrides (dotted keys) into the data folder,
     * then enables the stand-ins named and the plug-in.
     */
    public static StandInServer start(Path folder, Map<String, Object> config, String... standIns) throws IOException {
        Path data = folder.resolve("plugins/Herochat");
        Files.createDirectories(data);
        YamlConfiguration yaml;
        try (Reader reader = new InputStreamReader(
                TestServer.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8)) {
            yaml = YamlConfiguration.loadConfiguration(reader);
        }
        // Each override is set by its dotted path, so "network.server-id" lands under "network"
        // and replaces the shipped value.
        config.forEach(yaml::set);
        yaml.save(data.resolve("config.yml").toFile());
        // config.yml is saved before the plug-in is loaded so the overrides are read on enable.
        // The console stream is discarded; tests read printed lines through output() instead.
        StandInServer server = StandInServer.start(folder, List.of(standIns), new PrintStream(PrintStream.nullOutputStream()));
        server.loadPluginFromClasspath();
        return server;
    }

    /** The output lines that contain the text. */
    public static List<String> lines(StandInServer server, String text) {
        return server.output().stream().filter(line -> line.contains(text)).toList();
    }

    /** Lets the server tick until the condition holds, for up to 30 seconds. */
    public static void await(StandInServer server, Callable<Boolean> condition) throws Exception {
        // 150 rounds of 4 ticks is 600 ticks, which is 30 seconds at 20 ticks per second. The
        // condition is checked once more after the loop so that a timeout fails the assertion.
        for (int i = 0; i < 150 && !condition.call(); i++) server.waitTicks(4);
        assertTrue(condition.call());
    }

    /** Runs the statement on herochat_test; a query gives its first row's columns joined by commas, or null. */
    public static String sql(String statement, Object... args) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/herochat_test",
                "herochat", "herochat"); PreparedStatement prepared = connection.prepareStatement(statement)) {
            // Every argument is bound as a string through toString, so a null argument throws
            // NullPointerException.
            for (int i = 0; i < args.length; i++) prepared.setString(i + 1, args[i].toString());
            // An update returns false here and gives null, the same as a query with no rows.
            if (!prepared.execute()) return null;
            ResultSet rows = prepared.getResultSet();
            if (!rows.next()) return null;
            // A SQL NULL comes out as the text "null" in the first column and in the columns
            // appended after it.
            StringBuilder row = new StringBuilder(String.valueOf(rows.getString(1)));
            for (int i = 2; i <= rows.getMetaData().getColumnCount(); i++) row.append(',').append(rows.getString(i));
            return row.toString();
        }
    }
}
