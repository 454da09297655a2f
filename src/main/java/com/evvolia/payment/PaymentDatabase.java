/*
 * Keeps store-reported purchases in one SQLite table until the game confirms them. Each instance
 * is tied to one store kind: updatePurchase tags new rows with it, and queryOrder and confirmOrder
 * only see rows of that kind. Instances of different kinds therefore share the same file and table
 * without seeing each other's orders. A row is pending until confirmOrder sets its confirmed flag,
 * so queryOrder keeps returning the same oldest pending order until that happens.
 */
package com.evvolia.payment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The purchases a store reported, kept until the game confirms them. Each store kind (4 = Google
 * Play) keeps its own orders.
 */
public class PaymentDatabase extends SQLiteOpenHelper {
	private static final String DB_NAME = "payment.db";
	/**
	 * onUpgrade does nothing, so a higher version would keep the existing table as it is.
	 */
	private static final int DB_VERSION = 1;

	public static class PurchaseData {
		public int id;
		public String orderId;
		public String productId;
		public int state;
		public long createAt;
	}

	/**
	 * Tags every insert and filters every query and update, so one instance only ever touches its
	 * own store's rows.
	 */
	private final int mChargeKind;

	public PaymentDatabase(Context context, int kind) {
		super(context, DB_NAME, null, DB_VERSION);
		mChargeKind = kind;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// confirmed defaults to 0 and updatePurchase never sets it, so each new row starts
		// pending.
		db.execSQL("CREATE TABLE purchase (id INTEGER PRIMARY KEY AUTOINCREMENT, kind INTEGER NOT NULL, "
				+ "orderId TEXT, productId TEXT, state INTEGER NOT NULL, createAt INTEGER NOT NULL, "
				+ "confirmed INTEGER NOT NULL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Records an order of this store: state 0 is paid, 1 failed. */
	public void updatePurchase(String orderId, String productId, int state) {
		ContentValues values = new ContentValues();
		values.put("kind", mChargeKind);
		values.put("orderId", orderId);
		values.put("productId", productId);
		values.put("state", state);
		// Wall-clock milliseconds at insert time, not the store's purchase time.
		values.put("createAt", System.currentTimeMillis());
		getWritableDatabase().insert("purchase", null, values);
	}

	/** The oldest order of this store that the game has not confirmed, or null. */
	public PurchaseData queryOrder() {
		// AUTOINCREMENT ids only grow, so ORDER BY id LIMIT 1 picks the earliest inserted pending
		// row of this kind.
		Cursor c = getReadableDatabase().rawQuery("SELECT id, orderId, productId, state, createAt FROM purchase "
				+ "WHERE kind = ? AND confirmed = 0 ORDER BY id LIMIT 1", new String[] { String.valueOf(mChargeKind) });
		try {
			// An empty result, with no pending order of this kind, gives null.
			if (!c.moveToFirst()) {
				return null;
			}
			PurchaseData purchase = new PurchaseData();
			// Column indexes follow the SELECT list order: id, orderId, productId, state,
			// createAt.
			purchase.id = c.getInt(0);
			purchase.orderId = c.getString(1);
			purchase.productId = c.getString(2);
			purchase.state = c.getInt(3);
			purchase.createAt = c.getLong(4);
			return purchase;
		} finally {
			c.close();
		}
	}

	public void confirmOrder(int id) {
		ContentValues values = new ContentValues();
		values.put("confirmed", 1);
		// The kind check means an id from another store changes nothing: an instance of kind 4
		// calling confirmOrder(3) leaves a kind-1 row with id 3 pending.
		getWritableDatabase().update("purchase", values, "id = ? AND kind = ?",
				new String[] { String.valueOf(id), String.valueOf(mChargeKind) });
	}
}
