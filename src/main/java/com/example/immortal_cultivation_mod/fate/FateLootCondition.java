/*
 * A loot condition type is registered as fate_chance through a DeferredRegister, which register
 * must attach to the mod event bus before TYPE.get() can resolve. The JSON serializer reads and
 * writes the single chance field. test compares one random draw from the loot context with the
 * chance, weighted by the killer's Luck when the killer is living.
 */
package com.example.immortal_cultivation_mod.fate;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.Serializer;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * A rare drop's condition, {"condition": "immortal_cultivation_mod:fate_chance", "chance": 0.05}:
 * passes with its chance as the killer's Luck weighs it (LuckRules.lootChance); a player killer's
 * roll shows in their debug eye.
 */
public record FateLootCondition(float chance) implements LootItemCondition {
    public static final DeferredRegister<LootItemConditionType> CONDITIONS =
            DeferredRegister.create(Registries.f_256976_, "immortal_cultivation_mod");
    public static final RegistryObject<LootItemConditionType> TYPE = CONDITIONS.register("fate_chance",
            () -> new LootItemConditionType(new JsonSerializer()));

    public static void register(IEventBus modBus) {
        CONDITIONS.register(modBus);
    }

    @Override
    public LootItemConditionType m_7940_() {
        return TYPE.get();
    }

    @Override
    public boolean test(LootContext context) {
        // The draw is taken before the killer is looked at, so each test uses exactly one draw
        // whichever branch decides.
        double draw = context.m_230907_().m_188500_();
        Entity killer = context.m_78953_(LootContextParams.f_81458_);
        if (!(killer instanceof LivingEntity living)) {
            // No killer, or a killer that is not living, gets the plain chance, with no Luck
            // weighting and no log entry.
            return draw < chance;
        }
        double withLuck = LuckRules.lootChance(chance, LuckSystem.luck(living));
        // DebugEyeDiagnostics.roll decides with the same draw < withLuck test, so a player killer
        // passes exactly as any other living killer would; it only adds the log entry while their
        // eye is on.
        return killer instanceof ServerPlayer player
                ? DebugEyeDiagnostics.roll(player, "loot", chance, withLuck, draw) : draw < withLuck;
    }

    public static final class JsonSerializer implements Serializer<FateLootCondition> {
        @Override
        public void m_6170_(JsonObject json, FateLootCondition condition, JsonSerializationContext context) {
            json.addProperty("chance", condition.chance());
        }

        @Override
        public FateLootCondition m_7561_(JsonObject json, JsonDeserializationContext context) {
            return new FateLootCondition(json.get("chance").getAsFloat());
        }
    }
}
