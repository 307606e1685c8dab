package io.github.raltanix.codexbridge;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Hands its values, in the constructor's order, to the activity's switchChannel method. Nothing is
 * cached: every call runs the method again.
 */
public final class ChannelSwitch implements BooleanSupplier {
    public final MainActivity activity;

    public final String subject;

    public final JSONObject record;

    public final String previous;

    public final Runnable routed;

    public final boolean manual;

    public final String deviceId;

    public final BooleanSupplier alive;

    public final BooleanSupplier showing;

    public final BooleanSupplier latest;

    public final String target;

    public final Runnable unreachable;

    public final DeviceBinding.Credential root;

    public final String anchor;

    public final String path;

    public ChannelSwitch(MainActivity activity, String subject, BooleanSupplier alive, BooleanSupplier showing, BooleanSupplier latest, String target, Runnable unreachable, DeviceBinding.Credential root, String anchor, String path, JSONObject record, String previous, Runnable routed, boolean manual, String deviceId) {
        this.activity = activity;
        this.subject = subject;
        this.alive = alive;
        this.showing = showing;
        this.latest = latest;
        this.target = target;
        this.unreachable = unreachable;
        this.root = root;
        this.anchor = anchor;
        this.path = path;
        this.record = record;
        this.previous = previous;
        this.routed = routed;
        this.manual = manual;
        this.deviceId = deviceId;
    }

    @Override
    public final boolean getAsBoolean() {
        return this.activity.switchChannel(this.subject, this.alive, this.showing, this.latest, this.target, this.unreachable, this.root, this.anchor, this.path, this.record, this.previous, this.routed, this.manual, this.deviceId);
    }
}
