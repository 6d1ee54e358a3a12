/*
 * Builds the user agent string from two sources. The LibraryVersion set the component container
 * collects is turned into text once, in the constructor. The games registrar's versions are read
 * again on every getUserAgent call, so entries registered after construction still appear.
 * component() declares the set dependency and wires the factory.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Joins the name/version pairs of the registered {@link LibraryVersion} entries into a user agent string.
 */
public class DefaultUserAgentPublisher implements UserAgentPublisher {
  private final String javaSDKVersionUserAgent;
  private final GlobalLibraryVersionRegistrar gamesSDKRegistrar;

  DefaultUserAgentPublisher(Set<LibraryVersion> sdks, GlobalLibraryVersionRegistrar gamesSDKRegistrar) {
    this.javaSDKVersionUserAgent = toUserAgent(sdks);
    this.gamesSDKRegistrar = gamesSDKRegistrar;
  }

  public static Component<UserAgentPublisher> component() {
    // The factory runs when the container needs a UserAgentPublisher; setOf gives every
    // LibraryVersion contributed to the set, such as those made by LibraryVersionComponent.
    return Component.builder(UserAgentPublisher.class).add(Dependency.setOf(LibraryVersion.class)).factory(container -> new DefaultUserAgentPublisher(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar
            .getInstance())).build();
  }

  /**
   * Writes each entry as "name/version", separated by single spaces, e.g. two entries give "a/1
   * b/2". An empty set gives "", and the order follows the set's iteration order.
   */
  private static String toUserAgent(Set<LibraryVersion> agents) {
    StringBuilder userAgent = new StringBuilder();
    for (Iterator<LibraryVersion> it = agents.iterator(); it.hasNext(); ) {
      LibraryVersion lib = it.next();
      userAgent.append(lib.getLibraryName()).append('/').append(lib.getVersion());
      // Checking hasNext before appending puts the space only between entries, never after the
      // last one.
      if (it.hasNext()) {
        userAgent.append(' ');
      }
    }

    return userAgent.toString();
  }

  @Override
  public String getUserAgent() {
    // The second part is added only when it has entries, so the result never ends with a stray
    // space.
    if (gamesSDKRegistrar.getRegisteredVersions().isEmpty()) {
      return javaSDKVersionUserAgent;
    }
    // Example: "a/1 b/2" plus a registrar entry g/3 gives "a/1 b/2 g/3".
    return javaSDKVersionUserAgent + " " + toUserAgent(gamesSDKRegistrar.getRegisteredVersions());
  }
}
