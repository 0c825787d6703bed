/*
 * Shows a grid of filter previews for one image and returns the chosen filter applied at full
 * size. onCreate takes the image from the static Utils.filter, and an AsyncTask shrinks it to a
 * 120 by 120 thumbnail. A chain of worker threads then renders styles 0 to 7 one at a time, each
 * handing its preview to a main-thread Handler that appends it to the grid's list. The threads
 * share pos, changeBitmap and tempBitmap and take turns under a lock on the activity. Picking a
 * new gallery image restarts the chain. Tapping a cell renders that style on the full image,
 * stores it in Utils.filter and closes the activity.
 */
package com.zalmenix.swipeme.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.mukesh.image_processing.ImageProcessor;
import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.adapter.ImageFilterAdapter;
import com.zalmenix.swipeme.utils.ImageCompress;
import com.zalmenix.swipeme.utils.Preferences;
import com.zalmenix.swipeme.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class GridActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Scratch copy of the picked image, written in onActivityResult and deleted there after
     * compression; being static, it is shared by every instance of this activity.
     */
    public static File mFileTemp;
    GridView gridFilter;
    ImageFilterAdapter mAdapter;
    /**
     * Backing list for the grid adapter; it gains one preview per Handler message, and the chain
     * sends them in style order, so index n holds style n.
     */
    ArrayList<Bitmap> filter;
    /**
     * Number of the next style the preview chain will render; worker threads read and advance it
     * while holding the activity lock, starting from 0 and ending at 8 once style 7 is done.
     */
    int pos = 0;
    /**
     * Preferences helper used here only to load a bitmap from a path and to delete files by path.
     */
    Preferences pf;
    /**
     * Buttons on screen
     */
    private Button changeStyleButton;
    private Button restoreButton;
    /**
     * Shared by both AsyncTasks: AsyncTaskRunner shows it only when none exists, AsyncTaskOriginal
     * always shows a new one, and it is dismissed when the chain passes style 7 and when a
     * full-size result is done.
     */
    private ProgressDialog progressDialog;
    /**
     * bitmap all effects bitmap
     */
    private Bitmap[] mBitmapArray;

    /**
     * origin bitmap select from gallery
     */
    private Bitmap originBitmap = null;

    /**
     * effect changed bitmap
     */
    private Bitmap changeBitmap = null;
    /**
     * The thumbnail that every preview style is rendered from; changeBitmap holds the latest
     * render and is read by the same thread that wrote it, before the lock is released.
     */
    private Bitmap tempBitmap = null;
    /**
     * Built on the thread that constructs the activity, so the list add and adapter refresh run on
     * the UI thread rather than on the filter worker. It adds the preview that the message carries.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            filter.add((Bitmap) msg.obj);
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * image process class
     */
    private ImageProcessor mImageProcessor = new ImageProcessor();

    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {

        // Copies in 1024-byte chunks until read returns -1 at end of stream; neither stream is
        // closed here, so callers close both.
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Round-trips the bitmap through compressed bytes, decodes it back, then stretches it to
     * exactly 120 by 120 pixels without filtering, so the source aspect ratio is not kept.
     */
    private static Bitmap codec(Bitmap src, Bitmap.CompressFormat format,
                                int quality) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        src.compress(format, quality, os);

        byte[] array = os.toByteArray();
        Bitmap b = BitmapFactory.decodeByteArray(array, 0, array.length);
        return Bitmap.createScaledBitmap(b, 120, 120, false);
    }

    /**
     * pre load all effect filter bitmap
     */
    private void loadBitmaps() {
        // Eleven slots: the original at 0, then invert, greyscale, gamma, colour filter, four
        // sepia variants that differ only in their three channel weights, smooth and emboss; all
        // are appended to filter in index order.
        mBitmapArray = new Bitmap[11];
        mBitmapArray[0] = originBitmap;
        mBitmapArray[1] = mImageProcessor.doInvert(originBitmap);
        mBitmapArray[2] = mImageProcessor.doGreyScale(originBitmap);


        mBitmapArray[3] = mImageProcessor.doGamma(originBitmap, 1.8, 1.8, 1.8);

        mBitmapArray[4] = mImageProcessor.doColorFilter(originBitmap, 1.5, 1.5, 1.5);

        mBitmapArray[5] = mImageProcessor.createSepiaToningEffect(originBitmap, 150, 0.70, 0.30, 0.12);
        mBitmapArray[6] = mImageProcessor.createSepiaToningEffect(originBitmap, 150, 0.80, 0.20, 0.00);
        mBitmapArray[7] = mImageProcessor.createSepiaToningEffect(originBitmap, 150, 0.12, 0.70, 0.30);
        mBitmapArray[8] = mImageProcessor.createSepiaToningEffect(originBitmap, 150, 0.12, 0.30, 0.70);

        mBitmapArray[9] = mImageProcessor.smooth(originBitmap, 100.0);

        mBitmapArray[10] = mImageProcessor.emboss(originBitmap);

        for (int i = 0; i < mBitmapArray.length; i++)
            filter.add(mBitmapArray[i]);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid);
        pf = new Preferences(getApplicationContext());
        filter = new ArrayList<>();
        // The input image arrives through the static Utils.filter rather than the intent, so it is
        // whatever that field holds when the activity is created.
        originBitmap = Utils.filter;
        // The thumbnail is made in the background; onPostExecute is posted to the UI thread and
        // runs after onCreate returns, so mAdapter and the grid exist before the first preview
        // arrives.
        new AsyncTaskRunner().execute();

        gridFilter = (GridView) findViewById(R.id.gridFilter);
        mAdapter = new ImageFilterAdapter(this, filter);
        gridFilter.setAdapter(mAdapter);
        changeStyleButton = (Button) findViewById(R.id.button);
        restoreButton = (Button) findViewById(R.id.button_restore);
        changeStyleButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // The file gets a time-based name with a .png suffix; external storage is used only
            // when it is mounted.
            mFileTemp = new File(Environment.getExternalStorageDirectory(), String.valueOf(System.currentTimeMillis()) + ".png");
        } else {
            mFileTemp = new File(getFilesDir(), String.valueOf(System.currentTimeMillis()) + ".png");
        }
        gridFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int pos, long arg3) {
                // This pos is the tapped grid position, not the field; since grid position n holds
                // style n, it is passed directly as the style number.
                new AsyncTaskOriginal().execute(pos);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button) {
            // Opens the gallery picker with request code 1; onActivityResult acts on any RESULT_OK
            // without checking that code.
            Intent gallery = new Intent(Intent.ACTION_PICK);
            gallery.setType("image/*");
            startActivityForResult(gallery, 1);
        } else if (v.getId() == R.id.button_restore) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            Uri selectedImage = data.getData();
            InputStream imageStream = null;
            try {
                imageStream = getContentResolver().openInputStream(
                        selectedImage);
                // This decode makes an unreadable URI fail early with a toast; the bitmap itself
                // is replaced below by the compressed version.
                originBitmap = BitmapFactory.decodeStream(imageStream);
                imageStream.close();

            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Could not open the image", Toast.LENGTH_SHORT).show();
                return;
            }
            InputStream is = null;
            try {
                is = getContentResolver().openInputStream(data.getData());
                // The raw picked bytes are copied to mFileTemp so that ImageCompress can work from
                // a file path.
                FileOutputStream fos = new FileOutputStream(mFileTemp);
                copyStream(is, fos);
                fos.close();
                is.close();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Could not open the image", Toast.LENGTH_SHORT).show();
                return;
            }
            String path = mFileTemp.getPath();
            if (path != null ) {
                filter.clear();
                mAdapter.notifyDataSetChanged();
                // Restarts the preview chain from style 0, so grid positions match the style numbers.
                pos = 0;
                // compressImage returns a path that pf.getImage loads into a bitmap; that file and
                // the raw copy are then both deleted.
                String image = new ImageCompress(GridActivity.this).compressImage(mFileTemp.getPath());
                originBitmap = pf.getImage(image);
                pf.deleteImage(image);
                pf.deleteImage(mFileTemp.getPath());
                // The previews are built from the thumbnail of the new image.
                if (originBitmap != null)
                    tempBitmap = codec(originBitmap, Bitmap.CompressFormat.PNG, 1);
                // If loading failed and originBitmap is null, filterImage only shows the
                // select-an-image toast, and tempBitmap keeps the previous thumbnail.
                filterImage();

            }
        }

    }

    /**
     * Drives the preview chain. Each worker thread calls applyStyle, and applyStyle calls back
     * here, so one thread starts the next. No new thread is started once pos reaches 7. With no
     * image loaded, the chain stops after a toast. A thread holds the lock until its preview is
     * sent, so the next one waits for pos to move on and cannot overwrite changeBitmap before.
     */
    private void filterImage() {
        // Trace: the thread rendering style 6 starts the thread for style 7 while pos is still 6,
        // then sets pos to 7; that last thread renders style 7, finds pos 7 here and dismisses the
        // dialog, leaving pos at 8 and eight previews in the grid.
        if (pos < 7) {
            if (originBitmap != null)
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        synchronized (GridActivity.this) {
                            applyStyle(pos);
                            // msg.obj is captured before the lock is released, so the next
                            // thread's write to changeBitmap cannot change which preview this
                            // message carries.
                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.obj = changeBitmap;
                            handler.sendMessage(msg);
                        }
                    }
                }.start();
            else {
                Toast.makeText(getApplicationContext(), "Please select an image", Toast.LENGTH_LONG).show();
            }
        } else {

            progressDialog.dismiss();
        }
    }


    private void applyStyle(int styleNo) {
        // Styles 0 to 7 each set changeBitmap from the thumbnail, with style 0 being the thumbnail
        // unchanged; any other number leaves changeBitmap as it was.
        switch (styleNo) {

            case 0:
                changeBitmap = tempBitmap;
                break;
            case 1:
                changeBitmap = mImageProcessor.tintImage(tempBitmap, 50);
                break;
            case 2:
                changeBitmap = mImageProcessor.doGreyScale(tempBitmap);
                break;
            case 3:
                changeBitmap = mImageProcessor.doGamma(tempBitmap, 1.8, 1.8, 1.8);
                break;
            case 4:
                changeBitmap = mImageProcessor.boost(tempBitmap, 1, 1.5);
                break;
            case 5:
                changeBitmap = mImageProcessor.createSepiaToningEffect(
                        tempBitmap, 150, 0.70, 0.30, 0.12);
                break;
            case 6:
                changeBitmap = mImageProcessor.sharpen(tempBitmap, 31.0);
                break;
            case 7:
                changeBitmap = mImageProcessor.applyGaussianBlur(tempBitmap);
                break;
            default:
                break;
        }

        // The next thread is started before pos is incremented here; it waits on the lock until then.
        filterImage();
        pos++;
    }

    /**
     * Renders the same eight effects as applyStyle, but on the full-size originBitmap, so the
     * tapped preview's effect matches the result. It then calls filterImage and increments pos
     * like the chain; after a finished chain pos is 8, so filterImage only dismisses the dialog.
     */
    private void applyStyleToOriginal(int styleNo) {
        switch (styleNo) {
            case 0:
                changeBitmap = originBitmap;
                break;
            case 1:
                changeBitmap = mImageProcessor.tintImage(originBitmap, 50);
                break;
            case 2:
                changeBitmap = mImageProcessor.doGreyScale(originBitmap);
                break;
            case 3:
                changeBitmap = mImageProcessor.doGamma(originBitmap, 1.8, 1.8, 1.8);
                break;
            case 4:
                changeBitmap = mImageProcessor.boost(originBitmap, 1, 1.5);
                break;
            case 5:
                changeBitmap = mImageProcessor.createSepiaToningEffect(
                        originBitmap, 150, 0.70, 0.30, 0.12);
                break;
            case 6:
                changeBitmap = mImageProcessor.sharpen(originBitmap, 31.0);
                break;
            case 7:
                changeBitmap = mImageProcessor.applyGaussianBlur(originBitmap);
                break;
            default:
                break;
        }

        filterImage();
        pos++;
    }

    private class AsyncTaskOriginal extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {

            // Runs off the UI thread; params[0] is the grid position of the tapped cell.
            applyStyleToOriginal(params[0]);

            return 0;
        }

        @Override
        protected void onPostExecute(Integer v) {
            progressDialog.dismiss();
            // Publishes the full-size result through the same static field onCreate read its input
            // from, then closes the activity.
            Utils.filter = changeBitmap;
            finish();

        }

        @Override
        protected void onPreExecute() {
            // Replaces the shared dialog reference with a new indeterminate dialog while the
            // full-size render runs.
            progressDialog = ProgressDialog.show(GridActivity.this, "",
                    "Please wait...", true);
        }


    }

    private class AsyncTaskRunner extends AsyncTask<String, String, String> {


        @Override
        protected String doInBackground(String... params) {
            // Runs in the background and builds the 120 by 120 thumbnail from originBitmap, the
            // image taken from Utils.filter.
            tempBitmap = codec(originBitmap, Bitmap.CompressFormat.PNG, 1);
            return null;
        }


        @Override
        protected void onPostExecute(String result) {
            // Back on the UI thread with the thumbnail ready, so the chain starts with pos at 0.
            filterImage();

        }


        @Override
        protected void onPreExecute() {
            // The null check keeps a dialog that is already shown from being replaced.
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(GridActivity.this, "",
                        "Please wait...", true);
            }

        }


    }


}
