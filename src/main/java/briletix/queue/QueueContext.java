/*
 * Holds one queue's name, connection settings and declare flags; operations overwrite settings in
 * place.
 */
package briletix.queue;

import java.util.Map;

public class QueueContext {

  String host;
  String user;
  String password;
  String queueName;
  Boolean durable;
  Boolean exclusive;
  Boolean autoDelete;
  Map<String, Object> arguments;
}
