/*
 * Reads every battle message packet at the start of Cobblemon's client handler. The injection does
 * not cancel, so the original handling still runs afterwards. Each non-null component whose
 * contents are translatable is passed to BattleMessageSubscriber. Every non-null component,
 * translatable or not, is added to BattleLogManager together with its translation key, or null
 * when it has none. Keys that look stat-related also have their arguments written to the debug
 * log.
 */
package name.modid.mixin.client;

import com.cobblemon.mod.common.client.net.battle.BattleMessageHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMessagePacket;

import name.modid.client.BattleMessageSubscriber;
import name.modid.client.battlelog.BattleLogManager;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin that hooks into Cobblemon's BattleMessageHandler to intercept battle messages.
 * 
 * The BattleMessageHandler.handle() method receives BattleMessagePacket FROM the server.
 */
@Mixin(value = BattleMessageHandler.class, remap = false)
public class CobblemonBattleMessageHandlerMixin {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleExtras-MessageHandler");
    
    static {
        LOGGER.debug("[BattleExtras] CobblemonBattleMessageHandlerMixin CLASS LOADED!");
    }
    
    /**
     * Intercept BattleMessageHandler.handle() at the HEAD of the method
     */
    @Inject(
        method = "handle(Lcom/cobblemon/mod/common/net/messages/client/battle/BattleMessagePacket;Lnet/minecraft/client/Minecraft;)V",
        at = @At("HEAD")
    )
    private void onBattleMessage(BattleMessagePacket packet, Minecraft client, CallbackInfo ci) {
        LOGGER.debug("[BattleExtras] MIXIN METHOD CALLED!");
        
        if (packet == null) return;
        
        try {
            for (Component component : packet.getMessages()) {
                if (component == null) continue;

                // Only translatable components reach the stat logging and BattleMessageSubscriber,
                // and all of them go to the subscriber, whether stat-related or not.
                if (component.getContents() instanceof TranslatableContents tc) {

                    String key = tc.getKey();
                    LOGGER.debug("[BattleExtras] Translation key: {}", key);

                    // Detect stat-boost messages
                    if (key != null && (key.contains("boost") || key.contains("stat"))) {

                        // Reached when the key contains "boost" or "stat". That substring test is
                        // broad, since any key containing "status" also matches, and this branch
                        // only writes to the log.
                        LOGGER.debug("[BattleExtras] STAT KEY DETECTED: {}", key);

                        Object[] args = tc.getArgs();
                        LOGGER.debug("[BattleExtras]   args count: {}", args == null ? 0 : args.length);

                        if (args != null) {
                            // For each argument, its class name is logged. A component argument
                            // also has its text logged, plus its key when it is itself
                            // translatable, so the nested structure of these messages can be read
                            // in the log.
                            for (int i = 0; i < args.length; i++) {
                                Object arg = args[i];
                                LOGGER.debug("[BattleExtras]   arg[{}] type: {}", i, 
                                    arg == null ? "null" : arg.getClass().getName());

                                if (arg instanceof Component c) {
                                    LOGGER.debug("[BattleExtras]   arg[{}] text: {}", i, c.getString());

                                    if (c.getContents() instanceof TranslatableContents innerTc) {
                                        LOGGER.debug("[BattleExtras]   arg[{}] inner key: {}", i, innerTc.getKey());
                                    }
                                } else {
                                    LOGGER.debug("[BattleExtras]   arg[{}] value: {}", i, arg);
                                }
                            }
                        }
                    }

                    // Process message
                    BattleMessageSubscriber.onBattleTranslatableMessage(tc);
                }

                // Add to battle log manager for display with translation key
                String translationKey = component.getContents() instanceof TranslatableContents tc 
                    ? tc.getKey() : null;
                // The key is read again here so that non-translatable components are logged too,
                // with a null key.
                BattleLogManager.addMessage(component, translationKey);
            }
        } catch (Throwable t) {
            // An exception ends the loop, so components after the failing one in the same packet
            // reach neither the subscriber nor the battle log. The error is logged at debug level
            // only.
            LOGGER.debug("[BattleExtras] Error processing battle message", t);
        }
    }
}
