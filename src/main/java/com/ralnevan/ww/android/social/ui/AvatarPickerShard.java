/*
 * Runs as a listener on a host activity's life cycle: onCreate2 calls start, which fills a grid
 * adapter from the source's avatar URLs and shows it in a dialog. A tap on a badge goes straight
 * to pick. The camera and gallery entries leave through startActivityForResult and come back
 * through onActivityResult2, which turns the image into a file before calling pick. A pick and a
 * cancel both end in finish, which leaves the emitter and runs onFinished; pick needs the dialog
 * that only start makes.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.image.ImageOptions;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.picker.AvatarAdapter;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;
import com.ralnevan.ww.android.network.util.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Shows the avatars of an IUSAvatarPickerActivity as a grid in a dialog over the host activity.
 * The entries "choose_camera" and "choose_picture" take a photo or pick an image, which is scaled
 * to the profile image width and kept in the app's files. The choice is sent as the local
 * broadcast "ACTION_SHOW_AVATAR_PICKER" with "RESULT_EXTRA_URL" (a badge URL or the local file's
 * path) and, for a local image, "RESULT_EXTRA_BMP".
 */
public final class AvatarPickerShard extends ActivityLifeCycleListener {

    /** Called once the picker has closed, after a choice or a cancel. */
    public interface OnFinished {
        void onFinished();
    }

    /**
     * Only results carrying these two codes are handled by onActivityResult2; other results of the
     * host pass by.
     */
    private static final int REQUEST_CAMERA = 0x4150;
    private static final int REQUEST_PICTURE = 0x4151;

    private Activity activity;
    private USAvatarPickerActivity.IUSAvatarPickerActivity source;
    private OnFinished onFinished;
    private Dialog dialog;

    public AvatarPickerShard(Activity activity, USAvatarPickerActivity.IUSAvatarPickerActivity source, OnFinished onFinished) {
        this.activity = activity;
        this.source = source;
        this.onFinished = onFinished;
    }

    @Override
    public void onCreate2(Bundle savedInstanceState, Activity hostActivity) {
        start();
    }

    public void start() {
        final ArrayList<String> items = new ArrayList<String>();
        // Decoded once per start and shared as the placeholder of every badge load.
        final Bitmap placeholder = BitmapFactory.decodeResource(this.activity.getResources(),
                Ralnevan.__private.getDrawableResourceId("no_user_icon"));
        final AvatarAdapter adapter = new AvatarAdapter(this.activity, items, new AvatarAdapter.AvatarCallback() {
            public void bindIcon(ImageView icon, String imageUrl) {
                if (imageUrl.equals("choose_camera") || imageUrl.equals("choose_picture")) {
                    // The tag keeps a load still running for a recycled row from replacing it.
                    icon.setTag(imageUrl);
                    icon.setImageResource(imageUrl.equals("choose_camera") ? android.R.drawable.ic_menu_camera
                            : android.R.drawable.ic_menu_gallery);
                } else {
                    // Every other entry is a badge URL loaded into the icon with a new
                    // ImageLoader.
                    new ImageLoader().load(imageUrl, icon, placeholder, new ImageOptions(128, 0));
                }
            }

            public View.OnClickListener createClickListener(String imageUrl) {
                return new View.OnClickListener() {
                    public void onClick(View v) {
                        // The camera and gallery entries don't pick at once; the dialog stays open
                        // until their result arrives.
                        if (imageUrl.equals("choose_camera")) {
                            AvatarPickerShard.this.activity.startActivityForResult(
                                    new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                        } else if (imageUrl.equals("choose_picture")) {
                            AvatarPickerShard.this.activity.startActivityForResult(
                                    new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICTURE);
                        } else {
                            AvatarPickerShard.this.pick(imageUrl, null);
                        }
                    }
                };
            }
        });
        // The list comes back at once and again when the badges arrive, maybe on another thread.
        USAvatarPickerActivity.USAvatarPickerOnGetIconsComplete onIcons = new USAvatarPickerActivity.USAvatarPickerOnGetIconsComplete() {
            public void onSuccess(ArrayList<String> urls) {
                // The list is changed only on the UI thread, where the grid reads it.
                // runOnUiThread runs the task at once when already on that thread, which is how
                // items can be filled before getAvatarUrls returns.
                AvatarPickerShard.this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        items.clear();
                        items.addAll(urls);
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            public void onError(Error error) {
                // A failure is only logged; the grid keeps the entries it has.
                Logger.error("AvatarPickerShard", "Could not get the avatars", error);
            }
        };
        ArrayList<String> firstUrls = this.source.getAvatarUrls(this.activity, onIcons);
        // A list the source already sent back on this thread is newer than the one it returned.
        if (items.isEmpty()) {
            items.addAll(firstUrls);
        }

        GridView grid = new GridView(this.activity);
        // As many columns as fit the dialog, each as wide as an item (a 72dp icon, 4dp padding).
        grid.setNumColumns(GridView.AUTO_FIT);
        // For example, a density of 1.5 gives 80 × 1.5 = 120 pixels per column.
        grid.setColumnWidth((int) (80 * this.activity.getResources().getDisplayMetrics().density));
        grid.setAdapter(adapter);
        this.dialog = new Dialog(this.activity);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setContentView(grid);
        // A cancel, such as by the back key, tells the source onCancel and finishes; the dismiss
        // in pick is not a cancel, so a pick never calls onCancel.
        this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                AvatarPickerShard.this.source.getAvatarOnPick().onCancel();
                AvatarPickerShard.this.finish();
            }
        });
        this.dialog.show();
    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        // Other request codes belong to the host and are left to it.
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_PICTURE) {
            return;
        }
        Bitmap image = null;
        // A cancelled capture, a failed result or no returned Intent leaves image null.
        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                if (requestCode == REQUEST_CAMERA) {
                    // Without an output file the camera returns a small bitmap in "data".
                    image = (Bitmap) data.getExtras().get("data");
                } else {
                    // The picked image is read from its content URI, and the stream is closed even
                    // when decoding fails.
                    InputStream in = this.activity.getContentResolver().openInputStream(data.getData());
                    try {
                        image = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                }
                if (image != null) {
                    // Width becomes 128 and height keeps the ratio: 640×480 gives 128×96. Math.max
                    // keeps the height at least 1, e.g. 1000×5 gives 5×128/1000 = 0, raised to 1.
                    image = Bitmap.createScaledBitmap(image, 128, Math.max(1, image.getHeight() * 128 / image.getWidth()), true);
                    // The same file name every time, so a new choice overwrites the previous one.
                    File file = new File(this.activity.getFilesDir(), "ralnevan_avatar.png");
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        // PNG is lossless, so the quality 100 has no effect on it.
                        image.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } finally {
                        out.close();
                    }
                    // The broadcast URL is the file's absolute path, and the scaled bitmap goes
                    // along.
                    pick(file.getAbsolutePath(), image);
                    return;
                }
            } catch (Exception e) {
                // Any failure to read, scale or write is logged and the picker stays open, as with
                // no image.
                Logger.error("AvatarPickerShard", "Could not read the chosen image", e);
            }
        }
        // Back from the camera or gallery with no image: the picker stays open.
    }

    private void pick(String url, Bitmap image) {
        // A badge pick sends only the URL; a local image also sends the bitmap.
        Intent result = new Intent("ACTION_SHOW_AVATAR_PICKER").putExtra("RESULT_EXTRA_URL", url);
        if (image != null) {
            result.putExtra("RESULT_EXTRA_BMP", image);
        }
        LocalBroadcastManager.getInstance(this.activity).sendBroadcast(result);
        // The source hears of the pick after the broadcast and before the dialog closes.
        this.source.getAvatarOnPick().onSelect(url);
        this.dialog.dismiss();
        finish();
    }

    private void finish() {
        // A shard added to a host's emitter leaves it, so a recreated host does not show it again.
        ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(this.activity);
        // With no emitter for this activity the removal is skipped and onFinished still runs.
        if (emitter != null) {
            emitter.removeListener(this);
        }
        // onFinished may be null; then finishing only leaves the emitter.
        if (this.onFinished != null) {
            this.onFinished.onFinished();
        }
    }
}
