/*
 * Sends the device's registration id to the backend off the main thread. doInBackground hands the
 * id to a RegistrationRequest together with a handler that logs the request type on success. Any
 * exception is logged and returned as the task result, and onPostExecute ignores that result.
 */
package com.dorrovio.porokello.service.mqtt;

import android.os.AsyncTask;

import com.dorrovio.porokello.service.PorokelloService;
import com.dorrovio.porokello.service.network.ListenerInterface;
import com.dorrovio.porokello.service.request.RegistrationListener;
import com.dorrovio.porokello.service.request.RegistrationRequest;
import com.dorrovio.porokello.util.Logger;

public class MqttRegister extends AsyncTask<Void, Void, Exception> {

    @Override
    protected Exception doInBackground(Void... a_params) {
        try {

            Logger.log("RegisterForPushNotifications"
                    + ", registrationId: " + PorokelloService.getRegistrationId());

            RegistrationRequest localRegReq = new RegistrationRequest(new RegistrationHandler());
            localRegReq.sendRegistration(PorokelloService.getRegistrationId());

            // A null result only means sending raised no exception. The request's own outcome
            // arrives through RegistrationHandler.
            return null;

        } catch (Exception excep) {

            Logger.warn("Exception: " + excep.getMessage());

            return excep;
        }
    }

    @Override
    protected void onPostExecute(Exception result) {
    }

    private class RegistrationHandler implements RegistrationListener.RegistrationObserver {

        @Override
        public void onRequestSucceed(ListenerInterface.RequestType a_type) {

            Logger.log("a_type: " + a_type );
        }

        @Override
        public void onRequestFailed(ListenerInterface.RequestType a_type, String a_error) {
        }
    }
}
