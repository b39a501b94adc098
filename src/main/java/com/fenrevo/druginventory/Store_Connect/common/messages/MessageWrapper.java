/*
 * Converts a group message to and from a flat JSON object. toJson writes the text, the type under
 * its enum name and, when a device is attached, that device's name and MAC. fromJson reads those
 * keys back and builds a WroupDevice only when one of the two device keys is present.
 */
package com.fenrevo.druginventory.Store_Connect.common.messages;

import com.fenrevo.druginventory.Store_Connect.common.WroupDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message between the devices of the group. On the socket each message is one line of JSON.
 */
public class MessageWrapper {

    public enum MessageType {
        NORMAL, CONNECTION_MESSAGE
    }

    private String message;
    private MessageType messageType;
    private WroupDevice wroupDevice;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public WroupDevice getWroupDevice() {
        return wroupDevice;
    }

    public void setWroupDevice(WroupDevice wroupDevice) {
        this.wroupDevice = wroupDevice;
    }

    /**
     * messageType must be set before this is called, because name() is called on it. Android's
     * JSONObject.put with a null value removes the key, so a null message is left out of the
     * output.
     */
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("message", message);
        json.put("messageType", messageType.name());
        if (wroupDevice != null) {
            json.put("deviceName", wroupDevice.getDeviceName());
            json.put("deviceMac", wroupDevice.getDeviceMac());
        }
        return json.toString();
    }

    public static MessageWrapper fromJson(String line) throws JSONException {
        JSONObject json = new JSONObject(line);
        MessageWrapper messageWrapper = new MessageWrapper();
        // The null fallback keeps a missing message as null rather than an empty string, which
        // matches toJson leaving the key out.
        messageWrapper.setMessage(json.optString("message", null));
        // valueOf needs the exact enum name that toJson wrote. An unknown or differently cased
        // value throws IllegalArgumentException, and a missing key throws JSONException.
        messageWrapper.setMessageType(MessageType.valueOf(json.getString("messageType")));
        // Either key alone is enough to build a device; the field that is absent stays null.
        if (json.has("deviceName") || json.has("deviceMac")) {
            WroupDevice device = new WroupDevice();
            device.setDeviceName(json.optString("deviceName", null));
            device.setDeviceMac(json.optString("deviceMac", null));
            messageWrapper.setWroupDevice(device);
        }
        return messageWrapper;
    }
}
