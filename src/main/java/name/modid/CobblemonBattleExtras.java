package name.modid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common entry point of Cobblemon Battle Extras, run on both sides.
 */
public class CobblemonBattleExtras {

    public static final String MOD_ID = "cobblemon_battle_extras";
    public static final Logger LOGGER = LoggerFactory.getLogger("CobblemonBattleExtras");

    /**
     * Common initialisation, first thing in the mod's constructor.
     */
    public static void init() {
        LOGGER.info("Cobblemon Battle Extras loading");
    }
}
