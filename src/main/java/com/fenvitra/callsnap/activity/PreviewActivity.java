package com.fenvitra.callsnap.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;
import com.fenvitra.callsnap.op.CamOp;
import com.fenvitra.callsnap.op.CamOpCamera;
import com.fenvitra.callsnap.op.CamOpData;
import com.fenvitra.callsnap.op.CamOpSelfie;
import com.fenvitra.callsnap.op.CameraPreview2;
import com.fenvitra.callsnap.op.Op;
import com.fenvitra.callsnap.support.LocationHelper;
import com.fenvitra.callsnap.ui.RotateLayout;

/**
 * The capture screen: the live camera preview under the controls of the active op. The camera op
 * runs all the time; the selfie op takes its place while a selfie is taken. Every control is drawn
 * from what the active op reports. While it is open the place is looked up; it is shown at the top,
 * stamped on the pictures, and a tap on it steps to the next address field.
 */
public class PreviewActivity extends Activity implements Op.ICommonListener, CamOpCamera.OnCameraListener,
        CamOpSelfie.OnSelfieListener, View.OnClickListener, LocationHelper.OnLocationCallback {
    static final String EXTRA_PHONE_NUMBER = "phone_number";
    static final String EXTRA_DEMO_MODE = "demo_mode";
    static final String EXTRA_TOP_MARGIN = "top_margin";

    MyApplication mApp;
    CameraPreview2 mPreview;
    CamOpData mData;
    CamOpCamera mCamOp;
    CamOpSelfie mSelfieOp;
    CamOp mOp;                          // the op now shown
    Bitmap mSelfie;                     // the accepted selfie, drawn into the next pictures
    boolean mSelfieSwitchedFacing;      // the selfie turned to the front camera, so turn back after
    LocationHelper mLoc;

    ImageView mPicture;
    TextView mInstructions, mLocation;
    Button mSnap;
    ImageButton mLowerLeft, mLowerRight, mUpperRight;
    ToggleButton mFlash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (MyApplication) getApplication();
        setContentView(R.layout.preview);

        mPreview = new CameraPreview2(this);
        RelativeLayout root = (RelativeLayout) findViewById(R.id.preview_root);
        root.addView(mPreview, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mPreview.setRotateLayout((RotateLayout) findViewById(R.id.focus_rotate));

        mPicture = (ImageView) findViewById(R.id.picture);
        mInstructions = (TextView) findViewById(R.id.instructions);
        mSnap = (Button) findViewById(R.id.snap);
        mLowerLeft = (ImageButton) findViewById(R.id.lower_left);
        mLowerRight = (ImageButton) findViewById(R.id.lower_right);
        mUpperRight = (ImageButton) findViewById(R.id.upper_right);
        mFlash = (ToggleButton) findViewById(R.id.flash);
        mLocation = (TextView) findViewById(R.id.location);
        for (View v : new View[] { mSnap, mLowerLeft, mLowerRight, mUpperRight, mFlash, mLocation }) {
            v.setOnClickListener(this);
        }

        Intent intent = getIntent();
        mData = new CamOpData(this, mPreview);
        mData.setPhoneNumber(intent.getStringExtra(EXTRA_PHONE_NUMBER));
        mData.setDemoMode(intent.getBooleanExtra(EXTRA_DEMO_MODE, false));
        mData.setTopMargin(intent.getIntExtra(EXTRA_TOP_MARGIN, 0));

        mCamOp = new CamOpCamera(mData, this);
        mCamOp.setListener(this);
        mOp = mCamOp;

        mApp.setLaunchedPreview(true);
        mLoc = mApp.getLocHelper();
        mLoc.requestLocationUpdate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPreview.stopPreview();         // gives the camera back; refresh reopens it
    }

    @Override
    protected void onDestroy() {
        mLoc.cancelLocationUpdate();
        mOp.deactivate();
        if (mSelfieOp != null) {
            mSelfieOp.cleanup();
        }
        mCamOp.cleanup();
        mData.clearSendInfo();
        mPreview.stopPreview();
        super.onDestroy();
    }

    /**
     * Draws the screen from the active op. The preview restarts when the op asks for it (after a
     * capture the camera has stopped its preview) or when it is not running yet.
     */
    void refresh() {
        CamOp op = mOp;
        CamOp.PreviewStatus status = op.getPreviewStatus();
        if (status == CamOp.PreviewStatus.ON) {
            if (op.chkResetPreview() || !mPreview.isPreviewOn()) {
                mPreview.reopen();
            }
            mPreview.setVisibility(View.VISIBLE);
        } else {
            mPreview.setVisibility(status == CamOp.PreviewStatus.GONE ? View.GONE : View.INVISIBLE);
        }

        Bitmap picture = op.getPicture();
        mPicture.setImageBitmap(picture);
        mPicture.setVisibility(picture != null ? View.VISIBLE : View.GONE);

        mSnap.setText(op.getSnapBtnText());
        mSnap.setCompoundDrawablesWithIntrinsicBounds(0, op.getSnapButtonImage(), 0, 0);
        mSnap.setEnabled(!op.isProcessing());
        showImage(mLowerLeft, op.getLowerLeftResImageId());
        showImage(mLowerRight, op.getLowerRightResImageId());
        showImage(mUpperRight, op.getActionIdUpperRight());

        int instructions = op.getInstructionsResId();
        if (instructions != 0) {
            mInstructions.setText(instructions);
        }
        mInstructions.setVisibility(instructions != 0 ? View.VISIBLE : View.GONE);

        mFlash.setVisibility(mData.hasFlash() && op.isFlashOkay() ? View.VISIBLE : View.GONE);
        mFlash.setChecked(mData.isFlashOn());
        showLocation();
    }

    /** The place found, shown while the active op allows it; empty once past the last field. */
    void showLocation() {
        mLocation.setText(mLoc.getLocationString());
        mLocation.setVisibility(mLoc.hasAddress() && mOp.isLocationOkay() ? View.VISIBLE : View.GONE);
    }

    void showImage(ImageButton button, int resId) {
        if (resId != 0) {
            button.setImageResource(resId);
        }
        button.setVisibility(resId != 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.snap) {
            mOp.snap();
        } else if (id == R.id.lower_left) {
            mOp.opActionLowerLeft();
        } else if (id == R.id.lower_right) {
            mOp.opActionLowerRight();
        } else if (id == R.id.upper_right) {
            mOp.opActionUpperRight();
        } else if (id == R.id.flash) {
            mPreview.toggleFlash();
        } else if (id == R.id.location) {
            mLoc.incLocationSelector();
        }
        if (!isFinishing()) {
            refresh();
        }
    }

    void startSelfie() {
        mSelfieOp = new CamOpSelfie(mData, this);
        mSelfieOp.setListener(this);
        mOp = mSelfieOp;
        // a selfie is taken with the front camera where there is one
        mSelfieSwitchedFacing = !mData.isUseFrontCamera() && mPreview.switchFacing();
    }

    void endSelfie(boolean accept) {
        if (accept) {
            mSelfie = mSelfieOp.getSelfie();
        }
        mSelfieOp.cleanup();
        mSelfieOp = null;
        mOp = mCamOp;
        if (!(mSelfieSwitchedFacing && mPreview.switchFacing())) {
            mPreview.reopen();          // the selfie's capture stopped the preview
        }
        mSelfieSwitchedFacing = false;
    }

    void openGallery() {
        GalleryActivity.SetHome(PromisesActivity.class);
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra(EXTRA_PHONE_NUMBER, mData.getPhoneNumber());
        startActivity(intent);
    }

    // ---- Op.ICommonListener

    @Override
    public void onSendCancelled() {
        refresh();
    }

    @Override
    public void onSent() {
        finish();
    }

    // ---- CamOpCamera.OnCameraListener and CamOpSelfie.OnSelfieListener

    @Override
    public void onProcessed(boolean success) {
        refresh();
    }

    /** The camera op's gallery action, or the selfie op's cancel. */
    @Override
    public void onLowerLeftAction() {
        if (mOp == mSelfieOp) {
            endSelfie(false);
        } else {
            openGallery();
        }
    }

    @Override
    public void onLowerRightAltAction() {
        startSelfie();
    }

    @Override
    public void onSwitchFacing() {
        mPreview.switchFacing();
    }

    @Override
    public Bitmap getSelfie() {
        return mSelfie;
    }

    @Override
    public void onLowerRightAction() {
        endSelfie(true);
    }

    // ---- LocationHelper.OnLocationCallback

    @Override
    public void onLocationUpdate(String location) {
        // the first field, the second address line, is often empty: then the first one set is shown
        if (location == null && mLoc.getLocationSelector() == 1) {
            mLoc.incLocationSelector();
        }
        showLocation();         // not refresh: that would reopen the camera while the screen is paused
    }
}
