// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.ChatFormatting;

public interface Component {
    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    /** translatable */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return m_237115_(key);
    }

    static MutableComponent translatable(String key, Object... args) {
        return m_237110_(key, args);
    }

    /** translatable with arguments */
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    /** empty */
    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    /** The plain text; a translation key stands for itself, no language being loaded. */
    String getString();

    /** copy */
    MutableComponent m_6881_();

    /** getContents */
    ComponentContents m_214077_();

    /** getStyle */
    Style m_7383_();

    /** Text as JSON, the form a stack keeps its custom name in. */
    final class Serializer {
        private Serializer() {
        }

        /** toJson */
        public static String m_130703_(Component component) {
            return tree((MutableComponent) component).toString();
        }

        /** fromJson */
        public static MutableComponent m_130701_(String json) {
            return read(JsonParser.parseString(json));
        }

        /**
         * Only formats are written here, as a "formats" array of their names, so a style set
         * through an operator is lost, while the game writes the colour under "color" and each
         * flag, such as "bold", as its own key.
         */
        private static JsonObject tree(MutableComponent component) {
            JsonObject json = new JsonObject();
            if (component.key() != null) {
                json.addProperty("translate", component.key());
                JsonArray with = new JsonArray();
                for (Object arg : component.args()) {
                    if (arg instanceof MutableComponent nested) {
                        with.add(tree(nested));
                    } else {
                        with.add(String.valueOf(arg));
                    }
                }
                if (!with.isEmpty()) {
                    json.add("with", with);
                }
            } else {
                json.addProperty("text", component.text());
            }
            JsonArray formats = new JsonArray();
            component.formats().forEach(format -> formats.add(format.name()));
            if (!formats.isEmpty()) {
                json.add("formats", formats);
            }
            JsonArray extra = new JsonArray();
            component.siblings().forEach(sibling -> extra.add(tree((MutableComponent) sibling)));
            if (!extra.isEmpty()) {
                json.add("extra", extra);
            }
            return json;
        }

        private static MutableComponent read(JsonElement element) {
            if (element.isJsonPrimitive()) {
                return m_237113_(element.getAsString());
            }
            // A JSON array fails here because getAsJsonObject throws, while the game reads one as
            // its first element with the rest appended.
            JsonObject json = element.getAsJsonObject();
            MutableComponent component;
            if (json.has("translate")) {
                JsonArray with = json.has("with") ? json.getAsJsonArray("with") : new JsonArray();
                Object[] args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = with.get(i).isJsonPrimitive() ? with.get(i).getAsString() : read(with.get(i));
                }
                component = m_237110_(json.get("translate").getAsString(), args);
            } else {
                component = m_237113_(json.has("text") ? json.get("text").getAsString() : "");
            }
            if (json.has("formats")) {
                json.getAsJsonArray("formats").forEach(format ->
                        component.m_130940_(ChatFormatting.valueOf(format.getAsString())));
            }
            if (json.has("extra")) {
                json.getAsJsonArray("extra").forEach(sibling -> component.m_7220_(read(sibling)));
            }
            return component;
        }
    }
}
