/*
 * Shows modal alert dialogs on the context given at construction, which must be able to show a
 * window, such as an activity. The one-button and yes/no forms both turn off cancelling, so the
 * dialog closes only through its buttons. confirmNeededNotice uses the one-button form with fixed
 * confirmation texts and a listener that does nothing.
 */
package com.dorrovio.porokello.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.dorrovio.porokello.R;

public class Dialogs {
    Context m_context;
    public Dialogs( Context context ){
        m_context = context;
    }
    public void showDialogNonCancelable( String title, String text, DialogInterface.OnClickListener onClickListener ) {
        new AlertDialog.Builder( m_context )
                .setTitle( title )
                .setMessage( text )
                .setPositiveButton( m_context.getString( R.string.ok ), onClickListener )
                .setCancelable( false )
                .create()
                .show();
    }
    /**
     * Button labels come from the yes and no string resources; a null listener leaves that button
     * just closing the dialog.
     */
    public void showDialogCancelable( String title, String text, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative ) {
        new AlertDialog.Builder( m_context )
                .setTitle( title )
                .setMessage( text )
                .setPositiveButton( m_context.getString( R.string.yes ), positive )
                .setNegativeButton( m_context.getString( R.string.no ), negative )
                .setCancelable( false )
                .create()
                .show();
    }

    public void confirmNeededNotice() {
        showDialogNonCancelable(
                m_context.getString( R.string.you_have_to_confirm_note ),
                m_context.getString( R.string.how_to_confirm_note ),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onDialogNothing();
                    }
                } );
    }
    /**
     * The empty handler is enough, because AlertDialog dismisses itself after a button listener
     * runs.
     */
    public void onDialogNothing() {}
}
