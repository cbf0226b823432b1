/*
 * Value object holding a validity flag and optional access and refresh tokens. equals and hashCode
 * cover all three fields, and a null wrapper is equal only to another null.
 */
package com.calravik.retail.android.internal.settings;

import com.calravik.retail.android.internal.util.Observable;

public class CredentialState {
    public final Observable<String> accessToken;
    public final Observable<String> refreshToken;
    public final boolean valid;

    public CredentialState(boolean valid,
                           Observable<String> accessToken,
                           Observable<String> refreshToken) {
        this.valid = valid;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public final boolean getValid() {
        return this.valid;
    }

    public final Observable<String> getAccessToken() {
        return this.accessToken;
    }

    public final Observable<String> getRefreshToken() {
        return this.refreshToken;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            // The getClass comparison means a TypedCredentialState never equals a plain
            // CredentialState with the same fields.
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            CredentialState otherState = (CredentialState) obj;
            if (this.valid != otherState.valid) {
                return false;
            }
            if (this.refreshToken != null ? !this.refreshToken.equals(otherState.refreshToken) : otherState.refreshToken != null) {
                return false;
            }
            return this.accessToken != null ? this.accessToken.equals(otherState.accessToken) : otherState.accessToken == null;
        } else {
            return true;
        }
    }

    public int hashCode() {
        // Combines valid, then accessToken, then refreshToken, with multiplier 31; e.g. valid with
        // both tokens null gives (0 + 31) * 31 + 0 = 961.
        int result = (this.valid ? 1 : 0) * 31;
        int hashCode;
        if (this.accessToken == null) {
            hashCode = 0;
        } else {
            hashCode = this.accessToken.hashCode();
        }
        hashCode = (hashCode + result) * 31;
        int i = 0;
        if (this.refreshToken != null) {
            i = this.refreshToken.hashCode();
        }
        return hashCode + i;
    }
}
