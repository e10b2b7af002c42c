// Stand-in for the sheet renderer, which is not rebuilt: what a view is shown in.
package app.model;

/**
 * The context a view is shown in (the workbook window). Stand-in: a marker.
 */
public interface ViewContext {
}
