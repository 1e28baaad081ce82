/* Stand-in for Cobblemon's Showdown action response that forfeits the battle (or runs from a wild Pokémon). */
package com.cobblemon.mod.common.battles;

public class ForfeitActionResponse {
    public ForfeitActionResponse() {
    }

    @Override
    public String toString() {
        return "ForfeitActionResponse";
    }
}
