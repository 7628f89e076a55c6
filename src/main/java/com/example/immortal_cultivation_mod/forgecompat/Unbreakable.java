/*
 * Holds only whether an unbreakable mark shows in the tooltip.
 */
package com.example.immortal_cultivation_mod.forgecompat;

public record Unbreakable(boolean showInTooltip) {
}
