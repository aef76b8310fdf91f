/*
 * Checks the game-center HTTP client without a network. Each transport is a lambda that logs the
 * call as "name METHOD url body" and records its headers, answering HTTP 200 with code 0. The
 * client is built from a parsed direct config with two transports, "main" and "catalog", so the
 * log shows which one each call used. The tests also cover how ApiResponse classifies HTTP results
 * and what RequestSigner signs.
 */
package com.privebex.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privebex.sdk.config.DirectConfigParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class NetRulesTest {
    private static final String BASE = "https://gc.test:9";
    private final List<String> calls = new ArrayList<>();
    private final List<Map<String, String>> headers = new ArrayList<>();
    /**
     * The first transport carries most calls and the second carries the store catalog, as the
     * logged names show.
     */
    private final GameCenterClient client = new GameCenterClient(DirectConfigParser.parse(
            "{\"googleWebClientId\":\"web\",\"directGameCenter\":{\"baseUrl\":\"" + BASE
                    + "\",\"appId\":\"app\",\"appSecret\":\"secret\"}}"), record("main"), record("catalog"));

    private HttpTransportPort record(String name) {
        // calls and headers grow in step, so index i in both lists is the i-th request sent.
        return (method, url, h, body) -> {
            calls.add(name + " " + method + " " + url + (body == null ? "" : " " + body));
            headers.add(h);
            return HttpResult.success(200, "{\"code\":0,\"data\":{}}");
        };
    }

    private static ApiResponse http(int status, String body) {
        return ApiResponse.fromHttp(HttpResult.success(status, body));
    }

    private static String outcome(ApiResponse r) {
        // Joins ok, retryable, errorCode, httpStatus and body code with '|' so one assertion
        // covers a whole classification.
        return r.ok + "|" + r.retryable() + "|" + r.errorCode + "|" + r.httpStatus + "|" + r.code;
    }

    /**
     * Builds a three-part token whose middle part is unpadded base64url JSON with exp set
     * expOffsetSeconds from now; the other two parts are fixed, so only exp varies.
     */
    private static String jwt(long expOffsetSeconds) {
        String claims = "{\"exp\":" + (System.currentTimeMillis() / 1000L + expOffsetSeconds) + "}";
        return "eyJhbGciOiJIUzI1NiJ9." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    private static void assertSigned(Map<String, String> h) {
        assertEquals("app", h.get("X-App-Id"));
        // Recomputes the signature from the timestamp the client actually sent, so the test needs
        // no control of the clock.
        assertEquals(RequestSigner.md5Hex("app" + h.get("X-Timestamp") + "secret"), h.get("X-Sign"));
    }

    @Test
    public void onlyHttp200WithCodeZeroIsOkAndOnlyTransientFailuresRetry() {
        // Only HTTP 200 with body code 0 is ok, and an ok result has an empty errorCode.
        assertEquals("true|false||200|0", outcome(http(200, "{\"code\":0}")));
        // DirectCloudSaveRoute reads the body code of a rejection.
        ApiResponse rejected = http(200, "{\"code\":404,\"message\":\"NOT_FOUND\",\"data\":{\"k\":1}}");
        // A nonzero body code on HTTP 200 is SERVER_REJECTED and not retryable, and the body code
        // is kept.
        assertEquals("false|false|SERVER_REJECTED|200|404", outcome(rejected));
        assertEquals("NOT_FOUND|1", rejected.message + "|" + rejected.data.optInt("k"));
        // A JSON body without a code reads as code -1 and is still a server rejection.
        assertEquals("false|false|SERVER_REJECTED|200|-1", outcome(http(200, "{\"data\":{}}")));
        // A body that is not JSON counts as a network error rather than a rejection, and is not
        // retried.
        assertEquals("false|false|NETWORK_ERROR|200|-1", outcome(http(200, "<html>")));
        // Any non-200 status is a network error, even with code 0 in the body; 401 is not
        // retryable, while 503 is.
        assertEquals("false|false|NETWORK_ERROR|401|-1", outcome(http(401, "{\"code\":0}")));
        assertEquals("false|true|NETWORK_ERROR|503|-1", outcome(http(503, "{\"code\":0}")));
        // A transport failure has no status, shown as -1, and is retryable.
        assertEquals("false|true|NETWORK_ERROR|-1|-1", outcome(ApiResponse.fromHttp(HttpResult.failure("Timeout"))));
    }

    @Test
    public void signatureIsMd5OfAppIdTimestampAndSecretOnly() {
        RequestSigner.SignedRequest s = RequestSigner.sign("app-1", "s3cret", "POST", "/redeem", "{}", 1700000000L);
        assertEquals("e85f2065044d37e53b35eee5fbbe7c77", s.signature); // md5("app-11700000000s3cret")
        // Method, path and body do not enter the signature: a GET to another path with the same
        // timestamp signs the same.
        assertEquals(s.signature, RequestSigner.sign("app-1", "s3cret", "GET", "/x", "", 1700000000L).signature);
        // A null app id and secret do not throw; a signature is still produced.
        assertEquals("c4ca4238a0b923820dcc509a6f75849b", RequestSigner.sign(null, null, "GET", "/", "", 1L).signature);
    }

    @Test
    public void publicAndLoginCallsCarryNoSessionAndOnlyLoginIsSigned() {
        // The legal bundle is a public call: query values are form-encoded, so the space becomes
        // '+', and no headers at all are sent.
        assertTrue(client.loadLegalBundle("app", "zh CN").ok);
        assertEquals("main GET " + BASE + "/api/v1/legal/bundle?app_id=app&locale=zh+CN", calls.get(0));
        assertTrue(headers.get(0).isEmpty());
        assertTrue(client.loginWithGoogle("idt", null, "Ann", true, "en").ok);
        // Login posts the id token in a JSON body; only the prefix is checked because more fields
        // follow.
        assertTrue(calls.get(1).startsWith("main POST " + BASE + "/api/v1/auth/google {\"id_token\":\"idt\","));
        // Login is signed but carries no Authorization header, since no session exists yet.
        assertSigned(headers.get(1));
        assertFalse(headers.get(1).containsKey("Authorization"));
    }

    @Test
    public void sessionCallsNeedAnUnexpiredJwt() {
        // With no session token, session calls fail as UNAUTHORIZED before anything is sent.
        assertEquals("UNAUTHORIZED", client.redeemCode("C").errorCode);
        assertEquals("UNAUTHORIZED", client.requestStoreCatalog().errorCode);
        client.updateSessionJwt(jwt(-1));
        // A token whose exp passed a second ago is unusable, so usableSessionJwt returns null.
        assertEquals("UNAUTHORIZED", client.queryOrder("o").errorCode);
        assertNull(client.usableSessionJwt());
        // None of the refused calls reached a transport.
        assertTrue(calls.isEmpty());

        String live = jwt(600);
        client.updateSessionJwt(live);
        assertTrue(client.loadGameData("a b").ok);
        // Index 0 because every earlier call in this test was refused before logging.
        assertEquals("main GET " + BASE + "/api/v1/gamedata/load?key=a+b", calls.get(0));
        assertEquals("Bearer " + live, headers.get(0).get("Authorization"));
        // Session calls on the main transport carry both the bearer token and the app signature.
        assertSigned(headers.get(0));
        assertTrue(client.requestStoreCatalog().ok);
        // The catalog call goes through the second transport, with the bearer token but without
        // X-Sign.
        assertEquals("catalog GET " + BASE + "/api/v1/store/catalog", calls.get(1));
        assertEquals("Bearer " + live, headers.get(1).get("Authorization"));
        assertFalse(headers.get(1).containsKey("X-Sign"));
        client.updateSessionJwt("opaque-token"); // undecodable: not blocked, the server judges it
        assertTrue(client.redeemCode("C").ok);
        // The opaque token is passed through unchanged in the bearer header.
        assertEquals("Bearer opaque-token", headers.get(2).get("Authorization"));
    }
}
