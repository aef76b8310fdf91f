package com.privebex.sdk;

import com.privebex.sdk.core.PriveBexSdkCore;

/** Locale provider handed to the core SDK. */
public final class SdkLocaleProvider implements PriveBexSdkCore.LocaleProvider {
    public SdkLocaleProvider(PriveBexSdk.LocaleSource source) {
    }

    @Override
    public final String currentLocale() {
        throw null;
    }
}
