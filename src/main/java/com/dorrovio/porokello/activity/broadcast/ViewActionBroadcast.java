/*
 * Unpacks each received intent into an action, target, value and text and passes them to the one
 * listener given at construction. The integer constants are codes for those fields, but receipt
 * does no filtering: every non-null intent reaches the listener.
 */
package com.dorrovio.porokello.activity.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorrovio.porokello.util.Defaults;

// Broadcast receiver that forwards received view action broadcasts
// to a listener.
//
public class ViewActionBroadcast extends BroadcastReceiver {

    /**
     * Codes shared by senders and the listener. onReceive never checks them and passes the action
     * extra through unchanged, so an intent without that extra arrives as action 0, which matches
     * none of these.
     */
    public static final int UpdateView = 10;
    public static final int EnableView = 11;
    public static final int UpdateWarning = 100;
    public static final int UpdateLocation = 101;
    public static final int UpdateInfo = 102;
    public static final int UpdateLog = 103;
    public static final int ShowToast = 104;
    public static final int UpdateWarningLight = 105;

    // 10x ui alert status
    public static final int UiAlertStatusStarting = 1050;
    public static final int UiAlertStatusInitializing = 1060;
    public static final int UiAlertStatusIdle = 1070;
    public static final int UiAlertStatusRiskAlert = 1080;
    public static final int UiAlertStatusAlert = 1090;


    public interface ViewActionBroadcastListener {

        void onViewAction(int action, int target, int value, String text);

    }

    private final ViewActionBroadcastListener m_listener;

    public ViewActionBroadcast(ViewActionBroadcastListener listener) {
        m_listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ( intent != null ) {
            // A missing int extra reads as 0, and a missing text extra reads as null, so the
            // listener must accept a null text.
            int action = intent.getIntExtra(Defaults.INTENT_VIEW_ACTION_ACTION, 0);
            int target = intent.getIntExtra(Defaults.INTENT_VIEW_ACTION_TARGET, 0);
            int value  = intent.getIntExtra(Defaults.INTENT_VIEW_ACTION_VALUE, 0);
            String text = intent.getStringExtra(Defaults.INTENT_VIEW_ACTION_TEXT);
            m_listener.onViewAction(action, target, value, text);
        }
    }

}
