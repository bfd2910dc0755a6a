/*
 * Replaces the system soft keyboard with a KeyboardView placed in the activity's own layout. The
 * constructor loads the key layout and keeps the system input method hidden. bindEditText then
 * makes one EditText show the view on focus or touch, hide it when focus leaves, and place its
 * cursor from the touch position. Key presses come back through the action listener, which inserts
 * key text at the cursor, forwards enter and delete to the activity as key events, swaps between
 * the kbd_guj1 and kbd_guj2 layouts, or hides the view. Only the most recently bound EditText
 * receives inserted text.
 */
package vaat.techsamvaad.view;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.text.InputType;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import vaat.techsamvaad.R;

public class CustomKeyboard {

    private Activity activity;
    private KeyboardView keyboardView;
    private EditText editText;

    public CustomKeyboard(
            Activity activity, int keyboardViewID, int keyboardLayoutID) {
        this.activity = activity;
        keyboardView = (KeyboardView) this.activity.findViewById(keyboardViewID);
        keyboardView.setKeyboard(
                new Keyboard(this.activity, keyboardLayoutID));
        // No popup preview appears above a pressed key. SOFT_INPUT_STATE_ALWAYS_HIDDEN keeps the
        // system keyboard from opening when the window gains focus.
        keyboardView.setPreviewEnabled(false);
        keyboardView
                .setOnKeyboardActionListener(keyboardActionListener);
        this.activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void bindEditText(int edittextId) {
        editText = (EditText) activity.findViewById(edittextId);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus) {
                    showKeyboard(view);
                } else {
                    hideKeyboard();
                }
            }
        });


        editText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showKeyboard(view);
            }
        });
        editText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionevent) {
                if (!isKeyboardVisible())
                    showKeyboard(view);
                EditText touchedText = (EditText) view;
                int inputType = touchedText.getInputType();
                touchedText.setInputType(0);
                touchedText.onTouchEvent(motionevent);
                touchedText.setInputType(inputType);
                return true;
            }
        });

        // Adds the no-suggestions flag and keeps the input type bits already set.
        editText.setInputType(
                editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Shows the keyboard if it is hidden, then moves the cursor on down and move events; up
        // events are ignored.
        View.OnTouchListener changeCursor = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (!isKeyboardVisible())
                    showKeyboard(view);
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        Layout layout =
                                ((EditText) view).getLayout();
                        float x = event.getX()
                                + editText.getScrollX();
                        int offset = layout.getOffsetForHorizontal(
                                0, x);
                        if (offset > 0)
                            if (x > layout.getLineMax(0))
                                editText.setSelection(offset);
// touch was at end of text
                            else
                                editText.setSelection(offset - 1);
                    }
                    break;
                    case MotionEvent.ACTION_MOVE:
                        Layout layout =
                                ((EditText) view).getLayout();
                        float x = event.getX()
                                + editText.getScrollX();
                        int offset =
                                layout.getOffsetForHorizontal(0, x);
                        if (offset > 0)
                            if (x > layout.getLineMax(0))
                                editText.setSelection(offset);
// touch was at end of text
                            else
                                editText.setSelection(offset - 1);
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                // Consuming every event keeps the EditText's own touch handling, which can bring
                // up the system keyboard, from running.
                return true;
            }
        };
        editText.setOnTouchListener(changeCursor);
    }

    // is the KeyboardView visible ?
    public boolean isKeyboardVisible() {
        return keyboardView.getVisibility() == View.VISIBLE;
    }

    private KeyboardView.OnKeyboardActionListener keyboardActionListener = new KeyboardView.OnKeyboardActionListener() {

        @Override
        public void swipeUp() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeDown() {
            hideKeyboard();
        }

        @Override
        public void onText(CharSequence text) {
            System.out.println("3-" + text);
            // Inserts at the selection end without replacing a selection, e.g. "ab|cd" plus "x"
            // gives "abxcd" with the cursor at 3. The cursor moves past the whole text, so a
            // key such as "ક્ષ" keeps its three characters together.
            int cursorPosition = editText.getSelectionEnd();
            String oldValue = editText.getText().toString().substring(0, cursorPosition);

            String newValue = editText.getText().toString().substring(cursorPosition);
            // setText resets the cursor, so the selection has to be set again afterwards.
            editText.setText(oldValue + text + newValue);
            editText.setSelection(cursorPosition + text.length());
        }

        @Override
        public void onRelease(int primaryCode) {
            System.out.println("2-" + primaryCode);
        }

        @Override
        public void onPress(int primaryCode) {
            System.out.println("1-" + primaryCode);
        }

        @Override
        public void onKey(int keyCode, int[] keyCodes) {
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DEL) {
                long eventTime = System.currentTimeMillis();
                // Only a down event is sent. The activity dispatches it to the focused view, which
                // handles enter or delete as it would a hardware key press.
                KeyEvent event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0, 0, 0, 0,
                        KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                activity.dispatchKeyEvent(event);
            } else if (keyCode == -108) {
                // Codes -108 and -109 swap layouts and build a new Keyboard each time. Codes not
                // listed here do nothing, so character keys take effect only through onText.
                keyboardView.setKeyboard(new Keyboard(activity,R.xml.kbd_guj2));
            } else if (keyCode == -109) {
                keyboardView.setKeyboard(new Keyboard(activity,R.xml.kbd_guj1)
                );
            } else if (keyCode == 10) {
                hideKeyboard();
            }
            return;
        }
    };

    public void showKeyboard(View view) {
        if (view != null) {
            final View v = view;
            // The system input method is hidden 20 ms later, after the current focus or touch
            // handling, which may have opened it. The KeyboardView is shown at once, and a null
            // view skips the hide step.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

            }, 20);
        }
        keyboardView.setEnabled(true);
        keyboardView.setVisibility(View.VISIBLE);

    }

    // hides the keyboard view
    public void hideKeyboard() {
        // GONE also frees the view's layout space. isKeyboardVisible then returns false, so the
        // next touch on the EditText shows the keyboard again.
        keyboardView.setVisibility(View.GONE);
        keyboardView.setEnabled(false);
    }
}
