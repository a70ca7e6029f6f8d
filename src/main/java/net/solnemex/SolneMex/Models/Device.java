package net.solnemex.SolneMex.Models;

import com.google.gson.Gson;

/**
 * The device the app runs on, sent to the backend as JSON on registration and with the tracker.
 */
public class Device {

    private String model;
    private String manufacturer;
    private String release;
    private String device_id;

    public Device(String model, String manufacturer, String release, String device_id) {
        this.model = model;
        this.manufacturer = manufacturer;
        this.release = release;
        this.device_id = device_id;
    }

    public String jsonify() {
        return new Gson().toJson(this);
    }
}
