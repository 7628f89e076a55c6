package com.example.immortal_cultivation_mod.forgecompat;

import java.util.Map;

/**
 * The block state properties a block item places its block with, by property name.
 */
public record BlockItemStateProperties(Map<String, String> properties) {
}
