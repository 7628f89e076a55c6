/*
 * Game tests that pin down the numeric rules of weapon Qi: how released damage sizes an
 * external-Qi slash and its terrain budget, what manual injection and auto-channel store and cost,
 * how stored Qi becomes bonus damage and tooltip text, and what state a released slash carries.
 * Tests build their own item stacks and fake players in the helper's level and call the static
 * QiInfusedWeapon, WeaponQiSlashEntity and HigherWeaponPayloads entry points directly, then
 * compare exact numbers. A vanilla item and every higher weapon go through the same loops, so both
 * kinds must obey one set of rules. Player Qi lives in ModAttachments data, which is read before
 * and after each call to measure costs.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ExternalQiVfxShape;
import com.example.immortal_cultivation_mod.entity.WeaponQiSlashEntity;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.network.HigherWeaponPayloads;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Verifies weapon Qi scaling, injection, tooltip display and external-Qi release. */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class WeaponQiGameTests {
    @GameTest(m_177046_ = "fate_test")
    public static void externalQiWidthGrowsWithDamageAndStaysBounded(GameTestHelper helper) {
        // Starting from zero means the first radius only has to be positive; each later radius
        // must be strictly larger than the one before and never above the cap of 32.
        double previous = 0.0D;
        for (float damage : new float[]{1.0F, 10.0F, 25.0F, 100.0F, 1_000.0F, 10_000.0F}) {
            double radius = WeaponQiSlashEntity.damageScaledRadius(1.0D, damage, 32.0D);
            helper.m_246336_(radius > previous && radius <= 32.0D,
                    "Higher released damage produces a larger slash: " + damage);
            previous = radius;
        }
        // Float.MAX_VALUE must land exactly on the cap of 32 rather than overshoot it.
        helper.m_246336_(WeaponQiSlashEntity.damageScaledRadius(1.0D, Float.MAX_VALUE, 32.0D) == 32.0D,
                "Extreme damage respects the restored size limit");
        // A base of 2 with damage 100 must give exactly 2·√11 ≈ 6.633, so no further length factor
        // is applied on top.
        helper.m_246336_(Math.abs(WeaponQiSlashEntity.damageScaledRadius(2.0D, 100.0F, 32.0D) - 2.0D * Math.sqrt(11.0D)) < 0.00001D,
                "Extra blade-length multiplier is removed");
        for (double radius : new double[]{1.0D, 2.0D, 8.0D, 16.0D, 32.0D}) {
            // Expected half thickness is four times (0.2 + radius·0.025): radius 8 gives 4·0.4 =
            // 1.6 and radius 32 gives 4·1.0 = 4.0.
            helper.m_246336_(Math.abs(ExternalQiVfxShape.halfThickness(radius) - 4.0D * (0.2D + radius * 0.025D)) < 0.00001D,
                    "Blade body is four times thicker without extra reach");
        }
        for (HigherWeaponPayloads.Visual shape : new HigherWeaponPayloads.Visual[]{
                HigherWeaponPayloads.Visual.QI_RISING,
                HigherWeaponPayloads.Visual.QI_FALLING,
                HigherWeaponPayloads.Visual.QI_LEVEL,
                HigherWeaponPayloads.Visual.QI_CONE
        }) {
            // A requested width of 48 must clamp to 32 for each of the four Qi visuals, the same
            // cap passed to damageScaledRadius above.
            helper.m_246336_(HigherWeaponPayloads.clampWidth(shape, 48.0D) == 32.0D,
                    "Packet and renderer share the restored blade-length cap: " + shape);
        }
        // With base 3 and a maximum of 12, even a million damage stops at 12, so the cap comes
        // from the caller and is not fixed at 32.
        helper.m_246336_(WeaponQiSlashEntity.damageScaledRadius(3.0D, 1_000_000.0F, 12.0D) == 12.0D,
                "Fist waves preserve their distinct maximum size");

        // The block budget must grow strictly with each larger damage value, starting above zero.
        int previousBlocks = 0;
        for (float damage : new float[]{1.0F, 10.0F, 25.0F, 100.0F, 1_000.0F}) {
            int blocks = WeaponQiSlashEntity.damageScaledBlockBudget(damage);
            helper.m_246336_(blocks > previousBlocks, "More released damage grants more terrain capacity");
            previousBlocks = blocks;
        }
        // The budget is bounded at exactly 65,536 for Float.MAX_VALUE, and NaN must yield zero
        // rather than a garbage count.
        helper.m_246336_(WeaponQiSlashEntity.damageScaledBlockBudget(Float.MAX_VALUE) == 65_536,
                "Extreme damage retains a bounded lifetime block budget");
        helper.m_246336_(WeaponQiSlashEntity.damageScaledBlockBudget(Float.NaN) == 0,
                "Invalid damage cannot grant terrain capacity");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void oldAndNewWeaponsShareInjectionAutoChannelAndOverflow(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "shared-qi"));
        player.m_143403_(GameType.SURVIVAL);
        String realm = "筑基前期";
        // A fixed realm plus a pool of one million Qi keeps every injection in the loop from
        // running short.
        ModAttachments.setData(player, ModAttachments.getData(player)
                .withCultivationLevel(realm)
                .withQi(1_000_000));
        // Expected injection cost is one hundredth of the realm's maxQi, at least 1; a maxQi of
        // 4,000 would give 40, and a maxQi under 100 gives 1.
        int cost = Math.max(1, CultivationLevels.getLevelDef(realm).maxQi() / 100);

        // One vanilla item followed by each higher weapon looked up in the item registry by its
        // spec id.
        List<Item> weapons = new ArrayList<>();
        weapons.add(Items.f_42383_);
        for (HigherWeaponSpec spec : HigherWeaponSpec.values()) {
            weapons.add(BuiltInRegistries.f_257033_.m_7745_(HigherWeaponItem.id(spec.id)));
        }
        for (Item item : weapons) {
            ItemStack stack = new ItemStack(item);
            player.m_21008_(InteractionHand.MAIN_HAND, stack);
            double limit = QiInfusedWeapon.storageLimit(stack);
            // Half a Qi below the limit, so a single injection must cross it.
            QiInfusedWeapon.setQi(stack, limit - 0.5D);
            int before = ModAttachments.getData(player).qi();

            QiInfusedWeapon.inject(player);
            // Stored Qi must equal limit − 0.5 + cost, so manual injection is not clipped at the
            // limit, and the player's pool must fall by exactly that cost.
            helper.m_246336_(Math.abs(QiInfusedWeapon.getQi(stack) - (limit - 0.5D + cost)) < 0.001D,
                    "Manual injection uses the same amount and permits overflow for old and new weapons: " + item);
            helper.m_246336_(ModAttachments.getData(player).qi() == before - cost, "Same injection cost: " + item);

            // The tick counter field is set to 20 before the overflow tick runs.
            player.f_19797_ = 20;
            QiInfusedWeapon.tickOverflow(player);
            // Expected durability loss is the excess above the limit, cost − 0.5, per 10 Qi
            // rounded up: a cost of 40 gives ceil(39.5 / 10) = 4.
            helper.m_246336_(stack.m_41773_() == (int) Math.ceil((cost - 0.5D) / 10.0D),
                    "Same overflow durability loss: " + item);

            // Reset to half below the limit; unlike manual injection, auto-channel must fill to
            // exactly the limit and no further.
            QiInfusedWeapon.setQi(stack, limit - 0.5D);
            QiInfusedWeapon.setAutoChannel(player, true);
            QiInfusedWeapon.tickAutoChannel(player);
            helper.m_246336_(QiInfusedWeapon.getQi(stack) == limit, "Auto-channel stops at capacity: " + item);

            // With zero stored Qi the tooltip appender must add no line at all.
            QiInfusedWeapon.setQi(stack, 0.0D);
            List<Component> lines = new ArrayList<>();
            QiInfusedWeapon.appendStoredQiTooltips(stack, lines);
            helper.m_246336_(lines.isEmpty(), "Same hidden zero-Qi tooltip: " + item);
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void newWeaponsShowQiAndUseHundredToFiveConversion(GameTestHelper helper) {
        for (HigherWeaponSpec spec : HigherWeaponSpec.values()) {
            ItemStack stack = new ItemStack((ItemLike) BuiltInRegistries.f_257033_.m_7745_(HigherWeaponItem.id(spec.id)));
            List<Component> lines = new ArrayList<>();
            QiInfusedWeapon.appendStoredQiTooltips(stack, lines);
            // A freshly created stack holds no Qi, so it must produce no tooltip line.
            helper.m_246336_(lines.isEmpty(), "Empty new weapons hide the Qi line exactly like old weapons: " + spec);

            QiInfusedWeapon.setQi(stack, 100.0D);
            // 100 Qi gives a 5.0 bonus, a rate of 0.05 damage per Qi.
            helper.m_246336_(Math.abs(QiInfusedWeapon.injectedQiDamage(stack) - 5.0F) < 0.0001F,
                    "100 Qi adds five damage: " + spec);
            lines.clear();
            QiInfusedWeapon.appendStoredQiTooltips(stack, lines);
            // The first line must be translatable with argument 0 the stored Qi as "100" and
            // argument 1 the bonus as "5", so whole numbers print without a decimal point.
            helper.m_246336_(GameApi.getFirst(lines).m_214077_() instanceof TranslatableContents line
                            && line.m_237523_()[0].equals("100") && line.m_237523_()[1].equals("5"),
                    "Tooltip shows actual stored Qi and bonus: " + spec);
            // The line's style colour must equal the colour value of AQUA.
            helper.m_246336_(GameApi.getFirst(lines).m_7383_().m_131135_().m_131265_()
                            == ChatFormatting.AQUA.m_126665_().intValue(),
                    "Injected Qi line uses the old weapon cyan color");

            List<Component> earlyLines = new ArrayList<>();
            // The item's own tooltip method must add nothing, so the Qi line comes only from
            // appendStoredQiTooltips and cannot appear twice.
            stack.m_41720_().m_7373_(stack, helper.m_177100_(), earlyLines, TooltipFlag.f_256752_);
            helper.m_246336_(earlyLines.isEmpty(), "No duplicate Qi line above attack stats");
            MutableComponent stats = Component.m_237113_("Attack stats and advanced item information");
            earlyLines.add(stats);
            // 270 Qi · 0.05 = 13.5; the Qi line must be appended after the existing stats line,
            // leaving two lines with the stats first.
            QiInfusedWeapon.setQi(stack, 270.0D);
            QiInfusedWeapon.appendStoredQiTooltips(stack, earlyLines);
            helper.m_246336_(earlyLines.size() == 2 && GameApi.getFirst(earlyLines) == stats
                            && GameApi.getLast(earlyLines).m_214077_() instanceof TranslatableContents restructuredLine
                            && restructuredLine.m_237523_()[0].equals("270")
                            && restructuredLine.m_237523_()[1].equals("13.5"),
                    "Qi follows vanilla information and uses the updated 270 Qi / +13.5 damage conversion");
            QiInfusedWeapon.setQi(stack, 100.0D);

            // The snapshot's damage for an argument of 100 must equal base attack plus 5, the same
            // bonus that 100 stored Qi gives directly.
            WeaponSkillAttack cast = WeaponSkillAttack.capture(stack);
            helper.m_246336_(Math.abs(cast.damage(100.0F) - (QiInfusedWeapon.baseAttackDamage(stack) + 5.0D)) < 0.001D,
                    "Skill snapshot uses the same Qi conversion: " + spec);
            // Called twice, yet Qi must drop from 100 to 90 only once, so the second call takes
            // nothing.
            cast.consumeInjectedQi();
            cast.consumeInjectedQi();
            helper.m_246336_(QiInfusedWeapon.getQi(stack) == 90.0D, "Existing Qi drain is paid once per cast");
        }

        // The vanilla sword converts at the same rate: 250 Qi gives 12.5, and 1 Qi formats as
        // "0.05" rather than rounding to zero.
        ItemStack oldSword = new ItemStack(Items.f_42383_);
        QiInfusedWeapon.setQi(oldSword, 250.0D);
        helper.m_246336_(QiInfusedWeapon.injectedQiDamage(oldSword) == 12.5F,
                "Old weapons use the same fractional conversion");
        QiInfusedWeapon.setQi(oldSword, 1.0D);
        helper.m_246336_(QiInfusedWeapon.format(QiInfusedWeapon.injectedQiDamage(oldSword)).equals("0.05"),
                "Small Qi bonuses remain visible");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void playerExternalQiCollidesImmediately(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "phased-qi"));
        // The player stands at (4, 3, 3) relative to the test structure, so the slash spawns
        // inside it.
        player.m_146884_(helper.m_177227_(new Vec3(4.0D, 3.0D, 3.0D)));
        ItemStack sword = new ItemStack(Items.f_42383_);
        player.m_21008_(InteractionHand.MAIN_HAND, sword);
        QiInfusedWeapon.setQi(sword, 100.0D);
        // Outward release is enabled and combat entered before release, matching the state the
        // release path is tested under.
        QiInfusedWeapon.setOutwardQiRelease(player, true);
        CombatStateManager.enterCombat(player);

        // Release with arguments 2 and false must report success.
        helper.m_246336_(WeaponQiSlashEntity.release(player, 2, false),
                "Player releases external Qi normally");
        // Slashes are found by scanning the player's bounding box grown by 3 blocks; exactly one
        // must exist and must not pass through forcefields.
        List<WeaponQiSlashEntity> shots = helper.m_177100_().m_45976_(
                WeaponQiSlashEntity.class, player.m_20191_().m_82400_(3.0D));
        helper.m_246336_(shots.size() == 1 && !GameApi.getFirst(shots).forcefieldPassThrough(),
                "Fresh slash respects forcefields");
        // Saving the slash to NBT exposes LaunchPassThroughTicks, which must be 0.
        CompoundTag tag = new CompoundTag();
        GameApi.getFirst(shots).m_20240_(tag);
        helper.m_246336_(tag.m_128451_("LaunchPassThroughTicks") == 0, "No launch collision grace period");
        // 100 Qi drops to 90, the same payment as a skill cast.
        helper.m_246336_(QiInfusedWeapon.getQi(sword) == 90.0D, "Pass-through does not change the release payment");

        // Both entities are removed before the test finishes.
        GameApi.getFirst(shots).m_146870_();
        player.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void fanStoresAllQiInOneVisiblePool(GameTestHelper helper) {
        // 1,000 Qi on the fan must give one line reading "1000" and "50", and a damage bonus of
        // 1,000 · 0.05 = 50.
        ItemStack fan = new ItemStack((ItemLike) ModItems.WIND_FEATHER_FAN.get());
        QiInfusedWeapon.setQi(fan, 1_000.0D);
        List<Component> lines = new ArrayList<>();
        QiInfusedWeapon.appendStoredQiTooltips(fan, lines);
        helper.m_246336_(lines.size() == 1 && GameApi.getFirst(lines).m_214077_() instanceof TranslatableContents line
                && line.m_237523_()[0].equals("1000") && line.m_237523_()[1].equals("50"),
                "Fan shows all Qi in the normal injected-Qi line");
        helper.m_246336_(QiInfusedWeapon.injectedQiDamage(fan) == 50.0F,
                "No Qi remains locked behind folding");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void externalQiBreaksTerrainOnlyForEnabledHeavyAttacks(GameTestHelper helper) {
        FakePlayer player = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "heavy-qi-terrain"));
        player.m_146884_(helper.m_177227_(new Vec3(4.0D, 3.0D, 3.0D)));
        ItemStack sword = new ItemStack(Items.f_42383_);
        player.m_21008_(InteractionHand.MAIN_HAND, sword);
        QiInfusedWeapon.setOutwardQiRelease(player, true);
        CombatStateManager.enterCombat(player);

        // All four combinations of the block-breaking toggle and the heavy flag are run against
        // the same player and sword.
        for (boolean toggle : new boolean[]{false, true}) {
            for (boolean heavy : new boolean[]{false, true}) {
                // Qi is reset each case so the 100 to 90 cost check does not depend on earlier
                // cases.
                QiInfusedWeapon.setQi(sword, 100.0D);
                QiInfusedWeapon.setOutwardQiBlockBreaking(player, toggle);
                // The four-argument release adds the heavy flag; it must succeed for light and
                // heavy attacks alike.
                helper.m_246336_(WeaponQiSlashEntity.release(player, 0, false, heavy),
                        "Both light and heavy attacks still release external Qi");
                List<WeaponQiSlashEntity> shots = helper.m_177100_().m_45976_(
                        WeaponQiSlashEntity.class, player.m_20191_().m_82400_(3.0D));
                helper.m_246336_(shots.size() == 1, "One released slash");
                // Terrain breaking must be allowed only in the one case where the toggle and the
                // heavy flag are both true.
                helper.m_246336_(GameApi.getFirst(shots).allowsTerrainBreaking() == (toggle && heavy),
                        "Toggle alone never permits a light slash to destroy terrain");
                CompoundTag tag = new CompoundTag();
                GameApi.getFirst(shots).m_20240_(tag);
                // The saved NBT must not mark the slash as a cone, whatever the flags.
                helper.m_246336_(!tag.m_128471_("Cone"), "Heavy sword retains its normal slash shape");
                helper.m_246336_(QiInfusedWeapon.getQi(sword) == 90.0D, "Qi cost unchanged");
                // Removing each slash keeps the next case's scan down to the single new slash.
                GameApi.getFirst(shots).m_146870_();
            }
        }

        player.m_146870_();
        helper.m_177412_();
    }
}
