package com.dalvidor.supremewar.googlecloudmessage;

import com.dalvidor.worldwarfare.cloudmessage.ICloudMessage;

/**
 * The Google Play flavor's cloud-message implementation.
 */
public class GoogleCloudMessage implements ICloudMessage {
}
