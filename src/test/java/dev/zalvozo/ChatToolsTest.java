/*
 * Unit tests of ChatTools' static rules and state: mention matching, message kinds, text cleaning,
 * hiding while chat is off, and the ping banner with its cooldown. The tests share static fields,
 * so setUp and tearDown put these into a known state around each test.
 */
package dev.zalvozo;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Instant;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.class_2561;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Chat hiding and the "You were pinged" rules. */
class ChatToolsTest {
    /**
     * Sets the own name to "Steve", turns on every ping kind and empties the banner title, which
     * the ping test reads to tell whether a ping fired.
     */
    @BeforeEach
    void setUp() {
        ChatTools.resetNameForTests("Steve");
        ZalvoZoClient.CONFIG.pingAlerts = true;
        ClickerStore.pingPlayer = ClickerStore.pingDeath = ClickerStore.pingServer = true;
        ChatTools.bannerTitle = "";
    }

    /**
     * Turns chat back on, because the chat-off test leaves it disabled for the tests that follow.
     */
    @AfterEach
    void tearDown() {
        ChatTools.resetNameForTests(null);
        ZalvoZoClient.CONFIG.chat = true;
        ChatTools.bannerTitle = "";
    }

    /**
     * With false, a name that opens the line ("Alex joined", "Alex: hi") is not a mention; only a
     * name after a separator such as ":", ">" or "»" counts. Matching ignores case but needs the
     * whole name, so "alex_2" and "alexa" miss. The two-letter "Al" misses even as a whole word.
     */
    @Test
    void mentionIsTheWholeNameAndWithoutASenderOnlyAfterASeparator() {
        assertFalse(ChatTools.isMention("Al: hi Al", "Al", true));
        assertTrue(ChatTools.isMention("hi ALEX!", "alex", true));
        assertFalse(ChatTools.isMention("hi alex_2 and alexa", "alex", true));
        assertFalse(ChatTools.isMention("Alex joined", "Alex", false));
        assertFalse(ChatTools.isMention("Alex: hi", "Alex", false));
        assertTrue(ChatTools.isMention("<Bob> hi alex", "Alex", false));
        assertTrue(ChatTools.isMention("Bob: alex", "Alex", false));
        assertTrue(ChatTools.isMention("Bob \u00bb alex?", "Alex", false));
    }

    /**
     * A name inside a short sender prefix is skipped, but the same name later in the line, or
     * after a long lead-in, still counts.
     */
    @Test
    void serverMentionSkipsASenderPrefixNearTheStart() {
        assertFalse(ChatTools.isServerMention("Alex: hello all", "Alex"));
        assertFalse(ChatTools.isServerMention("[VIP] Alex > hello", "Alex"));
        assertTrue(ChatTools.isServerMention("Alex: well done Alex", "Alex"));
        assertTrue(ChatTools.isServerMention("The winner of round three is Alex: congratulations", "Alex"));
        assertTrue(ChatTools.isServerMention("[Server] alex won the game", "Alex"));
        assertFalse(ChatTools.isServerMention("[Server] Al won", "Al"));
    }

    @Test
    void messageKindsAndCleaning() {
        // isDeath reads the toString of the built text. The same key given to method_43470 instead
        // is rejected.
        assertTrue(ChatTools.isDeath(class_2561.translatable("death.attack.generic", "Steve").toString()));
        assertFalse(ChatTools.isDeath(class_2561.method_43470("death.attack.generic").toString()));
        assertTrue(ChatTools.joinOrLeave(class_2561.translatable("multiplayer.player.joined", "Steve").toString()));
        assertTrue(ChatTools.joinOrLeave(class_2561.translatable("multiplayer.player.left", "Steve").toString()));
        // clean drops each § code together with its letter, turns the line break into one space
        // and trims the end, giving "Hi there now". A null input gives an empty string.
        assertEquals("Hi there now", ChatTools.clean("\u00a7cHi\u00a7r there\r\nnow \n"));
        assertEquals("", ChatTools.clean(null));
    }

    @Test
    void chatOffHidesAllButOverlayGameMessages() {
        ZalvoZoClient.CONFIG.chat = false;
        class_2561 text = class_2561.method_43470("hello");
        // With chat off, the five-element chat form is hidden, and the two-element game form
        // passes only when its second element is true.
        assertFalse(ChatTools.allow(true, new Object[]{text, null, null, null, Instant.now()}));
        assertFalse(ChatTools.allow(false, new Object[]{text, false}));
        assertTrue(ChatTools.allow(false, new Object[]{text, true}));
    }

    private static Object[] chat(UUID id, String name, String text) {
        return new Object[]{class_2561.translatable("chat.type.text", name, text), null, new GameProfile(id, name), null, Instant.now()};
    }

    private static Object[] game(class_2561 text) {
        return new Object[]{text, false};
    }

    @Test
    void pingsRaiseTheBannerAtMostOncePerCooldown() throws Exception {
        // Own messages and join notices never ping (nor use up the cooldown).
        assertTrue(ChatTools.allow(true, chat(TestClient.get().field_1724.method_5667(), "Steve", "hi Steve")));
        ChatTools.allow(false, game(class_2561.translatable("multiplayer.player.joined", "Steve")));
        assertEquals("", ChatTools.bannerTitle);

        Thread.sleep(1600); // any earlier ping of this JVM runs out
        long before = System.currentTimeMillis();
        // The § code is removed from the banner body, which takes the form "<name> text".
        assertTrue(ChatTools.allow(true, chat(UUID.randomUUID(), "Alex", "hey \u00a7aSteve")));
        assertEquals("You were pinged", ChatTools.bannerTitle);
        assertEquals("<Alex> hey Steve", ChatTools.bannerBody);
        // The banner lasts 4.5 s from the ping, so its end lies between 4.5 s after the send began
        // and 4.5 s after now.
        assertTrue(ChatTools.bannerUntil >= before + 4500 && ChatTools.bannerUntil <= System.currentTimeMillis() + 4500);

        ChatTools.bannerTitle = "";
        // A game message naming Steve within the 1.5 s cooldown is still shown, but it raises no
        // banner.
        assertTrue(ChatTools.allow(false, game(class_2561.method_43470("Steve won the round"))));
        assertEquals("", ChatTools.bannerTitle, "a second ping inside 1.5 s");

        Thread.sleep(1600);
        ChatTools.allow(false, game(class_2561.translatable("death.attack.generic", "Steve")));
        assertEquals("You were pinged", ChatTools.bannerTitle);
    }
}
