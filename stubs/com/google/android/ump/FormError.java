// Stand-in for the consent SDK (not served by any registry here): a consent error.
package com.google.android.ump;

public interface FormError {
    int getErrorCode();

    String getMessage();
}
