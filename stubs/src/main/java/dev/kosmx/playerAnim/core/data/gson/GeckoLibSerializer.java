// Stand-in for playerAnimator, a library of the host: does only what lets this project's code run.
package dev.kosmx.playerAnim.core.data.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads a GeckoLib animation file: each entry of {@code animations} becomes a clip, in file order,
 * named in {@code extraData} under "name". Bones are the player's parts; their {@code rotation} and
 * {@code position} channels map seconds to {@code [x, y, z]} (degrees, which become radians, and
 * pixels). {@code loop} is true for a loop and "hold_on_last_frame" for a clip that holds its end.
 */
public final class GeckoLibSerializer {
    private GeckoLibSerializer() {
    }

    public static List<KeyframeAnimation> serialize(JsonObject json) {
        List<KeyframeAnimation> clips = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("animations").entrySet()) {
            JsonObject clip = entry.getValue().getAsJsonObject();
            int endTick = Math.round(clip.get("animation_length").getAsFloat() * 20.0F);
            String loop = clip.has("loop") ? clip.get("loop").getAsString() : "false";
            boolean hold = loop.equals("hold_on_last_frame");
            KeyframeAnimation animation = new KeyframeAnimation(endTick, hold || loop.equals("true"),
                    hold ? endTick : 0);
            animation.extraData.put("name", entry.getKey());
            for (Map.Entry<String, JsonElement> bone : clip.getAsJsonObject("bones").entrySet()) {
                for (TransformType type : TransformType.values()) {
                    JsonObject keys = bone.getValue().getAsJsonObject()
                            .getAsJsonObject(type.name().toLowerCase(Locale.ROOT));
                    if (keys == null) {
                        continue;
                    }
                    float scale = type == TransformType.ROTATION ? (float) Math.PI / 180.0F : 1.0F;
                    for (Map.Entry<String, JsonElement> key : keys.entrySet()) {
                        JsonArray v = key.getValue().getAsJsonArray();
                        animation.addKeyframe(bone.getKey(), type, Float.parseFloat(key.getKey()) * 20.0F,
                                new Vec3f(v.get(0).getAsFloat() * scale, v.get(1).getAsFloat() * scale,
                                        v.get(2).getAsFloat() * scale));
                    }
                }
            }
            clips.add(animation);
        }
        return clips;
    }
}
