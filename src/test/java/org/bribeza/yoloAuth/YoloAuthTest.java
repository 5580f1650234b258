/*
 * Runs the YoloAuth plugin inside the stubbed server and drives it with the text lines a console
 * would type: "join Name perms…", "move …", "quit Name" and "Name /command args". Each test gets a
 * fresh plugin, player map and scheduler from Bukkit.start() and has them shut down by
 * Bukkit.stop() afterwards. The helpers send lines through run(), which waits for each line on the
 * scheduler thread. Results are then read back from a player's received messages, from whether a
 * move went through, from the captured log, or from mails caught by the GreenMail SMTP server.
 */
package org.bribeza.yoloAuth;

import static org.junit.jupiter.api.Assertions.*;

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
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

class YoloAuthTest {
    static final Logger LOGGER = Logger.getLogger("YoloAuth");
    /**
     * Filled by the filter set in start() and never cleared, so it also holds messages logged
     * during earlier tests.
     */
    static final List<String> log = new ArrayList<>();
    /**
     * ServerSetupTest.SMTP listens on port 3025, the port the email test sets as mail.smtp.port.
     */
    @RegisterExtension
    static final GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    @BeforeEach
    void start() throws Exception {
        // The lambda returns the result of List.add, which is true, so every record is still
        // published as well as recorded.
        LOGGER.setFilter(record -> log.add(record.getMessage()));
        Bukkit.start();
    }

    @AfterEach
    void stop() throws Exception {
        // The scheduler's shutdown still runs delayed tasks that are already queued, and the stub
        // waits for them before onDisable, so pending kicks finish before the next test.
        Bukkit.stop();
    }

    /**
     * Bukkit.run blocks until the line has been handled, so the next line and any assertion see
     * its effects.
     */
    static void run(String... lines) {
        for (String line : lines) {
            Bukkit.run(line);
        }
    }

    /**
     * The first word is the name and the rest are permissions, so "Bob yoloauth.premium" joins Bob
     * with that single permission and returns him.
     */
    static Player join(String line) {
        run("join " + line);
        return Bukkit.getPlayer(line.split(" ")[0]);
    }

    /**
     * Throws if the player has received nothing yet.
     */
    static String last(Player player) {
        return player.getReceived().get(player.getReceived().size() - 1);
    }

    /**
     * Asks to go one block along x, for example from (0,64,0) to (1,64,0); only an uncancelled
     * move teleports, so equality means the plugin let it through.
     */
    static boolean moves(Player player) {
        Location to = new Location(player.getLocation().x() + 1, 64, 0);
        run("move " + player.getName() + " " + to.x() + " 64 0");
        return player.getLocation().equals(to);
    }

    /**
     * Keeps only the digits of the n-th mail in arrival order, so a body such as "Code: 4821."
     * yields "4821".
     */
    static String code(int mail) {
        return GreenMailUtil.getBody(greenMail.getReceivedMessages()[mail]).replaceAll("\\D", "");
    }

    @Test
    void enablesFromPluginYmlAndDisablesOnStop() throws Exception {
        assertTrue(log.contains("  YoloAuth Plugin Enabled for Paper!   "));
        assertFalse(moves(join("Alice")));
        // Starting again gives the @AfterEach stop a fresh plugin and scheduler, rather than the
        // ones already stopped here.
        Bukkit.stop();
        assertTrue(log.contains("  YoloAuth Plugin Disabled!            "));
        Bukkit.start();
    }

    @Test
    void joinTellsWhatToDoOrLogsIn() {
        assertEquals("title: Register | Use /register <password>", last(join("Alice")));
        run("Alice /register pw", "quit Alice");
        assertEquals("title: Log In | Use /login <password>", last(join("Alice")));
        // With yoloauth.premium, Bob can move without registering or logging in.
        assertTrue(moves(join("Bob yoloauth.premium")));
        // Here /rpass comes after /register; on the next join Eve can move without logging in,
        // even with no permissions.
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
        // Same commands as for Eve but with /rpass before /register, and on the next join Alice is
        // still frozen.
        run("join Alice yoloauth.rpass", "Alice /rpass", "Alice /register pw", "quit Alice");
        assertFalse(moves(join("Alice")));
    }

    @Test
    void registerRefusesUsageAndASecondTime() {
        Player alice = join("Alice");
        // "/reg" reaches the register command through its plugin.yml alias.
        run("Alice /reg");
        assertEquals("Usage: /register <password>", last(alice));
        run("Alice /reg pw1", "Alice /register pw2");
        assertEquals("You are already registered! Use /login <password>.", last(alice));
    }

    @Test
    void loginChecksThePassword() {
        Player alice = join("Alice");
        run("Alice /login pw");
        assertEquals("You are not registered yet! Use /register <password>.", last(alice));
        run("Alice /register pw", "quit Alice");
        alice = join("Alice");
        // "/l" is an alias of login.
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
        // Dan is registered but lacks yoloauth.rpass.
        run("Dan /reg pw", "Dan /rpass");
        assertEquals("You do not have permission to use this command.", last(dan));
    }

    @Test
    void newPlayersGoToTheAdminsRegSpawn() {
        Player dan = join("Dan");
        run("Dan /yoloregspawn");
        assertEquals("You do not have permission to set the registration spawn point.", last(dan));
        // Bob needs yoloauth.premium for the move to 10 70 10 to go through before he sets the
        // spawn there.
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
        run("Dan /register pw", "Bob /clearuserdata Dan");
        // After 2000 ms the title has arrived but not the kick, which is due at three seconds; the
        // extra 1500 ms makes 3500 ms, past it.
        Thread.sleep(2000);
        assertEquals("title: Data Cleared | You have been logged out. Re-register.", last(dan));
        Thread.sleep(1500);
        // The kick removed the old Player object, so this join makes a new one: dan still ends
        // with the kick and the new object gets the reply.
        run("join Dan", "Dan /login pw");
        assertEquals("kicked: Your data was cleared. Please re-register.", last(dan));
        assertEquals("You are not registered yet! Use /register <password>.", last(Bukkit.getPlayer("Dan")));
    }

    @Test
    void loginWithAnEmailMailsACodeThatVerifyTakes() {
        System.setProperty("mail.smtp.port", "3025");
        run("join Carol", "Carol /register pw", "Carol /setemail carol@example.com", "Carol /login pw", "quit Carol");
        Player carol = join("Carol");
        // Codes are read by mail index, so they must be taken in the order GreenMail received
        // them.
        run("Carol /verify " + code(0));
        run("Carol /login pw", "Carol /verify");
        assertEquals("Usage: /verify <code>", last(carol));
        // A wrong code leaves the player frozen.
        run("Carol /verify 12");
        assertFalse(moves(carol));
        run("Carol /verify " + code(1));
        assertTrue(moves(carol));
        // With the SMTP server down, sending fails and the plugin reports it instead of throwing.
        greenMail.stop();
        run("Carol /login pw");
        assertEquals("The verification code could not be sent! Try again later.", last(carol));
    }

    @Test
    void consoleIsRefused() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        run("/rpass");
        // Restored before asserting so a failure does not leave System.out captured for later
        // tests.
        System.setOut(out);
        assertEquals("[Console] This command can only be used by players.", printed.toString().trim());
    }
}
