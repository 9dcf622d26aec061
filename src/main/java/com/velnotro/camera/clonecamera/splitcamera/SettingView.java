/*
 * Builds a vertical settings bar from the view_setting layout and passes taps on its six controls
 * to a SettingListener. The bar keeps its own state: a front-camera flag, a flash flag, and
 * indices into the page and timer tables. Taps cycle those indices forward, update the matching
 * switcher widget, then report the new value to the listener. Clicks are ignored until a listener
 * is set, and also while the tapped control or the bar itself is not visible. Three public methods
 * change which controls are shown, and turnFlashOff lets the caller force the flash off.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SettingView extends LinearLayout implements View.OnClickListener {

    /**
     * 页数
     */
    private int[] pageValues = new int[]{3, 4, 5, 6, 7};

    /**
     * 快门
     */
    private int[] timerValues = new int[]{0, 3, 5, 10};

    /**
     * 是否打开前置
     */
    private boolean camFlipped;
    /**
     * 是否打开闪光灯
     */
    private boolean flashOn;

    /**
     * 页数索引
     */
    private int pageIndex;

    /**
     * Index into timerValues. It starts at 0, whose value 0 is the one TimerSwitcher treats as
     * having no timer.
     */
    private int timerIndex;

    private View camFlipView;
    private ImageView flashSwitch;
    private TimerSwitcher timerSwitch;
    private PageSwitcher pagesSwitch;
    private View viewerAlphaAdd;
    private View help;


    /**
     * Stays null until setOnSettingListener is called; onClick returns early while it is null.
     */
    private SettingListener settingListener;

    public SettingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Must run here, because every other method uses the view fields it fills in.
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot set to true adds the layout's children directly under this
        // LinearLayout, so the findViewById calls below find them.
        inflater.inflate(R.layout.view_setting, this, true);
        camFlipView = findViewById(R.id.cam_flip);
        flashSwitch = (ImageView) findViewById(R.id.flash_switch);
        timerSwitch = (TimerSwitcher) findViewById(R.id.timer_switch);
        pagesSwitch = (PageSwitcher) findViewById(R.id.pages_switch);
        viewerAlphaAdd = findViewById(R.id.viewer_alpha_add);
        help = findViewById(R.id.help);

        camFlipView.setOnClickListener(this);
        flashSwitch.setOnClickListener(this);
        timerSwitch.setOnClickListener(this);
        pagesSwitch.setOnClickListener(this);
        viewerAlphaAdd.setOnClickListener(this);
        help.setOnClickListener(this);

        // A single PressTouchListener instance handles touch events for all six controls,
        // alongside their click listeners.
        OnTouchListener listener = new PressTouchListener();
        camFlipView.setOnTouchListener(listener);
        flashSwitch.setOnTouchListener(listener);
        timerSwitch.setOnTouchListener(listener);
        pagesSwitch.setOnTouchListener(listener);
        viewerAlphaAdd.setOnTouchListener(listener);
        help.setOnTouchListener(listener);
    }

    /**
     * Advances to the next timer value and wraps after the last one, giving 0, 3, 5, 10, 0. The
     * switcher is updated before the listener is told the new number of seconds.
     */
    private void nextTimer() {
        timerIndex++;
        //开始循环
        if (timerIndex >= timerValues.length) {
            timerIndex = 0;
        }

        timerSwitch.setTimerValue(timerValues[timerIndex]);
        settingListener.onTimerChanged(timerValues[timerIndex]);
    }

    private void nextPage() {
        // Wraps to the first entry when past the end or when the next value exceeds
        // DeviceCameraUtils.maxShotCount. With a maxShotCount of 5, the cycle is 3, 4, 5, 3.
        pageIndex++;
        //开始循环
        if (pageIndex >= pageValues.length || pageValues[pageIndex] > DeviceCameraUtils.maxShotCount) {
            pageIndex = 0;
        }

        pagesSwitch.setPageCount(pageValues[pageIndex]);
        settingListener.onPageChanged(pageValues[pageIndex]);
    }

    /**
     * Acts only when the flash is on, so the listener gets onFlashToggled once and a repeated call
     * does nothing.
     */
    public void turnFlashOff() {
        if (flashOn) {
            flashOn = !flashOn;
            flashSwitch.setImageResource(flashOn ? R.drawable.clone_flash_click : R.drawable.clone_flash_nomal);
            settingListener.onFlashToggled();
        }
    }

    /**
     * Leaves only the help control visible. The other controls are set to INVISIBLE rather than
     * GONE, so the layout keeps their space.
     */
    public void hideToolbar() {
        setVisibility(VISIBLE);
        camFlipView.setVisibility(INVISIBLE);
        flashSwitch.setVisibility(INVISIBLE);
        timerSwitch.setVisibility(INVISIBLE);
        pagesSwitch.setVisibility(INVISIBLE);
        help.setVisibility(VISIBLE);
        viewerAlphaAdd.setVisibility(INVISIBLE);
    }

    /**
     * Hides every control except possibly the alpha button. That button is hidden only when
     * timerIndex is 0; otherwise it keeps whatever visibility it already had.
     */
    public void hideExceptAlpha() {
        setVisibility(VISIBLE);
        camFlipView.setVisibility(INVISIBLE);
        flashSwitch.setVisibility(INVISIBLE);
        timerSwitch.setVisibility(INVISIBLE);
        pagesSwitch.setVisibility(INVISIBLE);
        help.setVisibility(INVISIBLE);
        if (timerIndex == 0) {
            viewerAlphaAdd.setVisibility(INVISIBLE);
        }
    }

    /**
     * Shows every control except the alpha button.
     */
    public void showControls() {
        setVisibility(VISIBLE);
        camFlipView.setVisibility(VISIBLE);
        flashSwitch.setVisibility(VISIBLE);
        timerSwitch.setVisibility(VISIBLE);
        pagesSwitch.setVisibility(VISIBLE);
        help.setVisibility(VISIBLE);
        viewerAlphaAdd.setVisibility(INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Invisible views stay laid out and can still be clicked, so this check stops hidden
        // controls from changing any state.
        if (settingListener == null || v.getVisibility() != VISIBLE || getVisibility() != VISIBLE) {
            return;
        }
        switch (v.getId()) {
            case R.id.cam_flip:
                camFlipped = !camFlipped;
                // Switching to the front camera forces the flash off. Here the listener hears only
                // onCamFlip, not onFlashToggled.
                if (camFlipped && flashOn) {
                    flashOn = !flashOn;
                    flashSwitch.setImageResource(flashOn ? R.drawable.clone_flash_click : R.drawable.clone_flash_nomal);
                }
                settingListener.onCamFlip();
                break;
            case R.id.flash_switch:
                // The flash cannot be toggled while the front camera is selected.
                if (!camFlipped) {
                    flashOn = !flashOn;
                    flashSwitch.setImageResource(flashOn ? R.drawable.clone_flash_click : R.drawable.clone_flash_nomal);
                    settingListener.onFlashToggled();
                }
                break;
            case R.id.timer_switch:
                nextTimer();
                break;
            case R.id.pages_switch:
                nextPage();
                break;
            case R.id.viewer_alpha_add:
                settingListener.onViewerAlphaAdd();
                break;
            case R.id.help:
                settingListener.onHelpClicked();
                break;
        }

    }

    public void setOnSettingListener(SettingListener listener) {
        this.settingListener = listener;
    }

    /**
     * The page and timer callbacks receive the chosen value, such as 4 pages or 10 seconds, not
     * the array index.
     */
    interface SettingListener {
        void onCamFlip();

        void onPageChanged(int page);

        void onFlashToggled();

        void onTimerChanged(int time);

        void onViewerAlphaAdd();

        void onHelpClicked();
    }
}
