package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for androidx.fragment.app.Fragment: a piece of screen with its arguments bundle, whose
 * view is made by onCreateView when a FragmentActivity's transaction puts it in a container.
 */
public class Fragment {
    private Bundle mArguments;
    FragmentActivity mHost;
    View mView;

    public void setArguments(Bundle args) {
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public final View requireView() {
        if (mView == null) {
            throw new IllegalStateException("Fragment " + this + " did not return a View from onCreateView() or this was called before onCreateView().");
        }
        return mView;
    }

    public final Context requireContext() {
        if (mHost == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return mHost;
    }

    public final Resources getResources() {
        return requireContext().getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public void startActivity(Intent intent) {
        requireContext().startActivity(intent);
    }

    void attachTo(FragmentActivity host, ViewGroup container) {
        mHost = host;
        // Only onCreateView runs here, always with a null saved state, while androidx also calls
        // onAttach and onCreate before it and onViewCreated after it, and passes the saved state
        // on re-creation.
        mView = onCreateView(host.getLayoutInflater(), container, null);
        if (mView != null) {
            container.addView(mView);
        }
    }
}
