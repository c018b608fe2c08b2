package com.dorrovio.porokello.service.mqtt;

import com.dorrovio.porokello.service.PorokelloService;
import com.dorrovio.porokello.util.Logger;

public class MqttController {

    /**
     * Read once when the controller is created; later changes to the registration id are not seen
     * here.
     */
    private String m_registrationId = PorokelloService.getRegistrationId();

    public void startMqtt(){ registerMqtt(); }

    public void stopMqtt(){
        // Only logs; no MQTT connection is closed.
        disconnectMqtt();
    }

    public void registerMqtt(){
        Logger.log("Register device to for mqtt alarms based on location..");

        MqttRegister mqRegister = new MqttRegister();
        mqRegister.execute();
    }

    public void disconnectMqtt(){

        Logger.log("Disconnect mqtt");
    }
}
