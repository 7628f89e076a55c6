package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraftforge.eventbus.api.Event;

/**
 * Posted on the mod bus, once, at common setup: listeners register the payloads they handle.
 */
public class RegisterPayloadHandlersEvent extends Event {
    /**
     * Every payload travels on the one channel, whose protocol version is the one Forge checks, so
     * a registrar's own version is not used.
     */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar();
    }
}
