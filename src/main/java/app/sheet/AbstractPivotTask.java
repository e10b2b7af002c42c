/*
 * Base for pivot write tasks, built through the create factory, which always returns a
 * PivotWriteTask. The base write() checks the workbook's pivot group before any writing happens
 * and then returns false. Subclasses must supply close().
 */
package app.sheet;

import app.io.OleStream;
import app.io.WriteTask;

import app.collation.ApiBase;

abstract class AbstractPivotTask extends ApiBase implements WriteTask {
    Workbook book;
    SaveOptions context;
    
    public AbstractPivotTask(Workbook wb, SaveOptions si) {
        book = wb;
        context = si;
    }
    
    private void validatePivotGroup() throws Exception {
        // The check runs only when the workbook reports a pivot group, so a workbook without one
        // passes straight through.
        if(book.hasPivotGroup()) {
            book.getPivotGroupImpl().validate();
        }
    }

    @Override
    public boolean write() throws Exception {
        validatePivotGroup();
        return false;
    }

    @Override
    public abstract void close() throws Exception;

    static AbstractPivotTask create(Workbook wb, OleStream fcStream, SaveOptions context) throws Exception {
    	return new PivotWriteTask(wb, fcStream, context);
    }
}
