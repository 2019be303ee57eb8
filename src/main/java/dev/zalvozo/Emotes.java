/*
 * Holds a fixed, ordered registry of built-in emotes, each defined by a pose function of time t.
 * The pose function sets arm, leg, head and body values, plus bend, bounce or spin, on the pose
 * object. The static initializer registers every emote through add, which appends to a list and
 * indexes the emote by id in a map. The helpers shape the motion: s gives oscillation, arc a
 * single rise and fall over an emote's length, and smooth an eased ramp.
 */
package dev.zalvozo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The emote registry. Built-ins are defined as pose-function emotes. */
public final class Emotes {
    /**
     * Insertion order here is the index order the wheel reads, eight per page; the 36 entries
     * below make 5 pages.
     */
    private static final List<Emote> ALL = new ArrayList<>();
    /**
     * Keyed by id; a repeated id would replace the earlier map entry while both emotes stay in
     * ALL.
     */
    private static final Map<String, Emote> BY_ID = new HashMap<>();
    /**
     * HALF is PI/2, used for straight-out values such as the T-pose arms.
     */
    private static final float PI = (float)Math.PI, HALF = PI / 2;

    static {
        // ── Gestures / expressions ────────────────────────────────────────────
        add("wave", "Wave", 3.0f, false, (t, p) ->
                p.rArm(-2.7f, 0, 0.35f + 0.45f * s(t, 2.2f)).head(0, 0.15f, 0));
        // The left arm takes the negated right-arm value, so the two arms mirror each other.
        add("wave_both", "Wave Both", 3.0f, false, (t, p) ->
                p.rArm(-2.7f, 0, 0.35f + 0.45f * s(t, 2.2f))
                 .lArm(-2.7f, 0, -(0.35f + 0.45f * s(t, 2.2f))));
        add("clap", "Clap", 3.0f, true, (t, p) -> {
            float clap = 0.5f + 0.5f * s(t, 3.0f); // arms swing together and apart
            p.rArm(-1.35f, -0.2f - 0.4f * clap, 0).lArm(-1.35f, 0.2f + 0.4f * clap, 0)
             .head(0.1f, 0, 0);
        });
        add("point", "Point", 2.5f, false, (t, p) ->
                p.rArm(-HALF, -0.05f, 0).head(0.05f, -0.1f, 0));
        add("come_here", "Come Here", 3.0f, false, (t, p) ->
                p.rArm(-1.2f + 0.35f * s(t, 2.0f), -0.2f, 0).head(0, 0, 0.08f));
        add("salute", "Salute", 2.5f, false, (t, p) ->
                p.rArm(-2.35f, -0.8f, 0.2f).head(-0.05f, 0, 0));
        add("crossed_arms", "Crossed Arms", 4.0f, true, (t, p) ->
                p.rArm(-0.95f, -0.95f, 0).lArm(-1.0f, 0.95f, 0).head(0.05f, 0, 0));
        add("facepalm", "Facepalm", 3.0f, false, (t, p) -> {
            p.rArm(-2.5f, -0.7f, 0).head(0.45f, 0, 0);
            p.bend = 0.12f;
        });
        add("cry", "Cry", 4.0f, true, (t, p) -> {
            p.lArm(-2.3f, 0.7f, 0).rArm(-2.3f, -0.7f, 0)
             .head(0.4f, 0, 0).body(0.08f, 0, 0.035f * s(t, 7.0f));
        });
        add("laugh", "Laugh", 3.0f, true, (t, p) -> {
            p.head(-0.45f + 0.1f * s(t, 6.0f), 0, 0).rArm(-0.8f, -0.6f, 0).lArm(-0.8f, 0.6f, 0);
            // Math.abs folds the 3 Hz sine into non-negative bounces, six per unit of t.
            p.bounce = 0.7f * Math.abs(s(t, 3.0f));
        });
        add("shrug", "Shrug", 2.5f, false, (t, p) -> {
            // Over the full 2.5 length, arc peaks at 1 when t = 1.25 and returns to 0 at the end,
            // so the shrug rises and settles.
            float up = arc(t, 2.5f);
            p.rArm(-0.6f * up, 0, 0.55f * up).lArm(-0.6f * up, 0, -0.55f * up)
             .head(0, 0, 0.15f * up);
        });
        add("bow", "Bow", 3.0f, false, (t, p) -> {
            float d = arc(t, 3.0f);
            // Bend and arm swing share the same envelope, so the body is upright again at t = 3.
            p.bend = 0.95f * d; p.rArm(0.25f * d, 0, 0.1f).lArm(0.25f * d, 0, -0.1f);
        });
        add("shy", "Shy", 3.0f, false, (t, p) -> {
            float a = arc(t, 3.0f);
            p.rArm(-0.7f * a, -0.5f * a, 0).lArm(-0.7f * a, 0.5f * a, 0)
             .head(0.4f * a, 0.35f * a, 0.15f * a);
        });
        add("think", "Think", 5.0f, true, (t, p) ->
                p.rArm(-2.35f, -0.75f, 0).lArm(-1.0f, 0.9f, 0)
                 .head(0.15f + 0.05f * s(t, 0.4f), 0.2f, 0.12f));
        add("yawn", "Yawn", 3.5f, false, (t, p) -> {
            float y = arc(t, 3.5f);
            p.rArm(-2.3f * y, -0.4f * y, 0).head(-0.4f * y, 0, 0);
        });
        add("high_five", "High Five", 2.5f, false, (t, p) ->
                p.rArm(-2.9f, 0, 0.15f).head(-0.1f, 0, 0));

        // ── Dances ───────────────────────────────────────────────────────────
        add("dance_1", "Dance", 6.0f, true, (t, p) -> {
            float s1 = s(t, 1.6f);
            p.rArm(-1.8f + 1.0f * s1, 0, 0.5f).lArm(-1.8f - 1.0f * s1, 0, -0.5f);
            // Only the leg on the side of s1's sign lifts, so the legs alternate: at s1 = 0.5 the
            // right leg gets -0.2 and the left gets 0.
            p.rLeg(-0.4f * Math.max(0, s1), 0, 0).lLeg(-0.4f * Math.max(0, -s1), 0, 0);
            p.body(0, 0.25f * s1, 0.1f * s1);
            p.bounce = 0.8f * Math.abs(s1);
        });
        add("disco", "Disco", 6.0f, true, (t, p) -> {
            p.rArm(-1.6f - 1.1f * s(t, 0.8f), 0, 0.55f).lArm(0.2f, 0, -0.2f);
            p.body(0, 0, 0.12f * s(t, 1.5f));
            p.rLeg(-0.3f * Math.max(0, s(t, 1.5f)), 0, 0)
             .lLeg(-0.3f * Math.max(0, -s(t, 1.5f)), 0, 0);
            p.bounce = 0.6f * Math.abs(s(t, 1.5f));
        });
        add("robot", "Robot", 6.0f, true, (t, p) -> {
            // floor(t*2) advances every half unit of t, and %4 cycles through four poses; at t =
            // 1.2 it gives 2, which selects case 2.
            switch ((int)Math.floor(t * 2) % 4) {
                case 0 -> p.rArm(-HALF, 0, 0).lArm(0, 0, -0.3f).head(0, 0, 0);
                case 1 -> p.rArm(0, 0, HALF).lArm(-HALF, 0, 0).head(0, 0.6f, 0);
                case 2 -> p.rArm(-3.1f, 0, 0.2f).lArm(-HALF, 0, 0).head(0, 0, 0);
                default -> p.rArm(-HALF, 0, 0).lArm(-3.1f, 0, -0.2f).head(0, -0.6f, 0);
            }
        });
        add("floss", "Floss", 6.0f, true, (t, p) -> {
            float f = s(t, 2.0f);
            p.rArm(0, 0, 0.9f * f).lArm(0, 0, 0.9f * f).body(0, 0, -0.25f * f);
            p.rLeg(0, 0, 0.15f * f).lLeg(0, 0, 0.15f * f);
        });
        add("dab", "Dab", 2.5f, false, (t, p) -> {
            // This is an ease-in over the first 0.3 times an ease-out over the last 0.4 of the 2.5
            // length. At t = 1 both factors are 1; at t = 2.3 the factor smooth(0.5) = 0.5 halves
            // the pose.
            float h = smooth(t / 0.3f) * smooth((2.5f - t) / 0.4f);
            p.lArm(-2.2f * h, 0.9f * h, 0).rArm(-2.65f * h, -0.15f * h, 0.85f * h)
             .head(0.5f * h, 0.5f * h, 0.1f * h);
        });
        add("headbang", "Headbang", 4.0f, true, (t, p) -> {
            p.head(0.2f + 0.55f * s(t, 2.5f), 0, 0).rArm(-0.3f, 0, 0.2f).lArm(-0.3f, 0, -0.2f);
            p.bend = 0.1f * s(t, 2.5f);
        });
        add("flex", "Flex", 3.0f, true, (t, p) -> {
            p.rArm(-0.3f, 0, 1.35f + 0.1f * s(t, 3.0f)).lArm(-0.3f, 0, -1.35f - 0.1f * s(t, 3.0f));
            p.bounce = 0.3f * Math.abs(s(t, 1.5f));
        });
        add("cheer", "Cheer", 3.0f, true, (t, p) -> {
            p.rArm(-3.0f, 0, 0.25f + 0.2f * s(t, 3.0f)).lArm(-3.0f, 0, -0.25f - 0.2f * s(t, 3.0f));
            p.bounce = -1.5f * Math.abs(s(t, 1.5f)); // jumps
        });
        add("t_pose", "T-Pose", 4.0f, true, (t, p) ->
                p.rArm(0, 0, HALF).lArm(0, 0, -HALF));
        add("jumping_jacks", "Jumping Jacks", 4.0f, true, (t, p) -> {
            float open = 0.5f + 0.5f * s(t, 1.4f); // 0 closed .. 1 open
            // The arm z value runs from 0.15 when closed to 2.85 when fully open.
            p.rArm(0, 0, 0.15f + 2.7f * open).lArm(0, 0, -(0.15f + 2.7f * open));
            p.rLeg(0, 0, 0.4f * open).lLeg(0, 0, -0.4f * open);
            p.bounce = -1.5f * open;
        });
        add("boxing", "Boxing", 4.0f, true, (t, p) -> {
            float jab = s(t, 2.2f);
            // Each arm extends only on its own half of the sine cycle, so jabs alternate while the
            // body twists with the same value.
            p.rArm(-1.9f + 0.4f * Math.max(0, jab), -0.35f, 0)
             .lArm(-1.9f + 0.4f * Math.max(0, -jab), 0.35f, 0);
            p.body(0, 0.3f * jab, 0);
        });
        add("zombie", "Zombie", 4.0f, true, (t, p) -> {
            p.rArm(-HALF, 0.1f * s(t, 0.7f), 0).lArm(-HALF, -0.1f * s(t, 0.7f), 0)
             .head(0, 0, 0.15f);
        });
        add("kick", "Kick", 3.0f, true, (t, p) -> {
            float k = s(t, 1.5f);
            p.rLeg(-1.1f * Math.max(0, k), 0, 0).lLeg(-1.1f * Math.max(0, -k), 0, 0);
            p.rArm(0.4f * k, 0, 0.2f).lArm(-0.4f * k, 0, -0.2f);
        });
        add("stomp", "Stomp", 3.0f, true, (t, p) -> {
            float k = s(t, 1.2f);
            p.rLeg(-0.6f * Math.max(0, k), 0, 0).lLeg(-0.6f * Math.max(0, -k), 0, 0);
            p.bounce = 0.8f * Math.abs(k);
        });
        add("sit", "Sit", 10.0f, true, (t, p) -> {
            p.rLeg(-HALF, 0.2f, 0).lLeg(-HALF, -0.2f, 0).rArm(-0.9f, -0.1f, 0)
             .lArm(-0.9f, 0.1f, 0);
            p.bounce = 10f; // sink to sitting height
        });
        add("spin", "Spin", 2.0f, false, (t, p) -> {
            // smooth(t / 2f) eases from 0 to 1 over the 2.0 length, so spin reaches a full 2π turn
            // at the end and stays there for larger t.
            p.spin = (float)(Math.PI * 2) * smooth(t / 2f);
            p.rArm(0, 0, 0.5f).lArm(0, 0, -0.5f);
        });
        add("nod_yes", "Nod Yes", 2.5f, false, (t, p) ->
                p.head(0.35f * s(t, 2.4f) * arc(t, 2.5f), 0, 0));
        add("shake_no", "Shake No", 2.5f, false, (t, p) ->
                p.head(0, 0.65f * s(t, 2.6f) * arc(t, 2.5f), 0));
        add("look_around", "Look Around", 4.0f, false, (t, p) ->
                p.head(0.05f, 0.9f * s(t, 0.5f), 0));
        add("stretch", "Stretch", 4.0f, false, (t, p) -> {
            float a = arc(t, 4.0f);
            p.rArm(-3.1f * a, 0, 0.1f * a).lArm(-3.1f * a, 0, -0.1f * a)
             .head(-0.3f * a, 0, 0);
            p.bend = -0.2f * a;
        });
    }

    private Emotes() {}

    /**
     * Read-only view over ALL; callers cannot add or remove emotes through it.
     */
    public static List<Emote> all() { return Collections.unmodifiableList(ALL); }
    /**
     * Both a null id and an unknown id return null.
     */
    public static Emote get(String id) { return id == null ? null : BY_ID.get(id); }

    // sine/cosine at a given rate (Hz) of pose time
    private static float s(float t, float rate) { return (float)Math.sin(Math.PI * 2 * rate * t); }
    /**
     * Cosine counterpart of s, with the same cycles-per-unit rate.
     */
    private static float c(float t, float rate) { return (float)Math.cos(Math.PI * 2 * rate * t); }
    // 0->1->0 envelope across a one-shot
    private static float arc(float t, float len) {
        // Clamping makes any t outside 0..len give sin(0) or sin(π), both about 0; at t = len/2, u
        // = 0.5 and the result is 1.
        float u = Math.max(0, Math.min(1, t / len));
        return (float)Math.sin(u * Math.PI);
    }
    /**
     * Smoothstep 3v²-2v³ on v clamped to 0..1: v = 0.5 gives 0.5, and v = 0.25 gives 0.15625.
     */
    private static float smooth(float v) { v = Math.max(0, Math.min(1, v)); return v * v * (3 - 2 * v); }

    private static void add(String id, String name, float len, boolean loop, Emote.PoseFn fn) {
        Emote e = new Emote(id, name, len, loop, fn);
        // The list and the map are filled together, so every emote reachable by index is also
        // reachable by its id.
        ALL.add(e); BY_ID.put(id, e);
    }
}
