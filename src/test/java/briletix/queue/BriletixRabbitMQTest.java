/*
 * Tests the queue blocks against a live broker. Each test gets a fresh connection and a random
 * queue name; the code under test is driven through its static calls, and the result is checked on
 * the broker through separate channels. Queue settings come from call arguments or from system
 * properties. Teardown clears those properties, stops any monitor, deletes the queue and closes
 * the connection, so tests don't leak state into one another.
 */
package briletix.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Runs against the RabbitMQ broker on localhost (guest/guest).
public class BriletixRabbitMQTest {

  /**
   * Opened per test and used only for the test's own checks on the broker, never passed to the
   * code under test.
   */
  private Connection connection;
  private String queueName;

  @Before
  public void setUp() throws Exception {
    ConnectionFactory factory = new ConnectionFactory();
    factory.setHost("localhost");
    connection = factory.newConnection();
    // The random suffix keeps a queue left behind by an earlier run from affecting this one.
    queueName = "test-" + UUID.randomUUID();
  }

  @After
  public void tearDown() throws Exception {
    System.clearProperty("queue.server");
    System.clearProperty("queue." + queueName + ".server");
    System.clearProperty("queue." + queueName + ".password");
    // Teardown stops the monitor through a freshly obtained context with the same queue and host,
    // so it also covers tests that never started one.
    BriletixRabbitMQ.stopMonitor(BriletixRabbitMQ.getQueue(queueName, "localhost", null, null));
    channel().queueDelete(queueName);
    connection.close();
  }

  // A fresh channel each time, since a refused operation closes the channel it ran on.
  private Channel channel() throws Exception {
    return connection.createChannel();
  }

  /**
   * A passive declare throws when the queue is missing, which the last test relies on.
   */
  private int messageCount() throws Exception {
    return channel().queueDeclarePassive(queueName).getMessageCount();
  }

  private QueueContext declare() throws Exception {
    // All nulls, so flags and arguments take their defaults and the host is fixed to localhost.
    return BriletixRabbitMQ.declareQueue(queueName, "localhost", null, null, null, null, null, null);
  }

  @Test
  public void declareQueueUsesDefaultFlagsAndArguments() throws Exception {
    Map<String, Object> arguments = new HashMap<>();
    // With a length limit of 1, the broker's default overflow drops the oldest message, so two
    // sends leave one.
    arguments.put("x-max-length", 1);
    QueueContext context = BriletixRabbitMQ.declareQueue(queueName, "localhost", null, null, null, null, null, arguments);

    // The broker refuses a redeclare whose flags or arguments differ from the queue's.
    channel().queueDeclare(queueName, true, false, false, arguments);
    BriletixRabbitMQ.send(context, null, "one");
    BriletixRabbitMQ.send(context, null, "two");
    assertEquals(1, messageCount());
  }

  @Test
  public void blankSettingsComeFromQueueParameterBeforeGlobalOne() throws Exception {
    declare();
    System.setProperty("queue.server", "localhost");
    // An empty host counts as blank and falls back to the global queue.server property.
    BriletixRabbitMQ.send(BriletixRabbitMQ.getQueue(queueName, "", null, null), null, "global");
    assertEquals(1, messageCount());

    // A queue-specific property takes precedence over the global one, so this host is used and the
    // send fails.
    System.setProperty("queue." + queueName + ".server", "no-such-host.invalid");
    assertThrows(Exception.class, () -> BriletixRabbitMQ.send(BriletixRabbitMQ.getQueue(queueName, null, null, null), null, "x"));

    System.setProperty("queue." + queueName + ".server", "localhost");
    System.setProperty("queue." + queueName + ".password", "wrong");
    // The user is given but the password is blank, so the queue-specific wrong password is used
    // and the broker refuses the login.
    assertThrows(Exception.class, () -> BriletixRabbitMQ.send(BriletixRabbitMQ.getQueue(queueName, null, "guest", null), null, "x"));
    // Neither failed send reached the queue, so only the first message remains.
    assertEquals(1, messageCount());
  }

  @Test
  public void sendSetsNamedPropertiesAndSkipsNullOnes() throws Exception {
    QueueContext context = declare();
    Map<String, Object> headers = new HashMap<>();
    headers.put("origin", "test");
    Map<String, Object> properties = new HashMap<>();
    properties.put("contentType", "text/plain");
    properties.put("deliveryMode", 2);
    properties.put("headers", headers);
    // A name with a null value must be skipped rather than looked up as a field.
    properties.put("noSuchField", null);
    // The non-ASCII character checks that the body is encoded as UTF-8 and decoded back the same
    // way.
    BriletixRabbitMQ.send(context, properties, "héllo");

    GetResponse response = channel().basicGet(queueName, true);
    assertEquals("héllo", new String(response.getBody(), "UTF-8"));
    assertEquals("text/plain", response.getProps().getContentType());
    assertEquals(Integer.valueOf(2), response.getProps().getDeliveryMode());
    assertEquals("test", response.getProps().getHeaders().get("origin").toString());
  }

  @Test
  public void startMonitorCallsBackOnceAndStopMonitorLeavesLaterMessages() throws Exception {
    QueueContext context = declare();
    List<String> received = new CopyOnWriteArrayList<>();
    CountDownLatch latch = new CountDownLatch(2);
    BriletixRabbitMQ.startMonitor(context, null, message -> {
      received.add(message.getObjectAsString());
      latch.countDown();
    });
    // A second start for the same queue, host and user does nothing.
    BriletixRabbitMQ.startMonitor(declare(), null, message -> received.add("second"));
    // A single consumer on the broker shows that the second start was ignored.
    assertEquals(1, channel().queueDeclarePassive(queueName).getConsumerCount());

    BriletixRabbitMQ.send(context, null, "a");
    BriletixRabbitMQ.send(context, null, "b");
    assertTrue(latch.await(10, TimeUnit.SECONDS));
    // The list preserves delivery order, so both messages arrived once each, in the order they
    // were sent.
    assertEquals(List.of("a", "b"), received);

    BriletixRabbitMQ.stopMonitor(context);
    BriletixRabbitMQ.send(context, null, "c");
    assertEquals(0, channel().queueDeclarePassive(queueName).getConsumerCount());
    // After stopMonitor, "c" stays queued because no consumer is left.
    assertEquals(1, messageCount());
  }

  @Test
  public void startMonitorWithoutAutoAckAcknowledgesHandledMessages() throws Exception {
    QueueContext context = declare();
    CountDownLatch latch = new CountDownLatch(2);
    // Passing false turns off auto-acknowledge, so each message stays unacked until its callback
    // returns.
    BriletixRabbitMQ.startMonitor(context, false, message -> latch.countDown());
    BriletixRabbitMQ.send(context, null, "a");
    BriletixRabbitMQ.send(context, null, "b");
    assertTrue(latch.await(10, TimeUnit.SECONDS));
    // The acknowledgement follows the callback's return.
    Thread.sleep(500);
    BriletixRabbitMQ.stopMonitor(context);
    assertEquals(0, messageCount());
  }

  @Test
  public void failedMonitorsReleaseWhatTheyOpened() throws Exception {
    // A missing queue refuses the consumer; its connection must not stay open.
    int threads = connectionThreads();
    assertThrows(Exception.class, () -> BriletixRabbitMQ.startMonitor(BriletixRabbitMQ.getQueue(queueName, "localhost", null, null), null, message -> {
    }));
    // Connection threads end asynchronously, so the check polls for up to 5 seconds (50 × 100 ms).
    for (int i = 0; i < 50 && connectionThreads() > threads; i++) {
      Thread.sleep(100);
    }
    assertTrue(connectionThreads() <= threads);

    // A failing callback ends its consumer, and the message goes back to the queue; a later start
    // runs a new consumer that gets it.
    QueueContext context = declare();
    BriletixRabbitMQ.startMonitor(context, false, message -> {
      throw new Exception("failed");
    });
    BriletixRabbitMQ.send(context, null, "a");
    CountDownLatch latch = new CountDownLatch(1);
    // Each start is ignored while the failed consumer still counts as running, so the loop retries
    // every 200 ms, for at most 10 seconds.
    for (int i = 0; i < 50 && latch.getCount() > 0; i++) {
      BriletixRabbitMQ.startMonitor(context, false, message -> latch.countDown());
      latch.await(200, TimeUnit.MILLISECONDS);
    }
    assertEquals(0, latch.getCount());
  }

  // Each open client connection runs one reader thread named after it.
  private int connectionThreads() {
    return (int) Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("AMQP Connection")).count();
  }

  @Test
  public void deleteQueueStopsMonitorAndRefusesNonEmptyQueueByDefault() throws Exception {
    QueueContext context = declare();
    BriletixRabbitMQ.startMonitor(context, null, message -> {
    });
    // ifUnused would refuse the delete if this process's monitor still consumed the queue.
    assertTrue(BriletixRabbitMQ.deleteQueue(context, true, null));

    context = declare();
    BriletixRabbitMQ.send(context, null, "kept");
    QueueContext nonEmpty = context;
    // With ifEmpty left null, the delete refuses a queue that still holds a message.
    assertThrows(Exception.class, () -> BriletixRabbitMQ.deleteQueue(nonEmpty, null, null));
    assertEquals(1, messageCount());

    assertTrue(BriletixRabbitMQ.deleteQueue(context, null, false));
    // The queue is gone, so the passive declare throws.
    assertThrows(Exception.class, () -> messageCount());
  }
}
