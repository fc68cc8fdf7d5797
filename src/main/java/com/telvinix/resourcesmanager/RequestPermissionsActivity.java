package com.telvinix.resourcesmanager;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

public class RequestPermissionsActivity extends Activity {

    private static final int REQUEST_EXTERNAL_STORAGE_PERMISSION = 7377;
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String REQUEST_SETTINGS = "request_settings";
    private static final String REQUEST_DENIED = "request_denied";
    private static final int REQUEST_PERMISSION_SETTING = 1;

    /**
     * Set by Utils.requestPermissions before launch, since an Intent cannot carry it. It is never
     * cleared here.
     */
    static RequestPermissionsCallback callback;

    /**
     * Set once the activity leaves the foreground. The next onResume then reports the current
     * grant state and finishes, unless the permission result has already reported and finished.
     */
    private boolean isPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions();
    }

    /**
     * shouldShowRequestPermissionRationale on Activity exists only from API 23.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean success = true;

        if (requestCode == REQUEST_EXTERNAL_STORAGE_PERMISSION) {
            // Any denied permission makes the result false. A false rationale after a denial means
            // "don't ask again" was chosen, and later requests go straight to app settings.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    success = false;
                    //проверяю отмечен ли пунк "Больше не спрашивать"
                    setRequestDenied(!shouldShowRequestPermissionRationale(permission));
                }
            }
        }
        if (callback != null)
            callback.onRequestPermissionsResult(success);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isPaused && !isFinishing()) {
            if (callback != null)
                callback.onRequestPermissionsResult(Utils.writeExternalStorageGranted(this));
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    /**
     * Запрашиваем системное разрешение
     */
    private void requestPermissions() {
        // After "don't ask again", the system dialog would deny without showing. So the app
        // settings page is opened instead.
        if (isRequestDenied()) {
            openSettings();
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE_PERMISSION);
        }
    }

    /**
     * открываю системное окно настроек для данного диложения
     */
    private void openSettings() {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        i.setData(uri);
        // The result code is not read. The outcome is taken from the grant state in onResume after
        // returning.
        startActivityForResult(i, REQUEST_PERMISSION_SETTING);
    }

    /**
     * метод возвращает, отмечен ли пунк "Больше не спрашивать", при запросе системы,
     * для того чтобы в дальнейшем открывать настройки приложения, не спрашивая у пользователя
     *
     * @return отмечен ли пунк "Больше не спрашивать"
     */
    private boolean isRequestDenied() {
        SharedPreferences pref = getSharedPreferences(REQUEST_SETTINGS, MODE_PRIVATE);
        return pref.getBoolean(REQUEST_DENIED, false);
    }

    /**
     * Метод запоминает, отмечен ли мунк "Больше не спрашивать" при запросе системы,
     * для того чтобы в дальнейшем открывать настройки приложения, не спрашивая у пользователя
     *
     * @param isRequestDenied - отмечен ли пунк "Больше не спрашивать"
     */
    private void setRequestDenied(boolean isRequestDenied) {
        SharedPreferences settings = getSharedPreferences(REQUEST_SETTINGS, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(REQUEST_DENIED, isRequestDenied);
        editor.apply();
    }
}
