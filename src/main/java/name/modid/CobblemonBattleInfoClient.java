/*
 * Starts the client side of the mod: it loads the client settings, hooks the message subscriber
 * into the client tick, then runs each feature's own initialisation in turn.
 */
package name.modid;

import name.modid.client.AbilityPopupRenderer;
import name.modid.client.BattleExtrasConfig;
import name.modid.client.BattleLogger;
import name.modid.client.BattleMessageSubscriber;
import name.modid.client.CustomBattleController;
import name.modid.client.StatStageRenderer;
import name.modid.client.TurnCounterRenderer;
import name.modid.client.WeaknessTooltipRenderer;
import name.modid.client.battlelog.DamageTracker;
import name.modid.client.battlelog.EnhancedBattleLogWidget;
import name.modid.platform.Services;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client entry point: starts every client feature.
 */
public class CobblemonBattleInfoClient {

    public static final Logger LOGGER = LoggerFactory.getLogger("CobblemonBattleExtras/Client");

    /**
     * Client initialisation: loads the client settings and starts the client features.
     */
    public static void init() {
        // Runs first so the toggles hold the file's values (or the defaults when the file is
        // missing or unreadable) before any feature starts.
        BattleExtrasConfig.load();
        // The callback ignores the client instance it receives and just drives the subscriber's
        // static tick once per client tick.
        Services.EVENTS.registerClientTick(minecraft -> BattleMessageSubscriber.tick());
        BattleLogger.init();
        CustomBattleController.init();
        DamageTracker.init();
        EnhancedBattleLogWidget.init();
        AbilityPopupRenderer.init();
        TurnCounterRenderer.init();
        StatStageRenderer.init();
        WeaknessTooltipRenderer.init();
        LOGGER.info("Cobblemon Battle Extras client initialised");
    }
}
