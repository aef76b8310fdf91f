package com.privebex.sdk.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalSnapshotJournalTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static List<Long> generations(LocalSnapshotJournal journal) throws IOException {
        return journal.candidates().stream().map(e -> e.generation).collect(Collectors.toList());
    }

    private static Path record(File dir, long generation) {
        return new File(dir, String.format(Locale.ROOT, "snapshot-%019d.json", generation)).toPath();
    }

    @Test
    public void commitKeepsNewestThreeAndAcknowledgementsMatchTheHash() throws Exception {
        LocalSnapshotJournal journal = new LocalSnapshotJournal(tmp.getRoot(), "u", "g", "p", 64);
        LocalSnapshotJournal.Entry first = journal.commit("{\"a\":1}");
        assertEquals(1, journal.commit("{\"a\":1}").generation);
        for (int i = 2; i <= 4; i++) journal.commit("{\"a\":" + i + "}");
        // Only the newest payload is compared, so going back to an older one is a new generation.
        assertEquals(5, journal.commit("{\"a\":1}").generation);
        assertEquals(Arrays.asList(5L, 4L, 3L), generations(journal));
        journal.acknowledge(first);
        assertTrue(journal.acknowledged(first));
        for (LocalSnapshotJournal.Entry e : journal.candidates()) journal.acknowledge(e);
        assertFalse(journal.acknowledged(first));
        assertTrue(journal.acknowledged(journal.candidates().get(0)));
        assertFalse(journal.acknowledged(new LocalSnapshotJournal.Entry(5, "{\"a\":1}", "other")));
    }

    @Test
    public void badPayloadsAreRefusedAndCorruptRecordsSkipped() throws Exception {
        File root = tmp.getRoot();
        LocalSnapshotJournal journal = new LocalSnapshotJournal(root, "u", "g", "p", 16);
        assertThrows(IOException.class, () -> journal.commit("[1]"));
        assertThrows(IOException.class, () -> journal.commit("{\"k\":\"0123456789abc\"}"));
        // Same scope with a larger limit: its 18-byte payload is over this journal's limit.
        new LocalSnapshotJournal(root, "u", "g", "p", 1000).commit("{\"k\":\"0123456789\"}");
        assertEquals(2, journal.commit("{\"a\":1}").generation);
        journal.commit("{\"a\":2}");
        File dir = root.listFiles()[0];
        Files.writeString(record(dir, 3), Files.readString(record(dir, 3)) + " ".repeat(5000));
        JSONObject valid = new JSONObject(Files.readString(record(dir, 2)));
        Files.writeString(record(dir, 7), valid.toString());
        Files.writeString(record(dir, 8), valid.put("generation", 8).toString());
        Files.writeString(record(dir, 9), "{");
        assertEquals(Arrays.asList(2L), generations(journal));
        // Corrupt records' generations are never reused.
        assertEquals(10, journal.commit("{\"a\":3}").generation);
    }

    @Test
    public void scopesAndConfirmationAreKeptApart() throws Exception {
        File root = tmp.newFolder(), elsewhere = tmp.newFolder();
        assertThrows(IllegalArgumentException.class, () -> new LocalSnapshotJournal(root, "", "g", "p", 64));
        LocalSnapshotJournal ab = new LocalSnapshotJournal(root, "ab", "c", "p", 64);
        ab.commit("{\"x\":1}");
        ab.confirm();
        assertTrue(ab.confirmed());
        LocalSnapshotJournal a = new LocalSnapshotJournal(root, "a", "bc", "p", 64);
        assertTrue(a.candidates().isEmpty());
        assertFalse(a.confirmed());
        // A moved confirmation root holds only the marker; snapshots stay under the original root.
        LocalSnapshotJournal moved = new LocalSnapshotJournal(root, "ab", "c", "p", 64);
        moved.setConfirmationRoot(elsewhere);
        assertFalse(moved.confirmed());
        moved.confirm();
        assertTrue(new File(new File(elsewhere, root.listFiles()[0].getName()), "confirmed-v2.json").isFile());
        assertEquals(1, moved.candidates().size());
    }

    @Test
    public void pathsUseKeysAndEveryIndexAndTellMissingFromNull() throws Exception {
        JSONObject root = new JSONObject("{\"a\":{\"items\":[{\"id\":7},[1,2]],\"n\":null,\"s\":3}}");
        assertEquals(7, PathSelector.get(root, "a.items[0].id"));
        assertEquals(2, PathSelector.get(root, "a.items[1][1]"));
        assertSame(JSONObject.NULL, PathSelector.get(root, "a.n"));
        for (String path : new String[]{"a.items[2]", "a.items[0][1].id", "a.nope", "a.s.x", "a.s[0]", "a.n.x", "[0]", ""}) {
            assertSame(path, PathSelector.MISSING, PathSelector.get(root, path));
        }
        root = new JSONObject("{\"s\":3,\"list\":[1],\"grid\":[[1,2]]}");
        PathSelector.set(root, "s.deep", 1);
        PathSelector.set(root, "list[3].id", "x");
        PathSelector.set(root, "list[0]", null);
        PathSelector.set(root, "fresh[1]", 5);
        PathSelector.set(root, "grid[0][1]", 9);
        PathSelector.set(root, "grid[1][0]", 4);
        assertEquals("{\"s\":{\"deep\":1},\"list\":[null,null,null,{\"id\":\"x\"}],\"grid\":[[1,9],[4]],\"fresh\":[null,5]}",
                root.toString());
    }
}
