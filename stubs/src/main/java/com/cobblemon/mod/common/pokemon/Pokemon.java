/* Stand-in for Cobblemon's Pokémon: species, form, held item, moves, ability, Tera type. */
package com.cobblemon.mod.common.pokemon;

import java.util.List;
import java.util.UUID;

import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveSet;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class Pokemon {
    private final UUID uuid;
    private final Species species;
    private final MoveSet moveSet;
    private final Ability ability;
    private final TeraType teraType;
    private ItemStack heldItem = ItemStack.EMPTY;

    public Pokemon(UUID uuid, Species species, List<Move> moves, Ability ability, TeraType teraType) {
        this.uuid = uuid;
        this.species = species;
        this.moveSet = new MoveSet(moves);
        this.ability = ability;
        this.teraType = teraType;
    }

    public UUID getUuid() {
        return uuid;
    }

    public Species getSpecies() {
        return species;
    }

    public FormData getForm() {
        return new FormData((List<com.cobblemon.mod.common.api.types.ElementalType>) species.getTypes());
    }

    /**
     * Returns the species name as literal text; Cobblemon's Pokémon instead shows a nickname when
     * one is set, and otherwise the translated species name.
     */
    public Component getDisplayName() {
        return Component.literal(species.getName());
    }

    public ItemStack heldItem() {
        return heldItem;
    }

    public void setHeldItem(ItemStack stack) {
        this.heldItem = stack;
    }

    public MoveSet getMoveSet() {
        return moveSet;
    }

    public Ability getAbility() {
        return ability;
    }

    public TeraType getTeraType() {
        return teraType;
    }
}
