/*
 * Factory methods for components that each add one LibraryVersion to the set the container
 * collects. create fixes the version up front, while fromContext computes it from the Context when
 * the container builds the entry.
 */
package com.google.firebase.platforminfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

/**
 * Creates components that register a {@link LibraryVersion} entry.
 */
public class LibraryVersionComponent {
  /**
   * The name and version are fixed when the component is registered.
   */
  public static Component<?> create(String libraryName, String version) {
    return Component.intoSet(LibraryVersion.create(libraryName, version), LibraryVersion.class);
  }

  /**
   * Maps an input to a version string; fromContext uses it with a Context.
   */
  public interface VersionExtractor<T> {
    String extract(T input);
  }

  /**
   * The version is computed from the Context, which is declared as a dependency so the container
   * can supply it.
   */
  public static Component<?> fromContext(String name, VersionExtractor<Context> valueMapper) {
    return Component.intoSetBuilder(LibraryVersion.class)
        .add(Dependency.required(Context.class))
        .factory(c -> LibraryVersion.create(name, valueMapper.extract(c.get(Context.class))))
        .build();
  }
}
