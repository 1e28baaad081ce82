/* Stand-in for Cobblemon's client-side view of a Pokémon in battle. */
package com.cobblemon.mod.common.client.battle;

import java.util.UUID;

import com.cobblemon.mod.common.pokemon.Species;
import net.minecraft.network.chat.Component;

public class ClientBattlePokemon {
    private final UUID uuid;
    private final Species species;
    private final Component displayName;
    private final int level;
    private final float maxHp;
    private float hpValue;

    public ClientBattlePokemon(UUID uuid, Species species, Component displayName, int level, float maxHp) {
        this.uuid = uuid;
        this.species = species;
        this.displayName = displayName;
        this.level = level;
        this.maxHp = maxHp;
        // Starts at full HP here; Cobblemon's constructor takes the current HP value.
        this.hpValue = maxHp;
    }

    public UUID getUuid() {
        return uuid;
    }

    public Species getSpecies() {
        return species;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public int getLevel() {
        return level;
    }

    /** Current HP, as the server's health updates set it. */
    public float getHpValue() {
        return hpValue;
    }

    public void setHpValue(float hpValue) {
        this.hpValue = hpValue;
    }

    public float getMaxHp() {
        return maxHp;
    }
}
