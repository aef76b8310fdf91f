/*
 * Adapts a PriveBexSdk.LocaleSource to the core SDK's LocaleProvider by forwarding each
 * currentLocale call to that source unchanged, with no caching.
 */
package com.privebex.sdk;

import com.privebex.sdk.core.PriveBexSdkCore;

/** Locale provider handed to the core SDK. */
public final class SdkLocaleProvider implements PriveBexSdkCore.LocaleProvider {
    private final PriveBexSdk.LocaleSource source;

    public SdkLocaleProvider(PriveBexSdk.LocaleSource source) {
        this.source = source;
    }

    @Override
    public final String currentLocale() {
        return source.currentLocale();
    }
}
