package com.telmerex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the telmerex SDK's backend, a server that can't be had: an HTTPS server on loopback
 * (the JDK's com.sun.net.httpserver) answering what backend.BackendClient and sync.SyncController
 * send to {@code <url>v4/sdk/<Name>} ({@code {"<name>Request": ...}} in, {@code {"<name>Response":
 * {"status": {"code", "description"}, ...}}} out; a code of 30000 or more is a refusal). It keeps
 * each device in memory: its registration and the PIN it sent, its device information, the Neon
 * files it holds for it, the LC messages the phone sent, and the secure element operations (the
 * plugin's LC service requests) it has for the phone with the plugin's answers to them. Its certificate is made at start for
 * its loopback address ({@link #certificate()}); the SDK has to pin it, as it pins its backend's.
 */
public final class TelmerexBackend {
    public static final int WRONG_TOKEN = 30001;
    public static final int UNKNOWN_DEVICE = 30002;
    public static final int NO_CONFIRMATION_METHOD = 30003;

    /** One phone's registration with the backend. */
    private static final class Device {
        final String instanceId = UUID.randomUUID().toString();
        final String pin;
        String deviceId;
        final JsonObject deviceInfo;
        /** The Neon files held for the device, each deployed at its next synchronisation. */
        final List<JsonObject> files = new ArrayList<>();
        final List<JsonObject> lcMessages = new ArrayList<>();
        final List<JsonObject> seOperations = new ArrayList<>();
        final List<JsonObject> seResults = new ArrayList<>();

        Device(String pin, JsonObject deviceInfo) {
            this.pin = pin;
            this.deviceInfo = deviceInfo;
        }
    }

    private final HttpsServer server;
    private final X509Certificate certificate;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Device> registrations = new HashMap<>();
    private boolean down;

    private TelmerexBackend(HttpsServer server, X509Certificate certificate) {
        this.server = server;
        this.certificate = certificate;
    }

    /** Starts the backend on a free loopback port, with a new key and certificate. */
    public static TelmerexBackend start() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair pair = generator.generateKeyPair();
        X509Certificate certificate = selfSigned(pair, loopback);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        char[] password = "backend".toCharArray();
        keys.setKeyEntry("backend", pair.getPrivate(), password, new Certificate[]{certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        TelmerexBackend backend = new TelmerexBackend(server, certificate);
        server.createContext("/v4/sdk/", backend::handle);
        server.start();
        return backend;
    }

    /** A certificate for the loopback address (its subject alternative name), signed by its own key. */
    private static X509Certificate selfSigned(KeyPair pair, InetAddress address) throws Exception {
        long now = System.currentTimeMillis();
        X500Name name = new X500Name("CN=telmerex backend");
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(now));
        tbs.setIssuer(name);
        tbs.setSubject(name);
        tbs.setStartDate(new Time(new Date(now - 3_600_000L)));
        tbs.setEndDate(new Time(new Date(now + 86_400_000L)));
        tbs.setSignature(algorithm);
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        tbs.setExtensions(new Extensions(new Extension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, address.getHostAddress())).getEncoded())));
        TBSCertificate certificate = tbs.generateTBSCertificate();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(certificate.getEncoded());
        ASN1EncodableVector signed = new ASN1EncodableVector();
        signed.add(certificate);
        signed.add(algorithm);
        signed.add(new DERBitString(signer.sign()));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(new DERSequence(signed).getEncoded()));
    }

    /** The URL to hand to the SDK's updateDeviceInfo. */
    public String url() {
        InetSocketAddress address = server.getAddress();
        return "https://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
    }

    public X509Certificate certificate() {
        return certificate;
    }

    public void stop() {
        server.stop(0);
    }

    /** While down, every request is answered 503 (Service Unavailable). */
    public synchronized void setDown(boolean down) {
        this.down = down;
    }

    /** The PIN the backend sent (by e-mail or SMS) to the registration's public id, or null. */
    public synchronized String pinSentTo(String publicRegistrationId) {
        Device device = registrations.get(publicRegistrationId);
        return device == null ? null : device.pin;
    }

    /** Holds a Neon file (the backend's JSON of it) for the device registered under the public id. */
    public synchronized void deploy(String publicRegistrationId, String file) {
        registrations.get(publicRegistrationId).files.add(JsonParser.parseString(file).getAsJsonObject());
    }

    /** The LC messages the device registered under the public id has sent, oldest first. */
    public synchronized List<JsonObject> lcMessagesFrom(String publicRegistrationId) {
        return new ArrayList<>(registrations.get(publicRegistrationId).lcMessages);
    }

    /** Sends a secure element operation (an LC service request of the plugin) with the device's next synchronisation. */
    public synchronized void operate(String publicRegistrationId, String operation) {
        registrations.get(publicRegistrationId).seOperations.add(JsonParser.parseString(operation).getAsJsonObject());
    }

    /** The plugin's answers to the secure element operations, oldest first. */
    public synchronized List<JsonObject> seResultsFrom(String publicRegistrationId) {
        return new ArrayList<>(registrations.get(publicRegistrationId).seResults);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/v4/sdk/".length());
        name = name.isEmpty() ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
        int code = 200;
        JsonObject reply = new JsonObject();
        try {
            JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject(name + "Request");
            synchronized (this) {
                if (down) {
                    code = 503;
                } else if (body == null) {
                    code = 400;
                } else {
                    reply = answer(name, body);
                    if (reply == null) {
                        code = 404;
                    } else if (!reply.has("status")) {
                        reply.add("status", status(0, "OK"));
                    }
                }
            }
        } catch (Refused refused) {
            reply.add("status", status(refused.code, refused.getMessage()));
        } catch (RuntimeException e) {
            code = 400;
        }
        JsonObject wrapped = new JsonObject();
        wrapped.add(name + "Response", reply);
        byte[] bytes = (code == 200 ? wrapped.toString() : "").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static JsonObject status(int code, String description) {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("description", description);
        return status;
    }

    private Device device(JsonObject body, boolean registered) throws Refused {
        Device device = devices.get(body.has("mobileAppInstanceId") ? body.get("mobileAppInstanceId").getAsString() : "");
        if (device == null || (registered && device.deviceId == null)) {
            throw new Refused(UNKNOWN_DEVICE, "Unknown mobile app instance");
        }
        return device;
    }

    private JsonObject answer(String name, JsonObject body) throws Refused {
        JsonObject reply = new JsonObject();
        switch (name) {
            case "initiateRegistration": {
                String method = body.get("confirmationMethod").getAsString();
                if (!method.equals("EMAIL") && !method.equals("SMS")) {
                    throw new Refused(NO_CONFIRMATION_METHOD, "The PIN can only be sent by e-mail or SMS");
                }
                Device device = new Device(String.format("%06d", random.nextInt(1_000_000)), body);
                devices.put(device.instanceId, device);
                registrations.put(body.get("publicRegistrationId").getAsString(), device);
                reply.addProperty("mobileAppInstanceId", device.instanceId);
                return reply;
            }
            case "register": {
                Device device = device(body, false);
                if (!device.pin.equals(body.get("token").getAsString())) {
                    throw new Refused(WRONG_TOKEN, "Wrong registration token");
                }
                if (device.deviceId == null) {
                    device.deviceId = UUID.randomUUID().toString();
                }
                reply.addProperty("deviceId", device.deviceId);
                return reply;
            }
            case "updateDeviceInfo": {
                Device device = device(body, true);
                for (Map.Entry<String, JsonElement> field : body.entrySet()) {
                    device.deviceInfo.add(field.getKey(), field.getValue());
                }
                return reply;
            }
            case "lastOperationResult":
                device(body, false);
                return reply;
            case "synchronize":
                return synchronize(device(body, true), body);
            default:
                return null;
        }
    }

    /**
     * Takes the LC messages the phone sent and deploys each file held for the device that the
     * phone's file infos do not show deployed at its revision. Secure element operations go out
     * with SYNCHRONIZE_META, so that the phone brings the plugin's answers in its next round.
     */
    private JsonObject synchronize(Device device, JsonObject body) {
        if (body.has("lcMessages")) {
            for (JsonElement message : body.getAsJsonArray("lcMessages")) {
                device.lcMessages.add(message.getAsJsonObject());
            }
        }
        if (body.has("seOperations")) {
            for (JsonElement result : body.getAsJsonArray("seOperations")) {
                device.seResults.add(result.getAsJsonObject());
            }
        }
        JsonObject content = body.getAsJsonObject("syncContent");
        JsonArray onPhone = content != null && content.has("fileInfos") ? content.getAsJsonArray("fileInfos") : new JsonArray();
        JsonArray files = new JsonArray();
        for (JsonObject file : device.files) {
            file.addProperty("state", "deployed");
            boolean known = false;
            for (JsonElement info : onPhone) {
                JsonObject held = info.getAsJsonObject();
                known |= held.has("defaultName") && held.get("defaultName").equals(file.get("defaultName"))
                        && held.get("state").getAsString().equals("deployed")
                        && held.get("revision").getAsLong() == (file.has("revision") ? file.get("revision").getAsLong() : 0);
            }
            if (!known) {
                files.add(file);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("operation", device.seOperations.isEmpty() ? "DONE" : "SYNCHRONIZE_META");
        if (!device.seOperations.isEmpty()) {
            JsonArray operations = new JsonArray();
            device.seOperations.forEach(operations::add);
            reply.add("seOperations", operations);
            device.seOperations.clear();
        }
        reply.add("files", files);
        return reply;
    }
}
