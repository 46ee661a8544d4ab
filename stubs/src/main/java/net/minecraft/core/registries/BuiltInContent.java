// Stand-in for Minecraft 1.20.1's registry bootstrap: fills the built-in registries from content/*.json (one file per registry).
package net.minecraft.core.registries;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BrushItem;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.GameMasterBlockItem;
import net.minecraft.world.item.HorseArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TippedArrowItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealableBushBlock;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.GrassBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.NyliumBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import com.google.common.collect.ImmutableSet;
import net.minecraftforge.common.ForgeSpawnEggItem;

final class BuiltInContent {
    private BuiltInContent() {
    }

    static void load() {
        JsonObject misc = read("misc");
        for (JsonElement sound : misc.getAsJsonArray("sound_events")) {
            ResourceLocation id = new ResourceLocation(sound.getAsString());
            BuiltInRegistries.SOUND_EVENT.register(id, new SoundEvent(id));
        }
        for (Map.Entry<String, JsonElement> e : read("mob_effects").entrySet()) {
            String c = e.getValue().getAsString();
            String category = c.equals("b") ? "beneficial" : c.equals("h") ? "harmful" : "neutral";
            BuiltInRegistries.MOB_EFFECT.register(new ResourceLocation(e.getKey()), new MobEffect(category));
        }
        for (Map.Entry<String, JsonElement> e : read("potions").entrySet()) {
            List<MobEffectInstance> effects = new ArrayList<>();
            for (String spec : words(e.getValue().getAsString())) {
                String[] p = spec.split("/");
                effects.add(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.getValue(new ResourceLocation(p[0])),
                        Integer.parseInt(p[1]), p.length > 2 ? Integer.parseInt(p[2]) : 0));
            }
            String name = e.getKey().replaceFirst("^(long|strong)_", "");
            BuiltInRegistries.POTION.register(new ResourceLocation(e.getKey()), new Potion(name, effects));
        }
        for (Map.Entry<String, JsonElement> e : misc.getAsJsonObject("attributes").entrySet()) {
            ResourceLocation id = new ResourceLocation(e.getKey());
            String[] p = e.getValue().getAsString().split(" ");
            String key = id.m_135827_().equals("minecraft") ? "attribute.name." + id.m_135815_() : id.m_135827_() + "." + id.m_135815_();
            BuiltInRegistries.ATTRIBUTE.register(id, new Attribute(key, Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2])));
        }
        for (Map.Entry<String, JsonElement> e : read("enchantments").entrySet()) {
            Map<String, String> a = attrs(e.getValue().getAsString());
            List<String> w = words(e.getValue().getAsString());
            int[] cost = Arrays.stream(a.get("c").split(",")).mapToInt(Integer::parseInt).toArray();
            BuiltInRegistries.f_256876_.register(new ResourceLocation(e.getKey()), new Enchantment(Integer.parseInt(w.get(0)),
                    Enchantment.Rarity.valueOf(w.get(1).toUpperCase()), List.of(w.get(2).split("\\|")), cost,
                    a.containsKey("treasure"), a.containsKey("curse"), new HashSet<>(List.of(a.getOrDefault("x", "").split(",")))));
        }
        loadBlocksAndItems();
        for (Map.Entry<String, JsonElement> e : read("entity_types").entrySet()) {
            Map<String, String> a = attrs(e.getValue().getAsString());
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.register(new ResourceLocation(e.getKey()),
                    new EntityType<>(MobCategory.valueOf(words(e.getValue().getAsString()).get(0).toUpperCase()), !a.containsKey("nosummon")));
            type.setLoot(a.getOrDefault("drop", ""), Integer.parseInt(a.getOrDefault("xp", "-1")));
            if (a.containsKey("egg")) {
                // Every spawn egg is built as ForgeSpawnEggItem and registered after all items
                // from items.json, while the game uses SpawnEggItem for vanilla eggs and places
                // them among the other items, so raw ids differ.
                BuiltInRegistries.f_257033_.register(new ResourceLocation(e.getKey() + "_spawn_egg"), new ForgeSpawnEggItem(type, new Item.Properties()));
            }
        }
        for (Map.Entry<String, JsonElement> e : misc.getAsJsonObject("professions").entrySet()) {
            ResourceLocation id = new ResourceLocation(e.getKey());
            String site = e.getValue().getAsString();
            if (!site.isEmpty()) {
                Block block = BuiltInRegistries.BLOCK.getValue(new ResourceLocation(site));
                BuiltInRegistries.POINT_OF_INTEREST_TYPE.register(id, new PoiType(ImmutableSet.copyOf(block.m_49965_().m_61056_()), 1, 1));
            }
            BuiltInRegistries.VILLAGER_PROFESSION.register(id, new VillagerProfession(e.getKey(),
                    holder -> !site.isEmpty() && holder.m_203334_() == BuiltInRegistries.POINT_OF_INTEREST_TYPE.getValue(id),
                    holder -> !site.isEmpty() && holder.m_203334_() == BuiltInRegistries.POINT_OF_INTEREST_TYPE.getValue(id),
                    ImmutableSet.of(), ImmutableSet.of(), BuiltInRegistries.SOUND_EVENT.getValue(new ResourceLocation("entity.villager.work_" + e.getKey()))));
        }
        for (JsonElement stat : misc.getAsJsonArray("custom_stats")) {
            ResourceLocation id = new ResourceLocation(stat.getAsString());
            BuiltInRegistries.f_256771_.register(id, id);
        }
        for (JsonElement type : misc.getAsJsonArray("damage_types")) {
            // Damage types become built-in entries named after their ids in this stub; the game
            // loads them from data packs as a dynamic registry.
            BuiltInRegistries.DAMAGE_TYPE.register(new ResourceLocation(type.getAsString()), new DamageType(type.getAsString()));
        }
        JsonObject tags = read("tags");
        for (Map.Entry<String, JsonElement> registry : tags.entrySet()) {
            MappedRegistry<?> target = BuiltInRegistries.byKey(new ResourceLocation(registry.getKey()));
            for (Map.Entry<String, JsonElement> tag : registry.getValue().getAsJsonObject().entrySet()) {
                List<String> entries = new ArrayList<>();
                tag.getValue().getAsJsonArray().forEach(entry -> entries.add(entry.getAsString()));
                target.addTag(new ResourceLocation(tag.getKey()), entries);
            }
        }
    }

    private static void loadBlocksAndItems() {
        JsonObject blocks = read("blocks");
        JsonObject itemFile = read("items");
        JsonObject items = itemFile.getAsJsonObject("items");
        Map<String, Block> placedBy = new HashMap<>();
        Map<Block, String> cloneOf = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : blocks.entrySet()) {
            String spec = e.getValue().getAsString();
            Map<String, String> a = attrs(spec);
            BlockBehaviour.Properties p = new BlockBehaviour.Properties();
            p.air = a.containsKey("air");
            p.randomTicks = a.containsKey("tick");
            p.maxAge = a.containsKey("age") ? Integer.parseInt(a.get("age")) : -1;
            p.survivesOn = a.get("on");
            p.drops = a.get("drop");
            p.tool = a.get("tool");
            boolean grows = a.containsKey("grow");
            Block block = switch (words(spec).isEmpty() ? "" : words(spec).get(0)) {
                case "crop" -> new CropBlock(p);
                case "nether_wart" -> new NetherWartBlock(p);
                case "cocoa" -> new CocoaBlock(p);
                case "bush" -> grows ? new BonemealableBushBlock(p) : new BushBlock(p);
                case "growing" -> new GrowingPlantBlock(p);
                case "grass_block" -> new GrassBlock(p);
                case "nylium" -> new NyliumBlock(p);
                case "leaves" -> new LeavesBlock(p);
                case "plantable" -> e.getKey().equals("cactus") ? new CactusBlock(p) : new SugarCaneBlock(p);
                // Block kinds not listed above become a plain Block or bush, so doors, chests,
                // furnaces and other blocks lose the special classes the game gives them.
                default -> grows ? new BonemealableBushBlock(p) : new Block(p);
            };
            BuiltInRegistries.BLOCK.register(new ResourceLocation(e.getKey()), block);
            String item = a.getOrDefault("item", e.getKey());
            if (item.equals(e.getKey()) || !blocks.has(item)) {
                placedBy.putIfAbsent(item, block);
            }
            cloneOf.put(block, item);
        }
        for (Map.Entry<String, JsonElement> e : items.entrySet()) {
            String spec = e.getValue().getAsString();
            Map<String, String> a = attrs(spec);
            Item.Properties p = new Item.Properties();
            p.stacksTo = Integer.parseInt(a.getOrDefault("stack", "64"));
            // Durability is set directly here and does not force a stack size of one, as the real
            // Item.Properties.durability does, so damageable items keep the stack attribute or 64.
            p.maxDamage = Integer.parseInt(a.getOrDefault("dur", "0"));
            p.rarity = Rarity.valueOf(a.getOrDefault("rarity", "common").toUpperCase());
            p.remainder = a.get("remain");
            p.enchantmentValue = Integer.parseInt(a.getOrDefault("ench", "0"));
            p.fireResistant = a.containsKey("fire");
            if (a.containsKey("food")) {
                String[] f = a.get("food").split("/");
                p.nutrition = Integer.parseInt(f[0]);
                p.saturation = Float.parseFloat(f[1]);
                p.alwaysEat = f.length > 2 && f[2].equals("always");
                p.meat = List.of(f).contains("meat");
            }
            Item item;
            if (a.containsKey("tool")) {
                String[] t = a.get("tool").split("/");
                String[] tier = itemFile.getAsJsonObject("tiers").get(t[0]).getAsString().split(" ");
                p.maxDamage = Integer.parseInt(tier[0]);
                p.enchantmentValue = Integer.parseInt(tier[1]);
                // Swords, pickaxes, axes, shovels and hoes all become a plain TieredItem in this
                // stub, rather than the separate classes the game uses.
                item = new TieredItem(t[0], Integer.parseInt(tier[2]), t[1], p);
            } else if (a.containsKey("armor")) {
                String[] t = a.get("armor").split("/");
                String[] material = itemFile.getAsJsonObject("armor").get(t[0]).getAsString().split(" ");
                int slot = List.of("boots", "leggings", "chestplate", "helmet").indexOf(t[1]);
                p.maxDamage = new int[]{13, 15, 16, 11}[slot] * Integer.parseInt(material[0]);
                p.enchantmentValue = Integer.parseInt(material[1]);
                item = new ArmorItem(t[0], t[1], Integer.parseInt(material[2].split(",")[slot]), p);
            } else {
                List<String> w = words(spec);
                String kind = w.isEmpty() ? "" : w.get(0);
                Block block = placedBy.get(e.getKey());
                item = switch (kind) {
                    // All three potion kinds share PotionItem here, while the game uses
                    // SplashPotionItem and LingeringPotionItem for the thrown ones.
                    case "potion", "splash_potion", "lingering_potion" -> new PotionItem(p);
                    case "tipped_arrow" -> new TippedArrowItem(p);
                    case "shield" -> new ShieldItem(p);
                    case "elytra" -> new ElytraItem(p);
                    case "horse_armor" -> new HorseArmorItem(p);
                    // Bows and crossbows share ProjectileWeaponItem in this stub; in the game that
                    // class is abstract and they are BowItem and CrossbowItem.
                    case "bow", "crossbow" -> new ProjectileWeaponItem(p);
                    case "trident" -> new TridentItem(p);
                    case "fishing_rod" -> new FishingRodItem(p);
                    case "shears" -> new ShearsItem(p);
                    case "flint_and_steel" -> new FlintAndSteelItem(p);
                    case "brush" -> new BrushItem(p);
                    case "enchanted_book" -> new EnchantedBookItem(p);
                    // Items for blocks placed on walls or two blocks high still get a plain
                    // BlockItem here, unlike the game's StandingAndWallBlockItem,
                    // DoubleHighBlockItem and similar classes.
                    default -> block == null || kind.equals("air") ? new Item(p)
                            : blocks.get(e.getKey()) != null && words(blocks.get(e.getKey()).getAsString()).contains("gm")
                            ? new GameMasterBlockItem(block, p) : new BlockItem(block, p);
                };
            }
            BuiltInRegistries.f_257033_.register(new ResourceLocation(e.getKey()), item);
        }
        cloneOf.forEach((block, itemId) -> {
            if (block.itemOrNull() == null && BuiltInRegistries.f_257033_.containsKey(new ResourceLocation(itemId))) {
                block.setCloneItem(BuiltInRegistries.f_257033_.getValue(new ResourceLocation(itemId)));
            }
        });
    }

    private static List<String> words(String spec) {
        List<String> words = new ArrayList<>();
        for (String w : spec.trim().split("\\s+")) {
            if (!w.isEmpty() && !w.contains(":")) {
                words.add(w);
            }
        }
        return words;
    }

    private static Map<String, String> attrs(String spec) {
        Map<String, String> map = new HashMap<>();
        for (String w : spec.trim().split("\\s+")) {
            int colon = w.indexOf(':');
            if (colon > 0) {
                map.put(w.substring(0, colon), w.substring(colon + 1));
            } else if (!w.isEmpty()) {
                map.put(w, "");
            }
        }
        return map;
    }

    private static JsonObject read(String name) {
        String path = "content/" + name + ".json";
        try (InputStream in = BuiltInContent.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("Missing " + path + " on the classpath");
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
    }
}
