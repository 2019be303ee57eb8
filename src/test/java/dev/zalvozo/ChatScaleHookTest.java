package dev.zalvozo;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_7172;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chat scale above 1.0: the start after a session that left it scaled, then user and factor changes. */
class ChatScaleHookTest {
    @TempDir
    Path dir;

    @Test
    void aSessionOfTicks() throws Exception {
        // The hook keeps its start state for the JVM; only its first ticks show the start.
        Field initDone = ChatScaleHook.class.getDeclaredField("initDone");
        initDone.setAccessible(true);
        assumeFalse((Boolean) initDone.get(null), "ChatScaleHook already ticked in this JVM");

        class_310 client = TestClient.get();
        class_7172<Object> scale = TestClient.option("options.chat.scale");
        float factor = ZalvoZoClient.CONFIG.chatScale;
        double base = ClickerStore.chatBase, applied = ClickerStore.chatApplied;
        Path was = TestClient.gameDir(dir);
        try {
            // Last session: user 0.8 times 1.5 gave 1.2, which options.txt keeps as 1.0.
            scale.method_41748(1.0);
            ClickerStore.chatBase = 0.8;
            ClickerStore.chatApplied = 1.2;
            ZalvoZoClient.CONFIG.chatScale = 1.5f;
            ChatScaleHook.tick(client);
            assertEquals(1.2, (Double) scale.method_41753(), 1e-6, "the field is written past the setter's 1.0");
            assertEquals(0.8, ClickerStore.chatBase, 1e-6);
            assertEquals(1.2, ClickerStore.chatApplied, 1e-6);

            // The user picks 0.6: the new base.
            scale.method_41748(0.6);
            ChatScaleHook.tick(client);
            assertEquals(0.9, (Double) scale.method_41753(), 1e-6);
            assertEquals(0.6, ClickerStore.chatBase, 1e-6);
            // The next start reads the pair from the file.
            assertTrue(Files.readString(dir.resolve("config/zalvozo.properties")).contains("chat.base=0.6\n"));

            // A factor change keeps the base, not the scaled value.
            ZalvoZoClient.CONFIG.chatScale = 1.0f;
            ChatScaleHook.tick(client);
            assertEquals(0.6, (Double) scale.method_41753(), 1e-6);
            assertTrue(ChatScaleHook.working());
        } finally {
            ZalvoZoClient.CONFIG.chatScale = factor;
            ClickerStore.chatBase = base;
            ClickerStore.chatApplied = applied;
            scale.method_41748(1.0);
            TestClient.gameDir(was);
        }
    }
}
