// Stand-in for the low-code host's block API (not served by any registry): the statement a
// block runs with a value.
package cronapi.util;

import cronapi.Var;

public interface Callback {

  void call(Var value) throws Exception;
}
