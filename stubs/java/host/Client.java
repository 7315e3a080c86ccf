// The stand-in client (Minecraft is a host, see README "Stand-ins"): launched like the real game with
// --version, --gameDir, --username, --uuid and --accessToken, it starts the mod through host.Loader, then
// reads typed commands (host.Player) that play the player's part and the game loop.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

public final class Client {
    private Client() {}

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        String name = options.getOrDefault("username", "Player");
        String uuid = options.getOrDefault("uuid", UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString());
        Player player = launch(options.getOrDefault("version", "1.21.11"), Path.of(options.getOrDefault("gameDir", ".")), name,
                UUID.fromString(uuid.replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{12})", "$1-$2-$3-$4-$5")));
        System.out.println(Player.HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.isBlank()) continue;
            try {
                System.out.println(player.run(line.trim()));
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
        }
        System.exit(0);
    }

    /** Starts the mod through the stand-in loader, then the client with no screen open. */
    public static Player launch(String version, Path gameDir, String name, UUID uuid) throws Exception {
        Loader.launch(version, gameDir.toAbsolutePath());
        Minecraft minecraft = new Minecraft(new User(name, uuid), gameDir.toAbsolutePath().toFile());
        return new Player(minecraft, version.matches("(2[6-9]|[3-9]\\d|\\d{3,})\\b.*"));
    }
}
