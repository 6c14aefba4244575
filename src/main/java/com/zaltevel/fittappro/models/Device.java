package com.zaltevel.fittappro.models;

/**
 * One of the user's Fitbit devices, as FitBitEndpointInterface.getDevices returns them.
 */
public class Device {
}
