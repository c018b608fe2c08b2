/*
 * Handles the result of an MQTT connect. On success it subscribes the client to a topic made of a
 * configured prefix plus the client's own id, and logs how that subscribe ends. On failure it only
 * logs. The client given at construction is kept so that subscribeMqttTopic can use it later.
 */
package com.dorrovio.porokello.service.mqtt;

import com.dorrovio.porokello.util.Defaults;
import com.dorrovio.porokello.util.Logger;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;

public class MqttActionListener implements IMqttActionListener {

    final MqttAndroidClient m_client;

    public MqttActionListener(MqttAndroidClient a_client) {
        m_client = a_client;
    }

    @Override
    public void onSuccess(IMqttToken a_token){

        Logger.log("Mqtt connection onSuccess");

        subscribeMqttTopic();
    }

    @Override
    public void onFailure(IMqttToken a_token, Throwable a_exception) {

        Logger.log("Mqtt connection onFailure" + a_exception.toString());
    }

    public void subscribeMqttTopic() {
        // For example, prefix "p/" and client id "X" give the topic "p/X".
        String topic = Defaults.g_subscribePrefix + m_client.getClientId();
        Logger.log("Mqtt topic = " + topic);

        try {
            // QoS 1 means at-least-once delivery, so the same message can arrive more than once.
            // The subscribe outcome is reported asynchronously through the callback set below.
            IMqttToken token = m_client.subscribe(topic, 1);
            token.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken a_token) {

                    Logger.log("Mqtt subscribe");
                }

                @Override
                public void onFailure(IMqttToken a_token, Throwable a_excep) {

                    Logger.log("Mqtt subsribe failed!!!" + a_excep.toString());
                }
            });

        } catch (MqttException excep) {
            // A subscribe that throws is only printed. Nothing here retries it.
            excep.printStackTrace();
        }
    }

}
