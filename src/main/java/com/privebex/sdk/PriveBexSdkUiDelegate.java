/*
 * Callbacks the SDK calls to show or dismiss start-up progress, errors, login, terms and tips, and
 * to block input under a message key; most payloads arrive as JSON strings.
 */
package com.privebex.sdk;

/** The UI that the SDK drives during start-up, sign-in and blocking operations. */
public interface PriveBexSdkUiDelegate {
    void dismissBootstrapUi();

    void setInteractionBlocked(boolean blocked, String messageKey);

    void showBootstrapError(String payloadJson);

    void showBootstrapProgress(String payloadJson);

    void showLogin(String payloadJson);

    void showTerms(String termsJson);

    void showTip(String message);
}
