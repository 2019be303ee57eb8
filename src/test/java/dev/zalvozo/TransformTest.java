/*
 * Builds small ASM class trees by hand, runs EmoteTransform or ReplayTransform over them and
 * compares the instructions, flattened to short words by code(), with the report string each
 * transform leaves. The emote cases cover what the hook refuses and a call added before every
 * return. The replay cases cover wrapping only the first glfwSwapBuffers of the first class
 * accepted. ReplayTransform keeps process-wide state, so its test resets it and restores it
 * afterwards.
 */
package dev.zalvozo;

import static org.junit.jupiter.api.Assertions.*;
import static org.objectweb.asm.Opcodes.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.tree.*;

/** The two bytecode hooks on hand-built classes: what they refuse and where the call goes. */
class TransformTest {
    private static final String MODEL = "net/minecraft/class_99999", STATE = "(Lnet/minecraft/class_10034;)V";
    private static final String GLFW = "org/lwjgl/glfw/GLFW", SWAP = GLFW + ".glfwSwapBuffers";

    private static ClassNode node(String name, MethodNode... methods) {
        ClassNode c = new ClassNode();
        c.name = name;
        c.methods.addAll(List.of(methods));
        return c;
    }

    private static MethodNode method(int access, String name, String desc, AbstractInsnNode... code) {
        MethodNode m = new MethodNode(access, name, desc, null, null);
        for (AbstractInsnNode i : code) m.instructions.add(i);
        // Starting at 2 lets the later maxStack >= 4 check show that the emote hook grew it.
        m.maxStack = 2;
        return m;
    }

    private static MethodNode returning(int access, String name, String desc) {
        return method(access, name, desc, new InsnNode(RETURN));
    }

    /** The code as short words: load0, owner.name, return, or the opcode. */
    private static List<String> code(MethodNode m) {
        List<String> out = new ArrayList<>();
        for (AbstractInsnNode i : m.instructions) {
            // Calls become owner.name without a descriptor, and loads become load plus slot, for
            // LLOAD and ALOAD alike; labels report opcode -1 and are dropped.
            if (i instanceof MethodInsnNode mi) out.add(mi.owner + "." + mi.name);
            else if (i instanceof VarInsnNode v) out.add("load" + v.var);
            else if (i.getOpcode() >= 0) out.add(i.getOpcode() == RETURN ? "return" : "op" + i.getOpcode());
        }
        return out;
    }

    @Test
    void emoteHookRefusalsLeaveTheClassUntouched() {
        // Wrong argument, static, the class itself as argument, private: no candidate.
        assertFalse(EmoteTransform.transform(node(MODEL, returning(ACC_PUBLIC, "m", "(Ljava/lang/Object;)V"),
                returning(ACC_PUBLIC | ACC_STATIC, "s", STATE), returning(ACC_PUBLIC, "c", "(L" + MODEL + ";)V"),
                returning(ACC_PRIVATE, "p", STATE))));
        assertEquals("no matching pose method in " + MODEL, EmoteTransform.report);

        // Both methods are public, instance and single-argument, so the hook refuses to choose,
        // and a keeps its bare return.
        MethodNode a = returning(ACC_PUBLIC, "a", STATE), b = returning(ACC_PUBLIC, "b", "(Lnet/minecraft/class_12345;)V");
        assertFalse(EmoteTransform.transform(node(MODEL, a, b)));
        assertTrue(EmoteTransform.report.startsWith("ambiguous pose method: "), EmoteTransform.report);
        assertEquals(List.of("return"), code(a));

        // Ending in ATHROW leaves no RETURN to hook before, so both instructions stay.
        MethodNode throwing = method(ACC_PUBLIC, "t", STATE, new InsnNode(ACONST_NULL), new InsnNode(ATHROW));
        assertFalse(EmoteTransform.transform(node(MODEL, throwing)));
        assertEquals("pose method has no return: t", EmoteTransform.report);
        assertEquals(2, throwing.instructions.size());
    }

    @Test
    void emoteHookCallsAfterAnglesBeforeEveryReturn() {
        // Two exits, the fall-through after IFNULL and the one at skip, each need the hook; the
        // static method beside them must stay as it is.
        LabelNode skip = new LabelNode();
        MethodNode pose = method(ACC_PUBLIC, "setAngles", STATE, new VarInsnNode(ALOAD, 1),
                new JumpInsnNode(IFNULL, skip), new InsnNode(RETURN), skip, new InsnNode(RETURN));
        MethodNode other = returning(ACC_PUBLIC | ACC_STATIC, "s", STATE);
        assertTrue(EmoteTransform.transform(node(MODEL, other, pose)));
        String hook = "dev/zalvozo/EmoteHook.afterAngles";
        // Each RETURN is preceded by load0, load1 and the afterAngles call; the skip label
        // vanishes in code(), so the second block follows directly.
        assertEquals(List.of("load1", "op" + IFNULL, "load0", "load1", hook, "return", "load0", "load1", hook, "return"), code(pose));
        assertEquals(List.of("return"), code(other));
        assertTrue(pose.maxStack >= 4);
        assertTrue(EmoteTransform.report.endsWith("(2 exits)"), EmoteTransform.report);
    }

    private static MethodNode swapping(String name, String owner) {
        return method(ACC_PUBLIC, name, "()V", new VarInsnNode(LLOAD, 1),
                new MethodInsnNode(INVOKESTATIC, owner, "glfwSwapBuffers", "(J)V", false), new VarInsnNode(LLOAD, 1),
                new MethodInsnNode(INVOKESTATIC, owner, "glfwSwapBuffers", "(J)V", false), new InsnNode(RETURN));
    }

    @Test
    void replayHookGoesBeforeTheFirstSwapOfTheFirstClassOnly() throws Exception {
        // The real swap classes take the hook as they load: load them all before the reset.
        for (String target : new String[]{"class_310", "class_4493", "class_1041"})
            Class.forName("net.minecraft." + target, false, getClass().getClassLoader());
        // Saves what the real classes left, since resetForTests clears it.
        boolean wasHooked = ReplayTransform.hooked();
        String wasReport = ReplayTransform.report;
        ReplayTransform.resetForTests();
        try {
            assertFalse(ReplayTransform.transform(node("a/NoSwap", swapping("draw", "other/Window"))));
            assertEquals("no buffer swap found in a/NoSwap", ReplayTransform.report);
            assertFalse(ReplayTransform.hooked());

            MethodNode first = swapping("render", GLFW), second = swapping("flip", GLFW);
            assertTrue(ReplayTransform.transform(node("a/Window", returning(ACC_PUBLIC, "init", "()V"), first, second)));
            // beforeSwap sits between the handle load and the first swap of render only; flip
            // keeps its code as built.
            assertEquals(List.of("load1", "dev/zalvozo/ReplayCapture.beforeSwap", SWAP, "load1", SWAP, "return"), code(first));
            assertEquals(List.of("load1", SWAP, "load1", SWAP, "return"), code(second));
            assertEquals("hooked a/Window.render()V", ReplayTransform.report);

            MethodNode later = swapping("render", GLFW);
            // After one class is hooked, the same shape in a later class is refused and left
            // unchanged.
            assertFalse(ReplayTransform.transform(node("a/Later", later)));
            assertEquals(List.of("load1", SWAP, "load1", SWAP, "return"), code(later));
        } finally {
            // Back to what the real classes left.
            ReplayTransform.resetForTests();
            // Hooking a throwaway class is the only way shown to set hooked() back to true.
            if (wasHooked) ReplayTransform.transform(node("a/Restore", swapping("r", GLFW)));
            ReplayTransform.report = wasReport;
        }
    }
}
