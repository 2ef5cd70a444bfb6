package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

/**
 * Stand-in for androidx.fragment.app.FragmentTransaction: replace() puts a fragment's view in a
 * container of the activity; commit() runs it on the main thread's next turn.
 */
public class FragmentTransaction {
    private final FragmentActivity mHost;
    private int mContainerViewId;
    private Fragment mFragment;

    FragmentTransaction(FragmentActivity host) {
        mHost = host;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        mContainerViewId = containerViewId;
        mFragment = fragment;
        return this;
    }

    public int commit() {
        new Handler(Looper.getMainLooper()).post(() -> {
            ViewGroup container = mHost.findViewById(mContainerViewId);
            container.removeAllViews();
            mFragment.attachTo(mHost, container);
        });
        return 0;
    }
}
