/*
 * Patches one class's bytecode with ASM. It scans each method's instructions for a static call to
 * GLFW.glfwSwapBuffers and inserts a static call to ReplayCapture.beforeSwap just before the first
 * match, then stops. The hooked flag limits the patch to one class across all calls, and report
 * holds the outcome as text. transform is synchronized, so two classes processed at the same time
 * cannot both be hooked.
 */
package dev.zalvozo;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Transformer that installs, before the first glfwSwapBuffers call it finds,
 * the hook that calls {@link ReplayCapture#beforeSwap()}.
 */
public final class ReplayTransform {
    public static volatile String report = "not run yet";

    private static volatile boolean hooked;

    private ReplayTransform() {
    }

    public static boolean hooked() {
        return hooked;
    }

    public static synchronized boolean transform(ClassNode cn) {
        // Once a hook is in place, later classes are left untouched and false is returned.
        if (hooked) return false;
        for (MethodNode m : cn.methods) {
            for (AbstractInsnNode a : m.instructions.toArray()) {
                if (!(a instanceof MethodInsnNode mi)) continue;
                if (mi.getOpcode() == Opcodes.INVOKESTATIC
                        && mi.owner.equals("org/lwjgl/glfw/GLFW")
                        && mi.name.equals("glfwSwapBuffers")) {
                    InsnList code = new InsnList();
                    code.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                            "dev/zalvozo/ReplayCapture", "beforeSwap", "()V", false));
                    // The hook takes no arguments and returns nothing, so inserting it before the
                    // swap call leaves the stack as the original code expects it.
                    m.instructions.insertBefore(mi, code);
                    hooked = true;
                    report = "hooked " + cn.name + "." + m.name + m.desc;
                    return true;
                }
            }
        }
        if (!hooked) report = "no buffer swap found in " + cn.name;
        return false;
    }

    /** Tests only: returns to a clean state. */
    static void resetForTests() {
        hooked = false;
        report = "not run yet";
    }
}
