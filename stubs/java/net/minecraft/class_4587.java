// Stand-in for Minecraft's 3D matrix stack.
package net.minecraft;

import java.util.ArrayDeque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
    private final ArrayDeque<Entry> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new Entry(new Matrix4f()));
    }

    public void method_22903() {
        stack.push(new Entry(new Matrix4f(stack.peek().matrix)));
    }

    public void method_22909() {
        stack.pop();
    }

    public void method_22904(double x, double y, double z) {
        stack.peek().matrix.translate((float) x, (float) y, (float) z);
    }

    public void method_22907(Quaternionf rotation) {
        stack.peek().matrix.rotate(rotation);
    }

    public void method_22905(float x, float y, float z) {
        stack.peek().matrix.scale(x, y, z);
    }

    public Entry method_23760() {
        return stack.peek();
    }

    /**
     * Only the position matrix is kept; the game's entry also keeps a normal matrix, updated by
     * rotations.
     */
    public static final class Entry {
        private final Matrix4f matrix;

        Entry(Matrix4f matrix) {
            this.matrix = matrix;
        }

        public Matrix4f method_23761() {
            return matrix;
        }
    }
}
