/*
 * Shows a dialog where the user types a word and colors the text by whether the finder activity
 * accepts it. onCreate builds the view and installs two listeners: the show listener clears the
 * field each time the dialog opens, and the text watcher asks ma.checkMyWord on every edit. ma
 * must be set before any text is typed, either through the three-argument constructor or through
 * setMa.
 */
package com.cytetor.wordfinder.manager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.cytetor.wordfinder.MainActivityFinder;
import com.cytetor.wordfinder.R;

public class DialogChecker extends Dialog {

    private EditText editTextWord;

    public MainActivityFinder getMa() {
        return ma;
    }

    public void setMa(MainActivityFinder ma) {
        this.ma = ma;
    }

    private MainActivityFinder ma;

    /**
     * Set only at the end of onCreate; until then the text watcher returns without touching ma or
     * the color.
     */
    private boolean onCreateInitialized = false;

    public DialogChecker(Context context) {
        super(context);
    }

    public DialogChecker(Context context, int theme) {
        super(context, theme);
    }

    public DialogChecker(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        // Only this constructor fills ma, by casting the context, so the context passed here must
        // be a MainActivityFinder.
        this.ma = (MainActivityFinder) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay above the next line.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.word_checker);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);


        this.editTextWord = findViewById(R.id.search_word);


        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Clearing the text fires afterTextChanged with an empty value, which resets the
                // color to #2B1823 on every show.
                editTextWord.setText("");
            }
        });
        this.editTextWord.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                if (!onCreateInitialized) {
                    return;
                }
                if (s == null || "".contentEquals(s) || TextUtils.isEmpty(s)) {
                    editTextWord.setTextColor(Color.parseColor("#2B1823"));
                } else {
                    // A non-empty word turns #0C7904 when ma accepts it and #B40022 otherwise;
                    // this check runs on each keystroke.
                    if (ma.checkMyWord(s.toString())) {
                        editTextWord.setTextColor(Color.parseColor("#0C7904"));
                    } else {
                        editTextWord.setTextColor(Color.parseColor("#B40022"));
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        onCreateInitialized = true;
    }

}
