package com.bravizo.effeecc;

import java.util.regex.Pattern;

/**
 * A strong password has at least 8 characters, with at least one letter and one digit.
 */
public class PasswordValidator {

    private static final Pattern PASSWORD_PATTERN =
            Pattern.compile("^(?=.*\\p{L})(?=.*[0-9]).{8,}$");

    public boolean validate(final String password) {
        return password != null && PASSWORD_PATTERN.matcher(password).matches();
    }
}
