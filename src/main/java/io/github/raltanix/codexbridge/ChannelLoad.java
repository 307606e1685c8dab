package io.github.raltanix.codexbridge;

import android.webkit.ValueCallback;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Hands its values, in the constructor's order, and then the received value to the activity's
 * loadChannel method.
 */
public final class ChannelLoad implements ValueCallback<Boolean> {
    public final MainActivity activity;

    public final BooleanSupplier alive;

    public final JSONObject record;

    public final String previous;

    public final Runnable routed;

    public final boolean manual;

    public final String deviceId;

    public final String value;

    public final BooleanSupplier showing;

    public final BooleanSupplier latest;

    public final Runnable unreachable;

    public final String subject;

    public final String target;

    public final DeviceBinding.Credential root;

    public final String anchor;

    public final String path;

    public ChannelLoad(MainActivity activity, BooleanSupplier alive, BooleanSupplier showing, BooleanSupplier latest, Runnable unreachable, String subject, String target, DeviceBinding.Credential root, String anchor, String path, JSONObject record, String previous, Runnable routed, boolean manual, String deviceId, String value) {
        this.activity = activity;
        this.alive = alive;
        this.showing = showing;
        this.latest = latest;
        this.unreachable = unreachable;
        this.subject = subject;
        this.target = target;
        this.root = root;
        this.anchor = anchor;
        this.path = path;
        this.record = record;
        this.previous = previous;
        this.routed = routed;
        this.manual = manual;
        this.deviceId = deviceId;
        this.value = value;
    }

    @Override
    public final void onReceiveValue(Boolean set) {
        // A null value is passed on as null.
        this.activity.loadChannel(this.alive, this.showing, this.latest, this.unreachable, this.subject, this.target, this.root, this.anchor, this.path, this.record, this.previous, this.routed, this.manual, this.deviceId, this.value, set);
    }
}
