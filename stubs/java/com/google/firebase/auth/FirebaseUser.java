/*
 * Stand-in for Firebase Auth's FirebaseUser (firebase-auth, not served here): an account of the in-memory
 * FirebaseAuth stand-in. Its mails are only recorded (FirebaseAuth.getSentMails).
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String uid;
    private String email;
    private String displayName;
    boolean emailVerified;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<Void> sendEmailVerification() {
        FirebaseAuth.getInstance().recordMail("verify:" + email);
        return Tasks.forResult(null);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.getDisplayName() != null) {
            displayName = request.getDisplayName();
        }
        return Tasks.forResult(null);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return FirebaseAuth.getInstance().checkCredential(this, credential);
    }

    /**
     * Firebase can refuse updateEmail and updatePassword with
     * FirebaseAuthRecentLoginRequiredException after an old sign-in; this stub never checks how
     * old the sign-in is.
     */
    public Task<Void> updateEmail(String newEmail) {
        Task<Void> task = FirebaseAuth.getInstance().changeEmail(this, newEmail);
        if (task.isSuccessful()) {
            email = newEmail.trim();
            emailVerified = false;
        }
        return task;
    }

    public Task<Void> updatePassword(String newPassword) {
        return FirebaseAuth.getInstance().changePassword(this, newPassword);
    }
}
