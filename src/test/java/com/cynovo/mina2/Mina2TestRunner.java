/*
 * JUnit runner used by Harness. It stops Robolectric's sandbox class loader from taking over
 * org.apache.http and the standin package, so both load from the normal class path. The app
 * therefore uses the httpclient on the class path rather than the older classes inside
 * android-all, and GameServer stays a single instance shared by every sandbox.
 */
package com.cynovo.mina2;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import org.junit.runners.model.FrameworkMethod;

/**
 * Runs the app in Robolectric with httpclient 4.5 loaded from the class path: android-all still
 * holds some older org.apache.http classes that would clash with it. The server stand-in is loaded
 * once, outside the sandboxes, so that one instance holds port 443.
 */
public class Mina2TestRunner extends RobolectricTestRunner {

    public Mina2TestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from Robolectric's default configuration and only adds these exclusions.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                .doNotAcquirePackage("standin.")
                .build();
    }
}
