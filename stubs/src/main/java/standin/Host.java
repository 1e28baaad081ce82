/*
 * Stand-in for the game that hosts the mod (Minecraft with NeoForge, and Cobblemon): loads the mod as FML does
 * on a client with an integrated server or on a dedicated server, logs players in and out, and runs frames
 * (a client tick, then the open screen, the screen-render event and the HUD render event into a recording
 * GuiGraphics). example() is the README's start: one short example run that prints what the mod did.
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.storage.PlayerPartyStore;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.ActorType;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.client.battle.SingleActionRequest;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.gui.battle.BattleOverlay;
import com.cobblemon.mod.common.client.net.battle.BattleMessageHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMessagePacket;
import com.cobblemon.mod.common.net.messages.server.battle.BattleSelectActionsPacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import eu.midnightdust.midnightcontrols.client.controller.InputManager;
import eu.midnightdust.midnightcontrols.client.enums.ControllerButton;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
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
    /** Cobblemon's battle HUD overlay while a battle is on. */
    public BattleOverlay overlay;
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

    /**
     * Starts a battle on this client as Cobblemon's battle start packets do: the player's side against an opponent
     * of the given kind, the active Pokémon in their slots, a pending request, the battle screen opened.
     */
    public ClientBattle startBattle(BattleFormat format, ActorType opponentType, String opponentName,
                                    List<ClientBattlePokemon> playerActive, List<ClientBattlePokemon> opponentActive) {
        ClientBattleActor me = new ClientBattleActor(client.player.getUUID(), client.player.getName(), ActorType.PLAYER, new ArrayList<>());
        UUID opponentId = opponentType == ActorType.PLAYER ? UUID.nameUUIDFromBytes(opponentName.getBytes()) : new UUID(0, 0);
        ClientBattleActor them = new ClientBattleActor(opponentId, Component.literal(opponentName), opponentType, new ArrayList<>());
        playerActive.forEach(p -> me.getActivePokemon().add(new ActiveClientBattlePokemon(me, p)));
        opponentActive.forEach(p -> them.getActivePokemon().add(new ActiveClientBattlePokemon(them, p)));
        ClientBattle battle = new ClientBattle(UUID.randomUUID(), format,
                new ClientBattleSide(List.of(me)), new ClientBattleSide(List.of(them)));
        battle.pendingActionRequests.add(new SingleActionRequest(me.getActivePokemon().get(0)));
        CobblemonClient.INSTANCE.setBattle(battle);
        overlay = new BattleOverlay(battle);
        client.setScreen(new BattleGUI());
        return battle;
    }

    /** Delivers one battle message packet, as the network would. */
    public void deliver(Component... lines) {
        new BattleMessageHandler().handle(new BattleMessagePacket(Arrays.asList(lines)), client);
    }

    /** Ends the battle: the client leaves it and the battle screen closes. */
    public void endBattle() {
        CobblemonClient.INSTANCE.setBattle(null);
        overlay = null;
        if (client.screen instanceof BattleGUI) {
            client.setScreen(null);
        }
    }

    /** Turns the mouse wheel at the cursor. */
    public void scroll(double amount) {
        client.mouseHandler.onScroll(client.getWindow().getWindow(), 0, amount);
    }

    /** Real time a tapped key or button stays released before the next input (the mod ignores input for 150 ms after one). */
    public static final long TAP_GAP_MILLIS = 200;

    /** Holds a key down, as the keyboard handler sets its key mapping. */
    public void press(KeyMapping key) {
        key.setDown(true);
    }

    public void release(KeyMapping key) {
        key.setDown(false);
    }

    /**
     * A player's tap: the key is down for one frame, then up for {@link #TAP_GAP_MILLIS} before a last frame.
     * Returns that last frame's drawing.
     */
    public GuiGraphics tap(KeyMapping key) throws InterruptedException {
        press(key);
        frame();
        release(key);
        Thread.sleep(TAP_GAP_MILLIS);
        return frame();
    }

    /** A gamepad button goes down (the controller mod's input state). */
    public void pressButton(ControllerButton button) {
        InputManager.setButtonPressed(button, true);
    }

    public void releaseButton(ControllerButton button) {
        InputManager.setButtonPressed(button, false);
    }

    /** A tap of a gamepad button, as {@link #tap(KeyMapping)}. */
    public GuiGraphics tapButton(ControllerButton button) throws InterruptedException {
        pressButton(button);
        frame();
        releaseButton(button);
        Thread.sleep(TAP_GAP_MILLIS);
        return frame();
    }

    /** A key press the keyboard handler passes to the open screen (GLFW key code); true if the screen consumed it. */
    public boolean keyPressed(int keyCode) {
        return client.screen != null && client.screen.keyPressed(keyCode, 0, 0);
    }

    /** Moves the cursor to a point given in GUI coordinates (the mouse handler keeps window pixels). */
    public void hover(double guiX, double guiY) {
        var window = client.getWindow();
        client.mouseHandler.setPosition(guiX * window.getScreenWidth() / window.getGuiScaledWidth(),
                guiY * window.getScreenHeight() / window.getGuiScaledHeight());
    }

    /** A left click at a point in GUI coordinates, passed to the open screen; true if the screen handled it. */
    public boolean click(double guiX, double guiY) {
        hover(guiX, guiY);
        return client.screen != null && client.screen.mouseClicked(guiX, guiY, 0);
    }

    /** The local player's party (Cobblemon's storage), which the battle's switch and move menus show. */
    public PlayerPartyStore party() {
        return Cobblemon.getStorage().getParty(client.player.getUUID(), client.level.registryAccess());
    }

    /** A battler of a species (id such as {@code pikachu}) with its base speed and types. */
    public static ClientBattlePokemon battler(String speciesId, int level, int baseSpeed, String... types) {
        String name = Character.toUpperCase(speciesId.charAt(0)) + speciesId.substring(1);
        Species species = new Species(name, Arrays.stream(types).map(ElementalTypes::get).toList(),
                Map.of(Stats.HP, 50, Stats.SPEED, baseSpeed));
        return new ClientBattlePokemon(UUID.randomUUID(), species, Component.literal(name), level, 100f);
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
        if (overlay != null && !client.options.hideGui) {
            overlay.render(graphics, mouseX, mouseY, 0f);
        }
        gameBus.post(new RenderGuiEvent.Post(graphics, 0f));
        return graphics;
    }

    /** The label of the tile under the battle screen's selection highlight (the 0x30FFFFFF fill), or null. */
    public static String selectedTile(GuiGraphics graphics) {
        List<String> inside = textsIn(graphics, 0x30FFFFFF, false);
        return inside.isEmpty() ? null : inside.get(0);
    }

    /** The lines of a tooltip drawn on a background fill of this colour: the texts drawn after it, inside it. */
    public static List<String> tooltip(GuiGraphics graphics, int background) {
        return textsIn(graphics, background, true);
    }

    /** The texts with their centre inside the first fill of a colour (only those drawn after it, if asked). */
    private static List<String> textsIn(GuiGraphics graphics, int fillColour, boolean drawnAfter) {
        List<GuiGraphics.Draw> draws = graphics.draws;
        int i = draws.stream().map(d -> d.kind().equals("fill") && d.color() == fillColour).toList().indexOf(true);
        if (i < 0) {
            return List.of();
        }
        GuiGraphics.Draw box = draws.get(i);
        return (drawnAfter ? draws.subList(i + 1, draws.size()) : draws).stream().filter(d -> d.kind().equals("text")
                        && (d.x() + d.x2()) / 2 >= box.x() && (d.x() + d.x2()) / 2 < box.x2()
                        && (d.y() + d.y2()) / 2 >= box.y() && (d.y() + d.y2()) / 2 < box.y2())
                .map(GuiGraphics.Draw::text).toList();
    }

    /** The README's start (through {@link Start}, after weaving has begun): one short example run. */
    static void example(String[] args) throws Exception {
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
        battle(game);
        game.logout();
        System.out.println("== Steve logged out; client onServer=" + name.modid.client.ServerConfigHolder.isOnServer());
        System.out.println("== Packets sent:");
        Loopback.SENT.forEach(p -> System.out.println("   " + p));
        game.stopServer();
    }

    /**
     * The example battle: a PvP battle against Alex fed with battle-message packets, a few frames, input in the battle
     * screen (keys, a hover, Run), then its end.
     */
    private static void battle(Host game) throws IOException, InterruptedException {
        ClientBattlePokemon steves = battler("pikachu", 50, 90, "electric");
        ClientBattle battle = game.startBattle(BattleFormat.SINGLES, ActorType.PLAYER, "Alex",
                List.of(steves), List.of(battler("eevee", 50, 55, "normal")));
        giveParty(game, steves);
        game.frame();
        Component pikachu = Component.translatable("cobblemon.battle.owned_pokemon", Component.literal("Steve"),
                Component.translatable("cobblemon.species.pikachu.name"));
        Component eevee = Component.translatable("cobblemon.battle.owned_pokemon", Component.literal("Alex"),
                Component.translatable("cobblemon.species.eevee.name"));
        game.deliver(msg("switch.self", Component.translatable("cobblemon.species.pikachu.name")));
        game.deliver(msg("switch.other", "Alex", Component.translatable("cobblemon.species.eevee.name")));
        game.deliver(msg("ability", eevee, Component.translatable("cobblemon.ability.adaptability")));
        game.deliver(msg("used_move", pikachu, Component.translatable("cobblemon.move.thunderbolt")));
        battle.getSide2().getActors().get(0).getActivePokemon().get(0).getBattlePokemon().setHpValue(58f);
        game.frame();
        game.deliver(msg("boost.sharp", pikachu, Component.translatable("cobblemon.stat.attack.name")));
        game.deliver(msg("weather.raindance.start"));
        game.deliver(msg("sidestart.opponent.stealthrock"));
        game.deliver(msg("turn", 1));
        GuiGraphics hud = game.frame();
        System.out.println("== Battle state: attack stage of Steve's Pikachu "
                + name.modid.client.BattleMessageSubscriber.getStatStage("player", "pikachu", "attack")
                + ", weather " + name.modid.client.BattleMessageSubscriber.getCurrentWeather()
                + " (" + name.modid.client.BattleMessageSubscriber.getWeatherTurns() + " turns)"
                + ", opponent hazards " + name.modid.client.BattleMessageSubscriber.getHazardsForSide("opponent")
                + ", turn " + name.modid.client.BattleMessageSubscriber.getCurrentTurn());
        System.out.println("== Battle message queue (colours as [#RRGGBB]):");
        battle.getMessages().getMessages().forEach(line -> System.out.println("   " + colored(line)));
        System.out.println("== HUD drawn in the last frame:");
        hud.draws.forEach(d -> System.out.println("   " + d));
        battleScreenInput(game);
        game.endBattle();
        game.frame();
        Path logs = game.client.gameDirectory.toPath().resolve("cobblemon-battle-logs");
        for (String file : list(logs)) {
            System.out.println("== Battle log file " + file + ":\n" + Files.readString(logs.resolve(file)));
        }
        game.client.player.chat.forEach(c -> System.out.println("== Chat: " + c.getString()));
    }

    /** Steve's party, the battler first, with its moves registered as Cobblemon's game data does. */
    private static void giveParty(Host game, ClientBattlePokemon battler) {
        Moves moves = Moves.INSTANCE;
        moves.register(new MoveTemplate("thunderbolt", ElementalTypes.get("electric"), 15));
        moves.register(new MoveTemplate("quickattack", ElementalTypes.get("normal"), 30));
        moves.register(new MoveTemplate("flamethrower", ElementalTypes.get("fire"), 15));
        game.party().add(new Pokemon(battler.getUuid(), battler.getSpecies(), List.of(new Move(moves.getByName("thunderbolt"),
                14), new Move(moves.getByName("quickattack"), 30)), new Ability("static"), null));
        game.party().add(new Pokemon(UUID.randomUUID(), battler("charizard", 50, 100, "fire", "flying").getSpecies(),
                List.of(new Move(moves.getByName("flamethrower"), 4)), new Ability("blaze"), null));
    }

    /** Keys move the highlight and open the switch list, the mouse hovers Charizard's tile, then Run (PvP: asks first). */
    private static void battleScreenInput(Host game) throws InterruptedException {
        var keys = game.client.options;
        List<String> walk = new ArrayList<>(List.of(selectedTile(game.frame())));
        for (KeyMapping key : List.of(keys.keyRight, keys.keyDown, keys.keyLeft)) {
            walk.add(selectedTile(game.tap(key)));
        }
        System.out.println("== Keys right, down, left in the battle screen; highlight: " + String.join(" -> ", walk));
        GuiGraphics frame = game.tap(keys.keyUse);
        System.out.println("== Use key: clicked " + BattleGUI.CLICKS + "; highlight on " + selectedTile(frame)
                + ", its tooltip " + tooltip(frame, 0xC8101020));
        game.hover(150, 320);
        System.out.println("== Mouse over Charizard's switch tile, tooltip " + tooltip(game.frame(), 0xC8101020));
        game.click(20, 340);
        game.click(150, 335);
        game.frame();
        System.out.println("== Back, then Run clicked: screen opened " + game.client.screen.getClass().getSimpleName()
                + " \"" + game.client.screen.getTitle().getString() + "\"; answered yes");
        ((ConfirmScreen) game.client.screen).answer(true);
        game.frame();
        System.out.println("== Packet sent: " + BattleSelectActionsPacket.SENT + "; screen now " + game.client.screen);
    }

    private static Component msg(String key, Object... args) {
        return Component.translatable("cobblemon.battle." + key, args);
    }

    /** A styled line as text, each coloured run marked with its colour. */
    public static String colored(FormattedCharSequence line) {
        StringBuilder out = new StringBuilder();
        Integer[] current = {null};
        line.accept((index, style, codePoint) -> {
            if (!java.util.Objects.equals(style.getColor(), current[0])) {
                current[0] = style.getColor();
                out.append(current[0] == null ? "[/]" : String.format("[#%06X]", current[0]));
            }
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    private static List<String> list(Path dir) throws IOException {
        try (var files = Files.list(dir)) {
            return files.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }
}
