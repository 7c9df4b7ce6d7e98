/*
 * Stand-in for the organization's agent server (not the real service, which can't be had here):
 * a small HTTP server on loopback that tests and runs start, with the app's server setting
 * pointed at getUrl(). Every answer is computed from what it is sent now and before: it issues
 * activation codes, API keys, client certificates, federated sign-ins, one-time tokens and
 * confirmation requests, checks the Basic credentials it issued, and keeps what devices report.
 * Routes: /enroll/<Command> without credentials, /agent/<Command> with "deviceId_orgId:apiKey".
 * Faults answer a status other than 200 with {"InternalError", "InternalErrorCode"}. Push
 * messages are not sent: the methods that make them return the payload for the test to deliver.
 * See README, "Stand-ins".
 */
package com.belmevex.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AgentServerStub {

    // Fault codes, as AgentConnection names them.
    static final int ActivationExpired = 15001, ActivationCodeEmpty = 15002, ActivationCodeInvalid = 15003,
            CredentialsMissing = 15006, InvalidCredentials = 15007, DeviceNotFound = 15008,
            InvalidDeviceData = 15009, OrganizationNotFound = 15010, UnknownError = 15012,
            IdentityFailed = 15013, DeviceIdOrgNotFound = 15014, LogsProcessing = 15017,
            InvalidAdLoginFormat = 15075, InvalidEmailFormat = 15076;

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}");
    // DOMAIN\\user or user@domain; group 1 or 2 is the account name.
    private static final Pattern LOGIN = Pattern.compile("[^\\\\@\\s]+\\\\([^\\\\@\\s]+)|([^\\\\@\\s]+)@[^\\\\@\\s]+");

    /** Settings; change them before the requests they should apply to. */
    public volatile long registrationPeriodMillis = 365L * 24 * 60 * 60 * 1000;
    public volatile long activationCodeLifetimeMillis = 15 * 60 * 1000;
    public volatile long federatedLifetimeMillis = 5 * 60 * 1000;
    public volatile long otpLifetimeMillis = 5 * 60 * 1000;
    public volatile int updateIntervalMinutes = 60;
    public volatile int reportIntervalMinutes = 240;
    public volatile boolean reportLocation = true;
    public volatile String companyName = "Stand-in Organization";
    /**
     * The organization data every answer carries (OrganizationData's fields); tests change it to
     * change what the next answer holds. Starts with one WPA-PSK configuration.
     */
    public final JsonObject organizationData = new JsonObject();

    /** What the stand-in knows of one registered device. */
    public static class Device {
        public final String deviceId, orgId, user;
        public final String apiKey;
        public final long validTill;
        public String notificationKey;
        public String certificateSerial;
        public final List<JsonObject> records = new ArrayList<>();
        public final List<String> logs = new ArrayList<>();
        /** One-time token to the end of its validity (ms). */
        public final Map<String, Long> otpTokens = new LinkedHashMap<>();

        Device(String deviceId, String orgId, String user, String apiKey, long validTill) {
            this.deviceId = deviceId;
            this.orgId = orgId;
            this.user = user;
            this.apiKey = apiKey;
            this.validTill = validTill;
        }
    }

    private static class Code {
        String code, user, deviceId;
        long expires;
    }

    private static class Federated {
        String deviceId, email, validationToken;
        long expires;
    }

    private static class Confirmation {
        String deviceId;
        long expires;
        List<Integer> actions;
        Integer answer;
    }

    private static class Fault extends Exception {
        final int status, code;

        Fault(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final String orgId = UUID.randomUUID().toString();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, Federated> federated = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final List<String> unregistered = new ArrayList<>();
    private final Map<String, Confirmation> confirmations = new HashMap<>();
    private KeyPair caKey;
    private X509Certificate caCertificate;
    private HttpServer server;
    private ExecutorService executor;

    public AgentServerStub() {
        organizationData.addProperty("IsAllowOtpToken", true);
        organizationData.addProperty("IsMdmEnrollmentRequired", false);
        organizationData.addProperty("ReportLocation", true);
        organizationData.add("Servers", new JsonArray());
        organizationData.add("WifiConfigurations", new JsonArray());
        addWifi("Office", "office-passphrase", 2);
    }

    // ---------------------------------------------------------------------------- start, settings

    /** Listens on 127.0.0.1 at a free port. */
    public synchronized AgentServerStub start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "agent-server-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        log("listening at " + getUrl());
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The server setting for the app, e.g. "http://127.0.0.1:40123". */
    public synchronized String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getOrgId() {
        return orgId;
    }

    /** A directory account for credentials enrollment; login is DOMAIN\\user or user@domain. */
    public synchronized void addUser(String login, String password) {
        users.put(login.toLowerCase(), password);
    }

    /** Adds a Wi-Fi configuration (type as WifiConfiguration.WifiConfigurationType, 2 = WPA-PSK). */
    public synchronized void addWifi(String ssid, String password, int type) {
        JsonObject wifi = new JsonObject();
        wifi.addProperty("Ssid", ssid);
        wifi.addProperty("Password", password);
        wifi.addProperty("WifiConfigurationType", type);
        organizationData.getAsJsonArray("WifiConfigurations").add(wifi);
    }

    // ---------------------------------------------------------------------------- what it keeps

    /** The activation code last "mailed" to this address, or null. */
    public synchronized String lastActivationCode(String email) {
        return lastCodes.get(email.toLowerCase());
    }

    /** A registered device, or null. */
    public synchronized Device device(String deviceId) {
        return devices.get(deviceId);
    }

    /** Ids of the devices that unregistered, in order. */
    public synchronized List<String> unregisteredDevices() {
        return new ArrayList<>(unregistered);
    }

    /** The action a device answered to a confirmation request (1 allow, 2 deny, ...), or null. */
    public synchronized Integer confirmationAnswer(String token) {
        Confirmation c = confirmations.get(token);
        return c == null ? null : c.answer;
    }

    // ---------------------------------------------------------------------------- push payloads

    /**
     * Completes the sign-in of an open federated request as the identity provider would, and
     * returns the "federatedcompletion" push payload (Base64 JSON). Status as
     * FederatedAuthenticationCompletionNotification: 1 succeeded, 0 failed, 2 login canceled.
     */
    public synchronized String completeFederatedSignIn(String requestId, String email, int status) {
        Federated f = federated.get(requestId);
        if (f == null || f.expires < System.currentTimeMillis()) {
            throw new IllegalStateException("No open federated request " + requestId);
        }
        if (status == 1 && email == null) {
            throw new IllegalArgumentException("A completed sign-in needs the user's e-mail");
        }
        JsonObject n = new JsonObject();
        n.addProperty("RequestId", requestId);
        n.addProperty("Status", status);
        n.addProperty("Email", email);
        if (status == 1) {
            f.email = email;
            f.validationToken = newSecret();
            n.addProperty("ValidationToken", f.validationToken);
            n.addProperty("NotificationHeader", "Signed in as " + email);
        } else {
            federated.remove(requestId);
            n.addProperty("NotificationHeader", "Sign-in not completed");
        }
        String payload = Base64.getEncoder().encodeToString(n.toString().getBytes(StandardCharsets.UTF_8));
        log("push to " + f.deviceId + ": federatedcompletion=" + payload);
        return payload;
    }

    /**
     * Opens an access confirmation request for a registered device (allow or deny, with the
     * device's user as detail) and returns the "confirm" push payload (URL-safe Base64 JSON).
     */
    public synchronized String requestConfirmation(String deviceId, String header, String message, int expirationSeconds) {
        Device d = devices.get(deviceId);
        if (d == null) {
            throw new IllegalStateException("No registered device " + deviceId);
        }
        Confirmation c = new Confirmation();
        c.deviceId = deviceId;
        c.expires = System.currentTimeMillis() + expirationSeconds * 1000L;
        c.actions = List.of(1, 2);
        String token = newSecret();
        confirmations.put(token, c);

        JsonObject r = new JsonObject();
        r.addProperty("CreatedAt", date(System.currentTimeMillis()));
        r.addProperty("ExpirationInterval", expirationSeconds);
        JsonArray actions = new JsonArray();
        c.actions.forEach(actions::add);
        r.add("Actions", actions);
        r.addProperty("NotificationHeader", header);
        r.addProperty("NotificationMessage", message);
        r.addProperty("Token", token);
        JsonObject user = new JsonObject();
        user.addProperty("DetailType", 1);
        user.addProperty("Value", d.user);
        JsonArray details = new JsonArray();
        details.add(user);
        r.add("DataDetails", details);
        String payload = Base64.getUrlEncoder().encodeToString(r.toString().getBytes(StandardCharsets.UTF_8));
        log("push to " + deviceId + ": confirm=" + payload);
        return payload;
    }

    // ---------------------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String answer;
        String type = "application/json; charset=utf-8";
        try {
            byte[] bytes = ex.getRequestBody().readAllBytes();
            JsonObject body = null;
            if (bytes.length > 0) {
                try {
                    body = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new Fault(400, UnknownError, "Malformed request");
                }
            }
            synchronized (this) {
                if (path.startsWith("/enroll/")) {
                    answer = enroll(path.substring(8), body).toString();
                } else if (path.startsWith("/agent/")) {
                    answer = agent(path.substring(7), authorize(ex.getRequestHeaders().getFirst("Authorization")), body).toString();
                } else if (path.equals("/signin")) {
                    type = "text/html; charset=utf-8";
                    answer = signIn(ex.getRequestURI().getRawQuery());
                } else {
                    throw new Fault(404, UnknownError, "Unknown address " + path);
                }
            }
        } catch (Throwable e) {
            Fault f = e instanceof Fault ? (Fault) e : new Fault(500, UnknownError, e.toString());
            status = f.status;
            type = "application/json; charset=utf-8";
            JsonObject fault = new JsonObject();
            fault.addProperty("InternalError", f.getMessage());
            fault.addProperty("InternalErrorCode", f.code);
            answer = fault.toString();
        }
        log(ex.getRequestMethod() + " " + path + " -> " + status + (status == 200 ? "" : " " + answer));
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject enroll(String command, JsonObject r) throws Exception {
        switch (command) {
            case "Enrollment":
                return enrollment(require(r));
            case "GetApiToken":
                return getApiToken(require(r));
            case "FederatedEnrollment": {
                String deviceId = str(require(r), "DeviceId");
                if (deviceId == null) {
                    throw new Fault(400, InvalidDeviceData, "DeviceId is missing");
                }
                int provider = num(r, "IdentityProvider");
                if (provider < 1 || provider > 3) {
                    throw new Fault(400, UnknownError, "Unknown identity provider " + provider);
                }
                Federated f = new Federated();
                f.deviceId = deviceId;
                f.expires = System.currentTimeMillis() + federatedLifetimeMillis;
                String id = UUID.randomUUID().toString();
                federated.put(id, f);
                JsonObject a = new JsonObject();
                a.addProperty("RequestId", id);
                a.addProperty("Url", getUrl() + "/signin?request=" + id);
                a.addProperty("Expiration", timeSpan(federatedLifetimeMillis / 1000));
                log("federated sign-in " + id + " for device " + deviceId + " with provider " + provider);
                return a;
            }
            case "CancelFederatedEnrollment": {
                String id = str(require(r), "FederatedRequestId");
                if (id == null || federated.remove(id) == null) {
                    throw new Fault(404, UnknownError, "Unknown federated request " + id);
                }
                log("federated sign-in " + id + " canceled");
                return new JsonObject();
            }
            default:
                throw new Fault(404, UnknownError, "Unknown command " + command);
        }
    }

    private JsonObject enrollment(JsonObject r) throws Fault {
        String deviceId = str(r, "DeviceGuid");
        if (deviceId == null) {
            throw new Fault(400, InvalidDeviceData, "DeviceGuid is missing");
        }
        JsonObject a = new JsonObject();
        String user;
        int mode = num(r, "EnrollmentMode");
        switch (mode) {
            case 0: {
                user = str(r, "Email");
                if (user == null || !EMAIL.matcher(user).matches()) {
                    throw new Fault(400, InvalidEmailFormat, "Invalid e-mail address " + user);
                }
                Code c = issueCode(user, deviceId);
                lastCodes.put(user.toLowerCase(), c.code);
                log("mail to " + user + ": your activation code is " + c.code + ", valid till " + new Date(c.expires));
                a.addProperty("ActivationCodeExpiration", date(c.expires));
                break;
            }
            case 1: {
                String login = str(r, "UserName"), password = str(r, "Password");
                if (login == null || password == null) {
                    throw new Fault(400, CredentialsMissing, "User name and password are required");
                }
                Matcher m = LOGIN.matcher(login);
                if (!m.matches()) {
                    throw new Fault(400, InvalidAdLoginFormat, "Invalid login format " + login);
                }
                if (!password.equals(users.get(login.toLowerCase()))) {
                    throw new Fault(401, InvalidCredentials, "Invalid user name or password");
                }
                user = m.group(1) != null ? m.group(1) : m.group(2);
                answerCode(a, issueCode(user, deviceId));
                break;
            }
            case 8: {
                String id = str(r, "FederatedRequestId");
                Federated f = id == null ? null : federated.get(id);
                if (f == null || f.validationToken == null || f.expires < System.currentTimeMillis()
                        || !f.validationToken.equals(str(r, "FederatedToken")) || !f.deviceId.equals(deviceId)
                        || !f.email.equalsIgnoreCase(String.valueOf(str(r, "UserName")))) {
                    throw new Fault(401, IdentityFailed, "Federated sign-in not confirmed");
                }
                federated.remove(id);
                user = f.email;
                answerCode(a, issueCode(user, deviceId));
                break;
            }
            default:
                throw new Fault(400, UnknownError, "Unknown enrollment mode " + mode);
        }
        log("enrollment of device " + deviceId + " for " + user + " (mode " + mode + ")");
        a.addProperty("RatificationMethod", 0);
        a.addProperty("OrgId", orgId);
        a.addProperty("ReportLocation", reportLocation);
        a.add("OrganizationData", organizationData.deepCopy());
        return a;
    }

    private void answerCode(JsonObject a, Code c) {
        a.addProperty("ActivationCode", c.code);
        a.addProperty("ActivationCodeExpiration", date(c.expires));
        a.addProperty("SamAccountName", c.user);
    }

    private JsonObject getApiToken(JsonObject r) throws Exception {
        String code = str(r, "ActivationCode"), deviceId = str(r, "DeviceGuid");
        if (code == null) {
            throw new Fault(400, ActivationCodeEmpty, "Activation code is empty");
        }
        Code c = codes.get(code.trim());
        if (c == null || !c.deviceId.equals(deviceId)) {
            throw new Fault(400, ActivationCodeInvalid, "Activation code is invalid");
        }
        if (c.expires < System.currentTimeMillis()) {
            codes.remove(code.trim());
            throw new Fault(400, ActivationExpired, "Activation code has expired");
        }
        String org = str(r, "OrgId");
        if (org != null && !org.equals(orgId)) {
            throw new Fault(400, OrganizationNotFound, "Unknown organization " + org);
        }
        codes.remove(code.trim());
        Device d = new Device(deviceId, orgId, c.user, newSecret(), System.currentTimeMillis() + registrationPeriodMillis);
        if (r.get("DeviceData") instanceof JsonObject) {
            d.records.add(r.getAsJsonObject("DeviceData"));
        }
        devices.put(deviceId, d);
        String[] certificate = issueCertificate(d);
        log("device " + deviceId + " registered for " + d.user + " till " + new Date(d.validTill));

        JsonObject a = new JsonObject();
        a.addProperty("ApiToken", d.apiKey);
        a.addProperty("CompanyName", companyName);
        a.addProperty("ValidTill", date(d.validTill));
        a.addProperty("UpdateInterval", updateIntervalMinutes);
        a.addProperty("ReportInterval", reportIntervalMinutes);
        a.addProperty("ReportLocation", reportLocation);
        a.addProperty("Certificate", certificate[0]);
        a.add("OrganizationData", organizationData.deepCopy());
        return a;
    }

    /** The device that the Basic credentials "deviceId_orgId:apiKey" name, if they are valid. */
    private Device authorize(String header) throws Fault {
        String credentials = null;
        if (header != null && header.startsWith("Basic ")) {
            try {
                credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // handled below as missing credentials
            }
        }
        int colon = credentials == null ? -1 : credentials.indexOf(':');
        int underscore = colon < 0 ? -1 : credentials.substring(0, colon).indexOf('_');
        if (underscore < 0) {
            throw new Fault(401, CredentialsMissing, "Credentials missing");
        }
        Device d = devices.get(credentials.substring(0, underscore));
        if (d == null) {
            throw new Fault(403, DeviceNotFound, "Device not found");
        }
        if (!d.orgId.equals(credentials.substring(underscore + 1, colon))) {
            throw new Fault(403, DeviceIdOrgNotFound, "Device not found in the organization");
        }
        if (!d.apiKey.equals(credentials.substring(colon + 1))) {
            throw new Fault(401, InvalidCredentials, "Invalid credentials");
        }
        if (d.validTill < System.currentTimeMillis()) {
            throw new Fault(403, ActivationExpired, "Registration has expired");
        }
        return d;
    }

    private JsonObject agent(String command, Device d, JsonObject r) throws Exception {
        JsonObject a = new JsonObject();
        switch (command) {
            case "PostDeviceData": {
                JsonElement data = require(r).get("Data");
                if (data == null || !data.isJsonArray()) {
                    throw new Fault(400, InvalidDeviceData, "Device data is missing");
                }
                for (JsonElement e : data.getAsJsonArray()) {
                    if (!e.isJsonObject()) {
                        throw new Fault(400, InvalidDeviceData, "Device data record is not an object");
                    }
                }
                data.getAsJsonArray().forEach(e -> d.records.add(e.getAsJsonObject()));
                if (str(r, "DeviceNotificationKey") != null) {
                    d.notificationKey = str(r, "DeviceNotificationKey");
                }
                log("device " + d.deviceId + " reported " + data.getAsJsonArray().size() + " records");
                a.add("OrganizationData", organizationData.deepCopy());
                return a;
            }
            case "PostAppLog": {
                String text;
                try {
                    text = new String(Base64.getDecoder().decode(str(require(r), "Data")), StandardCharsets.UTF_8);
                } catch (RuntimeException e) {
                    throw new Fault(400, LogsProcessing, "Log data is not readable");
                }
                d.logs.add(text);
                log("device " + d.deviceId + " posted a log of " + text.length() + " characters");
                return a;
            }
            case "Unregister":
                devices.remove(d.deviceId);
                unregistered.add(d.deviceId);
                log("device " + d.deviceId + " unregistered");
                return a;
            case "ObtainOtpToken": {
                String token = String.format("%08d", random.nextInt(100_000_000));
                long validTill = System.currentTimeMillis() + otpLifetimeMillis;
                d.otpTokens.put(token, validTill);
                log("device " + d.deviceId + " got one-time token " + token);
                a.addProperty("OtpToken", token);
                a.addProperty("ValidTill", date(validTill));
                return a;
            }
            case "RecreateCertificate": {
                String[] certificate = issueCertificate(d);
                a.addProperty("Certificate", certificate[0]);
                a.addProperty("CertificateThumbprint", certificate[1]);
                a.addProperty("CertificateSerialNumber", certificate[2]);
                return a;
            }
            case "PushToAccessConfirmation": {
                String token = str(require(r), "Token");
                int action = num(r, "Action");
                Confirmation c = token == null ? null : confirmations.get(token);
                if (c == null || !c.deviceId.equals(d.deviceId)) {
                    throw new Fault(404, UnknownError, "Unknown confirmation request");
                }
                if (c.answer != null || c.expires < System.currentTimeMillis()) {
                    throw new Fault(410, UnknownError, "Confirmation request is closed");
                }
                if (!c.actions.contains(action)) {
                    throw new Fault(400, UnknownError, "Action " + action + " was not offered");
                }
                c.answer = action;
                log("device " + d.deviceId + " answered confirmation with action " + action);
                return a;
            }
            default:
                throw new Fault(404, UnknownError, "Unknown command " + command);
        }
    }

    /** The sign-in page of a federated request; given a user, it completes the sign-in. */
    private String signIn(String query) throws Fault {
        Map<String, String> q = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String id = q.getOrDefault("request", "");
        if (!federated.containsKey(id)) {
            throw new Fault(404, UnknownError, "Unknown federated request " + id);
        }
        if (q.get("user") == null) {
            return "<html><body><form action=\"/signin\"><input type=\"hidden\" name=\"request\" value=\"" + id
                    + "\">E-mail: <input name=\"user\"><input type=\"submit\" value=\"Sign in\"></form></body></html>";
        }
        completeFederatedSignIn(id, q.get("user"), 1);
        return "<html><body>Signed in as " + q.get("user").replace("<", "&lt;") + ". Return to the app.</body></html>";
    }

    // ---------------------------------------------------------------------------- helpers

    private Code issueCode(String user, String deviceId) {
        Code c = new Code();
        c.user = user;
        c.deviceId = deviceId;
        c.expires = System.currentTimeMillis() + activationCodeLifetimeMillis;
        do {
            c.code = String.format("%08d", random.nextInt(100_000_000));
        } while (codes.containsKey(c.code));
        codes.put(c.code, c);
        return c;
    }

    /**
     * A client certificate for the device, signed by the stand-in's CA, as PKCS#12 protected with
     * the device id: {Base64 PKCS#12, SHA-1 thumbprint, serial number}.
     */
    private String[] issueCertificate(Device d) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        long now = System.currentTimeMillis();
        if (caKey == null) {
            caKey = generator.generateKeyPair();
            X500Name ca = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, "Agent server stand-in CA").build();
            caCertificate = sign(new JcaX509v3CertificateBuilder(ca, BigInteger.ONE, new Date(now - 60_000),
                    new Date(now + 10 * 365L * 24 * 60 * 60 * 1000), ca, caKey.getPublic())
                    .addExtension(Extension.basicConstraints, true, new BasicConstraints(true)));
        }
        KeyPair key = generator.generateKeyPair();
        X500Name subject = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, d.deviceId).addRDN(BCStyle.O, d.orgId).build();
        BigInteger serial = new BigInteger(64, random).add(BigInteger.TWO);
        X509Certificate certificate = sign(new JcaX509v3CertificateBuilder(caCertificate, serial,
                new Date(now - 60_000), new Date(Math.max(d.validTill, now + 60_000)), subject, key.getPublic()));

        char[] password = d.deviceId.toCharArray();
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        p12.setKeyEntry("client", key.getPrivate(), password, new Certificate[] {certificate, caCertificate});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p12.store(out, password);

        StringBuilder thumbprint = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())) {
            thumbprint.append(String.format("%02X", b));
        }
        d.certificateSerial = serial.toString(16).toUpperCase();
        log("certificate " + d.certificateSerial + " issued to device " + d.deviceId);
        return new String[] {Base64.getEncoder().encodeToString(out.toByteArray()), thumbprint.toString(), d.certificateSerial};
    }

    private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())));
    }

    private static JsonObject require(JsonObject r) throws Fault {
        if (r == null) {
            throw new Fault(400, UnknownError, "Request body is missing");
        }
        return r;
    }

    /** A string member, or null when it is missing, null or blank. */
    private static String str(JsonObject r, String name) {
        JsonElement e = r.get(name);
        return e == null || e.isJsonNull() || e.getAsString().trim().isEmpty() ? null : e.getAsString();
    }

    private static int num(JsonObject r, String name) throws Fault {
        try {
            JsonElement e = r.get(name);
            return e == null || e.isJsonNull() ? 0 : e.getAsInt();
        } catch (RuntimeException e) {
            throw new Fault(400, UnknownError, name + " is not a number");
        }
    }

    private String newSecret() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The app's JSON date form (JsonSerializable.dateToJson). */
    private static String date(long millis) {
        return "/Date(" + millis + ")/";
    }

    /** A duration in the form TimeSpan.fromJson reads, e.g. "PT5M" or "P1DT2H". */
    private static String timeSpan(long seconds) {
        long days = seconds / 86400, hours = seconds % 86400 / 3600, minutes = seconds % 3600 / 60, secs = seconds % 60;
        String s = (days > 0 ? "P" + days + "DT" : "PT") + (hours > 0 ? hours + "H" : "")
                + (minutes > 0 ? minutes + "M" : "") + (secs > 0 ? secs + "S" : "");
        return s.length() == 2 ? "PT0S" : s;
    }

    private static void log(String line) {
        System.out.println("[agent server stand-in] " + line);
    }
}
