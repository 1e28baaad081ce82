/* Stand-in for a participant of a client battle: a player, a trainer NPC or a wild Pokémon. */
package com.cobblemon.mod.common.client.battle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.cobblemon.mod.common.battles.ActorType;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.network.chat.Component;

public class ClientBattleActor {
    private final UUID uuid;
    private final Component displayName;
    private final ActorType type;
    private final List<Pokemon> pokemon;
    private final List<ActiveClientBattlePokemon> activePokemon = new ArrayList<>();

    public ClientBattleActor(UUID uuid, Component displayName, ActorType type, List<Pokemon> pokemon) {
        this.uuid = uuid;
        this.displayName = displayName;
        this.type = type;
        this.pokemon = pokemon;
    }

    public UUID getUuid() {
        return uuid;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public ActorType getType() {
        return type;
    }

    /** The actor's team, as the client knows it. */
    public List<Pokemon> getPokemon() {
        return pokemon;
    }

    public List<ActiveClientBattlePokemon> getActivePokemon() {
        return activePokemon;
    }
}
