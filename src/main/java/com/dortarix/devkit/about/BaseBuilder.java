/*
 * Collects the about-screen arguments in one Bundle: each setter writes its own key, replacing any
 * earlier value, and returns the builder typed as the subclass so calls chain.
 */
package com.dortarix.devkit.about;

import android.content.Context;
import android.os.Bundle;

/**
 * Fluent base of the about builders: each setter stores one argument under the key the fragment
 * reads, and getBundle() hands the collected arguments over.
 *
 * @param <T> the concrete builder, returned by every setter
 */
public abstract class BaseBuilder<T extends BaseBuilder<T>> {
    protected final Context context;
    /**
     * Holds only the keys that were set; a setter never called leaves its key absent.
     */
    private final Bundle bundle = new Bundle();

    public BaseBuilder(Context context) {
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        // The cast assumes each subclass names itself as T; erasure defers any mismatch to the
        // caller's assignment.
        return (T) this;
    }

    public T setUtmSource(String utmSource) {
        bundle.putString("utmSource", utmSource);
        return self();
    }

    public T setUtmMedium(String utmMedium) {
        bundle.putString("utmMedium", utmMedium);
        return self();
    }

    public T setUtmCampaign(String utmCampaign) {
        bundle.putString("utmCampaign", utmCampaign);
        return self();
    }

    public T setIconResId(int iconResId) {
        bundle.putInt("iconResId", iconResId);
        return self();
    }

    public T setEasterEgg(boolean easterEgg) {
        bundle.putBoolean("easterEgg", easterEgg);
        return self();
    }

    public T setVersionName(String versionName) {
        bundle.putString("versionName", versionName);
        return self();
    }

    public T setIsRelease(boolean isRelease) {
        bundle.putBoolean("isRelease", isRelease);
        return self();
    }

    public T setGitBranch(String gitBranch) {
        bundle.putString("gitBranch", gitBranch);
        return self();
    }

    public T setLicensesAsset(String licensesAsset) {
        bundle.putString("licensesAsset", licensesAsset);
        return self();
    }

    public T setAttributionsAsset(String attributionsAsset) {
        bundle.putString("attributionsAsset", attributionsAsset);
        return self();
    }

    /**
     * Returns the live Bundle, not a copy, so setters called afterwards still change what was
     * handed over.
     */
    public Bundle getBundle() {
        return bundle;
    }
}
