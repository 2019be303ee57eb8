// Stand-in for Minecraft's interface of a screen element (a bound of Screen.addDrawableChild).
package net.minecraft;

public interface class_364 {
}
