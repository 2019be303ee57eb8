package dev.zalvozo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Runtime half of the emote transform. Called at every exit of the model pose method that
 * {@link EmoteTransform} hooks. For any player we are animating it pushes a corrective pose on
 * top of what vanilla computed.
 *
 * <p>It only touches the seven biped part fields (head, hat, body, right arm, left arm, right
 * leg, left leg) and the first six float fields of each part, found by reflection and checked
 * against a real instance before anything is written.
 */
public final class EmoteHook {

    // Part indices: head, hat, body, rightArm, leftArm, rightLeg, leftLeg.
    private static final int HEAD = 0, HAT = 1, BODY = 2, RARM = 3, LARM = 4, RLEG = 5, LLEG = 6;
    /** Part field indices within the six read floats. */
    private static final int PX = 0, PY = 1, PZ = 2, RX = 3, RY = 4, RZ = 5;
    /** Hip height: the pivot the bend blend rotates the body, head and arms around. */
    private static final float HIP = 12f;

    /**
     * Discovery runs once per process. A failed check stays failed until resetForTests, so the
     * hook never writes into a layout that did not pass the check.
     */
    private static boolean layoutChecked, layoutOk;
    private static Field[] partFields;
    private static Field[] floatFields;
    private static Class<?> biped;

    /** Position fields inside the render state, discovered once per state class. */
    private static Class<?> stateClass;
    /**
     * Cached against stateClass. Null means that state class has fewer than three instance
     * doubles, and every call for it returns null without scanning again.
     */
    private static Field[] stateXyz;

    /**
     * Once this passes 25, afterAngles returns at its first check every time; only resetForTests
     * clears it.
     */
    private static int failures;
    /** Diagnostics: how often the hook ran, how often it applied a pose, and the last failure seen. */
    public static volatile long calls, applied;
    public static volatile String problem = "";

    private EmoteHook() {}

    /** Called at the end of the hooked pose method with the model and its render state. */
    public static void afterAngles(Object model, Object state) {
        calls++;
        // This check comes first so that, with nothing active, the hook costs only the counter
        // increment.
        if (!EmotePlayer.any || failures > 25) return;
        try {
            double[] pos = statePos(state);
            if (pos == null) return;
            EmotePlayer.Active a = EmotePlayer.nearest(pos[0], pos[1], pos[2]);
            if (a == null) return;
            // One shared buffer is reused for every call instead of allocating per frame; pose()
            // resets it before filling.
            Pose p = POSE;
            float strength = EmotePlayer.pose(a, p);
            // A strength of 0 means fully faded out, so nothing is written and the vanilla pose
            // stands.
            if (strength <= 0f || !layout(model)) return;
            apply(model, p, strength);
            applied++;
        } catch (Throwable t) {
            failures++;
            problem = t.toString();
        }
    }

    /** Read the base position out of a render state object: the first three instance double
     * fields of its class hierarchy, base class first. */
    private static double[] statePos(Object state) throws Exception {
        if (state == null) return null;
        // The class is rescanned only when a different state class arrives; if two classes
        // alternate, each switch rescans.
        if (stateClass != state.getClass()) {
            stateClass = state.getClass();
            List<Class<?>> hier = new ArrayList<>();
            for (Class<?> c = stateClass; c != null && c != Object.class; c = c.getSuperclass())
                hier.add(0, c); // base first
            List<Field> xyz = new ArrayList<>();
            for (Class<?> c : hier)
                for (Field f : c.getDeclaredFields())
                    if (f.getType() == double.class
                            && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        xyz.add(f);
                    }
            // Fields keep declaration order within each class. With fewer than three doubles,
            // lookups for this class are disabled.
            stateXyz = xyz.size() >= 3 ? new Field[] {xyz.get(0), xyz.get(1), xyz.get(2)} : null;
        }
        if (stateXyz == null) return null;
        return new double[] {
                stateXyz[0].getDouble(state), stateXyz[1].getDouble(state), stateXyz[2].getDouble(state)
        };
    }

    private static boolean layout(Object model) throws Exception {
        // Resolved once by name and kept. A model of another type returns false without setting
        // layoutChecked, so discovery waits for the first matching model.
        if (biped == null) biped = Class.forName("net.minecraft.class_572");
        if (!biped.isInstance(model)) return false;
        if (layoutChecked) return layoutOk;
        layoutChecked = true;
        layoutOk = discover(model);
        if (!layoutOk) problem = "model layout not recognised";
        return layoutOk;
    }

    /** Resolve the standard fields once: 7 ModelPart fields then 6 float fields, and sanity-check
     * them against a real instance before ever writing. */
    private static boolean discover(Object model) throws Exception {
        Class<?> modelPart = Class.forName("net.minecraft.class_630");
        List<Field> parts = new ArrayList<>();
        for (Field f : biped.getDeclaredFields())
            if (f.getType() == modelPart && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                parts.add(f);
            }
        List<Field> floats = new ArrayList<>();
        for (Field f : modelPart.getDeclaredFields())
            if (f.getType() == float.class && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                floats.add(f);
            }
        // getDeclaredFields order is used as is; the pivot check below guards against an
        // unexpected order.
        if (parts.size() < 7 || floats.size() < 6) return false;
        partFields = parts.subList(0, 7).toArray(new Field[0]);
        floatFields = floats.subList(0, 6).toArray(new Field[0]);
        // sanity check against the biped pivots: arms well out to the sides, legs just off
        // centre, head centred, right leg hanging from hip height
        float rax = floatFields[PX].getFloat(partFields[RARM].get(model));
        float lax = floatFields[PX].getFloat(partFields[LARM].get(model));
        float rlx = floatFields[PX].getFloat(partFields[RLEG].get(model));
        float llx = floatFields[PX].getFloat(partFields[LLEG].get(model));
        float hx = floatFields[PX].getFloat(partFields[HEAD].get(model));
        float rly = floatFields[PY].getFloat(partFields[RLEG].get(model));
        // For example, right arm x -5, left arm x 5, legs x -1.9 and 1.9, head x 0 and right leg y
        // 12 pass.
        return rax < -3f && lax > 3f && rlx < -0.5f && rlx > -3.5f && llx > 0.5f && llx < 3.5f
                && Math.abs(hx) < 0.5f && rly > 8f;
    }

    /** Blend the pose onto the model fields: euler angles move toward the target, bend and spin
     * turn parts around the hip and the vertical axis, bounce is added flat. */
    private static void apply(Object model, Pose p, float a) throws Exception {
        // read everything we might change, keyed [part][PX..RZ]
        float[][] v = new float[7][6];
        Object[] parts = new Object[7];
        for (int i = 0; i < 7; i++) {
            parts[i] = partFields[i].get(model);
            // All seven parts are read, hat included, so the write-back can restore every field in
            // one pass.
            for (int f = 0; f < 6; f++) v[i][f] = floatFields[f].getFloat(parts[i]);
        }
        // pose rotations are given for head, body, arms and legs; NaN leaves an angle alone
        int[] limbs = {HEAD, BODY, RARM, LARM, RLEG, LLEG};
        for (int k = 0; k < 6; k++) {
            int i = limbs[k];
            for (int j = 0; j < 3; j++) // x, y, z rotation
                if (!Float.isNaN(p.r[k * 3 + j])) v[i][RX + j] += (p.r[k * 3 + j] - v[i][RX + j]) * a;
        }
        // bend: tilt the upper body around the hip
        if (p.bend != 0f) {
            // Rotation in the Y-Z plane about y = HIP, z = 0. With b = pi/2, a part at y 0, z 0
            // moves to y 12, z -12. Legs are left out so they stay planted.
            float b = p.bend * a, c = (float) Math.cos(b), s = (float) Math.sin(b);
            for (int i : new int[] {HEAD, BODY, RARM, LARM}) {
                float y = v[i][PY] - HIP, z = v[i][PZ];
                v[i][PY] = HIP + y * c - z * s;
                v[i][PZ] = y * s + z * c;
                v[i][RX] += b; // the part turns too
            }
        }
        // spin: turn the whole figure around the vertical axis
        if (p.spin != 0f) {
            // Turns about the vertical axis through x = 0, z = 0. Unlike bend, the legs are
            // included. It runs after bend, so the bent figure spins as a whole.
            float t = p.spin * a, c = (float) Math.cos(t), s = (float) Math.sin(t);
            for (int i : new int[] {HEAD, BODY, RARM, LARM, RLEG, LLEG}) {
                float x = v[i][PX], z = v[i][PZ];
                v[i][PX] =  x * c + z * s;
                v[i][PZ] = -x * s + z * c;
                v[i][RY] += t;
            }
        }
        if (p.bounce != 0f) {
            // Bounce is scaled by strength but not blended toward a target; it adds to whatever
            // height vanilla set.
            for (int i : new int[] {HEAD, BODY, RARM, LARM, RLEG, LLEG}) v[i][PY] += p.bounce * a;
        }
        // hat copies the head
        System.arraycopy(v[HEAD], 0, v[HAT], 0, 6);
        // write back
        for (int i = 0; i < 7; i++)
            for (int f = 0; f < 6; f++) floatFields[f].setFloat(parts[i], v[i][f]);
    }

    private static final Pose POSE = new Pose();

    /** Human-readable hook state. */
    public static String status() {
        // Ordered from most basic to least: not hooked, never called, failure, layout mismatch,
        // then activity.
        if (!EmoteTransform.hooked()) return "§cNot hooked: " + EmoteTransform.report;
        if (calls == 0) return "§eHooked, waiting for a player model to be drawn";
        if (!problem.isEmpty()) return "§cProblem: " + problem;
        if (layoutChecked && !layoutOk) return "§cModel layout not recognised";
        if (applied == 0) return "§aHooked (" + calls + " calls), no emote shown yet";
        return "§aActive (" + applied + " frames drawn)";
    }

    /** Test support. */
    static void resetForTests() {
        layoutChecked = false;
        layoutOk = false;
        partFields = null;
        floatFields = null;
        biped = null;
        stateClass = null;
        stateXyz = null;
        failures = 0;
        calls = applied = 0;
        problem = "";
    }
}
