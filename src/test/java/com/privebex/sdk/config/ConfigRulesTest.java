package com.privebex.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.privebex.sdk.SdkInitException;

import java.util.Locale;

import org.junit.Test;

public class ConfigRulesTest {
    private static final String URL = "https://127.0.0.1:9";
    private static final String CFG = "{\"googleWebClientId\":\"web\",\"directGameCenter\":{\"baseUrl\":\"" + URL
            + "\",\"appId\":\"app\",\"appSecret\":\"secret\"}";
    private static final String TELEMETRY = ",\"telemetry\":{\"baseUrl\":\"https://t.test\",\"eventKey\":\"k\"";

    private static DirectSdkConfig parse(String extra) {
        return DirectConfigParser.parse(CFG + extra + "}");
    }

    /** Each extra (added to a good config) must be refused with {@code code}; returns the last message. */
    private static String assertRefused(String code, String... extras) {
        String message = null;
        for (String extra : extras) {
            SdkInitException e = assertThrows(extra, SdkInitException.class, () -> parse(extra));
            assertEquals(extra, code, e.getErrorCode());
            message = e.getMessage();
        }
        return message;
    }

    private static String item(String key, String productId, String rest) {
        return "{\"key\":\"" + key + "\",\"productId\":\"" + productId + "\",\"productKind\":\"consumable\""
                + rest + "}";
    }

    private static String products(String... items) {
        return "{\"products\":[" + String.join(",", items) + "]}";
    }

    @Test
    public void commonFieldsHaveDefaultsAndInclusiveBounds() {
        DirectSdkConfig c = parse(",\"locale\":\"  \"");
        assertEquals("30|player_data|auto|true|524288|CREATE_THEN_SUBMIT|true|false", c.timeoutSeconds + "|"
                + c.cloudSaveDataKey + "|" + c.locale + "|" + c.requireAgreementCheckbox + "|" + c.cloudSaveMaxBytes
                + "|" + c.paymentBackendMode + "|" + c.uiEnabled + "|" + c.telemetryEnabled);
        assertEquals(120, parse(",\"timeoutSeconds\":120").timeoutSeconds);
        assertEquals(0, parse(",\"cloudSaveDebounceSeconds\":0").cloudSaveDebounceSeconds);
        assertEquals(50, parse(TELEMETRY + ",\"flushThreshold\":50}").telemetryFlushThreshold);
        assertEquals(0, parse(",\"telemetry\":{\"enabled\":false,\"flushThreshold\":0}").telemetryFlushThreshold);
        assertRefused("CONFIG_INVALID", ",\"timeoutSeconds\":0", ",\"timeoutSeconds\":121",
                ",\"cloudSaveDebounceSeconds\":-1", ",\"cloudSaveMaxBytes\":0", ",\"cloudSaveDataKey\":\"a b\"",
                ",\"paymentBackendMode\":\"verify_purchase\"", TELEMETRY + ",\"flushThreshold\":51}",
                ",\"telemetry\":{\"baseUrl\":\"https://t.test\"}", ",\"ui\":{\"colour\":1}");
        assertRefused("CATALOG_INVALID", TELEMETRY.replace("\"k\"", "\"YOUR_EVENT_KEY\"") + "}");
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.forLanguageTag("tr-TR")); // "INFO" must not lowercase to a dotless i
            assertEquals("info", parse(",\"logLevel\":\"INFO\"").logLevel);
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void refusalsListUnknownKeysAndCheckTheDirectBlockFirst() {
        assertThrows(SdkInitException.class, () -> DirectConfigParser.parse("[1]"));
        assertEquals("unknown config fields: a,b", assertRefused("CONFIG_INVALID", ",\"a\":1,\"b\":2"));
        assertEquals("HTTPS://h.test",
                DirectConfigParser.parse(CFG.replace(URL, "HTTPS://h.test") + "}").directBaseUrl);
        for (String bad : new String[] {"https:foo", "https://"}) {
            assertThrows(SdkInitException.class, () -> DirectConfigParser.parse(CFG.replace(URL, bad) + "}"));
        }
        String blankId = CFG.replace("\"web\"", "\" \"");
        assertEquals("missing required config field: directGameCenter.appSecret", assertThrows(
                SdkInitException.class, () -> DirectConfigParser.parse(blankId.replace("\"secret\"", "\" \"") + "}"))
                .getMessage());
        assertEquals("missing required config field: googleWebClientId", assertThrows(SdkInitException.class,
                () -> DirectConfigParser.parse(blankId + "}")).getMessage());
        assertEquals("com.example.", TemplateMarkers.findTemplateMarker("Com.Example.Game"));
        assertNull(TemplateMarkers.findTemplateMarker("example-web-client.apps.googleusercontent.com"));
    }

    @Test
    public void catalogDefaultsRefusalsAndTheEnabledEntryPerProductId() {
        assertTrue(ProductCatalog.parse("  ").getProducts().isEmpty());
        ProductCatalog c = ProductCatalog.parse(products(item("a", "gems", ",\"enabled\":false"),
                item(" b ", "gems", ",\"sortOrder\":7,\"extra\":{\"g\":5}"), item("c", "gems", "")));
        assertEquals("b", c.byProductId("gems").key);
        assertEquals("false|0|{}", c.byKey("a").enabled + "|" + c.byKey("a").sortOrder + "|" + c.byKey("a").extraJson);
        assertEquals("true|2|7|{\"g\":5}", c.byKey("c").enabled + "|" + c.byKey("c").sortOrder + "|"
                + c.byKey("b").sortOrder + "|" + c.byKey("b").extraJson);
        assertEquals("a", ProductCatalog.parse(products(item("a", "p", ""), item("z", "p", ""))).byProductId("p").key);
        for (String bad : new String[] {"not json", "{\"items\":[]}", products("1"), products(item(" ", "p", "")),
                products(item("k", "your_p", "")), products(item("k", "p", "").replace("consumable", "sub")),
                products(item("k", "p", ""), item("k", "q", ""))}) {
            assertEquals(bad, "CATALOG_INVALID",
                    assertThrows(SdkInitException.class, () -> ProductCatalog.parse(bad)).getErrorCode());
        }
    }
}
