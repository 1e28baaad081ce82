package name.modid.client.battlelog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Одна запись в журнале боя.
 * <p>
 * Поддерживает кэширование разбитых на строки сообщений для оптимизации рендера.
 */
public class BattleLogEntry {
    
    public enum EntryType {
        TURN,       // Маркер хода
        MOVE,       // Использование приёма
        HP,         // Изменение HP
        HEALING,    // Исцеление
        EFFECT,     // Эффект/статус
        FIELD,      // Погода/поле
        OTHER       // Прочее
    }
    
    private final int turn;
    private final EntryType type;
    private final Component message;
    private final String translationKey;
    private final long timestamp;
    
    // Кэш разбитых на строки данных
    private volatile List<String> cachedLines;
    private volatile int cachedWidth;
    private volatile float cachedScale;
    
    public BattleLogEntry(int turn, EntryType type, Component message, String translationKey) {
        this.turn = turn;
        this.type = type;
        this.message = message;
        this.translationKey = translationKey;
        // Wall-clock creation time in milliseconds, set once.
        this.timestamp = System.currentTimeMillis();
        this.cachedLines = null;
        // The -1 values mark an empty cache; validity also requires non-null lines.
        this.cachedWidth = -1;
        this.cachedScale = -1f;
    }
    
    public int getTurn() {
        return turn;
    }
    
    public EntryType getType() {
        return type;
    }
    
    public Component getMessage() {
        return message;
    }
    
    public String getTranslationKey() {
        return translationKey;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    /**
     * Получить кэшированные разбитые на строки данные.
     * @return Список строк или null, если кэш не установлен
     */
    public List<String> getCachedLines() {
        return cachedLines;
    }
    
    /**
     * Установить кэшированные разбитые на строки данные.
     * @param lines Список строк
     * @param width Ширина, для которой разбито
     * @param scale Масштаб, для которого разбито
     */
    public void setCachedLines(List<String> lines, int width, float scale) {
        // Copies the list, so later changes to the caller's list cannot alter the cache. A null
        // list throws NullPointerException here.
        this.cachedLines = new java.util.ArrayList<>(lines);
        this.cachedWidth = width;
        this.cachedScale = scale;
    }
    
    /**
     * Проверить, совпадает ли кэш с текущими параметрами рендера.
     * @param width Текущая ширина
     * @param scale Текущий масштаб
     * @return true, если кэш актуален
     */
    public boolean isCacheValid(int width, float scale) {
        // Width must match exactly, while scales within 0.01 count as equal: 1.0 and 1.005 share a
        // cache, but 1.0 and 1.02 do not.
        return cachedLines != null
                && cachedWidth == width
                && Math.abs(cachedScale - scale) < 0.01f;
    }
    
    /**
     * Инвалидировать кэш (вызывается при изменении размера окна/настроек).
     */
    public void clearCache() {
        // Setting the lines to null is enough on its own to make isCacheValid fail for any width
        // and scale.
        this.cachedLines = null;
        this.cachedWidth = -1;
        this.cachedScale = -1f;
    }
}
