/*
 * Inflates a two-button gender step. On a tap it saves the chosen constant to shared preferences
 * and then asks the hosting activity to hide the step. The value is written before the hide call,
 * so it is already stored when the step disappears.
 */
package com.galbeto.core.signup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.galbeto.core.R;
import com.galbeto.core.ui.webview.WebViewListener;
import com.galbeto.core.utils.SharedPrefs;

/**
 * Native sign-up step: the user picks a gender, which is stored as KEY_SIGNUP_GENDER (1 male,
 * 2 female; the page reads it with "get_signup_gender"), and the step hides itself.
 */
public class SignupFragment extends Fragment {
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    public SignupFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_signup, container, false);
        view.findViewById(R.id.signup_gender_male).setOnClickListener(v -> chooseGender(GENDER_MALE));
        view.findViewById(R.id.signup_gender_female).setOnClickListener(v -> chooseGender(GENDER_FEMALE));
        return view;
    }

    private void chooseGender(int gender) {
        SharedPrefs.getInstance().set(SharedPrefs.KEY_SIGNUP_GENDER, gender);
        // getActivity() is null once the fragment is detached, and instanceof on null is false, so
        // a tap with no listener host only saves the choice.
        if (getActivity() instanceof WebViewListener) {
            ((WebViewListener) getActivity()).hideSignup();
        }
    }
}
