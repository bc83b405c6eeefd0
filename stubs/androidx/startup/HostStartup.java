package androidx.startup;

import android.content.Context;

/**
 * Stand-in for the app's merged manifest, whose InitializationProvider marks each initializer
 * discovered and runs it at start. It sits in androidx.startup to reach AppInitializer's
 * package-private members; a fresh AppInitializer serves each Application.
 */
public final class HostStartup {

    private HostStartup() {
    }

    public static void initialize(Context context, Class<? extends Initializer<?>> component) {
        AppInitializer initializer = new AppInitializer(context);
        AppInitializer.setDelegate(initializer);
        initializer.mDiscovered.add(component);
        initializer.doInitialize(component);
    }
}
