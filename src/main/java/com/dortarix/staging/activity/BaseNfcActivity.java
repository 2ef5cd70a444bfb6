/*
 * Keeps its own Lifecycle state and turns each Activity callback into the matching event for
 * registered observers. It also switches NFC reader mode on in onResume and off in onPause.
 * Subclasses receive tags through onTagDiscovered from ReaderCallback. For the start-up callbacks
 * the event is sent after the super call; for pause, stop and destroy it is sent before the super
 * call.
 */
package com.dortarix.staging.activity;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycling;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of every screen: reads NFC tags in reader mode while resumed, where the device has NFC, and
 * is a LifecycleOwner for views that follow the screen's lifecycle.
 */
public abstract class BaseNfcActivity extends Activity implements NfcAdapter.ReaderCallback, LifecycleOwner {
    /**
     * Given to enableReaderMode, so only NFC-A, NFC-B, NFC-F and NFC-V tags are polled for.
     */
    private static final int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
            | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V;

    /**
     * Links each observer to the LifecycleEventObserver adapter that Lifecycling makes for it. The
     * linked map delivers events in the order observers were added. Adding the same observer again
     * replaces its adapter but keeps its place.
     */
    private final Map<LifecycleObserver, LifecycleEventObserver> observers = new LinkedHashMap<>();
    /**
     * Changed only by dispatch and reported by getCurrentState.
     */
    private Lifecycle.State state = Lifecycle.State.INITIALIZED;

    /**
     * addObserver only records the observer, which then receives events from the next dispatch on;
     * it gets no replay of events already past.
     */
    private final Lifecycle lifecycle = new Lifecycle() {
        @Override
        public void addObserver(@NonNull LifecycleObserver observer) {
            observers.put(observer, Lifecycling.lifecycleEventObserver(observer));
        }

        @Override
        public void removeObserver(@NonNull LifecycleObserver observer) {
            observers.remove(observer);
        }

        @NonNull
        @Override
        public State getCurrentState() {
            return state;
        }
    };

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /**
     * The state is set before observers are told, so one that reads getCurrentState sees the
     * event's target state; for example, ON_PAUSE gives STARTED. Looping over an array copy lets
     * an observer add or remove observers during dispatch without a
     * ConcurrentModificationException.
     */
    private void dispatch(Lifecycle.Event event) {
        state = event.getTargetState();
        for (LifecycleEventObserver observer : observers.values().toArray(new LifecycleEventObserver[0])) {
            observer.onStateChanged(this, event);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dispatch(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        dispatch(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getDefaultAdapter returns null on a device without NFC, so reader mode is skipped there.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            nfcAdapter.enableReaderMode(this, this, READER_FLAGS, null);
        }
        dispatch(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        // Observers get ON_PAUSE while reader mode is still on and before super.onPause runs.
        dispatch(Lifecycle.Event.ON_PAUSE);
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            nfcAdapter.disableReaderMode(this);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        dispatch(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        dispatch(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }
}
