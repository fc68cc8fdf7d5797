/*
 * Checks ApkExpansionFiles against a licence checker that answers later on the main looper and
 * always calls dontAllow, so every licence test here follows the refusal path. Answers records
 * each callback, and answerArrives runs queued main-looper work to deliver the answer at a moment
 * the test chooses. This lets each test compare what a callback holds before and after the answer.
 * Other tests cover the directory under Android/obb, the version-aware deletion of older expansion
 * files, and the fallback from external to internal files storage.
 */
package com.telvinix.resourcesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApkExpansionFilesTest {

    /**
     * LicenseChecker's constructor ignores the encoded key, so any string works.
     */
    private static final String KEY = "public-key";

    private final Context context = RuntimeEnvironment.getApplication();

    /** Records what the library tells a host's callback. */
    private static class Answers implements ApkExpansionFilesCallback {
        final List<String> heard = new ArrayList<>();

        @Override
        public void onSuccess() {
            heard.add("success");
        }

        @Override
        public void onError(int errorCode) {
            heard.add("error " + errorCode);
        }
    }

    /**
     * Runs what is queued on the main looper, which is where checkAccess posted its dontAllow
     * call.
     */
    private static void answerArrives() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkLicenseReportsTheRefusalAndChecksAgainOnTheNextCall() {
        Answers answers = new Answers();
        ApkExpansionFiles.checkLicense(context, KEY, answers);
        // Nothing is heard before the looper runs, so the answer is asynchronous.
        assertTrue(answers.heard.isEmpty());
        answerArrives();
        assertEquals(1, answers.heard.size());
        assertTrue(answers.heard.get(0).startsWith("error "));

        // A second call starts a fresh check rather than replaying the stored result. Nothing new
        // arrives until the looper runs again, and then the second answer equals the first.
        ApkExpansionFiles.checkLicense(context, KEY, answers);
        assertEquals(1, answers.heard.size());
        answerArrives();
        assertEquals(2, answers.heard.size());
        assertEquals(answers.heard.get(0), answers.heard.get(1));
    }

    @Test
    public void startAnswersCallbacksSetWhileWaitingAndAfterTheAnswer() {
        ApkExpansionFiles.start(context, KEY);
        Answers waiting = new Answers();
        // A callback set after start but before the answer still receives it once the answer
        // arrives.
        ApkExpansionFiles.setCallback(waiting);
        assertTrue(waiting.heard.isEmpty());
        answerArrives();
        assertEquals("[error 2]", waiting.heard.toString());

        Answers late = new Answers();
        ApkExpansionFiles.setCallback(late);
        // The two codes are pinned as the library reports them. A callback that was waiting hears
        // 2 when the refusal arrives. One set after the check finished hears -1 at once, without
        // the looper running.
        assertEquals("[error -1]", late.heard.toString());
    }

    @Test
    public void expansionFilesStayHiddenUnlessTheCheckAllows() {
        // Names, URLs and the count stay empty both before and after the refusal, because
        // APKExpansionPolicy's lists are only ever cleared, never filled.
        ApkExpansionFiles.start(context, KEY);
        assertExpansionFilesHidden();
        answerArrives();
        assertExpansionFilesHidden();
    }

    private static void assertExpansionFilesHidden() {
        assertNull(ApkExpansionFiles.getExpansionFileName(ApkExpansionFiles.MAIN_FILE_URL_INDEX));
        assertNull(ApkExpansionFiles.getExpansionURL(ApkExpansionFiles.PATCH_FILE_URL_INDEX));
        assertEquals(0, ApkExpansionFiles.getExpansionFilesCount());
    }

    @Test
    public void expansionFilesDirIsMadeUnderAndroidObb() {
        // The expected string ends with a slash, so the library's path must include the trailing
        // separator.
        String expected = Environment.getExternalStorageDirectory() + "/Android/obb/"
                + context.getPackageName() + "/";
        assertEquals(expected, ApkExpansionFiles.getExpansionFilesDir(context));
        // The call creates the folder as well as naming it.
        assertTrue(new File(expected).isDirectory());

        ApkExpansionFiles.checkLicense(context, KEY, new Answers());
        // After a check, the no-argument overload returns the same path as the context form.
        assertEquals(expected, ApkExpansionFiles.getExpansionFilesDir());
    }

    @Test
    public void deleteOldVersionRemovesOnlyOlderFilesOfTheSameType() throws Exception {
        ApkExpansionFiles.start(context, KEY);
        String pkg = context.getPackageName();
        File dir = new File(ApkExpansionFiles.getExpansionFilesDir());
        // main.12 checks that versions compare as numbers. As text, "12" sorts before "5" and
        // would count as older. patch.2 checks that only files of the same type are touched.
        String[] names = {"main.3." + pkg + ".obb", "main.5." + pkg + ".obb",
                "main.12." + pkg + ".obb", "patch.2." + pkg + ".obb"};
        for (String name : names) {
            assertTrue(new File(dir, name).createNewFile());
        }

        // Keeping main.5 removes only main.3. main.12 is newer and patch.2 is of another type.
        ApkExpansionFiles.deleteOldVersion("main.5." + pkg + ".obb");
        assertFalse(new File(dir, names[0]).exists());
        for (int i = 1; i < names.length; i++) {
            assertTrue(names[i], new File(dir, names[i]).exists());
        }

        ShadowLog.clear();
        // A name without the type.version.package.obb dots deletes nothing, so three files remain,
        // and the library logs an error under its tag.
        ApkExpansionFiles.deleteOldVersion("main7obb");
        assertEquals(3, dir.list().length);
        assertEquals("deleteOldversion error",
                ShadowLog.getLogsForTag("TelvinixResourceManager").get(0).msg);
    }

    @Test
    public void externalFilesDirFallsBackToInternalStorage() {
        // With external storage present, both helpers give the app's external files folder, one as
        // an absolute path string and the other as a File.
        assertEquals(context.getExternalFilesDir(null).getAbsolutePath(),
                ApkExpansionFiles.getExternalFilesDir(context));
        assertEquals(context.getExternalFilesDir(null), Utils.getExternalFilesDir(context));

        // Returning null from getExternalFilesDir mimics unavailable external storage, and both
        // helpers then fall back to the internal files folder.
        Context noExternal = new ContextWrapper(context) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
        assertEquals(context.getFilesDir().getAbsolutePath(),
                ApkExpansionFiles.getExternalFilesDir(noExternal));
        assertEquals(context.getFilesDir(), Utils.getExternalFilesDir(noExternal));
    }
}
