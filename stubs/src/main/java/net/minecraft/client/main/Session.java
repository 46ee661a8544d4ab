// Stand-in plumbing (no Minecraft counterpart): one run of the game (integrated server, local client, the link between them) and its actions.
package net.minecraft.client.main;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketTransport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one game in a single thread: an integrated server, one client and a queue of client tasks
 * that carries what the game would send as packets. The constructor loads server configs, fires
 * the startup events and logs in the local player. Each action then goes through run, which
 * records the printed lines, and perform, which dispatches the action. In the game the integrated
 * server runs on its own thread and neither side waits for the other; here server tasks and client
 * tasks take turns in pump, so each action's effects are settled before the next action starts.
 */
public final class Session {
    private static final Logger LOGGER = LoggerFactory.getLogger(Session.class);
    public static final String LOCAL_NAME = "Dev";

    private final MinecraftServer server;
    private final Commands commands = new Commands();
    private final Minecraft mc = Minecraft.m_91087_();
    private final Queue<Runnable> toClient = new ArrayDeque<>();
    private final List<String> lines = new ArrayList<>();
    private ServerPlayer local;
    private boolean stopped;

    Session(Path world, long seedForNewWorld) {
        try {
            Files.createDirectories(world);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server = new MinecraftServer(world, seedForNewWorld);
        lines.addAll(Main.recordLines(() -> {
            ModLoader.loadConfigs(ModConfig.Type.SERVER, world.resolve("serverconfig"));
            AddReloadListenerEvent reload = new AddReloadListenerEvent();
            MinecraftForge.EVENT_BUS.post(reload);
            server.reloadResources(reload.getListeners());
            MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
            server.runAllTasks();
            link();
            join(LOCAL_NAME, true);
        }));
    }

    public MinecraftServer server() {
        return server;
    }

    /** The player actions run as, who is also the player at the client (`as` chooses another). */
    public ServerPlayer player() {
        return local;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Every line printed since the start. */
    public List<String> lines() {
        return lines;
    }

    /** Runs the actions one after another; returns the lines they printed. */
    public List<String> run(String... actions) {
        List<String> out = new ArrayList<>();
        for (String action : actions) out.addAll(run(action));
        return out;
    }

    /** Runs one action line; returns the lines it printed. */
    public List<String> run(String action) {
        List<String> out = Main.recordLines(() -> {
            String line = action.strip();
            if (line.isEmpty() || line.startsWith("#")) return;
            if (stopped) throw new IllegalStateException("The game has stopped");
            try {
                perform(line);
            } catch (RuntimeException e) {
                LOGGER.error("Action failed: {}", line, e);
                System.out.println("error: " + line + ": " + e);
            }
        });
        lines.addAll(out);
        return out;
    }

    // ---------------------------------------------------------------- the link between server and client

    private void link() {
        PacketTransport.localPlayer = () -> local;
        PacketTransport.toServer = (sender, task) -> server.execute(task);
        // Messages for any player other than the one seated at the client are dropped, because
        // only one client exists here; in the game each player's packets reach that player's own
        // client.
        PacketTransport.toClient = (receiver, task) -> {
            if (receiver == local && local != null) toClient.add(task);
        };
        NetworkHooks.clientScreenOpener = (type, containerId, title, extra) -> {
            LocalPlayer player = mc.f_91074_;
            AbstractContainerMenu menu = IForgeMenuType.create((net.minecraft.world.inventory.MenuType) type, containerId, player.m_150109_(), extra);
            if (MenuScreens.create(type, menu, player.m_150109_(), title) == null) LOGGER.warn("No screen for menu type {}", type);
        };
        AbstractContainerScreen.slotClicks = (menu, slotId, button, type, player) -> server.execute(() -> {
            AbstractContainerMenu open = local.f_36096_;
            if (open.containerId != menu.containerId) return;
            open.clicked(slotId, button, type, local);
            open.m_38946_();
        });
        AbstractContainerScreen.onClosed = menu -> {
            mc.f_91074_.f_36096_ = mc.f_91074_.inventoryMenu;
            server.execute(() -> {
                if (local.f_36096_ != local.inventoryMenu && local.f_36096_.containerId == menu.containerId) local.doCloseContainer();
            });
        };
        ServerPlayer.clientLink = new ServerPlayer.ClientLink() {
            @Override
            public void closeScreen(ServerPlayer player) {
                if (player != local) return;
                toClient.add(() -> {
                    mc.f_91074_.f_36096_ = mc.f_91074_.inventoryMenu;
                    if (mc.f_91080_ instanceof AbstractContainerScreen<?>) mc.setScreen(null);
                });
            }

            @Override
            public void menuOpened(ServerPlayer player, AbstractContainerMenu menu) {
                if (player == local) menu.setSynchronizer(synchronizer());
            }
        };
    }

    /** Slot and carried-stack changes of the local player's server menus, applied to the client's copy of the menu. */
    private AbstractContainerMenu.Synchronizer synchronizer() {
        return new AbstractContainerMenu.Synchronizer() {
            @Override
            public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
                int id = menu.containerId;
                toClient.add(() -> {
                    AbstractContainerMenu mine = clientMenu(id);
                    if (mine != null) mine.setItem(slot, stack);
                });
            }

            @Override
            public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
                int id = menu.containerId;
                toClient.add(() -> {
                    AbstractContainerMenu mine = clientMenu(id);
                    if (mine != null) mine.m_142503_(stack);
                });
            }
        };
    }

    private AbstractContainerMenu clientMenu(int containerId) {
        LocalPlayer player = mc.f_91074_;
        if (player == null) return null;
        if (containerId == 0) return player.inventoryMenu;
        return player.f_36096_.containerId == containerId ? player.f_36096_ : null;
    }

    /** Delivers everything in flight: server work (received messages, queued tasks), then client work, until both are idle. */
    public void pump() {
        // The loop alternates server tasks and queued client tasks until no client task is left,
        // rather than both sides running at once as in the game, and gives up after 1000 rounds.
        for (int round = 0; round < 1000; round++) {
            server.runAllTasks();
            if (toClient.isEmpty()) return;
            Runnable task;
            while ((task = toClient.poll()) != null) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    LOGGER.error("Error handling a message on the client", e);
                }
            }
        }
        LOGGER.warn("Messages keep bouncing between client and server; stopped pumping");
    }

    /** One game tick: the server tick (with its events), then the client tick and one frame. */
    public void tick() {
        // The server tick, client tick and frame run one after another instead of in parallel as
        // in the game; the clock then moves 50 ms, which matches 20 ticks per second.
        server.tickServer();
        pump();
        mirrorLocalPlayer();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        mc.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        pump();
        Main.clockMillis += 50;
        frame();
    }

    /** Draws one frame (screens send what their render pass decides, such as the open tab), then delivers messages. */
    private void frame() {
        try {
            mc.renderFrame();
        } catch (RuntimeException e) {
            LOGGER.error("Error rendering a frame", e);
        }
        pump();
    }

    /** What vanilla's play packets keep current on the client: level and clocks, health, experience, effects. */
    private void mirrorLocalPlayer() {
        // The values are copied straight from the server player instead of arriving in packets, so
        // only the values copied below follow the server; effects are cleared and added again on
        // every call.
        LocalPlayer player = mc.f_91074_;
        if (player == null || local == null) return;
        if (mc.f_91073_.m_46472_() != local.m_9236_().m_46472_()) {
            mc.f_91073_ = new ClientLevel(local.m_9236_().m_46472_(), server.getSeed(), server.getGameRules());
            mc.f_91073_.m_47205_(player);
        }
        mc.f_91073_.syncTime(local.m_9236_());
        player.m_21153_(local.m_21223_());
        player.f_36078_ = local.f_36078_;
        player.f_36080_ = local.f_36080_;
        player.totalExperience = local.totalExperience;
        player.m_21219_();
        for (MobEffectInstance effect : local.m_21220_()) player.m_7292_(effect);
    }

    // ---------------------------------------------------------------- players

    private ServerPlayer join(String name, boolean operator) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        if (server.m_6846_().getPlayerByName(name) != null) throw new IllegalArgumentException(name + " is already playing");
        if (operator) server.m_6846_().op(profile);
        ServerPlayer player = server.m_6846_().login(profile);
        if (local == null) {
            seat(player);
            NetworkRegistry.checkVersions();
            MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED));
        }
        System.out.println("[join] " + name);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        pump();
        return player;
    }

    /** Puts the player at the client: its open screen closes, then its player, inventory and messages are that player's. */
    private void seat(ServerPlayer player) {
        // One client can be switched between several server players here, which the game does not
        // do; the old player's inventory menu stops updating the client before a new LocalPlayer
        // and ClientLevel replace the old ones.
        if (local != null) {
            if (mc.f_91080_ != null) mc.setScreen(null);
            pump();
            local.inventoryMenu.setSynchronizer(null);
        }
        local = player;
        ClientLevel level = new ClientLevel(player.m_9236_().m_46472_(), server.getSeed(), server.getGameRules());
        LocalPlayer client = new LocalPlayer(level, player.m_36316_());
        level.m_47205_(client);
        mc.f_91073_ = level;
        mc.f_91074_ = client;
        mc.f_91080_ = null;
        player.inventoryMenu.setSynchronizer(synchronizer());
        mirrorLocalPlayer();
    }

    /** Saves the world and stops: the client logs out, the server closes menus, saves and shuts down. */
    public void stop() {
        if (!stopped) lines.addAll(Main.recordLines(this::quit));
    }

    private void quit() {
        if (stopped) return;
        pump();
        if (mc.f_91080_ != null) mc.setScreen(null);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        server.stop();
        toClient.clear();
        for (KeyMapping mapping : mc.f_91066_.keyMappings) while (mapping.m_90859_()) ;
        Screen.shiftDown = false;
        Screen.controlDown = false;
        mc.f_91074_ = null;
        mc.f_91073_ = null;
        PacketTransport.localPlayer = () -> null;
        PacketTransport.toServer = null;
        PacketTransport.toClient = null;
        NetworkHooks.clientScreenOpener = null;
        stopped = true;
        System.out.println("[quit]");
    }

    // ---------------------------------------------------------------- actions

    private void perform(String line) {
        if (line.startsWith("/")) {
            commands.performCommand(CommandSourceStack.ofPlayer(local, local.permissionLevel()), line);
            pump();
            return;
        }
        String[] words = line.split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        switch (words[0]) {
            case "join" -> join(args[0], false);
            case "as" -> {
                ServerPlayer player = server.m_6846_().getPlayerByName(args[0]);
                if (player == null) throw new IllegalArgumentException("no player " + args[0]);
                if (player != local) seat(player);
                System.out.println("[as] " + player.m_36316_().getName());
            }
            case "tick" -> {
                int n = args.length > 0 ? Integer.parseInt(args[0]) : 1;
                for (int i = 0; i < n; i++) tick();
            }
            case "time" -> {
                long n = Long.parseLong(args[1]);
                if (args[0].equals("add")) server.addTime(n);
                else if (args[0].equals("set")) server.setDayTime(n);
                else throw new IllegalArgumentException("time add|set N");
                System.out.println("[time] day time " + server.m_129783_().m_46468_() + ", game time " + server.m_129783_().m_46467_());
            }
            case "give" -> give(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 1);
            case "inventory" -> inventory();
            case "menu" -> menu();
            case "save" -> {
                pump();
                server.saveAll();
                System.out.println("[save] saved");
            }
            case "quit" -> quit();
            case "key" -> key(args[0]);
            case "type" -> {
                mc.type(line.substring(line.indexOf(' ') + 1));
                frame();
            }
            case "click" -> {
                List<String> flags = Arrays.asList(args).subList(2, args.length);
                mc.click(Integer.parseInt(args[0]), Integer.parseInt(args[1]), flags.contains("right") ? 1 : 0, flags.contains("shift"));
                frame();
            }
            case "drag" -> {
                mc.drag(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));
                frame();
            }
            case "scroll" -> {
                mc.scroll(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Double.parseDouble(args[2]));
                frame();
            }
            case "hover" -> {
                mc.hover(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
                frame();
            }
            case "shot" -> {
                try {
                    mc.shot(Path.of(args[0]));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                pump();
                System.out.println("[shot] " + args[0]);
            }
            default -> {
                if (!WorldActions.perform(local, words)) {
                    System.out.println("unknown action: " + line);
                    return;
                }
                pump();
            }
        }
    }

    /** A key press; "shift+" / "ctrl+" hold the modifier. With no screen open the key mappings count it and one tick runs, so the mods' client tick handlers see it. */
    private void key(String name) {
        boolean shift = Screen.shiftDown;
        boolean control = Screen.controlDown;
        String key = name;
        while (key.contains("+") && key.length() > 1) {
            String modifier = key.substring(0, key.indexOf('+')).toLowerCase();
            if (modifier.equals("shift")) Screen.shiftDown = true;
            else if (modifier.equals("ctrl") || modifier.equals("control")) Screen.controlDown = true;
            else throw new IllegalArgumentException("unknown modifier: " + modifier);
            key = key.substring(key.indexOf('+') + 1);
        }
        boolean inGame = mc.f_91080_ == null;
        try {
            mc.pressKey(key);
        } finally {
            Screen.shiftDown = shift;
            Screen.controlDown = control;
        }
        if (inGame) tick();
        else frame();
    }

    private void give(String id, int count) {
        ResourceLocation key = WorldActions.id(id);
        if (!BuiltInRegistries.f_257033_.containsKey(key)) throw new IllegalArgumentException("unknown item " + key);
        Item item = BuiltInRegistries.f_257033_.getValue(key);
        int left = count;
        while (left > 0) {
            ItemStack stack = new ItemStack(item, Math.min(left, new ItemStack(item).m_41741_()));
            left -= stack.m_41613_();
            local.m_150109_().placeItemBackInInventory(stack);
        }
        System.out.println("[give] " + count + " " + key + " to " + local.m_36316_().getName());
    }

    private void inventory() {
        Inventory inventory = local.m_150109_();
        StringBuilder b = new StringBuilder("[inventory] " + local.m_36316_().getName() + ":");
        boolean any = false;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41619_()) continue;
            b.append(any ? ", " : " ").append(i).append('=').append(stack.m_41613_()).append(' ')
                    .append(BuiltInRegistries.f_257033_.getKey(stack.m_41720_()));
            any = true;
        }
        System.out.println(any ? b : b.append(" empty"));
    }

    /** The current player's open server menu: its class, id and public int fields (such as a view number). */
    private void menu() {
        AbstractContainerMenu menu = local.f_36096_;
        StringBuilder b = new StringBuilder("[menu] " + local.m_36316_().getName() + ": ");
        if (menu == local.inventoryMenu) {
            System.out.println(b.append("inventory"));
            return;
        }
        b.append(menu.getClass().getSimpleName()).append(" #").append(menu.containerId);
        for (var field : menu.getClass().getFields()) {
            if (field.getType() != int.class || java.lang.reflect.Modifier.isStatic(field.getModifiers())
                    || field.getDeclaringClass() == AbstractContainerMenu.class) continue;
            try {
                b.append(' ').append(field.getName()).append('=').append(field.getInt(menu));
            } catch (IllegalAccessException ignored) {
            }
        }
        System.out.println(b);
    }
}
