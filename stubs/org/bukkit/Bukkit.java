// Stand-in for the Bukkit API and a Minecraft server: main() enables the plugin plugin.yml names
// and runs console lines (README.md) on the main thread until `stop`.
package org.bukkit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Bukkit {
    private static final Map<String, Player> players = new HashMap<>();
    private static Map<String, Map<String, List<String>>> commands;
    private static JavaPlugin plugin;
    private static PluginManager pluginManager;
    private static BukkitScheduler scheduler;

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    /**
     * Exact, case-sensitive lookup; Bukkit's getPlayer also falls back to a player whose name
     * starts with the given text, ignoring case.
     */
    public static Player getPlayer(String name) {
        return players.get(name);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        start();
        Scanner in = new Scanner(System.in);
        for (String line; in.hasNextLine() && !(line = in.nextLine().trim()).equals("stop"); ) {
            run(line);
        }
        stop();
    }

    // Creates the class that plugin.yml names and enables it
    public static void start() throws ReflectiveOperationException {
        Map<String, Object> description = new Yaml().load(Bukkit.class.getResourceAsStream("/plugin.yml"));
        commands = (Map) description.get("commands");
        players.clear();
        pluginManager = new PluginManager();
        scheduler = new BukkitScheduler();
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        plugin.onEnable();
    }

    // Disables the plugin once the scheduled tasks have run
    public static void stop() throws InterruptedException {
        scheduler.shutdown();
        plugin.onDisable();
    }

    public static void run(String line) {
        scheduler.call(() -> handle(line.trim().split("\\s+")));
    }

    private static void handle(String[] words) {
        Player player = players.get(words[words[0].matches("move|quit") ? 1 : 0]);
        if (words[0].startsWith("/")) {
            command(message -> System.out.println("[Console] " + ChatColor.stripColor(message)), words, 0);
        } else if (words[0].equals("join")) {
            player = new Player(words[1], List.of(words).subList(2, words.length));
            players.put(words[1], player);
            pluginManager.callEvent(new PlayerJoinEvent(player));
        } else if (player == null) {
            System.out.println("Unknown player: " + String.join(" ", words));
        } else if (words[0].equals("quit")) {
            quit(player);
        } else if (words[0].equals("move")) {
            PlayerMoveEvent event = new PlayerMoveEvent(player);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                System.out.println("[" + words[1] + "] move cancelled");
            } else {
                player.teleport(new Location(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4])));
            }
        } else {
            command(player, words, 1);
        }
    }

    // The plugin gets the declared name and the typed label
    private static void command(CommandSender sender, String[] words, int at) {
        String label = words[at].substring(1);
        for (String name : commands.keySet()) {
            if (name.equals(label) || commands.get(name).getOrDefault("aliases", List.of()).contains(label)) {
                // The boolean returned by onCommand is ignored and no command permission is
                // checked, unlike Bukkit, which tests the permission first and sends the
                // plugin.yml usage text when onCommand returns false.
                plugin.onCommand(sender, new Command(name), label, Arrays.copyOfRange(words, at + 1, words.length));
                return;
            }
        }
        System.out.println("Unknown command: " + words[at]);
    }

    // Quitting or a kick
    public static void quit(Player player) {
        if (players.remove(player.getName(), player)) {
            pluginManager.callEvent(new PlayerQuitEvent(player));
        }
    }
}
