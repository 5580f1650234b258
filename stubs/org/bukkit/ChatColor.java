// Stand-in for the Bukkit API.
package org.bukkit;

public enum ChatColor {
    GREEN("\u00a7a"), RED("\u00a7c"), YELLOW("\u00a7e"), GRAY("\u00a77");

    private final String code;

    ChatColor(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }

    /**
     * Drops § with any next character; Bukkit drops only valid codes.
     */
    public static String stripColor(String text) {
        return text.replaceAll("\u00a7.", "");
    }
}
