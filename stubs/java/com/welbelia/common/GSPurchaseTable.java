package com.welbelia.common;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's purchase table, which lives in the native engine. Its rows come from
 * purchase_table.tsv (item id, name, price, state, item type, consumable, consumable type,
 * quantity) when the game starts; UpdatePurchaseTable() hands the table to the game, which logs it.
 */
public class GSPurchaseTable {
    private static final String LOG_TAG = "GSPurchaseTable";
    private static final int ID = 0, NAME = 1, PRICE = 2, STATE = 3, TYPE = 4, CONSUMABLE = 5, CONSUMABLE_TYPE = 6, QTY = 7;

    private static List<String[]> _rows = new ArrayList<String[]>();

    static void Load() {
        List<String[]> rows = new ArrayList<String[]>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                GSPurchaseTable.class.getClassLoader().getResourceAsStream("purchase_table.tsv"), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\t", -1));
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Unable to read the purchase table: " + e);
        }
        _rows = rows;
    }

    public static int NumberOfRows() { return _rows.size(); }

    public static int GetRowForItemId(String itemId) {
        for (int row = 0; row < _rows.size(); row++) {
            if (_rows.get(row)[ID].equals(itemId)) return row;
        }
        return -1;
    }

    public static String GetItemName(int row) { return _rows.get(row)[NAME]; }
    public static String GetItemPrice(int row) { return _rows.get(row)[PRICE]; }
    public static String GetItemState(int row) { return _rows.get(row)[STATE]; }
    public static String ItemType(int row) { return _rows.get(row)[TYPE]; }
    public static boolean IsConsumable(int row) { return Boolean.parseBoolean(_rows.get(row)[CONSUMABLE]); }
    public static String ItemConsumableType(int row) { return _rows.get(row)[CONSUMABLE_TYPE]; }
    public static int ItemConsumableQty(int row) { return Integer.parseInt(_rows.get(row)[QTY]); }

    public static void SetItemName(int row, String name) { _rows.get(row)[NAME] = name; }
    public static void SetItemPrice(int row, String price) { _rows.get(row)[PRICE] = price; }
    public static void SetItemState(int row, String state) { _rows.get(row)[STATE] = state; }

    public static void UpdatePurchaseTable() {
        for (String[] row : _rows) {
            Log.i(LOG_TAG, String.join(" | ", row));
        }
    }
}
