package com.dalvidor.worldwarfare.cloudmessage;

/**
 * A cloud-message (push) implementation, picked by CloudMessageManager for the flavor.
 */
public interface ICloudMessage {
}
