/*
 * Runs a full-screen camera scanner for all code formats, with a tab bar of ScanModel
 * configurations taken from the starting Intent, and returns a chosen or decoded ScanModel to the
 * caller. onCreate reads the Intent in initData, builds the RemoteView and views in initView, then
 * wires the listeners in bindView. The scanner follows the activity's lifecycle until
 * releaseRemoteView nulls it. Codes come from the live camera or from a gallery image decoded in
 * onActivityResult. Both go through scanResult, which beeps, stops the scanner and posts
 * realScanResult 100 ms later. Results use result code 2 with the extra scanCameraResult; an empty
 * config list yields RESULT_CANCELED, and an image with no code yields 404.
 */
package com.jalbebex.plugins.qrcodescan;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.huawei.hms.hmsscankit.OnLightVisibleCallBack;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.jalbebex.appUniverse.R;
import com.jalbebex.tools.FileHelper;

import java.util.ArrayList;

public class ScanMultiActivity extends Activity {

    private static final String TAG = "ScanMultiActivity";

    /**
     * Request code for the storage permission prompt. The separate code 4371 marks the gallery
     * pick in openGallery and onActivityResult.
     */
    private static final int REQUEST_CODE_STORAGE_PERMISSION = 4373;
    private static final String PERMISSION_READ_MEDIA_IMAGES = "android.permission.READ_MEDIA_IMAGES";
    /**
     * API level 33, compared with Build.VERSION.SDK_INT to choose the media-images permission.
     */
    private static final int VERSION_CODE_TIRAMISU = 33;

    private BeepManager mBeepManager;

    private RecyclerView mRecyclerView;

    private BottomTabAdapter mAdapter;

    private ArrayList<ScanModel> configList;

    /**
     * Index into configList of the selected tab. initData clamps it into range and the tab
     * listener updates it.
     */
    private int mCurrentSelect;

    /**
     * 0 is plain scanning: tabs act as immediate actions and the gallery button is hidden. Any
     * other value shows the gallery and camera buttons, and tabs only change the description.
     */
    private int mScene;

    private TextView mScanDesc;

    private String mScanDescText;

    private LinearLayout mImageView;

    private LinearLayout mBottomView;

    private FrameLayout mFrameLayout;

    private LinearLayout mCameraView;

    /**
     * Optional config returned unchanged when the camera button is pressed. When present, that
     * button is made visible.
     */
    private ScanModel mCameraConfig;

    private ImageView mImageClose;

    private ImageView mFlashBtn;

    private int[] flashlightIcons = {R.drawable.flashlight_on,R.drawable.flashlight_off};

    /**
     * Side of the scan window in dp, converted to pixels with the screen density in initView.
     */
    final int SCAN_FRAME_SIZE = 240;
    private int mScreenWidth;
    private int mScreenHeight;

    private RelativeLayout mScanView;
    private RemoteView mRemoteView;
    private final Handler mHandler = new Handler();
    /**
     * The delayed delivery posted by scanResult. It is kept so that a newer result or onDestroy
     * can cancel it.
     */
    private Runnable pendingScanResultRunnable;
    /**
     * Set at the start of onDestroy. scanResult, its runnable and realScanResult check it to drop
     * late results.
     */
    private boolean isDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //不显示标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.scan_multi_view);
        // With no usable configs the activity finishes before initView runs, so mRemoteView stays
        // null and the lifecycle methods skip it.
        if(!initData()){
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        initView(savedInstanceState);
        bindView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mRemoteView != null) {
            mRemoteView.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mRemoteView != null) {
            mRemoteView.onStop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBeepManager.updatePrefs();
        if (mRemoteView != null) {
            mRemoteView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only pauses the scanner. The same view resumes on return unless a result has already
        // released it.
        mBeepManager.close();
        if (mRemoteView != null) {
            mRemoteView.onPause();
        }
    }

    /**
     * 释放相关资源，取消未执行的扫码结果回调
     */
    @Override
    protected void onDestroy() {
        isDestroyed = true;
        if (pendingScanResultRunnable != null) {
            mHandler.removeCallbacks(pendingScanResultRunnable);
            pendingScanResultRunnable = null;
        }
        releaseRemoteView();
        mBeepManager = null;
        super.onDestroy();
    }

    @Override
    public void finish() {
        // 释放扫码视图
        releaseRemoteView();
        // Releasing first means every path that finishes, including returnResult and the close
        // button, stops the camera.
        super.finish();
    }

    /**
     * 暂停、停止并销毁远程扫码视图，然后清除引用
     */
    private void releaseRemoteView() {
        if (mRemoteView == null) {
            return;
        }
        try {
            mRemoteView.onPause();
            mRemoteView.onStop();
            mRemoteView.onDestroy();
        } catch (Exception e) {
            Log.e(TAG, "releaseRemoteView failed", e);
        }
        // Nulled even if teardown threw, which turns later lifecycle calls and the flash button
        // into no-ops.
        mRemoteView = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. A denial leaves the scan screen as it was.
        if (requestCode == REQUEST_CODE_STORAGE_PERMISSION && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4371: 从相册选择图片的请求码
        if (resultCode == Activity.RESULT_OK && requestCode == 4371) {
            // A pick that is not RESULT_OK is ignored and scanning continues. An OK result with no
            // URI, or a path that cannot be resolved, cancels the whole activity.
            if (data != null && data.getData() != null) {
                String realPath = FileHelper.getRealPath(data.getData(), this);
                if (TextUtils.isEmpty(realPath)) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    return;
                }
                final ProgressDialog progress = ProgressDialog.show(ScanMultiActivity.this, "", "加载中");

                // Photo mode accepting all code types. The image is compressed, then decoded
                // inline during this call, and only then is the progress dialog closed.
                HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator()
                        .setHmsScanTypes(HmsScan.ALL_SCAN_TYPE).setPhotoMode(true).create();
                Bitmap resultBitmap = ScanUtil.compressBitmap(this,realPath);
                HmsScan[] hmsScans = ScanUtil.decodeWithBitmap(this, resultBitmap, options);
                progress.dismiss();
                // Only the first decoded code is used, and only if its raw value is non-empty.
                // pickerImage true makes scene 0 return the selected tab's config.
                if (hmsScans != null && hmsScans.length > 0 && !TextUtils.isEmpty(hmsScans[0].getOriginalValue())) {
                    scanResult(hmsScans[0], true);
                } else {
                    // 404 is the result code reported when the picked image holds no readable
                    // code.
                    setResult(404);
                    finish();
                }

            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    private void bindView() {
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setListener(new BottomTabAdapter.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int select) {
                mCurrentSelect = select;
                changeView();
            }
        });

        //正常扫码
        if (mScene == 0) {
            // The plain scene shows the caller's scanDesc text. The other scene shows the selected
            // tab's description through changeView, without acting on the tab.
            mScanDesc.setText(mScanDescText);
            mImageView.setVisibility(View.GONE);
        } else {
            mImageView.setVisibility(View.VISIBLE);
            mCameraView.setVisibility(View.VISIBLE);
            mBottomView.setBackgroundColor(Color.BLACK);
            changeView();
        }
        // The flash button appears the first time the light is reported visible. Nothing here
        // hides it again.
        mRemoteView.setOnLightVisibleCallback(new OnLightVisibleCallBack() {
            @Override
            public void onVisibleChanged(boolean b) {
                if (b) {
                    mFlashBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });

        // Finishes without setResult, so the caller receives the default RESULT_CANCELED.
        mImageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mRemoteView.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onResult(HmsScan[] results) {
                // Same filter as the gallery path. pickerImage false makes scene 0 build a fresh
                // ScanModel instead of using a tab.
                if (results != null && results.length > 0 && results[0] != null && !TextUtils.isEmpty(results[0].getOriginalValue())) {
                    scanResult(results[0], false);
                }
            }
        });
        mFlashBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan view is gone once a code was recognized.
                if (mRemoteView == null) {
                    return;
                }
                // When the light is on, switching turns it off and shows flashlightIcons[1];
                // otherwise it turns on and shows flashlightIcons[0].
                if (mRemoteView.getLightStatus()) {
                    mRemoteView.switchLight();
                    mFlashBtn.setImageResource(flashlightIcons[1]);
                } else {
                    mRemoteView.switchLight();
                    mFlashBtn.setImageResource(flashlightIcons[0]);
                }
            }
        });

        mCameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraResult();
            }
        });
        // In scene 0 the camera button appears only when a camera config was passed.
        if(mCameraConfig != null){
            mCameraView.setVisibility(View.VISIBLE);
        }
    }

    private void pickImage() {
        if (checkStoragePermission()) {
            openGallery();
        } else {
            requestStoragePermission();
        }
    }

    private boolean checkStoragePermission() {
        // Below API 23 permissions are granted at install, so true is returned. API 23 to 32
        // checks READ_EXTERNAL_STORAGE, and 33 and up checks READ_MEDIA_IMAGES.
        boolean result = false;
        if (Build.VERSION.SDK_INT >= VERSION_CODE_TIRAMISU) {
            result = ContextCompat.checkSelfPermission(this, PERMISSION_READ_MEDIA_IMAGES)
                    == PackageManager.PERMISSION_GRANTED;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            result = true;
        }
        return result;
    }

    private void requestStoragePermission() {
        // Below API 23 nothing is requested. pickImage never reaches this then, because the check
        // returns true.
        if (Build.VERSION.SDK_INT >= VERSION_CODE_TIRAMISU) {
            PermissionUtil.showStoragePermissionDialog(this,
                    new String[]{PERMISSION_READ_MEDIA_IMAGES},
                    REQUEST_CODE_STORAGE_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionUtil.showStoragePermissionDialog(this,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    REQUEST_CODE_STORAGE_PERMISSION);
        }
    }

    private void openGallery() {
        // onActivityResult matches 4371 to decode the picked image.
        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(pickIntent, 4371);
    }

    private void cameraResult(){
        returnResult(mCameraConfig);
    }

    /**
     * Result code 2 with the ScanModel under scanCameraResult. Shared by the camera button, scene
     * 0 tab taps and decoded scans.
     */
    private void returnResult(ScanModel scanModel){
        Intent resultIntent = new Intent();
        resultIntent.putExtra("scanCameraResult", scanModel);
        setResult(2,resultIntent);
        finish();
    }

    private void scanResult(final HmsScan hmsScan, final boolean pickerImage) {
        // Once the activity is finishing or destroyed, further codes neither beep nor schedule
        // another delivery.
        if (isDestroyed || isFinishing()) {
            return;
        }
        mBeepManager.playBeepSoundAndVibrate();
        // 关闭扫码视图
        releaseRemoteView();
        // If a result is still pending, it is removed so only the newest code gets delivered.
        if (pendingScanResultRunnable != null) {
            mHandler.removeCallbacks(pendingScanResultRunnable);
        }
        pendingScanResultRunnable = new Runnable() {
            @Override
            public void run() {
                if (isDestroyed || isFinishing()) {
                    return;
                }
                realScanResult(hmsScan, pickerImage);
            }
        };
        // The 100 ms delay runs realScanResult after the beep has started and the scanner has been
        // released. The runnable rechecks state because the activity may finish in between.
        mHandler.postDelayed(pendingScanResultRunnable, 100);
    }

    private void changeView() {
        // Does nothing for an empty list or an index past the end.
        if(configList == null || configList.isEmpty()){
            return;
        }
        if(mCurrentSelect >= configList.size()){
            return;
        }
        ScanModel config = configList.get(mCurrentSelect);
        if (mScene == 0) {
            // In scene 0 a tab acts immediately: type 2 opens the gallery, and any other type is
            // returned at once as the result.
            if(config.getType() == 2){
                pickImage();
            }else{
                returnResult(config);
            }
        } else {
            mScanDesc.setText(config.getDesc());
        }

    }

    private boolean initData() {
        Intent thisIntent = getIntent();
        // defaultSelect falls back to 0, and an out-of-range value is reset below; for example, 5
        // with three configs becomes 0.
        mCurrentSelect = thisIntent.getIntExtra("defaultSelect", 0);
        configList = thisIntent.getParcelableArrayListExtra("scanConfigList");
        if(configList == null){
            configList = new ArrayList<>();
        }
        if(configList.isEmpty()){
            return false;
        }
        if(mCurrentSelect < 0 || mCurrentSelect >= configList.size()){
            mCurrentSelect = 0;
        }
        mCameraConfig = thisIntent.getParcelableExtra("cameraConfig");
        mScene = thisIntent.getIntExtra("scanScene", 0);
        mScanDescText = thisIntent.getStringExtra("scanDesc");

        return true;

    }

    private void initView(Bundle savedInstanceState) {

        mFlashBtn = findViewById(R.id.flush_btn);
        mBottomView = findViewById(R.id.bottomView);
        FrameLayout frameLayout = findViewById(R.id.recycleViewContainer);
        // The tab bar is a horizontal RecyclerView created in code and added to
        // recycleViewContainer.
        mRecyclerView = new RecyclerView(this);
        mRecyclerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        frameLayout.addView(mRecyclerView);
        mScanView = findViewById(R.id.scanView);
        mScanDesc = findViewById(R.id.scan_desc);
        mCameraView = findViewById(R.id.camera_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        mFrameLayout = findViewById(R.id.rim);
        mImageView = findViewById(R.id.image_view);
        mImageClose = findViewById(R.id.image_close);
        mBeepManager = new BeepManager(this);
        mAdapter = new BottomTabAdapter(configList, mCurrentSelect,mScene);
        float screenDensity = this.getResources().getDisplayMetrics().density;
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        Rect rect = new Rect();
        // A centred square SCAN_FRAME_SIZE dp on each side. At density 3 it is 720 px, so on 1080
        // by 2340 the box is left 180, right 900, top 810 and bottom 1530.
        rect.left = mScreenWidth / 2 - (int)(SCAN_FRAME_SIZE * screenDensity ) / 2;
        rect.right = mScreenWidth / 2 + (int)(SCAN_FRAME_SIZE * screenDensity ) / 2;
        rect.top = mScreenHeight / 2 - (int)(SCAN_FRAME_SIZE * screenDensity ) / 2;
        rect.bottom = mScreenHeight / 2 + (int)(SCAN_FRAME_SIZE * screenDensity ) / 2;

        // The bounding box limits recognition to that square, and every code type is accepted.
        mRemoteView = new RemoteView.Builder().setContext(this).setBoundingBox(rect).setFormat(HmsScan.ALL_SCAN_TYPE).build();
        mFlashBtn = findViewById(R.id.flush_btn);
        // Saved state is passed to the scanner before it is attached to rim at full size.
        mRemoteView.onCreate(savedInstanceState);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mFrameLayout.addView(mRemoteView, layoutParams);

    }

    private void realScanResult(HmsScan hmsScan, boolean pickerImage){
        if (isDestroyed || isFinishing()) {
            return;
        }
        if(configList == null || configList.isEmpty()){
            return;
        }
        // An index past the end falls back to the first config.
        if(mCurrentSelect >= configList.size()){
            mCurrentSelect = 0;
        }
        ScanModel config;
        // Camera scans in scene 0 build a new type 1 ScanModel carrying scanDesc. Gallery decodes
        // and the other scene use the selected tab's config.
        if(mScene == 0){
            if(pickerImage){
                config = configList.get(mCurrentSelect);
            }else{
                config = new ScanModel();
                config.setName("扫一扫");
                config.setDesc(mScanDescText);
                config.setType(1);
            }
        }else{
            config = configList.get(mCurrentSelect);
        }
        // The chosen config is modified in place with the raw value and scan type, then returned.
        config.setValue(hmsScan.getOriginalValue());
        config.setFormat(hmsScan.getScanType());
        returnResult(config);
    }
}
