// Stand-in for Forge's net.minecraftforge.client.settings.KeyConflictContext: where a key mapping is active (anywhere, in a screen, in game).
package net.minecraftforge.client.settings;


public enum KeyConflictContext {
    UNIVERSAL,
    GUI,
    IN_GAME;

}
