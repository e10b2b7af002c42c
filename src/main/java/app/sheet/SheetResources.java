/*
 * Supplies localized sheet message strings and hands out one shared instance per UI locale.
 * getResourceData turns a resource ID into a slot of the static resourceData table through
 * resourceIndex, and returns null when no slot is found. getResources looks first among the engine
 * context's locale objects and then in a class-wide cache guarded by a lock. Only on a miss does
 * it build a new instance through LocalizedFactory. The instance it settles on is also registered
 * back into the context, so later calls with that context skip the lock.
 */
package app.sheet;

import app.collation.EngineContext;
import app.collation.LocaleDefaults;
import app.collation.LocaleObjCache;
import app.collation.LocalizedFactory;
import app.collation.LocalizedResources;
import app.collation.TypedObject;

public class SheetResources extends LocalizedResources implements LocalizedResources.UIClassGroup {
    /**
     * Message key names listed in a fixed order; the array is protected and static so subclasses
     * can read it, and nothing in this class indexes it directly.
     */
    protected static final String[] resourceKeys = {
        "rscCorruptFile",
        "rscUnexpectedEOF",
        "rscUnsupportedExcelFeature",
        "",
        "rscUnableToOverwrite",
        "rscUnsupportedOldFileFormat",
        "rscUnableToReadBook",
        "rscUnlocatedError",
        "rscUnlocatedErrorNoSource",
        "rscDuplicateSheetName",
        "rscDuplicateCodeName",
        "rscFreezePanesConflict",
        "rscLockedCells",
        "rscSheetIsProtected",
        "rscPartialMergedCell",
        "rscPartialArrayFormula",
        "rscNoMultipleSheets",
        "",
        "rscInsertShiftOffWorkbook",
        "rscOnlyOneArea",
        "rscPasteOverflowsSheet",
        "rscBadExtractRange",
        "rscReportPreviewException",
        "rscBookIsProtected",
        "",
        "rscValidationFailed",
        "rscOnlyOneCell",
        "rscLastSheet",
        "rscCopyPasteOverlap",
        "rscIllegalRange",
        "rscDuplicateObjectName",
        "rscErrorInvalidObjectType",
        "rscNoFormulaWithValidationRule",
        "rscValidationRuleFailed",
        "rscBadValidationRule",
        "rscInvalidSheetName",
        "rscInvalidCodeName",
        "rscNoSingleRowColumnSource",
        "rscMissingRowFieldName",
        "rscMissingColumnFieldName",
        "rscInvalidSourceReference",
        "rscMatrixScriptError",
        "rscBadOrMissingExcelTemplate",
        "rscOdaNotConfigured",
        "rscSheetsMustBeAdjacent",
        "rscCannotDeleteLastSheet",
        "rscAutoFillItems1",
        "rscAutoFillItems2",
        "rscAutoFillItems3",
        "rscAutoFillItems4",
        "rscAutoFillItems5",
        "rscAutoFillItems6",
        "rscAutoFillItems7",
        "rscAutoFillItems8",
        "rscAutoFillItems9",
        "rscAutoFillItems10",
        "rscAutoFillItems11",
        "rscAutoFillItems12",
        "rscUnsupportedSheetType",
        "rscUnsupportedVBModule",
        "rscUnsupportedMacroSheet",
        "rscHiddenFormat",
        "rscCaptionHeaderText",
        "rscConfirmClearSelectedCells",
        "rscCaptionClearSelectedCells",
        "rscConfirmClearSelectedObjects",
        "rscCaptionClearSelectedObjects",
        "rscCaptionCellText",
        "rscCopyFormatsOverlappingRanges",
        "rscCopyingFormatsNewCells",
        "rscCaptionFormatPainter",
        "rscSheetNamePrompt",
        "rscMoveSheet",
        "rscCopySheet",
        "rscInsertWorksheet",
        "rscRenameSheet",
        "rscNoScriptOnRootSection",
        "rscNoScriptOnLeafSection",
        "rscNoScriptOnMultipleSections",
        "rscNoSectionSelected",
        "rscAutoFilterAll",
        "rscAutoFilterTop10",
        "rscAutoFilterCustom",
        "rscAutoFilterBlanks",
        "rscAutoFilterNonBlanks",
        "rscObjButtonText",
        "rscObjCheckBoxText",
        "rscObjRadioButtonText",
        "rscDefaultPrintHeader",
        "rscDefaultPrintFooter",
        "rscUndoEdit",
        "rscUndoEntry",
        "rscUndoArrayFormulaEntry",
        "rscUndoRowHeight",
        "rscUndoColumnWidth",
        "rscUndoFillRange",
        "rscUndoFillDown",
        "rscUndoFillRight",
        "rscUndoCopyRange",
        "rscUndoMoveRange",
        "rscUndoClearRange",
        "rscUndoFormatCells",
        "rscUndoCreateObject",
        "rscUndoEditObject",
        "rscUndoDeleteObject",
        "rscUndoEditSection",
        "",
        "rscEditCopy",
        "rscEditPaste",
        "rscEditPasteSpecial",
        "rscRange",
        "rscHeader",
        "rscDetail",
        "rscFooter",
        "",
        "rscParameter",
    };

    /**
     * One shared zero-length array; having no elements, it can never be written.
     */
    protected static final String[] emptyKeys = new String[0];
    /**
     * Assigned once when the class loads. The same ID is passed to the superclass constructor and
     * used as the lookup key into an engine context's locale objects, so every instance of this
     * class shares it.
     */
    private static int classGroupId = newClassGroupId();
    /**
     * Process-wide cache of instances keyed by UI locale and shared by all contexts; every access
     * to it below happens inside synchronized (cache).
     */
    private static LocaleObjCache cache = new LocaleObjCache(4);

    @Override
    public String getResourceData(int iResourceID) {
        // resourceIndex maps the ID, with the fixed flag value passed beside it, to a position in
        // resourceData. A negative result means the ID has no entry here, so null is returned
        // instead of indexing out of range.
        int iData = resourceIndex(
            iResourceID,
            1073741824
        );
        return iData >= 0 ? resourceData[iData] : null;
    }

    public SheetResources() {
        // The class-wide group ID ties every instance, however it was created, to the same
        // locale-object group.
        super(classGroupId);
    }

    /**
     * Uses the context's UI locale. A null context passes 0, which the two-argument overload
     * replaces with the process default, so a null context still gets an instance; it is then only
     * held in the shared cache.
     */
    public static SheetResources getResources(EngineContext dc) {
        return getResources(
            dc,
            dc != null ? dc.getUILocale() : 0
        );
    }

    public static SheetResources getResources(EngineContext dc, int lcidUI) {
        // 0 means no locale was chosen; it is replaced before any lookup, so the cache is never
        // searched with 0.
        if (lcidUI == 0) {
            lcidUI = LocaleDefaults.getDefault();
        }

        SheetResources gg;
        Object o = null;

        // Look in the context first, then in the shared per-locale cache
        TypedObject hb = dc != null ? dc.getLocaleObj(classGroupId, 0, lcidUI) : null;
        if (hb == null) {
            // The check and the insert happen under one lock, so two threads missing on the same
            // locale cannot both add an instance.
            synchronized (cache) {
                TypedObject hb1 = cache.get(0, lcidUI);
                if (hb1 == null) {
                    try {
                        // If localized construction throws anything at all, a plain instance is
                        // used instead, so a lookup for a locale never fails outright.
                        gg = (SheetResources)LocalizedFactory.createLocalizedInstance(
                            SheetResources.class,
                            lcidUI
                        );
                    } catch (Throwable e) {
                        gg = new SheetResources();
                    }
                    // cache.add receives no locale argument, so the locale is set on the instance
                    // before it is added.
                    gg.m_lcidUI = lcidUI;
                    cache.add(gg);
                } else {
                    gg = (SheetResources)hb1;
                }
            }

            if (dc != null) {
                // Runs outside the lock, for both new and cached instances, so the next call with
                // this context finds the instance at the first lookup.
                dc.addLocaleObj(gg);
            }
        } else {
            gg = (SheetResources)hb;
        }

        return gg;
    }

    /**
     * Message text looked up by getResourceData. resourceIndex decides which slot an ID maps to,
     * so entries must stay in the order it expects.
     */
    private static final String[] resourceData = {
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
    };
}
