package com.telvinix.resourcesmanager;

/**
 * Ответ на запрос разрешений на доступ к хранилищу; передаётся приложением
 */
public interface RequestPermissionsCallback {

    /**
     * @param granted выданы ли оба разрешения
     */
    void onRequestPermissionsResult(boolean granted);
}
