package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the app's back-end, which can't be had (see MobapiServer).
 * A plain sign-in stand-in, not the real sign-in service: users and passwords come from a small
 * file (one "email password" a line), tokens are random URL-safe strings kept in memory, and the
 * web forms (register/, forgot-password/, login-mob/?next=...) are plain pages. Each page sets
 * window.mobileFormId, and each form ends in the fenmezo: link that the app's form screens read.
 */
final class SignIn {
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Set<String>> activated = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final MobapiServer server;

    SignIn(File usersFile, MobapiServer server) throws IOException {
        this.server = server;
        for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 2 && !f[0].startsWith("#")) passwords.put(f[0], f[1]);
        }
    }

    /** xp-register: the reply's lines, LOGIN_ACCEPTED:token:user or LOGIN_REJECTED and its message. */
    synchronized String login(String email, String password) {
        if (email == null || password == null || !password.equals(passwords.get(email)))
            return "LOGIN_REJECTED\n" + Json.write(Json.object("error_msg", "The email address or password is not correct.")) + "\n";
        return "LOGIN_ACCEPTED:" + newToken(email) + ":" + email + "\n";
    }

    synchronized String user(String token) {
        return token == null ? null : tokens.get(token);
    }

    synchronized boolean hasActivated(String user, String code) {
        return activated.getOrDefault(user, Set.of()).contains(code);
    }

    private String newToken(String email) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        tokens.put(token, email);
        return token;
    }

    /** Serves the web forms; false when the path is none of them. */
    synchronized boolean form(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        boolean post = "POST".equals(ex.getRequestMethod());
        String user = user(p.get("token"));
        String hidden = "<input type='hidden' name='token' value='" + esc(p.get("token")) + "'>";
        switch (path) {
            case "/register/":
                String email = p.getOrDefault("email", "").trim();
                String password = p.getOrDefault("password", "");
                if (post && email.contains("@") && !password.isEmpty() && !passwords.containsKey(email)) {
                    passwords.put(email, password);
                    result(ex, "register", "Your account has been made.",
                            "fenmezo:register?token=" + newToken(email) + "&user=" + enc(email));
                } else {
                    page(ex, "register", "Register", post ? "Give a new email address and a password." : "",
                            "/register/", "", field("email", "Email", "email") + field("password", "Password", "password"));
                }
                return true;
            case "/forgot-password/":
                if (post)
                    result(ex, "forgot-password-done", "If the address is known, a reset link has been sent to it.",
                            "fenmezo:done?message=" + enc("Reset link sent").replace("+", "%20"));
                else
                    page(ex, "forgot-password", "Forgotten password", "", "/forgot-password/", "", field("email", "Email", "email"));
                return true;
            case "/login-mob/":
                String next = p.getOrDefault("next", "");
                if (user == null) redirect(ex, "fenmezo:badauth");
                else if (next.equals("account-details/")) accountDetails(ex, user, hidden);
                else if (next.equals("account-details/change-password/")) changePassword(ex, "", hidden);
                else if (next.startsWith("use-activation-code/"))
                    activationCode(ex, next.substring("use-activation-code/".length()).replaceAll("/$", ""), hidden);
                else redirect(ex, "fenmezo:badnext");
                return true;
            case "/account-details/change-password/":
                if (user == null) redirect(ex, "fenmezo:badauth");
                else if (!passwords.get(user).equals(p.get("old_password")) || p.getOrDefault("new_password", "").isEmpty())
                    changePassword(ex, "The old password is not correct, or the new one is empty.", hidden);
                else {
                    passwords.put(user, p.get("new_password"));
                    result(ex, "change_password", "Your password has been changed.", "fenmezo:done?message=Password%20changed");
                }
                return true;
            case "/use-activation-code/":
                String code = server.publicationForActivationCode(p.get("code"));
                if (user == null) redirect(ex, "fenmezo:badauth");
                else if (code == null) activationCode(ex, "That code is not known.", hidden);
                else {
                    activated.computeIfAbsent(user, k -> new HashSet<>()).add(code);
                    result(ex, "activation_code", "The publication " + code + " is now yours.",
                            "fenmezo:assigned?message=Publication%20added");
                }
                return true;
            default:
                return false;
        }
    }

    private void accountDetails(HttpExchange ex, String user, String hidden) throws IOException {
        MobapiServer.send(ex, 200, "text/html; charset=utf-8", html("account_details", "Account details",
                "<p>Signed in as " + esc(user) + "</p><form method='post' action='/login-mob/?next=account-details/change-password/'>"
                        + hidden + "<button type='submit'>Change password</button></form><p><a href='fenmezo:done'>Close</a></p>"));
    }

    private void changePassword(HttpExchange ex, String error, String hidden) throws IOException {
        page(ex, "change_password", "Change password", error, "/account-details/change-password/", hidden,
                field("old_password", "Old password", "password") + field("new_password", "New password", "password"));
    }

    private void activationCode(HttpExchange ex, String error, String hidden) throws IOException {
        page(ex, "activation_code", "Activation code", error, "/use-activation-code/", hidden, field("code", "Code", "text"));
    }

    private static void page(HttpExchange ex, String formId, String title, String error, String action, String hidden,
                             String fields) throws IOException {
        MobapiServer.send(ex, 200, "text/html; charset=utf-8", html(formId, title,
                (error.isEmpty() ? "" : "<p class='error'>" + esc(error) + "</p>") + "<form method='post' action='" + action + "'>"
                        + hidden + fields + "<button type='submit'>OK</button></form><p><a href='fenmezo:cancel'>Cancel</a></p>"));
    }

    /** The last page of a form: it shows the result and follows its fenmezo: link. */
    private static void result(HttpExchange ex, String formId, String text, String link) throws IOException {
        MobapiServer.send(ex, 200, "text/html; charset=utf-8", html(formId, "Done", "<p>" + esc(text) + "</p><p><a id='next' href='"
                + esc(link) + "'>Continue</a></p><script>window.location.href = document.getElementById('next').href;</script>"));
    }

    private static void redirect(HttpExchange ex, String link) throws IOException {
        ex.getResponseHeaders().set("Location", link);
        ex.sendResponseHeaders(302, -1);
    }

    private static String html(String formId, String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'><title>"
                + esc(title) + "</title><script>window.mobileFormId = '" + formId + "';</script></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String field(String name, String label, String type) {
        return "<p><label>" + label + " <input name='" + name + "' type='" + type + "'></label></p>";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
