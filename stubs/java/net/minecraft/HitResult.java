// Stand-in for Minecraft's crosshair target.
package net.minecraft;

public abstract class HitResult {
}
