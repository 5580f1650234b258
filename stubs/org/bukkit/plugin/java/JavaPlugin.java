// Stand-in for the Bukkit API.
package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public abstract class JavaPlugin {
    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    /**
     * Named by class here, while Bukkit's plugin logger prefixes the plugin name.
     */
    public Logger getLogger() {
        return Logger.getLogger(getClass().getSimpleName());
    }
}
