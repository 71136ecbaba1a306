/*
 * Tests the input dialog, the input form rules, the location preference, the recovery dialog and
 * the update patcher. Before each test a fresh GardevexActivity is built through its full
 * lifecycle. The dialog tests use real widgets: they idle the main looper so queued UI work runs,
 * take the latest dialog, and find its EditText fields and buttons by walking the view tree. They
 * then read results back through the component's poll method, which returns "" when nothing is
 * pending. The patch test builds a patch with UpdateServer.patch and also checks that damaged
 * patches are refused.
 */
package com.gardevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    private GardevexActivity activity;

    @Before
    public void start() {
        // setup() runs create, start and resume, so onCreate has filled every component field
        // before a test uses it.
        activity = Robolectric.buildActivity(GardevexActivity.class).setup().get();
    }

    /**
     * Runs every task queued on the main looper, so work the components posted there has finished
     * before a test looks for a dialog or reads a result.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Depth-first walk in pre-order: it adds root if root matches, then recurses into each child
     * in index order, so found lists matches in layout order. The input test relies on that order
     * to tell the first field from the second, and JobsTest reuses this helper.
     */
    static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    /**
     * Returns the first button whose text equals label exactly; if none matches, the test fails
     * with an AssertionError naming the label.
     */
    private static Button button(Dialog dialog, String label) {
        for (Button button : views(dialog.getWindow().getDecorView(), Button.class, new ArrayList<>())) {
            if (button.getText().toString().equals(label)) return button;
        }
        throw new AssertionError(label);
    }

    @Test
    public void inputDialogPollsSubmittedPassword() throws Exception {
        // Id 4 is the id that comes back in the polled result; the last argument is the label of
        // the submit button clicked below.
        activity.input.show(4, "Новый пароль", "password-new", "Сохранить");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        fields.get(0).setText("secret-pass");
        fields.get(1).setText("other-pass");
        // The two fields differ, so this click must not queue a result and poll still returns "".
        button(dialog, "Сохранить").performClick();
        assertEquals("", activity.input.poll());
        // Once both fields match, the same click queues one result carrying id, value, repeat and
        // cancelled set to false. The next poll returns "" again, so each result is handed out
        // only once.
        fields.get(1).setText("secret-pass");
        button(dialog, "Сохранить").performClick();
        JSONObject result = new JSONObject(activity.input.poll());
        assertEquals(4, result.getLong("id"));
        assertEquals("secret-pass", result.getString("value"));
        assertEquals("secret-pass", result.getString("repeat"));
        assertFalse(result.getBoolean("cancelled"));
        assertEquals("", activity.input.poll());
    }

    @Test
    public void inputFormStateRules() {
        InputFormState state = new InputFormState();
        state.open(1);
        // The first submit for open id 1 is accepted; a second submit before poll is refused, and
        // ready stays false until the pending value has been taken.
        assertTrue(state.submit(1, "a"));
        assertFalse(state.submit(1, "b"));
        assertFalse(state.ready(1));
        assertEquals("a", state.poll().value);
        // After poll, id 1 is ready again, while id 2, which was never opened, cannot submit.
        assertTrue(state.ready(1));
        assertFalse(state.submit(2, "c"));
        state.forgotPassword(1);
        assertTrue(state.poll().forgotPassword);
        // Form 3 is opened with an extra true flag; after cancel, both cancel and forgotPassword
        // leave nothing to poll. Plain form 5's cancel does queue a result flagged cancelled.
        state.open(3, true);
        state.cancel(3);
        state.forgotPassword(3);
        assertEquals(null, state.poll());
        state.open(5);
        state.cancel(5);
        assertTrue(state.poll().cancelled);
        assertTrue(InputFormState.isLockedField("access:password"));
        assertEquals("pin", InputFormState.fieldType("dialogue:pin"));
        // A 5-character password gets the first message, two different 11-character ones get the
        // second, and a true third flag gives "" even with an empty repeat.
        assertEquals("Пароль должен содержать от 8 до 128 символов.", InputFormState.passwordError("short", "short", false));
        assertEquals("Пароли должны совпадать.", InputFormState.passwordError("long-enough", "other-one", false));
        assertEquals("", InputFormState.passwordError("long-enough", "", true));
    }

    @Test
    public void locationPreference() {
        // A fixed now makes every offset exact: now + 1 lies in the future, and now -
        // 31_000_000_000 is far older than the other times, which sit 1 to 3 below now.
        long now = 100_000_000_000L;
        assertFalse(LocationPreference.shouldUse(false, 0, false, 0, now));
        assertFalse(LocationPreference.shouldUse(false, 0, true, now + 1, now));
        assertFalse(LocationPreference.shouldUse(false, 0, true, now - 31_000_000_000L, now));
        assertTrue(LocationPreference.shouldUse(true, now - 31_000_000_000L, false, now - 1, now));
        assertFalse(LocationPreference.shouldUse(true, now - 2, false, now - 1, now));
        assertTrue(LocationPreference.shouldUse(false, now - 2, true, now - 3, now));
        assertTrue(LocationPreference.shouldUse(false, now - 2, false, now - 1, now));
    }

    @Test
    public void recoveryEvents() throws Exception {
        // The dialog is opened with an empty JSON state and generation 9; the request event below
        // carries that generation back.
        activity.recovery.show("{}", 9);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        fields.get(0).setText("password1");
        fields.get(1).setText("a@b.c");
        // The event's value is itself a JSON string, so it is parsed a second time to reach the
        // email taken from the second field.
        button(dialog, "Запросить код").performClick();
        JSONObject event = new JSONObject(activity.recovery.poll());
        assertEquals("recovery", event.getString("kind"));
        assertEquals(9, event.getLong("generation"));
        assertEquals("a@b.c", new JSONObject(event.getString("value")).getString("email"));
        // With the same generation, update moves the dialog to the code step; the start event then
        // carries back the challengeId it was given.
        activity.recovery.update("{\"step\":\"code\",\"challengeId\":\"c1\"}", 9);
        idle();
        fields.get(2).setText("123456");
        button(dialog, "Запустить перенос").performClick();
        JSONObject start = new JSONObject(new JSONObject(activity.recovery.poll()).getString("value"));
        assertEquals("c1", start.getString("challengeId"));
        // After an error is shown, the close button still works and queues a recovery-close event.
        activity.recovery.error("Ошибка");
        idle();
        button(dialog, "×").performClick();
        assertEquals("recovery-close", new JSONObject(activity.recovery.poll()).getString("kind"));
    }

    @Test
    public void applyPatchRebuildsAndRejects() throws Exception {
        // target is source bytes 1000 to 4999 followed by 2000 bytes of i cast to byte. It
        // therefore shares a 4000-byte run with source and ends with data that source lacks.
        byte[] source = new byte[5000];
        for (int i = 0; i < source.length; i++) source[i] = (byte) (i * 31 / 7);
        byte[] target = new byte[6000];
        System.arraycopy(source, 1000, target, 0, 4000);
        for (int i = 4000; i < target.length; i++) target[i] = (byte) i;
        File dir = Files.createTempDirectory("patch").toFile();
        File old = new File(dir, "old"), patch = new File(dir, "patch"), out = new File(dir, "out");
        Files.write(old.toPath(), source);
        Files.write(patch.toPath(), UpdateServer.patch(source, target));
        // The expected output length is passed in; a correct patch must rebuild target byte for
        // byte.
        ClientUpdate.applyPatch(old, patch, out, target.length);
        assertTrue(java.util.Arrays.equals(target, Files.readAllBytes(out.toPath())));
        // The same valid patch, but with a length one byte too large, must be refused.
        assertRejected(old, patch, out, target.length + 1);                      // output length
        // Each remaining case overwrites the patch file with hand-made bytes, deflated by write,
        // and the trailing note says what is wrong; applyPatch must throw IOException for every
        // one.
        assertRejected(old, write(patch, new byte[] {(byte) 0x88, 0x27, 1, 0}), out, 1);  // opcode 0
        assertRejected(old, write(patch, new byte[] {(byte) 0x88, 0x27, 16, (byte) 0x93, (byte) 0x80, 0x13, 0x10}), out, 16);  // copy past source
        assertRejected(old, write(patch, new byte[] {(byte) 0x88, 0x27, 1, 1, 7, 9}), out, 1);  // trailing
        assertRejected(old, write(patch, new byte[] {5, 1, 1, 7}), out, 1);       // source length
    }

    /**
     * Closing the stream through try-with-resources finishes the deflate data before applyPatch
     * reads the file; the file's old contents are replaced.
     */
    private static File write(File file, byte[] plain) throws Exception {
        try (java.util.zip.DeflaterOutputStream out = new java.util.zip.DeflaterOutputStream(new java.io.FileOutputStream(file))) {
            out.write(plain);
        }
        return file;
    }

    /**
     * Passes only when applyPatch throws IOException. Any other exception propagates and fails the
     * test, and a normal return fails with "patch accepted".
     */
    private static void assertRejected(File old, File patch, File out, long size) {
        try {
            ClientUpdate.applyPatch(old, patch, out, size);
        } catch (java.io.IOException expected) {
            return;
        }
        throw new AssertionError("patch accepted");
    }
}
