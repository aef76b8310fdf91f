package com.privebex.sdk.core;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;

public class CoreRulesTest {
    @Test
    public void jsonNeverThrowsAndCopiesDeeply() throws Exception {
        assertEquals(0, Json.parse(null).length() + Json.parse("[1]").length() + Json.copy(null).length()
                + Json.parseObj("{bad").length());
        JSONObject source = Json.parse("{\"a\":{\"b\":1}}");
        Json.copy(source).getJSONObject("a").put("b", 2);
        assertEquals(1, source.getJSONObject("a").getInt("b"));
        // Rejected entries are dropped and the chain goes on.
        assertEquals("{\"a\":1,\"c\":true}", Json.object().put("a", 1).put("n", Double.NaN).put(null, "x").put("c", true).toString());
    }

    @Test
    public void isoTimeIsUtcWithPaddedFields() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            assertEquals("1970-01-01T00:00:00.000Z", IsoTime.format(0L));
            assertEquals("2023-12-31T23:59:59.099Z", IsoTime.format(1_704_067_199_099L));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void base64MatchesRfc4648AndRejectsForeignChars() {
        String[][] vectors = {{"", ""}, {"f", "Zg=="}, {"fo", "Zm8="}, {"foo", "Zm9v"}, {"foob", "Zm9vYg=="}};
        for (String[] v : vectors) {
            assertEquals(v[1], Base64Codec.encode(v[0].getBytes()));
            assertEquals(v[0], new String(Base64Codec.decode(v[1])));
        }
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) all[i] = (byte) i;
        assertEquals(java.util.Base64.getEncoder().encodeToString(all), Base64Codec.encode(all));
        assertArrayEquals(all, Base64Codec.decode(Base64Codec.encode(all)));
        assertEquals("fo", new String(Base64Codec.decode("Zm8")));
        assertEquals("", Base64Codec.encode(null) + new String(Base64Codec.decode(null)));
        assertThrows(IllegalArgumentException.class, () -> Base64Codec.decode("Zm 9v"));
    }

    @Test
    public void cryptoBoxWrapsPlainAndFailsSoft() {
        CryptoBox plain = new CryptoBox(false);
        assertEquals("plain:aGk=", plain.seal("hi"));
        assertEquals("héllo ✓", plain.unseal(plain.seal("héllo ✓")));
        assertNull(plain.unseal(plain.seal(null)));
        assertEquals("stored-raw", plain.unseal("stored-raw"));
        assertNull(plain.unseal("plain:@@"));
        assertNull(plain.unseal("enc1:no-second-part"));
        // No AndroidKeyStore on this JVM: secure sealing falls back to the plain wrapper.
        CryptoBox secure = new CryptoBox(true);
        assertEquals("plain:c2VjcmV0", secure.seal("secret"));
        assertEquals("secret", secure.unseal("plain:c2VjcmV0"));
    }

    @Test
    public void stableKeyPrefersOrderThenTokenThenLocalKey() {
        String byOrder = TransactionKeys.stableKey("p", "o1", "tok", "g1");
        assertEquals("purchase:" + TransactionKeys.sha256Hex("o:o1").substring(0, 32), byOrder);
        assertEquals(byOrder, TransactionKeys.stableKey(null, "o1", null, null));
        assertEquals("purchase:" + TransactionKeys.sha256Hex("t:p:tok").substring(0, 32), TransactionKeys.stableKey("p", "", "tok", "g1"));
        assertEquals("purchase:" + TransactionKeys.sha256Hex("g:g1").substring(0, 32), TransactionKeys.stableKey("p", null, "", "g1"));
        assertNotEquals(TransactionKeys.stableKey(null, "x", null, null), TransactionKeys.stableKey(null, null, null, "x"));
        assertThrows(IllegalArgumentException.class, () -> TransactionKeys.stableKey("p", "", null, ""));
        // SHA-256("abc") starts ba7816bf8f01cfea; tokenHash keeps those 16 hex digits.
        assertEquals("ba7816bf8f01cfea", TransactionKeys.tokenHash("abc") + TransactionKeys.tokenHash(null) + TransactionKeys.tokenHash(""));
    }

    @Test
    public void loggerRedactsSecretsBeforeSinkAndMirrors() {
        assertEquals("app_secret=<redacted>, X-Event-Key=<redacted> tokenHash=ab12",
                SdkLogger.sanitize("app_secret=abc123, X-Event-Key=k9 tokenHash=ab12"));
        assertEquals("\"password\": <redacted>", SdkLogger.sanitize("\"password\": \"p w\""));
        assertEquals("{\"purchaseToken\":<redacted>,\"orderId\":\"GPA.1\",\"idToken\":<redacted>}",
                SdkLogger.sanitize("{\"purchaseToken\":\"t1\",\"orderId\":\"GPA.1\",\"idToken\":\"x\"}"));
        String once = SdkLogger.sanitize("Authorization: Bearer opaque-t0ken; jwt='a b' eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxIn0.c2lnbmF0dXJl");
        assertEquals("Authorization: <redacted>; jwt=<redacted> <redacted>", once);
        assertEquals(once, SdkLogger.sanitize(once));
        assertEquals("", SdkLogger.sanitize(null));

        List<String> out = new ArrayList<>();
        SdkLogger.install((level, tag, msg, tr) -> out.add(msg), SdkLogger.LEVEL_INFO);
        com.privebex.sdk.PriveBexSdkListener mirror = (event, json) -> out.add(Json.parse(json).optString("message"));
        SdkLogger.addMirror(mirror);
        SdkLogger.w("secret=s3");
        SdkLogger.removeMirror(mirror);
        SdkLogger.install((level, tag, msg, tr) -> { }, SdkLogger.LEVEL_INFO);
        assertEquals(List.of("secret=<redacted>", "secret=<redacted>"), out);
    }
}
