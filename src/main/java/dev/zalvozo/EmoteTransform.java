package dev.zalvozo;

import java.util.regex.Pattern;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Bytecode half of the emote feature. Finds the model pose method by shape - the single public,
 * non-static, non-abstract, non-bridge, non-synthetic void method taking exactly one obfuscated
 * {@code class_NNNNN} argument that is not the class itself - and inserts a call to
 * {@link EmoteHook#afterAngles} with the model and that argument before every return.
 *
 * Nothing is injected unless a single such method with at least one return is found; a miss
 * leaves the class untouched and {@link #report} saying why.
 */
public final class EmoteTransform {

    /** Outcome of the last transform attempt. */
    public static volatile String report = "not run yet";
    /**
     * Set only after a successful injection and never cleared.
     */
    private static volatile boolean hooked;

    /** Matches a void method taking exactly one obfuscated arg and nothing else - the model pose method. */
    private static final Pattern DESC =
            Pattern.compile("\\(Lnet/minecraft/class_\\d{5,};\\)V");
    /** Access flags that disqualify a candidate: static, bridge, abstract, synthetic. */
    private static final int BAD = Opcodes.ACC_STATIC | Opcodes.ACC_BRIDGE | Opcodes.ACC_ABSTRACT | Opcodes.ACC_SYNTHETIC;

    private EmoteTransform() {}

    public static boolean hooked() {
        return hooked;
    }

    public static boolean transform(ClassNode node) {
        MethodNode target = null;
        int matches = 0;
        StringBuilder found = new StringBuilder();
        for (MethodNode m : node.methods) {
            if ((m.access & Opcodes.ACC_PUBLIC) != 0 && (m.access & BAD) == 0 && DESC.matcher(m.desc).matches()
                    && !m.desc.contains(node.name)) {
                matches++;
                target = m;
                found.append(m.name).append(m.desc).append(' ');
            }
        }
        // Exactly one candidate is required; with several, none can be told apart, so the class is
        // left unchanged.
        if (matches != 1) {
            report = matches == 0 ? "no matching pose method in " + node.name : "ambiguous pose method: " + found;
            return false;
        }
        int exits = 0;
        // toArray takes a snapshot, so inserted instructions are not revisited. Only void RETURN
        // exits get the call; an exit by throw skips it.
        for (AbstractInsnNode insn : target.instructions.toArray()) {
            if (insn.getOpcode() == Opcodes.RETURN) {
                // EmoteHook.afterAngles(this, arg)
                InsnList call = new InsnList();
                // Slot 0 is this and slot 1 is the single argument, which holds because the method
                // is non-static with one reference parameter.
                call.add(new VarInsnNode(Opcodes.ALOAD, 0));
                call.add(new VarInsnNode(Opcodes.ALOAD, 1));
                call.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "dev/zalvozo/EmoteHook", "afterAngles",
                        "(Ljava/lang/Object;Ljava/lang/Object;)V", false));
                target.instructions.insertBefore(insn, call);
                exits++;
            }
        }
        if (exits == 0) {
            report = "pose method has no return: " + target.name;
            return false;
        }
        // The call pushes two references at each return, and 4 covers them.
        target.maxStack = Math.max(target.maxStack, 4);
        hooked = true;
        report = "hooked " + node.name + "." + target.name + target.desc + " (" + exits + " exits)";
        return true;
    }
}
