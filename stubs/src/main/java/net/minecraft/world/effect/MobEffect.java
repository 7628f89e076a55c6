// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;

public class MobEffect {
    private final MobEffectCategory category;
    private final Map<Attribute, AttributeModifier> modifiers = new LinkedHashMap<>();

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    /** addAttributeModifier: held by an entity while the effect is on it */
    public MobEffect m_19472_(Attribute attribute, String uuid, double amount,
            AttributeModifier.Operation operation) {
        modifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), uuid, amount, operation));
        return this;
    }

    /** addAttributeModifiers: each amount times the amplifier plus one */
    public void m_6385_(LivingEntity entity, AttributeMap map, int amplifier) {
        modifiers.forEach((attribute, modifier) -> {
            map.m_22146_(attribute).m_22120_(modifier.m_22209_());
            map.m_22146_(attribute).m_22125_(new AttributeModifier(modifier.m_22209_(), modifier.m_22214_(),
                    modifier.m_22218_() * (amplifier + 1), modifier.m_22217_()));
        });
    }

    /** removeAttributeModifiers */
    public void m_6386_(LivingEntity entity, AttributeMap map, int amplifier) {
        modifiers.forEach((attribute, modifier) -> map.m_22146_(attribute).m_22120_(modifier.m_22209_()));
    }

    /** Forge hands the effect's client hooks (its icons) to the client; the stand-in draws no icons. */
    public void initializeClient(Consumer<IClientMobEffectExtensions> consumer) {
    }

    /** applyEffectTick */
    public void m_6742_(LivingEntity entity, int amplifier) {
    }

    /** isDurationEffectTick: whether this tick of the remaining duration applies the effect */
    public boolean m_6584_(int duration, int amplifier) {
        return false;
    }

}
