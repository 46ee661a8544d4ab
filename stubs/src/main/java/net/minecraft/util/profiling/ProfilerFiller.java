// Stand-in for Minecraft 1.20.1's net.minecraft.util.profiling.ProfilerFiller: profiler handed to reload listeners; records nothing.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller INACTIVE = new ProfilerFiller() {
    };
}
