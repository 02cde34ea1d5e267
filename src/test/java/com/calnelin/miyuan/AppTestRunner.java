package com.calnelin.miyuan;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, loading the stand-in server once for the whole test run: tests with other
 * settings (e.g. a graphics mode) get a sandbox of their own, and a copy of the server there could
 * not take over the port of the first.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin")
                // The server's test hooks answer with Gson's JSON types, which tests read too.
                .doNotAcquirePackage("com.google.gson")
                .build();
    }
}
