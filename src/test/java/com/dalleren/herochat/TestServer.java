package com.dalleren.herochat;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.server.StandInServer;

/** Starts the plug-in from the class path on the in-process stand-in server, with config overrides. */
public final class TestServer {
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
        config.forEach(yaml::set);
        yaml.save(data.resolve("config.yml").toFile());
        StandInServer server = StandInServer.start(folder, List.of(standIns), new PrintStream(PrintStream.nullOutputStream()));
        server.loadPluginFromClasspath();
        return server;
    }

    /** The output lines that contain the text. */
    public static List<String> lines(StandInServer server, String text) {
        return server.output().stream().filter(line -> line.contains(text)).toList();
    }
}
