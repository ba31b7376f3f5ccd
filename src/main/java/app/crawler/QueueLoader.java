/*
 * The constructor parses queue XML from the given stream, builds a QueueInfo for each queue
 * element and registers it through the context's remote auth client. getQueueName then maps a task
 * kind to a registered queue name or to DEFAULT.
 */
package app.crawler;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the queues of /WEB-INF/queue.xml into the queue configuration.
 */
public class QueueLoader {

    private AppContext context;

    public QueueLoader(AppContext context, InputStream input) {
        this.context = context;
        if (input == null) {
            AppLog.warn("No queue configuration (/WEB-INF/queue.xml); only the DEFAULT queue is used.");
            return;
        }
        // Try-with-resources closes the stream on every path. Any parse or value error is logged
        // and ends the loop, and the queues already registered stay.
        try (InputStream in = input) {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            NodeList queues = document.getElementsByTagName("queue");
            for (int i = 0; i < queues.getLength(); i++) {
                Element queue = (Element) queues.item(i);
                QueueInfo info = new QueueInfo();
                info.setName(text(queue, "name"));
                String rate = text(queue, "rate");
                if (rate != null) {
                    info.setRateConfig(rate);
                }
                String maxConcurrent = text(queue, "max-concurrent-requests");
                if (maxConcurrent != null) {
                    info.setMaxConcurrent(Integer.valueOf(maxConcurrent));
                }
                context.getRemoteAuthClient().addQueue(info);
            }
        } catch (Exception e) {
            ErrorLog.logError("Queue configuration cannot be read", e);
        }
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        // Takes the first matching element at any depth below the queue and trims its text. It
        // returns null when there is none, so that field keeps its default.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /**
     * The queue configured for a kind of task, or DEFAULT.
     */
    public String getQueueName(String kind) {
        // A kind is used as the queue name only when a queue with that name was registered; null
        // or unknown kinds fall back.
        if (kind != null && context.getRemoteAuthClient().getQueueInfos().containsKey(kind)) {
            return kind;
        }
        return QueueConfig.DEFAULT;
    }
}
