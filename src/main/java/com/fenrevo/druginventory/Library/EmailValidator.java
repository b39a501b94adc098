package com.fenrevo.druginventory.Library;

import java.util.regex.Pattern;

/**
 * Checks the form of an e-mail address: name@domain.tld.
 */
public class EmailValidator {

    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * False for null or empty text.
     */
    public boolean validateEmail(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }
}
