// Stand-in for the GrowingIO analytics SDK, which no registry serves: settings are accepted and ignored.
package com.growingio.android.sdk.collection;

public class Configuration {

    public Configuration useID() {
        return this;
    }

    public Configuration setDebugMode(boolean debug) {
        return this;
    }

    public Configuration trackAllFragments() {
        return this;
    }

    public Configuration setChannel(String channel) {
        return this;
    }
}
