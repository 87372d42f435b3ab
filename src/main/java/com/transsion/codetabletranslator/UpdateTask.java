package com.transsion.codetabletranslator;

/**
 * Runs loadTable off the caller's thread for asynchronous init.
 */
class UpdateTask implements Runnable {
    final CodeTable table;

    UpdateTask(CodeTable codeTable) {
        this.table = codeTable;
    }

    @Override
    public void run() {
        table.loadTable();
    }
}
