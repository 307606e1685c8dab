package io.github.raltanix.codexbridge;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Constructor parameters fill f$1 through f$14 in order, and getAsBoolean passes them in that
 * order. Nothing is cached: every call runs the method again.
 */
public final class MainActivity$$ExternalSyntheticLambda86 implements BooleanSupplier {
    public final MainActivity f$0;

    public final String f$1;

    public final JSONObject f$10;

    public final String f$11;

    public final Runnable f$12;

    public final boolean f$13;

    public final String f$14;

    public final BooleanSupplier f$2;

    public final BooleanSupplier f$3;

    public final BooleanSupplier f$4;

    public final String f$5;

    public final Runnable f$6;

    public final DeviceBinding.Credential f$7;

    public final String f$8;

    public final String f$9;

    public MainActivity$$ExternalSyntheticLambda86(MainActivity activity, String firstText, BooleanSupplier firstCheck, BooleanSupplier secondCheck, BooleanSupplier thirdCheck, String secondText, Runnable firstAction, DeviceBinding.Credential credential, String thirdText, String fourthText, JSONObject payload, String fifthText, Runnable secondAction, boolean flag, String sixthText) {
        this.f$0 = activity;
        this.f$1 = firstText;
        this.f$2 = firstCheck;
        this.f$3 = secondCheck;
        this.f$4 = thirdCheck;
        this.f$5 = secondText;
        this.f$6 = firstAction;
        this.f$7 = credential;
        this.f$8 = thirdText;
        this.f$9 = fourthText;
        this.f$10 = payload;
        this.f$11 = fifthText;
        this.f$12 = secondAction;
        this.f$13 = flag;
        this.f$14 = sixthText;
    }

    @Override
    public final boolean getAsBoolean() {
        return this.f$0._lambda$moveChannel$32$io_github_raltanix_codexbridge_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14);
    }
}
