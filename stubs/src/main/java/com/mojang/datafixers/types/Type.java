// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package com.mojang.datafixers.types;

/** A data-fixer type; the stand-in fixes no data and every caller passes null. */
public abstract class Type<A> {
}
