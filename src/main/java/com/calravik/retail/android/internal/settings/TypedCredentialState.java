/*
 * Adds a typed optional value to CredentialState and exposes the inherited fields under response
 * names: validity, message and code. equals and hashCode extend the parent's with the value field.
 */
package com.calravik.retail.android.internal.settings;

import com.calravik.retail.android.internal.util.Observable;

public final class TypedCredentialState<T> extends CredentialState {
    public final Observable<T> value;

    public TypedCredentialState(boolean valid, Observable<T> value, Observable<String> accessToken, Observable<String> refreshToken) {
        super(valid, accessToken, refreshToken);
        this.value = value;
    }

    /*
     * The server's answer carries its message and code in the two token fields.
     */
    public final boolean isValid() {
        return getValid();
    }

    public final Observable<String> getMessage() {
        return getAccessToken();
    }

    public final Observable<String> getCode() {
        return getRefreshToken();
    }

    public final Observable<T> getValue() {
        return this.value;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            // The exact class check runs before super.equals, and once it passes, the parent's
            // getClass test also passes.
            if (obj == null || TypedCredentialState.class != obj.getClass()) {
                return false;
            }
            if (super.equals(obj)) {
                TypedCredentialState typedCredentialState = (TypedCredentialState) obj;
                boolean z = true;
                if (this.value != null) {
                    // Null-safe: two null values match, and a null value never matches a non-null
                    // one.
                    z = this.value.equals(typedCredentialState.value);
                } else if (typedCredentialState.value != null) {
                    z = false;
                }
                return z;
            } else {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        // With a null value, the hash is simply the parent's hash times 31.
        int result = super.hashCode() * 31;
        int i = 0;
        if (this.value != null) {
            i = this.value.hashCode();
        }
        return i + result;
    }
}
