// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.DisplayInfo: title, description and frame of an advancement.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public class DisplayInfo {
    private final Component title;
    private final Component description;
    private final FrameType frame;
    private final boolean announceChat;

    public DisplayInfo(Component title, Component description, FrameType frame, boolean announceChat) {
        this.title = title;
        this.description = description;
        this.frame = frame;
        this.announceChat = announceChat;
    }

    public Component m_14977_() {
        return title;
    }

    public FrameType m_14992_() {
        return frame;
    }

    public boolean shouldAnnounceChat() {
        return announceChat;
    }
}
