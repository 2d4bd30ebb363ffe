/*
 * Edits a piece of sticker text: the text arrives in the launching Intent's "text" extra, is shown
 * in input_text, and goes back as the "text" result extra with RESULT_OK when the IME Done action
 * fires. A back key release caught before the IME handles it finishes the activity without setting
 * a result. The soft keyboard is shown once the window gains focus, and on Android N and later,
 * being in multi-window mode while resumed starts MultiWindowActivity with a copy of this Intent.
 */
package com.velnenor.androidapp.cameraaddon.stickercreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velnenor.androidapp.cameraaddon.stickercreator.multiwindow.MultiWindowActivity;
import com.velnenor.androidapp.cameraaddon.stickercreator.utility.Debug;
import com.velnenor.androidapp.cameraaddon.stickercreator.view.TextInputView;

/**
 * Activity that shows the edit box for text inputting.
 */
public class TextInputActivity extends Activity {
    private static final String TAG = TextInputActivity.class.getName();
    /**
     * True between onResume and onPause; onMultiWindowModeChanged checks it so only a foreground
     * instance starts the multi-window activity.
     */
    private boolean isForground = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_input);
        Intent intent = getIntent();
        if (null != intent) {
            String originalText = intent.getStringExtra("text");
            EditText editText = (EditText) findViewById(R.id.input_text);
            editText.setText(originalText);
            ((TextInputView) findViewById(R.id.input_text)).setPreImeListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean consumed = false;
                    // Only the release of the back key is acted on, so one press finishes once; no
                    // setResult is called, so the caller gets the default cancelled result.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            finish();
                            consumed = true;
                        }
                    }
                    return consumed;
                }
            });
        }
        ((EditText)findViewById(R.id.input_text)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    InputMethodManager imeMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before the result is set and the activity finishes.
                    imeMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    Intent intent = new Intent();
                    intent.putExtra("text", v.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    protected void onResume() {
        ((StickerCreatorApplication)this.getApplication()).setCurrentActivityToBeLaunchedFromMW(TextInputActivity.class);
        isForground = true;
        super.onResume();
        // isInMultiWindowMode exists only from API 24, hence the version guard; if already in
        // multi-window mode on resume, the multi-window activity is started at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Debug.d(TAG, "onResume() isInMultiWindowMode: " + isInMultiWindowMode());
            if(isInMultiWindowMode()) {
                launchMultiWindow();
            }
        }
        // Request focus on the input field
        TextInputView editText = (TextInputView)findViewById(R.id.input_text);
        // Focus is only requested here; the keyboard is shown later in onWindowFocusChanged, once
        // the window has focus.
        editText.requestFocus();
    }

    @Override
    protected void onPause() {
        isForground=false;
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        final TextInputView editText = (TextInputView)findViewById(R.id.input_text);
        // Acts only when the window gains focus and the edit field is the focused view; otherwise
        // no keyboard is requested.
        if (hasFocus && editText == this.getCurrentFocus()) {
            // Show the soft keyboard on the view's message queue.
            editText.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) TextInputActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, 0);

                }
            });
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Debug.d(TAG, "onMultiWindowModeChanged() : " + isInMultiWindowMode);
        if(isForground && isInMultiWindowMode) {
            launchMultiWindow();
        }
    }

    /**
     * Copies the extras, data and action of the launching Intent so MultiWindowActivity receives
     * the same request, and adds isActivityFinished set to false; this activity is not finished
     * here.
     */
    private void launchMultiWindow() {
        Debug.d(TAG, "Launch multi window mode activity ");
        Intent intent =  new Intent();
        if(getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        intent.setData(getIntent().getData());
        intent.setAction(getIntent().getAction());
        intent.setClass(this, MultiWindowActivity.class);
        intent.putExtra("isActivityFinished",false);
        startActivity(intent);
    }
}
