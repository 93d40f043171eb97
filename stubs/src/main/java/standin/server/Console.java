// Stand-in host: the console program. It starts a stand-in server, loads the plug-in jar and reads one
// action a line from standard input (see the README); at "stop" or the end of input it stops.
package standin.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public final class Console {
    private Console() {}

    public static void main(String[] args) throws Exception {
        Path dir = Path.of("server");
        Path plugin = null;
        List<String> enable = List.of();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--plugin" -> plugin = Path.of(args[++i]);
                case "--dir" -> dir = Path.of(args[++i]);
                case "--enable" -> enable = List.of(args[++i].split(","));
                default -> {
                    System.err.println("usage: --plugin <jar> --dir <server folder> [--enable " + String.join(",", StandInServer.STAND_INS) + "]");
                    System.exit(2);
                }
            }
        }
        StandInServer server = StandInServer.start(dir, enable, System.out);
        if (plugin != null) server.loadPlugin(plugin);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.stripLeading();
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.strip().equals("stop")) break;
            try {
                run(server, line);
            } catch (ArrayIndexOutOfBoundsException e) {
                server.print("[stand-in] missing arguments: " + line.strip());
            } catch (RuntimeException e) {
                server.print("[stand-in] " + (e.getMessage() == null ? e.toString() : e.getMessage()));
            }
        }
        server.stop();
        System.exit(0);
    }

    private static void run(StandInServer server, String line) {
        String[] rest = line.split("\\s+", 3); // action, first argument, the rest as typed
        String[] words = line.strip().split("\\s+");
        switch (words[0]) {
            case "join" -> server.join(words[1]);
            case "quit" -> server.quit(words[1]);
            case "chat" -> server.chat(words[1], rest[2]);
            case "cmd" -> server.command(words[1], rest[2].strip());
            case "tab" -> server.tab(words[1], rest.length > 2 ? rest[2] : "");
            case "world" -> server.world(words[1], words[2]);
            case "move" -> server.move(words[1], Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
            case "perm" -> server.perm(words[1], words[2], bool(words[3]));
            case "op" -> server.op(words[1]);
            case "vanish" -> server.vanish(words[1], bool(words[2]));
            case "hide" -> server.hide(words[1], words[2]);
            case "show" -> server.show(words[1], words[2]);
            case "recv" -> server.recv(words[1], rest[2]);
            case "recv64" -> server.recv64(words[1], words[2]);
            case "group" -> {
                String color = words.length > 3 && words[words.length - 1].matches("#[0-9a-fA-F]{6}") ? words[words.length - 1] : null;
                int end = color == null ? words.length : words.length - 1;
                server.group(words[1], words[2], end > 3 ? String.join(" ", Arrays.copyOfRange(words, 3, end)) : null, color);
            }
            case "placeholder" -> server.placeholder(words[1], words[2], line.strip().split("\\s+", 4)[3]);
            case "profile" -> {
                boolean unfinished = words.length > 3 && words[words.length - 1].equals("unfinished");
                server.profile(words[1], String.join(" ", Arrays.copyOfRange(words, 2, unfinished ? words.length - 1 : words.length)), unfinished);
            }
            case "unload" -> server.unload(words[1]);
            case "ready" -> server.ready(words[1]);
            case "muted" -> server.muted(words[1], bool(words[2]));
            case "wait" -> server.waitTicks(Long.parseLong(words[1]));
            default -> throw new IllegalArgumentException("unknown action: " + words[0]);
        }
    }

    private static boolean bool(String value) {
        if (!value.equals("true") && !value.equals("false")) throw new IllegalArgumentException("expected true or false, got " + value);
        return Boolean.parseBoolean(value);
    }
}
