// Stand-in for the Bukkit API.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final String name;
    private final List<String> permissions;
    private final List<String> received = new ArrayList<>();
    private Location location = new Location(0, 64, 0);

    public Player(String name, List<String> permissions) {
        this.name = name;
        this.permissions = permissions;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(name.getBytes());
    }

    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    public Location getLocation() {
        return location;
    }

    public void teleport(Location to) {
        location = to;
        System.out.println("[" + name + "] at " + to);
    }

    @Override
    public void sendMessage(String message) {
        String text = ChatColor.stripColor(message);
        received.add(text);
        System.out.println("[" + name + "] " + text);
    }

    /**
     * Fade times are ignored and the title becomes a chat line, unlike Bukkit, which shows it on
     * screen.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        sendMessage("title: " + title + " | " + subtitle);
    }

    public void kickPlayer(String message) {
        sendMessage("kicked: " + message);
        Bukkit.quit(this);
    }

    public List<String> getReceived() {
        return received;
    }
}
