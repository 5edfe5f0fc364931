/*
 * Converts JSON message text into typed message objects and writes messages back out. jsonToObject
 * reads the top-level "model" with org.json and maps it to a small id. Gson then parses the body
 * into the matching MoveMessage subclass, and notifications are split further on "operation".
 * MoveMessage.toJson writes with the same three adapters as the gson field. The adapters let a
 * single JSON value or an array fill a List<String> or List<Sender>, and keep empty lists out of
 * written JSON.
 */
package com.cybera.move;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Models {

    /**
     * Static so both the gson field and MoveMessage.toJson can key the single-or-array
     * deserializers to these exact list types.
     */
    static Type SenderClassListType = new TypeToken<List<Sender>>(){}.getType();
    static Type StringClassListType = new TypeToken<List<String>>(){}.getType();

    /**
     * Exact-type adapters outrank hierarchy adapters in Gson, so List<String> and List<Sender> are
     * read by the two deserializers, while CollectionAdapter, which only serializes, shapes every
     * written list.
     */
    final Gson gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(List.class, new CollectionAdapter())
            .registerTypeAdapter(StringClassListType, new StringClassTypeAdapter())
            .registerTypeAdapter(SenderClassListType, new SenderClassTypeAdapter())
            .create();

    /**
     * Returns null if the body is not a JSON object or lacks "model", and a bare MoveMessage for
     * an unknown model. Gson errors propagate, except in the notification branch, which logs them
     * and returns null.
     */
    public MoveMessage jsonToObject (String body) {
        int modelId = -1;
        JSONObject root;

        try {
            root = new JSONObject(body);
            String model =  root.getString("model");
            // Matching is case-sensitive: "Account" leaves modelId at -1, which the second switch
            // turns into an empty MoveMessage.
            switch (model) {
                case "registration" : modelId = 0;
                    break;
                case "account" : modelId = 1;
                    break;
                case "call" : modelId = 2;
                    break;
                case "notification" : modelId = 3;
                    break;
                case "camera" : modelId = 4;
                    break;
                case "stream" : modelId = 5;
                    break;
                case "message" : modelId = 6;
                    break;
            }
        } catch (Exception err ) {
            // A body that org.json cannot parse as an object, or one without "model", stops here
            // before any Gson work.
            Log.e("MOVECLIENT-MODEL", "Error parsing message: " + err.getMessage());
            return null;
        }
        MoveMessage msg = null;
        switch (modelId) {
            case 0 :
                msg = gson.fromJson(body, RegistrationMessage.class);
                break;
            case 1 :
                msg = gson.fromJson(body, AccountMessage.class);
                break;
            case 2 :
                // Gson reads fields as the declared MoveFields; reading them as CallFields keeps
                // the call name, type, value and endpoints. The body is parsed once for both.
                JsonObject call = JsonParser.parseString(body).getAsJsonObject();
                msg = gson.fromJson(call, CallMessage.class);
                // With no "fields" key, call.get returns null and Gson returns null for it, so
                // fields ends up null.
                msg.fields = gson.fromJson(call.get("fields"), CallFields.class);
                break;
            case 3 :
                try {
                    // Compared ignoring case, so "EVENT" also selects EventNotificationMessage.
                    String operation = root.getString("operation");
                    if (operation.equalsIgnoreCase("event")) {
                        msg = gson.fromJson(body, EventNotificationMessage.class);
                    } else {
                        msg = gson.fromJson(body, NotificationMessage.class);
                    }
                } catch (JSONException jsonEx) {
                    // Thrown when "operation" is absent.
                    msg = gson.fromJson(body, NotificationMessage.class);
                } catch (Exception ex) {
                    // Logged only: msg stays null, so null is returned.
                    Log.d("MOVECLIENT-MODEL", "Exception when handling event", ex);
                }
                break;
            case 4 :
                msg = gson.fromJson(body, CameraMessage.class);
                break;
            case 5 :
                msg = gson.fromJson(body, StreamMessage.class);
                break;
            case 6 :
                msg = gson.fromJson(body, TextMessage.class);
                break;
            // Built with new, so version and fields keep their initial values while model and
            // operation stay null.
            default: msg = new MoveMessage();
                break;

        }
        return msg;
    }

    static class MoveMessage {
        String id;
        String version = "1.0";
        String model;
        String operation = null;
        String error_message;
        /**
         * Gson writes a field's runtime type but reads its declared type, so a CallFields or
         * StreamFields set here is written with its extra keys yet parsed back as a plain
         * MoveFields.
         */
        MoveFields fields = new MoveFields();
        Result result;

        public MoveMessage () {
        }


        /**
         * MoveMessage is static and cannot reach a Models instance's gson, so each call builds a
         * Gson with the same adapters; change both together. The runtime class of this is
         * serialized, subclass fields included.
         */
        public String toJson () {
            return new GsonBuilder()
                    .registerTypeHierarchyAdapter(List.class, new CollectionAdapter())
                    .registerTypeAdapter(StringClassListType, new StringClassTypeAdapter())
                    .registerTypeAdapter(SenderClassListType, new SenderClassTypeAdapter())
                    .create().toJson(this);
        }
    }

    static class MoveFields {
        String account;
        String room;
        String listener;
        String sender;
        String device_id;
        String call_id;
        String priority;
        Sender from;
        Sender to;
        MoveData data;
        /**
         * class is a Java keyword, so the field is renamed while the JSON key stays "class".
         */
        @SerializedName("class") String messageClass;
        String username;
        String owner;
        String device_type;
        String expected_results;
        List<MoveService> services = new ArrayList<>();
    }

    // Account operations
    static class AccountMessage extends MoveMessage {
        /**
         * Gson finds no no-argument constructor here, so parsed instances are built without
         * running any constructor and take model, operation, version and fields only from the
         * JSON.
         */
        public AccountMessage(String operation) {
            model = "account";
            this.operation = operation;
        }
    }

    static class TextMessage extends MoveMessage {
        MoveData data;
        public TextMessage(String operation) {
            model = "message";
            this.operation = operation;
        }
    }

    // Registration class and messages
    static class RegistrationMessage extends MoveMessage {
        MoveData data;
        public RegistrationMessage(String operation) {
            model = "registration";
            this.operation = operation;
        }
    }

    static class StreamMessage extends MoveMessage {
        MoveData data;
        public StreamMessage(String operation) {
            model = "stream";
            this.operation = operation;
            fields = new StreamFields();
        }
    }
    static class StreamFields extends MoveFields {
        String rtsp;
    }

    // Camera class and messages
    static class CameraMessage extends MoveMessage {
        Target target;
        Notification notification;
        public CameraMessage(String operation) {
            model = "Camera";
            this.operation = operation;
            notification = new Notification();
        }
    }

    static class Target {
        String client_id;
    }

    // Call class and messages
    static class CallMessage extends MoveMessage {
        CallMessage(String operation) {
            model = "call";
            this.operation = operation;
            // Lets call keys be set on outgoing messages; jsonToObject refills parsed calls with
            // CallFields itself.
            fields = new CallFields();
        }
    }

    static class CallFields extends MoveFields {
        String name;
        String call_type;
        String value;
        List<Endpoint> endpoints = new ArrayList<>();
    }

    static class Endpoint {
        String to_id;
        String to_id_type;
    }

    // Notification class and messages
    static class NotificationMessage extends MoveMessage {
        Notification notification;
        Target target;
        public NotificationMessage(String operation) {
            model = "notification";
            this.operation = operation;
            notification = new Notification();
        }
    }
    static class EventNotificationMessage extends MoveMessage {
        Notification notification;
        Target target;
        public EventNotificationMessage(String operation) {
            model = "notification";
            this.operation = operation;
        }
    }
    static class Notification {
        String type;
        Event event;
        String snapshot_download_url;
        String record_download_url;
        Message message;
    }

    static class Result {
        String id;
        int count;
        String error;
        List<MoveService> services = new ArrayList<>();
        String device_id;
        String moveId;
        String account;
        String account_id;
        String username;
        String call_id;
        Sender from;
        int msgCounter;
        String move_id;
        String screen_id;
        List<MoveDevice> device = new ArrayList<>();
        /**
         * Gson fills Object values with default types: a JSON number 3 becomes the Double 3.0,
         * objects become maps and arrays lists.
         */
        Map<String, Object> data;
        String video;
        String snapshot_download_url;
        String payload;
        String status;
        IceCandidate[] ICE_Candidate;
        /**
         * Read by StringClassTypeAdapter, so "CID": "x" and "CID": ["x"] both give ["x"].
         */
        List<String> CID;
        MoveDevice config;
    }

    static class Event {
        String type;
        String description;
        String media_key_1;
        String account;
        String id;
        String username;
        String created;
        String updated;
        String parent;
    }

    static class MoveData {
        String id;
        int label;
        String video;
        Map<String, Object> info;
        int msgCounter;
        String payload;
    }

    static class Sender {
        String call_id;
        String device_id;
        String camera_id;
        String phone_number;
        String id;
        String name;
        String contact_id;
        String location;
        String CID;
    }

    static class Message {
        String value;
        String name;
        String call_id;
        int count;
        String priority;
        Sender from;
        /**
         * Read by SenderClassTypeAdapter, so a lone sender object becomes a one-element list.
         */
        List<Sender> to;
        @SerializedName("class") String messageClass;
        String operation;
        MoveData data;
    }

    // ICE Candidates for WebRTC
    static class IceCandidates {
        IceCandidate[] iceServers;
    }

    static class IceCandidate {
        String address;
        String password;
        String server;
        String username;
    }


    /**
     * An array yields one Sender per element and a single object a one-element list; Gson maps
     * JSON null to null before this is called.
     */
    private static class SenderClassTypeAdapter implements JsonDeserializer<List<Sender>> {
        // Accepts either a single sender object or an array of them
        public List<Sender> deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {

            List<Sender> senders = new ArrayList<>();
            if (json.isJsonArray()) {
                // its an array
                for (JsonElement e : json.getAsJsonArray()) {
                    senders.add(context.deserialize(e, Sender.class));
                }
            } else if (json.isJsonObject()) {
                senders.add(context.deserialize(json, Sender.class));
            } else {
                // Strings, numbers and booleans throw; the message names the element class, such
                // as JsonPrimitive.
                throw new RuntimeException("Unexpected JSON type: " + json.getClass());
            }
            return senders;
        }
    }

    private static class StringClassTypeAdapter implements JsonDeserializer<List<String>> {
        // Accepts either a single string or an array of them
        public List<String> deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {

            List<String> names = new ArrayList<>();
            if (json.isJsonArray()) {
                // its an array
                for (JsonElement e : json.getAsJsonArray()) {
                    names.add(context.deserialize(e, String.class));
                }
            } else if (json.isJsonPrimitive()) {
                // getAsString also turns numbers and booleans into text, so 42 gives ["42"].
                names.add(json.getAsString());
            } else {
                throw new RuntimeException("Unexpected JSON type: " + json.getClass());
            }
            return names;
        }
    }

    /**
     * Only serializes; as a hierarchy adapter it handles writing List values of any element type.
     */
    static class CollectionAdapter implements JsonSerializer<List<?>> {
        public JsonElement serialize(List<?> sources, Type typeOfSrc, JsonSerializationContext context) {
            // Returning null means Gson, which skips nulls by default, leaves the key out: an
            // empty services list produces no "services" key.
            if ((sources == null) || sources.isEmpty())
                return null;

            JsonArray array = new JsonArray();
            for (Object source : sources)
                array.add(context.serialize(source));
            return array;
        }
    }
}
