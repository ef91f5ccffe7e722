// Stand-in for the low-code host's block API (not served by any registry).
package cronapi;

public class CronapiConfigurator {

  // Charset name used to turn messages into bytes and back.
  public static final String ENCODING = "UTF-8";
}
