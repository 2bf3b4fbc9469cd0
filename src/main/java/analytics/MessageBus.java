package analytics;

import java.util.ArrayList;

/**
 * Hands the tracker's messages to its handlers in order, until one of them takes the message.
 */
final class MessageBus {

    interface MessageHandler {
        boolean handleMessage(String key, String message);
    }

    final ArrayList<MessageHandler> handlers = new ArrayList<>();
    final EventTracker tracker;

    MessageBus(EventTracker tracker) {
        this.tracker = tracker;
    }

    final void send(String key, String message) {
        // Iterating over a copy lets a handler add or remove handlers during a send. The first
        // handler that returns true stops the rest.
        for (MessageHandler handler : new ArrayList<>(handlers)) {
            if (handler.handleMessage(key, message)) {
                return;
            }
        }
    }
}
