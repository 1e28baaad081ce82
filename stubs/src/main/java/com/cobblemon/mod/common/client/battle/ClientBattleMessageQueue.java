/* Stand-in for Cobblemon's battle message queue: the wrapped lines of the battle's messages, with subscribers. */
package com.cobblemon.mod.common.client.battle;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import net.minecraft.util.FormattedCharSequence;

public class ClientBattleMessageQueue {
    private final List<FormattedCharSequence> messages = new ArrayList<>();
    private final List<Function1<FormattedCharSequence, Unit>> subscribers = new ArrayList<>();

    /** Appends lines and hands each added line to the subscribers. */
    public void add(Iterable<FormattedCharSequence> lines) {
        List<FormattedCharSequence> added = new ArrayList<>();
        for (FormattedCharSequence line : lines) {
            added.add(line);
        }
        List<FormattedCharSequence> stored = messages;
        int before = stored.size();
        stored.addAll(added);
        for (int i = before; i < stored.size(); i++) {
            for (Function1<FormattedCharSequence, Unit> subscriber : new ArrayList<>(subscribers)) {
                subscriber.invoke(stored.get(i));
            }
        }
    }

    /** Adds a subscriber; it is first handed every line already stored. */
    public void subscribe(Function1<FormattedCharSequence, Unit> subscriber) {
        for (FormattedCharSequence line : new ArrayList<>(messages)) {
            subscriber.invoke(line);
        }
        subscribers.add(subscriber);
    }

    /** The stored lines, in order. */
    public List<FormattedCharSequence> getMessages() {
        return messages;
    }
}
