// Stand-in for Curios, a library of the host: does only what lets this project's code run.
package top.theillusivec4.curios.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Gives a living entity curio slots read straight off the class path: slots() scans the data
 * folders once into a map from entity type to slot sizes, and getCuriosInventory makes one
 * Inventory per entity and keeps it in a weak map. Curios itself loads these definitions through
 * Minecraft's data-pack loading and reaches the inventory through the entity's capability.
 */
public final class CuriosApi {
    private static final Map<LivingEntity, Inventory> INVENTORIES = new WeakHashMap<>();
    private static Map<String, Map<String, Integer>> slotsByEntity;

    private CuriosApi() {
    }

    /**
     * The entity's curio slots: those the data packs on the class path give its entity type
     * (data/NAMESPACE/curios/entities/*.json, each slot's size from curios/slots/SLOT.json, 1 by
     * default); empty for an entity that has none.
     */
    public static synchronized LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        Map<String, Integer> slots = slots().get(entity instanceof Player ? "minecraft:player"
                : String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_())));
        if (slots == null) {
            return LazyOptional.empty();
        }
        Inventory inventory = INVENTORIES.computeIfAbsent(entity, key -> new Inventory(slots));
        return LazyOptional.of(() -> inventory);
    }

    private static Map<String, Map<String, Integer>> slots() {
        // The map is built on the first call and then kept, so a data-pack reload changes nothing
        // in this stub, whereas Curios rebuilds its slots when data packs reload.
        if (slotsByEntity != null) {
            return slotsByEntity;
        }
        slotsByEntity = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(CuriosApi.class.getClassLoader().getResources("data"))) {
                // Only data folders on disk are scanned, so slot files packed inside a jar give no
                // slots in this stub, unlike Curios.
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                try (Stream<Path> namespaces = Files.list(Path.of(url.toURI()))) {
                    for (Path namespace : namespaces.toList()) {
                        Path entities = namespace.resolve("curios/entities");
                        if (!Files.isDirectory(entities)) {
                            continue;
                        }
                        try (Stream<Path> files = Files.list(entities)) {
                            for (Path file : new TreeSet<>(files.toList())) {
                                readEntities(url, file);
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the curio slots", e);
        }
        return slotsByEntity;
    }

    private static void readEntities(URL data, Path file) throws IOException, URISyntaxException {
        JsonObject json = read(file);
        for (JsonElement entity : json.getAsJsonArray("entities")) {
            Map<String, Integer> slots = slotsByEntity.computeIfAbsent(
                    new ResourceLocation(entity.getAsString()).toString(), key -> new LinkedHashMap<>());
            for (JsonElement slot : json.getAsJsonArray("slots")) {
                slots.put(slot.getAsString(), slotSize(data, slot.getAsString()));
            }
        }
    }

    private static int slotSize(URL data, String slot) throws IOException, URISyntaxException {
        try (Stream<Path> namespaces = Files.list(Path.of(data.toURI()))) {
            for (Path namespace : namespaces.toList()) {
                Path file = namespace.resolve("curios/slots/" + slot + ".json");
                if (Files.isRegularFile(file) && read(file).has("size")) {
                    return read(file).get("size").getAsInt();
                }
            }
        }
        return 1;
    }

    private static JsonObject read(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** An entity's worn curios, slot type by slot type. */
    private static final class Inventory implements ICuriosItemHandler {
        private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

        Inventory(Map<String, Integer> slots) {
            slots.forEach((identifier, size) -> {
                curios.put(identifier, new Handler(new Stacks(size), new Stacks(size)));
            });
        }

        @Override
        public Map<String, ICurioStacksHandler> getCurios() {
            return curios;
        }

        @Override
        public Tag writeTag() {
            ListTag saved = new ListTag();
            curios.forEach((identifier, handler) -> {
                ListTag items = new ListTag();
                for (int slot = 0; slot < handler.getSlots(); slot++) {
                    CompoundTag item = handler.getStacks().getStackInSlot(slot).m_41739_(new CompoundTag());
                    item.m_128405_("Slot", slot);
                    items.add(item);
                }
                CompoundTag entry = new CompoundTag();
                entry.m_128359_("Identifier", identifier);
                entry.m_128365_("Items", items);
                saved.add(entry);
            });
            return saved;
        }

        @Override
        public void readTag(Tag tag) {
            ListTag saved = (ListTag) tag;
            for (int i = 0; i < saved.size(); i++) {
                CompoundTag entry = saved.m_128728_(i);
                ICurioStacksHandler handler = curios.get(entry.m_128461_("Identifier"));
                ListTag items = entry.m_128437_("Items", Tag.TAG_COMPOUND);
                for (int j = 0; handler != null && j < items.size(); j++) {
                    CompoundTag item = items.m_128728_(j);
                    handler.getStacks().setStackInSlot(item.m_128451_("Slot"), ItemStack.m_41712_(item));
                }
            }
        }
    }

    /** A slot type's worn stacks and, apart from them, its cosmetic ones. */
    private record Handler(IDynamicStackHandler getStacks, IDynamicStackHandler getCosmeticStacks)
            implements ICurioStacksHandler {
    }

    /** A slot type's stacks. */
    private static final class Stacks implements IDynamicStackHandler {
        private final ItemStack[] stacks;

        Stacks(int size) {
            stacks = new ItemStack[size];
            java.util.Arrays.fill(stacks, ItemStack.f_41583_);
        }

        @Override
        public int getSlots() {
            return stacks.length;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return stacks[slot];
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            stacks[slot] = stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack held = stacks[slot];
            int taken = Math.min(amount, Math.min(held.m_41613_(), held.m_41741_()));
            if (taken <= 0) {
                return ItemStack.f_41583_;
            }
            ItemStack out = held.m_41777_();
            out.m_41764_(taken);
            if (!simulate) {
                ItemStack left = held.m_41777_();
                left.m_41774_(taken);
                stacks[slot] = left.m_41619_() ? ItemStack.f_41583_ : left;
            }
            return out;
        }
    }
}
