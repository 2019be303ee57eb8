// Stand-in for Minecraft's mouse: the wheel goes to the open screen, else it moves the hotbar slot.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_312 {
    private final class_310 client;

    class_312(class_310 client) {
        this.client = client;
    }

    void setup(long window) {
        GLFW.glfwSetScrollCallback(window, (handle, horizontal, vertical) -> method_1598(handle, horizontal, vertical));
    }

    private void method_1598(long window, double horizontal, double vertical) {
        if (vertical == 0) return;
        if (client.field_1755 != null) {
            System.out.println("scrolled screen " + vertical);
        } else if (client.field_1724 != null) {
            client.selectedSlot = Math.floorMod(client.selectedSlot - (int) Math.signum(vertical), 9);
            System.out.println("hotbar slot " + (client.selectedSlot + 1));
        }
    }
}
