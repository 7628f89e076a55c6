/*
 * Game tests that equip garments in Curios slots on a fake player and drive them with
 * ArmorHurtEvent hits or save round-trips. The first test shows that hits wear only the outermost
 * body layer (cloak, then outer, then inner) plus the exposed head and boot slots, that a worn-out
 * cloak is removed, and that creative play causes no wear. The second checks every garment's
 * durability, wool repair, slot existence, Curios tag, slot acceptance and survival of item and
 * damage through writeTag and readTag. Each test wraps the fake player in try/finally so its
 * cleanup call runs even when a check throws.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.ArmorHurtEvent;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class CultivationGarmentGameTests {
    // Posts a generic hit on the player with no vanilla armor entries
    private static void armorHit(FakePlayer player) {
        // The map stays empty, so any wear the checks see has to come from handling of the
        // Curios-worn garments rather than from vanilla armor slots.
        var entries = new java.util.EnumMap<net.minecraft.world.entity.EquipmentSlot, ArmorHurtEvent.Entry>(
                net.minecraft.world.entity.EquipmentSlot.class);
        MinecraftForge.EVENT_BUS.post(new ArmorHurtEvent(entries, player, player.m_269291_().m_269075_(player)));
    }

    @GameTest(m_177046_ = "fate_test")
    public static void garmentsWearInLayerOrderAndBreak(GameTestHelper helper) {
        // A random UUID gives each run a fresh profile, so no Curios contents carry over between
        // runs.
        FakePlayer player = new FakePlayer(helper.m_177100_(), new com.mojang.authlib.GameProfile(
                UUID.randomUUID(), "garment-wear"));
        try {
            player.m_143403_(GameType.SURVIVAL);
            // This abilities flag starts false so the hits cause wear; the creative check at the
            // end sets it to true.
            player.m_150110_().f_35937_ = false;
            // orElseThrow fails the test at once if the player has no Curios inventory.
            ICuriosItemHandler inventory = CuriosApi.getCuriosInventory(player).resolve().orElseThrow();
            // Cloak, outer and inner clothes form one stack of layers, while head_accessory and
            // boots each stand alone and are always exposed.
            inventory.setEquippedCurio("cloak", 0, new ItemStack(ModItems.DOUPENG.get()));
            inventory.setEquippedCurio("outer_clothes", 0, new ItemStack(ModItems.CULTIVATION_FAPAO.get()));
            inventory.setEquippedCurio("inner_clothes", 0, new ItemStack(ModItems.HUFU.get()));
            inventory.setEquippedCurio("head_accessory", 0, new ItemStack(ModItems.JIANGPA.get()));
            inventory.setEquippedCurio("boots", 0, new ItemStack(ModItems.FANGKOU_QIAOJIAN_LV.get()));
            helper.m_246336_(inventory.getStacksHandler("cloak").orElseThrow()
                    .getStacks().getStackInSlot(0).m_150930_(ModItems.DOUPENG.get()), "Test cloak is equipped");

            // First hit: only the top body layer (the cloak) and the two exposed slots should take
            // wear.
            armorHit(player);
            for (String slot : new String[] {"cloak", "head_accessory", "boots"}) {
                helper.m_246336_(inventory.getStacksHandler(slot).orElseThrow().getStacks()
                                .getStackInSlot(0).m_41773_() > 0,
                        "Exposed garment takes hit wear: " + slot);
            }
            helper.m_246336_(inventory.getStacksHandler("outer_clothes").orElseThrow().getStacks()
                    .getStackInSlot(0).m_41773_() == 0, "Cloak protects outer clothing from wear");

            ItemStack cloak = inventory.getStacksHandler("cloak").orElseThrow().getStacks()
                    .getStackInSlot(0).m_41777_();
            // Damage one below the maximum leaves a single point, so the next hit must break the
            // cloak.
            cloak.m_41721_(cloak.m_41776_() - 1);
            // Writing the changed stack back into the slot is what makes the new damage count for
            // the next hit.
            inventory.setEquippedCurio("cloak", 0, cloak);
            armorHit(player);
            helper.m_246336_(inventory.getStacksHandler("cloak").orElseThrow().getStacks()
                    .getStackInSlot(0).m_41619_(), "Exhausted cloak breaks and leaves slot");

            // With the cloak gone the outer clothes are now the top layer, so they wear while the
            // inner clothes stay at zero.
            armorHit(player);
            helper.m_246336_(inventory.getStacksHandler("outer_clothes").orElseThrow().getStacks()
                    .getStackInSlot(0).m_41773_() > 0, "Outer clothing wears after cloak breaks");
            helper.m_246336_(inventory.getStacksHandler("inner_clothes").orElseThrow().getStacks()
                    .getStackInSlot(0).m_41773_() == 0, "Outer clothing protects inner layer");

            // The current damage is kept so the creative hit can be checked to leave it exactly
            // the same.
            int wear = inventory.getStacksHandler("outer_clothes").orElseThrow().getStacks()
                    .getStackInSlot(0).m_41773_();
            player.m_150110_().f_35937_ = true;
            armorHit(player);
            helper.m_246336_(inventory.getStacksHandler("outer_clothes").orElseThrow().getStacks()
                    .getStackInSlot(0).m_41773_() == wear, "Creative mode does not wear clothing");
        } finally {
            player.m_146870_();
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void garmentsFitCustomSlotsAndSurviveSave(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(helper.m_177100_(), new com.mojang.authlib.GameProfile(
                UUID.randomUUID(), "garment-test"));
        try {
            ICuriosItemHandler inventory = CuriosApi.getCuriosInventory(player).resolve().orElseThrow();
            // Sixteen garments, each placed in slot index 0 of its own slot type; a later garment
            // of the same slot replaces the earlier one.
            for (var item : new net.minecraft.world.item.Item[] {
                ModItems.DOUPENG.get(), ModItems.SHENYI.get(), ModItems.HECHANG.get(), ModItems.YUNJIAN.get(),
                ModItems.CULTIVATION_FAPAO.get(), ModItems.YUANLING_PAO.get(), ModItems.HUFU.get(), ModItems.MIANSHA.get(),
                ModItems.JIANGPA.get(), ModItems.FUTOU.get(), ModItems.WUSHA_HAT.get(),
                ModItems.SONG_WUSHA_HAT.get(), ModItems.CHANFU_JIN.get(), ModItems.EMBROIDERED_FOREHEAD_BAND.get(),
                ModItems.VEILED_DOULI.get(), ModItems.FANGKOU_QIAOJIAN_LV.get()
            }) {
                // The cast throws and fails the test if a listed item is not a
                // CultivationGarmentItem.
                CultivationGarmentItem garment = (CultivationGarmentItem) item;
                ItemStack stack = new ItemStack(item);
                helper.m_246336_(stack.m_41763_(), "Every garment has durability");
                // Damage 23 is both the state for the wool repair check and the value that must
                // survive the save round-trip.
                stack.m_41721_(23);
                helper.m_246336_(garment.m_6832_(stack, new ItemStack(net.minecraft.world.item.Items.f_41870_)),
                        "Wool repairs worn clothing");
                var slot = inventory.getStacksHandler(garment.slot()).orElseThrow();
                helper.m_246336_(slot.getSlots() > 0, "Garment slot exists on players");
                // The item must carry the curios tag named after its slot id, e.g. curios:cloak
                // for a garment whose slot() returns "cloak".
                helper.m_246336_(stack.m_204117_(net.minecraft.tags.TagKey.m_203882_(
                        Registries.f_256913_, new ResourceLocation("curios", garment.slot()))),
                        "Garment belongs to its Curios validator tag");
                for (String name : new String[] {"cloak", "inner_clothes", "outer_clothes", "head_accessory", "hair", "ring", "boots"}) {
                    // Exactly one of the seven names may accept the stack, the one equal to
                    // garment.slot(); a slot() outside these names would make every check expect
                    // false.
                    helper.m_246336_(garment.canEquip(new SlotContext(name, player, 0, false, true), stack) == garment.slot().equals(name),
                            "Only the intended slot accepts the garment");
                }
                // Save round-trip: place the stack, write the inventory tag, clear the slot, then
                // read the tag back, so only the saved data can restore the garment.
                slot.getStacks().setStackInSlot(0, stack);
                var saved = inventory.writeTag();
                slot.getStacks().setStackInSlot(0, ItemStack.f_41583_);
                inventory.readTag(saved);
                // The inventory is fetched again so the checks read whatever the capability holds
                // after readTag.
                inventory = CuriosApi.getCuriosInventory(player).resolve().orElseThrow();
                helper.m_246336_(inventory.getStacksHandler(garment.slot()).orElseThrow().getStacks()
                        .getStackInSlot(0).m_150930_(item), "Equipped garment survives Curios serialization");
                helper.m_246336_(inventory.getStacksHandler(garment.slot()).orElseThrow().getStacks()
                        .getStackInSlot(0).m_41773_() == 23, "Garment wear survives Curios serialization");
            }
        } finally {
            player.m_146870_();
        }
        helper.m_177412_();
    }
}
