/*
 * Builds and holds a mutable options container for a camera use case. The merged-config
 * constructor pins the target class and sharing mode. createFrom copies every option of another
 * provider into an empty container. The getters wrap the container through ConfigMerger into
 * session or use-case configs.
 */
package app.tasks;

import app.dispatch.ConfigBuilder;

import app.camera.ConfigMerger;
import app.camera.ConfigProvider;
import app.camera.OptionKey;
import app.camera.OptionPriority;
import app.camera.OptionsContainer;
import app.camera.StreamSharingMode;
import app.camera.TargetOption;
import app.camera.UseCaseConfigFactory;

import app.options.ConfigDefaults;

import app.capture.CameraTarget;
import app.capture.UseCaseConfigImpl;

import app.session.SessionConfigHolder;

import app.interop.RequestOptionKeys;

import android.hardware.camera2.CaptureRequest;

import java.util.UUID;

public final class CaptureConfigBuilder implements ConfigBuilder, UseCaseConfigFactory {
    public final int kind;
    public final OptionsContainer config;

    /**
     * Accepts only a missing target class or CameraTarget, and then forces stream sharing and sets
     * the class. A name of the form "<canonical name>-<random UUID>" is added only when no name is
     * set. Any other class throws IllegalArgumentException.
     */
    public CaptureConfigBuilder(OptionsContainer mergedConfig) {
        this.kind = 1;
        this.config = mergedConfig;
        OptionKey optionKey = ConfigDefaults.TARGET_CLASS;
        Class cls = (Class) mergedConfig.retrieveOption(optionKey, null);
        if (cls == null || cls.equals(CameraTarget.class)) {
            mergedConfig.insertOption(TargetOption.SHARING_MODE_OPTION, StreamSharingMode.STREAM_SHARING);
            mergedConfig.insertOption(optionKey, CameraTarget.class);
            OptionKey optionKey2 = ConfigDefaults.TARGET_NAME;
            if (mergedConfig.retrieveOption(optionKey2, null) == null) {
                mergedConfig.insertOption(optionKey2, CameraTarget.class.getCanonicalName() + "-" + UUID.randomUUID());
                return;
            }
            return;
        }
        throw new IllegalArgumentException("Invalid target class configuration for " + this + ": " + cls);
    }

    public static CaptureConfigBuilder createFrom(ConfigProvider config) {
        // Starts from an empty container, and every option of the source is copied into it.
        CaptureConfigBuilder result = new CaptureConfigBuilder(0);
        config.forEachOption(option -> result.config.insertOption((OptionKey) option, config.retrieveOption((OptionKey) option, null)));
        return result;
    }


    public SessionConfigHolder toSessionConfig() {
        return new SessionConfigHolder(1, ConfigMerger.from(config));
    }


    @Override
    public final OptionsContainer getMutableConfig() {
        switch (this.kind) {
            case 0:
                return this.config;
            case 1:
                return this.config;
            default:
                return this.config;
        }
    }


    @Override
    public TargetOption getUseCaseConfig() {
        return new UseCaseConfigImpl(ConfigMerger.from(config));
    }


    /**
     * Maps the platform request key to an option key and stores the value with REQUIRED priority.
     */
    public void setCaptureRequestOption(CaptureRequest.Key key, Object obj) {
        OptionKey optionKey = RequestOptionKeys.keyFor(key);
        this.config.insertOptionWithPriority(optionKey, OptionPriority.REQUIRED, obj);
    }

    /**
     * Every kind starts from a new empty container. createFrom uses kind 0.
     */
    public CaptureConfigBuilder(int kind) {
        this.kind = kind;
        switch (kind) {
            case 2:
                config = OptionsContainer.create();
                return;
            default:
                config = OptionsContainer.create();
                return;
        }
    }
}
