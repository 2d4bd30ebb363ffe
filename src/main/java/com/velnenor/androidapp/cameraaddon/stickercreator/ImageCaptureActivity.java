/*
 * Lets the user take a photo or pick an image, hands that image to StickerCreatorActivity, and
 * returns that activity's result to its own caller. onCreate shows a chooser dialog whose click
 * listener starts the camera or the gallery for a result. onActivityResult forwards the returned
 * image URI, then relays the sticker creator's result and finishes. Cancelling the chooser, a
 * failed pick or a pick with no data ends the activity without setting a result.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;

import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.AbsDialogFragment;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.CustomDialog;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.DialogController;
import com.velnenor.androidapp.cameraaddon.stickercreator.dialog.ItemSelectDialog;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.StickerCreatorGaGtmUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Class ImageCaptureActivity
 */
public class ImageCaptureActivity extends FragmentActivity implements AbsDialogFragment.DialogCancelListener {

    private static final String TAG = "ImageCaptureActivity";

    /**
     * Shared with the chooser dialog so the dialog can report through it; created once per
     * onCreate.
     */
    private DialogController mDialogController;

    /**
     * Order matters: the item at index 0 is the camera and the item at index 1 is the picture,
     * matching ITEM_CAMERA and ITEM_PICTURE in the click listener.
     */
    private List<Pair<String, Integer>> mCreatStickerActionList;

    /**
     * Distinct request codes tell onActivityResult which started activity is answering.
     */
    private static final int REQUEST_CODE_GALLERY = 100;
    private static final int REQUEST_CODE_ACTION_IMAGE_CAPUTURE = 101;
    private static final int REQUEST_CODE_ACTION_CREATE_STICKER = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDialogController = new DialogController(this);

        // Set option item for create sticker action.
        mCreatStickerActionList = Arrays.asList(new Pair<String, Integer>(
                getString(R.string.action_list_item_camera), R.drawable.ic_camera),
                new Pair<String, Integer>(getString(R.string.action_list_item_picture),
                        R.drawable.ic_picture));

        // Show alert dialog having two choices, camera and picture
        FragmentManager fm = getFragmentManager();
        // After a recreation, such as a rotation, the fragment manager restores the dialog under
        // this tag, so this check keeps a second chooser from being stacked on it.
        if (fm.findFragmentByTag("SelectedStickerActionChooser") == null) {
            ItemSelectDialog itemSelectDialog = ItemSelectDialog.getInstance(fm,
                    "SelectedStickerActionChooser",
                    getString(R.string.dialog_title_create_sticker_by), null,
                    new PairListAdapter(this, android.R.layout.simple_list_item_1,
                            mCreatStickerActionList), new DialogInterface.OnClickListener() {
                        private static final int ITEM_CAMERA = 0;
                        private static final int ITEM_PICTURE = 1;

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the clicked position in mCreatStickerActionList.
                            if (which == ITEM_CAMERA) {
                                // Start camera application.
                                Intent intent = new Intent();
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The explicit class name targets this one camera activity rather
                                // than letting the system choose a capture app.
                                intent.setClassName("com.sonyericsson.android.camera",
                                        "com.sonyericsson.android.camera.CameraActivityForCaptureOnlyPhoto");
                                // Sony camera
                                startActivityForResult(intent, REQUEST_CODE_ACTION_IMAGE_CAPUTURE);
                            } else if (which == ITEM_PICTURE) {
                                // Start gallery application.
                                Intent intent = new Intent();
                                // The wildcard type lets any image provider answer the
                                // ACTION_GET_CONTENT request.
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                startActivityForResult(intent, REQUEST_CODE_GALLERY);
                            }
                        }
                    });

            // The builder, controller and cancel listener are set before show so the dialog has
            // them when it is built.
            CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(this);
            itemSelectDialog.setBuilder(dialogBuilder);
            itemSelectDialog.setDialogController(mDialogController);
            itemSelectDialog.setDialogCancelListener(this);
            itemSelectDialog.show(fm, "SelectedStickerActionChooser");
        }

        // Analytics setup runs only after the user has agreed to the terms.
        if (StickerCreatorGaGtmUtils.isAgreeTermsAndConditions(getApplicationContext())) {
            // Init GA/GTM setting.
            initGaGtmSetting();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent aIntent) {
        Debug.v(TAG, "onActivityResult requestCode:" + requestCode +
                " resultCode:" + resultCode +
                " data:" + aIntent);

        // Camera and gallery results take the same path, since both return the image as the result
        // intent's data URI.
        if (REQUEST_CODE_ACTION_IMAGE_CAPUTURE == requestCode
                || REQUEST_CODE_GALLERY == requestCode) {
            if (resultCode == RESULT_OK) {
                // Without a result intent there is no URI to forward, so the activity ends and the
                // caller gets the default canceled result.
                if (aIntent == null) {
                    finish();
                    return;
                }
                Uri uri = aIntent.getData();
                Intent intent = new Intent(this, StickerCreatorActivity.class);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The type is always image/jpg, whatever the source of the picked image.
                intent.setType("image/jpg");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // The sticker creator's answer comes back under REQUEST_CODE_ACTION_CREATE_STICKER
                // and is relayed in the branch below.
                startActivityForResult(intent, REQUEST_CODE_ACTION_CREATE_STICKER);
            } else {
                finish();
            }
        } else if (REQUEST_CODE_ACTION_CREATE_STICKER == requestCode) {
            // The caller gets the sticker creator's own result code and data, which may be null.
            setResult(resultCode, aIntent);
            // Finishing right after setResult delivers that result to this activity's caller.
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onDialogCancel() {
        // Backing out of the chooser leaves nothing to do, so the activity closes.
        finish();
    }

    /**
     * Init GA/GTM setting.
     */
    private void initGaGtmSetting() {
        // Remove if need to init GA/GTM setting per one Application live cycle.
        getApp().setInitedGaGtmSetting(false);

        // Init GA/GTM setting.
        if (!getApp().isInitedGaGtmSetting()) {
            // Because the flag is reset just above, this call runs every time the method is
            // reached.
            StickerCreatorGaGtmUtils.initGaGtm(this, getCallingPackage());
        }
    }

    /**
     * Get Application instance.
     *
     * @return Application instance
     */
    private StickerCreatorApplication getApp() {
        // The cast holds only if the manifest declares StickerCreatorApplication as the
        // application class; otherwise it throws ClassCastException.
        return((StickerCreatorApplication) getApplication());
    }

}
