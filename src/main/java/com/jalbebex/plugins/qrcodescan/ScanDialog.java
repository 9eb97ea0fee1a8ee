/*
 * Shows a full-screen dialog that cannot be cancelled and hosts a single-shot RemoteView camera
 * scanner clipped to a centred window, reporting at most one outcome to a listener. Callers build
 * it with create, register the listener with forResult, then call open. show triggers onCreate,
 * which sizes the window to the owner activity's display and then builds the scanner and layout in
 * initView. The first error, decoded code or press of the bottom button notifies the listener,
 * clears it and dismisses. dismiss and the lifecycle forwarders share the remoteView field; once
 * released it is null, and each forwarder checks for that.
 */
package com.jalbebex.plugins.qrcodescan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.bingoogolapple.qrcode.core.ScanBoxView;

import com.huawei.hms.hmsscankit.OnErrorCallback;
import com.huawei.hms.hmsscankit.OnLightVisibleCallBack;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;
import com.jalbebex.appUniverse.R;

public class ScanDialog extends Dialog {

    /**
     * Set by forResult and cleared to null as soon as any outcome is delivered, so later callbacks
     * find no listener and report nothing.
     */
    private OnResultCallbackListener onResultCallbackListener;

    public interface OnResultCallbackListener {

        void onError(int errorTipResult);
        void onResult(HmsScan scanResult);
        void onCancel();
    }

    private static final String TAG = "ScanDialog";

    private RemoteView remoteView;
    /**
     * Filled in initWindow from the owner activity's display metrics and reused by initView for
     * the scan geometry, so initWindow must run first.
     */
    private int mScreenWidth;
    private int mScreenHeight;

    public ScanDialog(Context context) {
        super(context);
        // onCreate reads getOwnerActivity() for the window size and the scanner context, so the
        // dialog needs an Activity context.
        if(context instanceof Activity){
            setOwnerActivity((Activity)context);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_scan_view_layout);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // Order matters: initView reads mScreenWidth and mScreenHeight, which initWindow sets.
        initWindow();
        initView();
    }

    public RemoteView getRemoteView() {
        return remoteView;
    }

    public void setRemoteView(RemoteView remoteView) {
        this.remoteView = remoteView;
    }

    private void initWindow(){
        final Window window = getWindow();
        window.setBackgroundDrawableResource(R.color.transparent);
        final Display display = getWindow().getWindowManager().getDefaultDisplay();
        window.getDecorView().setPadding(0, 0, 0, 0);
        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        //设置dialog宽度为屏幕的宽度
        Point outSize = new Point();
        display.getSize(outSize);
        // For example, a 1080 by 1920 pixel display makes the window exactly that size, placed at
        // 0,0.
        mScreenWidth = getOwnerActivity().getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getOwnerActivity().getResources().getDisplayMetrics().heightPixels;
        lp.width = mScreenWidth;
        lp.height = mScreenHeight;
        lp.y = 0;
        lp.x = 0;
        window.setAttributes(lp);
    }

    private void initView(){
        int formats = 0;
        remoteView = new RemoteView.Builder().setContext(getOwnerActivity()).setContinuouslyScan(false).setFormat(formats).build();
        remoteView.setOnErrorCallback(new OnErrorCallback() {
            @Override
            public void onError(int errorTipResult) {
                // The error is forwarded and the dialog dismissed only while a listener is
                // registered. Clearing the listener right away keeps a second outcome from
                // reaching the caller.
                if(onResultCallbackListener != null){
                    onResultCallbackListener.onError(errorTipResult);
                    onResultCallbackListener = null;
                    dismiss();
                }
            }
        });
        remoteView.setOnLightVisibleCallback(new OnLightVisibleCallBack() {
            @Override
            public void onVisibleChanged(boolean b) {
                // Each time the kit reports the light as visible, switchLight toggles it.
                if (b) {
                    remoteView.switchLight();
                }
            }
        });

        remoteView.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onResult(HmsScan[] result) {
                // Empty batches and codes with an empty raw value are ignored; only the first code
                // in the array is reported.
                if (result != null && result.length > 0 && result[0] != null && !TextUtils.isEmpty(result[0].getOriginalValue())) {
                    HmsScan scanResult = result[0];
                    if(onResultCallbackListener != null){
                        onResultCallbackListener.onResult(scanResult);
                        onResultCallbackListener = null;
                        dismiss();
                    }
                }
            }
        });
        // The view is created without saved state before it is attached. It is started only after
        // it has been added to rim1 below.
        remoteView.onCreate(null);

        FrameLayout frameLayout = findViewById(R.id.rim1);
        Rect rect = new Rect();
        ScanBoxView scanBoxView = findViewById(R.id.scanBoxView);
        // The window is 60% of the width and 70% of the height, centred. At 1080 by 1920 that is
        // 648 by 1344, giving left 216, right 864, top 288 and bottom 1632.
        final int rectWidth = (int) (mScreenWidth * 0.6);
        final int rectHeight = (int) (mScreenHeight*0.7);
        rect.left = (mScreenWidth -rectWidth) / 2;
        rect.right = mScreenWidth / 2 + rectWidth / 2;
        rect.top = mScreenHeight/2 - rectHeight / 2;
        rect.bottom = mScreenHeight/2 + rectHeight / 2;
        // The drawn box is a square of 60% of (rect height minus 40). For 1344 that is 782.4,
        // truncated to 782. Its top offset is 960 - 391 - 40 = 529.
        double scanBoxSize = rectHeight-40;
        scanBoxSize *= 0.6;
        scanBoxView.setTopOffset(mScreenHeight/2 - (int)scanBoxSize / 2 - 40);
        scanBoxView.setRectHeight((int)scanBoxSize);
        scanBoxView.setRectWidth((int)scanBoxSize);
        frameLayout.addView(remoteView);

        remoteView.onStart();

        // Clips rootView to the computed rect, so only the centred window and the bar inside it
        // show over the transparent background.
        ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRect(rect.left, rect.top,rect.right,rect.bottom);
            }
        };
        FrameLayout rootView = findViewById(R.id.rootView);

        // The bar is 40 dp tall. Its bottom edge meets rect.bottom and its left edge and width
        // match the rect. At 1080 by 1920 that gives a 288 bottom margin, 216 left and 648 wide.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dip2px(getContext(),40));
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.bottomMargin =mScreenHeight - rect.bottom;
        LinearLayout bottomView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.dialog_scan_view_layout_bottom, null);
        layoutParams.leftMargin = rect.left;
        layoutParams.width = rectWidth;

        bottomView.setLayoutParams(layoutParams);
        rootView.addView(bottomView);
        rootView.setOutlineProvider(viewOutlineProvider);
        rootView.setClipToOutline(true);

        bottomView.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the error and result paths, this button dismisses even when no listener
                // is registered.
                dismiss();
                if(onResultCallbackListener != null){
                    onResultCallbackListener.onCancel();
                    onResultCallbackListener = null;
                }
            }
        });

    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 40 dp at density
     * 2.75 gives 110.5, returned as 110.
     */
    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static ScanDialog create(Activity activity){
        return new ScanDialog(activity);
    }

    /**
     * Without a listener, errors and decoded codes neither reach anyone nor dismiss the dialog.
     */
    public void forResult(OnResultCallbackListener mOnResultCallbackListener){
        this.onResultCallbackListener = mOnResultCallbackListener;
    }

    public ScanDialog open(){
        show();
        return this;
    }

    @Override
    public void onStop() {
        if (remoteView == null) {
            return;
        }
        try {
            remoteView.onPause();
            remoteView.onStop();
        } catch (Exception e) {
            Log.e(TAG, "onStop failed", e);
        }
    }

    public void onResume() {
        if (remoteView == null) {
            return;
        }
        remoteView.onResume();
    }

    public void onDestroy() {
        releaseRemoteView();
    }

    @Override
    public void onStart() {
        if (remoteView == null) {
            return;
        }
        remoteView.onStart();
    }

    @Override
    public void dismiss() {
        // Releasing before super.dismiss shuts the camera down on every dismissal path, including
        // the three callbacks above.
        releaseRemoteView();
        super.dismiss();
    }

    /**
     * Pauses, stops and destroys the remote scanning view, then drops the reference.
     */
    private void releaseRemoteView() {
        if (remoteView == null) {
            return;
        }
        try {
            remoteView.onPause();
            remoteView.onStop();
            remoteView.onDestroy();
        } catch (Exception e) {
            Log.e(TAG, "releaseRemoteView failed", e);
        }
        // Cleared even when teardown threw, so later lifecycle calls become no-ops.
        remoteView = null;
    }
}
