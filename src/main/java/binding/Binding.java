/*
 * Pairs a Provider with a Class; subclasses fix both at construction.
 */
package binding;

import app.json.deserializer.Provider;

public abstract class Binding {

  public final Provider provider;
  public final Class type;

  public Binding(Provider provider, Class type) {
    this.provider = provider;
    this.type = type;
  }
}
