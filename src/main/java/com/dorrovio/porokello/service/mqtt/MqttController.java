/*
 * Sets up and tears down the device's MQTT push channel. startMqtt first starts the background
 * registration of the registration id with the backend. It then builds a client whose id comes
 * from that registration id, attaches the message filter and connects, and the connect listener
 * subscribes on success. stopMqtt disconnects and drops the client, so a later start builds a
 * fresh one.
 */
package com.dorrovio.porokello.service.mqtt;

import com.dorrovio.porokello.PoroApplication;
import com.dorrovio.porokello.ServiceSettings;
import com.dorrovio.porokello.service.PorokelloService;
import com.dorrovio.porokello.util.Logger;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

public class MqttController {

    /**
     * Read once when this object is created. A later change to the registration id is not seen by
     * this instance.
     */
    private String m_registrationId = PorokelloService.getRegistrationId();

    private MqttAndroidClient m_client;

    /**
     * Registration runs on a background task, so connecting does not wait for it to finish.
     */
    public void startMqtt(){ registerMqtt(); connectMqtt(); }

    public void stopMqtt(){
        disconnectMqtt();
    }

    /**
     * The client id makes MqttActionListener subscribe "loc/kl6201NaTx" + registration id, the
     * topic that MqttCallbackHandler accepts.
     */
    public void connectMqtt(){
        m_client = new MqttAndroidClient(PoroApplication.getContext(), ServiceSettings.getMqttUrl(),
                "kl6201NaTx" + m_registrationId);
        m_client.setCallback(new MqttCallbackHandler());
        try {
            // Uses default connect options. The listener receives the client so it can subscribe
            // once connected.
            m_client.connect(new MqttConnectOptions(), null, new MqttActionListener(m_client));
        } catch (MqttException excep) {
            Logger.warn("Mqtt connect failed: " + excep.getMessage());
        }
    }

    public void registerMqtt(){
        Logger.log("Register device to for mqtt alarms based on location..");

        MqttRegister mqRegister = new MqttRegister();
        mqRegister.execute();
    }

    public void disconnectMqtt(){

        Logger.log("Disconnect mqtt");
        if (m_client != null) {
            try {
                m_client.disconnect();
            } catch (MqttException excep) {
                Logger.warn("Mqtt disconnect failed: " + excep.getMessage());
            }
            // Cleared even when disconnect threw, so a second disconnect does nothing.
            m_client = null;
        }
    }
}
