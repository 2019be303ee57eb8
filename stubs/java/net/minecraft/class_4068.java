// Stand-in for Minecraft's interface of something drawable (a bound of Screen.addDrawableChild).
package net.minecraft;

public interface class_4068 {
}
