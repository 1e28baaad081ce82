package name.modid.client;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BattleMessageSubscriber {
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");
    
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();
    private static final StringBuilder statChangeBuffer = new StringBuilder();
    private static String lastPokemonName = null;
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();

    private static void processStatChangeBuffer() {
        String bufferedText = statChangeBuffer.toString();
        String lower = bufferedText.toLowerCase();
        
        LOGGER.debug("[BattleMessageSubscriber] Processing buffered stat change: '{}'", bufferedText);

        String[] stats = {"special attack", "special defense", "attack", "defense", "speed", "accuracy", "evasion", "evasiveness"};
        String[] statAbbrev = {"SP.ATK", "SP.DEF", "ATK", "DEF", "SPD", "ACC", "Eva", "Eva"};
        
        for (int i = 0; i < stats.length; i++) {
            if (lower.contains(stats[i])) {
                int change = 0;
                if (lower.contains("rose drastically") || lower.contains("drastically rose")) {
                    change = +3;
                } else if (lower.contains("rose sharply") || lower.contains("sharply rose")) {
                    change = +2;
                } else if (lower.contains("rose")) {
                    change = +1;
                } else if (lower.contains("fell drastically") || lower.contains("drastically fell")) {
                    change = -3;
                } else if (lower.contains("harshly fell") || lower.contains("severely fell") ||
                           lower.contains("fell harshly") || lower.contains("fell severely")) {
                    change = -2;
                } else if (lower.contains("fell sharply") || lower.contains("sharply fell")) {
                    change = -2;
                } else if (lower.contains("fell")) {
                    change = -1;
                }

                LOGGER.debug("[BattleMessageSubscriber] Detected change: {} for stat: {}", change, statAbbrev[i]);
                if (change != 0) {
                    String pokemonName = extractPokemonName(bufferedText);
                    if (pokemonName == null && lastPokemonName != null) {
                        pokemonName = lastPokemonName;
                        LOGGER.debug("[BattleMessageSubscriber] Using cached Pokemon name: {}", pokemonName);
                    }
                    
                    if (pokemonName != null) {
                        String pokemonFull = bufferedText.toLowerCase(java.util.Locale.ROOT);
                        String side = ownerTextToSide.get(pokemonFull);
                        if (side == null && pokemonName != null) {
                            side = ownerTextToSide.get(pokemonName.toLowerCase(java.util.Locale.ROOT));
                        }
                        String statKey = side != null ? makeSidedKey(side, pokemonName) : pokemonName;
                        Map<String, Integer> stages = statStages.computeIfAbsent(statKey, k -> new ConcurrentHashMap<>());
                        int current = stages.getOrDefault(statAbbrev[i], 0);
                        int newValue = Math.max(-6, Math.min(6, current + change));
                        stages.put(statAbbrev[i], newValue);
                        LOGGER.debug("[BattleMessageSubscriber] Stat change: {} (side: {}, key: {}) {} {} -> {}", pokemonName, side, statKey, statAbbrev[i], current, newValue);
                    }
                }
                break;
            }
        }
    }

    private static void parseFocusEnergy(String text) {
        String lower = text.toLowerCase();
        if (lower.contains("is getting pumped")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName == null && lastPokemonName != null) {
                pokemonName = lastPokemonName;
            }
            
            if (pokemonName != null) {
                String pokemonFull = text.toLowerCase(java.util.Locale.ROOT);
                String side = ownerTextToSide.get(pokemonFull);
                if (side == null && pokemonName != null) {
                    side = ownerTextToSide.get(pokemonName.toLowerCase(java.util.Locale.ROOT));
                }
                String statKey = side != null ? makeSidedKey(side, pokemonName) : pokemonName;
                Map<String, Integer> stages = statStages.computeIfAbsent(statKey, k -> new ConcurrentHashMap<>());
                stages.put("Crit", 2);
                LOGGER.debug("[BattleMessageSubscriber] Focus Energy: {} (side: {}, key: {}) Crit = +2", pokemonName, side, statKey);
            }
        }
    }

    private static void parseAbility(String text) {
        String lower = text.toLowerCase();

        if (lower.contains(" rose") || lower.contains(" fell") || lower.contains(" was lowered") || lower.contains(" was raised")) {
            if (lower.contains("intimidate")) {
                String pokemonName = extractPokemonName(text);
                if (pokemonName != null) {
                    AbilityPopupRenderer.showAbilityPopup(pokemonName, "Intimidate");
                }
            }
            return;
        }

        String pokemonName = extractPokemonName(text);
        if (pokemonName == null) return;

        String[][] knownAbilities = {
            {"sand stream", "Sand Stream"}, {"drizzle", "Drizzle"}, {"drought", "Drought"}, {"snow warning", "Snow Warning"},
            {"electric surge", "Electric Surge"}, {"grassy surge", "Grassy Surge"}, {"misty surge", "Misty Surge"}, {"psychic surge", "Psychic Surge"},
            {"intimidate", "Intimidate"}, {"pressure", "Pressure"}, {"mold breaker", "Mold Breaker"}, {"teravolt", "Teravolt"},
            {"turboblaze", "Turboblaze"}, {"trace", "Trace"}, {"download", "Download"}, {"flash fire", "Flash Fire"},
            {"levitate", "Levitate"}, {"sturdy", "Sturdy"}, {"wonder guard", "Wonder Guard"}, {"lightning rod", "Lightning Rod"},
            {"storm drain", "Storm Drain"}, {"volt absorb", "Volt Absorb"}, {"water absorb", "Water Absorb"}, {"motor drive", "Motor Drive"},
            {"justified", "Justified"}, {"rattled", "Rattled"}, {"speed boost", "Speed Boost"}, {"moody", "Moody"},
            {"unnerve", "Unnerve"}, {"frisk", "Frisk"}, {"forewarn", "Forewarn"}, {"anticipation", "Anticipation"},
            {"synchronize", "Synchronize"}, {"moxie", "Moxie"}, {"beast boost", "Beast Boost"}, {"soul-heart", "Soul-Heart"},
            {"protean", "Protean"}, {"libero", "Libero"}, {"imposter", "Imposter"}, {"dry skin", "Dry Skin"},
            {"thick fat", "Thick Fat"}, {"defiant", "Defiant"}, {"competitive", "Competitive"}, {"contrary", "Contrary"},
            {"poison heal", "Poison Heal"}, {"guts", "Guts"}, {"marvel scale", "Marvel Scale"}, {"toxic boost", "Toxic Boost"},
            {"flare boost", "Flare Boost"}, {"quick feet", "Quick Feet"}, {"magic bounce", "Magic Bounce"}, {"mirror armor", "Mirror Armor"},
            {"prankster", "Prankster"}, {"technician", "Technician"}, {"adaptability", "Adaptability"}, {"sheer force", "Sheer Force"},
            {"iron fist", "Iron Fist"}, {"mega launcher", "Mega Launcher"}, {"strong jaw", "Strong Jaw"}, {"tough claws", "Tough Claws"},
            {"pixilate", "Pixilate"}, {"refrigerate", "Refrigerate"}, {"aerilate", "Aerilate"}, {"galvanize", "Galvanize"},
            {"scrappy", "Scrappy"}, {"regenerator", "Regenerator"}, {"natural cure", "Natural Cure"}, {"poison point", "Poison Point"},
            {"static", "Static"}, {"flame body", "Flame Body"}, {"effect spore", "Effect Spore"}, {"rough skin", "Rough Skin"},
            {"iron barbs", "Iron Barbs"}, {"aftermath", "Aftermath"}, {"cute charm", "Cute Charm"}, {"cursed body", "Cursed Body"},
            {"shadow tag", "Shadow Tag"}, {"arena trap", "Arena Trap"}, {"magnet pull", "Magnet Pull"}, {"weak armor", "Weak Armor"},
            {"stamina", "Stamina"}, {"berserk", "Berserk"}, {"emergency exit", "Emergency Exit"}, {"wimp out", "Wimp Out"},
            {"water compaction", "Water Compaction"}, {"sand spit", "Sand Spit"}, {"anger point", "Anger Point"}, {"white smoke", "White Smoke"},
            {"clear body", "Clear Body"}, {"full metal body", "Full Metal Body"}, {"hyper cutter", "Hyper Cutter"}, {"keen eye", "Keen Eye"},
            {"big pecks", "Big Pecks"}, {"own tempo", "Own Tempo"}, {"inner focus", "Inner Focus"}, {"oblivious", "Oblivious"},
            {"limber", "Limber"}, {"insomnia", "Insomnia"}, {"vital spirit", "Vital Spirit"}, {"immunity", "Immunity"},
            {"water veil", "Water Veil"}, {"magma armor", "Magma Armor"}, {"sand veil", "Sand Veil"}, {"snow cloak", "Snow Cloak"},
            {"tangled feet", "Tangled Feet"}, {"air lock", "Air Lock"}, {"cloud nine", "Cloud Nine"}, {"overcoat", "Overcoat"},
            {"sap sipper", "Sap Sipper"}, {"steam engine", "Steam Engine"}, {"intrepid sword", "Intrepid Sword"}, {"dauntless shield", "Dauntless Shield"},
            {"chilling neigh", "Chilling Neigh"}, {"grim neigh", "Grim Neigh"}, {"as one", "As One"}, {"curious medicine", "Curious Medicine"},
            {"gulp missile", "Gulp Missile"}, {"ice face", "Ice Face"}, {"mimicry", "Mimicry"}, {"power spot", "Power Spot"},
            {"screen cleaner", "Screen Cleaner"}, {"steely spirit", "Steely Spirit"}, {"perish body", "Perish Body"}, {"wandering spirit", "Wandering Spirit"},
            {"gorilla tactics", "Gorilla Tactics"}, {"neutralizing gas", "Neutralizing Gas"}, {"pastel veil", "Pastel Veil"}, {"hunger switch", "Hunger Switch"},
            {"quick draw", "Quick Draw"}, {"unseen fist", "Unseen Fist"}, {"transistor", "Transistor"}, {"dragon's maw", "Dragon's Maw"},
            {"thermal exchange", "Thermal Exchange"}, {"anger shell", "Anger Shell"}, {"purifying salt", "Purifying Salt"}, {"well-baked body", "Well-Baked Body"},
            {"wind rider", "Wind Rider"}, {"guard dog", "Guard Dog"}, {"rocky payload", "Rocky Payload"}, {"wind power", "Wind Power"},
            {"zero to hero", "Zero to Hero"}, {"commander", "Commander"}, {"electromorphosis", "Electromorphosis"}, {"opportunist", "Opportunist"},
            {"cud chew", "Cud Chew"}, {"sharpness", "Sharpness"}, {"supreme overlord", "Supreme Overlord"}, {"costar", "Costar"},
            {"toxic debris", "Toxic Debris"}, {"armor tail", "Armor Tail"}, {"earth eater", "Earth Eater"}, {"mycelium might", "Mycelium Might"},
            {"hospitality", "Hospitality"}, {"minds eye", "Mind's Eye"}, {"embody aspect", "Embody Aspect"}, {"toxic chain", "Toxic Chain"},
            {"supersweet syrup", "Supersweet Syrup"}, {"hadron engine", "Hadron Engine"}, {"orichalcum pulse", "Orichalcum Pulse"},
            {"protosynthesis", "Protosynthesis"}, {"quark drive", "Quark Drive"}, {"good as gold", "Good as Gold"}, {"vessel of ruin", "Vessel of Ruin"},
            {"sword of ruin", "Sword of Ruin"}, {"tablets of ruin", "Tablets of Ruin"}, {"beads of ruin", "Beads of Ruin"}, {"lingering aroma", "Lingering Aroma"},
            {"seed sower", "Seed Sower"}, {"thermal exchange", "Thermal Exchange"}, {"berserk", "Berserk"}, {"analytic", "Analytic"},
            {"harvest", "Harvest"}, {"illusion", "Illusion"}, {"pickpocket", "Pickpocket"}, {"receiver", "Receiver"},
            {"power of alchemy", "Power of Alchemy"}, {"symbiosis", "Symbiosis"}, {"stakeout", "Stakeout"}, {"battery", "Battery"},
            {"fluffy", "Fluffy"}, {"dazzling", "Dazzling"}, {"queenly majesty", "Queenly Majesty"}, {"innards out", "Innards Out"},
            {"stall", "Stall"}, {"slow start", "Slow Start"}, {"truant", "Truant"}, {"schooling", "Schooling"},
            {"shields down", "Shields Down"}, {"disguise", "Disguise"}, {"battle bond", "Battle Bond"}, {"power construct", "Power Construct"},
            {"corrosion", "Corrosion"}, {"comatose", "Comatose"}, {"dancer", "Dancer"}, {"ball fetch", "Ball Fetch"},
            {"cotton down", "Cotton Down"}, {"propeller tail", "Propeller Tail"}, {"ice scales", "Ice Scales"}, {"ripen", "Ripen"},
            {"stalwart", "Stalwart"}
        };

        for (String[] ability : knownAbilities) {
            if (lower.contains(ability[0])) {
                AbilityPopupRenderer.showAbilityPopup(pokemonName, ability[1]);
                LOGGER.debug("[BattleMessageSubscriber] Ability popup: {} - {}", pokemonName, ability[1]);
                return;
            }
        }
    }

    private static void parseSwitchOut(String text) {
        String lower = text.toLowerCase();
        
        boolean isSwitchOut = lower.contains("withdrew") || 
                             lower.contains("come back") || 
                             lower.contains("that's enough") ||
                             lower.contains("switch out") ||
                             lower.contains("switched out");
        
        if (isSwitchOut) {
            String pokemonName = extractSwitchOutPokemonName(text);
            if (pokemonName != null) {
                clearStatStagesForPokemon(pokemonName);
                clearVolatileStatus(pokemonName);
                LOGGER.debug("[BattleMessageSubscriber] Cleared stat stages and volatile status for switched-out Pokemon: {}", pokemonName);
            }
        }
    }

    private static String extractSwitchOutPokemonName(String text) {
        String lower = text.toLowerCase();
        
        if (lower.contains("withdrew")) {
            int idx = lower.indexOf("withdrew");
            if (idx >= 0) {
                String afterWithdrew = text.substring(idx + "withdrew ".length()).trim();
                int endIdx = afterWithdrew.indexOf('!');
                if (endIdx > 0) {
                    return afterWithdrew.substring(0, endIdx).trim();
                }
                endIdx = afterWithdrew.indexOf(',');
                if (endIdx > 0) {
                    return afterWithdrew.substring(0, endIdx).trim();
                }
                String[] words = afterWithdrew.split("\\s+");
                if (words.length > 0) {
                    return words[0].replaceAll("[!.,]", "").trim();
                }
            }
        }

        if (lower.contains(", come back") || lower.contains(", that's enough")) {
            int commaIdx = text.indexOf(',');
            if (commaIdx > 0) {
                String beforeComma = text.substring(0, commaIdx).trim();
                int apostropheS = beforeComma.lastIndexOf("'s ");
                if (apostropheS > 0) {
                    return beforeComma.substring(apostropheS + 3).trim();
                }
                return beforeComma;
            }
        }
        
        return null;
    }

    private static void clearStatStagesForPokemon(String pokemonName) {
        if (pokemonName == null) return;

        String lowerName = pokemonName.toLowerCase();

        statStages.remove(pokemonName);
        statStages.remove(lowerName);

        statStages.remove(makeSidedKey("player", pokemonName));
        statStages.remove(makeSidedKey("opponent", pokemonName));

        statStages.entrySet().removeIf(entry -> {
            String key = entry.getKey();
            String keyLower = key.toLowerCase();
            if (key.equalsIgnoreCase(pokemonName) || keyLower.contains(lowerName) || lowerName.contains(keyLower)) {
                return true;
            }

            if (key.contains("_")) {
                String namePart = key.substring(key.indexOf("_") + 1);
                if (namePart.equalsIgnoreCase(pokemonName) || namePart.equalsIgnoreCase(lowerName)) {
                    return true;
                }
            }
            return false;
        });

        LOGGER.debug("[BattleMessageSubscriber] Stat stages after clearing {}: {}", pokemonName, statStages);
    }

    private static String extractPokemonName(String text) {
        String workingText = text;
        
        if (workingText.startsWith("The opposing ")) {
            workingText = workingText.substring("The opposing ".length());
        }
        
        int firstApostrophe = workingText.indexOf("'s ");
        if (firstApostrophe <= 0) return null;
        
        int secondApostrophe = workingText.indexOf("'s ", firstApostrophe + 3);
        if (secondApostrophe > 0) {
            String pokemonName = workingText.substring(firstApostrophe + 3, secondApostrophe).trim();
            LOGGER.debug("[BattleMessageSubscriber] Extracted Pokemon (between apostrophes): {}", pokemonName);
            return pokemonName;
        }
        
        String beforeApostrophe = workingText.substring(0, firstApostrophe).trim();
        String afterApostrophe = workingText.substring(firstApostrophe + 3).trim();
        
        String[] words = afterApostrophe.split(" ");
        if (words.length > 0) {
            String firstWord = words[0].trim();
            if (!firstWord.isEmpty() && Character.isUpperCase(firstWord.charAt(0))) {
                String lowerWord = firstWord.toLowerCase();
                if (!lowerWord.equals("attack") && !lowerWord.equals("defense") && !lowerWord.equals("speed") &&
                    !lowerWord.equals("special") && !lowerWord.equals("accuracy") && !lowerWord.equals("evasion") &&
                    !lowerWord.equals("evasiveness") && !lowerWord.equals("hp") && !lowerWord.equals("sand") &&
                    !lowerWord.equals("drizzle") && !lowerWord.equals("drought") && !lowerWord.equals("snow") &&
                    !lowerWord.equals("heal") && !lowerWord.equals("leech") && !lowerWord.equals("substitute") &&
                    !lowerWord.equals("stat")) {
                    LOGGER.debug("[BattleMessageSubscriber] Extracted Pokemon (after owner): {}", firstWord);
                    return firstWord;
                }
            }
        }
        
        String pokemonName = beforeApostrophe;
        LOGGER.debug("[BattleMessageSubscriber] Extracted Pokemon (first part): {}", pokemonName);
        return pokemonName;
    }
}
