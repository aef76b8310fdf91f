/*
 * Keeps a save snapshot in step between a per-account LocalSnapshotJournal on disk and a remote
 * key-value store reached through CloudSaveRoute. initialSync has to succeed first: it restores a
 * confirmed journal copy, or it loads the remote value, migrates it, possibly merges it with local
 * data, commits it to the journal and applies it through the SnapshotProvider. Only after that do
 * uploads run. Later changes commit a local checkpoint and schedule uploadPending, which sends the
 * journal's first unacknowledged candidate and acknowledges it once the route reports success.
 * Timers and route results run as TaskHandler tasks, and a session counter plus an account check
 * discard results that arrive after resetAccountSession.
 */
package com.privebex.sdk.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.privebex.sdk.MergeCallback;
import com.privebex.sdk.SdkErrorCodes;
import com.privebex.sdk.SnapshotProvider;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.telemetry.TelemetryManager;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class CloudSaveManager {
    /**
     * State names handed to SyncSink.onStateChanged; publishState is the only writer of state, so
     * getState reports the most recently published one.
     */
    public static final String STATE_IDLE = "IDLE";
    public static final String STATE_LOADING = "LOADING";
    public static final String STATE_MERGING = "MERGING";
    public static final String STATE_DIRTY = "DIRTY";
    public static final String STATE_SAVING = "SAVING";
    public static final String STATE_ERROR = "ERROR";

    private final String packageName;
    private final long maxBytes;
    private final long debounceMillis;
    private final CloudSaveRoute route;
    private final SnapshotProviderProvider providers;
    private final TaskHandler handler;
    private final SyncSink sink;
    /**
     * Remote key and journal scope, formed as packageName + "." + dataKey; for example, package
     * com.example.game with key save gives com.example.game.save.
     */
    private final String fullKey;
    private final java.io.File backupRoot;
    /**
     * Left null by the package-private constructor, in which case the journal keeps its own
     * default confirmation location; the public constructor fills it in after delegating.
     */
    private java.io.File confirmationRoot;

    /**
     * Bumped only by resetAccountSession; async callbacks capture its value and compare it in
     * isCurrentSession, so late results from an earlier session are dropped.
     */
    private final AtomicLong session = new AtomicLong();
    /**
     * Counts local change events; each markCloudDirty or saveCloudNow bumps it twice, once itself
     * and once in checkpointLocal. initialSync compares readings taken before and after a load to
     * tell whether a business checkpoint happened in between.
     */
    private final AtomicLong changes = new AtomicLong();
    /**
     * True while one route.save is in flight; the compareAndSet in uploadPending keeps uploads to
     * one at a time.
     */
    private final AtomicBoolean saving = new AtomicBoolean();
    /**
     * True while initialSync runs, so a second caller gets CLOUD_BUSY; cleared by finishSync,
     * failSync or initialSync's outer catch.
     */
    private final AtomicBoolean syncing = new AtomicBoolean();
    /**
     * Set by resetAccountSession and not cleared anywhere in this class, so after a reset every
     * entry point returns early or fails.
     */
    private volatile boolean stopped;
    /**
     * Set by finishSync once the first sync completes; until then uploads are skipped and retries
     * rerun initialSync instead.
     */
    private volatile boolean established;
    /**
     * Set by initialSync once a user id is present; before that, markCloudDirty, saveCloudNow and
     * checkpointLocal do nothing.
     */
    private volatile boolean initialAttemptStarted;
    // 本地 checkpoint 失败、尚待重新捕获时为 true。
    private volatile boolean capturePending;
    private volatile String state = STATE_IDLE;
    /**
     * Last snapshot known to match the cloud: set after a successful save or after applying an
     * unmerged remote value, and reset to {} by resetAccountSession.
     */
    private volatile String cached = "{}";
    private volatile String account = "";
    private volatile String application = "";
    private volatile AccountProvider accounts;
    private volatile RulesProvider rulesProvider;
    /**
     * Not volatile, and written only in the public constructor, so with the package-private
     * constructor merges run with a null MergeCallback.
     */
    private MergeCallbackProvider mergeProvider;
    private volatile LocalSnapshotJournal journal;
    private int failures;
    /**
     * debounce, deadline and retry are read and written inside tasks posted to handler, which is
     * why they need no synchronization.
     */
    private Runnable debounce;
    private Runnable deadline;
    private Runnable retry;
    /**
     * Backoff delays indexed by failures, which stops at the last index: the first retry waits 5
     * s, then 15 s, then 30 s, and every later one 60 s until a successful save or sync resets
     * failures to 0.
     */
    private static final long[] RETRY_MS = {5_000, 15_000, 30_000, 60_000};

    public interface SnapshotProviderProvider { SnapshotProvider get(); }
    public interface MergeCallbackProvider { MergeCallback get(); }
    public interface Callback { void onResult(boolean ok, String reason); }
    public interface RulesProvider { MergeRulesParser.ParsedRules getRules(); }
    public interface AccountProvider { String getUserId(); }

    /**
     * Production wiring: journal copies go under filesDir/chsdk-cloud-backups, tasks run on the
     * main looper, and the sink mirrors every state change into preferences and a
     * CloudSyncStateChanged event.
     */
    public CloudSaveManager(Context context, CommonSdkConfig config, final EventDispatcher dispatcher,
                            CloudSaveRoute route, final SdkPreferences prefs, final TelemetryManager telemetry,
                            SnapshotProviderProvider providers, MergeCallbackProvider mergeProvider) {
        this(new java.io.File(context.getFilesDir(), "chsdk-cloud-backups"), context.getPackageName(),
                config.cloudSaveDataKey, config.cloudSaveMaxBytes, config.cloudSaveDebounceMillis(), route,
                providers, createMainHandler(), new SyncSink() {
                    @Override public void onStateChanged(String state, String reason, boolean pending) {
                        // Persists the pending flag computed in publishState, which is true while
                        // an uncaptured or unacknowledged local snapshot remains.
                        prefs.putBoolean("cloud_dirty", pending);
                        dispatcher.emit("CloudSyncStateChanged", Json.object().put("state", state)
                                .put("errorCode", reason).put("backupMode", "SINGLE_DEVICE"));
                    }
                    @Override public void onSaved(LocalSnapshotJournal.Entry entry) {
                        // Reports each acknowledged upload with its generation and the first 8
                        // characters of its hash.
                        telemetry.trackBuiltIn("sdk_cloud_sync_result", Json.object()
                                .put("result", "saved").put("generation", entry.generation)
                                .put("hash", entry.hash.substring(0, 8)));
                    }
                });
        // Assigned after delegation because the package-private constructor takes no merge
        // provider.
        this.mergeProvider = mergeProvider;
        // 确认标记放在 no-backup 目录，不进入系统备份。
        confirmationRoot = new java.io.File(context.getNoBackupFilesDir(), "chsdk-cloud-confirmations");
    }

    /**
     * Takes the file root, TaskHandler and SyncSink directly, so the manager can run without an
     * Android Context or Looper; mergeProvider and confirmationRoot stay null on this path.
     */
    CloudSaveManager(java.io.File backupRoot, String packageName, String dataKey, long maxBytes,
                     long debounceMillis, CloudSaveRoute route, SnapshotProviderProvider providers,
                     TaskHandler handler, SyncSink sink) {
        this.backupRoot = backupRoot;
        this.packageName = packageName; this.maxBytes = maxBytes; this.debounceMillis = debounceMillis;
        this.route = route; this.providers = providers; this.handler = handler; this.sink = sink;
        this.fullKey = packageName + "." + dataKey;
    }

    public void setIdentityProvider(String applicationId, AccountProvider accounts) {
        // A null or empty application id falls back to the package name; the value scopes the
        // journal that openJournal creates later.
        this.application = applicationId == null || applicationId.isEmpty() ? packageName : applicationId;
        this.accounts = accounts;
    }
    public void setRulesProvider(RulesProvider rulesProvider) { this.rulesProvider = rulesProvider; }

    // 账号一旦建立就不能原地切换。
    private synchronized LocalSnapshotJournal openJournal() {
        // Synchronized so that concurrent first callers create a single journal. The first
        // non-empty user id becomes account. A stopped manager, a missing user or a different user
        // makes this throw, which callers report as LOCAL_STORE_ERROR or a failed checkpoint.
        final String user = accounts == null ? "" : accounts.getUserId();
        if (stopped || user == null || user.isEmpty()) throw new IllegalStateException("Cloud account is unavailable");
        if (journal != null && !account.equals(user)) {
            throw new IllegalStateException("Cloud account changed without reset");
        }
        if (journal == null) {
            account = user;
            journal = new LocalSnapshotJournal(backupRoot, application, user, fullKey, maxBytes);
            // When null, the journal keeps its default confirmation location.
            if (confirmationRoot != null) journal.setConfirmationRoot(confirmationRoot);
        }
        return journal;
    }

    public String getFullKey() { return fullKey; }
    public String getState() { return state; }
    public String getCachedRemoteSnapshot() { return cached; }

    /**
     * Commits a local checkpoint right away on the caller's thread. Then, on the handler, it
     * restarts a debounce timer and, if none is pending, starts a 30-second deadline. For example,
     * with debounceMillis 2000 and a change every second, the debounce keeps being cancelled, so
     * the deadline uploads 30 s after the first change.
     */
    public void markCloudDirty(String reason) {
        if (!initialAttemptStarted || stopped) return;
        changes.incrementAndGet();
        if (!checkpointLocal()) {
            publishState(STATE_ERROR, "LOCAL_STORE_ERROR");
            scheduleRetry();
            return;
        }
        handler.post(() -> {
            if (stopped) return;
            // DIRTY is shown only when no save is in flight, so a SAVING state is not overwritten.
            if (established && !saving.get()) publishState(STATE_DIRTY, "");
            cancelDebounce();
            // Each timer clears its own field before cancelling the other, so one uploadPending
            // runs per burst of changes.
            debounce = () -> { debounce = null; cancelDeadline(); uploadPending(); };
            handler.schedule(debounce, debounceMillis);
            if (deadline == null) {
                deadline = () -> { deadline = null; cancelDebounce(); uploadPending(); };
                handler.schedule(deadline, 30_000);
            }
        });
    }

    /**
     * Same checkpoint as markCloudDirty, but it drops both timers and uploads on the next handler
     * turn.
     */
    public void saveCloudNow(String reason) {
        if (!initialAttemptStarted || stopped) return;
        changes.incrementAndGet();
        if (!checkpointLocal()) {
            publishState(STATE_ERROR, "LOCAL_STORE_ERROR");
            scheduleRetry();
            return;
        }
        handler.post(() -> { cancelDebounce(); cancelDeadline(); uploadPending(); });
    }

    /**
     * Early exits report LOCAL_STORE_ERROR when stopped, UNAUTHORIZED without a user id, and
     * CLOUD_BUSY while another sync runs. A local restore finishes synchronously; a remote load
     * finishes in a posted task.
     */
    public void initialSync(Callback callback) {
        if (stopped) { callback.onResult(false, "LOCAL_STORE_ERROR"); return; }
        String user = accounts == null ? "" : accounts.getUserId();
        if (user == null || user.isEmpty()) { callback.onResult(false, "UNAUTHORIZED"); return; }
        // Set before the busy check, so checkpoints are accepted from now on even if this call is
        // rejected as busy.
        initialAttemptStarted = true;
        if (!syncing.compareAndSet(false, true)) { callback.onResult(false, "CLOUD_BUSY"); return; }
        // The session and change count captured here let later steps detect a reset, or a
        // checkpoint made while the restore was in progress.
        final long current = session.get(); final SnapshotProvider provider = providers.get();
        final long attemptChanges = changes.get();
        publishState(STATE_LOADING, "");
        try {
            LocalSnapshotJournal active = openJournal();
            String sessionAccount = account;
            if (provider == null) throw new IllegalStateException("Snapshot provider is unavailable");
            String localBefore = null;
            // A failed build is tolerated: localBefore stays null, and a restored copy is then
            // applied with applySnapshot instead of tryApplySnapshot.
            try { localBefore = provider.buildSnapshot(); } catch (Throwable t) {}
            final List<LocalSnapshotJournal.Entry> copies = active.candidates();
            boolean confirmed = active.confirmed();
            SdkLogger.i("cloud initial decision: confirmed_local=" + confirmed + ", copies=" + copies.size());
            // Local copies are used only when the journal is confirmed. They are tried in the
            // order candidates returns, and a copy that fails migration or has no persistable data
            // is skipped. If none qualifies, the code falls through to the remote load.
            for (LocalSnapshotJournal.Entry copy : confirmed ? copies : Collections.<LocalSnapshotJournal.Entry>emptyList()) {
                String migrated;
                try {
                    migrated = migrateSnapshot(provider, copy.payload, "local_backup");
                    if (!checkPersistable(provider, migrated, "local_backup")) continue;
                } catch (RuntimeException invalid) { SdkLogger.w("local backup schema rejected"); continue; }
                publishState(STATE_MERGING, "");
                // 合并失败时不提交本地副本，只在期间有新的业务 checkpoint 时重新提交。
                if (localBefore == null) { provider.applySnapshot(migrated); active.commit(migrated); }
                else if (provider.tryApplySnapshot(localBefore, migrated)) active.commit(migrated);
                else if (!commitIfChanged(provider, active, attemptChanges)) {
                    // Reached when tryApplySnapshot refused the copy and no checkpoint since
                    // attemptChanges committed newer data; the outer catch turns this into ERROR
                    // and a retry.
                    throw new IllegalStateException("Host projection changed without a business checkpoint; retrying restore");
                }
                // One applied copy ends the restore, so later candidates are never tried.
                finishSync(current, sessionAccount, callback); return;
            }
            // Captured before the request so that the merge and tryApplySnapshot compare against
            // the state the player had when loading began; an empty build throws into the outer
            // catch.
            PreparedSnapshot local = captureSnapshot(provider);
            final long beforeLoad = changes.get();
            // Logs only the first 12 hex digits of a SHA-256 over application, account and key,
            // not the identifiers themselves.
            SdkLogger.i("cloud load requested: scope=" + LocalSnapshotJournal.sha256Hex(application + ":" + sessionAccount + ":" + fullKey).substring(0, 12));
            // Results are re-posted to handler and dropped if the session was reset or the account
            // changed in the meantime.
            route.load(fullKey, (status, raw, updated, reason, retryable) -> handler.post(() -> {
                if (!isCurrentSession(current, sessionAccount)) return;
                try {
                    SdkLogger.i("cloud load result: status=" + status + ", bytes=" +
                            (raw == null ? 0 : raw.getBytes(StandardCharsets.UTF_8).length));
                    // If a checkpoint happened during the load and its capture was committed,
                    // local progress wins and the remote value is not applied; otherwise handling
                    // continues by status.
                    if ((CloudSaveRoute.STATUS_SUCCESS.equals(status) || CloudSaveRoute.STATUS_NOT_FOUND.equals(status))
                            && changes.get() != beforeLoad) {
                        if (commitIfChanged(provider, active, beforeLoad)) {
                            publishState(STATE_MERGING, ""); finishSync(current, sessionAccount, callback); return;
                        }
                    }
                    // SUCCESS merges and applies the remote value, and NOT_FOUND keeps local data.
                    // Any other status goes to failSync with the route's error code, which
                    // schedules a retry whatever the retryable flag says.
                    if (CloudSaveRoute.STATUS_SUCCESS.equals(status)) {
                        final String fromCloud = migrateSnapshot(provider, raw, "remote");
                        final String remote = mergeWithLocal(local, fromCloud);
                        if (!checkPersistable(provider, remote, "remote")) {
                            throw new IllegalStateException("Cloud snapshot contains no player data");
                        }
                        // Committed and confirmed before applying, so a later initialSync restores
                        // from the journal instead of loading again.
                        final LocalSnapshotJournal.Entry remoteEntry = active.commit(remote);
                        active.confirm();
                        publishState(STATE_MERGING, "");
                        // tryApplySnapshot is given local.raw as the expected current state; when
                        // it refuses, the sync may continue only if a checkpoint since beforeLoad
                        // committed newer data.
                        if (!provider.tryApplySnapshot(local.raw, remote)) {
                            if (!commitIfChanged(provider, active, beforeLoad)) {
                                throw new IllegalStateException("Host projection changed without a business checkpoint; retrying restore");
                            }
                        }
                        // A merge that changed the cloud copy leaves it unacknowledged, so it uploads.
                        else { if (remote.equals(fromCloud)) active.acknowledge(remoteEntry); cached = remote; }
                    } else if (CloudSaveRoute.STATUS_NOT_FOUND.equals(status)) {
                        // No remote save exists, so the current local state is committed if it has
                        // player data; finishSync then finds it pending and uploads it.
                        PreparedSnapshot fresh = captureSnapshot(provider);
                        if (isPersistable(provider, fresh, fresh.migrated)) active.commit(fresh.migrated);
                        publishState(STATE_MERGING, "");
                    } else { failSync(current, sessionAccount, callback, reason); return; }
                    finishSync(current, sessionAccount, callback);
                } catch (Throwable t) {
                    SdkLogger.e("cloud restore failed; local progress retained", t);
                    // Merge rule violations surface as MERGE_RULE_INVALID. Every other failure,
                    // including a refused apply, surfaces as LOCAL_STORE_ERROR, with local
                    // progress left in the journal.
                    failSync(current, sessionAccount, callback, t instanceof MergeRuleException
                            ? SdkErrorCodes.MERGE_RULE_INVALID : "LOCAL_STORE_ERROR");
                }
            }));
        } catch (Throwable t) {
            // Handles synchronous failures before or while starting the load, such as an
            // unopenable journal, no provider, a failed capture or a refused local restore. It
            // releases syncing directly, with no session check.
            SdkLogger.e("cloud initial sync failed", t);
            syncing.set(false); publishState(STATE_ERROR, "LOCAL_STORE_ERROR");
            callback.onResult(false, "LOCAL_STORE_ERROR"); scheduleRetry();
        }
    }

    /**
     * Only an established session flushes when the host stops.
     */
    public void onHostStop() { if (established) saveCloudNow("background"); }
    /**
     * Cancels any pending backoff and tries at once, uploading if established or rerunning
     * initialSync otherwise; failures is not reset, so a later backoff keeps its current step.
     */
    public void onNetworkRestored() {
        handler.post(() -> {
            if (stopped || !initialAttemptStarted) return;
            if (retry != null) { handler.cancel(retry); retry = null; }
            if (established) uploadPending(); else initialSync((ok, reason) -> {});
        });
    }
    /**
     * Stops the manager for good: the session bump invalidates in-flight callbacks, and
     * handler.clear drops queued timers and posted results. The journal and account are kept.
     */
    public void resetAccountSession() { stopped = true; session.incrementAndGet(); established = false; cached = "{}"; handler.clear(); }

    private void uploadPending() {
        // While a local capture is outstanding nothing is uploaded; the retry recaptures first.
        if (capturePending) { scheduleRetry(); return; }
        // A stopped or not yet established manager never uploads, and when a save is already in
        // flight that save wins the compareAndSet.
        if (stopped || !established || !saving.compareAndSet(false, true)) return;
        final long current = session.get();
        final String sessionAccount = account;
        // Journal, session and account are captured so that the callback acknowledges on the same
        // journal and can detect a reset.
        final LocalSnapshotJournal active = journal;
        final LocalSnapshotJournal.Entry entry;
        try {
            List<LocalSnapshotJournal.Entry> pending = active.candidates();
            // Only the first candidate is considered; if it is already acknowledged there is
            // nothing to send, and the state returns to IDLE.
            if (pending.isEmpty() || active.acknowledged(pending.get(0))) {
                saving.set(false); publishState(STATE_IDLE, ""); return;
            }
            entry = pending.get(0);
        } catch (Exception e) { saving.set(false); publishState(STATE_ERROR, "LOCAL_STORE_ERROR"); scheduleRetry(); return; }
        publishState(STATE_SAVING, "");
        try {
            route.save(fullKey, entry.payload, (ok, reason, retryable) -> handler.post(() -> {
                if (!isCurrentSession(current, sessionAccount)) return;
                saving.set(false);
                // A failed save leaves the entry unacknowledged so the retry resends it; a null
                // error code becomes CLOUD_TRANSPORT_ERROR.
                if (!ok) { publishState(STATE_ERROR, reason == null ? "CLOUD_TRANSPORT_ERROR" : reason); scheduleRetry(); return; }
                // 云端确认只证明远端观察过这份内容；它不能覆盖期间产生的本地新结果。
                try { active.acknowledge(entry); }
                catch (Exception e) { publishState(STATE_ERROR, "LOCAL_STORE_ERROR"); scheduleRetry(); return; }
                failures = 0; cached = entry.payload;
                SdkLogger.i("cloud saved: " + entry.payload.getBytes(StandardCharsets.UTF_8).length +
                        " bytes, generation " + entry.generation + ", hash " + entry.hash.substring(0, 8));
                sink.onSaved(entry);
                // A checkpoint committed while the save was in flight leaves a newer candidate
                // pending, and that candidate is uploaded on the next handler turn.
                publishState(hasPendingBackup() ? STATE_DIRTY : STATE_IDLE, "");
                if (hasPendingBackup()) handler.post(CloudSaveManager.this::uploadPending);
            }));
        } catch (RuntimeException transport) {
            // route.save throwing synchronously is treated as a transport error.
            saving.set(false); publishState(STATE_ERROR, "CLOUD_TRANSPORT_ERROR"); scheduleRetry();
        }
    }

    /**
     * Posted so that retry and failures are touched on handler; at most one retry is pending at a
     * time, with its delay taken from RETRY_MS.
     */
    private void scheduleRetry() {
        handler.post(() -> {
            if (stopped || retry != null) return;
            long delay = RETRY_MS[Math.min(failures, RETRY_MS.length - 1)];
            failures = Math.min(failures + 1, RETRY_MS.length - 1);
            retry = () -> {
                retry = null;
                // A failed capture is retried before anything else; if it fails again, another
                // backoff step is scheduled.
                if (capturePending && !checkpointLocal()) { scheduleRetry(); return; }
                if (established) uploadPending();
                else initialSync((ok, reason) -> {});
            };
            handler.schedule(retry, delay);
        });
    }

    private void cancelDebounce() { if (debounce != null) handler.cancel(debounce); debounce = null; }
    private void cancelDeadline() { if (deadline != null) handler.cancel(deadline); deadline = null; }

    /**
     * raw is the provider's own output, migrated is its migrated form, and hasPersistableData is
     * judged on raw.
     */
    static final class PreparedSnapshot {
        final String raw; final String migrated; final boolean hasPersistableData;
        PreparedSnapshot(String raw, String migrated, boolean hasPersistableData) {
            this.raw = raw; this.migrated = migrated; this.hasPersistableData = hasPersistableData;
        }
    }

    /**
     * Captures the current snapshot and commits it to the journal. Returns true with nothing
     * written when no provider is set or the snapshot has no player data. Returns false when not
     * started, when stopped, when reset during capture, or on any failure; a failure also sets
     * capturePending, so uploads wait for a successful recapture.
     */
    public boolean checkpointLocal() {
        if (!initialAttemptStarted || stopped) return false;
        changes.incrementAndGet();
        if (providers.get() == null) return true;
        long current = session.get();
        try {
            LocalSnapshotJournal active = openJournal();
            String sessionAccount = account;
            PreparedSnapshot snapshot = captureSnapshot(providers.get());
            if (!isCurrentSession(current, sessionAccount)) return false;
            if (isPersistable(providers.get(), snapshot, snapshot.migrated)) active.commit(snapshot.migrated);
            capturePending = false;
            return true;
        } catch (Exception error) {
            capturePending = true;
            SdkLogger.e("local cloud checkpoint failed", error);
            return false;
        }
    }
    /**
     * A journal read error counts as pending, so the sink keeps the dirty flag set rather than
     * clearing it.
     */
    private boolean hasPendingBackup() {
        try {
            if (journal == null) return false;
            List<LocalSnapshotJournal.Entry> entries = journal.candidates();
            return !entries.isEmpty() && !journal.acknowledged(entries.get(0));
        } catch (Exception error) { SdkLogger.e("cannot read pending cloud backup", error); return true; }
    }
    /**
     * Also requires the provider's current user id to equal the session's account, so a sign-in
     * change without a reset drops late results.
     */
    private boolean isCurrentSession(long current, String sessionAccount) {
        if (stopped || current != this.session.get() || !sessionAccount.equals(account)) return false;
        return accounts != null && sessionAccount.equals(accounts.getUserId());
    }

    /**
     * Confirms the journal, marks the session established and resets backoff; any pending
     * candidate is then uploaded on the next handler turn.
     */
    private void finishSync(long current, String sessionAccount, Callback callback) {
        if (!isCurrentSession(current, sessionAccount)) return;
        try { journal.confirm(); }
        catch (Exception e) { failSync(current, sessionAccount, callback, "LOCAL_STORE_ERROR"); return; }
        established = true; syncing.set(false); failures = 0;
        boolean pending = hasPendingBackup();
        publishState(pending ? STATE_DIRTY : STATE_IDLE, "");
        callback.onResult(true, "");
        if (pending) handler.post(CloudSaveManager.this::uploadPending);
    }
    /**
     * A null or empty reason becomes CLOUD_TRANSPORT_ERROR in both the state event and the
     * callback.
     */
    private void failSync(long current, String sessionAccount, Callback callback, String reason) {
        if (!isCurrentSession(current, sessionAccount)) return;
        syncing.set(false);
        String visible = reason == null || reason.isEmpty() ? "CLOUD_TRANSPORT_ERROR" : reason;
        publishState(STATE_ERROR, visible); callback.onResult(false, visible); scheduleRetry();
    }
    /**
     * With local player data, the remote snapshot is merged into it by the rules; a merge the
     * rules refuse throws MergeRuleException before anything is stored or applied.
     */
    private String mergeWithLocal(PreparedSnapshot local, String remote) {
        // Without rules or local player data, the remote value is returned unchanged; otherwise
        // MergeEngine merges local.migrated with it.
        MergeRulesParser.ParsedRules rules = rulesProvider == null ? null : rulesProvider.getRules();
        if (rules == null || !local.hasPersistableData) return remote;
        MergeCallback callback = mergeProvider == null ? null : mergeProvider.get();
        return new MergeEngine(callback).merge(local.migrated, remote, rules);
    }
    /**
     * Persistability is judged on the raw build before migration; a blank build, a provider
     * exception or a failed migration throws IllegalStateException.
     */
    static PreparedSnapshot captureSnapshot(SnapshotProvider provider) {
        String raw;
        try { raw = provider.buildSnapshot(); } catch (Throwable t) { throw new IllegalStateException("buildSnapshot failed", t); }
        if (raw == null || raw.trim().isEmpty()) throw new IllegalStateException("buildSnapshot returned an empty value");
        boolean persistable = checkPersistable(provider, raw, "local");
        String migrated = migrateSnapshot(provider, raw, "local");
        return new PreparedSnapshot(raw, migrated, persistable);
    }
    /**
     * Wraps provider exceptions with the phase name so the log shows which step failed.
     */
    static boolean checkPersistable(SnapshotProvider provider, String snapshot, String phase) {
        try { return provider.hasPersistableData(snapshot); }
        catch (Throwable t) { throw new IllegalStateException(phase + " hasPersistableData failed", t); }
    }
    /**
     * Short-circuits: first the snapshot's own flag, then the provider's check on the migrated
     * form, then on payload.
     */
    static boolean isPersistable(SnapshotProvider provider, PreparedSnapshot snapshot, String payload) {
        return snapshot.hasPersistableData &&
                checkPersistable(provider, snapshot.migrated, "migrated") &&
                checkPersistable(provider, payload, "payload");
    }
    /**
     * Returns true only if the change count moved past beforeApply and a fresh capture with player
     * data was committed; an IOException from the journal propagates.
     */
    private boolean commitIfChanged(SnapshotProvider provider, LocalSnapshotJournal active, long beforeApply)
            throws java.io.IOException {
        if (changes.get() == beforeApply) return false;
        PreparedSnapshot changed = captureSnapshot(provider);
        if (!isPersistable(provider, changed, changed.migrated)) return false;
        active.commit(changed.migrated); return true;
    }
    /**
     * The result must be non-blank and parse as a JSON object, since org.json.JSONObject rejects
     * arrays and bare values.
     */
    private static String migrateSnapshot(SnapshotProvider provider, String raw, String phase) {
        String migrated;
        try { migrated = provider.migrateSnapshot(raw); } catch (Throwable t) { throw new IllegalStateException(phase + " snapshot migration failed", t); }
        if (migrated == null || migrated.trim().isEmpty()) throw new IllegalStateException("Empty migrated snapshot");
        try { new org.json.JSONObject(migrated); } catch (Exception e) { throw new IllegalStateException(phase + " snapshot is not valid JSON after migration", e); }
        return migrated;
    }

    /**
     * pending tells the sink whether anything local is still unsent, and an outstanding capture
     * counts as pending.
     */
    private void publishState(String nextState, String reason) {
        state = nextState;
        sink.onStateChanged(nextState, reason == null ? "" : reason, capturePending || hasPendingBackup());
    }

    /**
     * Receives every published state and each acknowledged upload.
     */
    interface SyncSink {
        void onStateChanged(String state, String reason, boolean pending);
        void onSaved(LocalSnapshotJournal.Entry entry);
    }
    /**
     * post runs a task soon, schedule runs it after a delay, cancel removes one task, and clear
     * removes everything queued.
     */
    interface TaskHandler { void post(Runnable task); void schedule(Runnable task, long delay); void cancel(Runnable task); void clear(); }
    /**
     * Backed by a new Handler on the main looper, so clear removes only tasks posted through this
     * Handler.
     */
    private static TaskHandler createMainHandler() {
        final Handler handler = new Handler(Looper.getMainLooper());
        return new TaskHandler() {
            @Override public void post(Runnable task) { handler.post(task); }
            @Override public void schedule(Runnable task, long delay) { handler.postDelayed(task, delay); }
            @Override public void cancel(Runnable task) { handler.removeCallbacks(task); }
            @Override public void clear() { handler.removeCallbacksAndMessages(null); }
        };
    }
}
