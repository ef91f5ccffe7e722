// Stand-in for the low-code host's block API (not served by any registry): wraps one value.
package cronapi;

import java.lang.reflect.Field;

public class Var {

  private final Object object;

  private Var(Object object) {
    this.object = object;
  }

  public static Var valueOf(Object object) {
    return new Var(object);
  }

  public boolean isNull() {
    return object == null;
  }

  // Sets the named field of the wrapped object in place, private fields included.
  public void setField(String name, Object value) throws Exception {
    Field field = object.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(object, value);
  }

  public String getObjectAsString() {
    return object == null ? null : object.toString();
  }
}
