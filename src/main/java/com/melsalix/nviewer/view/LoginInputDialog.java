/*
 * Shows a login dialog with a title, a message, prefilled id and password fields and an auto-login
 * checkbox that always starts unchecked. Releasing a finger on OK reads the fields and the
 * checkbox and passes them to the TryLogin callback's tryLogin before dismissing; releasing on
 * Cancel calls failLogin and dismisses. A dismissal by back press or outside tap, allowed by
 * setCancelable, calls neither method, so the callback cannot rely on hearing one of them.
 */
package com.melsalix.nviewer.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melsalix.nviewer.R;

public class LoginInputDialog extends Dialog {
    /**
     * 로그인 다이얼로그의 결과를 전달받는 콜백
     */
    public interface TryLogin {
        public void tryLogin(String id, String pw, int auto);
        public void failLogin();
    }

    private String msg, title;
    private Context context;
    private TryLogin login;
    /**
     * The constructor replaces these defaults, and whatever values it is given are shown as-is in
     * the edit fields.
     */
    private String id = "";
    private String pw = "";

    public LoginInputDialog(Context context, String title, String msg, String id, String pw, TryLogin login) {
        super(context);
        this.context = context;
        this.title = title;
        this.msg = msg;
        this.login = login;
        this.id = id;
        this.pw = pw;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because the window rejects feature requests once its
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.login_dialog);

        TextView text_title = (TextView) findViewById(R.id.login_dialog_title);
        text_title.setText(title);

        TextView text_msg = (TextView) findViewById(R.id.logindialog_msg);
        text_msg.setText(msg);

        EditText id_edit = (EditText) findViewById(R.id.input_id);
        EditText pw_edit = (EditText) findViewById(R.id.input_password);
        id_edit.setText(id);
        pw_edit.setText(pw);

        // Resolved through a different package's R class than the other views; the box is reset to
        // unchecked on every creation, regardless of any earlier choice.
        CheckBox is_auto_login = (CheckBox) findViewById(com.nviewer.sequrinet.R.id.is_auto_login_to_device);
        is_auto_login.setChecked(false);

        Button cancel = (Button) findViewById(R.id.btn_logindialog_cancel);
        cancel.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP triggers the action, and returning true consumes every event, so
                // the button's own click handling never runs.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    login.failLogin();
                    dismiss();
                }

                return true;
            }

        });

        Button ok = (Button) findViewById(R.id.btn_logindialog_ok);
        ok.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // Looked up again inside the listener; these are the same widgets filled in
                    // during onCreate, now holding whatever the user typed.
                    EditText id_edit = (EditText) findViewById(R.id.input_id);
                    EditText pw_edit = (EditText) findViewById(R.id.input_password);
                    CheckBox is_auto_login = (CheckBox) findViewById(com.nviewer.sequrinet.R.id.is_auto_login_to_device);
                    // The checkbox becomes an int flag, so checked gives 1 and unchecked gives 0.
                    int checked = 0;
                    if (is_auto_login.isChecked()) {
                        checked = 1;
                    }
                    // The callback runs before dismiss, so it is invoked while the dialog is still
                    // showing.
                    login.tryLogin(id_edit.getText().toString(), pw_edit.getText().toString(), checked);
                    dismiss();
                }
                return true;
            }
        });

        setCancelable(true);

        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Resizes the window when the soft keyboard opens, so the input fields and buttons stay
        // visible.
        attributes.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        window.setAttributes(attributes);

    }
}
