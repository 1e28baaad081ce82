/* Stand-in for Cobblemon's move registry: the moves the host's game data registers. */
package com.cobblemon.mod.common.api.moves;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Moves {
    public static final Moves INSTANCE = new Moves();

    private final Map<String, MoveTemplate> byName = new ConcurrentHashMap<>();

    public void register(MoveTemplate template) {
        byName.put(template.getName(), template);
    }

    /** The move with this id, or null. */
    public MoveTemplate getByName(String name) {
        return byName.get(name);
    }
}
