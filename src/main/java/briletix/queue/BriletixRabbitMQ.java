/*
 * Wraps RabbitMQ client calls as static blocks that declare, send to, monitor and delete a queue,
 * all driven by a QueueContext holding the queue name and connection settings. Each entry point
 * first fills a blank host, user or password from system parameters, then builds a
 * ConnectionFactory from the result. Declaring, sending and deleting open a short-lived connection
 * and channel that try-with-resources closes. startMonitor instead keeps its connection open and
 * registers it in a shared map, so stopMonitor, deleteQueue or the shutdown callback can later
 * cancel and close it.
 */
package briletix.queue;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DeliverCallback;

import cronapi.CronapiConfigurator;
import cronapi.CronapiMetaData;
import cronapi.CronapiMetaData.ObjectType;
import cronapi.ParamMetaData;
import cronapi.Var;
import cronapi.util.Callback;
import cronapi.util.Operations;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

@CronapiMetaData(categoryName = "RabbitMQ", categoryTags = {"RabbitMQ", "Queue"})
public class BriletixRabbitMQ {

  // Live consumers keyed by monitorKey and shared by all threads; whichever path removes an entry
  // is the one that closes its resources, so a handle is not closed twice.
  private static final ConcurrentHashMap<String, MonitorHandle> MONITORS = new ConcurrentHashMap<>();

  // Holds what safeCancelClose needs to stop one consumer: the connection, the channel and the tag
  // returned by basicConsume.
  private static class MonitorHandle {
    Connection connection;
    Channel channel;
    String consumerTag;
  }

  @CronapiMetaData(returnType = ObjectType.OBJECT)
  public static QueueContext declareQueue(String queueName, @ParamMetaData(blockType = "cloudservices:service:type=rabbitmq") String host, String user, String password, Boolean durable, Boolean exclusive, Boolean autoDelete, Map arguments) throws Exception {
    // For example, queue "orders" with a blank host reads the queue.orders.server parameter first,
    // then queue.server.
    String hostResolved = resolveHost(queueName, host);
    String userResolved = resolveUser(queueName, user);
    String passwordResolved = resolvePassword(queueName, password);

    ConnectionFactory factory = new ConnectionFactory();
    factory.setHost(hostResolved);

    if (StringUtils.isNotEmpty(userResolved)) {
      factory.setUsername(userResolved);
    }

    if (StringUtils.isNotEmpty(passwordResolved)) {
      factory.setPassword(passwordResolved);
    }

    // Null flags default to a durable, non-exclusive queue that is not auto-deleted.
    Boolean durableResolved = durable == null ? true : durable;
    Boolean exclusiveResolved = exclusive == null ? false : exclusive;
    Boolean autoDeleteResolved = autoDelete == null ? false : autoDelete;

    // The connection exists only for the declare; the returned context keeps the resolved
    // settings, so later calls take them as given without a parameter lookup.
    try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel();) {
      channel.queueDeclare(queueName, durableResolved, exclusiveResolved, autoDeleteResolved, arguments);

      QueueContext ctx = new QueueContext();
      ctx.queueName = queueName;
      ctx.host = hostResolved;
      ctx.user = userResolved;
      ctx.password = passwordResolved;
      ctx.durable = durableResolved;
      ctx.exclusive = exclusiveResolved;
      ctx.autoDelete = autoDeleteResolved;
      ctx.arguments = arguments;

      return ctx;
    }
  }

  // Builds a context without contacting the broker; each operation resolves blank settings later,
  // and durable, exclusive, autoDelete and arguments stay null.
  @CronapiMetaData(returnType = ObjectType.OBJECT)
  public static QueueContext getQueue(String queueName, @ParamMetaData(blockType = "cloudservices:service:type=rabbitmq") String host, String user, String password) {
    QueueContext ctx = new QueueContext();
    ctx.queueName = queueName;
    ctx.host = host;
    ctx.user = user;
    ctx.password = password;
    return ctx;
  }

  @CronapiMetaData()
  public static void startMonitor(QueueContext context, Boolean autoAck, @ParamMetaData(type = ObjectType.STATEMENTSENDER) Callback callback) throws Exception {
    // Resolved values are written back into the caller's context, so stopMonitor computes the same
    // key from it.
    context.host = resolveHost(context.queueName, context.host);
    context.user = resolveUser(context.queueName, context.user);
    context.password = resolvePassword(context.queueName, context.password);

    // The key leaves out the password, so two contexts that differ only in password share one
    // monitor.
    String key = monitorKey(context.queueName, context.host, context.user);
    // A repeated start for the same key returns quietly and leaves the running consumer in place.
    if (MONITORS.containsKey(key)) {
      return;
    }

    // A null autoAck lets the broker count each message as acknowledged on delivery.
    Boolean autoAckResolved = autoAck == null ? true : autoAck;

    ConnectionFactory factory = getFactory(context);
    Connection connection = factory.newConnection();
    Channel channel;
    try {
      channel = connection.createChannel();
    } catch (Exception e) {
      // The channel was never created, so only the connection needs closing.
      safeCancelClose(connection, null, null);
      throw e;
    }

    DeliverCallback deliverCallback = (consumerTag, delivery) -> {
      // The body is decoded with the platform encoding before it is wrapped in a Var for the
      // callback.
      String message = new String(delivery.getBody(), CronapiConfigurator.ENCODING);
      try {
        callback.call(Var.valueOf(message));
      } catch (Exception e) {
        // Rethrowing skips the basicAck below, so with autoAck false the failed message stays
        // unacknowledged.
        throw new RuntimeException(e);
      }
      // With autoAck false a message is acknowledged only once its callback has returned.
      if (!autoAckResolved) {
        // multiple=false acknowledges only this delivery tag.
        channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
      }
    };

    // Created before basicConsume so the shutdown lambda can match this exact instance; its fields
    // are filled only after the consume succeeds.
    MonitorHandle handle = new MonitorHandle();
    String consumerTag;
    try {
      consumerTag = channel.basicConsume(context.queueName, autoAckResolved, deliverCallback, tag -> {
      }, (tag, signal) -> {
        // The client closes the channel when a callback fails; a monitor that is still registered
        // is then removed, so a later start runs a new consumer.
        if (MONITORS.remove(key, handle)) {
          // The channel is already closed at this point, so only the connection is passed.
          safeCancelClose(connection, null, null);
        }
      });
    } catch (Exception e) {
      // A refused consume, such as for a missing queue, closes only the channel; close the connection too
      safeCancelClose(connection, channel, null);
      throw e;
    }

    handle.connection = connection;
    handle.channel = channel;
    handle.consumerTag = consumerTag;

    // Another thread may have registered a monitor for the same key meanwhile; keep that one
    MonitorHandle existing = MONITORS.putIfAbsent(key, handle);
    if (existing != null) {
      // Closes only this thread's own consumer; the map keeps the handle registered by the other
      // thread.
      safeCancelClose(connection, channel, consumerTag);
    }
  }

  @CronapiMetaData()
  public static void stopMonitor(QueueContext context) throws Exception {
    // The password is not resolved because the monitor key does not use it.
    context.host = resolveHost(context.queueName, context.host);
    context.user = resolveUser(context.queueName, context.user);

    String key = monitorKey(context.queueName, context.host, context.user);

    // Removing before closing makes the shutdown callback's remove(key, handle) fail, so that
    // callback does not close the connection a second time.
    MonitorHandle handle = MONITORS.remove(key);
    // Stopping a queue that has no monitor does nothing.
    if (handle == null) {
      return;
    }

    safeCancelClose(handle.connection, handle.channel, handle.consumerTag);
  }

  @CronapiMetaData()
  public static void send(QueueContext context, Map properties, String message) throws Exception {
    context.host = resolveHost(context.queueName, context.host);
    context.user = resolveUser(context.queueName, context.user);
    context.password = resolvePassword(context.queueName, context.password);

    ConnectionFactory factory = getFactory(context);

    AMQP.BasicProperties basicProperties = null;

    // Each entry is set as a field of BasicProperties by its key; for {contentType="text/plain",
    // priority=null}, only contentType is set.
    if (properties != null) {
      basicProperties = new AMQP.BasicProperties();
      Var basicPropertiesVar = Var.valueOf(basicProperties);
      for (Object entryObject : properties.entrySet()) {
        Map.Entry entry = (Map.Entry) entryObject;
        if (!Var.valueOf(entry.getValue()).isNull())
          basicPropertiesVar.setField((String) entry.getKey(), entry.getValue());
      }
    }

    try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel();) {
      // The empty exchange name publishes through the default exchange, which routes by queue
      // name.
      channel.basicPublish("", context.queueName, basicProperties, message.getBytes(CronapiConfigurator.ENCODING));
    }
  }

  @CronapiMetaData()
  public static Boolean deleteQueue(QueueContext context, Boolean ifUnused, Boolean ifEmpty) throws Exception {
    context.host = resolveHost(context.queueName, context.host);
    context.user = resolveUser(context.queueName, context.user);
    context.password = resolvePassword(context.queueName, context.password);

    // Stopping first removes this process's own consumer, so that consumer cannot block a delete
    // with ifUnused set.
    stopMonitor(context);

    Boolean ifUnusedResolved = ifUnused == null ? false : ifUnused;
    // By default the queue is deleted only if it is empty, whether or not it has consumers.
    Boolean ifEmptyResolved = ifEmpty == null ? true : ifEmpty;

    ConnectionFactory factory = getFactory(context);

    try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel();) {
      channel.queueDelete(context.queueName, ifUnusedResolved, ifEmptyResolved);
      // Any refusal or failure is thrown as an exception rather than returned as false.
      return true;
    }
  }

  // Blank user or password leaves the client's default credentials in place.
  private static ConnectionFactory getFactory(QueueContext context) {
    ConnectionFactory factory = new ConnectionFactory();
    factory.setHost(context.host);

    if (StringUtils.isNotEmpty(context.user)) {
      factory.setUsername(context.user);
    }

    if (StringUtils.isNotEmpty(context.password)) {
      factory.setPassword(context.password);
    }

    return factory;
  }

  private static String monitorKey(String queueName, String host, String user) {
    // For example, queue "orders" on host "localhost" with a null user gives the key
    // "orders|localhost|null".
    return queueName + "|" + host + "|" + user;
  }

  // Each step has its own try, so a failed cancel or channel close still lets the connection
  // close; the order is cancel, then channel, then connection.
  private static void safeCancelClose(Connection connection, Channel channel, String consumerTag) {
    try {
      if (channel != null && consumerTag != null) {
        channel.basicCancel(consumerTag);
      }
    } catch (Exception ignore) {
    }

    try {
      if (channel != null) {
        channel.close();
      }
    } catch (Exception ignore) {
    }

    try {
      if (connection != null) {
        connection.close();
      }
    } catch (Exception ignore) {
    }
  }

  // Falls back to the queue-specific system parameter, then to the global one
  private static String resolveHost(String queueName, String host) {
    if (!StringUtils.isBlank(host)) {
      return host;
    }

    String h = Operations.getSystemParameter(Var.valueOf("queue." + queueName + ".server")).getObjectAsString();
    if (StringUtils.isBlank(h)) {
      h = Operations.getSystemParameter(Var.valueOf("queue.server")).getObjectAsString();
    }
    return h;
  }

  private static String resolveUser(String queueName, String user) {
    if (!StringUtils.isBlank(user)) {
      return user;
    }

    String u = Operations.getSystemParameter(Var.valueOf("queue." + queueName + ".user")).getObjectAsString();
    if (StringUtils.isBlank(u)) {
      u = Operations.getSystemParameter(Var.valueOf("queue.user")).getObjectAsString();
    }
    return u;
  }

  private static String resolvePassword(String queueName, String password) {
    if (!StringUtils.isBlank(password)) {
      return password;
    }

    String p = Operations.getSystemParameter(Var.valueOf("queue." + queueName + ".password")).getObjectAsString();
    if (StringUtils.isBlank(p)) {
      p = Operations.getSystemParameter(Var.valueOf("queue.password")).getObjectAsString();
    }
    return p;
  }

}
