/*
 * Start of the program: plays the game engine activity's part. It creates each component on this
 * activity and forwards the callbacks they document; the engine's calls go to the public fields.
 */
package com.gardevex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class GardevexActivity extends Activity {
    public GameInputDialog input;
    public AvatarPicker avatar;
    public BiometricAccess biometric;
    public ClientUpdate update;
    public DeviceTransferDialog transfer;
    public EmergencyRecoveryDialog recovery;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        input = new GameInputDialog(this);
        avatar = new AvatarPicker(this);
        biometric = new BiometricAccess(this);
        update = new ClientUpdate(this);
        transfer = new DeviceTransferDialog(this);
        recovery = new EmergencyRecoveryDialog(this);
    }

    /** Starts presence reports for session to the server named by meta-data com.gardevex.presence.url. */
    public boolean presence(String session) throws PackageManager.NameNotFoundException {
        String url = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
            .metaData.getString("com.gardevex.presence.url");
        return PresenceService.start(this, url, session);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        avatar.accept(request, result, data);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        transfer.permissionResult();
    }

    @Override
    protected void onPause() {
        super.onPause();
        transfer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        transfer.resume();
        update.resume();
    }
}
