/*
 * Compares an old and a new table description by column signature and builds the ALTER TABLE
 * statements that turn the old table into the new one. The constructor does all the work: it
 * stores both tables, takes the working table name from the old table and runs onParse. That sorts
 * the signatures into shared, added and removed, then appends change, add and drop statements in
 * that order, and a rename last if the names differ. Callers read the result through getSqls.
 * Because the rename comes last, every column statement names the old table.
 */
package com.soltetor.litez.runtime.migration;

import com.soltetor.litez.runtime.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class MigrationParser {

    TableInfo oldTable;
    TableInfo newTable;

    /**
     * Target name written into each generated statement; renameTable switches it to the new name.
     */
    String tableName = null;
    /**
     * Statements in the order they must run; filled only during construction.
     */
    List<String> sqls = new ArrayList<>();

    public MigrationParser(TableInfo oldTable, TableInfo newTable) {
        this.oldTable = oldTable;
        this.newTable = newTable;
        tableName = oldTable.getTableName();

        onParse();
    }

    private void onParse() {
        List<String> oldTableColumnSigns = oldTable.getColumnSigns();
        List<String> newTableColumnSigns = newTable.getColumnSigns();

        // Signatures are matched by plain string equality; e.g. old [a,b] and new [b,c] give same
        // [b], new [c], deleted [a].
        List<String> sameSigns = findSameSigns(oldTableColumnSigns, newTableColumnSigns);
        List<String> newSigns = findNewSigns(oldTableColumnSigns, newTableColumnSigns);
        List<String> deletedSigns = findDeletedSigns(oldTableColumnSigns, newTableColumnSigns);

        LogUtil.log("sameSigns", sameSigns);

        LogUtil.log("newSigns", newSigns);

        LogUtil.log("deletedSigns", deletedSigns);

        //能进行修改的列，alter processes this;
        buildAlterColumnSql(sameSigns);

        //添加不在原表中的新列，alter processes this;
        buildNewColumnSql(newSigns);

        //删除原表中有但新表没有列，alter processes this;
        buildDeleteColumnSql(deletedSigns);

        // Runs after all column statements, so those statements still target the old name.
        if (!oldTable.getTableName().equals(newTable.getTableName())) {
            renameTable(oldTable.getTableName(), newTable.getTableName());
        }


    }

    /**
     * Nested scan in old-list order; a signature listed twice on either side is added once per
     * matching pair.
     */
    private List<String> findSameSigns(List<String> oldTableSigns, List<String> newTableSigns) {
        List<String> sameSigns = new ArrayList<>();

        for (String oldSign : oldTableSigns) {
            for (String sign : newTableSigns) {
                if (oldSign.equals(sign)) {
                    sameSigns.add(sign);
                }
            }
        }

        return sameSigns;
    }

    /**
     * Starts from a copy of the new list and removes every entry equal to an old signature, so the
     * result keeps the new table's column order.
     */
    private List<String> findNewSigns(List<String> oldTableSigns, List<String> newTableSigns) {
        List<String> newSigns = new ArrayList<>(newTableSigns);

        for (String oldSign : oldTableSigns) {
            newSigns.removeIf(oldSign::equals);
        }

        return newSigns;
    }

    /**
     * Mirror of findNewSigns: the old list minus every signature still present in the new table.
     */
    private List<String> findDeletedSigns(List<String> oldTableSigns, List<String> newTableSigns) {
        List<String> deletedSigns = new ArrayList<>(oldTableSigns);

        for (String oldSign : newTableSigns) {
            deletedSigns.removeIf(oldSign::equals);
        }

        return deletedSigns;
    }

    private void renameTable(String oldName, String newName) {
        sqls.add("ALTER TABLE " + oldName + " RENAME TO " + newName);
        tableName = newName;
    }

    /**
     * 添加新列
     *
     * @param signs 新列签名
     */
    private void buildNewColumnSql(List<String> signs) {
        for (String sign : signs) {
            // A signature with no column in the new table is skipped without a statement.
            ColumnInfo columnInfo = newTable.getColumnInfo(sign);
            if (columnInfo != null) {
                String define = columnInfo.getDefine();
                // Case-sensitive substring test on the raw definition; a match throws before the
                // add statement is appended.
                if (define.contains("primary key")) {
                    onAddNewPrimaryKey(columnInfo);
                }
                sqls.add("alter table " + tableName + " add column " + define);
            }
        }
    }

    /**
     * 删除原表中的列
     *
     * @param signs 要删除列的签名
     */
    private void buildDeleteColumnSql(List<String> signs) {
        for (String sign : signs) {
            ColumnInfo columnInfo = oldTable.getColumnInfo(sign);
            if (columnInfo != null) {
                // The column name comes from the old table, because the column exists only there.
                sqls.add("alter table " + tableName + " drop column " + columnInfo.getName());
            }
        }
    }

    /**
     * 修改列定义
     *
     * @param signs 同一张表的列具有相同的签名
     */
    private void buildAlterColumnSql(List<String> signs) {
        for (String sign : signs) {
            ColumnInfo oldColumnInfo = oldTable.getColumnInfo(sign);
            ColumnInfo newColumnInfo = newTable.getColumnInfo(sign);

            if ((oldColumnInfo != null) && (newColumnInfo != null)) {
                String newDefine = newColumnInfo.getDefine();

                LogUtil.log("defines", newDefine, "\n", oldColumnInfo.getDefine());

                // A statement is emitted only when the definition text differs. It names the old
                // column and then gives the full new definition, so one statement carries both a
                // new name and a new type.
                if (!oldColumnInfo.getDefine().equals(newDefine)) {
                    sqls.add("alter table " + tableName +
                            " change " + oldColumnInfo.getName() + " " + newDefine);
                }
            }
        }
    }

    /**
     * Always throws, aborting the whole migration; the message names the table, column and
     * definition.
     */
    private void onAddNewPrimaryKey(ColumnInfo columnInfo) {
        throw new RuntimeException("无法添加主键列，因为它必不可少(not null)，但不知如何针对现有行进行填充。位于 " +
                "Entity:" + " " + tableName + " column: " + columnInfo.getName() +
                " " + "define: " + columnInfo.getDefine());
    }

    private List<String> onCopyTableToNewTable() {
        return null;
    }

    public TableInfo getOldTable() {
        return oldTable;
    }

    public TableInfo getNewTable() {
        return newTable;
    }

    public List<String> getSqls() {
        return sqls;
    }
}
