/*
 * Keeps the process-wide list of logged-in accounts, each a token plus a User, and tracks which
 * account is active. The list is serialised with Gson into SecurePrefs under "accounts". The
 * active account's key and non-secret hints live in plain preferences. The constructor loads the
 * list, or migrates the older single "token"/"user" pair, and then restores the active account by
 * key, falling back to the first. Callers obtain the single instance through get(). Mutating
 * methods are synchronized and write back through persist() or the active key, so storage follows
 * memory.
 */
package com.mirotix.elearning.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mirotix.elearning.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Secure holder for the logged-in user and token, persisted across app restarts. */
public final class Session {
    private static Session instance;

    private final Gson gson = new Gson();
    private final SecurePrefs secure;
    private final SharedPreferences plain;
    /**
     * Always null or one of the objects inside accounts, since every assignment takes it from that
     * list or adds it there.
     */
    private Account active;
    private final List<Account> accounts = new ArrayList<>();
    public static final int MAX_ACCOUNTS = 8;

    /** One saved login session for a single account. */
    public static final class Account {
        public String token;
        public User user;
        public Account() {}
        public Account(String token, User user) { this.token = token; this.user = user; }
        public String key() { return keyOf(user.type, user.schoolId, user.id); }
        public boolean isStudent() { return user != null && "student".equals(user.type); }
    }

    /**
     * Identity string for an account, for example type "student", school 3, id 42 gives
     * "student:3:42"; used for lookups and to remember the active account.
     */
    public static String keyOf(String type, int schoolId, int id) {
        return type + ":" + schoolId + ":" + id;
    }

    private Session(Context context) {
        secure = new SecurePrefs(context);
        plain = context.getApplicationContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        String json = secure.getString("accounts");
        if (json != null) {
            // Unreadable JSON leaves the list empty rather than partially filled.
            try {
                List<Account> saved = gson.fromJson(json, new TypeToken<List<Account>>() {}.getType());
                if (saved != null) {
                    for (Account a : saved) {
                        // Entries lacking a token or user are dropped, so later code can read
                        // a.user and a.key() directly.
                        if (a != null && a.token != null && a.user != null) accounts.add(a);
                    }
                }
            } catch (Exception e) { accounts.clear(); }
        } else {
            // With no "accounts" entry, the older single-session layout is migrated.
            String oldToken = secure.getString("token");
            String oldUser = secure.getString("user");
            if (oldToken != null && oldUser != null) {
                try {
                    User u = gson.fromJson(oldUser, User.class);
                    if (u != null) accounts.add(new Account(oldToken, u));
                } catch (Exception ignored) {}
            }
            // persist writes the list and deletes the old "token" and "user" entries, so this
            // migration runs once.
            if (!accounts.isEmpty()) persist();
        }
        String activeKey = plain.getString("active_account", null);
        for (Account a : accounts) {
            if (a.key().equals(activeKey)) active = a;
        }
        // If no saved key matches, or none was saved, the first account becomes active.
        if (active == null && !accounts.isEmpty()) active = accounts.get(0);
    }

    public static synchronized Session get(Context context) {
        // Builds the instance with the application context on the first call; later calls ignore
        // their argument.
        if (instance == null) instance = new Session(context.getApplicationContext());
        return instance;
    }

    private void persist() {
        secure.putString("accounts", gson.toJson(accounts));
        secure.putString("token", null);
        secure.putString("user", null);
        // A null value is written when no account is active.
        plain.edit().putString("active_account", active != null ? active.key() : null).apply();
    }

    public synchronized boolean isLoggedIn() { return active != null && active.token != null && active.user != null; }
    public synchronized String token() { return active != null ? active.token : null; }
    public synchronized User user() { return active != null ? active.user : null; }
    public synchronized boolean isTeacher() { return active != null && "teacher".equals(active.user.type); }
    public synchronized boolean isStaff() { return active != null && "staff".equals(active.user.type); }
    public synchronized boolean isStudent() { return active != null && "student".equals(active.user.type); }

    public synchronized String activeKey() { return active != null ? active.key() : null; }

    /** Save or refresh a logged-in session and make it active (up to 8 accounts). */
    public synchronized void save(String token, User user) {
        Account incoming = new Account(token, user);
        boolean incomingStudent = incoming.isStudent();
        // Walks backwards so that removing index i does not skip the next element.
        for (int i = accounts.size() - 1; i >= 0; i--) {
            Account existing = accounts.get(i);
            // Only student accounts are kept side by side with another student login.
            boolean replace = existing.key().equals(incoming.key()) ||
                    !incomingStudent || !existing.isStudent();
            // Example: with students A and B saved, a new student C keeps both, giving A, B, C. A
            // teacher login removes every other entry, and a student login removes every
            // non-student entry. The same key is always replaced.
            if (replace) accounts.remove(i);
        }
        // The newest account goes last, so when the list passes MAX_ACCOUNTS the oldest at index 0
        // is dropped.
        accounts.add(incoming);
        while (accounts.size() > MAX_ACCOUNTS) accounts.remove(0);
        active = incoming;
        persist();
        // These hints are kept outside the encrypted list and survive clear(), which only removes
        // active_account from plain prefs.
        plain.edit()
                .putInt("last_school_id", user.schoolId)
                .putString("last_user_type", user.type)
                .putString("last_username", user.username)
                .apply();
    }

    /** Update only the cached school profile of the active account. */
    public synchronized void updateSchool(String nameEn, String nameAr, String logo) {
        if (active == null) return;
        // Changes the User object held in the list itself, then persist saves it.
        active.user.schoolEn = nameEn;
        active.user.schoolAr = nameAr;
        active.user.schoolLogo = logo;
        persist();
    }

    public synchronized void clear() {
        // Account does not override equals, so this removes by identity; the first remaining
        // account then becomes active.
        if (active != null) accounts.remove(active);
        active = accounts.isEmpty() ? null : accounts.get(0);
        if (accounts.isEmpty()) {
            // With no accounts left, the whole secure store is wiped; plain values such as the
            // last username and the FCM token stay.
            secure.clear();
            plain.edit().remove("active_account").apply();
        } else {
            persist();
        }
    }

    public synchronized List<Account> accounts() {
        // Returns a snapshot so callers cannot change the list, though the Account objects are
        // shared.
        return Collections.unmodifiableList(new ArrayList<>(accounts));
    }

    public synchronized int accountCount() { return accounts.size(); }
    public synchronized boolean canAddAccount() {
        // New accounts can only be added while a student is active and the cap is not reached.
        return isStudent() && accounts.size() < MAX_ACCOUNTS;
    }

    public synchronized Account find(String key) {
        if (key == null) return null;
        for (Account a : accounts) if (a.key().equals(key)) return a;
        return null;
    }

    /**
     * IDs are compared as strings, and a null schoolId matches any school.
     */
    public synchronized Account find(String type, String schoolId, String userId) {
        for (Account a : accounts) {
            if (a.user.type != null && a.user.type.equals(type)
                    && String.valueOf(a.user.id).equals(userId)
                    && (schoolId == null || String.valueOf(a.user.schoolId).equals(schoolId))) {
                return a;
            }
        }
        return null;
    }

    public synchronized Account findByToken(String token) {
        if (token == null) return null;
        for (Account a : accounts) if (token.equals(a.token)) return a;
        return null;
    }

    public synchronized String tokenFor(String key) {
        Account a = find(key);
        return a != null ? a.token : null;
    }

    public synchronized boolean switchTo(String key) {
        Account a = find(key);
        if (a == null) return false;
        active = a;
        // Only the active key changes, so the encrypted list is not rewritten.
        plain.edit().putString("active_account", a.key()).apply();
        return true;
    }

    /** Sign one account out while preserving other saved sessions. */
    public synchronized void remove(String key) {
        Account a = find(key);
        if (a == null) return;
        // Removing the active account goes through clear(), which also picks the next active
        // account.
        if (a == active) { clear(); return; }
        accounts.remove(a);
        persist();
    }

    // Non-secret values kept in plain preferences.
    public int lastSchoolId() { return plain.getInt("last_school_id", 0); }
    /**
     * Defaults to "student" and an empty username when nothing has been saved.
     */
    public String lastUserType() { return plain.getString("last_user_type", "student"); }
    public String lastUsername() { return plain.getString("last_username", ""); }
    public String fcmToken() { return plain.getString("fcm_token", null); }
    public void setFcmToken(String token) { plain.edit().putString("fcm_token", token).apply(); }
    public void setSignOutReason(String reason) { plain.edit().putString("sign_out_reason", reason).apply(); }
    /**
     * One-shot read: the reason is returned once and then deleted.
     */
    public String consumeSignOutReason() {
        String reason = plain.getString("sign_out_reason", null);
        if (reason != null) plain.edit().remove("sign_out_reason").apply();
        return reason;
    }
}
