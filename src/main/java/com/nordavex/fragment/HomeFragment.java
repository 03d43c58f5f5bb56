/*
 * Runs the main control screen of MainActivity, showing intensity, session time and serial number,
 * and turning button presses into one-byte commands written through activity.write with
 * BleService.COMMAND. Increase and decrease send one command per tap. When held past the
 * long-press timeout, they also repeat through handler-posted runnables every 250 ms, stopped by
 * release, by the label limits, or by view destruction. The shown values live in the App
 * singleton: onPause copies the labels there and onResume reads them back, together with the pause
 * state. Every button is ignored unless AppConstant.enableUIClickOfHomeFrg is set.
 */
package com.nordavex.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordavex.App;
import com.nordavex.R;
import com.nordavex.activities.BleService;
import com.nordavex.activities.MainActivity;
import com.nordavex.activities.SessionUploadService;
import com.nordavex.apputils.AppConstant;
import com.nordavex.apputils.L;

public class HomeFragment extends Fragment {

    public TextView ivTime;
    public TextView ivTimeMin;
    private Vibrator myVib;
    public TextView tvSerialNumber;
    public MainActivity activity;
    public ImageView btnIncrease, btnDecrease, btnPause, btnstop, imgWarningTop, imgWarningBottom, imgPad;
    public ImageView btnPower, btnReadData;
    public TextView ivIntencity, ivError;
    private Animation animBlink;
    public Dialog dialog;
    /**
     * Each Handler is created with the fragment and posts to that thread's looper; increase and
     * decrease have separate handlers so each cancels only its own runnable.
     */
    Handler handlerINC = new Handler();
    Handler handlerDEC = new Handler();
    /**
     * Set and cleared by the touch listener and read on every run of increment, so a run that
     * fires after release sees false and stops instead of rescheduling.
     */
    boolean isIncrement = false;
    // Repeats the increase command while the button is held down
    Runnable increment = new Runnable() {
        @Override
        public void run() {

            L.e("");

            if (isIncrement) {
                byte[] bytes = {3};
                activity.write(bytes, BleService.COMMAND);
                // Reschedules itself, so a hold keeps sending every 250 ms. Worked: with a
                // long-press timeout of T ms, a hold released at T+600 ms sends at T, T+250 and
                // T+500. The click on release then sends one more.
                handlerINC.postDelayed(increment, 250);
            } else {
                handlerINC.removeCallbacks(increment);
            }
        }
    };
    boolean isDecrrement = false;
    // Repeats the decrease command while the button is held down
    Runnable decrement = new Runnable() {
        @Override
        public void run() {

            L.e("");

            if (isDecrrement) {
                byte[] bytes = {4};
                activity.write(bytes, BleService.COMMAND);
                // Same schedule as increment, on its own handler and with the same byte the
                // decrease tap sends.
                handlerDEC.postDelayed(decrement, 250);
            } else {
                handlerDEC.removeCallbacks(decrement);
            }
        }
    };

    /**
     * Besides binding views, this makes the host's battery and Bluetooth icons visible, so
     * activity must already be assigned, as onCreateView does before calling it.
     */
    private void findViews(View view) {
        ivIntencity = (TextView) view.findViewById(R.id.ivIntencity);
        ivTime = (TextView) view.findViewById(R.id.ivTime);
        ivTimeMin = (TextView) view.findViewById(R.id.ivTimeMin);
        ivError = (TextView) view.findViewById(R.id.ivError);

        tvSerialNumber = (TextView) view.findViewById(R.id.tvSerialNumber);
        btnIncrease = (ImageView) view.findViewById(R.id.btnIncrease);
        btnDecrease = (ImageView) view.findViewById(R.id.btnDecrease);
        btnPause = (ImageView) view.findViewById(R.id.btnPause);
        btnstop = (ImageView) view.findViewById(R.id.btnStop);
        imgWarningTop = (ImageView) view.findViewById(R.id.imgWarningTop);
        imgWarningBottom = (ImageView) view.findViewById(R.id.imgWarningBottom);
        activity.imgbattery.setVisibility(View.VISIBLE);
        activity.imgblootuth.setVisibility(View.VISIBLE);
        imgPad = (ImageView) view.findViewById(R.id.imgPad);
    }

    /**
     * Fades the two time labels between transparent and opaque over 500 ms, reversing and
     * repeating until cleared, after a 500 ms start offset. One animation object is reused across
     * both labels and later calls. Passing false clears and re-shows the labels only once an
     * animation has been created.
     */
    public void blinkText(boolean blink) {
        if (blink) {
            if (animBlink == null) {
                animBlink = new AlphaAnimation(0.0f, 1.0f);
            }

            animBlink.setDuration(500);
            animBlink.setStartOffset(500);
            animBlink.setRepeatMode(Animation.REVERSE);
            animBlink.setRepeatCount(Animation.INFINITE);
            if (ivTime != null) {
                ivTime.startAnimation(animBlink);
            }
            if (ivTimeMin != null) {
                ivTimeMin.startAnimation(animBlink);
            }

        } else {
            if (animBlink != null) {
                if (ivTime != null) {
                    ivTime.clearAnimation();
                    ivTime.setVisibility(View.VISIBLE);
                }

                if (ivTimeMin != null) {
                    ivTimeMin.clearAnimation();
                    ivTimeMin.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores what onPause saved, so a rebuilt view shows what the previous one did; an empty
        // stored duration is displayed as "00:00".
        ivIntencity.setText(App.getInstance().Intensity);
        if (ivTime != null && App.getInstance() != null && App.getInstance().myUsage.duration != null) {
            if (TextUtils.isEmpty(App.getInstance().myUsage.duration)) {
                ivTime.setText("00:00");
            } else {
                ivTime.setText(App.getInstance().myUsage.duration);
            }

        }

        tvSerialNumber.setText(App.getInstance().Serialnumber);

        // While the App singleton reports pause, the pause button is drawn at half opacity and the
        // timer blinks; otherwise both return to normal.
        if (App.getInstance().isPause) {
            btnPause.setAlpha(0.5f);
            blinkText(true);
        } else {
            blinkText(false);
            btnPause.setAlpha(1.0f);
        }


    }

    @Override
    public void onPause() {
        super.onPause();

        L.e("");
        // Saves the labels' current text so onResume, in this or a new instance, can put it back.
        App.getInstance().Intensity = ivIntencity.getText().toString();

        App.getInstance().Serialnumber = tvSerialNumber.getText().toString();
    }

    public Intent sessionServer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        L.e("");

        // Intent for SessionUploadService built against the host activity; this class only creates
        // it.
        sessionServer = new Intent(getActivity(), SessionUploadService.class);
        if (ivIntencity != null && App.getInstance() != null && App.getInstance().Intensity != null) {
            ivIntencity.setText(App.getInstance().Intensity);
        }
        if (ivTime != null && App.getInstance() != null && App.getInstance().myUsage.duration != null) {
            if (TextUtils.isEmpty(App.getInstance().myUsage.duration)) {
                ivTime.setText("00:00");
            } else {
                ivTime.setText(App.getInstance().myUsage.duration);
            }

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A held button's repeats end with the view.
        handlerINC.removeCallbacks(increment);
        handlerDEC.removeCallbacks(decrement);

        L.e("");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_home, container, false);
        L.e("");
        // Both the current and the last screen are recorded as HOME in the shared App state.
        App.screen = App.SCREEN.HOME;
        App.lastscreen = App.SCREEN.HOME;
        activity = ((MainActivity) getActivity());
        activity.llleft.setVisibility(View.GONE);
        activity.imgbattery.setVisibility(View.VISIBLE);

        myVib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // The current usage record is persisted through the host's preference helper each time the
        // view is built.
        activity.preferenceHelper.putMyUsage(App.getInstance().myUsage);
        // Must come before the listeners below, which use the fields findViews assigns.
        findViews(view);
        btnIncrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppConstant.enableUIClickOfHomeFrg) {
                    // The label gates the command: empty text, a bare "%" or exactly "100 %" sends
                    // nothing and skips the vibration. Any other text, such as "40 %", vibrates
                    // for 50 ms and writes the byte.
                    if (!TextUtils.isEmpty(ivIntencity.getText().toString()) && !ivIntencity.getText().toString().trim().equals("%") && !ivIntencity.getText().toString().equals("100 %")) {
                        myVib.vibrate(50);
                        byte[] bytes = {3};
                        activity.write(bytes, BleService.COMMAND);
                    }
                }
            }
        });

        btnDecrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppConstant.enableUIClickOfHomeFrg) {
                    // Same gate as increase, with exactly "0 %" as the limit that blocks the
                    // command.
                    if (!TextUtils.isEmpty(ivIntencity.getText().toString()) && !ivIntencity.getText().toString().trim().equals("%") && !ivIntencity.getText().toString().equals("0 %")) {
                        myVib.vibrate(50);
                        byte[] bytes = {4};
                        activity.write(bytes, BleService.COMMAND);
                    }
                }
            }
        });


        // A press held past the long-press timeout starts the repeating sender, and release (or a
        // cancelled touch) stops it. Returning false leaves the event to the view, so the click
        // listener still fires on release and sends one more step.
        btnIncrease.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (AppConstant.enableUIClickOfHomeFrg) {
                    if (!TextUtils.isEmpty(ivIntencity.getText().toString()) && !ivIntencity.getText().toString().trim().equals("%") && !ivIntencity.getText().toString().equals("100 %")) {

                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            L.e("");
                            isIncrement = true;
                            // Only the first repeat waits the platform long-press timeout, and
                            // later ones follow increment's own 250 ms delay. A quick tap is
                            // released before this fires, so it sends just the click's single
                            // command.
                            handlerINC.postDelayed(increment, ViewConfiguration.getLongPressTimeout());

                        }
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                            L.e("");
                            isIncrement = false;
                            handlerINC.removeCallbacks(increment);

                        }
                    } else {
                        // Once the label shows a limit, any touch event cancels the pending or
                        // running repeat, so a hold stops at the first event after "100 %"
                        // appears.
                        isIncrement = false;
                        handlerINC.removeCallbacks(increment);
                    }
                }
                return false;
            }
        });


        btnDecrease.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (AppConstant.enableUIClickOfHomeFrg) {
                    if (!TextUtils.isEmpty(ivIntencity.getText().toString()) && !ivIntencity.getText().toString().trim().equals("%") && !ivIntencity.getText().toString().equals("0 %")) {

                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            isDecrrement = true;
                            // Same timing as the increase hold, ended by release, cancel or the "0
                            // %" limit.
                            handlerDEC.postDelayed(decrement, ViewConfiguration.getLongPressTimeout());

                        }
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                            isDecrrement = false;
                            handlerDEC.removeCallbacks(decrement);

                        }
                    } else {
                        isDecrrement = false;
                        handlerDEC.removeCallbacks(decrement);
                    }
                }
                return false;
            }
        });

        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppConstant.enableUIClickOfHomeFrg) {
                    byte[] bytes = {2};
                    activity.write(bytes, BleService.COMMAND);
                }
            }
        });


        btnstop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (AppConstant.enableUIClickOfHomeFrg) {
                    byte[] bytes = {1};
                    activity.write(bytes, BleService.COMMAND);

                    // After the byte is written, the host's stop dialog is shown only while App's
                    // isStart flag is false.
                    if (!App.getInstance().isStart) {
                        activity.stopDialog();
                    }
                }
            }
        });

        imgPad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppConstant.enableUIClickOfHomeFrg) {
                    L.e("");
                    // Hands navigation to the host activity's pad placement screen.
                    activity.moveToPadPlacement();
                }
            }
        });
        return view;
    }

    public void showPrograss() {
        // The shared progress dialog is shown and hidden only while App's proceedAnyWay is false;
        // otherwise both calls do nothing.
        if (!App.getInstance().proceedAnyWay) {
            AppConstant.showSimpleProgressDialog(getActivity());
        }
    }

    public void hidePrograss() {
        if (!App.getInstance().proceedAnyWay) {
            AppConstant.removeSimpleProgressDialog();
        }
    }

}
