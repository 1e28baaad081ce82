/* Stand-in for Minecraft's pose stack: a 2D translate and scale applied to what GuiGraphics records. */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Keeps only a 2D offset and scale and ignores z, unlike Minecraft's full 3D matrix stack.
 */
public class PoseStack {
    private final Deque<float[]> stack = new ArrayDeque<>();
    private float[] pose = {0, 0, 1, 1};

    public void pushPose() {
        stack.push(pose.clone());
    }

    public void popPose() {
        pose = stack.pop();
    }

    public void translate(float x, float y, float z) {
        pose[0] += x * pose[2];
        pose[1] += y * pose[3];
    }

    public void scale(float x, float y, float z) {
        pose[2] *= x;
        pose[3] *= y;
    }

    public int x(float localX) {
        return Math.round(pose[0] + localX * pose[2]);
    }

    public int y(float localY) {
        return Math.round(pose[1] + localY * pose[3]);
    }
}
