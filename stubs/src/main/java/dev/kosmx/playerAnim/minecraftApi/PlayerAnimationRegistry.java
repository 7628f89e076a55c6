// Stand-in for playerAnimator, a library of the host: does only what lets this project's code run.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.data.gson.AnimationSerializing;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;

/**
 * The clips of every mod's {@code player_animation} folder, by namespace and clip name. The
 * stand-in reads the folder of the namespace asked for, from the class path's directories.
 */
public final class PlayerAnimationRegistry {
    private PlayerAnimationRegistry() {
    }

    /** The clip, or null when no file of the namespace has it. */
    public static KeyframeAnimation getAnimation(ResourceLocation id) {
        URL folder = PlayerAnimationRegistry.class.getClassLoader()
                .getResource("assets/" + id.m_135827_() + "/player_animation");
        if (folder == null || !"file".equals(folder.getProtocol())) {
            return null;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Path.of(folder.toURI()), "*.json")) {
            for (Path file : files) {
                try (InputStream stream = Files.newInputStream(file)) {
                    for (KeyframeAnimation clip : AnimationSerializing.deserializeAnimation(stream)) {
                        if (id.m_135815_().equals(clip.extraData.get("name"))) {
                            return clip;
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }
}
