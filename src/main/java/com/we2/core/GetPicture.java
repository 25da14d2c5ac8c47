/*
 * Lets the user take a photo or pick one from the gallery, places it in a new file under the
 * public DCIM directory, runs a square crop screen and shows the result in an ImageView.
 * openTakePhoto starts the flow and stores the target view. The host activity must then pass each
 * onActivityResult call to activityResult on the same instance, because currentPhotoPath and
 * imageView live in its fields. A camera or gallery result starts the crop activity, and the crop
 * result replaces currentPhotoPath with the path the crop returns. After every result, the current
 * path, if any, is loaded into the view, stored as its tag and returned.
 */
package com.we2.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.we2.ln.Ln;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GetPicture {

    private Activity activity;
    /**
     * Request codes given to startActivityForResult; activityResult switches on them to tell
     * camera, crop and gallery results apart.
     */
    private static final int PICK_FROM_CAMERA = 0;
    private static final int CROP_ACTION = 1;
    private static final int REQUEST_CODE_PICK = 2;

    private static final String IMAGE_FILE_PREFIX = "We2_";
    private static final String IMAGE_FILE_SUFFIX = ".png";

    /**
     * The file currently in play: the camera's target file, the gallery copy or the cropped image;
     * it is null after a cancel.
     */
    private String currentPhotoPath;
    private ImageView imageView;

    public GetPicture(Activity activity) {
        this.activity = activity;
    }

    public void openTakePhoto(ImageView imageView) {

        this.imageView = imageView;

        AlertDialog.Builder photoSelector = new AlertDialog.Builder(activity);
        photoSelector.setTitle(R.string.selectAction);

        String[] options = new String[]{
                activity.getString(R.string.takePicture),
                activity.getString(R.string.selectFromGallery)};

        // which is the index of the tapped entry in options: 0 is the camera, 1 the gallery.
        photoSelector.setItems(options, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    dispatchTakePictureIntent(PICK_FROM_CAMERA);
                } else if (which == 1) {
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    activity.startActivityForResult(pickPhoto, REQUEST_CODE_PICK);
                }
            }
        });

        photoSelector.create().show();
    }

    /**
     * The crop activity receives the file path, with scaling on and a 1:1 aspect ratio, and is
     * always started under CROP_ACTION.
     */
    private void dispatchCropPictureIntent(int actionCode, Uri resourceFile) {
        Intent i = new Intent(activity, CropImage.class);
        i.putExtra("image-path", resourceFile.getPath());
        i.putExtra("scale", true);
        i.putExtra("aspectX", 1);
        i.putExtra("aspectY", 1);
        activity.startActivityForResult(i, CROP_ACTION);
    }

    /**
     * createTempFile appends a unique part after the We2_ and timestamp prefix, so two calls in
     * the same second still get different files. A non-empty srcFilePath is copied in, while null
     * leaves the file empty for the camera to fill. The new path is also stored in
     * currentPhotoPath.
     */
    private File createImageFile(String srcFilePath) throws IOException {
        String timeStamp =
                new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = IMAGE_FILE_PREFIX + timeStamp + "_";
        File image = File.createTempFile(imageFileName,
                IMAGE_FILE_SUFFIX,
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM
                )
        );

        if (!TextUtils.isEmpty(srcFilePath)) {
            copy(new File(srcFilePath), image);
        }

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Copies in 1024-byte chunks until read signals end of stream, overwriting dst. Both streams
     * are closed only after the loop ends.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * If creating the target file throws an IOException, the error is logged and no camera is
     * started, so no result comes back for this attempt.
     */
    private void dispatchTakePictureIntent(int actionCode) {
        File f = null;

        try {
            f = createImageFile(null);
        } catch (IOException e) {
            Log.e(getClass().getName(), e.getMessage());
        }

        if (f != null) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the full image to this file, so the camera branch of
            // activityResult reads currentPhotoPath instead of the returned Intent.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
            activity.startActivityForResult(takePictureIntent, actionCode);
        } else {
            Ln.v("dispatchTakePictureIntent: temporary file not created");
        }
    }

    /**
     * Reads the DATA column of the first row the content resolver returns for the gallery URI and
     * takes it as a file path on disk.
     */
    public String getPathFromUriGallery(Uri resourceUri) {
        String fileSrc;
        Cursor cursor = activity.getContentResolver().query(resourceUri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        fileSrc = cursor.getString(idx);
        cursor.close();
        return fileSrc;
    }

    public String activityResult(int requestCode, int resultCode, Intent data) {

        Ln.v("activityResult: requestCode %s, resultCode %s", requestCode, resultCode);

        // Camera results may arrive without data, so resourceUri is used only by the gallery
        // branch.
        Uri resourceUri = null;

        if (data != null) {
            resourceUri = data.getData();
        } else {
            Ln.e("activityResult: No Intent data");
        }

        switch (requestCode) {
            case PICK_FROM_CAMERA: {
                Ln.v("onActivityResult -> PICK_FROM_CAMERA : image Path: %s", currentPhotoPath);
                if (resultCode == Activity.RESULT_OK) {
                    // Until the crop returns, currentPhotoPath still names the uncropped photo, so
                    // the code after the switch already shows it and returns that path.
                    Uri firstTempFile = Uri.fromFile(new File(currentPhotoPath));
                    dispatchCropPictureIntent(CROP_ACTION, firstTempFile);
                } else {
                    // No photo was taken: the empty file goes, and the path is cleared as on a
                    // cancelled crop.
                    deletePhoto();
                    currentPhotoPath = null;
                }
            }
            break;

            case CROP_ACTION: {

                // The crop activity returns the saved image's path in its image-path extra;
                // without data the path is cleared and nothing is loaded.
                if (data != null) {
                    currentPhotoPath = data.getStringExtra("image-path");
                } else {
                    currentPhotoPath = null;
                }

                Ln.v("onActivityResult -> CROP_ACTION : image Path: %s", currentPhotoPath);
            }
            break;

            case REQUEST_CODE_PICK: {

                if (resourceUri != null) {
                    Ln.v("onActivityResult -> REQUEST_CODE_PICK : image Path: %s", resourceUri.getPath());

                    try {
                        // The gallery file is copied into a new DCIM file so the crop works on a
                        // copy. createImageFile also points currentPhotoPath at that copy, so the
                        // copy is shown right away.
                        Uri secondTempFile = Uri.fromFile(createImageFile(getPathFromUriGallery(resourceUri)));
                        dispatchCropPictureIntent(CROP_ACTION, secondTempFile);
                    } catch (IOException e) {
                        Ln.e(e, "onActivityResult: REQUEST_CODE_PICK : data createImageFile");
                    }

                } else {
                    Ln.v("onActivityResult -> REQUEST_CODE_PICK : CANCEL by user");
                }

            }
            break;

        }

        // An unlisted request code leaves currentPhotoPath unchanged, so the previous image is
        // loaded again.
        if (!TextUtils.isEmpty(currentPhotoPath)) {

            Picasso
                    .with(activity)
                    .load(new File(currentPhotoPath))
                    .resize(imageView.getWidth(), imageView.getHeight())
                    .centerCrop()
                    .into(imageView);
        }

        // The tag is set even when the path is null, so it always matches the returned value.
        imageView.setTag(currentPhotoPath);
        return currentPhotoPath;
    }

    /**
     * Deletes the file at currentPhotoPath but does not clear the field. Any exception is
     * swallowed, including the NullPointerException that File throws for a null path.
     */
    public void deletePhoto() {
        try {
            File file = new File(currentPhotoPath);
            file.delete();
        } catch (Exception e) {

        }
    }
}
