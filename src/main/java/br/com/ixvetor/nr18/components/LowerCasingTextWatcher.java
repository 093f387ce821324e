/*
 * Lowercases the ASCII letters A to Z in place after each edit of the watched text.
 */
package br.com.ixvetor.nr18.components;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LowerCasingTextWatcher implements TextWatcher {
    private static final Pattern UPPER_CASE_REGEX = Pattern.compile(
            "[A-Z]"
    );

    @Override
    public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
        // don't needed
    }

    @Override
    public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
        // don't needed
    }

    @Override
    public void afterTextChanged(Editable e) {
        // Each replacement has the same length as its match, so the offsets the matcher walks stay
        // aligned with the edited text.
        Matcher matcher = UPPER_CASE_REGEX.matcher(e);
        while (matcher.find()) {
            CharSequence subSequence = e.subSequence(
                    matcher.start(),
                    matcher.end()
            );
            e.replace(
                    matcher.start(),
                    matcher.end(),
                    subSequence.toString().toLowerCase()
            );
        }
    }
}
