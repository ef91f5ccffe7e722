package briletix.queue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Plays the low-code host's part: calls the blocks in the host's order, leaving host, user and
// password blank so they come from the system parameters. Arguments: the queue name, then the
// messages.
public class Example {

  public static void main(String[] args) throws Exception {
    String queueName = args[0];
    // One count for each message after the queue name.
    CountDownLatch received = new CountDownLatch(args.length - 1);

    QueueContext context = BriletixRabbitMQ.declareQueue(queueName, null, null, null, null, null, null, null);
    BriletixRabbitMQ.startMonitor(context, null, message -> {
      System.out.println("received: " + message.getObjectAsString());
      received.countDown();
    });

    for (int i = 1; i < args.length; i++) {
      BriletixRabbitMQ.send(context, null, args[i]);
    }

    // Waits at most 10 seconds and goes on even if some messages have not arrived.
    received.await(10, TimeUnit.SECONDS);
    BriletixRabbitMQ.stopMonitor(context);
    // The default flags refuse to delete a queue that still holds messages.
    System.out.println("deleteQueue: " + BriletixRabbitMQ.deleteQueue(context, null, null));
  }
}
