/*
 * Forwards each battle transform packet to BattleMessageSubscriber after Cobblemon's own handler
 * has finished processing it.
 */
package name.modid.mixin.client;

import com.cobblemon.mod.common.client.net.battle.BattleTransformPokemonHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleTransformPokemonPacket;

import name.modid.client.BattleMessageSubscriber;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BattleTransformPokemonHandler.class)
public class BattleTransformPacketMixin {
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleTransformPacketMixin");
    
    /**
     * Inject into the handle method of BattleTransformPokemonHandler
     * This fires when a BattleTransformPokemonPacket is received from the server
     */
    @Inject(
        method = "handle(Lcom/cobblemon/mod/common/net/messages/client/battle/BattleTransformPokemonPacket;Lnet/minecraft/client/Minecraft;)V",
        at = @At("TAIL"),
        remap = false
    )
    private void handle(BattleTransformPokemonPacket packet, Minecraft client, CallbackInfo ci) {
        // The injection sits at TAIL, so it runs after the original handle body. A null packet is
        // ignored.
        if (packet == null) return;
        
        try {
            LOGGER.debug("[BattleTransformPacketMixin] BattleTransformPokemonPacket received!");
            BattleMessageSubscriber.onBattleTransformPacket(packet);
        } catch (Throwable t) {
            // Any failure in the subscriber is logged and swallowed, so it never propagates out of
            // Cobblemon's handler.
            LOGGER.error("[BattleTransformPacketMixin] Error processing transform packet", t);
        }
    }
}
