package name.modid.client.battlelog;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

/**
 * Follows the HP percent of every active battle Pokémon each client tick and adds an
 * HP entry to {@link BattleLogManager} whenever a known Pokémon's percent changes.
 */
public class DamageTracker {

    /** Pokémon UUID → last seen HP percent */
    private static final Map<UUID, Float> lastPercent = new ConcurrentHashMap<>();

    /**
     * Registers the client tick callback with the platform.
     */
    public static void init() {
        Services.EVENTS.registerClientTick(mc -> {
            try {
                tick();
            } catch (Throwable t) {
                // Silent failure, like the HUD renderers
            }
        });

        CobblemonBattleInfoClient.LOGGER.debug("DamageTracker initialized");
    }

    /**
     * Forgets every HP seen (at battle start and end).
     */
    public static void clear() {
        lastPercent.clear();
    }

    private static void tick() {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) return;

        for (ClientBattleSide side : List.of(battle.getSide1(), battle.getSide2())) {
            for (ClientBattleActor actor : side.getActors()) {
                for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                    ClientBattlePokemon pokemon = active.getBattlePokemon();
                    if (pokemon == null || pokemon.getMaxHp() <= 0) continue;

                    float percent = pokemon.getHpValue() / pokemon.getMaxHp() * 100f;
                    Float previous = lastPercent.put(pokemon.getUuid(), percent);
                    if (previous != null && previous != percent) {
                        float change = percent - previous;
                        BattleLogManager.addHpChangeEntry(pokemon.getDisplayName().getString(), Math.abs(change), change > 0);
                    }
                }
            }
        }
    }
}
