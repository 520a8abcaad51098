/*
 * Shows a bottom sheet with three buttons and reports the user's pick to whoever listens on the
 * parent fragment manager under REQUEST_KEY. Each button handler posts its code through sendResult
 * and then dismisses the sheet, while a cancel (back press or tap outside) posts RESULT_CANCEL
 * from onCancel. The result bundle carries one int under RESULT_EXTRA, which a receiver matches
 * against the four RESULT_ constants. On show, the sheet is forced fully open.
 */
package im.crisp.client.internal.attachment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import im.crisp.client.R;

/**
 * A {@link BottomSheetDialogFragment} subclass that provides a bottom sheet dialog for selecting attachment
 * input choice.
 * It allows user to choose between:
 * <ul>
 *     <li>Taking a photo with the camera</li>
 *     <li>Selecting a photo from the gallery</li>
 *     <li>Selecting any other type of file</li>
 * </ul>
 */
public final class AttachmentDialogFragment extends BottomSheetDialogFragment {

  /**
   * A receiver must register setFragmentResultListener with this key on the same parent fragment
   * manager to get the choice.
   */
  public static final String REQUEST_KEY = "im.crisp.client.internal.ui.fragment.dialog.AttachmentDialogFragment.ATTACHMENT_REQUEST_CODE";

  public static final String RESULT_EXTRA = "im.crisp.client.internal.ui.fragment.dialog.AttachmentDialogFragment.RESULT_EXTRA";

  /**
   * The four result codes are distinct ints, read by a receiver with getInt(RESULT_EXTRA).
   */
  public static final int RESULT_CANCEL = 0;

  public static final int RESULT_CAMERA = -1;

  public static final int RESULT_PHOTO = -2;

  public static final int RESULT_FILE = -3;

  public static AttachmentDialogFragment newInstance() {
    return new AttachmentDialogFragment();
  }

  /**
   * Publishes the code on the parent fragment manager; a newer result under the same key replaces
   * one not yet delivered.
   */
  private void sendResult(int result) {
    Bundle resultBundle = new Bundle();
    resultBundle.putInt(RESULT_EXTRA, result);
    getParentFragmentManager().setFragmentResult(REQUEST_KEY, resultBundle);
  }

  @Override
  public void onCancel(@NonNull DialogInterface dialog) {
    super.onCancel(dialog);
    sendResult(RESULT_CANCEL);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
    dialog.setOnShowListener(AttachmentDialogFragment::expandSheet);
    return dialog;
  }

  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.crisp_sdk_fragment_dialog_attachment, container, false);
    view.findViewById(R.id.crisp_sdk_button_attachment_camera)
        .setOnClickListener(this::onCameraClicked);
    view.findViewById(R.id.crisp_sdk_button_attachment_photo)
        .setOnClickListener(this::onPhotoClicked);
    view.findViewById(R.id.crisp_sdk_button_attachment_file)
        .setOnClickListener(this::onFileClicked);
    return view;
  }

  private void onCameraClicked(View view) {
    sendResult(RESULT_CAMERA);
    // Dismissing does not call onCancel, so a button press delivers only its own code and not
    // RESULT_CANCEL as well.
    this.dismiss();
  }

  private void onPhotoClicked(View view) {
    sendResult(RESULT_PHOTO);
    this.dismiss();
  }

  private void onFileClicked(View view) {
    sendResult(RESULT_FILE);
    this.dismiss();
  }

  /**
   * Looks up the Material sheet container and expands it instead of leaving it at peek height.
   */
  private static void expandSheet(DialogInterface dialog) {
    BottomSheetBehavior<FrameLayout> bottomSheet =
        BottomSheetBehavior.from(((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet));
    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
  }
}
