/*
 * Forwards one activity result to whichever listener was last set, then drops that listener, so
 * each result reaches at most one handler.
 */
package com.solviria.app.auth.internal;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.auth3.AuthMethodHandler;

public class AuthProxyFragment extends Fragment {

    private AuthMethodHandler resultListener;

    public static AuthProxyFragment newInstance() {
        return new AuthProxyFragment();
    }

    public void setResultListener(AuthMethodHandler resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultListener != null) {
            resultListener.onActivityResult(requestCode, resultCode, data);
        }
        // Cleared after every result, so a later result is ignored unless setResultListener is
        // called again first.
        this.resultListener = null;
    }
}
