/*
 * Registers the mod's four network payloads with NeoForge. Three are sent from server to client
 * and update the client-side config flag and team ball state. The fourth is sent from client to
 * server and lets a permitted player change the server config. Every handler defers its work
 * through enqueueWork, so it runs on the game thread rather than the network thread. An accepted
 * config change is saved and then pushed to every online player through ServerConfigSync.
 */
package name.modid.neoforge;

import java.util.UUID;

import name.modid.BattleExtrasServerConfig;
import name.modid.CobblemonBattleExtras;
import name.modid.ServerConfigSync;
import name.modid.client.ServerConfigHolder;
import name.modid.client.net.TeamBallClientData;
import name.modid.net.payload.FaintRevivePayload;
import name.modid.net.payload.ServerConfigSyncPayload;
import name.modid.net.payload.TeamBallPayload;
import name.modid.net.payload.UpdateServerConfigPayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Subscribes on the mod bus, which is where RegisterPayloadHandlersEvent is fired.
 */
@EventBusSubscriber(modid = "cobblemon_battle_extras", bus = EventBusSubscriber.Bus.MOD)
public class NeoForgeClientNetworkRegistration {
    
    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // All four payloads share protocol version "1.0". optional() lets a peer that lacks these
        // payloads still connect.
        PayloadRegistrar registrar = event.registrar("1.0").optional();
        
        // Config sync (server -> client)
        registrar.playToClient(
                ServerConfigSyncPayload.TYPE,
                ServerConfigSyncPayload.STREAM_CODEC,
                (payload, context) -> {
                    context.enqueueWork(() -> {
                        // Only the hideOpponentPokeballTypes flag is carried, and it replaces the
                        // client's stored copy.
                        ServerConfigHolder.updateFromServer(payload.hideOpponentPokeballTypes());
                    });
                }
        );
        
        // Team ball data sync
        registrar.playToClient(
                TeamBallPayload.TYPE,
                TeamBallPayload.STREAM_CODEC,
                (payload, context) -> {
                    context.enqueueWork(() -> {
                        // The actor id travels as a string. A malformed value makes
                        // UUID.fromString throw inside the queued task, so no team data is stored.
                        UUID actorUuid = UUID.fromString(payload.actorUuid());
                        TeamBallClientData.setTeamData(actorUuid, payload.team());
                    });
                }
        );
        
        // Faint/revive status update
        registrar.playToClient(
                FaintRevivePayload.TYPE,
                FaintRevivePayload.STREAM_CODEC,
                (payload, context) -> {
                    context.enqueueWork(() -> {
                        UUID actorUuid = UUID.fromString(payload.actorUuid());
                        // Updates the faint state of a single slot by index rather than resending
                        // the whole team.
                        TeamBallClientData.updateFaintStatus(actorUuid, payload.pokemonIndex(), payload.isFainted());
                    });
                }
        );
        
        // Config update (client -> server)
        registrar.playToServer(
                UpdateServerConfigPayload.TYPE,
                UpdateServerConfigPayload.STREAM_CODEC,
                (payload, context) -> {
                    context.enqueueWork(() -> {
                        // context.player() is the player who sent the request.
                        Player entity = context.player();
                        // A sender that is not a ServerPlayer is ignored with no log. A
                        // ServerPlayer also needs permission level 3 or higher; anyone below that
                        // only produces a warning and the config stays unchanged.
                        if (entity instanceof ServerPlayer player) {
                            // Check if player has permission (OP level 3+)
                            if (player.hasPermissions(3)) {
                                // The shared config object is changed before saving, so both the
                                // saved file and the sync that follows carry the new value.
                                BattleExtrasServerConfig.get().hideOpponentPokeballTypes = payload.hideOpponentPokeballTypes();
                                BattleExtrasServerConfig.save(
                                    player.getServer().getServerDirectory().resolve("config")
                                );
                                
                                // Sync updated config to all players
                                for (ServerPlayer p : player.getServer().getPlayerList().getPlayers()) {
                                    // The sender is included in this loop, so its client also
                                    // receives the value the server now holds.
                                    ServerConfigSync.syncToPlayer(p);
                                }
                                
                                CobblemonBattleExtras.LOGGER.info("[BattleExtras] {} updated server config: hideOpponentPokeballTypes={}", 
                                    player.getName().getString(), payload.hideOpponentPokeballTypes());
                            } else {
                                CobblemonBattleExtras.LOGGER.warn("[BattleExtras] {} tried to update server config without permission", 
                                    player.getName().getString());
                            }
                        }
                    });
                }
        );
    }
}
