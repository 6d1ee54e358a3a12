package com.google.firebase.u;

import com.google.firebase.components.m;
import com.google.firebase.components.t;

import java.util.Iterator;
import java.util.Set;

/**
 * Joins the name/version pairs of the registered {@link g} entries into a user agent string.
 */
public class d implements i {
  private final String a;
  private final e b;

  d(Set<g> sdks, e heartBeatInfo) {
    this.a = d(sdks);
    this.b = heartBeatInfo;
  }

  public static m<i> b() {
    return m.a(i.class).b(t.k(g.class)).f(container -> new d(container.b(g.class), e
            .a())).d();
  }

  /**
   * Writes each entry as "name/version", separated by single spaces, e.g. two entries give "a/1
   * b/2". An empty set gives "", and the order follows the set's iteration order.
   */
  private static String d(Set<g> agents) {
    StringBuilder userAgent = new StringBuilder();
    for (Iterator<g> it = agents.iterator(); it.hasNext(); ) {
      g lib = it.next();
      userAgent.append(lib.b()).append('/').append(lib.c());
      if (it.hasNext()) {
        userAgent.append(' ');
      }
    }

    return userAgent.toString();
  }

  @Override
  public String a() {
    // The second part is added only when it has entries, so the result never ends with a stray
    // space.
    if (b.b().isEmpty()) {
      return a;
    }
    return a + " " + d(b.b());
  }
}
