// Stand-in for Cobblemon's com.cobblemon.mod.common.api.reactive.Observable: an event stream; emit() calls the subscribers by priority.
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.Priority;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public class Observable<T> {
    private record Subscription<T>(Priority priority, Consumer<T> handler) {}

    private final List<Subscription<T>> subscriptions = new ArrayList<>();

    public void subscribe(Priority priority, Consumer<T> handler) {
        subscriptions.add(new Subscription<>(priority, handler));
        // Stable sort: equal priorities keep subscription order.
        subscriptions.sort(Comparator.comparing(Subscription::priority));
    }

    /** Hands the event to every subscriber, highest priority first. */
    public void emit(T event) {
        for (Subscription<T> s : List.copyOf(subscriptions)) s.handler().accept(event);
    }
}
