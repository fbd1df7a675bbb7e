// Stand-in for the Facebook Android SDK's LoginButton (a sign-in service): a plain Button whose
// tap logs in through LoginManager with the button's read permissions and reports to the
// callback registered on the button (else LoginManager's).
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LoginButton extends Button {

    private List<String> permisos = Collections.emptyList();
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logIn(permisos, callback);
            }
        });
    }

    public void setReadPermissions(String... permissions) {
        permisos = Arrays.asList(permissions);
    }

    // Results are not routed through an activity here, so the fragment is not needed.
    public void setFragment(Fragment fragment) {
    }

    /**
     * The callback manager is ignored, since a tap reports straight to the callback; the SDK's
     * button routes the result through the manager.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
