/*
 * Robolectric UI tests that drive the cloud-save page of PrivacyPolicyActivity by its visible
 * Chinese texts. They check both the page and the files in the activity's save folder. Each step
 * clicks through UiTestSupport, then waits with idleUntil on TapTapBridge's cloud-save or
 * auto-sync state before asserting, because that work ends after the click returns. The second
 * test relaunches the activity. It checks that start-up replaces the local saves with the archive
 * marked for auto-sync, and that start-up skips the download when no archive is marked.
 */
package org.seldalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.seldalix.android.UiTestSupport.click;
import static org.seldalix.android.UiTestSupport.findText;
import static org.seldalix.android.UiTestSupport.idle;
import static org.seldalix.android.UiTestSupport.idleUntil;
import static org.seldalix.android.UiTestSupport.signIn;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.seldalix.taptap.TapTapBridge;

/** The cloud-save page and the auto-sync download, through PrivacyPolicyActivity as launched. */
@RunWith(RobolectricTestRunner.class)
public class CloudSaveTest {
    /**
     * WELCOME marks the start-game screen; EMPTY is the page's text when the list has no archives.
     */
    private static final String WELCOME = "欢迎回来";
    private static final String EMPTY = "还没有云存档";

    /**
     * Replaced by each launch(), so root() and saveDir() always follow the newest activity.
     */
    private PrivacyPolicyActivity activity;

    private View root() {
        return activity.getWindow().getDecorView();
    }

    private void launch() {
        // setup() takes the activity through create, start and resume, so its first screen is up
        // when launch returns.
        activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
    }

    /** First launch: consent, sign-in through the sign-in dialog, the start-game screen, then 云存档. */
    private void openCloudSavesAfterSignIn() {
        launch();
        click(root(), "同意");
        signIn(root(), "云朵");
        // Sign-in ends asynchronously, so the test waits for the start-game screen before opening
        // the page.
        idleUntil(() -> findText(root(), WELCOME) != null, 10000);
        openCloudSaves();
    }

    private void openCloudSaves() {
        click(root(), "云存档");
        awaitList();
    }

    /** Waits until the page is rebuilt and its list query has been shown. */
    private void awaitList() {
        // Both conditions are needed. The bridge state shows that the query ended, and the hidden
        // loading text shows that the page was rebuilt with its result. The loading view must
        // exist on the page for this check to run.
        idleUntil(() -> {
            TextView loading = findText(root(), "正在加载云存档");
            return TapTapBridge.getCloudSaveState() == TapTapBridge.CLOUD_SAVE_LIST_DONE && loading.getVisibility() == View.GONE;
        }, 10000);
    }

    /** The decor of the showing dialog that shows the text. */
    private static View dialog(String text) {
        // Walks from the newest dialog back, so when several shown dialogs carry the text, the top
        // one wins. Dismissed dialogs are passed over by the isShowing check.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View decor = shown.get(i).getWindow().getDecorView();
            if (shown.get(i).isShowing() && findText(decor, text) != null) {
                return decor;
            }
        }
        // Returns null when no showing dialog has the text; the tests use this to tell whether a
        // dialog stayed open.
        return null;
    }

    /** Taps the confirm button of a page dialog (the one after 取消). */
    private static void confirm(View dialog) {
        ((ViewGroup) findText(dialog, "取消").getParent()).getChildAt(1).performClick();
        idle();
    }

    /** Fills a create/edit dialog's name and summary fields. */
    private static void fill(View dialog, String name, String summary) {
        // The card is the grandparent of the cancel button. Its first EditText child gets the
        // name, and every later EditText child gets the summary.
        ViewGroup card = (ViewGroup) findText(dialog, "取消").getParent().getParent();
        int field = 0;
        for (int i = 0; i < card.getChildCount(); i++) {
            if (card.getChildAt(i) instanceof EditText) {
                ((EditText) card.getChildAt(i)).setText(field++ == 0 ? name : summary);
            }
        }
    }

    private View card(String name) {
        // An archive's card is the grandparent of its name text, so the name must be on the page.
        return (View) findText(root(), name).getParent().getParent();
    }

    private Switch autoSyncSwitch(String name) {
        // The switch is the second child of the row that holds the 自动同步 label.
        return (Switch) ((ViewGroup) findText(card(name), "自动同步").getParent()).getChildAt(1);
    }

    private void create(String name, String summary) {
        click(root(), "创建新云存档");
        // The dialog is found by its prompt text, so the create dialog must be showing by now.
        View dialog = dialog("将当前本地存档上传到云端");
        fill(dialog, name, summary);
        confirm(dialog);
    }

    private File saveDir() {
        // The path is asked of the current activity each time, so it stays right after a relaunch.
        return new File(activity.getSaveDirPath());
    }

    private void writeSave(String name, String text) throws Exception {
        // The folder is only created here, so the first upload in the first test still finds no
        // local save folder.
        saveDir().mkdirs();
        // Written and read as UTF-8, so the read-back compares the same text.
        Files.write(new File(saveDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String readSave(String name) throws Exception {
        return new String(Files.readAllBytes(new File(saveDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void createDownloadEditAndDeleteOnTheCloudSavePage() throws Exception {
        openCloudSavesAfterSignIn();
        // A freshly signed-in account starts with no archives.
        assertNotNull(findText(root(), EMPTY));

        // Without a local save folder the upload fails and its error dialog shows.
        create("无存档", "");
        // The upload fails because writeSave has not yet created the folder, and the error text
        // names that reason.
        idleUntil(() -> dialog("操作失败: 本地存档目录不存在") != null, 10000);
        click(dialog("操作失败"), "确定");

        writeSave("slot1.save", "v1");
        create("第一章", "森林入口");
        awaitList();
        assertNotNull(findText(card("第一章"), "备注: 森林入口"));
        assertNull(findText(root(), EMPTY));

        // Download replaces every local save with the archive's files.
        writeSave("slot1.save", "local");
        writeSave("stale.save", "old");
        click(card("第一章"), "下载");
        confirm(dialog("这将覆盖您的所有本地存档"));
        awaitList();
        // stale.save must vanish and slot1.save must hold v1 again, the content that was uploaded
        // with 第一章.
        assertEquals(Arrays.asList("slot1.save"), Arrays.asList(saveDir().list()));
        assertEquals("v1", readSave("slot1.save"));

        // Edit: a blank name keeps the dialog open and sends nothing; then new name and summary.
        click(card("第一章"), "编辑");
        View edit = dialog("编辑云存档");
        // A whitespace-only name counts as blank.
        fill(edit, "  ", "x");
        confirm(edit);
        assertNotNull(dialog("编辑云存档"));
        // The state is still LIST_DONE, which shows that no request was started.
        assertEquals(TapTapBridge.CLOUD_SAVE_LIST_DONE, TapTapBridge.getCloudSaveState());
        fill(edit, "第二章", "湖边");
        confirm(edit);
        awaitList();
        // The old name must be gone from the whole page, not only from its card.
        assertNull(findText(root(), "第一章"));
        assertNotNull(findText(card("第二章"), "备注: 湖边"));

        click(card("第二章"), "删除");
        confirm(dialog("此操作不可撤销"));
        awaitList();
        assertNull(findText(root(), "第二章"));
        // Deleting the only archive brings back the empty text.
        assertNotNull(findText(root(), EMPTY));
    }

    @Test
    public void autoSyncArchiveIsDownloadedOnTheNextLaunchAndNoneMarkedIsSkipped() throws Exception {
        openCloudSavesAfterSignIn();
        writeSave("slot1.save", "a");
        create("A档", "");
        awaitList();
        writeSave("slot1.save", "b");
        create("B档", "");
        awaitList();

        // Switching one archive on switches the other one off.
        autoSyncSwitch("A档").performClick();
        awaitList();
        // The page is rebuilt after each toggle, so the switches are looked up again each time
        // rather than kept.
        assertTrue(autoSyncSwitch("A档").isChecked());
        autoSyncSwitch("B档").performClick();
        awaitList();
        assertTrue(autoSyncSwitch("B档").isChecked());
        assertFalse(autoSyncSwitch("A档").isChecked());

        // Uploading over the marked archive replaces its data and keeps its mark.
        writeSave("slot1.save", "b2");
        click(card("B档"), "上传");
        confirm(dialog("这将覆盖云端已有的存档数据"));
        awaitList();
        // An overwriting upload must not clear the auto-sync mark.
        assertTrue(autoSyncSwitch("B档").isChecked());

        writeSave("slot1.save", "local");
        // The relaunch has no consent or sign-in clicks. The test expects the start-game screen
        // directly, then checks what start-up did to the local save.
        launch();
        idleUntil(() -> findText(root(), WELCOME) != null, 10000);
        assertEquals(TapTapBridge.AUTO_SYNC_DONE, TapTapBridge.getAutoSyncState());
        // b2, the last upload to the marked archive, replaces the local text.
        assertEquals("b2", readSave("slot1.save"));

        // Switched off: the next launch skips the download and keeps the local saves.
        openCloudSaves();
        // Switching off the only marked archive leaves no archive marked.
        autoSyncSwitch("B档").performClick();
        awaitList();
        assertFalse(autoSyncSwitch("B档").isChecked());
        writeSave("slot1.save", "local");
        launch();
        idleUntil(() -> findText(root(), WELCOME) != null, 10000);
        // With none marked, start-up reports SKIPPED and leaves the local save as it was.
        assertEquals(TapTapBridge.AUTO_SYNC_SKIPPED, TapTapBridge.getAutoSyncState());
        assertEquals("local", readSave("slot1.save"));
    }
}
