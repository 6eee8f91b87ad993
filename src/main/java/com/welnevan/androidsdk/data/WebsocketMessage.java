package com.welnevan.androidsdk.data;

import com.squareup.moshi.Json;
import java.util.Map;

/** One frame received on the chat websocket, e.g. {"event":"message:added","channel":"12","data":{...}}. */
public class WebsocketMessage {
    public String event;
    public Map<String, Object> data;
    @Json(name = "channel")
    public String channelId;
    public Object error;
}
