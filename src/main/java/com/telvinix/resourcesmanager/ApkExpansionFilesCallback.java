package com.telvinix.resourcesmanager;

/**
 * Ответ проверки лицензии для файлов расширения; передаётся приложением
 */
public interface ApkExpansionFilesCallback {

    /** Проверка разрешила доступ */
    void onSuccess();

    /**
     * Проверка не разрешила доступ или завершилась ошибкой
     * @param errorCode код причины
     */
    void onError(int errorCode);
}
