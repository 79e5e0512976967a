// Stand-in for CameraX's OptionsBundle.from: a snapshot of the options.
package app.camera;

public final class ConfigMerger {
    private ConfigMerger() {}

    public static ConfigProvider from(OptionsContainer source) {
        OptionsContainer copy = OptionsContainer.create();
        source.forEachOption(key -> copy.insertOption((OptionKey) key, source.retrieveOption((OptionKey) key, null)));
        return copy;
    }
}
