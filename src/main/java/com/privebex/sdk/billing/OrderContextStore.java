package com.privebex.sdk.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

import com.privebex.sdk.core.SdkLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Durable local store for in-flight purchase context.
 * 飞行中购买上下文的可持久化本地存储。
 */
public final class OrderContextStore extends SQLiteOpenHelper {
    /**
     * Renaming the file or the table leaves existing rows behind, unread.
     */
    private static final String DB_NAME = "chsdk_orders.db";
    private static final String TABLE = "order_context";
    /**
     * Raise this with every schema change and add the matching step to onUpgrade.
     */
    private static final int DB_VERSION = 3;

    /**
     * Creates a durable local store for in-flight order context.
     * 创建飞行中订单上下文的可持久化本地存储。
     *
     * @param context Android context. / Android Context。
     */
    public OrderContextStore(Context context) {
        // Keeps the application context so the helper never holds on to an Activity.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // transaction_key is the primary key, which is what upsert replaces on. The column
        // defaults give upgraded rows "" and 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + "transaction_key TEXT PRIMARY KEY,"
                + "client_purchase_id TEXT NOT NULL DEFAULT '',"
                + "source TEXT NOT NULL,"
                + "product_id TEXT NOT NULL,"
                + "product_kind TEXT NOT NULL,"
                + "payment_backend_mode TEXT NOT NULL DEFAULT '',"
                + "order_no TEXT,"
                + "purchase_token_sealed TEXT,"
                + "purchase_token_hash TEXT,"
                + "order_id TEXT,"
                + "reward_json TEXT,"
                + "grant_id TEXT,"
                + "projection_json TEXT,"
                + "result_state TEXT NOT NULL,"
                + "purchase_state INTEGER NOT NULL DEFAULT 0,"
                + "attempt_count INTEGER NOT NULL DEFAULT 0,"
                + "created_at INTEGER NOT NULL,"
                + "updated_at INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade steps are cumulative: a version 1 database runs both. This step tolerates the
        // column already being present.
        if (oldVersion < 2) {
            try {
                db.execSQL("ALTER TABLE " + TABLE
                        + " ADD COLUMN payment_backend_mode TEXT NOT NULL DEFAULT ''");
            } catch (Exception ignored) {
                // Older databases may already contain the column. / 旧数据库可能已经包含该列。
            }
        }
        // Runs for version 1 and 2 databases. Existing rows get client_purchase_id ''.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE " + TABLE
                    + " ADD COLUMN client_purchase_id TEXT NOT NULL DEFAULT ''");
        }
    }

    /**
     * Inserts or replaces the context keyed by transactionKey.
     * 插入或替换以 transactionKey 为键的上下文。
     *
     * @param context Order context record. / 订单上下文记录。
     * @return true when the record was persisted. / 记录持久化成功时返回 true。
     */
    public boolean upsert(OrderContext context) {
        ContentValues values = new ContentValues();
        values.put("transaction_key", context.transactionKey);
        values.put("client_purchase_id", context.clientPurchaseId);
        values.put("source", context.source);
        values.put("product_id", context.productId);
        values.put("product_kind", context.productKind);
        values.put("payment_backend_mode", context.paymentBackendMode);
        values.put("order_no", context.orderNo);
        values.put("purchase_token_sealed", context.purchaseTokenSealed);
        values.put("purchase_token_hash", context.purchaseTokenHash);
        values.put("order_id", context.orderId);
        values.put("reward_json", context.rewardJson);
        values.put("grant_id", context.grantId);
        values.put("projection_json", context.projectionJson);
        values.put("result_state", context.resultState);
        values.put("purchase_state", context.purchaseState);
        values.put("attempt_count", context.attemptCount);
        values.put("created_at", context.createdAt);
        values.put("updated_at", context.updatedAt);
        // CONFLICT_REPLACE rewrites every column of the row with the same transaction_key. Fields
        // that are null in the context become NULL in the row.
        try {
            long result = getWritableDatabase().insertWithOnConflict(
                    TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // insertWithOnConflict returns -1 when the row was not written.
            return result != -1;
        } catch (Exception e) {
            SdkLogger.e("order context persist failed", e);
            return false;
        }
    }

    /**
     * Loads every unfinished purchase.
     * 加载所有未完成购买。
     *
     * @return Unfinished contexts. / 未完成上下文列表。
     */
    public List<OrderContext> loadUnfinished() {
        // Unfinished means any state other than the two terminal ones. Results come back oldest
        // first.
        return queryContexts("result_state NOT IN (?,?)",
                new String[]{OrderContext.STATE_COMPLETED, OrderContext.STATE_EXPIRED});
    }

    /**
     * Loads contexts by one or more states.
     * 按一个或多个状态加载上下文。
     *
     * @param states Result states to match. / 需要匹配的结果状态。
     * @return Matching contexts. / 匹配的上下文列表。
     */
    public List<OrderContext> loadByStates(List<String> states) {
        // Values are bound, with one placeholder per state. For example, two states give
        // "result_state IN (?,?)".
        StringBuilder predicate = new StringBuilder("result_state IN (");
        List<String> args = new ArrayList<>();
        for (int index = 0; index < states.size(); index++) {
            if (index > 0) {
                predicate.append(',');
            }
            predicate.append('?');
            args.add(states.get(index));
        }
        predicate.append(')');
        return queryContexts(predicate.toString(), args.toArray(new String[0]));
    }

    /**
     * Expires unfinished contexts created before the cutoff and returns them.
     * 将 cutoff 之前创建的未完成上下文标记为过期并返回。
     *
     * @param cutoffMillis Cutoff timestamp. / 截止时间戳。
     * @return Contexts expired by this call. / 本次调用过期的上下文。
     */
    public List<OrderContext> expireUnfinishedOlderThan(long cutoffMillis) {
        // The cutoff is inclusive. Rows are selected first, then updated one by one. The returned
        // contexts still carry their previous state, not EXPIRED.
        List<OrderContext> expired = queryContexts(
                "result_state NOT IN (?,?) AND created_at <= ?",
                new String[]{OrderContext.STATE_COMPLETED, OrderContext.STATE_EXPIRED,
                        String.valueOf(cutoffMillis)});
        List<OrderContext> changed = new ArrayList<>();
        for (OrderContext context : expired) {
            ContentValues values = new ContentValues();
            values.put("result_state", OrderContext.STATE_EXPIRED);
            values.put("updated_at", System.currentTimeMillis());
            try {
                int rows = getWritableDatabase().update(TABLE, values,
                        "transaction_key=?", new String[]{context.transactionKey});
                // Only rows actually updated are returned, so a row deleted in between is skipped.
                // A failed update is logged and the remaining rows are still processed.
                if (rows > 0) {
                    changed.add(context);
                }
            } catch (Exception e) {
                SdkLogger.e("order context expire failed", e);
            }
        }
        return changed;
    }

    /**
     * Looks up a context by transaction key.
     * 按 transaction key 查找上下文。
     *
     * @param transactionKey Transaction key. / 交易键。
     * @return Matching context, or null. / 匹配的上下文；不存在时返回 null。
     */
    @Nullable
    public OrderContext find(String transactionKey) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TABLE, null, "transaction_key=?",
                    new String[]{transactionKey}, null, null, null);
            // transaction_key is the primary key, so at most one row matches.
            if (cursor.moveToFirst()) {
                return readOrderContext(cursor);
            }
        } catch (Exception e) {
            SdkLogger.e("order context query failed", e);
        } finally {
            closeQuietly(cursor);
        }
        return null;
    }

    /**
     * Looks up a context by token hash.
     * 按 token hash 查找上下文。
     *
     * @param tokenHash Purchase token hash. / purchase token 哈希。
     * @return Matching context, or null. / 匹配的上下文；不存在时返回 null。
     */
    @Nullable
    public OrderContext findByTokenHash(@Nullable String tokenHash) {
        // A null or empty hash never matches. A blank hash therefore cannot pick up rows stored
        // without one.
        if (tokenHash == null || tokenHash.isEmpty()) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TABLE, null, "purchase_token_hash=?",
                    new String[]{tokenHash}, null, null, null);
            // purchase_token_hash is not unique in the schema, so the first matching row is
            // returned.
            if (cursor.moveToFirst()) {
                return readOrderContext(cursor);
            }
        } catch (Exception ignored) {
            // Lookup failures are treated as no match. / 查询失败按未找到处理。
        } finally {
            closeQuietly(cursor);
        }
        return null;
    }

    /**
     * Looks up a context by order number.
     * 按订单号查找上下文。
     *
     * @param orderNo Order number. / 订单号。
     * @return Matching context, or null. / 匹配的上下文；不存在时返回 null。
     */
    @Nullable
    public OrderContext findByOrderNo(String orderNo) {
        Cursor cursor = null;
        try {
            // order_no is not unique in the schema, so the first matching row is returned.
            cursor = getReadableDatabase().query(TABLE, null, "order_no=?",
                    new String[]{orderNo}, null, null, null);
            if (cursor.moveToFirst()) {
                return readOrderContext(cursor);
            }
        } catch (Exception ignored) {
            // Lookup failures are treated as no match. / 查询失败按未找到处理。
        } finally {
            closeQuietly(cursor);
        }
        return null;
    }

    /**
     * Deletes the context row.
     * 删除上下文行。
     *
     * @param transactionKey Transaction key. / 交易键。
     */
    public void delete(String transactionKey) {
        try {
            getWritableDatabase().delete(TABLE, "transaction_key=?",
                    new String[]{transactionKey});
        } catch (Exception e) {
            SdkLogger.e("order context delete failed", e);
        }
    }

    /**
     * Clears the sealed token, reward and projection, keeping the audit fields.
     * 清除加密 token、奖励和投影，只保留审计字段。
     *
     * @param transactionKey Transaction key. / 交易键。
     */
    public void reduceToAudit(String transactionKey) {
        // The row and its state are kept, and purchase_token_hash stays. findByTokenHash can still
        // locate the record after the reduction.
        ContentValues values = new ContentValues();
        values.putNull("purchase_token_sealed");
        values.putNull("reward_json");
        values.putNull("projection_json");
        values.put("updated_at", System.currentTimeMillis());
        try {
            getWritableDatabase().update(TABLE, values, "transaction_key=?",
                    new String[]{transactionKey});
        } catch (Exception e) {
            SdkLogger.e("order context audit reduce failed", e);
        }
    }

    private List<OrderContext> queryContexts(String selection, String[] args) {
        List<OrderContext> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TABLE, null, selection, args,
                    null, null, "created_at ASC");
            // Rows are ordered by created_at ascending, oldest first.
            while (cursor.moveToNext()) {
                result.add(readOrderContext(cursor));
            }
        } catch (Exception e) {
            SdkLogger.e("order context load failed", e);
        } finally {
            closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Columns present since the first schema are read with getColumnIndexOrThrow. The two columns
     * added by upgrades go through readStringOrEmpty.
     */
    private static OrderContext readOrderContext(Cursor cursor) {
        return new OrderContext(
                cursor.getString(cursor.getColumnIndexOrThrow("transaction_key")),
                cursor.getString(cursor.getColumnIndexOrThrow("source")),
                cursor.getString(cursor.getColumnIndexOrThrow("product_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("product_kind")),
                readStringOrEmpty(cursor, "payment_backend_mode"),
                cursor.getString(cursor.getColumnIndexOrThrow("order_no")),
                cursor.getString(cursor.getColumnIndexOrThrow("purchase_token_sealed")),
                cursor.getString(cursor.getColumnIndexOrThrow("purchase_token_hash")),
                cursor.getString(cursor.getColumnIndexOrThrow("order_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("reward_json")),
                cursor.getString(cursor.getColumnIndexOrThrow("grant_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("projection_json")),
                cursor.getString(cursor.getColumnIndexOrThrow("result_state")),
                cursor.getInt(cursor.getColumnIndexOrThrow("purchase_state")),
                cursor.getInt(cursor.getColumnIndexOrThrow("attempt_count")),
                cursor.getLong(cursor.getColumnIndexOrThrow("created_at")),
                cursor.getLong(cursor.getColumnIndexOrThrow("updated_at")),
                readStringOrEmpty(cursor, "client_purchase_id"));
    }

    private static String readStringOrEmpty(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column gives "". A SQL NULL gives null, which the OrderContext constructor
        // turns into "".
        return index < 0 ? "" : cursor.getString(index);
    }

    private static void closeQuietly(@Nullable Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception ignored) {
                // Cursor close failure is ignored. / 忽略 Cursor 关闭失败。
            }
        }
    }
}
