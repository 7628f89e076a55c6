/*
 * Checks the dragon's vertical look in two ways: DragonLookPose.advance is stepped directly as a
 * pure function, with each result fed back as the next current pitch, and the dragon entity is
 * ticked with a set pitch while headY reads its head and jaw collision parts. Together they cover
 * step size and direction, the end limits, an exact return to 0, render interpolation across a
 * reversal, and that the bones really move.
 */
package com.example.immortal_cultivation_mod.physics;

import com.example.immortal_cultivation_mod.entity.CrimsonSkyFlameFloodDragonEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.ModelBonePartEntity;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class DragonLookGameTests {
    @GameTest(m_177046_ = "fate_test")
    public static void verticalLookEasesAndReturnsToRest(GameTestHelper h) {
        // Negative pitch is upward. 45 steps of at most 4 degrees could travel 180, far past -40,
        // so the loop also proves the limit holds once it is reached.
        float pitch = 0.0f;
        for (int i = 0; i < 45; ++i) {
            float next = DragonLookPose.advance(pitch, -90.0f);
            h.m_246336_(next <= pitch && pitch - next <= 4.001,
                "Looking up changes smoothly without snapping");
            pitch = next;
        }
        h.m_246336_(pitch == -40.0f, "Upward look is bounded to protect the neck");

        // From -40 to the 50 limit is 90 degrees, which takes at least 23 steps of 4, well inside
        // 60.
        for (int i = 0; i < 60; ++i) {
            float next = DragonLookPose.advance(pitch, 90.0f);
            h.m_246336_(next >= pitch && next - pitch <= 4.001,
                "Reversing from up to down stays smooth");
            pitch = next;
        }
        h.m_246336_(pitch == 50.0f, "Downward look is bounded");

        for (int i = 0; i < 45; ++i) {
            pitch = DragonLookPose.advance(pitch, 0.0f);
        }
        // Equality is exact, so the easing must land on 0 rather than creep toward it.
        h.m_246336_(pitch == 0.0f, "The neck returns exactly to its authored rest pose");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "fate_test")
    public static void lookingMovesHeadAndJawHitboxes(GameTestHelper h) {
        CrimsonSkyFlameFloodDragonEntity dragon =
            ModEntities.CRIMSON_SKY_FLAME_FLOOD_DRAGON.get().m_20615_(h.m_177100_());
        dragon.m_21557_(true);
        dragon.m_20242_(true);
        dragon.m_146884_(h.m_177227_(new Vec3(4.0, 20.0, 4.0)));
        dragon.m_146926_(0.0f);
        dragon.m_8119_();

        double rest = headY(dragon, "head");
        double jawRest = headY(dragon, "jaw");
        dragon.m_146926_(-40.0f);
        for (int i = 0; i < 40; ++i) dragon.m_8119_();
        h.m_246336_(dragon.getLookPitch(1.0f) < -39.0f
                && headY(dragon, "head") > rest + 1.0
                && headY(dragon, "jaw") > jawRest + 1.0,
            "Looking up raises the real head and jaw collision parts");

        dragon.m_146926_(50.0f);
        dragon.m_8119_();
        // Halfway between the previous and current tick, coming from about -40, the value must
        // still be negative, so the previous-tick pitch follows the eased look and not the new
        // target.
        h.m_246336_(dragon.getLookPitch(0.5f) < 0.0f,
            "Render interpolation does not snap across a look reversal");
        for (int i = 0; i < 50; ++i) dragon.m_8119_();
        h.m_246336_(dragon.getLookPitch(1.0f) > 49.0f
                && headY(dragon, "head") < rest - 1.0
                && headY(dragon, "jaw") < jawRest - 1.0,
            "Looking down lowers the real head and jaw collision parts");
        dragon.m_146870_();
        h.m_177412_();
    }

    /**
     * Returns the vertical centre of the named bone's collision box; an absent bone throws
     * AssertionError rather than returning a default.
     */
    private static double headY(CrimsonSkyFlameFloodDragonEntity dragon, String bone) {
        for (PartEntity<?> part : dragon.getParts())
            if (part instanceof ModelBonePartEntity<?> model && model.boneName().equals(bone))
                return model.m_20191_().m_82399_().f_82480_;
        throw new AssertionError("Missing dragon collision part: " + bone);
    }
}
