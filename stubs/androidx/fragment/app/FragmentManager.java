package androidx.fragment.app;

/**
 * Stand-in for androidx.fragment.app.FragmentManager: starts transactions on its activity's
 * fragments.
 */
public class FragmentManager {
    final FragmentActivity mHost;

    FragmentManager(FragmentActivity host) {
        mHost = host;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(mHost);
    }
}
