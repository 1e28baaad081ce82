/* Stand-in for Cobblemon's move menu: the active Pokémon's moves (with PP), the back button and the gimmick toggles. */
package com.cobblemon.mod.common.client.gui.battle.subscreen;

import java.util.ArrayList;
import java.util.List;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.SingleActionRequest;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.gui.battle.widgets.BattleBackButton;
import com.cobblemon.mod.common.client.gui.battle.widgets.BattleGimmickButton;
import com.cobblemon.mod.common.client.gui.battle.widgets.BattleMegaButton;
import com.cobblemon.mod.common.client.gui.battle.widgets.BattleTeraButton;
import com.cobblemon.mod.common.client.gui.battle.widgets.BattleWidget;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.world.item.ItemStack;

/**
 * A 2x2 grid of moves above the back button, and gimmick toggles beside it: Mega when the Pokémon holds a Mega Stone,
 * Tera when it has a Tera type. A toggle swaps in its own move tiles.
 */
public class BattleMoveSelection extends BattleActionSelection {
    private final List<MoveTile> baseTiles = new ArrayList<>();
    private List<MoveTile> moveTiles;
    private final BattleBackButton backButton;
    private final List<BattleGimmickButton> gimmickButtons = new ArrayList<>();

    public BattleMoveSelection(BattleGUI battleGUI, SingleActionRequest request) {
        super(battleGUI, request);
        Pokemon pokemon = activePartyPokemon(request);
        List<Move> moves = pokemon != null ? pokemon.getMoveSet().getMoves() : List.of();
        int bottomRowY = battleGUI.height - BOTTOM_MARGIN - BattleBackButton.HEIGHT;
        baseTiles.addAll(tiles(moves, null, bottomRowY));
        moveTiles = baseTiles;
        backButton = new BattleBackButton(this, BattleGUI.OPTION_ROOT_X, bottomRowY, this::backToRoot);
        int gimmickX = BattleGUI.OPTION_ROOT_X + BattleBackButton.WIDTH + 6;
        if (pokemon != null && isMegaStone(pokemon.heldItem())) {
            gimmickButtons.add(new BattleMegaButton(this, gimmickX, bottomRowY, tiles(moves, "Mega", bottomRowY)));
            gimmickX += BattleGimmickButton.WIDTH + 6;
        }
        if (pokemon != null && pokemon.getTeraType() != null) {
            gimmickButtons.add(new BattleTeraButton(this, gimmickX, bottomRowY, tiles(moves, "Tera", bottomRowY)));
        }
    }

    /** The party entry of the Pokémon the request is for (same UUID as the battler), or null. */
    private static Pokemon activePartyPokemon(SingleActionRequest request) {
        ClientBattlePokemon battler = request.getActivePokemon().getBattlePokemon();
        if (battler == null) {
            return null;
        }
        for (Pokemon pokemon : party()) {
            if (pokemon.getUuid().equals(battler.getUuid())) {
                return pokemon;
            }
        }
        return null;
    }

    /** A Mega Stone: an item named {@code <species>ite}, {@code ..ite_x} or {@code ..ite_y} (Eviolite is not one). */
    private static boolean isMegaStone(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        String id = stack.getItem().toString();
        String path = id.substring(id.indexOf(':') + 1);
        return path.matches("[a-z_]+ite(_[xy])?") && !path.equals("eviolite");
    }

    /** Move tiles in a 2-column grid whose last row sits just above the back button's row. */
    private List<MoveTile> tiles(List<Move> moves, String gimmick, int bottomRowY) {
        List<MoveTile> tiles = new ArrayList<>();
        int rows = (moves.size() + 1) / 2;
        for (int i = 0; i < moves.size(); i++) {
            int column = i % 2;
            int row = i / 2;
            float x = BattleGUI.OPTION_ROOT_X + 10 + column * (MoveTile.WIDTH + 3);
            float y = bottomRowY - (rows - row) * (MoveTile.HEIGHT + 3);
            tiles.add(new MoveTile(this, moves.get(i), gimmick, x, y));
        }
        return tiles;
    }

    /** The move tiles on screen: the base tiles, or a toggled gimmick's tiles. */
    public List<MoveTile> getMoveTiles() {
        return moveTiles;
    }

    public List<MoveTile> getBaseTiles() {
        return baseTiles;
    }

    public void setMoveTiles(List<MoveTile> tiles) {
        this.moveTiles = tiles;
    }

    public BattleBackButton getBackButton() {
        return backButton;
    }

    public List<BattleGimmickButton> getGimmickButtons() {
        return gimmickButtons;
    }

    /** A gimmick toggle was clicked: the other gimmicks go off, and the move tiles follow the toggle. */
    public void toggleGimmick(BattleGimmickButton button) {
        for (BattleGimmickButton other : gimmickButtons) {
            if (other != button) {
                other.setToggled(false);
            }
        }
        setMoveTiles(button.toggle() ? button.getTiles() : baseTiles);
    }

    @Override
    protected List<GuiEventListener> widgets() {
        List<GuiEventListener> widgets = new ArrayList<>(moveTiles);
        widgets.add(backButton);
        widgets.addAll(gimmickButtons);
        return widgets;
    }

    /** One move of the active Pokémon, with its PP; with a gimmick, the gimmick's version of the move. */
    public static class MoveTile extends BattleWidget {
        public static final int WIDTH = 91;
        public static final int HEIGHT = 24;

        private final BattleMoveSelection selection;
        private final Move move;
        private final String gimmick;

        public MoveTile(BattleMoveSelection selection, Move move, String gimmick, float x, float y) {
            super(x, y, WIDTH, HEIGHT);
            this.selection = selection;
            this.move = move;
            this.gimmick = gimmick;
        }

        private String label() {
            String name = move.getTemplate().getDisplayName().getString();
            return gimmick == null ? name : gimmick + " " + name;
        }

        /**
         * Chooses the move (the click is recorded): with more than one Pokémon per side the target menu opens,
         * otherwise the action is chosen.
         */
        @Override
        public void onClick() {
            BattleGUI gui = selection.getBattleGUI();
            BattleGUI.recordClick(selection, label());
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            if (battle != null && battle.getBattleFormat().getBattleType().getPokemonPerSide() > 1) {
                gui.changeActionSelection(new BattleTargetSelection(gui, selection.getRequest(), label()));
            } else {
                gui.actionChosen();
            }
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            Minecraft mc = Minecraft.getInstance();
            graphics.drawString(mc.font, label(), (int) x + 4, (int) y + 3, 0xFFFFFFFF);
            String pp = move.getCurrentPp() + "/" + move.getMaxPp();
            graphics.drawString(mc.font, pp, (int) x + WIDTH - 4 - mc.font.width(pp), (int) y + 13, 0xFFFFFFFF);
        }
    }
}
