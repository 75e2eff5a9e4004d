package com.lorlador.android.photos;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's android-all carries the platform's old org.apache.http classes, which hide the
 * Apache HttpClient 4.5 that the app bundles for its resumable PATCH uploads (NoSuchFieldError in
 * HttpClients.createDefault). A device without the legacy library uses the bundled one; so does
 * this runner, by loading org.apache.http from the test class path.
 */
public class BundledHttpClientRunner extends RobolectricTestRunner {
    public BundledHttpClientRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .build();
    }
}
