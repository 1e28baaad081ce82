/* Stand-in for Cobblemon's switch menu: a tile per party Pokémon in a 2-column grid, and the back button below. */
package com.cobblemon.mod.common.client.gui.battle.subscreen;

import java.util.ArrayList;
import java.util.List;

import com.cobblemon.mod.common.client.battle.SingleActionRequest;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.gui.battle.widgets.BattleBackButton;
import com.cobblemon.mod.common.client.gui.battle.widgets.BattleWidget;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;

public class BattleSwitchPokemonSelection extends BattleActionSelection {
    private final List<SwitchTile> tiles = new ArrayList<>();
    private final BattleBackButton backButton;

    public BattleSwitchPokemonSelection(BattleGUI battleGUI, SingleActionRequest request) {
        super(battleGUI, request);
        List<Pokemon> party = party();
        int bottomRowY = battleGUI.height - BOTTOM_MARGIN - BattleBackButton.HEIGHT;
        int rows = (party.size() + 1) / 2;
        for (int i = 0; i < party.size(); i++) {
            int x = BattleGUI.OPTION_ROOT_X + (i % 2) * (SwitchTile.WIDTH + 3);
            int y = bottomRowY - (rows - i / 2) * (SwitchTile.HEIGHT + 3);
            tiles.add(new SwitchTile(this, party.get(i), x, y));
        }
        backButton = new BattleBackButton(this, BattleGUI.OPTION_ROOT_X, bottomRowY, this::backToRoot);
    }

    /** The party tiles, in slot order. */
    public List<SwitchTile> getTiles() {
        return tiles;
    }

    public BattleBackButton getBackButton() {
        return backButton;
    }

    @Override
    protected List<GuiEventListener> widgets() {
        List<GuiEventListener> widgets = new ArrayList<>(tiles);
        widgets.add(backButton);
        return widgets;
    }

    /** One party Pokémon; clicking it chooses to switch it in. */
    public static class SwitchTile extends BattleWidget {
        public static final int WIDTH = 91;
        public static final int HEIGHT = 23;

        private final BattleSwitchPokemonSelection selection;
        private final Pokemon pokemon;

        public SwitchTile(BattleSwitchPokemonSelection selection, Pokemon pokemon, int x, int y) {
            super(x, y, WIDTH, HEIGHT);
            this.selection = selection;
            this.pokemon = pokemon;
        }

        public Pokemon getPokemon() {
            return pokemon;
        }

        /** Chooses this Pokémon to switch in (the click is recorded). */
        @Override
        public void onClick() {
            BattleGUI.recordClick(selection, pokemon.getDisplayName().getString());
            // In this stub the click only records the Pokémon's name and ends the choice; no
            // switch action for this Pokémon is handed to the GUI, as Cobblemon's switch tile
            // does.
            selection.getBattleGUI().actionChosen();
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            Minecraft mc = Minecraft.getInstance();
            // Only the display name is drawn here, unlike Cobblemon's switch tile, which also
            // shows the Pokémon's portrait and health.
            graphics.drawString(mc.font, pokemon.getDisplayName(), (int) x + 4, (int) y + (HEIGHT - mc.font.lineHeight) / 2, 0xFFFFFFFF);
        }
    }
}
