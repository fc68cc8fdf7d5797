/*
 * Covers three Utils helpers under Robolectric: recursive deletion of files and folders,
 * free-space arithmetic from StatFs figures, and the check that both storage permissions are held.
 */
package com.telvinix.resourcesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void deleteRemovesAFileAndANestedFolder() throws Exception {
        // Builds root/sub/empty, root/sub/data.bin and root/top.txt, so deleting root must get
        // through a non-empty folder, an empty one and plain files.
        File root = new File(application.getFilesDir(), "root");
        File empty = new File(root, "sub/empty");
        assertTrue(empty.mkdirs());
        File file = new File(root, "sub/data.bin");
        assertTrue(file.createNewFile());
        assertTrue(new File(root, "top.txt").createNewFile());

        // A single file is deleted first to show the helper works on plain files as well as trees.
        Utils.delete(file);
        assertFalse(file.exists());
        Utils.delete(root);
        assertFalse(root.exists());
    }

    @Test
    public void availableMemoryIsAvailableBlocksTimesBlockSize() {
        String path = application.getFilesDir().getAbsolutePath();
        // Registers 3,000,000 total, 2,000,000 free and 1,000,000 available blocks. The expected
        // value uses available blocks times the shadow's 4096-byte block: 1,000,000 × 4096 =
        // 4,096,000,000 bytes.
        ShadowStatFs.registerStats(path, 3_000_000, 2_000_000, 1_000_000);
        assertEquals(1_000_000d * 4096, Utils.getAvailableMemory(path), 0);
    }

    @Test
    public void storageIsGrantedOnlyWithReadAndWrite() {
        // Read alone and write alone each give false. Only both together give true.
        assertFalse(Utils.writeExternalStorageGranted(application));
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertFalse(Utils.writeExternalStorageGranted(application));
        shadowOf(application).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertFalse(Utils.writeExternalStorageGranted(application));
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(Utils.writeExternalStorageGranted(application));
    }
}
