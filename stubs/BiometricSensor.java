/*
 * Stand-in for the device's fingerprint sensor (not rebuilt): a Robolectric shadow of
 * BiometricPrompt, given in @Config(shadows = BiometricSensor.class) in place of Robolectric's own.
 * authenticate keeps the CryptoObject, executor and callback it gets and waits; the host's part
 * then touches the sensor (success, with that CryptoObject) or cancels the prompt.
 */
package com.gardevex;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(BiometricPrompt.class)
public class BiometricSensor {
    /** The latest prompt shown, waiting for a finger. */
    public static BiometricSensor waiting;
    private BiometricPrompt.CryptoObject crypto;
    private Executor executor;
    private BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
            BiometricPrompt.AuthenticationCallback callback) {
        this.crypto = crypto;
        this.executor = executor;
        this.callback = callback;
        waiting = this;
    }

    /** A recognised finger: the prompt succeeds with the CryptoObject it was given. */
    public void touch() {
        BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(
            BiometricPrompt.AuthenticationResult.class, ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
            ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        executor.execute(() -> callback.onAuthenticationSucceeded(result));
    }

    /** The user dismisses the prompt. */
    public void cancel() {
        executor.execute(() -> callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled"));
    }
}
