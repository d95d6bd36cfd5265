/*
 * Declares accessors for an id, resource, tag, amount and consume flag.
 */
package dev.velvevo.quest.task;

public interface PortTask {
    String id();
    String resource();
    String tag();
    long amount();
    boolean consume();
}
