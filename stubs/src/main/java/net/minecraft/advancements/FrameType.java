// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.FrameType: the frame of an advancement (task, goal, challenge).
package net.minecraft.advancements;

public enum FrameType {
    TASK("task"),
    CHALLENGE("challenge"),
    GOAL("goal");

    private final String name;

    FrameType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static FrameType byName(String name) {
        for (FrameType type : values()) if (type.name.equals(name)) return type;
        throw new IllegalArgumentException("Unknown frame type '" + name + "'");
    }
}
