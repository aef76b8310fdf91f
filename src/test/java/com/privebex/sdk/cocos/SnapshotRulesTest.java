package com.privebex.sdk.cocos;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class SnapshotRulesTest {
    @After
    public void resetBaseline() {
        PriveBexSdkJsb.setSnapshotBaseline("{}");
    }

    @Test
    public void canonicalFormIgnoresMetadataEmptyDailyAndKeyOrder() {
        assertEquals("{}", PriveBexSdkJsb.canonicalize(null));
        assertEquals("{}", PriveBexSdkJsb.canonicalize("  "));
        assertNull(PriveBexSdkJsb.canonicalize("{\"coins\":"));
        assertEquals("{\"a\":true,\"b\":[2,{\"c\":2.5,\"d\":null}],\"n\":{\"schemaVersion\":3}}",
                PriveBexSdkJsb.canonicalize("{\"schemaVersion\":3,\"rulesVersion\":1,\"contentVersion\":1,"
                        + "\"sourceHash\":\"h\",\"accountId\":\"u\",\"lastSeenDate\":\"d\",\"recovery\":{},"
                        + "\"n\":{\"schemaVersion\":3},\"b\":[2.0,{\"d\":null,\"c\":2.50}],\"a\":true}"));
        assertEquals("{\"daily\":{\"d1\":{\"won\":3}}}", PriveBexSdkJsb.canonicalize(
                "{\"daily\":{\"d1\":{\"lost\":0,\"debt\":-2,\"tag\":\"5\",\"won\":3},\"d2\":{\"x\":0},\"d3\":7}}"));

        PriveBexSdkJsb.setSnapshotBaseline("{\"schemaVersion\":1,\"level\":2,\"coins\":5,\"daily\":{}}");
        assertFalse(PriveBexSdkJsb.hasPendingChanges(
                "{\"coins\":5.0,\"level\":2,\"schemaVersion\":9,\"lastSeenDate\":\"x\",\"daily\":{\"d\":{\"x\":0}}}"));
        assertTrue(PriveBexSdkJsb.hasPendingChanges("{\"coins\":5,\"level\":2,\"daily\":{\"d\":{\"x\":1}}}"));
        assertFalse(PriveBexSdkJsb.hasPendingChanges("{\"coins\":"));

        // An unparsable baseline counts as "{}": blank snapshots then match, real data does not.
        PriveBexSdkJsb.setSnapshotBaseline("{bad");
        assertFalse(PriveBexSdkJsb.hasPendingChanges(""));
        assertTrue(PriveBexSdkJsb.hasPendingChanges("{\"coins\":1}"));
    }
}
