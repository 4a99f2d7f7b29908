package com.welbefen.kit;

import android.content.Intent;

import com.welbefen.kit.internal.core.PushConnectService;
import com.welbefen.kit.internal.core.PushDataHandleService;

/**
 * The binder PushConnectService hands to a client that binds to it. deliverMessage passes a
 * payload to PushDataHandleService, as a payload arriving over MQTT is.
 */
public class PushServiceBinder extends MXInterface2.MXInterfaceStub {

    private final PushConnectService service;

    public PushServiceBinder(PushConnectService service) {
        this.service = service;
    }

    @Override
    public void deliverMessage(String msg) {
        Intent intent = new Intent(service, PushDataHandleService.class);
        intent.putExtra("jsonData", msg);
        service.startService(intent);
    }
}
