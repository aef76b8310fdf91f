package com.privebex.sdk.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class MergeRulesTest {
    private static MergeRulesParser.ParsedRules rules(String policy, String... rules) {
        return MergeRulesParser.parse("{\"unmatchedPolicy\":\"" + policy + "\",\"rules\":["
                + String.join(",", rules) + "]}");
    }

    private static JSONObject merge(MergeRulesParser.ParsedRules rules, String local, String remote) throws Exception {
        return new JSONObject(new MergeEngine((path, l, r) -> "{\"from\":\"" + path + "\"}").merge(local, remote, rules));
    }

    @Test
    public void strategiesResolveEachSide() throws Exception {
        JSONObject merged = merge(rules("ERROR_ON_UNMATCHED",
                        "{\"path\":\"coins\",\"strategy\":\"MAX_NUMBER\"}",
                        "{\"path\":\"deaths\",\"strategy\":\"MIN_NUMBER\"}",
                        "{\"path\":\"hp\",\"strategy\":\"REMOTE_FIRST_VALID\",\"valid\":{\"min\":0,\"max\":100}}",
                        "{\"path\":\"done\",\"strategy\":\"BOOL_AND\"}",
                        "{\"path\":\"best\",\"strategy\":\"MAP_MAX\"}",
                        "{\"path\":\"save\",\"strategy\":\"TIMESTAMP_NEWEST_WINS\",\"timeField\":\"at\"}",
                        "{\"path\":\"pet\",\"strategy\":\"CUSTOM\"}"),
                "{\"coins\":3,\"deaths\":1,\"hp\":50,\"done\":true,\"best\":{\"a\":1,\"b\":9},\"save\":{\"at\":5,\"v\":\"l\"},\"pet\":{}}",
                "{\"coins\":7,\"deaths\":4,\"hp\":900,\"done\":false,\"best\":{\"a\":4},\"save\":{\"at\":6,\"v\":\"r\"},\"pet\":{}}");
        assertEquals(7, merged.getInt("coins"));
        assertEquals(1, merged.getInt("deaths"));
        assertEquals(50, merged.getInt("hp"));
        assertFalse(merged.getBoolean("done"));
        assertEquals("{\"a\":4,\"b\":9}", merged.getJSONObject("best").toString());
        assertEquals("r", merged.getJSONObject("save").getString("v"));
        assertEquals("pet", merged.getJSONObject("pet").getString("from"));
    }

    @Test
    public void wildcardMatchesDirectChildrenOnlyAndExactRulesComeFirst() throws Exception {
        MergeRulesParser.ParsedRules parsed = rules("ERROR_ON_UNMATCHED",
                "{\"path\":\"stats.*\",\"strategy\":\"MAX_NUMBER\"}",
                "{\"path\":\"stats.level\",\"strategy\":\"LOCAL_FIRST\"}");
        assertEquals("stats.level", parsed.rules.get(0).path);
        JSONObject merged = merge(parsed, "{\"stats\":{\"level\":1,\"xp\":5}}", "{\"stats\":{\"level\":2,\"xp\":8}}");
        assertEquals(1, merged.getJSONObject("stats").getInt("level"));
        assertEquals(8, merged.getJSONObject("stats").getInt("xp"));

        MergeRuleException unmatched = assertThrows(MergeRuleException.class, () ->
                merge(parsed, "{\"stats\":{\"deep\":{\"x\":1}}}", "{}"));
        assertTrue(unmatched.unmatched);
        assertEquals("stats.deep.x", unmatched.unmatchedFields(5));
    }

    @Test
    public void unmatchedPoliciesDecideFieldsNoRuleNames() throws Exception {
        String rule = "{\"path\":\"coins\",\"strategy\":\"MAX_NUMBER\"}";
        String local = "{\"coins\":1,\"name\":\"l\"}";
        String remote = "{\"coins\":2,\"name\":\"r\",\"extra\":1}";
        assertEquals("r", merge(rules("REMOTE_FIRST", rule), local, remote).getString("name"));
        JSONObject localFirst = merge(rules("LOCAL_FIRST", rule), local, remote);
        assertEquals("l", localFirst.getString("name"));
        assertEquals(1, localFirst.getInt("extra"));
    }

    @Test
    public void parserRefusesBadRules() {
        String[] bad = {
            "{\"rules\":[{\"path\":\"a\",\"strategy\":\"NEWEST\"}]}",
            "{\"rules\":[{\"path\":\"a\",\"strategy\":\"TIMESTAMP_NEWEST_WINS\"}]}",
            "{\"rules\":[{\"path\":\"a\",\"strategy\":\"REMOTE_FIRST_VALID\"}]}",
            "{\"rules\":[{\"path\":\"a.\",\"strategy\":\"LOCAL_FIRST\"}]}",
            "{\"rules\":[{\"path\":\"a\",\"strategy\":\"LOCAL_FIRST\"},{\"path\":\"a\",\"strategy\":\"BOOL_OR\"}]}",
            "{\"unmatchedPolicy\":\"local_first\",\"rules\":[]}",
        };
        for (String json : bad) {
            assertThrows(json, MergeRuleException.class, () -> MergeRulesParser.parse(json));
        }
        assertEquals(UnmatchedPolicy.ERROR_ON_UNMATCHED, MergeRulesParser.parse("{\"rules\":[]}").unmatchedPolicy);
    }
}
