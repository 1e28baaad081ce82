/*
 * Stand-in for the game that hosts the mod (Minecraft with NeoForge, and Cobblemon): loads the mod as FML does
 * on a client with an integrated server or on a dedicated server, logs players in and out, and runs frames
 * (a client tick, then the open screen, the screen-render event and the HUD render event into a recording
 * GuiGraphics). main() is the README's start: one short example run that prints what the mod did.
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class Host {
    public final Dist dist;
    public final Path runDirectory;
    public final EventBus modBus = new EventBus();
    public final EventBus gameBus = new EventBus();
    public final Object mod;
    /** The client; null on a dedicated server. */
    public final Minecraft client;
    public MinecraftServer server;
    private ServerPlayer localPlayer;

    private Host(Dist dist, Path runDirectory) throws Exception {
        this.dist = dist;
        this.runDirectory = runDirectory;
        ModLoader.ModInfo info = ModLoader.prepare();
        activate();
        Loopback.reset();
        this.client = dist.isClient() ? new Minecraft(runDirectory.resolve("client").toFile()) : null;
        this.mod = ModLoader.load(info, dist, modBus, gameBus);
        modBus.post(new RegisterPayloadHandlersEvent());
        if (dist.isClient()) {
            modBus.post(new FMLClientSetupEvent());
        }
    }

    /** Loads the mod as NeoForge does on the given side, with the game's files under {@code runDirectory}. */
    public static Host load(Dist dist, Path runDirectory) throws Exception {
        return new Host(dist, runDirectory);
    }

    /** Makes this game the current one (its game bus and side). */
    public void activate() {
        NeoForge.EVENT_BUS = gameBus;
        FMLEnvironment.dist = dist;
        Loopback.localPlayer = localPlayer;
    }

    /** Starts the (integrated or dedicated) server. */
    public MinecraftServer startServer() throws IOException {
        server = new MinecraftServer(Files.createDirectories(runDirectory.resolve("server")));
        if (client != null) {
            client.singleplayer = true;
        }
        gameBus.post(new ServerStartedEvent(server));
        return server;
    }

    public void stopServer() {
        gameBus.post(new ServerStoppedEvent(server));
        server = null;
        if (client != null) {
            client.singleplayer = false;
        }
    }

    /** Logs the player of this client in. */
    public ServerPlayer login(String name, int opLevel) {
        UUID uuid = UUID.nameUUIDFromBytes(name.getBytes());
        ServerPlayer player = new ServerPlayer(server, name, uuid, opLevel);
        client.player = new LocalPlayer(name, uuid, opLevel);
        client.level = new ClientLevel();
        Loopback.localPlayer = localPlayer = player;
        server.getPlayerList().getPlayers().add(player);
        gameBus.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Logs in a player whose game runs elsewhere: what is sent to it is recorded, not handled here. */
    public ServerPlayer loginRemote(String name, int opLevel) {
        ServerPlayer player = new ServerPlayer(server, name, UUID.nameUUIDFromBytes(name.getBytes()), opLevel);
        server.getPlayerList().getPlayers().add(player);
        gameBus.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** A payload sent by the client of a player (this client's, or a remote one's). */
    public void sendToServer(ServerPlayer from, CustomPacketPayload payload) {
        Loopback.toServer(from, payload);
    }

    /** This client leaves the server. */
    public void logout() {
        gameBus.post(new ClientPlayerNetworkEvent.LoggingOut());
        server.getPlayerList().getPlayers().remove(Loopback.localPlayer);
        Loopback.localPlayer = localPlayer = null;
        client.player = null;
        client.level = null;
    }

    /** One client frame: queued tasks, the client tick, then the screen and the HUD drawn into a new recording. */
    public GuiGraphics frame() {
        client.runTasks();
        gameBus.post(new ClientTickEvent.Post());
        GuiGraphics graphics = new GuiGraphics();
        double scale = (double) client.getWindow().getGuiScaledWidth() / client.getWindow().getScreenWidth();
        int mouseX = (int) (client.mouseHandler.xpos() * scale);
        int mouseY = (int) (client.mouseHandler.ypos() * scale);
        if (client.screen != null) {
            client.screen.render(graphics, mouseX, mouseY, 0f);
            gameBus.post(new ScreenEvent.Render.Post(client.screen, graphics, mouseX, mouseY, 0f));
        }
        gameBus.post(new RenderGuiEvent.Post(graphics, 0f));
        return graphics;
    }

    /** The README's start: one short example run. */
    public static void main(String[] args) throws Exception {
        Path run = Files.createDirectories(Path.of(args.length > 0 ? args[0] : "run"));
        Host game = load(Dist.CLIENT, run);
        System.out.println("== Mod loaded on the client: " + game.mod.getClass().getName());
        game.startServer();
        Path serverConfig = run.resolve("server/config");
        System.out.println("== Server started; config " + serverConfig + ": " + list(serverConfig));
        ServerPlayer steve = game.login("Steve", 4);
        ServerPlayer alex = game.loginRemote("Alex", 0);
        System.out.println("== Steve (op 4) and Alex (op 0) logged in; Steve's client: hideOpponentPokeballTypes="
                + name.modid.client.ServerConfigHolder.hideOpponentPokeballTypes()
                + " onServer=" + name.modid.client.ServerConfigHolder.isOnServer());
        game.sendToServer(alex, new name.modid.net.payload.UpdateServerConfigPayload(true));
        System.out.println("== Alex asked to set hideOpponentPokeballTypes=true (refused)");
        game.sendToServer(steve, new name.modid.net.payload.UpdateServerConfigPayload(true));
        System.out.println("== Steve set hideOpponentPokeballTypes=true; Steve's client now: "
                + name.modid.client.ServerConfigHolder.hideOpponentPokeballTypes());
        System.out.println("== Server config file:\n" + Files.readString(serverConfig.resolve("cobblemon-battle-extras-server.json")));
        game.logout();
        System.out.println("== Steve logged out; client onServer=" + name.modid.client.ServerConfigHolder.isOnServer());
        System.out.println("== Packets sent:");
        Loopback.SENT.forEach(p -> System.out.println("   " + p));
        game.stopServer();
    }

    private static String list(Path dir) throws IOException {
        try (var files = Files.list(dir)) {
            return files.map(p -> p.getFileName().toString()).toList().toString();
        }
    }
}
