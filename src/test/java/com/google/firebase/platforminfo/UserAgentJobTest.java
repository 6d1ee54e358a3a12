/*
 * Runs the platform-info components through a firebase ComponentRuntime and checks the user-agent
 * string they publish. The runtime gets only the components passed in, so the publisher collects
 * their library versions plus those in the global registrar. The second test builds the publisher
 * directly to pin the exact joining format.
 */
package com.google.firebase.platforminfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.brimero.school.Fixtures;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.MissingDependencyException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user-agent publisher and library version components, run by firebase-components. */
@RunWith(RobolectricTestRunner.class)
public class UserAgentJobTest {

    @Before
    public void setUp() {
        Fixtures.reset();
    }

    /**
     * The executor runs each task on the calling thread. No registrars are given, so only the
     * listed components exist.
     */
    private static ComponentRuntime runtime(Component<?>... components) {
        return new ComponentRuntime(Runnable::run, Collections.<ComponentRegistrar>emptyList(), components);
    }

    /** Versions registered as components and globally make up the published user agent. */
    @Test
    public void runtimePublishesComponentAndGlobalVersions() {
        Context context = RuntimeEnvironment.getApplication();
        Component<?> fromContext = LibraryVersionComponent.fromContext("pkg", c -> c.getPackageName());
        GlobalLibraryVersionRegistrar.getInstance().registerVersion("global", "9");
        ComponentRuntime runtime = runtime(DefaultUserAgentPublisher.component(), LibraryVersionComponent.create("fire", "1.2"), fromContext, Component.of(context, Context.class));
        String agent = runtime.get(UserAgentPublisher.class).getUserAgent();
        // The test does not rely on any order among the component entries, so they are compared as
        // a set; only the global registrar's entry has a fixed place, last.
        assertEquals(new HashSet<>(Arrays.asList("fire/1.2", "pkg/" + context.getPackageName(), "global/9")),
                new HashSet<>(Arrays.asList(agent.split(" "))));
        assertEquals("global/9", agent.substring(agent.lastIndexOf(' ') + 1));

        // fromContext needs a Context component. Leaving it out fails when the runtime is built,
        // not when the agent is read.
        assertThrows(MissingDependencyException.class, () -> runtime(DefaultUserAgentPublisher.component(), fromContext));
    }

    /** Rule: entries joined "name/version" with single spaces; the registrar part only when non-empty. */
    @Test
    public void userAgentJoinsEntriesAndAppendsRegistrarOnlyWhenNonEmpty() {
        // A fresh registrar keeps these exact strings independent of whatever the shared instance
        // holds.
        GlobalLibraryVersionRegistrar registrar = new GlobalLibraryVersionRegistrar();
        LinkedHashSet<LibraryVersion> sdks = new LinkedHashSet<>(Arrays.asList(
                LibraryVersion.create("a", "1"), LibraryVersion.create("b", "2.0")));
        assertEquals("a/1 b/2.0", new DefaultUserAgentPublisher(sdks, registrar).getUserAgent());
        // An empty set with an empty registrar gives an empty string, with no stray separator.
        assertEquals("", new DefaultUserAgentPublisher(Collections.emptySet(), registrar).getUserAgent());
        registrar.registerVersion("g", "3");
        assertEquals("a/1 b/2.0 g/3", new DefaultUserAgentPublisher(sdks, registrar).getUserAgent());
    }
}
