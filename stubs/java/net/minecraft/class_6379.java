// Stand-in for Minecraft's interface of something selectable by narration (a bound of Screen.addDrawableChild).
package net.minecraft;

public interface class_6379 {
}
