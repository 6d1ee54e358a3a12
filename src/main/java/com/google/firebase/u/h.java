package com.google.firebase.u;

import android.content.Context;

import com.google.firebase.components.m;
import com.google.firebase.components.t;

/**
 * Creates components that register a {@link g} entry.
 */
public class h {
  /**
   * The name and version are fixed when the component is registered.
   */
  public static m<?> a(String libraryName, String version) {
    return m.g(g.a(libraryName, version), g.class);
  }

  public interface a<T> {
    String a(T input);
  }

  /**
   * The version is computed from the Context, which is declared as a dependency so the container
   * can supply it.
   */
  public static m<?> b(String name, a<Context> valueMapper) {
    return m.h(g.class)
        .b(t.i(Context.class))
        .f(c -> g.a(name, valueMapper.a(c.a(Context.class))))
        .d();
  }
}
