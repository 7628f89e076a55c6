/*
 * Wraps one int id in an immutable record compared by value.
 */
package com.example.immortal_cultivation_mod.forgecompat;

public record MapId(int id) {
}
