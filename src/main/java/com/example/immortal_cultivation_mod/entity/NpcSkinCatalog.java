/*
 * Fixed catalog of NPC skin texture ids, each tagged male or female. The static block joins the
 * mortal, cultivator and named lists into ALL_SKINS and an id lookup map. contains, randomSkinId
 * and texture read only these, and an unknown or null id gives a null texture.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * Immutable skin ids and their declared logical genders.
 */
public final class NpcSkinCatalog {
	public static final String MALE = "male";
	public static final String FEMALE = "female";

	/**
	 * texture is both the lookup key and the file name under textures/entity/.
	 */
	public record Skin(String texture, String gender) {}

	public static final List<Skin> MORTAL_SKINS = List.of(new Skin("fanren_npc", MALE), new Skin("fanren2", MALE));
	public static final List<Skin> CULTIVATOR_SKINS = List.of(
			new Skin("zhuji1", FEMALE), new Skin("zhuji2", FEMALE), new Skin("zhuji3", MALE), new Skin("zhuji4", FEMALE),
			new Skin("jindan1", MALE), new Skin("jindan2", MALE), new Skin("jindan3", FEMALE), new Skin("jindan4", FEMALE),
			new Skin("ink_robed_cultivator", MALE), new Skin("rose_robed_cultivator", FEMALE),
			new Skin("scarlet_robed_cultivator", FEMALE), new Skin("wine_robed_cultivator", FEMALE),
			new Skin("violet_robed_cultivator", MALE), new Skin("frost_robed_cultivator", MALE));
	public static final List<Skin> NAMED_SKINS = List.of(new Skin("hotelkeeper", MALE));
	/**
	 * Holds 17 skins in the order mortal (2), cultivator (14), named (1).
	 */
	public static final List<Skin> ALL_SKINS;

	private static final Map<String, Skin> BY_ID;

	static {
		List<Skin> skins = new ArrayList<>();
		skins.addAll(MORTAL_SKINS);
		skins.addAll(CULTIVATOR_SKINS);
		skins.addAll(NAMED_SKINS);
		ALL_SKINS = List.copyOf(skins);

		Map<String, Skin> byId = new LinkedHashMap<>();
		// put overwrites on a repeated id, so a later list would win over an earlier one.
		for (Skin skin : ALL_SKINS) byId.put(skin.texture(), skin);
		BY_ID = Map.copyOf(byId);
	}

	private NpcSkinCatalog() {}

	public static boolean contains(String skinId) {
		return skinId != null && BY_ID.containsKey(skinId);
	}

	/**
	 * Picks a uniform index in [0, 17), so every skin can be drawn, including the named one and
	 * both genders.
	 */
	public static String randomSkinId(RandomSource random) {
		return ALL_SKINS.get(random.m_188503_(ALL_SKINS.size())).texture();
	}

	/**
	 * Returns null for an unknown id, so callers need their own fallback texture.
	 */
	public static ResourceLocation texture(String skinId) {
		return contains(skinId)
				? new ResourceLocation("immortal_cultivation_mod", "textures/entity/" + skinId + ".png")
				: null;
	}
}
