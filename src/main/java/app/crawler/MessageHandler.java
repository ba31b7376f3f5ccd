package app.crawler;

/**
 * Runs the messages of one type taken from the queue.
 */
public abstract class MessageHandler {

    public abstract void execute(Message message);

    protected abstract MessageSender getQueue();
}
