/*
 * Checks user input against fixed rules: phone numbers, seven-digit codes, email addresses,
 * passwords, and a repeated password against the first one. Each validator returns whether the
 * input passed. When it fails, the validator also shows a non-cancelable alert with a
 * field-specific title, a shared retry text and an OK button whose listener does nothing. The
 * patterns are compiled once in the constructor. The phone and code matchers are kept in fields
 * and replaced on every call, so an instance carries per-call state. Because failures open
 * dialogs, the context must be able to show a window.
 */
package com.dorrovio.porokello.util;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Patterns;

import androidx.appcompat.app.AlertDialog;

import com.dorrovio.porokello.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputValidator {
    private Context m_context;

    /**
     * Exactly 10 to 14 ASCII digits, with no plus sign, spaces or dashes: 1234567890 passes, while
     * +1234567890 fails on the plus.
     */
    private static final String PHONE_PATTERN = "^[0-9]{10,14}$";
    /**
     * Exactly seven digits: 1234567 passes and 123456 fails.
     */
    private static final String CODE_KOODIPATTERN = "^[0-9]{7}$";
    /**
     * The lookaheads require at least one lowercase letter, one uppercase letter, one digit and
     * one non-word character. The body then allows 8 to 15 non-whitespace characters. "Abcdef1!"
     * passes, "abcdef1!" fails for lack of an uppercase letter, and "Abcdef1_" fails because
     * underscore is a word character.
     */
    private static final String PASSWORD_PATTERN ="^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d.*)(?=.*\\W.*)[a-zA-Z0-9\\S]{8,15}$";

    private Pattern patternphone;
    private Matcher matcherphone;
    private Pattern patternkoodi;
    private Matcher matcherkoodi;
    private Pattern patternPassword;

    public InputValidator( Context context )
    {
        patternphone = Pattern.compile( PHONE_PATTERN );
        patternkoodi = Pattern.compile( CODE_KOODIPATTERN );
        patternPassword = Pattern.compile( PASSWORD_PATTERN );
        m_context = context;
    }

    /**
     * Validate phone number
     */
    public boolean validatePhone( final String phoneTxt )
    {
        // matches() needs the whole string to fit the pattern. A null input throws
        // NullPointerException here instead of returning false.
        matcherphone = patternphone.matcher(phoneTxt);
        boolean valid = matcherphone.matches();
        if ( !valid ) {
            // show() does not block, so the method returns false while the alert is still on
            // screen.
            showDialogNonCancelable( m_context.getString( R.string.phone_number_not_valid ),
                                     m_context.getString( R.string.check_and_try_again ),
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialogInterface, int i) {
                                             onDialogNothing();
                                         }
                                     } );
        }
        return valid;
    }

    /**
     * Validate Code
     */
    public boolean validateCode( final String koodiTxt )
    {
        matcherkoodi = patternkoodi.matcher( koodiTxt );
        boolean valid = matcherkoodi.matches();
        if ( !valid ) {
            showDialogNonCancelable( m_context.getString( R.string.code_not_valid ),
                                     m_context.getString( R.string.check_and_try_again ),
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialogInterface, int i) {
                                             onDialogNothing();
                                         }
                                     } );
        }
        return valid;
    }

    /**
     * Validate email IDs
     */
    public boolean validateEmail( final String email )
    {
        // Uses Android's built-in email pattern, matched against the whole string.
        boolean valid = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        if ( !valid ) {
            showDialogNonCancelable( m_context.getString( R.string.email_not_valid ),
                    m_context.getString( R.string.check_and_try_again ),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            onDialogNothing();
                        }
                    } );
        }
        return valid;
    }

    /**
     * Validate password
     */
    public boolean validatePassword( final String password )
    {
        boolean valid = patternPassword.matcher(password).matches();
        if ( !valid ) {
            showDialogNonCancelable( m_context.getString( R.string.password_not_valid ),
                    m_context.getString( R.string.check_and_try_again ),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            onDialogNothing();
                        }
                    } );
        }
        return valid;
    }

    /**
     * Validate repeated password
     */
    public boolean validateRepeatPassword( final String password, final String repeatPassword )
    {
        // Exact, case-sensitive comparison that does not apply the password pattern. A null repeat
        // gives false; a null first password throws.
        boolean valid = ( password.equals( repeatPassword ) ) ? true : false;
        if ( !valid ) {
            showDialogNonCancelable( m_context.getString( R.string.password_doesnt_match ),
                    m_context.getString( R.string.check_and_try_again ),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            onDialogNothing();
                        }
                    } );
        }
        return valid;
    }

    // dialogs:

    private void showDialogNonCancelable( String title, String text, DialogInterface.OnClickListener onClickListener ) {
        // Not cancelable, so the user has to press OK to close it.
        new AlertDialog.Builder( m_context )
                .setTitle( title )
                .setMessage( text )
                .setPositiveButton( m_context.getString( R.string.ok ), onClickListener )
                .setCancelable( false )
                .create()
                .show();
    }

    /**
     * Empty on purpose: AlertDialog closes itself after the OK listener runs.
     */
    private void onDialogNothing() {}
}
