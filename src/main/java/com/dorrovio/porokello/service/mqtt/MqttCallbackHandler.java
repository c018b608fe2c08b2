/*
 * Filters incoming MQTT messages and asks the running service to refresh notices when one passes.
 * A message is accepted only if three checks pass. Its topic must equal the topic built from this
 * device's registration id. Its payload must parse as a Unix time in seconds. That time must be
 * less than two minutes old. Otherwise the message is logged and dropped.
 */
package com.dorrovio.porokello.service.mqtt;

import com.dorrovio.porokello.service.PorokelloService;
import com.dorrovio.porokello.util.Logger;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttCallbackHandler implements MqttCallback {

    /**
     * A lost connection is ignored here, so this handler never reconnects.
     */
    @Override
    public void connectionLost(Throwable a_cause) {
    }

    @Override
    public void messageArrived(String a_topic, MqttMessage a_message) throws Exception {

        // Current time in whole seconds, in the same unit as the payload.
        long epoh_time = System.currentTimeMillis()/1000L;
        String allowed_topic = "loc/kl6201NaTx" + PorokelloService.getRegistrationId();
        String message = "";

        if(a_message.getPayload() != null){
            // Decodes the payload with the platform default charset.
            message = new String(a_message.getPayload());
        }

        if(!allowed_topic.equals(a_topic)){

            Logger.log("Mqtt message dropped, wrong topic");
            return;
        }

        Logger.log(message);

        long timestamp;

        try{
            timestamp = Long.parseLong(message);
        }
        catch(NumberFormatException excep){
            Logger.log("Mqtt message dropped, payload not number");
            return;
        }

        // 2 minutes = 120 seconds
        if((timestamp + 120) <= epoh_time){
            Logger.log("Mqtt message dropped, too old");
            return;
        }

        // If no service instance exists, an accepted message has no effect.
        if(PorokelloService.getInstance() != null){
            Logger.log("Mqtt message accepted, notices will be updated");
            PorokelloService.getInstance().pushReceived();
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken a_token){
    }

}
