/*
 * Runs as a server plugin that keeps each player frozen in place until they authenticate, with all
 * account state held in HashMaps keyed by player UUID. Joining decides the starting state, move
 * events are cancelled while a player is not logged in, and commands change the maps. Passwords
 * are stored as salted PBKDF2 strings made by hash() and checked by verifyHash(). /register must
 * come before /login, and when an email is set, /login only mails a code, so /verify must follow
 * before movement is allowed.
 */
package org.bribeza.yoloAuth;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class YoloAuth extends JavaPlugin implements Listener {

    /**
     * Values are "salt:hash" strings from hash(); a key here is what counts as being registered.
     */
    private final HashMap<UUID, String> passwords = new HashMap<>();
    /**
     * An absent entry is read as false by the move handler and by /rpass, so it blocks movement
     * just as an explicit false does.
     */
    private final HashMap<UUID, Boolean> loggedIn = new HashMap<>();
    /**
     * Holds an expiry time in epoch milliseconds; onPlayerJoin compares it with the current time
     * to skip /login.
     */
    private final HashMap<UUID, Long> rPass = new HashMap<>();
    /**
     * Having any entry turns on the emailed-code step in /login.
     */
    private final HashMap<UUID, String> emails = new HashMap<>();
    /**
     * Filled only after a mail is sent; cleared by a matching /verify or by quitting.
     */
    private final HashMap<UUID, String> pending2FACodes = new HashMap<>();
    private final HashMap<UUID, Location> spawnLocations = new HashMap<>();
    private Location regSpawnLocation = null; // Custom registration spawn location
    /**
     * The same generator supplies both password salts and verification codes.
     */
    private final SecureRandom random = new SecureRandom();

    @Override
    public void onEnable() {
        // Without this registration, none of the handlers below receive events, so movement would
        // never be blocked.
        Bukkit.getPluginManager().registerEvents(this, this);
        getLogger().info("========================================");
        getLogger().info("  YoloAuth Plugin Enabled for Paper!   ");
        getLogger().info("     Made by Acme Crafters             ");
        getLogger().info("========================================");
    }

    @Override
    public void onDisable() {
        getLogger().info("========================================");
        getLogger().info("  YoloAuth Plugin Disabled!            ");
        getLogger().info("     Made by Acme Crafters             ");
        getLogger().info("========================================");
    }

    /**
     * Checks are made in order: the premium permission first, then a registered player with an
     * unexpired /rpass window, then a registered player who must log in, and last an unregistered
     * player. For example, with /rpass used at time T, the stored expiry is T+86400000, so a join
     * at T+1000 logs in without a password.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        if (isPremium(player)) {
            loggedIn.put(uuid, true);
            player.sendTitle(ChatColor.GREEN + "Welcome, Premium User!", ChatColor.YELLOW + "You are automatically logged in.", 10, 70, 20);
        } else if (passwords.containsKey(uuid)) {
            // The default of 0L makes a missing entry always count as expired.
            if (rPass.getOrDefault(uuid, 0L) > System.currentTimeMillis()) {
                player.sendMessage(ChatColor.YELLOW + "Your password is saved for 24 hours.");
                loggedIn.put(uuid, true);
            } else {
                player.sendMessage(ChatColor.YELLOW + "Please log in using /login <password>.");
                player.sendTitle(ChatColor.YELLOW + "Log In", ChatColor.GRAY + "Use /login <password>", 10, 70, 20);
                loggedIn.put(uuid, false);
            }
        } else {
            player.sendMessage(ChatColor.YELLOW + "Welcome! Please register using /register <password>.");
            player.sendTitle(ChatColor.YELLOW + "Register", ChatColor.GRAY + "Use /register <password>", 10, 70, 20);
            loggedIn.put(uuid, false);

            // Send player to the registration spawn if defined
            if (regSpawnLocation != null) {
                // Only unregistered players are moved here; registered players stay where they
                // joined.
                player.teleport(regSpawnLocation);
                player.sendMessage(ChatColor.YELLOW + "Please register or log in at this location.");
            }
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // Any player with no true entry has the move cancelled, including players who never had an
        // entry.
        if (!loggedIn.getOrDefault(player.getUniqueId(), false)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // The entry is dropped rather than set to false, so the next join works out the state
        // afresh.
        loggedIn.remove(uuid);
        // Discarding the code means it cannot be entered after rejoining; a new /login is needed.
        pending2FACodes.remove(uuid);
    }

    /**
     * Returns true for every handled name so the server shows no usage text; false only for names
     * not listed.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
            return true;
        }

        Player player = (Player) sender;
        UUID uuid = player.getUniqueId();

        // Matching is on the command's name, lowercased, not on the label typed.
        switch (command.getName().toLowerCase()) {
            case "register":
            case "reg":
                if (args.length != 1) {
                    player.sendMessage(ChatColor.RED + "Usage: /register <password>");
                    return true;
                }
                if (passwords.containsKey(uuid)) {
                    player.sendMessage(ChatColor.RED + "You are already registered! Use /login <password>.");
                } else {
                    // Registering logs the player in right away, with no emailed code even if an
                    // email was set earlier.
                    passwords.put(uuid, hash(args[0]));
                    loggedIn.put(uuid, true);
                    player.sendMessage(ChatColor.GREEN + "You have successfully registered!");
                    player.sendTitle(ChatColor.YELLOW + "Registered", ChatColor.GREEN + "You have successfully registered!", 10, 70, 20);
                }
                return true;

            case "login":
            case "l":
                if (args.length != 1) {
                    player.sendMessage(ChatColor.RED + "Usage: /login <password>");
                    return true;
                }
                if (!passwords.containsKey(uuid)) {
                    player.sendMessage(ChatColor.RED + "You are not registered yet! Use /register <password>.");
                } else if (verifyHash(args[0], passwords.get(uuid))) {
                    if (emails.containsKey(uuid)) {
                        sendCode(player, uuid);
                        return true;
                    }
                    loggedIn.put(uuid, true);
                    player.sendMessage(ChatColor.GREEN + "You have successfully logged in!");
                    player.sendTitle(ChatColor.YELLOW + "Logged In", ChatColor.GREEN + "You have successfully logged in!", 10, 70, 20);
                } else {
                    player.sendMessage(ChatColor.RED + "Incorrect password! Try again.");
                }
                return true;

            case "setemail":
                if (args.length != 1) {
                    player.sendMessage(ChatColor.RED + "Usage: /setemail <email>");
                    return true;
                }
                // Replaces any earlier address; the next successful /login will mail a code to it.
                emails.put(uuid, args[0]);
                player.sendMessage(ChatColor.GREEN + "Your email has been set! 2FA will now be required.");
                player.sendTitle(ChatColor.YELLOW + "Email Set", ChatColor.GREEN + "Two-Factor Authentication enabled.", 10, 70, 20);
                return true;

            case "verify":
                if (args.length != 1) {
                    player.sendMessage(ChatColor.RED + "Usage: /verify <code>");
                    return true;
                }
                // Checking containsKey first keeps get() from returning null before equals; the
                // comparison is an exact string match, so leading zeros must be typed, as in
                // "004821".
                if (pending2FACodes.containsKey(uuid) && pending2FACodes.get(uuid).equals(args[0])) {
                    loggedIn.put(uuid, true);
                    pending2FACodes.remove(uuid);
                    player.sendMessage(ChatColor.GREEN + "You have successfully verified!");
                    player.sendTitle(ChatColor.YELLOW + "Verified", ChatColor.GREEN + "You have successfully logged in!", 10, 70, 20);
                } else {
                    player.sendMessage(ChatColor.RED + "Invalid verification code! Try again.");
                }
                return true;

            case "rpass":
                // Requires both the permission and an active login; 86400000 ms is 24 hours from
                // now.
                if (player.hasPermission("yoloauth.rpass") && loggedIn.getOrDefault(uuid, false)) {
                    rPass.put(uuid, System.currentTimeMillis() + 86400000L);
                    player.sendMessage(ChatColor.GREEN + "Your password will be saved for 24 hours.");
                } else {
                    player.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                }
                return true;

            case "yoloregspawn":
                // The stored location is read only by onPlayerJoin, for unregistered players.
                if (player.hasPermission("yoloauth.admin")) {
                    // Set registration spawn location
                    regSpawnLocation = player.getLocation();
                    player.sendMessage(ChatColor.GREEN + "Registration spawn point set to your current location.");
                } else {
                    player.sendMessage(ChatColor.RED + "You do not have permission to set the registration spawn point.");
                }
                return true;

            case "clearuserdata":
                if (player.hasPermission("yoloauth.admin")) {
                    if (args.length != 1) {
                        player.sendMessage(ChatColor.RED + "Usage: /clearuserdata <player>");
                        return true;
                    }
                    // Only online players are found by name; anyone else gives null and the error
                    // message.
                    Player target = Bukkit.getPlayer(args[0]);
                    if (target == null) {
                        player.sendMessage(ChatColor.RED + "Player not found.");
                    } else {
                        UUID targetUuid = target.getUniqueId();
                        // Removing the password, login state and saved-login time makes the target
                        // count as unregistered on the next join.
                        passwords.remove(targetUuid);
                        loggedIn.remove(targetUuid);
                        rPass.remove(targetUuid);

                        // Notify admin and log out the target player
                        player.sendMessage(ChatColor.GREEN + "Data for player " + args[0] + " has been cleared.");
                        target.sendTitle(ChatColor.RED + "Data Cleared", ChatColor.GRAY + "You have been logged out. Re-register.", 10, 70, 20);
                        // The kick waits 60 ticks, about three seconds at 20 ticks per second, so
                        // the title shows before disconnection.
                        Bukkit.getScheduler().runTaskLater(this, () -> target.kickPlayer(ChatColor.RED + "Your data was cleared. Please re-register."), 60L);
                    }
                } else {
                    player.sendMessage(ChatColor.RED + "You do not have permission to clear userdata.");
                }
                return true;
        }

        return false;
    }

    // Mails a 6-digit code to the player's email, for /verify
    private void sendCode(Player player, UUID uuid) {
        // nextInt(1000000) gives 0 to 999999 and %06d pads to six digits, so 4821 becomes
        // "004821".
        String code = String.format("%06d", random.nextInt(1000000));
        try {
            // Mail settings such as the host come from JVM system properties, and setFrom() with
            // no address takes the sender from the session.
            MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
            message.setFrom();
            message.setRecipients(Message.RecipientType.TO, emails.get(uuid));
            message.setSubject("YoloAuth verification code");
            message.setText("Your verification code is " + code);
            Transport.send(message);
            // The code is stored only after sending succeeds, so a failed send leaves no pending
            // code and the player still logged out.
            pending2FACodes.put(uuid, code);
            player.sendMessage(ChatColor.YELLOW + "A code was sent to your email. Use /verify <code>.");
        } catch (MessagingException e) {
            getLogger().warning("Could not send a code: " + e);
            player.sendMessage(ChatColor.RED + "The verification code could not be sent! Try again later.");
        }
    }

    private boolean isPremium(Player player) {
        // Premium status is only this permission; holders skip passwords entirely on join.
        return player.hasPermission("yoloauth.premium");
    }

    // Stores the password as a salted PBKDF2 hash in the form "salt:hash"
    private String hash(String input) {
        // A fresh 16-byte salt for each call means the same password hashed twice gives different
        // strings.
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        // 16 salt bytes encode to 24 Base64 characters and the 32-byte key to 44, giving a string
        // like "<24 chars>:<44 chars>".
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(pbkdf2(input, salt));
    }

    private boolean verifyHash(String input, String stored) {
        // Base64 output never contains ':', so the first colon always marks the split; a value
        // without one fails verification.
        int sep = stored.indexOf(':');
        if (sep < 0) {
            return false;
        }
        // Malformed Base64 makes decode throw IllegalArgumentException instead of returning false.
        byte[] salt = Base64.getDecoder().decode(stored.substring(0, sep));
        byte[] expected = Base64.getDecoder().decode(stored.substring(sep + 1));
        // The input is hashed with the stored salt so the same bytes come out for the right
        // password; isEqual compares the whole arrays.
        return MessageDigest.isEqual(expected, pbkdf2(input, salt));
    }

    private byte[] pbkdf2(String input, byte[] salt) {
        // 65536 iterations with a 256-bit length yield a 32-byte key; changing either makes all
        // stored hashes fail to verify.
        PBEKeySpec spec = new PBEKeySpec(input.toCharArray(), salt, 65536, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            // Turns the checked exception into an unchecked one, so callers need no try block.
            throw new IllegalStateException(e);
        } finally {
            // The finally block clears the spec's copy of the password even when key generation
            // throws.
            spec.clearPassword();
        }
    }
}
