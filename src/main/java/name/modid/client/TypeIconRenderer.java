package name.modid.client;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Resolves the types a battling Pokémon currently shows, after the type changes
 * that {@link BattleMessageSubscriber} tracks (Tera, Soak, typechange, Mega, typeadd, Roost, Burn Up).
 */
public class TypeIconRenderer {

    /**
     * The Cobblemon type with this name.
     *
     * @param typeName a type name in any case (e.g. {@code Fire})
     * @return the type, or null when the name is unknown
     */
    public static ElementalType stringToElementalType(String typeName) {
        if (typeName == null || typeName.isBlank()) return null;
        return ElementalTypes.get(typeName.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * The types a Pokémon currently shows in battle.
     *
     * @param battlePokemon the battler (a {@link ClientBattlePokemon} gives the base types)
     * @param pokemonName   the species name, as {@link BattleMessageSubscriber} keys it
     * @param side          {@code "player"} or {@code "opponent"}
     * @return the displayed types (empty when every type was removed, e.g. by Burn Up),
     *         or null when they are unknown
     */
    public static List<ElementalType> getDisplayTypes(Object battlePokemon, String pokemonName, String side) {
        String teraType = BattleMessageSubscriber.getTeraType(side, pokemonName);
        if (teraType != null && !teraType.equalsIgnoreCase("stellar")) {
            ElementalType tera = stringToElementalType(teraType);
            if (tera != null) return new ArrayList<>(List.of(tera));
        }

        List<ElementalType> types = new ArrayList<>();
        String transformedType = BattleMessageSubscriber.getTransformedType(side, pokemonName);
        List<String> megaTypes = BattleMessageSubscriber.getMegaTypes(side, pokemonName);
        if (BattleMessageSubscriber.isSoaked(side, pokemonName)) {
            addType(types, "water");
        } else if (transformedType != null) {
            for (String name : transformedType.split("/")) addType(types, name);
        } else if (megaTypes != null && !megaTypes.isEmpty()) {
            for (String name : megaTypes) addType(types, name);
        } else if (battlePokemon instanceof ClientBattlePokemon pokemon && pokemon.getSpecies() != null) {
            for (ElementalType type : pokemon.getSpecies().getTypes()) {
                if (type != null && !types.contains(type)) types.add(type);
            }
        }
        addType(types, BattleMessageSubscriber.getAddedType(side, pokemonName));
        if (types.isEmpty()) return null;

        if (BattleMessageSubscriber.isRoosted(side, pokemonName)) {
            types.removeIf(type -> type.getName().equalsIgnoreCase("flying"));
            if (types.isEmpty()) addType(types, "normal");
        }
        if (BattleMessageSubscriber.hasBurnedUp(side, pokemonName)) {
            types.removeIf(type -> type.getName().equalsIgnoreCase("fire"));
        }
        return types;
    }

    private static void addType(List<ElementalType> types, String name) {
        ElementalType type = stringToElementalType(name);
        if (type != null && !types.contains(type)) types.add(type);
    }
}
