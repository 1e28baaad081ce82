package name.modid.client.battlelog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import name.modid.client.BattleMessageColorizer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Менеджер логов боя.
 * <p>
 * Хранит историю боя в памяти, не пишет в файлы.
 * Использует CopyOnWriteArrayList для потокобезопасности.
 * <p>
 * Фильтрует спам (turn) и накапливает данные для HP %.
 */
public class BattleLogManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleLogManager");
    
    /**
     * Trimmed only in addMessage; turn markers and HP entries are appended without a size check.
     */
    private static final int MAX_ENTRIES = 500;
    
    // Ключ перевода для маркера хода
    private static final String TURN_KEY = "cobblemon.battle.turn";
    
    // Паттерн для извлечения номера хода из текста
    private static final Pattern TURN_PATTERN = Pattern.compile("Turn\\s+(\\d+)", Pattern.CASE_INSENSITIVE);
    
    // Все записи боя (потокобезопасный список)
    private static final List<BattleLogEntry> entries = new CopyOnWriteArrayList<>();
    
    private static int currentTurn = 0;
    private static boolean inBattle = false;
    
    /**
     * Добавить сообщение в журнал.
     * <p>
     * Фильтрует спам (turn) и не пишет в файлы.
     * 
     * @param message Компонент сообщения
     * @param translationKey Ключ перевода для определения типа записи
     */
    public static void addMessage(Component message, String translationKey) {
        // Messages arriving outside a battle are dropped, so onBattleStart must run before the
        // first message.
        if (!inBattle) return;
        
        String messageText = message.getString();
        
        // Игнорируем ключ перевода для хода, но извлекаем номер хода
        if (TURN_KEY.equals(translationKey)) {
            Integer turnNum = extractTurnNumber(message, translationKey);
            if (turnNum != null) {
                currentTurn = turnNum;
                return; // Маркер хода в журнал не добавляем
            }
        }
        
        // Покрасить сообщение
        Component colorizedMessage = BattleMessageColorizer.colorizeLineByParts(messageText);
        
        // A null result from the colorizer drops the message entirely.
        if (colorizedMessage == null) return;

        // Определить тип записи
        BattleLogEntry.EntryType type = categorizeMessage(translationKey, messageText);
        
        // Создать запись
        BattleLogEntry entry = new BattleLogEntry(currentTurn, type, colorizedMessage, translationKey);
        entries.add(entry);
        
        // Удаляем старые записи, если превышен лимит
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(0);
        }
    }
    
    /**
     * Извлечь номер хода из компонента сообщения.
     * Обрабатывает как сырые Number, так и Component с аргументами.
     * 
     * @param message Компонент сообщения
     * @param translationKey Ключ перевода
     * @return Номер хода или null, если не удалось извлечь
     */
    private static Integer extractTurnNumber(Component message, String translationKey) {
        // Проверяем, является ли message переводимым с аргументом
        if (message.getContents() instanceof TranslatableContents tc) {
            Object[] args = tc.getArgs();
            if (args != null && args.length > 0) {
                Object arg = args[0];
                if (arg instanceof Number) {
                    // Non-integer numbers are truncated, so 3.7 becomes turn 3.
                    return ((Number) arg).intValue();
                } else if (arg instanceof Component c) {
                    try {
                        return Integer.parseInt(c.getString().trim());
                    } catch (NumberFormatException ignore) {}
                } else if (arg != null) {
                    try {
                        return Integer.parseInt(arg.toString().trim());
                    } catch (NumberFormatException ignore) {}
                }
            }
        }
        
        // Fallback: извлекаем из текста сообщения
        String text = message.getString();
        // The first match is used, so "Turn 12" yields 12. Digits beyond int range fail to parse
        // and return null.
        Matcher matcher = TURN_PATTERN.matcher(text);
        if (matcher.find()) {
            try {
                return Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        
        return null;
    }
    
    /**
     * Добавить маркер начала хода.
     * 
     * @param turn Номер хода
     */
    public static void addTurnMarker(int turn) {
        // Later messages and HP entries are tagged with this turn.
        currentTurn = turn;
        
        // Создаём разделитель хода
        Component turnMsg = Component.literal("─── Turn " + turn + " ───");
        
        BattleLogEntry entry = new BattleLogEntry(turn, BattleLogEntry.EntryType.TURN, turnMsg, "battle.turn");
        entries.add(entry);
    }
    
    /**
     * Добавить запись об изменении HP.
     * <p>
     * Результат HP-блока: ↓ -X% → Pokemon или ↑ +X% → Pokemon
     * 
     * @param pokemonName Название покемона
     * @param percentChange Процент изменения
     * @param isHealing Исцеление или урон
     */
    public static void addHpChangeEntry(String pokemonName, float percentChange, boolean isHealing) {
        String arrow = isHealing ? "↑" : "↓";
        String sign = isHealing ? "+" : "-";
        String formattedPercent = formatPercent(Math.abs(percentChange));
        
        // Direction comes from isHealing, not from the sign of percentChange: (-12.5, false) gives
        // "↓ -12.5% → name" and (-12.5, true) gives "↑ +12.5% → name".
        Component msg = Component.literal(arrow + " " + sign + formattedPercent + "% → " + pokemonName);
        
        BattleLogEntry.EntryType type = isHealing ? BattleLogEntry.EntryType.HEALING : BattleLogEntry.EntryType.HP;
        BattleLogEntry entry = new BattleLogEntry(currentTurn, type, msg, "battle.hp_change");
        entries.add(entry);
    }
    
    /**
     * Определить тип записи по ключу перевода.
     */
    private static BattleLogEntry.EntryType categorizeMessage(String translationKey, String messageText) {
        // Without a key the text is never inspected, so even a fainted message becomes OTHER.
        if (translationKey == null) return BattleLogEntry.EntryType.OTHER;
        
        String key = translationKey.toLowerCase();
        String text = messageText.toLowerCase();
        
        // Ход
        if (key.contains("turn") || text.startsWith("turn ")) {
            return BattleLogEntry.EntryType.TURN;
        }
        
        // Приём/действие
        if (key.contains("move.") || key.contains("used") || key.contains("effectiveness") ||
            key.contains("critical") || key.contains("missed") || key.contains("failed")) {
            return BattleLogEntry.EntryType.MOVE;
        }
        
        // Фейнт/урон
        if (key.contains("faint") || key.contains("damage") || key.contains("switch") ||
            key.contains("sentout") || text.contains("fainted")) {
            return BattleLogEntry.EntryType.HP;
        }
        
        // Исцеление
        if (key.contains("heal") || key.contains("restore") || key.contains("drain") ||
            text.contains("restored") || text.contains("regained")) {
            return BattleLogEntry.EntryType.HEALING;
        }
        
        // Эффекты/статусы
        if (key.contains("stat") || key.contains("status") || key.contains("ability") ||
            key.contains("boost") || key.contains("lower") || key.contains("raise") ||
            key.contains("cure") || key.contains("inflict") || key.contains("volatile")) {
            return BattleLogEntry.EntryType.EFFECT;
        }
        
        // Погода/поле
        if (key.contains("weather") || key.contains("terrain") || key.contains("screen") ||
            key.contains("hazard") || key.contains("trick") || key.contains("tailwind") ||
            key.contains("rain") || key.contains("sun") || key.contains("sand") ||
            key.contains("hail") || key.contains("snow") || key.contains("electric") ||
            key.contains("grassy") || key.contains("misty") || key.contains("psychic")) {
            return BattleLogEntry.EntryType.FIELD;
        }
        
        return BattleLogEntry.EntryType.OTHER;
    }
    
    /**
     * Формирует текст процента с одним знаком после запятой при необходимости.
     */
    private static String formatPercent(float percent) {
        // Whole values print without decimals (50.0 gives "50"); others round to one place (12.345
        // gives "12.3") using the default locale's decimal separator.
        if (percent == (int) percent) {
            return String.valueOf((int) percent);
        }
        return String.format("%.1f", percent);
    }
    
    /**
     * Получить все записи журнала.
     */
    public static List<BattleLogEntry> getEntries() {
        // Returns a copy, so callers may change it without affecting the log.
        return new ArrayList<>(entries);
    }
    
    /**
     * Получить записи определённого типа.
     */
    public static List<BattleLogEntry> getEntriesByType(BattleLogEntry.EntryType type) {
        List<BattleLogEntry> filtered = new ArrayList<>();
        // Iterates a snapshot of the list, so concurrent adds neither throw nor appear mid-loop.
        for (BattleLogEntry entry : entries) {
            if (entry.getType() == type) {
                filtered.add(entry);
            }
        }
        return filtered;
    }
    
    /**
     * Начать новый бой.
     */
    public static void onBattleStart() {
        LOGGER.debug("[BattleLogManager] Battle started");
        inBattle = true;
        currentTurn = 0;
        // The log is cleared when a battle starts rather than when it ends, so the previous battle
        // stays readable until the next one begins.
        entries.clear();
    }
    
    /**
     * Завершить бой.
     */
    public static void onBattleEnd() {
        LOGGER.debug("[BattleLogManager] Battle ended, {} entries recorded", entries.size());
        inBattle = false;
    }
    
    /**
     * Очистить журнал.
     */
    public static void clear() {
        entries.clear();
        // Leaves inBattle unchanged, so logging continues if a battle is in progress.
        currentTurn = 0;
    }
    
    /**
     * Проверить, идёт ли бой.
     */
    public static boolean isInBattle() {
        return inBattle;
    }
    
    /**
     * Получить текущий номер хода.
     */
    public static int getCurrentTurn() {
        return currentTurn;
    }
    
    /**
     * Получить количество записей.
     */
    public static int getEntryCount() {
        return entries.size();
    }
}
