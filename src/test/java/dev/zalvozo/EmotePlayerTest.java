/*
 * Tests EmotePlayer's strength curve through pose, its nearest lookup over the static ACTIVE map,
 * and how playRemote filters emotes from other players. Entries are built or put into ACTIVE
 * directly, with start and stop times set relative to System.nanoTime, so the timings are checked
 * with wide bounds.
 */
package dev.zalvozo;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Emote strength over time, which model an emote drives, and emotes of other players. */
class EmotePlayerTest {
    private static final long MS = 1_000_000L;
    /**
     * Both emotes last 2 s and set bend to their time in seconds, so the pose shows how far the
     * clock has run: 10 after 10 s for the looping one.
     */
    private final Emote loop = new Emote("t_loop", "Loop", 2f, true, (t, p) -> p.bend = t);
    private final Emote once = new Emote("t_once", "Once", 2f, false, (t, p) -> p.bend = t);
    private final Pose pose = new Pose();

    @BeforeEach
    @AfterEach
    void reset() {
        EmotePlayer.resetForTests();
        ClickerStore.emoteShow = true;
        ClickerStore.myName = "";
    }

    @SuppressWarnings("unchecked")
    private static Map<String, EmotePlayer.Active> active() throws Exception {
        Field f = EmotePlayer.class.getDeclaredField("ACTIVE");
        f.setAccessible(true);
        return (Map<String, EmotePlayer.Active>) f.get(null);
    }

    /** Strength of an emote started ms ago. */
    private float strength(Emote e, long ms, long stopInMs) {
        // Backdating the start by ms puts the emote that far into its run. A stop time is set only
        // when stopInMs is not 0, and a negative value places the stop in the past.
        EmotePlayer.Active a = new EmotePlayer.Active("a", false, e, System.nanoTime() - ms * MS);
        if (stopInMs != 0) a.stopNs = System.nanoTime() + stopInMs * MS;
        return EmotePlayer.pose(a, pose);
    }

    @Test
    void strengthFadesInOutAndAfterTheEnd() {
        // Wide margins: only a stall of over 100 ms could cross a bound.
        float in = strength(loop, 50, 0);
        assertTrue(in > 0.1f && in < 0.9f, "fading in: " + in);
        assertEquals(1f, strength(loop, 10_000, 0));
        assertEquals(10f, pose.bend, 0.5f, "a looping emote runs on");

        // With the stop 100 ms ahead the emote is partly faded out, and 1 ms past the stop it is
        // at 0.
        float out = strength(loop, 5_000, 100);
        assertTrue(out > 0.1f && out < 0.9f, "fading out after a stop: " + out);
        assertEquals(0f, strength(loop, 5_000, -1));

        assertEquals(1f, strength(once, 1_000, 0));
        // A non-looping emote past its 2 s length fades while holding its last frame, and it is
        // gone by 3 s.
        float end = strength(once, 2_100, 0);
        assertTrue(end > 0.1f && end < 0.9f, "fading after its length: " + end);
        assertEquals(2f, pose.bend, "a finished emote holds its last frame");
        assertEquals(0f, strength(once, 3_000, 0));
    }

    private EmotePlayer.Active put(String key, double x, double y, double z) throws Exception {
        EmotePlayer.Active a = new EmotePlayer.Active(key, false, loop, System.nanoTime());
        a.x = x;
        a.y = y;
        a.z = z;
        a.located = !key.equals("lost");
        active().put(key, a);
        return a;
    }

    @Test
    void nearestLocatedWithinReach() throws Exception {
        EmotePlayer.Active alex = put("alex", 10, 64, 10), flat = put("flat", 30, 0, 30);
        put("lost", 0, 0, 0);
        // The reach lies between 1.2 and 1.4 blocks: 11.2 finds Alex at 10, while 11.4 finds
        // nobody. A height gap of 2 also fails, while an entry stored at y 0 matches any height.
        assertSame(alex, EmotePlayer.nearest(11.2, 64, 10));
        assertNull(EmotePlayer.nearest(11.4, 64, 10));
        assertNull(EmotePlayer.nearest(10, 66, 10), "stacked above each other");
        assertSame(flat, EmotePlayer.nearest(30, 90, 30.5), "unknown height matches flat");
        assertNull(EmotePlayer.nearest(0, 0, 0), "never located");
        EmotePlayer.Active bob = put("bob", 10.5, 64, 10);
        // Bob at 0.4 blocks wins over Alex at 0.9, so the closest entry is returned.
        assertSame(bob, EmotePlayer.nearest(10.9, 64, 10));
    }

    @Test
    void remoteEvents() throws Exception {
        // Each call below is dropped: the own name in any case, a stop with nothing running, an
        // unknown emote, a wave already past its end, and any emote while emoteShow is off.
        ClickerStore.myName = "Steve";
        EmotePlayer.playRemote("STEVE", "wave", 0);
        EmotePlayer.playRemote("Alex", "stop", 0);
        EmotePlayer.playRemote("Alex", "no_such_emote", 0);
        // Wave is 3 s long: 3.5 s old it has faded already.
        EmotePlayer.playRemote("Alex", "wave", 3_500);
        ClickerStore.emoteShow = false;
        EmotePlayer.playRemote("Bob", "wave", 0);
        ClickerStore.emoteShow = true;
        assertFalse(EmotePlayer.any);
        assertTrue(active().isEmpty());

        EmotePlayer.playRemote("Alex", "clap", 60_000);
        EmotePlayer.playRemote("Bob", "wave", 1_000);
        assertTrue(EmotePlayer.any);
        // The keys are lower-cased names, and the clap sent 60 s ago is kept, where the 3.5 s old
        // wave was not.
        assertEquals(Set.of("alex", "bob"), active().keySet());
        long age = (System.nanoTime() - active().get("bob").startNs) / MS;
        assertTrue(age >= 1_000 && age < 3_000, "started at the sender's time: " + age);

        EmotePlayer.playRemote("alex", "stop", 0);
        long left = (active().get("alex").stopNs - System.nanoTime()) / MS;
        // A stop finds the name regardless of case and sets stopNs at most about 200 ms ahead.
        assertTrue(left > 0 && left <= 201, "fades out: " + left);
    }
}
