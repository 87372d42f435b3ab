/*
 * Runnable that calls CodeTable.loadTable on its own thread for init's async mode.
 */
package com.transsion.codetabletranslator;

class LoadTableTask implements Runnable {
    final CodeTable table;

    LoadTableTask(CodeTable codeTable) {
        this.table = codeTable;
    }

    @Override
    public void run() {
        table.loadTable();
    }
}
