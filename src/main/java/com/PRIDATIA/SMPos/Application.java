/*
 * Hosts a stack of view-based screens inside one frame with id 1, drives their lifecycle from this
 * activity's own callbacks, and forwards USB broadcasts to AppContext.screenHandler. Static fields
 * are shared across activity instances: currentActivity is set only between onResume and onPause,
 * and dialogs posted while it is null are queued and shown on the next resume. A single wait
 * overlay is added to the window manager and tracked in a static field. Results from
 * launchForResult are stored by onActivityResult and handed to the callback in the following
 * onResume. Below API 19, touch handling lets a downward drag from the header briefly reveal the
 * status bar. TerminalScreen is the root screen; its view is a two-page Pager fed by PageAdapter.
 */
package com.PRIDATIA.SMPos;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Instance fields hold per-activity touch, theme and result state. Static fields outlive a
 * recreated activity, so queued dialogs and the registered screens carry over to the next
 * instance.
 */
public final class Application extends Activity {
    /**
     * Custom broadcast action that is matched in usbReceiver; a granted permission on it calls
     * signalReady on the screen handler.
     */
    static String USB_PERMISSION_ACTION = "com.PRIDATIA.SMPos.action.USB_PERMISSION";
    /**
     * Custom broadcast action whose intent is passed unchanged to the screen handler's
     * onIntentStop.
     */
    static String USBDEV_PERMISSION_ACTION = "com.PRIDATIA.SMPos.action.USBDEV_PERMISSION";
    static String COMPANY_NAME = "Sample Vendor Ltd";
    private static boolean firstLaunch = true;
    /**
     * Non-null only between onResume and onPause. showDialog, enterImmersiveMode and the touch
     * handler all treat null as "not in the foreground".
     */
    private static Activity currentActivity = null;
    /**
     * Raw FIFO list of DialogFragment objects waiting for a resumed activity; onResume drains it
     * from index 0.
     */
    private static final ArrayList pendingDialogs = new ArrayList();
    /**
     * The single wait overlay view, or null when none is shown; showWaitOverlay adds a window only
     * while this is null.
     */
    private static View waitOverlay = null;
    /**
     * Starts at 0, and style resource ids are never 0, so the first applyTheme call always takes
     * the theme-change branch.
     */
    private int currentTheme = 0;
    /**
     * Set by onStart and cleared by the next onResume, so only a resume that follows a start runs
     * AppContext.onAppResumed; a resume after a plain pause takes the other branch.
     */
    private boolean needsReload = false;
    /**
     * Filled by onActivityResult and cleared again in onResume after the callback has run.
     */
    private Intent resultData = null;
    /**
     * Together with touchStartY, the position of the ACTION_DOWN that began a pull gesture; a
     * touchStartY below 0 means no gesture is being tracked.
     */
    private float touchStartX = -1.0f;
    private float touchStartY = -1.0f;
    /**
     * Height of the header_logo view, measured lazily by dispatchTouchEvent; it stays -1 until
     * that view has been laid out.
     */
    private float headerHeight = -1.0f;
    /**
     * Together with the next two fields, a snapshot of AppContext's three options taken when
     * applyTheme last acted, used to detect later changes.
     */
    private boolean lastOptionOne = false;
    private boolean lastOptionTwo = false;
    private boolean lastOptionThree = false;
    /**
     * Non-null while a result launched through launchForResult is still waiting to be delivered.
     */
    private ResultCallback resultCallback = null;
    private int resultCode = 0;
    /**
     * Mirrors the latest onWindowFocusChanged value. Immersive mode is entered only while the
     * window has focus.
     */
    private boolean hasWindowFocus = false;
    /**
     * Maps each USB action to one screen handler method, reading AppContext.screenHandler afresh
     * in each branch and skipping the call when it is null. Any exception is logged, so onReceive
     * never throws. Actions registered in onCreate that have no branch here fall through every
     * test.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context paramContext, Intent paramIntent) {
            try {
                String str = paramIntent.getAction();
                ScreenHandler tunnel;
                if (USB_PERMISSION_ACTION.equals(str)) {
                    // A missing extra defaults to false and counts as denied. A grant is acted on
                    // only while AppContext.activity is set.
                    boolean bool = paramIntent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (bool && AppContext.activity != null) {
                        tunnel = AppContext.screenHandler;
                        if (tunnel != null) {
                            tunnel.signalReady();
                        }
                    }
                } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(str)) {
                    tunnel = AppContext.screenHandler;
                    if (tunnel != null) {
                        tunnel.stopIfConnected();
                    }
                } else if (USBDEV_PERMISSION_ACTION.equals(str)) {
                    tunnel = AppContext.screenHandler;
                    if (tunnel != null) {
                        tunnel.onIntentStop(paramIntent);
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(str)) {
                    tunnel = AppContext.screenHandler;
                    if (tunnel != null) {
                        tunnel.onIntentStart(paramIntent);
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(str)) {
                    tunnel = AppContext.screenHandler;
                    if (tunnel != null) {
                        tunnel.onIntentUpdate(paramIntent);
                    }
                }

            } catch (Exception e) {
                AppContext.logError(e);
            }
        }
    };

    /**
     * Receives the result code and data of the activity started by launchForResult. onResume calls
     * it once, after which it is dropped.
     */
    interface ResultCallback {
        void onResult(int resultCode, Intent resultData);
    }

    /**
     * The return value tells the touch handler whether a pull gesture may start. It returns true
     * when there is no resumed activity or no focus, and also when it has just switched to
     * fullscreen. It returns false only when the window was already fullscreen.
     */
    private final boolean enterImmersiveMode() {
        if (currentActivity == null || hasWindowFocus == false) {
            return true;
        }

        Window window = getWindow();
        // Already fullscreen: returning false lets an ACTION_DOWN near the header begin tracking.
        if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            return false;
        }

        View decorView = window.getDecorView();
        // Sets both the window flag and the decor view's system UI flags so the status bar is
        // hidden and the layout extends beneath it.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        return true;
    }

    /**
     * Does nothing when no overlay is shown. A null label falls back to the msg_cancel string. Any
     * failure, such as a missing wait_button, is swallowed.
     */
    static final void showWaitButton(View.OnClickListener listener, String label, Activity activity) {
        try {
            View target = waitOverlay;
            if (target == null) {
                return;
            }
            Button button = (Button) target.findViewById(R.id.wait_button);
            String text = label;
            if (label == null) {
                text = AppContext.getResourceString(R.string.msg_cancel);
            }
            button.setText(text);
            button.setOnClickListener(listener);
            button.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * While no activity is resumed, the dialog is queued and shown later by onResume. Otherwise it
     * is shown at once with its class name as the fragment tag.
     */
    static final void showDialog(DialogFragment dialog) {
        if (currentActivity == null) {
            pendingDialogs.add(dialog);
            return;
        }

        FragmentManager manager = currentActivity.getFragmentManager();
        String name = dialog.getClass().getName();
        dialog.show(manager, name);
    }

    /**
     * Removes the overlay through the given activity's window manager and forgets it, so a later
     * showWaitOverlay can add a new one. Errors are swallowed.
     */
    static final void hideWaitOverlay(Activity activity) {
        try {
            if (waitOverlay == null) {
                return;
            }
            activity.getWindowManager().removeView(waitOverlay);
            waitOverlay = null;
        } catch (Exception e) {
        }
    }

    /**
     * A null text falls back to the msg_wait string. Nothing happens while no overlay is shown.
     */
    static final void setWaitText(String text, Activity activity) {
        try {
            if (waitOverlay == null) {
                return;
            }
            String str = text;
            if (text == null) {
                str = AppContext.getResourceString(R.string.msg_wait);
            }
            ((TextView) waitOverlay.findViewById(R.id.wait_string)).setText(str);
        } catch (Exception e) {
        }
    }

    /**
     * Adds the overlay as its own application window, sized to its content, fullscreen and dimming
     * what lies behind it. It runs only when an activity is given and no overlay already exists,
     * so repeated calls do not stack windows.
     */
    static final void showWaitOverlay(Activity activity) {
        try {
            if (activity != null && waitOverlay == null) {
                WindowManager manager = activity.getWindowManager();
                // Id 1 is the HideKeyboardLayout set as the content view in onCreate. Because it
                // is inflated with attachToRoot false, the root only supplies layout parameters
                // and the overlay is not added to it.
                ViewGroup root = (ViewGroup) activity.findViewById(1);
                LayoutInflater inflater = activity.getLayoutInflater();
                View overlay = inflater.inflate(R.layout.msg_wait, root, false);
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                        PixelFormat.TRANSLUCENT
                );
                // With FLAG_DIM_BEHIND set, this dims everything behind the overlay to 25 percent.
                params.dimAmount = 0.25f;
                manager.addView(overlay, params);
                // Recorded only after addView succeeds, so a failed add leaves no overlay
                // registered.
                waitOverlay = overlay;
                final View content = waitOverlay.findViewById(R.id.wait_ll);
                // The wait_ll content is made visible 200 ms after the window is added; if
                // hideWaitOverlay runs first, setting visibility on the detached view has no
                // visible effect.
                waitOverlay.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            content.setVisibility(View.VISIBLE);
                        } catch (Exception ex) {
                        }
                    }
                }, 200);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resets any earlier result, stores the callback and starts the activity with request code 2,
     * which onActivityResult matches. If starting fails, the callback is dropped before the
     * exception is rethrown, so onResume will not deliver a stale result.
     */
    final void launchForResult(Intent paramIntent, ResultCallback paramResultCallback) {
        try {
            this.resultCode = 0;
            this.resultData = null;
            this.resultCallback = paramResultCallback;
            startActivityForResult(paramIntent, 2);
        } catch (Exception e2) {
            resultCallback = null;
            throw e2;
        }
    }

    /**
     * Stores the callback in AppContext.callback before any checks. Returns true only when the
     * device reports a camera and ScanFragment.startScan accepts the request. Exceptions are shown
     * as an error dialog and yield false.
     */
    final boolean requestCamera(String paramString, MainController.Callback paramCallback) {
        try {
            AppContext.callback = paramCallback;
            PackageManager packages = getPackageManager();
            if (packages.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) && ScanFragment.startScan(paramString)) {
                return true;
            }
        } catch (Exception e) {
            Dialogs.showErrorFromException(e);
        }
        return false;
    }

    /**
     * While AppContext.inputMode is 13, events with no flags are consumed here. Otherwise a
     * DialogFragment found under id 0 gets the key through its dialog's decor view, and everything
     * else goes to the top screen. An exception counts as consumed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent paramKeyEvent) {
        try {
            if (AppContext.inputMode == 13)
                if (paramKeyEvent.getFlags() == 0)
                    return true;
            FragmentManager manager = this.getFragmentManager();
            Fragment fragment = manager.findFragmentById(0);
            if (fragment != null && fragment instanceof DialogFragment) {
                DialogFragment dialog = (DialogFragment) fragment;
                return dialog.getDialog().getWindow().getDecorView().dispatchKeyEvent(paramKeyEvent);
            }
            // Screen.dispatchKey also returns true (consumed) when screens are not resumed or the
            // stack is empty.
            return Screen.dispatchKey(paramKeyEvent);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Only below API 19 does this track a pull gesture. For example, with a header 80 px high, a
     * down at (30,30) in fullscreen starts tracking because 30 is less than 40. A move to (35,75)
     * gives deltaX 5 and deltaY 45; 45 exceeds 40, so the status bar is shown and fullscreen
     * returns after 3000 ms. Every event still reaches the superclass.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent paramMotionEvent) {
        try {
            if (Build.VERSION.SDK_INT < 19) {
                Window window = getWindow();

                // The header may not be laid out yet; while its height is 0 the event passes
                // through and measuring is retried on the next event.
                if (this.headerHeight <= 0) {
                    View view = findViewById(R.id.header_logo);
                    if (view == null) {
                        return super.dispatchTouchEvent(paramMotionEvent);
                    }
                    this.headerHeight = view.getHeight();
                    if (this.headerHeight <= 0) {
                        return super.dispatchTouchEvent(paramMotionEvent);
                    }
                }

                int action = paramMotionEvent.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Lift or cancel ends any gesture being tracked.
                        if (this.touchStartY < 0) {
                            break;
                        }

                        this.touchStartY = -1;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (this.touchStartY < 0) {
                            return super.dispatchTouchEvent(paramMotionEvent);
                        }
                        float x = paramMotionEvent.getX();
                        float y = paramMotionEvent.getY();

                        float deltaX = Math.abs(x - this.touchStartX);
                        float deltaY = Math.abs(y - this.touchStartY);

                        // The drag must be mainly vertical; the signed delta then requires a
                        // downward move of more than half the header height.
                        if (deltaY > deltaX) {
                            deltaY = y - this.touchStartY;
                            if (deltaY > this.headerHeight / 2) {
                                this.touchStartY = -1;
                                View decorView = window.getDecorView();
                                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                                // enterImmersiveMode rechecks focus and the resumed activity when
                                // it runs, so nothing changes if the app has lost focus within the
                                // 3 seconds.
                                decorView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        enterImmersiveMode();
                                    }
                                }, 3000);
                                return super.dispatchTouchEvent(paramMotionEvent);
                            }

                        }

                        break;
                    // A down starts tracking only when the window was already fullscreen and the
                    // touch lies within the top half of the header height; a down that just
                    // re-entered fullscreen is passed on untracked.
                    case MotionEvent.ACTION_DOWN:
                        if (currentActivity == null || hasWindowFocus == false) {
                            return super.dispatchTouchEvent(paramMotionEvent);
                        }

                        if (enterImmersiveMode()) {
                            return super.dispatchTouchEvent(paramMotionEvent);
                        }

                        float downX = paramMotionEvent.getX();
                        float downY = paramMotionEvent.getY();
                        if (downY > this.headerHeight / 2) {
                            return super.dispatchTouchEvent(paramMotionEvent);
                        }
                        this.touchStartX = downX;
                        this.touchStartY = downY;
                        break;
                }
            }
            return super.dispatchTouchEvent(paramMotionEvent);
        } catch (Exception e) {
        }
        // Reached only when an exception was thrown; the event is reported as consumed.
        return true;
    }

    /**
     * Maps displayMode 1 to GrayMetal, 2 to Light, and anything else to Blue. A new theme is set
     * on both the application and the activity, then screens are rebuilt. With the same theme, a
     * change in any of the three options refreshes the snapshot and calls
     * MainController.showProgress; otherwise nothing happens.
     */
    final void applyTheme() {
        try {
            int newTheme = 0;
            switch (AppContext.displayMode) {
                case 1:
                    newTheme = R.style.Theme_GrayMetal;
                    break;
                case 2:
                    newTheme = R.style.Theme_Light;
                    break;
                case 0:
                default:
                    newTheme = R.style.Theme_Blue;
                    break;
            }

            if (this.currentTheme != newTheme) {
                this.lastOptionOne = AppContext.optionOne;
                this.lastOptionTwo = AppContext.optionTwo;
                this.lastOptionThree = AppContext.optionThree;
                getApplicationContext().setTheme(newTheme);
                setTheme(newTheme);
                // Drops every screen to state 1, which destroys its views, then raises them back
                // so the views are inflated again with the new theme.
                Screen.reapplyState();
                this.currentTheme = newTheme;
            } else if ((this.lastOptionOne != AppContext.optionOne) || (AppContext.optionTwo != this.lastOptionTwo) || (AppContext.optionThree != this.lastOptionThree)) {
                this.lastOptionOne = AppContext.optionOne;
                this.lastOptionTwo = AppContext.optionTwo;
                this.lastOptionThree = AppContext.optionThree;
                MainController.showProgress();
                return;
            }
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }

    /**
     * Only request code 2 with a pending callback is recorded. Delivery waits for onResume, which
     * the platform calls after onActivityResult.
     */
    @Override
    protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
        super.onActivityResult(paramInt1, paramInt2, paramIntent);
        if (paramInt1 == 2) {
            try {
                if (resultCallback != null) {
                    this.resultCode = paramInt2;
                    this.resultData = paramIntent;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * AppContext is initialised first. The id-1 frame is installed before any screen needs it, and
     * the theme is applied before the first screen inflates. TerminalScreen is registered only
     * when the static stack is empty, because a recreated activity finds the previous screens
     * still listed. attachActivity then rebuilds their views in this instance's frame.
     */
    @Override
    public final void onCreate(Bundle paramBundle) {
        try {
            super.onCreate(paramBundle);
            AppContext.init(this);
            HideKeyboardLayout view = new HideKeyboardLayout(this);
            // Screen.moveToState and showWaitOverlay find this container by id 1.
            view.setId(1);
            setContentView(view);
            ActionBar actionBar = getActionBar();
            actionBar.hide();
            applyTheme();
            if (Screen.getScreenCount() == 0) {
                TerminalScreen screen = new TerminalScreen();
                screen.register();
            }
            // If another activity was attached, its screens are torn down to state 0 first; all
            // screens are then raised to state 2, creating their views here.
            Screen.attachActivity(this);
            if (MainController.isLocked()) {
                showWaitOverlay(this);
            }
            // Receiver registration is the last step, so a broadcast cannot arrive before the
            // screens are attached.
            IntentFilter filter = new IntentFilter(USB_PERMISSION_ACTION);
            filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
            filter.addAction(USBDEV_PERMISSION_ACTION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(usbReceiver, filter);
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }

    /**
     * The screens are detached only if this instance is still the one Screen holds, since a newer
     * instance may already have taken over.
     */
    @Override
    public final void onDestroy() {
        try {
            waitOverlay = null;
            if (Screen.getActivity() == this) {
                Screen.detachActivity(this);
            }
            super.onDestroy();
            unregisterReceiver(usbReceiver);
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
    }

    /**
     * currentActivity is cleared first, so dialogs posted from the screens' onPause are queued
     * rather than shown on a leaving activity. Screens drop from state 5 to 4.
     */
    @Override
    public final void onPause() {
        currentActivity = null;
        Screen.pauseActivity(this);
        super.onPause();
    }

    @Override
    public final void onPostCreate(Bundle paramBundle) {
        super.onPostCreate(paramBundle);
    }

    /**
     * An empty grantResults array counts as a denial. For request 1, a denial shows a message
     * whose button sends the task to the back, and a grant refreshes AppContext. Request 2 resumes
     * or cancels the scan. Request 5 only reports a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Dialogs.showMessageWithCallback(AppContext.getResourceString(R.string.write_permission_required), new Dialogs.DialogCallback() {
                        @Override
                        void onButton0() {
                            moveTaskToBack(true);
                        }
                    });
                } else {
                    AppContext.refresh();
                }
                break;
            case 2:
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ScanFragment.resumeScan();
                } else {
                    ScanFragment.notifyCancelled();
                }
                break;
            case 5:
                if (grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Dialogs.showMessage(AppContext.getResourceString(R.string.e_notification_forbidden));
                }
                break;
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
    }

    /**
     * Screens are raised to state 5 before the reload or startup work runs. currentActivity is set
     * afterwards, and then queued dialogs and any pending activity result are delivered.
     */
    @Override
    protected final void onResume() {
        try {
            super.onResume();
            if (Build.VERSION.SDK_INT < 19) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            Screen.resumeActivity(this);
            if (needsReload) {
                needsReload = false;
                // Posted to the main thread, so onAppResumed runs after onResume has returned.
                MainController.postToMain(new Runnable() {
                    public void run() {
                        try {
                            AppContext.onAppResumed(Application.this);
                        } catch (Exception e) {
                            AppContext.logError(e);
                        }
                    }
                });
            } else {
                if (AppContext.activity != null) {
                    if (AppContext.screenHandler != null) {
                        AppContext.screenHandler.signalReady();
                    }
                }
                AppContext.onStartup();
            }
            // This must be set before the queue is drained; while it is null, showDialog would
            // re-queue each dialog and the loop below would never end.
            currentActivity = this;

            // Dialogs are shown in the order they were queued.
            while (pendingDialogs.size() > 0) {
                DialogFragment dialog = (DialogFragment) pendingDialogs.remove(0);
                showDialog(dialog);
            }

            if (firstLaunch) {
                firstLaunch = false;
            }

            // The callback runs once, even when onActivityResult never ran; in that case it
            // receives the reset values from launchForResult. Its exceptions are shown as error
            // dialogs and the callback is then cleared.
            if (this.resultCallback != null) {
                try {
                    this.resultCallback.onResult(this.resultCode, this.resultData);
                } catch (Exception e) {
                    Dialogs.showErrorFromException(e);
                }

                this.resultData = null;
                this.resultCallback = null;
            }
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle paramBundle) {
        super.onSaveInstanceState(paramBundle);
    }

    /**
     * Screens move to state 4, attaching this activity if another one was held.
     */
    @Override
    public final void onStart() {
        super.onStart();
        Screen.startActivityState(this);
        this.needsReload = true;
    }

    /**
     * Teardown is skipped if a newer activity instance has already taken over AppContext or the
     * screens.
     */
    @Override
    public final void onStop() {
        if (AppContext.activity == this) {
            AppContext.onActivityPaused(this);
        }
        if (Screen.getActivity() == this) {
            Screen.stopActivityState(this);
        }
        super.onStop();
    }

    /**
     * Below API 19, regaining focus puts the window back into fullscreen.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        this.hasWindowFocus = hasFocus;
        if (hasFocus && Build.VERSION.SDK_INT < 19) {
            enterImmersiveMode();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * A view-based screen stacked inside the activity's content frame (view id 1).
     * States: 0 removed, 1 created, 2 view created, 3 stopped, 4 started, 5 resumed.
     */
    abstract static class Screen {
        /**
         * One activity and one ordered stack shared by every screen; the last element is the top
         * screen that receives keys and is visible.
         */
        private static Activity activity;
        private static final ArrayList screens = new ArrayList();
        /**
         * The state that every registered screen is driven to; a newly registered screen is first
         * brought up to it.
         */
        private static int globalState = 0;
        private int state = 0;
        private View view = null;
        private ViewGroup container = null;
        private String tag = null;

        /**
         * For example, with globalState 5, setState(1) pauses, stops and removes the views of the
         * screens from the top down, then setState(5) recreates them from the bottom up.
         */
        private static final void reapplyState() {
            int previous = globalState;
            setState(1);
            setState(previous);
        }

        /**
         * Only the top screen receives keys, and only while screens are resumed; otherwise the key
         * is reported as handled.
         */
        private static final boolean dispatchKey(KeyEvent event) {
            if (activity != null && globalState == 5) {
                ArrayList list = screens;
                if (list.size() > 0) {
                    return ((Screen) list.get(list.size() - 1)).onKey(event);
                }
            }
            return true;
        }

        /**
         * Switching activities tears the old one's screens down to 0 first, so no view stays in
         * the previous activity's frame.
         */
        private static final void attachActivity(Activity newActivity) {
            Activity previous = activity;
            if (previous != newActivity) {
                detachActivity(previous);
                activity = newActivity;
            }
            setState(2);
        }

        /**
         * Screens stay in the list at state 0, so a later attach re-runs their onCreate and
         * rebuilds their views.
         */
        private static final void detachActivity(Activity oldActivity) {
            if (activity != oldActivity) {
                return;
            }
            setState(0);
            activity = null;
        }

        /**
         * Screens move from resumed (5) to started (4), but only while this activity is the
         * attached one.
         */
        private static final void pauseActivity(Activity oldActivity) {
            if (activity != oldActivity) {
                return;
            }
            setState(4);
        }

        private static final void resumeActivity(Activity newActivity) {
            Activity previous = activity;
            if (previous != newActivity) {
                detachActivity(previous);
                activity = newActivity;
            }
            setState(5);
        }

        private static final void startActivityState(Activity newActivity) {
            Activity previous = activity;
            if (previous != newActivity) {
                detachActivity(previous);
                activity = newActivity;
            }
            setState(4);
        }

        private static final void stopActivityState(Activity oldActivity) {
            if (activity != oldActivity) {
                return;
            }
            setState(3);
        }

        /**
         * Returns the first registered screen whose tag equals the argument, or null when none
         * matches.
         */
        static final Screen find(String tag) {
            for (Screen screen : (ArrayList<Screen>) screens) {
                if (screen.tag.equals(tag)) {
                    return screen;
                }
            }
            return null;
        }

        static final Activity getActivity() {
            return activity;
        }

        static final int getScreenCount() {
            return screens.size();
        }

        /**
         * Requires an attached activity.
         */
        static final Resources getActivityResources() {
            return activity.getResources();
        }

        static final String getActivityString(int id) {
            return activity.getString(id);
        }

        /**
         * Raising the state walks from the bottom of the stack so lower screens exist before the
         * ones above them; lowering it walks from the top. The index is re-checked against the
         * current size because a screen's callbacks may unregister screens while the loop runs.
         */
        private static final void setState(int newState) {
            try {
                if (globalState <= newState) {
                    // moving up: bring screens forward from the bottom of the stack
                    globalState = newState;
                    for (int index = 0; index < screens.size(); index++) {
                        Screen screen = (Screen) screens.get(index);
                        if (screen != null) {
                            moveToState(screen, newState);
                        }
                    }
                    return;
                }
                // moving down: tear screens down from the top of the stack
                globalState = newState;
                for (int index = screens.size() - 1; index >= 0; index--) {
                    ArrayList list = screens;
                    if (index <= list.size() - 1) {
                        Screen screen = (Screen) list.get(index);
                        if (screen != null) {
                            moveToState(screen, newState);
                        }
                    }
                }
            } catch (Exception e) {
                AppContext.logError(e);
            }
        }

        /**
         * The switch cases fall through, so each step between the two states runs in order. Going
         * from 0 to 5 runs onCreate, creates and adds the view, hides the child beneath it, then
         * calls onViewCreated, onActivityCreated, onStart and onResume. Going from 5 to 3 runs
         * onPause and onStop. States 2 and 3 are treated alike.
         */
        private static final void moveToState(Screen screen, int newState) {
            try {
                int current = screen.state;
                if (current == newState) {
                    return;
                }
                if (current < newState) {
                    switch (current) {
                        case 0:
                            screen.onCreate(null);
                            // fall through
                        case 1:
                            // Needs an attached activity. If none is attached, the exception is
                            // logged and the screen keeps its old state.
                            if (newState > 1) {
                                screen.container = (ViewGroup) activity.findViewById(1);
                                View created = screen.createView(activity.getLayoutInflater(), screen.container, null);
                                screen.view = created;
                                if (created != null) {
                                    ViewGroup parent = screen.container;
                                    if (parent != null) {
                                        parent.addView(created);
                                        int childCount = screen.container.getChildCount();
                                        // With two or more children, the one just below the new
                                        // view is hidden. For example, adding a third view hides
                                        // child 1.
                                        if (childCount >= 2) {
                                            // hide the screen underneath
                                            screen.container.getChildAt(childCount - 2).setVisibility(View.GONE);
                                        }
                                    }
                                    // These two callbacks run only when createView returned a
                                    // view.
                                    screen.onViewCreated(screen.view, null);
                                    screen.onActivityCreated(null);
                                }
                            }
                            // fall through
                        case 2:
                        case 3:
                            if (newState > 3) {
                                screen.onStart();
                            }
                            // fall through
                        case 4:
                            if (newState > 4) {
                                screen.onResume();
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (current) {
                        case 5:
                            if (newState < 5) {
                                screen.onPause();
                            }
                            // fall through
                        case 4:
                            if (newState < 4) {
                                screen.onStop();
                            }
                            // fall through
                        case 2:
                        case 3:
                            // Dropping below state 2 removes the view and shows the child that is
                            // now last. That child is the screen beneath only when this screen was
                            // the top one.
                            if (newState < 2) {
                                ViewGroup parent = screen.container;
                                if (parent != null) {
                                    screen.container = null;
                                    if (screen.view != null) {
                                        screen.onDestroyView();
                                        parent.removeView(screen.view);
                                    }
                                    int childCount = parent.getChildCount();
                                    if (childCount >= 1) {
                                        // show the screen underneath again
                                        parent.getChildAt(childCount - 1).setVisibility(View.VISIBLE);
                                    }
                                }
                                screen.view = null;
                            }
                            // fall through
                        case 1:
                            if (newState < 1) {
                                screen.onDestroy();
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Recorded only after all callbacks succeed; an exception leaves the previous
                // state in place.
                screen.state = newState;
            } catch (Exception e) {
                AppContext.logError(e);
            }
        }

        void onActivityCreated(Bundle bundle) {
        }

        /**
         * By default Back unregisters the screen, which removes its view and reveals the one
         * below.
         */
        void onBack() {
            unregister();
        }

        boolean onDeleteKey() {
            onBack();
            return true;
        }

        void onCreate(Bundle bundle) {
        }

        abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle bundle);

        void onDestroyView() {
        }

        void onDestroy() {
        }

        /**
         * BACK and ESCAPE both call onBack, DEL calls onDeleteKey, and any other key returns false
         * so onKey passes the event on to the view.
         */
        boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode != KeyEvent.KEYCODE_BACK) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    return onDeleteKey();
                }
                if (keyCode != KeyEvent.KEYCODE_ESCAPE) {
                    return false;
                }
            }
            onBack();
            return true;
        }

        void onPause() {
        }

        void onResume() {
        }

        void onStart() {
        }

        void onStop() {
        }

        void onViewCreated(View view, Bundle bundle) {
        }

        /**
         * Uses the concrete class name as the tag, so find(getClass().getName()) locates it.
         */
        void register() {
            registerAs(getClass().getName());
        }

        /**
         * Registering a screen that is already listed does nothing. A new screen is brought to
         * globalState before it is appended as the top of the stack.
         */
        void registerAs(String tag) {
            ArrayList list = screens;
            if (list.contains(this)) {
                return;
            }
            this.tag = tag;
            moveToState(this, globalState);
            list.add(this);
        }

        /**
         * Without a view, the key is not handled. On key down, onKeyDown gets the first chance and
         * the view receives the event otherwise. Exceptions are logged and count as not handled.
         */
        boolean onKey(KeyEvent event) {
            try {
                if (view == null) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    int keyCode = event.getKeyCode();
                    // numeric keypad keys count only while num lock is on
                    if (keyCode == KeyEvent.KEYCODE_NUMPAD_DOT
                            || (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9)) {
                        if (!event.isNumLockOn()) {
                            // With num lock off, a keypad digit or dot is given code 0, so
                            // onKeyDown is skipped and the view gets the raw event.
                            keyCode = 0;
                        }
                    }
                    if (keyCode != 0 && onKeyDown(keyCode, event)) {
                        return true;
                    }
                }
                return view.dispatchKeyEvent(event);
            } catch (Exception e) {
                AppContext.logError(e);
                return false;
            }
        }

        /**
         * The screen is removed from the list before it is torn down, so a concurrent setState
         * pass no longer reaches it.
         */
        void unregister() {
            ArrayList list = screens;
            if (!list.contains(this)) {
                return;
            }
            list.remove(this);
            moveToState(this, 0);
        }

        final View getScreenView() {
            return view;
        }
    }

    /**
     * The page used when the adapter is asked for a position outside its page list; it returns
     * null if inflation fails.
     */
    static final class CheckItemPage extends Page {
        @Override
        final View createView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
            try {
                return paramLayoutInflater.inflate(R.layout.app_check_item, paramViewGroup, false);
            } catch (Exception e) {
                AppContext.logError(e);
                return null;
            }
        }
    }

    /**
     * Hides the soft keyboard whenever a child gives up focus; "input_method" is the input method
     * service name.
     */
    private static final class HideKeyboardLayout extends FrameLayout {
        HideKeyboardLayout(Context context) {
            super(context);
        }

        @Override
        public void clearChildFocus(View child) {
            if (child != null) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService("input_method");
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(child.getWindowToken(), 0);
                }
            }
            super.clearChildFocus(child);
        }
    }

    /**
     * The second pager page. Its seven option buttons forward their view id to
     * AppContext.currentScreen.onKey, and its header buttons return to page 0 or open
     * ProtocolDialog.
     */
    static final class MainPage extends Page implements View.OnClickListener {
        @Override
        final View createView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup,
                              Bundle paramBundle) {
            try {
                View view = paramLayoutInflater.inflate(R.layout.app_page2, paramViewGroup, false);
                view.findViewById(R.id.printer_options).setOnClickListener(this);
                view.findViewById(R.id.settingsbut).setOnClickListener(this);
                view.findViewById(R.id.day_close).setOnClickListener(this);
                view.findViewById(R.id.cur_prot).setOnClickListener(this);
                view.findViewById(R.id.sent_prot).setOnClickListener(this);
                view.findViewById(R.id.tosend_prot).setOnClickListener(this);
                view.findViewById(R.id.terminal_options).setOnClickListener(this);
                view.findViewById(R.id.header_btn_go).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View paramView) {
                        try {
                            // The page view's parent is the Pager, because instantiateItem adds
                            // each page view to it.
                            Pager pager = (Pager) MainPage.this.getPageView().getParent();
                            if (pager != null) {
                                TerminalScreen.commitPage(pager);
                            }
                        } catch (Exception e) {
                            Dialogs.showErrorFromException(e);
                        }
                    }
                });
                view.findViewById(R.id.header_logo).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Returning false leaves the long press unconsumed, so releasing it can
                        // also run the click listener set on header_logo below.
                        AppContext.toggleAltMode();
                        return false;
                    }
                });
                view.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            TextView textView = (TextView) MainPage.this.getPageView().findViewById(R.id.header_txt);
                            CharSequence button = textView.getText();
                            new ProtocolDialog(button);
                        } catch (Exception e) {
                            Dialogs.showErrorFromException(e);
                        }
                    }
                });

                view.findViewById(R.id.header_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            TextView tv = (TextView) MainPage.this.getPageView().findViewById(R.id.header_txt);
                            CharSequence text = tv.getText();
                            new ProtocolDialog(ProtocolDialog.Screen.MAIN_SERVICE, text);
                        } catch (Exception e) {
                            Dialogs.showErrorFromException(e);
                        }
                    }
                });
                updateOptions(view);
                return view;
            } catch (Exception e) {
                AppContext.logError(e);
                return null;
            }
        }

        @Override
        void refresh() {
            try {
                updateOptions(getPageView());
            } catch (Exception e) {
            }
        }

        /**
         * INVISIBLE keeps each view's layout space. tosend_prot shows only when sending is
         * enabled, sendProtocolMode is not 2 and admin mode is off. sent_prot shows whenever admin
         * mode is off. The terminal divider and button show only when DeviceCommands.isAvailable.
         */
        private void updateOptions(View view) {
            int visibility;
            if (AppContext.sendProtocolEnabled && (AppContext.sendProtocolMode != 2) && !SettingsFragment.adminMode) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.INVISIBLE;
            }
            view.findViewById(R.id.tosend_prot).setVisibility(visibility);

            if (!SettingsFragment.adminMode) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.INVISIBLE;
            }
            view.findViewById(R.id.sent_prot).setVisibility(visibility);

            if (DeviceCommands.isAvailable())
                visibility = View.VISIBLE;
            else
                visibility = View.INVISIBLE;
            view.findViewById(R.id.terminal_options_divider).setVisibility(visibility);

            if (!DeviceCommands.isAvailable())
                visibility = View.INVISIBLE;
            else
                visibility = View.VISIBLE;
            view.findViewById(R.id.terminal_options).setVisibility(visibility);
        }

        /**
         * Each option button's view id is used as the key code for the current input screen.
         */
        @Override
        public final void onClick(View paramView) {
            try {
                AppContext.currentScreen.onKey(paramView.getId());
            } catch (Exception e) {
                AppContext.logError(e);
            }
        }
    }

    /**
     * A page owned by the pager rather than by the Screen stack. PageAdapter.instantiateItem sets
     * its adapter, activity and view before onViewCreated runs.
     */
    static abstract class Page {
        PageAdapter adapter = null;
        Activity activity = null;
        View view = null;

        Activity getActivity() {
            return this.activity;
        }

        Resources getPageResources() {
            return this.activity.getResources();
        }

        View getPageView() {
            return this.view;
        }

        abstract View createView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle);

        void onPageDestroyed() {
        }

        void refresh() {
        }

        void onViewCreated(View paramView, Bundle paramBundle) {
        }
    }

    /**
     * The page list is static and built by the first adapter, so the same page objects are reused
     * when TerminalScreen recreates its pager, for example after a theme change. Each
     * instantiateItem rebinds them to the current activity and a fresh view.
     */
    static final class PageAdapter extends Pager.PagerAdapter {
        private static ArrayList pages = null;
        Activity activity = null;

        PageAdapter(Activity activity) {
            this.activity = activity;
            if (pages == null) {
                pages = new ArrayList();
                pages.add(new MainPageFragment());
                pages.add(new MainPage());
            }
        }

        @Override
        void destroyItem(ViewGroup paramViewGroup, int paramInt, Object paramObject) {
            // Removes the page's view from the pager and clears its reference, so refresh is not
            // applied to a stale view.
            Page page = (Page) paramObject;
            paramViewGroup.removeView(page.getPageView());
            page.onPageDestroyed();
            page.view = null;
        }

        /**
         * Fixed at 2, matching the two entries in pages.
         */
        @Override
        final int getCount() {
            return 2;
        }

        /**
         * Positions 0 and 1 return the shared pages. Any other position gets a new CheckItemPage.
         * Errors are logged and yield null.
         */
        @Override
        Object instantiateItem(ViewGroup paramViewGroup, int paramInt) {
            try {
                Page object;

                int count = pages.size();
                if (paramInt >= 0 && paramInt < count) {
                    object = (Page) pages.get(paramInt);
                } else {
                    object = new CheckItemPage();
                }
                object.adapter = this;
                object.activity = this.activity;
                // The activity must be assigned first, because createView uses its layout
                // inflater.
                object.view = object.createView(object.activity.getLayoutInflater(), paramViewGroup, null);
                object.onViewCreated(object.view, null);
                paramViewGroup.addView(object.getPageView());
                return object;
            } catch (Exception e) {
                AppContext.logError(e);
            }
            return null;
        }

        @Override
        boolean isViewFromObject(View paramView, Object paramObject) {
            if (paramObject instanceof Page) {
                return paramView == ((Page) paramObject).getPageView();
            }
            return false;
        }

        /**
         * Called to update every page. MainPage re-evaluates its option visibility; CheckItemPage
         * keeps Page's empty refresh.
         */
        final void refreshPages() {
            for (Page p : (ArrayList<Page>) pages) {
                p.refresh();
            }
        }
    }

    /**
     * The root screen, whose view is a Pager. savedPosition is static, so the selected page
     * survives the view being destroyed and recreated.
     */
    private static final class TerminalScreen extends Screen {
        private static int savedPosition = -1;
        /**
         * Time of the last Back press that did not reset; 0 after a reset, so the next press
         * cannot count as a double press.
         */
        private long lastBackTime = 0;

        /**
         * When either selection-tracking flag is set, the selected index is recomputed and stored
         * in the check session before the pager returns to page 0.
         */
        private static final void commitPage(Pager pager) {
            try {
                if (AppContext.trackSelection || AppContext.trackSelectionExtra) {
                    AppContext.selectedIndex = AppContext.findSelectedIndex();
                    AppContext.checkSession.setSelectedIndex(AppContext.selectedIndex);
                }
                pager.setCurrentItem(0);
            } catch (Exception e) {
                Dialogs.showErrorFromException(e);
            }
        }

        /**
         * Away from page 0, Back only returns to page 0. On page 0, with a CheckEntryScreen active
         * and no lock, a second press within 1000 ms resets when profiles or a valid license
         * exist. For example, presses at 5000 and 5600 ms are 600 apart, so the second resets.
         * Every other press sends key_esc.
         */
        @Override
        void onBack() {
            Pager pager = (Pager) getScreenView();
            if (pager != null && pager.getCurrentItem() != 0) {
                commitPage(pager);
                return;
            }

            if (AppContext.currentScreen instanceof CheckEntryScreen && !MainController.isLocked()) {
                long now = System.currentTimeMillis();
                if ((AppContext.hasProfiles() || AppContext.isLicenseValid()) && now - this.lastBackTime < 1000) {
                    this.lastBackTime = 0;
                    AppContext.resetAndRefresh();
                    return;
                } else {
                    this.lastBackTime = now;
                }
            }

            AppContext.currentScreen.onKey(R.id.key_esc);
        }

        /**
         * Builds a new pager and adapter each time the view is created and restores the page saved
         * by onDestroyView, if any.
         */
        @Override
        View createView(LayoutInflater inflater, ViewGroup paramViewGroup, Bundle paramBundle) {
            Pager pager = null;
            try {
                pager = new Pager(getActivity());
                PageAdapter adapter = new PageAdapter(getActivity());
                pager.setAdapter(adapter);
                if (savedPosition >= 0) {
                    pager.setCurrentItem(savedPosition);
                }
            } catch (Exception e) {
                AppContext.logError(e);
            }
            return pager;
        }

        /**
         * Saves the current page before the view goes away so createView can restore it.
         */
        @Override
        void onDestroyView() {
            Pager pager = (Pager) getScreenView();
            if (pager != null) {
                savedPosition = pager.getCurrentItem();
                pager.setAdapter(null);
            }
            super.onDestroyView();
        }

        /**
         * Tab and arrow keys go to the base handler, which returns false, so the pager view
         * handles focus movement. Elsewhere, DEL or ESC return to page 0. On page 0 with an
         * unfocused input field, Enter goes to the view and DEL or ESC are swallowed. Other keys
         * go to the current input screen before the base handler.
         */
        @Override
        boolean onKeyDown(int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_TAB:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return super.onKeyDown(keyCode, event);
            }

            boolean consumed = false;
            Pager pager = (Pager) getScreenView();
            if (pager != null) {
                if (pager.getCurrentItem() != 0) {
                    if ((keyCode == KeyEvent.KEYCODE_DEL) || (keyCode == KeyEvent.KEYCODE_ESCAPE)) {
                        commitPage(pager);
                        consumed = true;
                    }
                }

                if (pager.getCurrentItem() == 0) {
                    // Searches the whole pager, so it finds an input view on any page that
                    // currently has one.
                    View inputView = getScreenView().findViewById(R.id.input);
                    if ((inputView != null) && !inputView.hasFocus()) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                                keyCode == KeyEvent.KEYCODE_ENTER) {
                            return super.onKeyDown(keyCode, event);
                        }
                        if (keyCode == KeyEvent.KEYCODE_DEL ||
                                keyCode == KeyEvent.KEYCODE_ESCAPE) {
                            consumed = true;
                        }
                    }
                    if (consumed) {
                        return true;
                    }

                    InputScreen screen = AppContext.currentScreen;
                    if (screen != null) {
                        if (screen.onKeyEvent(keyCode, event)) {
                            return true;
                        }
                    }
                }
            }
            return super.onKeyDown(keyCode, event);
        }

        /**
         * Handles a multi-character event as typed text. Each character is sent through onChar,
         * and exactly one key_enter is sent. For "12\r3", that means '1', '2', enter, then '3'.
         * For "45", it means '4', '5', then enter at the end.
         */
        @Override
        boolean onKey(KeyEvent key) {
            try {
                if (key.getAction() == KeyEvent.ACTION_MULTIPLE) {
                    String chars = key.getCharacters();
                    // An ACTION_MULTIPLE event with no character string is consumed without
                    // effect.
                    if (chars == null) return true; // ignore input

                    boolean enterHandled = false;
                    for (int i = 0; i < chars.length(); i++) {
                        char c = chars.charAt(i);
                        if (c == '\r') {
                            if (!enterHandled) {
                                AppContext.currentScreen.onKey(R.id.key_enter);
                            }
                            enterHandled = true;
                        } else {
                            AppContext.currentScreen.onChar(c);
                        }
                    }
                    if (!enterHandled) {
                        AppContext.currentScreen.onKey(R.id.key_enter);
                    }

                    return true;
                }
            } catch (Exception e) {
            }
            // Events other than ACTION_MULTIPLE, and any multi-character event that threw, go to
            // the standard key path.
            return super.onKey(key);
        }
    }
}
