// Stand-in for Minecraft's render tick counter, handed to HUD renderers.
package net.minecraft;

public interface class_9779 {
}
