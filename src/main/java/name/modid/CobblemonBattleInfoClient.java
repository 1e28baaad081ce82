package name.modid;

import name.modid.client.BattleExtrasConfig;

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
        BattleExtrasConfig.load();
        LOGGER.info("Cobblemon Battle Extras client initialised");
    }
}
