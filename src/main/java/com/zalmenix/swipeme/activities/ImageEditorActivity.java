/*
 * Lets the user pick a photo from the camera or the gallery, crop it, paint strokes and place a
 * text box over it, and then either save the result to the device gallery or upload it. onCreate
 * picks the temp file mFileTemp and opens the picker; the camera or gallery result lands in
 * mFileTemp, goes through CropImage, and the compressed crop becomes originBitmap and the
 * background of llpaint. Each Draw or Text session ends by rendering llpaint into a bitmap that
 * becomes its new background and is stored in Utils.filter, which GridActivity shares and onResume
 * reads back. Send renders llpaint, AsyncTaskOriginal writes it into mFileTemp, and shareMoment
 * compresses and posts it. The flags textMenuOpen and drawMenuOpen tell MyAnimationListener which
 * panels to hide once a slide-out animation ends.
 */
package com.zalmenix.swipeme.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalmenix.swipeme.InternalStorageContentProvider;
import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.colorpicker.ColorPickerDialogDash;
import com.zalmenix.swipeme.fragments.MyMomentsFragment;
import com.zalmenix.swipeme.simplecropimage.CropImage;
import com.zalmenix.swipeme.utils.API;
import com.zalmenix.swipeme.utils.Constants;
import com.zalmenix.swipeme.utils.ImageCompress;
import com.zalmenix.swipeme.utils.MarshMallowPermission;
import com.zalmenix.swipeme.utils.Preferences;
import com.zalmenix.swipeme.utils.ProgressHUD;
import com.zalmenix.swipeme.utils.Utils;
import com.zalmenix.swipeme.widget.EditTextScaleRotateView;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import me.panavtec.drawableview.DrawableView;
import me.panavtec.drawableview.DrawableViewConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every button in the layout uses this activity as its click listener, so all user actions pass
 * through onClick.
 */
public class ImageEditorActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = "FacebookAlbumActivity";

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to tell the
     * camera, gallery and crop results apart.
     */
    public static final int REQUEST_CODE_GALLERY = 0x1;
    public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
    public static final int REQUEST_CODE_CROP_IMAGE = 0x3;

    /**
     * Static and shared by every step: camera output, gallery copy, crop input and upload source.
     * Each onCreate gives it a new timestamped name.
     */
    public static File mFileTemp;
    Button btnSelect, btnDraw, btnDrawSub, btnDrawSubColor, btnDrawRefresh, btnText, btnTextSub,
            btnFilter, btnTextSubColor;
    ImageView btnSend, btnDownload;
    TranslateAnimation animation, animationBottom;
    /**
     * Reused holder for the text box's look; restoreTextState fills it and the color listener
     * replaces it with the view's current state.
     */
    EditTextScaleRotateView.TextState state = new EditTextScaleRotateView.TextState();
    AlertDialog dialog;
    /**
     * Read only by MyAnimationListener when a slide animation ends; true means the text panel is
     * being hidden.
     */
    boolean textMenuOpen = true;
    /**
     * True means the draw panel is being hidden at the end of the next slide animation.
     */
    boolean drawMenuOpen = true;
    RelativeLayout llpaint;
    MarshMallowPermission marshMallowPermission = new MarshMallowPermission(this);
    /**
     * Stays null until a crop result is loaded; Filter and Send refuse to run while it is null.
     */
    private Bitmap originBitmap = null;
    private LinearLayout llDraw, llText, llTextMain, llDrawMain, llFilterMain;
    private DrawableView drawableView;
    private DrawableViewConfig config = new DrawableViewConfig();
    EditTextScaleRotateView mTextView;
    AsyncHttpClient client;
    RequestParams params;
    JSONObject jsonData;
    Preferences pf;
    /**
     * Shown when Send starts and dismissed in shareMoment's callbacks or its missing-file branch.
     */
    public ProgressHUD mProgressHUD;

    /**
     * Reads up to 1024 bytes per pass until read returns -1, so 2500 bytes go over as 1024, 1024
     * and 452. Neither stream is closed here; callers close them with try-with-resources.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Adds a MediaStore row that points at an existing file path, marked as JPEG with the current
     * time as the date taken; no image bytes are copied, and the returned Uri is not kept.
     */
    public static void addImageToGallery(final String filePath, final Context context) {

        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATA, filePath);

        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees (90, 180 or 270). Any other tag value, a
     * missing tag, or an error reading the file gives 0.
     */
    public static int getCameraPhotoOrientation(Context context, String imgPath) {
        int rotate = 0;
        try {
            File imageFile = new File(imgPath);

            ExifInterface exif = new ExifInterface(
                    imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;

                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // <>-----------Basic api define here---------<>
        setContentView(R.layout.image_editor_activity);
        pf = new Preferences(this);

        // Starting color used by configureDraw as the stroke color and by restoreTextState as the
        // default text color until the picker changes it.
        mSelectedColorDash1 = Color.parseColor("#ED462F");

        // <>-----------Find layout id here---------<>
        initUi();

        // mFileTemp goes to the external storage root when it is mounted, otherwise to the app's
        // private files directory. takePicture makes the same check to choose the camera output
        // Uri.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mFileTemp = new File(Environment.getExternalStorageDirectory(), String.valueOf(System.currentTimeMillis()) + ".png");
        } else {
            mFileTemp = new File(getFilesDir(), String.valueOf(System.currentTimeMillis()) + ".png");
        }
        // The picker opens at once and cannot be dismissed by tapping outside it, so the user must
        // choose a source or Cancel, which closes the editor.
        ImagePickerDialog();

    }

    private void initUi() {
        btnSelect = findViewById(R.id.btnSelect);
        btnFilter = findViewById(R.id.btnFilter);
        llpaint = findViewById(R.id.llpaint);

        btnDraw = findViewById(R.id.btnDraw);
        llDraw = findViewById(R.id.llDraw);
        btnDrawSub = findViewById(R.id.btnDrawSub);
        btnDrawSubColor = findViewById(R.id.btnDrawSubColor);
        btnDrawRefresh = findViewById(R.id.btnDrawRefresh);

        btnText = findViewById(R.id.btnText);
        llText = findViewById(R.id.llText);
        btnTextSub = findViewById(R.id.btnTextSub);
        btnTextSubColor = findViewById(R.id.btnTextSubColor);
        drawableView = findViewById(R.id.paintView);
        mTextView = findViewById(R.id.EditTextScaleRotateView);

        drawableView.setMode(DrawableView.Mode.DRAW);

        llTextMain = findViewById(R.id.llTextMain);
        llDrawMain = findViewById(R.id.llDrawMain);
        llFilterMain = findViewById(R.id.llFilterMain);

        btnDownload = findViewById(R.id.btnDownload);
        btnSend = findViewById(R.id.btnSend);
        config = new DrawableViewConfig();

        btnDownload.setOnClickListener(this);
        btnSend.setOnClickListener(this);

        btnFilter.setOnClickListener(this);
        btnSelect.setOnClickListener(this);
        btnDraw.setOnClickListener(this);
        btnDrawSub.setOnClickListener(this);
        btnDrawSubColor.setOnClickListener(this);
        btnDrawRefresh.setOnClickListener(this);

        btnText.setOnClickListener(this);
        btnTextSub.setOnClickListener(this);
        btnTextSubColor.setOnClickListener(this);
        // The text overlay and the paint container are set to the full display size.
        // loadBitmapFromView reads these layout params, so every capture is screen-sized; a
        // 1080x1920 display gives 1080*1920*4 bytes, about 8.3 MB, per ARGB_8888 bitmap.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        mTextView.getLayoutParams().width = width;
        mTextView.getLayoutParams().height = height;
        llpaint.getLayoutParams().height = height;
        llpaint.getLayoutParams().width = width;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSelect:
                ImagePickerDialog();
                break;
            case R.id.btnFilter:
                if (originBitmap != null) {
                    // The current composite is handed to GridActivity through Utils.filter; a
                    // bitmap placed there comes back as the background in onResume.
                    Utils.filter = loadBitmapFromView(llpaint);
                    Intent i = new Intent(getApplicationContext(), GridActivity.class);
                    startActivity(i);
                } else {
                    Utils.ShowTost(getApplicationContext(), "Please select image");
                }
                break;
            case R.id.btnDraw:
                // Entering draw mode resets the color and sets textMenuOpen, so when the slide
                // ends the text and filter panels and the Send and Download buttons are hidden.
                mSelectedColorDash1 = Color.parseColor("#ED462F");
                textMenuOpen = true;
                drawMenuOpen = false;
                startLeftToRightAnimation();
                configureDraw();
                drawableView.setVisibility(View.VISIBLE);
                btnDraw.setVisibility(View.GONE);
                llDraw.setVisibility(View.VISIBLE);
                break;

            case R.id.btnDrawSub:
                // Both flags false means the slide-in animation hides nothing at its end. saveDraw
                // runs before the canvas is hidden so the strokes are baked into the background
                // first.
                textMenuOpen = false;
                drawMenuOpen = false;
                stopLeftToRightAnimation();
                saveDraw();
                drawableView.setVisibility(View.GONE);
                btnDraw.setVisibility(View.VISIBLE);
                llDraw.setVisibility(View.GONE);
                break;

            case R.id.btnDrawSubColor:
                // Draw and text share one listener, so a chosen color updates both the text box
                // and the stroke config.
                int mColor[] = Utils.ColorUtils.colorChoice(getApplicationContext());
                ColorPickerDialogDash colordashfragment = ColorPickerDialogDash.newInstance(
                        R.string.app_name, mColor, mSelectedColorDash1, 3);
                FragmentManager fm = getSupportFragmentManager();
                colordashfragment.setOnColorSelectedListener(colordashListner);
                colordashfragment.show(fm, "dash");
                break;

            case R.id.btnDrawRefresh:
                // Removes the last stroke on the DrawableView; strokes already baked by saveDraw
                // cannot be undone this way.
                drawableView.undo();
                break;

            case R.id.btnText:
                // Entering text mode sets drawMenuOpen, so the draw and filter panels and the Send
                // and Download buttons are hidden after the slide.
                mSelectedColorDash1 = Color.parseColor("#ED462F");
                drawMenuOpen = true;
                textMenuOpen = false;
                startRightToLeftAnimation();
                configureText();
                btnText.setVisibility(View.GONE);
                mTextView.setVisibility(View.VISIBLE);
                llText.setVisibility(View.VISIBLE);
                break;

            case R.id.btnTextSub:
                drawMenuOpen = false;
                textMenuOpen = false;
                stopRightToLeftAnimation();
                // saveText runs while the text view is still visible, so the text is captured
                // before being hidden.
                saveText();
                mTextView.setVisibility(View.GONE);
                btnText.setVisibility(View.VISIBLE);
                llText.setVisibility(View.GONE);
                break;

            case R.id.btnTextSubColor:
                int mTextColor[] = Utils.ColorUtils.colorChoice(getApplicationContext());
                ColorPickerDialogDash textcolordashfragment = ColorPickerDialogDash.newInstance(
                        R.string.app_name, mTextColor, mSelectedColorDash1, 3);
                FragmentManager tfm = getSupportFragmentManager();
                textcolordashfragment.setOnColorSelectedListener(colordashListner);
                textcolordashfragment.show(tfm, "dash");
                break;

            case R.id.btnDownload:
                // Renders whatever llpaint shows; unlike Filter and Send, this does not check
                // originBitmap.
                downloadImage(loadBitmapFromView(llpaint));
                break;

            case R.id.btnSend:
                // Disabled until the upload ends, so a second tap cannot start a second
                // upload. A failed upload enables it again, so the user can retry.
                btnSend.setEnabled(false);
                if (originBitmap != null) {
                    // onClick already runs on the UI thread, so runOnUiThread runs the Runnable at
                    // once. The screen capture happens here on the UI thread, and only the PNG
                    // encode and write go to the background task.
                    mProgressHUD = ProgressHUD.show(this, "", true, false, null);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AsyncTaskOriginal().execute(loadBitmapFromView(llpaint));
                        }
                    });
                } else {
                    btnSend.setEnabled(true);
                    Utils.ShowTost(getApplicationContext(), "Please select image");
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears the shared bitmap so onResume in a later editor instance does not paint this
        // image.
        Utils.filter = null;
        finish();
    }

    /**
     * Writes a full-quality PNG into SwipeME/Image under the external storage root. ImageCompress
     * then makes a second file, and its path is what gets registered in the gallery before the
     * uncompressed PNG is removed. mkdirs also succeeds when the folder already exists.
     */
    private void downloadImage(Bitmap bitmap) {

        File filepath = Environment.getExternalStorageDirectory();

        File dir = new File(filepath.getAbsolutePath()
                + "/SwipeME/Image/");
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + ".png");
        // The toast shows only after the save has run; a failed save says so instead.
        try {
            try (OutputStream output = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                output.flush();
            }
            String path = new ImageCompress(this).compressImage(file.getPath());
            addImageToGallery(path, getApplicationContext());

            pf.deleteImage(file.getPath());
            Toast.makeText(getApplicationContext(), "Save to gallery", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Could not save the image", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Slides the draw and filter panels back in from 2000 px to the left and the Send and Download
     * buttons up from 1000 px below. They are made visible right away, since an animation does not
     * change visibility.
     */
    private void stopRightToLeftAnimation() {
        animation = new TranslateAnimation(-2000, 0, 0, 0);
        animation.setDuration(500);
        animation.setFillAfter(false);
        animation.setAnimationListener(new MyAnimationListener());

        llDrawMain.startAnimation(animation);
        llFilterMain.startAnimation(animation);

        animationBottom = new TranslateAnimation(0, 0, 1000, 0);
        animationBottom.setDuration(500);
        animationBottom.setFillAfter(false);

        btnSend.startAnimation(animationBottom);
        btnDownload.startAnimation(animationBottom);

        llDrawMain.setVisibility(View.VISIBLE);
        llFilterMain.setVisibility(View.VISIBLE);
        btnSend.setVisibility(View.VISIBLE);
        btnDownload.setVisibility(View.VISIBLE);

    }

    /**
     * Slides the draw and filter panels out to the left and the bottom buttons down.
     * setFillAfter(false) makes views jump back when the animation ends, so MyAnimationListener
     * hides them using drawMenuOpen.
     */
    private void startRightToLeftAnimation() {
        animation = new TranslateAnimation(0, -2000, 0, 0);
        animation.setDuration(500);
        animation.setFillAfter(false);
        animation.setAnimationListener(new MyAnimationListener());

        animationBottom = new TranslateAnimation(0, 0, 0, 1000);
        animationBottom.setDuration(500);
        animationBottom.setFillAfter(false);

        btnSend.startAnimation(animationBottom);
        btnDownload.startAnimation(animationBottom);

        llDrawMain.startAnimation(animation);
        llFilterMain.startAnimation(animation);

    }

    /**
     * Mirror of stopRightToLeftAnimation for the text and filter panels, which come back from 2000
     * px to the right.
     */
    private void stopLeftToRightAnimation() {
        animation = new TranslateAnimation(2000, 0, 0, 0);
        animation.setDuration(500);
        animation.setFillAfter(false);
        animation.setAnimationListener(new MyAnimationListener());

        llTextMain.startAnimation(animation);
        llFilterMain.startAnimation(animation);

        animationBottom = new TranslateAnimation(0, 0, 1000, 0);
        animationBottom.setDuration(500);
        animationBottom.setFillAfter(false);

        btnSend.startAnimation(animationBottom);
        btnDownload.startAnimation(animationBottom);

        llTextMain.setVisibility(View.VISIBLE);
        llFilterMain.setVisibility(View.VISIBLE);
        btnSend.setVisibility(View.VISIBLE);
        btnDownload.setVisibility(View.VISIBLE);

    }

    /**
     * Mirror of startRightToLeftAnimation: the text and filter panels slide right, and
     * textMenuOpen decides what is hidden at the end.
     */
    private void startLeftToRightAnimation() {
        animation = new TranslateAnimation(0, 2000, 0, 0);
        animation.setDuration(500);
        animation.setFillAfter(false);
        animation.setAnimationListener(new MyAnimationListener());

        llTextMain.startAnimation(animation);
        llFilterMain.startAnimation(animation);

        animationBottom = new TranslateAnimation(0, 0, 0, 1000);
        animationBottom.setDuration(500);
        animationBottom.setFillAfter(false);

        btnSend.startAnimation(animationBottom);
        btnDownload.startAnimation(animationBottom);
    }

    /**
     * Deselects the text box and hides its anchors before the capture so the handles are not baked
     * into the image. The capture then becomes both the background and Utils.filter.
     */
    private void saveText() {
        mTextView.setSelected(false);
        mTextView.showAncor(false);
        Bitmap b = loadBitmapFromView(llpaint);
        Utils.filter = b;
        Drawable d = new BitmapDrawable(getResources(), b);
        llpaint.setBackground(d);
    }

    /**
     * Looks the text view up again and applies the stored or default text state before the user
     * edits.
     */
    private void configureText() {
        mTextView = (EditTextScaleRotateView) findViewById(R.id.EditTextScaleRotateView);
        restoreTextState();
    }

    /**
     * Bakes the strokes into the background, then turns drawing off and clears the canvas so the
     * same strokes are not drawn twice over the new background.
     */
    private void saveDraw() {
        Bitmap b = loadBitmapFromView(llpaint);
        Utils.filter = b;
        Drawable d = new BitmapDrawable(getResources(), b);
        llpaint.setBackground(d);
        drawableView.setMode(DrawableView.Mode.NONE);
        drawableView.clear();
    }

    /**
     * The drawing canvas is the display width by the display height minus 60, e.g. 1080x1920 gives
     * 1080x1860. Strokes are 15 px in the current color, with zoom limited to 1x to 5x.
     */
    private void configureDraw() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = (size.y) - 60;
        this.config.setStrokeColor(mSelectedColorDash1);
        this.config.setShowCanvasBounds(false);
        this.config.setStrokeWidth(15.0f);
        this.config.setMinZoom(1.0f);
        this.config.setMaxZoom(5.0f);
        this.config.setCanvasHeight(height);
        this.config.setCanvasWidth(width);
        this.drawableView.setConfig(this.config);
        this.drawableView.setMode(DrawableView.Mode.DRAW);
    }

    // 저장된 오브젝트의 상태를 복원한다.
    protected void restoreTextState() {
        // Any key missing from the "TextStateInfo" preferences falls back to the default given
        // here. With no stored values, the box is empty, centered at (400, 400), size 50, in the
        // current color.
        String STORE_NAME = "TextStateInfo";
        SharedPreferences settings = getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        // 오브젝트 그리기위한 상태를 복원한다.
        state.mOutlineEllipse = settings.getInt("mOutlineEllipse", 25);
        state.mOutlineStrokeColor = settings.getInt("mOutlineStrokeColor", Color.BLUE);
        state.mPadding = settings.getInt("mPadding", 15);
        state.mTextColor = settings.getInt("mTextColor", mSelectedColorDash1);
        state.mDegree = settings.getFloat("mDegree", 0);
        state.mRectCenterX = settings.getFloat("mRectCenterX", 400);
        state.mRectCenterY = settings.getFloat("mRectCenterY", 400);
        state.mStrokeWidth = settings.getFloat("mStrokeWidth", 5);
        state.mTextSize = settings.getFloat("mTextSize", 50);
        state.mText = settings.getString("mText", "");

        mTextView.initBy(state);
    }

    /**
     * Width and height come from layout params, which initUi sets to the display size, not from
     * the measured size. layout() places the view at the origin at that size before drawing, and
     * every call allocates a new bitmap.
     */
    public Bitmap loadBitmapFromView(View v) {
        int w = v.getLayoutParams().width;
        int h = v.getLayoutParams().height;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
        v.draw(c);
        return b;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up a bitmap left in Utils.filter by GridActivity or by this activity and shows it
        // as the background; any error here is ignored.
        if (Utils.filter != null) {
            try {
                Drawable d = new BitmapDrawable(getResources(), Utils.filter);
                llpaint.setBackground(d);
            } catch (Exception e) {

            }
        }
    }


    /**
     * Builds a multipart POST to API.BASE_URL with the request name, API credentials, the
     * compressed image and a JSON data field, using a fresh client on each call.
     */
    private void shareMoment() {

        client = new AsyncHttpClient();
        params = new RequestParams();
        jsonData = new JSONObject();


        params.put("api_request", "share_moment");

        // Compression must run before the uncompressed temp file is deleted on the next line,
        // since ImageCompress reads from that path.
        final String image = new ImageCompress(this).compressImage(mFileTemp.getPath());
        pf.deleteImage(mFileTemp.getPath());

        try {
            // If the compressed file is missing, nothing is posted and Send is enabled again.
            params.put("image", new File(image), System.currentTimeMillis() + ".png");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mProgressHUD.dismiss();
            btnSend.setEnabled(true);
            Utils.ShowTost(getApplicationContext(), "Could not save the image");
            return;
        }

        params.put("api_id", Constants.API_ID);
        params.put("api_secret", Constants.API_SECRET);

        try {
            // The JSON carries the stored userId and moment_type "image"; a JSONException only
            // logs, and whatever was added before it is still sent.
            jsonData.put("userId", pf.getString("userId"));
            jsonData.put("moment_type", "image");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = jsonData.toString();
        params.put("data", data);
        // Timeout of 50000 ms, that is 50 seconds.
        client.setTimeout(50000);
        client.post(API.BASE_URL, params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                Log.e("onSuccess", "like ... shareMoment " + response);

                // The compressed file is removed after any successful HTTP response, whatever the
                // result field says.
                pf.deleteImage(image);

                try {
                    // Only a "success" result closes the screen; any other result leaves the
                    // activity open, and onFinish hides the progress dialog and enables Send.
                    if (response.getString("result").equals("success")) {
                        mProgressHUD.dismiss();
                        // Asks the moments list to reload through a static call before the editor
                        // closes.
                        MyMomentsFragment.getMoment();
                        Utils.filter = null;
                        btnSend.setEnabled(true);
                        finish();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                // Runs after both success and failure, so this is where the dialog is hidden and
                // Send is enabled again. After a success it may dismiss a dialog that is already
                // gone, hence the catch.
                try {
                    Utils.filter = null;
                    btnSend.setEnabled(true);
                    mProgressHUD.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                // Failure only logs; onFinish handles the dialog and the button.
                Log.e("Json editProfile", "onFailure ... " + responseString);
            }
        });
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A cancel from the camera, the gallery or the crop screen closes the whole editor.
            // Any exception in the switch is swallowed by the outer catch.
            if (resultCode == RESULT_CANCELED) {
                finish();
                return;
            }
            switch (requestCode) {
                case REQUEST_CODE_GALLERY:

                    try {

                        // The picked content Uri is copied into mFileTemp so the crop screen can
                        // work from a file path.
                        try (InputStream inputStream = getContentResolver().openInputStream(data.getData());
                             FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp)) {
                            copyStream(inputStream, fileOutputStream);
                        }

                    } catch (Exception e) {

                        Log.e(TAG, "Error while creating temp file", e);
                        Utils.ShowTost(getApplicationContext(), "Could not open the image");
                        break;
                    }

                    // Crop starts only after a good copy; getPath() never returns null for a File
                    // built from a name, so this check always passes.
                    try {
                        if (mFileTemp.getPath() != null) {
                            startCropImage();
                        }
                    } catch (Exception e1) {
                    }

                    break;
                // The camera wrote straight into mFileTemp through EXTRA_OUTPUT, so no copy is
                // needed before cropping.
                case REQUEST_CODE_TAKE_PICTURE:

                    try {
                        if (mFileTemp.getPath() != null) {
                            startCropImage();
                        }
                    } catch (Exception e1) {
                    }

                    break;

                case REQUEST_CODE_CROP_IMAGE:
                    try {
                        // The extra only has to be present: the image is read from mFileTemp,
                        // compressed, loaded as originBitmap, and the compressed file is deleted
                        // once it is in memory.
                        if (data.getStringExtra("image-path") != null) {
                            String image = new ImageCompress(this).compressImage(mFileTemp.getPath());
                            originBitmap = pf.getImage(image);
                            pf.deleteImage(image);
                            Utils.filter = originBitmap;
                            Drawable bitmapDrawable = new BitmapDrawable(getResources(), originBitmap);
                            llpaint.setBackground(bitmapDrawable);

                        }


                    } catch (Exception e) {
                        Log.e(TAG, "Error while reading the crop result", e);
                        Utils.ShowTost(getApplicationContext(), "Could not open the image");
                    }
                    break;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Item 0 opens the camera, item 1 the gallery, and any other item, here Cancel, clears
     * Utils.filter and closes the editor.
     */
    private void ImagePickerDialog() {

        final String[] options = {"Pick From Camera",
                "Pic From Gallery", "Cancel"};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, options);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    takePicture();
                    dialog.cancel();
                } else if (item == 1) {
                    openGallery();
                    dialog.cancel();
                } else {
                    dialog.cancel();
                    Utils.filter = null;
                    finish();
                }
            }
        });

        dialog = builder.create();

        dialog.setCancelable(false);

        dialog.show();
    }

    private void openGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);

    }

    /**
     * Requests at most one permission per call, camera first, then storage.
     * onRequestPermissionsResult calls this method again on each grant, so two grants lead on to
     * the camera.
     */
    private void takePicture() {
        if (!marshMallowPermission.checkPermissionForCamera()) {
            marshMallowPermission.requestPermissionForCamera();
        } else {
            if (!marshMallowPermission.checkPermissionForWriteExternalStorage()) {
                marshMallowPermission.requestPermissionForWriteExternalStorage();
            } else {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                try {
                    Uri mImageCaptureUri = null;
                    String state = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        // A file Uri is used when external storage is mounted; otherwise the
                        // capture goes through InternalStorageContentProvider's content Uri.
                        mImageCaptureUri = Uri.fromFile(mFileTemp);
                    } else {

                        mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
                    }
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                    intent.putExtra("return-data", true);
                    startActivityForResult(intent,
                            REQUEST_CODE_TAKE_PICTURE);
                } catch (ActivityNotFoundException e) {

                    Log.d(TAG, "cannot take picture", e);
                }
            }
        }

    }

    private void startCropImage() {
        // The EXIF rotation is read before cropping and passed on, so the crop screen can show the
        // photo upright; the crop frame is fixed at 3:5.
        int orientation = getCameraPhotoOrientation(getApplicationContext(), mFileTemp.getPath());
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", mFileTemp.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("orientation_in_degrees", orientation);
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 5);

        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MarshMallowPermission.EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePicture();
                }
                break;

            case MarshMallowPermission.CAMERA_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePicture();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the background thread only for the PNG encode and file write into mFileTemp; the
     * upload starts from onPostExecute on the UI thread, after the file is complete.
     * doInBackground always returns null, so onPostExecute's argument carries nothing. A failed
     * write removes mFileTemp, so shareMoment stops instead of posting an old or partial file.
     */
    private class AsyncTaskOriginal extends AsyncTask<Bitmap, Bitmap, Bitmap> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Bitmap doInBackground(Bitmap... params) {

            // The bitmap is encoded to PNG in memory and then streamed into mFileTemp, replacing
            // the earlier picked photo with the edited composite.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            params[0].compress(Bitmap.CompressFormat.PNG, 50, stream);
            InputStream in = new ByteArrayInputStream(stream.toByteArray());

            try (FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp)) {
                copyStream(in, fileOutputStream);

            } catch (Exception e) {
                Log.e(TAG, "Error while writing temp file", e);
                mFileTemp.delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            // Called on the UI thread, so shareMoment can touch the progress dialog and the Send
            // button directly.
            shareMoment();
        }

    }

    /* ColorPicker color save */
    private int mSelectedColorDash1 = 0;
    /**
     * Applies a chosen color to the live text box by rebuilding it from its current state, and
     * stores it in config, which configureDraw passes to the DrawableView.
     */
    ColorPickerDialogDash.OnColorSelectedListener colordashListner = new ColorPickerDialogDash.OnColorSelectedListener() {
        @Override
        public void onColorSelected(int color) {
            mSelectedColorDash1 = color;
            state = mTextView.getTextState();
            state.mTextColor = color;
            mTextView.initBy(state);
            config.setStrokeColor(color);
        }
    };

    /**
     * Since the slide animations do not keep their end position, this hides the panels that slid
     * out. Neither flag set, as after a Sub button, hides nothing.
     */
    private class MyAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {

            if (textMenuOpen) {
                llFilterMain.setVisibility(View.GONE);
                llTextMain.setVisibility(View.GONE);
                btnSend.setVisibility(View.GONE);
                btnDownload.setVisibility(View.GONE);
            }
            if (drawMenuOpen) {
                llFilterMain.setVisibility(View.GONE);
                llDrawMain.setVisibility(View.GONE);
                btnSend.setVisibility(View.GONE);
                btnDownload.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
