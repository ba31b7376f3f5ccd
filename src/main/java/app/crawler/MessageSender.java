package app.crawler;

/**
 * Puts a message on the task queue.
 */
public interface MessageSender {

    void send(Message message);
}
