/*
 * Tests the attachment bottom sheet that ChatApp.showAttachmentSheet shows, which stores the
 * result code it receives in the given reference. A button click delivers its own code and
 * dismisses the sheet, and a cancel delivers RESULT_CANCEL.
 */
package im.crisp.client.internal.attachment;

import android.os.Looper;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import im.crisp.client.ChatApp;
import im.crisp.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AttachmentDialogFragmentTest {

    @Test
    public void clickSendsTheChoiceAndDismisses() {
        AtomicReference<Integer> choice = new AtomicReference<>();
        BottomSheetDialog dialog = ChatApp.showAttachmentSheet(choice);
        assertTrue(dialog.isShowing());
        // The sheet opens fully expanded, not peeking.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED,
                BottomSheetBehavior.from(dialog.findViewById(R.id.design_bottom_sheet)).getState());
        dialog.findViewById(R.id.crisp_sdk_button_attachment_camera).performClick();
        // Running the main looper's queued work lets the result delivery and the dismissal finish
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(AttachmentDialogFragment.RESULT_CAMERA), choice.get());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelSendsCancel() {
        AtomicReference<Integer> choice = new AtomicReference<>();
        BottomSheetDialog dialog = ChatApp.showAttachmentSheet(choice);
        // Cancelling the dialog itself, with no button pressed, yields the cancel code.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(AttachmentDialogFragment.RESULT_CANCEL), choice.get());
    }
}
