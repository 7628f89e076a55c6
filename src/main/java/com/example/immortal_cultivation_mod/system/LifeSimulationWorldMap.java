package com.example.immortal_cultivation_mod.system;

import java.util.List;

import net.minecraft.nbt.CompoundTag;

/**
 * The simulated life's world map, the tag "WorldMap" of a life: where the life is
 * (CurrentLocation), the place picked to go to (Selected), the journey under way (ActiveJourney:
 * Origin, Destination, RemainingSegments, one a year) and an arrival waiting to be entered
 * (PendingArrival).
 */
public final class LifeSimulationWorldMap {
    static final String KEY = "WorldMap";
    /** The places, the first where every life starts. */
    public static final List<String> LOCATIONS = List.of("qingshi_village", "futian_academy");
    /** Segments of a journey on foot. */
    private static final int FOOT_SEGMENTS = 2;

    private LifeSimulationWorldMap() {
    }

    public static boolean hasActiveJourney(CompoundTag life) {
        return life.m_128469_(KEY).m_128441_("ActiveJourney");
    }

    public static boolean hasPendingArrival(CompoundTag life) {
        return life.m_128469_(KEY).m_128471_("PendingArrival");
    }

    static CompoundTag start() {
        CompoundTag map = new CompoundTag();
        map.m_128359_("CurrentLocation", LOCATIONS.get(0));
        return map;
    }

    /** map:select:PLACE, map:travel:foot and map:arrival:enter; whether the map changed. */
    static boolean act(CompoundTag life, String action) {
        CompoundTag map = life.m_128469_(KEY);
        if (hasActiveJourney(life) || hasPendingArrival(life) && !action.equals("arrival:enter")) {
            return false;
        }
        if (action.startsWith("select:")) {
            String place = action.substring("select:".length());
            if (!LOCATIONS.contains(place) || place.equals(map.m_128461_("CurrentLocation"))) {
                return false;
            }
            map.m_128359_("Selected", place);
        } else if (action.equals("travel:foot") && map.m_128441_("Selected")) {
            CompoundTag journey = new CompoundTag();
            journey.m_128359_("Origin", map.m_128461_("CurrentLocation"));
            journey.m_128359_("Destination", map.m_128461_("Selected"));
            journey.m_128405_("RemainingSegments", FOOT_SEGMENTS);
            map.m_128365_("ActiveJourney", journey);
            map.m_128473_("Selected");
        } else if (action.equals("arrival:enter") && hasPendingArrival(life)) {
            map.m_128473_("PendingArrival");
        } else {
            return false;
        }
        life.m_128365_(KEY, map);
        return true;
    }

    /** A year on the road: one segment less; at the end the life is at the destination. */
    static void travel(CompoundTag life) {
        if (!hasActiveJourney(life)) {
            return;
        }
        CompoundTag map = life.m_128469_(KEY);
        CompoundTag journey = map.m_128469_("ActiveJourney");
        int remaining = journey.m_128451_("RemainingSegments") - 1;
        journey.m_128405_("RemainingSegments", remaining);
        if (remaining <= 0) {
            map.m_128359_("CurrentLocation", journey.m_128461_("Destination"));
            map.m_128473_("ActiveJourney");
            map.m_128379_("PendingArrival", true);
        }
        life.m_128365_(KEY, map);
    }

    /** Ends whatever travel is under way or waiting. */
    static void clear(CompoundTag life) {
        CompoundTag map = life.m_128469_(KEY);
        map.m_128473_("ActiveJourney");
        map.m_128473_("PendingArrival");
        life.m_128365_(KEY, map);
    }
}
