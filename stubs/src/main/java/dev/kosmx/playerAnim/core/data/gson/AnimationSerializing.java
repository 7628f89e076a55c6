// Stand-in for playerAnimator, a library of the host: does only what lets this project's code run.
package dev.kosmx.playerAnim.core.data.gson;

import com.google.gson.JsonParser;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Reads the clips of an animation file; the stand-in reads the GeckoLib format only. */
public final class AnimationSerializing {
    private AnimationSerializing() {
    }

    public static List<KeyframeAnimation> deserializeAnimation(InputStream stream) throws IOException {
        return GeckoLibSerializer.serialize(JsonParser.parseReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject());
    }
}
