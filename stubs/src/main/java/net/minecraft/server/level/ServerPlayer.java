// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayer: a logged-in player; messages print as the player would see them.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.food.FoodData;

public class ServerPlayer extends Player {
    /** The launcher's link to the local client: closed screens and newly opened menus. */
    public interface ClientLink {
        default void closeScreen(ServerPlayer player) {
        }

        /** A menu was opened on the server: the link may attach its synchronizer. */
        default void menuOpened(ServerPlayer player, AbstractContainerMenu menu) {
        }
    }

    public static ClientLink clientLink = new ClientLink() {
    };
    public final MinecraftServer f_8924_;
    private final ServerStatsCounter stats;
    private final PlayerAdvancements advancements;
    private GameType gameMode = GameType.SURVIVAL;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
        this.stats = new ServerStatsCounter(server.getWorldFolder().resolve("stats").resolve(profile.getId() + ".json"));
        this.advancements = new PlayerAdvancements(server.getWorldFolder().resolve("advancements").resolve(profile.getId() + ".json"),
                server.m_129889_());
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public void m_213846_(Component message) {
        deliver(message, false);
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        deliver(message, actionBar);
    }

    private void deliver(Component message, boolean actionBar) {
        // Prints the line to standard output, where vanilla sends it to the player's client as a
        // chat packet.
        System.out.println((actionBar ? "[actionbar] " : "[chat] ") + m_36316_().getName() + ": " + message.getString());
    }

    public ServerStatsCounter m_8951_() {
        return stats;
    }

    public void awardStat(Stat<?> stat, int amount) {
        stats.increment(this, stat, amount);
    }

    public PlayerAdvancements m_8960_() {
        return advancements;
    }

    public void setGameMode(GameType mode) {
        gameMode = mode;
    }

    @Override
    public boolean m_7500_() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return gameMode == GameType.SPECTATOR;
    }

    /** 4 for operators, 0 otherwise (as the dedicated server's default op level). */
    public int permissionLevel() {
        // Every operator gets 4 here, where vanilla reads each operator's own level from its ops
        // list entry.
        return f_8924_.m_6846_().isOp(m_36316_()) ? 4 : 0;
    }

    public int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    /** Starts syncing a freshly opened menu (broadcastChanges runs every tick from now on). */
    public void initMenu(AbstractContainerMenu menu) {
        f_36096_ = menu;
        clientLink.menuOpened(this, menu);
        menu.m_38946_();
    }

    public void m_6915_() {
        clientLink.closeScreen(this);
        doCloseContainer();
    }

    @Override
    public void die(DamageSource source) {
        boolean wasDead = dead;
        super.die(source);
        if (wasDead || !dead) return; // already dead, or the death event was cancelled
        awardStat(new net.minecraft.resources.ResourceLocation("deaths"), 1);
        if (source.m_7639_() != null) awardStat(net.minecraft.stats.Stats.f_12987_.m_12902_(source.m_7639_().m_6095_()), 1);
        if (f_36096_ != inventoryMenu) m_6915_();
        if (!m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) {
            f_36078_ = 0;
            f_36080_ = 0f;
            totalExperience = 0;
        }
    }

    /** Back to life at the world spawn with full health and food (the respawn screen's button). */
    public void respawn() {
        revive();
        m_21219_();
        m_7911_(0f);
        m_21153_(m_21233_());
        foodData = new FoodData();
        m_20301_(m_6062_());
        // Revives this same object at a fixed spot, where vanilla's respawn builds a new
        // ServerPlayer and places it at the bed or world spawn.
        setPos(0.5, Level.SEA_LEVEL + 1, 0.5);
    }

    @Override
    public void tick() {
        super.tick();
        f_36096_.m_38946_();
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        super.save(tag);
        tag.m_128405_("playerGameType", gameMode.ordinal());
        return tag;
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        if (tag.m_128441_("playerGameType")) gameMode = GameType.values()[Math.floorMod(tag.m_128451_("playerGameType"), 4)];
    }

    public void saveExtras() {
        stats.save();
        advancements.save();
    }
}
