// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.PoseStack: stack of 2D scale + translate (z kept for depth).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    /** One pose: screen = local * scale + offset; z is the depth of what is drawn. */
    public static final class Pose {
        public float sx = 1, sy = 1, sz = 1, tx, ty, tz;

        Pose copy() {
            Pose p = new Pose();
            p.sx = sx; p.sy = sy; p.sz = sz; p.tx = tx; p.ty = ty; p.tz = tz;
            return p;
        }
    }

    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose());
    }

    public void m_252880_(float x, float y, float z) {
        Pose p = stack.peek();
        p.tx += x * p.sx;
        p.ty += y * p.sy;
        p.tz += z * p.sz;
    }

    public void m_85841_(float x, float y, float z) {
        Pose p = stack.peek();
        p.sx *= x;
        p.sy *= y;
        p.sz *= z;
    }

    public void m_85836_() {
        stack.push(stack.peek().copy());
    }

    public void m_85849_() {
        if (stack.size() > 1) stack.pop();
    }

    public Pose last() {
        return stack.peek();
    }

    public float x(float x) {
        return x * last().sx + last().tx;
    }

    public float y(float y) {
        return y * last().sy + last().ty;
    }

    public float z() {
        return last().tz;
    }
}
