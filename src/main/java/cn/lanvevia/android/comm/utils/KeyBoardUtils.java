/*
 * Static helpers that show or hide the soft keyboard, either for a given EditText or for whatever
 * view holds focus in an Activity; a null argument does nothing.
 */
package cn.lanvevia.android.comm.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyBoardUtils {

    public static void openKeyboard(EditText mEditText) {
        if (mEditText != null) {
            InputMethodManager imm = (InputMethodManager) mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditText, InputMethodManager.RESULT_SHOWN);
            // A forced toggle follows showSoftInput, which the system can decline when the
            // EditText does not yet have focus.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    public static void closeKeyboard(EditText mEditText) {
        if (mEditText != null) {
            mEditText.clearFocus();
            InputMethodManager imm = (InputMethodManager) mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    public static void dismissSoftKeyboard(Activity activity) {
        if (activity != null) {
            // peekDecorView returns null before the window has a decor view, and then nothing is
            // hidden; otherwise the decor's window token hides the keyboard whichever view had
            // focus.
            View view = activity.getWindow().peekDecorView();
            if (view != null) {
                View focus = view.findFocus();
                if (focus != null) {
                    focus.clearFocus();
                }
                InputMethodManager inputmanger = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

}
