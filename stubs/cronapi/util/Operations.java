// Stand-in for the low-code host's block API (not served by any registry): system parameters
// are read from the JVM's system properties.
package cronapi.util;

import cronapi.Var;

public class Operations {

  // Gives a Var of null when the parameter is unset.
  public static Var getSystemParameter(Var name) {
    return Var.valueOf(System.getProperty(name.getObjectAsString()));
  }
}
