// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.EntityArgument: player selectors @s, @p, @a and player names.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class EntityArgument implements ArgumentType<String> {
    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument m_91466_() {
        return new EntityArgument(true);
    }

    public static EntityArgument m_91470_() {
        return new EntityArgument(false);
    }

    @Override
    public String parse(String word) throws CommandSyntaxException {
        if (word.startsWith("@")) {
            switch (word) {
                case "@s", "@p" -> {
                    return word;
                }
                case "@a" -> {
                    if (single) throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one");
                    return word;
                }
                case "@e" -> throw new CommandSyntaxException("Only players may be affected by this command, but the provided selector includes entities");
                // Selector arguments in square brackets and the @r selector land here as unknown
                // in this stub, though the real parser accepts both.
                default -> throw new CommandSyntaxException("Unknown selector type '" + word + "'");
            }
        }
        // A UUID fails this check in this stub, while the real argument accepts UUIDs as well as
        // names.
        if (word.length() > 16 || !word.matches("[A-Za-z0-9_]+")) throw new CommandSyntaxException("Invalid name or UUID");
        return word;
    }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return select(context, name).get(0);
    }

    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return select(context, name);
    }

    private static List<ServerPlayer> select(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        String selector = context.getArgument(name, String.class);
        List<ServerPlayer> online = source.m_81377_().m_6846_().m_11314_();
        List<ServerPlayer> found = new ArrayList<>();
        switch (selector) {
            case "@s" -> {
                if (source.getPlayer() != null) found.add(source.getPlayer());
            }
            case "@a" -> found.addAll(online);
            case "@p" -> {
                Vec3 at = source.position();
                online.stream().min(Comparator.comparingDouble(p -> p.m_20182_().m_82546_(at).m_82553_())).ifPresent(found::add);
            }
            default -> online.stream().filter(p -> p.m_36316_().getName().equalsIgnoreCase(selector)).findFirst().ifPresent(found::add);
        }
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        return found;
    }
}
