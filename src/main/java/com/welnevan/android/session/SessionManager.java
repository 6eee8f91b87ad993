package com.welnevan.android.session;

import androidx.annotation.Nullable;

import com.welnevan.android.auth.model.pojo.oauth.SdkAccessToken;
import com.welnevan.android.session.model.Action;
import com.welnevan.android.session.model.State;

import java.util.List;

import io.reactivex.Observable;
import org.joda.time.DateTime;

/**
 * The app's session: the SDK access token, the passcode lock and the session's state and events.
 * A Java interface, so that Kotlin callers read its getters as properties.
 */
public interface SessionManager {
    /** Checks the passcode; true once it unlocks the stored token. */
    Observable<Boolean> verifyPasscode(String passcode);

    boolean isLoggedIn();

    /** True once a passcode is stored. */
    boolean hasPasscode();

    String getSdkToken();

    @Nullable
    String getAccessToken();

    /** The device-lock flag: true on a rooted device. */
    boolean isRooted();

    void setState(State state);

    Observable<State> getState();

    @Nullable
    DateTime getTokenExpiration();

    void setTokenExpiration(@Nullable DateTime expiration);

    String getSessionToken();

    void setAccessToken(String token);

    @Nullable
    Boolean isNotificationsEnabled();

    String getUserAgent();

    void storeAccessToken(SdkAccessToken token);

    @Nullable
    List<String> getProfileIds();

    @Nullable
    Boolean isBiometricEnabled();

    void setRooted(boolean value);

    /** Sets the passcode that protects the stored token. */
    Observable<Boolean> setPasscode(String passcode);

    Observable<Action> observeSessionEvents();

    void setLockTimedOut(boolean value);

    /** True while the app must stay locked. */
    boolean isLockRequired();

    void publishSessionEvent(Action action);
}
