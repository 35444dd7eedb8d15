/*
 * Stand-in for Firebase Auth (firebase-auth, not served here): accounts live in memory for the life of the
 * process; creating an account signs it in, as Firebase does. Tasks come from play-services-tasks. Mails are
 * only recorded (getSentMails); a test follows a verification link with markEmailVerified.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, FirebaseUser> accounts = new LinkedHashMap<>();
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private FirebaseUser currentUser;
    private final List<String> sentMails = new ArrayList<>();

    /**
     * Firebase's getInstance throws when no FirebaseApp is initialised; this stub always returns
     * its single instance.
     */
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Unlike Firebase, whose tasks complete later after a network call and fail with
     * FirebaseAuthException subclasses, every task here is already complete when it is returned
     * and fails with IllegalArgumentException or IllegalStateException.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || !email.contains("@")) {
            return Tasks.forException(new IllegalArgumentException("The email address is badly formatted."));
        }
        if (password == null || password.length() < 6) {
            return Tasks.forException(new IllegalArgumentException("The password must be 6 characters long or more."));
        }
        String key = email.trim().toLowerCase();
        if (accounts.containsKey(key)) {
            return Tasks.forException(new IllegalStateException("The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28), email.trim());
        accounts.put(key, user);
        passwords.put(key, password);
        currentUser = user;
        return Tasks.forResult(new AuthResult() { });
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = email == null ? "" : email.trim().toLowerCase();
        FirebaseUser user = accounts.get(key);
        if (user == null) {
            return Tasks.forException(new IllegalStateException("There is no user record corresponding to this identifier."));
        }
        if (!passwords.get(key).equals(password)) {
            return Tasks.forException(new IllegalStateException("The password is invalid or the user does not have a password."));
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult() { });
    }

    /** Email credentials sign in as above; no other provider has accounts here. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if ("password".equals(credential.provider)) {
            return signInWithEmailAndPassword(credential.email, credential.secret);
        }
        return Tasks.forException(new IllegalStateException("The supplied auth credential is malformed or has expired."));
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        String key = email == null ? "" : email.trim().toLowerCase();
        if (!accounts.containsKey(key)) {
            return Tasks.forException(new IllegalStateException("There is no user record corresponding to this identifier."));
        }
        sentMails.add("reset:" + key);
        return Tasks.forResult(null);
    }

    /** The mails "sent" so far, each as "verify:" or "reset:" plus the address. */
    public synchronized List<String> getSentMails() {
        return new ArrayList<>(sentMails);
    }

    /** What following the link of the verification mail does. */
    public synchronized void markEmailVerified(String email) {
        FirebaseUser user = accounts.get(email.trim().toLowerCase());
        if (user != null) {
            user.emailVerified = true;
        }
    }

    synchronized void recordMail(String mail) {
        sentMails.add(mail.toLowerCase());
    }

    synchronized Task<Void> checkCredential(FirebaseUser user, AuthCredential credential) {
        String key = user.getEmail().toLowerCase();
        if ("password".equals(credential.provider) && key.equals(credential.email.trim().toLowerCase())
                && passwords.get(key).equals(credential.secret)) {
            return Tasks.forResult(null);
        }
        return Tasks.forException(new IllegalStateException("The password is invalid or the user does not have a password."));
    }

    synchronized Task<Void> changeEmail(FirebaseUser user, String newEmail) {
        String key = newEmail.trim().toLowerCase();
        if (accounts.containsKey(key)) {
            return Tasks.forException(new IllegalStateException("The email address is already in use by another account."));
        }
        String oldKey = user.getEmail().toLowerCase();
        accounts.remove(oldKey);
        accounts.put(key, user);
        passwords.put(key, passwords.remove(oldKey));
        return Tasks.forResult(null);
    }

    synchronized Task<Void> changePassword(FirebaseUser user, String newPassword) {
        if (newPassword == null || newPassword.length() < 6) {
            return Tasks.forException(new IllegalArgumentException("The password must be 6 characters long or more."));
        }
        passwords.put(user.getEmail().toLowerCase(), newPassword);
        return Tasks.forResult(null);
    }
}
