package org.bribeza.yoloAuth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Each test starts the stand-in server from plugin.yml and types console lines as main() does
class YoloAuthTest {
    static final Logger LOGGER = Logger.getLogger("YoloAuth");
    static final List<String> log = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        LOGGER.setFilter(record -> log.add(record.getMessage()));
        Bukkit.start();
    }

    @AfterEach
    void stop() throws Exception {
        Bukkit.stop();
    }

    static void run(String... lines) {
        for (String line : lines) {
            Bukkit.run(line);
        }
    }

    static Player join(String line) {
        run("join " + line);
        return Bukkit.getPlayer(line.split(" ")[0]);
    }

    static String last(Player player) {
        return player.getReceived().get(player.getReceived().size() - 1);
    }

    // Walks the player one block on and tells whether the plugin let it
    static boolean moves(Player player) {
        Location to = new Location(player.getLocation().x() + 1, 64, 0);
        run("move " + player.getName() + " " + to.x() + " 64 0");
        return player.getLocation().equals(to);
    }

    @Test
    void enablesFromPluginYmlAndDisablesOnStop() throws Exception {
        assertTrue(log.contains("  YoloAuth Plugin Enabled for Paper!   "));
        assertFalse(moves(join("Alice")));
        Bukkit.stop();
        assertTrue(log.contains("  YoloAuth Plugin Disabled!            "));
        Bukkit.start(); // for stop() after the test
    }

    @Test
    void joinTellsWhatToDoOrLogsIn() {
        Player alice = join("Alice");
        assertEquals("Welcome! Please register using /register <password>.", alice.getReceived().get(0));
        run("Alice /register pw", "quit Alice");
        assertEquals("title: Log In | Use /login <password>", last(join("Alice")));
        assertTrue(moves(join("Bob yoloauth.premium")));
        run("join Eve yoloauth.rpass", "Eve /register pw", "Eve /rpass", "quit Eve");
        assertTrue(moves(join("Eve")));
    }

    @Test
    void moveIsCancelledUntilLoggedIn() {
        Player alice = join("Alice");
        assertFalse(moves(alice));
        run("Alice /register pw");
        assertTrue(moves(alice));
    }

    @Test
    void quitForgetsTheLogin() {
        run("join Alice", "Alice /register pw", "quit Alice");
        assertFalse(moves(join("Alice")));
    }

    @Test
    void registerRefusesUsageAndASecondTime() {
        Player alice = join("Alice");
        run("Alice /reg");
        assertEquals("Usage: /register <password>", last(alice));
        run("Alice /reg pw1");
        assertEquals("title: Registered | You have successfully registered!", last(alice));
        run("Alice /register pw2");
        assertEquals("You are already registered! Use /login <password>.", last(alice));
    }

    @Test
    void loginChecksThePassword() {
        Player alice = join("Alice");
        run("Alice /login pw");
        assertEquals("You are not registered yet! Use /register <password>.", last(alice));
        run("Alice /register pw", "quit Alice");
        alice = join("Alice");
        run("Alice /l");
        assertEquals("Usage: /login <password>", last(alice));
        run("Alice /l wrong");
        assertFalse(moves(alice));
        run("Alice /l pw");
        assertTrue(moves(alice));
    }

    @Test
    void rpassNeedsItsPermission() {
        Player dan = join("Dan");
        run("Dan /rpass");
        assertEquals("You do not have permission to use this command.", last(dan));
    }

    @Test
    void newPlayersGoToTheAdminsRegSpawn() {
        Player dan = join("Dan");
        run("Dan /yoloregspawn");
        assertEquals("You do not have permission to set the registration spawn point.", last(dan));
        run("join Bob yoloauth.admin yoloauth.premium", "move Bob 10 70 10", "Bob /yoloregspawn");
        assertEquals(new Location(10, 70, 10), join("Eve").getLocation());
    }

    @Test
    void clearUserDataKicksThePlayerThreeSecondsLater() throws Exception {
        Player dan = join("Dan");
        run("Dan /clearuserdata Dan");
        assertEquals("You do not have permission to clear userdata.", last(dan));
        Player bob = join("Bob yoloauth.admin");
        run("Bob /clearuserdata");
        assertEquals("Usage: /clearuserdata <player>", last(bob));
        run("Bob /clearuserdata Nobody");
        assertEquals("Player not found.", last(bob));
        Player alice = join("Alice");
        run("Alice /register pw", "Bob /clearuserdata Alice");
        Thread.sleep(2000);
        assertEquals("title: Data Cleared | You have been logged out. Re-register.", last(alice));
        Thread.sleep(1500);
        run("join Alice", "Alice /login pw");
        assertEquals("kicked: Your data was cleared. Please re-register.", last(alice));
        assertEquals("You are not registered yet! Use /register <password>.", last(Bukkit.getPlayer("Alice")));
    }

    @Test
    void consoleIsRefused() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        run("/rpass");
        System.setOut(out);
        assertEquals("[Console] This command can only be used by players.", printed.toString().trim());
    }
}
