/*
 * Shared base for the ad editor's pages, holding the session, host activity, ad and root view for
 * subclasses. checkErrors marks the fields the host activity lists: ids from getErrorFields get
 * the required message and ids from getInvalidFields get the invalid message. Ids not found under
 * rootView are skipped.
 */
package com.drarotro.shabookam.fragment.user;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.drarotro.shabookam.R;
import com.drarotro.shabookam.core.Session;
import com.drarotro.shabookam.model.SellingAd;
import com.drarotro.shabookam.user.AddOrEditAdActivity;
import com.google.android.material.textfield.TextInputEditText;

public class BaseAdFragment extends Fragment {
    protected Session session;
    protected AddOrEditAdActivity activity;
    protected SellingAd sellingAd;
    protected View rootView;

    public void checkErrors() {
        for (Integer id : activity.getErrorFields()) {
            TextInputEditText editText = rootView.findViewById(id);
            if (editText != null) {
                editText.setError(getString(R.string.required));
            }
        }

        // This loop runs second, so an id in both lists ends up showing the invalid message.
        for (Integer id : activity.getInvalidFields()) {
            TextInputEditText editText = rootView.findViewById(id);
            if (editText != null) {
                editText.setError(getString(R.string.invalid));
            }
        }
    }
}
