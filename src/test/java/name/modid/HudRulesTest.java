/*
 * Pins the rules behind the overlays: TypeChart's effectiveness of an attacking type against one
 * or two defending types, the stage multipliers on the speed range and their cap, and the short
 * stat labels.
 */
package name.modid;

import static name.modid.TestGame.own;
import static name.modid.TestGame.stat;
import static name.modid.TestGame.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.cobblemon.mod.common.battles.ActorType;
import name.modid.client.TypeChart;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The rules the HUD overlays rest on. */
class HudRulesTest {

    @Test
    void typeChartMultipliesTheDefendersTypes() {
        // The multipliers of the two defending types are multiplied together: grass is 2 against
        // water and 2 against ground, giving 4, and fire is 0.5 against each of water and rock,
        // giving 0.25.
        assertEquals(4f, TypeChart.getEffectivenessAgainstTypes("grass", "water", "ground"));
        // A null second type means the defender has only one type.
        assertEquals(2f, TypeChart.getEffectivenessAgainstTypes("fighting", "normal", null));
        assertEquals(0f, TypeChart.getEffectivenessAgainstTypes("ghost", "normal", null));
        // One immune type makes the product zero, whatever the other type gives.
        assertEquals(0f, TypeChart.getEffectivenessAgainstTypes("electric", "water", "ground"));
        assertEquals(1f, TypeChart.getEffectivenessAgainstTypes("ice", "water", "ground"));
        assertEquals(0.25f, TypeChart.getEffectivenessAgainstTypes("fire", "water", "rock"));
    }

    @Test
    void speedRangeScalesByStageWhichStopsAtSix() throws Exception {
        Host game = TestGame.battle(ActorType.NPC, "Brock"); // Eevee: Speed 54-117 unmodified
        // sharp is −2 and severe is +3, so the stage goes −2, +1, +4, then +7, which is held at
        // +6. From 54-117 the range becomes 27-58, then 81-175 (175.5 cut down), then 216-468.
        game.deliver(tr("unboost.sharp", own("Brock", "eevee"), stat("speed")));
        assertTrue(game.frame().texts().contains("Speed: 27-58"), "-2: x2/4");
        game.deliver(tr("boost.severe", own("Brock", "eevee"), stat("speed")));
        assertTrue(game.frame().texts().contains("Speed: 81-175"), "+1: x3/2");
        game.deliver(tr("boost.severe", own("Brock", "eevee"), stat("speed")));
        game.deliver(tr("boost.severe", own("Brock", "eevee"), stat("speed")));
        assertTrue(game.frame().texts().contains("Speed: 216-468"), "+7 stops at +6: x8/2");
    }

    @Test
    void statKeysAreAbbreviated() throws Exception {
        Host game = TestGame.battle(ActorType.NPC, "Brock");
        // All seven stat keys get +1, so each abbreviation should be drawn once.
        for (String key : List.of("attack", "defence", "special_attack", "special_defence", "speed", "accuracy", "evasion")) {
            game.deliver(tr("boost.slight", own("Ash", "pikachu"), stat(key)));
        }
        // The lines are sorted before comparing, so the order in which they are drawn does not
        // matter.
        List<String> lines = game.frame().texts().stream().filter(t -> t.startsWith("↑ ")).sorted().toList();
        assertEquals(List.of("↑ ACC +1", "↑ ATK +1", "↑ DEF +1", "↑ EVA +1", "↑ SP.ATK +1", "↑ SP.DEF +1", "↑ SPE +1"), lines);
    }
}
