/*
 * Builds ten int tables, once, when the class is first initialized. Each table turns the ordinal
 * of a constant in one of the reader's nested enums into a small label from 1 upward. The label
 * depends only on which constant a line names, not on where that constant sits in its enum. Each
 * table is allocated with exactly values().length slots and then filled one entry at a time. Slots
 * for constants not named here keep the default 0, which matches no label. The tables are filled
 * in the reverse of their declaration order. Nothing here writes to them after the static block
 * ends.
 */
package app.sheet;

/**
 * Switch tables for the element and attribute enums of
 * {@link XlsxReadDirectorSax}: each array maps an enum constant's ordinal to
 * the case label used by the reader's {@code switch} statements.
 *
 * A constant that is missing from the enum at run time raises
 * {@code NoSuchFieldError}, which is ignored so that the remaining entries
 * are still filled in.
 */
class XlsxReadDirectorSax$2 {
    /**
     * Table for Attribute4Relations, with three labels: Type is 1, Id is 2 and Target is 3. It is
     * the last table the static block allocates and fills. Its length follows
     * Attribute4Relations.values().length at run time, so every ordinal of that enum indexes a
     * valid slot.
     */
    static final int[] $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Relations;
    /**
     * Table for Element4Relations, which holds one label: Relationship is 1. Every other constant
     * of that enum keeps 0 in its slot. A switch that goes through this table can therefore only
     * tell Relationship apart from all the rest.
     */
    static final int[] $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Relations;
    /**
     * Table for Attribute4Workbook, with labels 1 through 31, from name to cacheId. It is a blank
     * final, so the static block must assign it exactly once, and does so just before filling it.
     */
    static final int[] $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook;
    /**
     * Table for Element4Workbook, with nine labels, from fileVersion (1) to calcPr (9). Its labels
     * are independent of the Element4Sheet table, even where both enums have a constant of the
     * same name, such as definedNames.
     */
    static final int[] $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Workbook;
    /**
     * Table for Element4Style, with labels 1 through 29, from colors to numFmt. It is allocated
     * and filled after the Attribute4Style table and before the Element4Workbook table.
     */
    static final int[] $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style;
    /**
     * Table for Attribute4Style, with labels 1 through 31, from numFmtId to val. Like every blank
     * final table here, it stays null until its allocation in the static block runs.
     */
    static final int[] $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style;
    /**
     * Table for Element4Sheet, with labels 1 through 81, from dimension to definedName. It is the
     * second largest table and is filled right after the Attribute4Sheet table.
     */
    static final int[] $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet;
    /**
     * Table for Attribute4Sheet, the largest, with labels 1 through 124, from r to shapeId. Any
     * Attribute4Sheet constant that no line below names keeps 0, and a switch using this table
     * sends it to its default branch.
     */
    static final int[] $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet;
    /**
     * Table for Element4DocProperties, with labels 1 through 39, from property to AppVersion. It
     * is the first table the static block allocates.
     */
    static final int[] $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties;
    /**
     * This is the only table allocated in its own declaration instead of inside the static block.
     * Java runs static field initializers and static blocks in textual order. So this array
     * already exists when the block below starts writing its single entry. Because the field has
     * an initializer, it is not a blank final, and the block must not assign it again.
     */
    static final int[] $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4DocProperties = new int[XlsxReadDirectorSax.Attribute4DocProperties.values().length];

    static {
        // Each entry gets its own try so that a NoSuchFieldError skips only that one assignment.
        // With one try around a whole table, the first failing constant would abandon every entry
        // after it. Those entries would silently stay 0.
        try {
            // The constant called name gets label 1 in this table. The Attribute4Sheet table gives
            // its own name constant 123, Element4Sheet gives 40 and Attribute4Workbook gives 1.
            // Labels are per table, so equal constant names in different enums never clash.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4DocProperties[XlsxReadDirectorSax.Attribute4DocProperties.name.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        // This blank final table is allocated before any of its entries are written. Java's
        // definite-assignment rules reject a read of the field by its simple name before this
        // line, so a fill placed above it would not compile. If the enum's own class
        // initialization throws, the resulting ExceptionInInitializerError is not caught here.
        // This class then fails to initialize, and later uses of it raise NoClassDefFoundError.
        $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties = new int[XlsxReadDirectorSax.Element4DocProperties.values().length];
        try {
            // The slot index comes from the constant and the stored value from the literal on the
            // right. For example, if property were declared third in its enum, its ordinal would
            // be 2. Slot 2 would then hold 1, and a switch through this table would jump to the
            // case labelled 1.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.property.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            // The literal label, not the position of this line, decides the case a switch reaches.
            // Moving the line leaves vt_lpwstr at 2. Giving a second constant in the same table
            // the label 2 would send both constants to one case.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.vt_lpwstr.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            // NoSuchFieldError arises here only if the enum loaded at run time has no constant
            // named vt_filetime. In that case the assignment is skipped, the slot for whichever
            // constant would have held 3 stays 0, and filling resumes with the next try.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.vt_filetime.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            // vt_r8 takes label 4. Within one enum every constant has a distinct ordinal, so no
            // slot is written twice in this table.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.vt_r8.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            // vt_i4 gets label 5 and vt_int gets label 6 on the next entry. Distinct labels let a
            // switch handle the two constants in separate branches.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.vt_i4.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.vt_int.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            // vt_bool takes label 7. The catch clause names only NoSuchFieldError. Any other error
            // thrown while resolving or indexing leaves the static block and fails class
            // initialization as a whole.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.vt_bool.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            // ordinal() gives the constant's zero-based position in its enum declaration, so it
            // always lies between 0 and values().length minus 1. That keeps this write inside the
            // array allocated above.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.cp_category.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.dcterms_created.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            // dc_creator takes label 10. Labels in this table rise by one per line, in the order
            // the lines appear, with no gaps from 1 to 39.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.dc_creator.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.dc_description.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.cp_keywords.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.cp_lastModifiedBy.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.cp_lastPrinted.ordinal()] = 14;
        } catch (NoSuchFieldError e) {
        }
        try {
            // dcterms_modified takes label 15. The number is fixed by this literal. Inserting a
            // new entry earlier in the table does not shift it unless the later literals are
            // renumbered by hand.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.dcterms_modified.ordinal()] = 15;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.dc_subject.ordinal()] = 16;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.dc_title.ordinal()] = 17;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Application takes label 18. Constants in this enum are named in mixed case, and the
            // table treats them exactly like the lower-case ones: only the ordinal and the literal
            // matter.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.Application.ordinal()] = 18;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.Characters.ordinal()] = 19;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.Company.ordinal()] = 20;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.Lines.ordinal()] = 21;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.Manager.ordinal()] = 22;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.MMClips.ordinal()] = 23;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Notes takes label 24. A slot the block never writes reads as 0, the same value a
            // skipped write leaves. So a switch cannot tell an unlisted constant from one whose
            // write failed.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.Notes.ordinal()] = 24;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.Pages.ordinal()] = 25;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.Paragraphs.ordinal()] = 26;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.PresentationFormat.ordinal()] = 27;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.Template.ordinal()] = 28;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.TotalTime.ordinal()] = 29;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.Words.ordinal()] = 30;
        } catch (NoSuchFieldError e) {
        }
        try {
            // HyperlinkBase takes label 31. Every table gives its own first entry label 1, so
            // label values are meaningful only together with the table they come from.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.HyperlinkBase.ordinal()] = 31;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.DocSecurity.ordinal()] = 32;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.ScaleCrop.ordinal()] = 33;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.HeadingPairs.ordinal()] = 34;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.TitlesOfParts.ordinal()] = 35;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.LinksUpToDate.ordinal()] = 36;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.SharedDoc.ordinal()] = 37;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.HyperlinksChanged.ordinal()] = 38;
        } catch (NoSuchFieldError e) {
        }
        try {
            // AppVersion takes label 39, the last in this table. An added Element4DocProperties
            // entry would need a new label, such as 40, to be distinct from the ones already used.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4DocProperties[XlsxReadDirectorSax.Element4DocProperties.AppVersion.ordinal()] = 39;
        } catch (NoSuchFieldError e) {
        }
        // The Attribute4Sheet table is sized from Attribute4Sheet.values().length, read from the
        // enum as loaded at run time. If that enum has more constants than this block names, the
        // extra slots simply stay 0.
        $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet = new int[XlsxReadDirectorSax.Attribute4Sheet.values().length];
        try {
            // The constant r takes label 1 here, while Element4Sheet.r takes 31 in its own table.
            // The two never interfere, because each switch reads only the table for its own enum.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.r.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            // collapsed takes label 2. As in every table, each label is an int literal and label 0
            // is never assigned, so 0 can only mean that a constant was not written.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.collapsed.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.customFormat.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.customHeight.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.hidden.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            // ht takes label 6. The try and catch pair around this single statement is the same
            // pattern every entry follows; keeping one statement per try is what confines a
            // missing constant to its own slot.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.ht.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.outlineLevel.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            // The constant s takes label 8. The entry follows the same ordinal-to-label rule as
            // every other entry; nothing about its value is special.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.s.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.spans.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            // The constant t takes label 10 here, and Element4Sheet.t takes 30 later. Labels for
            // constants with equal names are chosen independently in each table.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.t.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.ref.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.si.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            // defaultColWidth takes label 13 and defaultRowHeight label 14. Two names that share a
            // prefix still get separate slots and separate labels, because lookup goes by the
            // constant itself and never by its text.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.defaultColWidth.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.defaultRowHeight.ordinal()] = 14;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.tabSelected.ordinal()] = 15;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.windowProtection.ordinal()] = 16;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.showFormulas.ordinal()] = 17;
        } catch (NoSuchFieldError e) {
        }
        try {
            // showGridLines takes label 18. This table keeps running up to 124. A switch built on
            // it needs one case per label it handles, and can leave the rest to its default
            // branch.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.showGridLines.ordinal()] = 18;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.showRowColHeaders.ordinal()] = 19;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.showZeros.ordinal()] = 20;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.defaultGridColor.ordinal()] = 21;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.rightToLeft.ordinal()] = 22;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.topLeftCell.ordinal()] = 23;
        } catch (NoSuchFieldError e) {
        }
        try {
            // zoomScale takes label 24 and zoomScalePageLayoutView takes 26. As with the other
            // entries that share a prefix, each constant's label is independent.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.zoomScale.ordinal()] = 24;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.view.ordinal()] = 25;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.zoomScalePageLayoutView.ordinal()] = 26;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.activeCell.ordinal()] = 27;
        } catch (NoSuchFieldError e) {
        }
        try {
            // sqref takes label 28. Continuing the worked case, if sqref's ordinal were 27, slot
            // 27 would hold 28. If it were 0, slot 0 would hold 28. The ordinal only chooses where
            // the label is stored.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.sqref.ordinal()] = 28;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.xSplit.ordinal()] = 29;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.ySplit.ordinal()] = 30;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.activePane.ordinal()] = 31;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.state.ordinal()] = 32;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.codeName.ordinal()] = 33;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.summaryBelow.ordinal()] = 34;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.summaryRight.ordinal()] = 35;
        } catch (NoSuchFieldError e) {
        }
        try {
            // auto takes label 36. An enum constant named here must exist with exactly this
            // spelling in the loaded enum. Otherwise NoSuchFieldError is raised and this one write
            // is skipped.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.auto.ordinal()] = 36;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.indexed.ordinal()] = 37;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.rgb.ordinal()] = 38;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.theme.ordinal()] = 39;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.tint.ordinal()] = 40;
        } catch (NoSuchFieldError e) {
        }
        try {
            // val takes label 41 here, while Attribute4Style.val takes 31. A switch that used the
            // wrong enum's table would therefore reach the wrong case, so each switch must stay
            // paired with its own table.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.val.ordinal()] = 41;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.min.ordinal()] = 42;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.max.ordinal()] = 43;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.bestFit.ordinal()] = 44;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.customWidth.ordinal()] = 45;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.style.ordinal()] = 46;
        } catch (NoSuchFieldError e) {
        }
        try {
            // width takes label 47. Entries for Attribute4Sheet continue in the same
            // one-try-per-constant form for every label up to 124.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.width.ordinal()] = 47;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.bottom.ordinal()] = 48;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.header.ordinal()] = 49;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.footer.ordinal()] = 50;
        } catch (NoSuchFieldError e) {
        }
        try {
            // left takes label 51 here. Attribute4Style.left takes 6 and Element4Style.left takes
            // 12: three constants with one name, three tables, three unrelated labels.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.left.ordinal()] = 51;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.right.ordinal()] = 52;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.top.ordinal()] = 53;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.colId.ordinal()] = 54;
        } catch (NoSuchFieldError e) {
        }
        try {
            // The constant and takes label 55. The name is a valid Java identifier because and is
            // not a reserved word, so it is looked up like any other constant.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.and.ordinal()] = 55;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.operator.ordinal()] = 56;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.blank.ordinal()] = 57;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.filterVal.ordinal()] = 58;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.percent.ordinal()] = 59;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.gridLines.ordinal()] = 60;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.headings.ordinal()] = 61;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.horizontalCentered.ordinal()] = 62;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.verticalCentered.ordinal()] = 63;
        } catch (NoSuchFieldError e) {
        }
        try {
            // paperSize takes label 64. Ordinals run from 0 while labels run from 1. A label of 0
            // would make its constant indistinguishable from an unlisted one, which is why no
            // table uses it.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.paperSize.ordinal()] = 64;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.scale.ordinal()] = 65;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.firstPageNumber.ordinal()] = 66;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.fitToWidth.ordinal()] = 67;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.fitToHeight.ordinal()] = 68;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.blackAndWhite.ordinal()] = 69;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.copies.ordinal()] = 70;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.pageOrder.ordinal()] = 71;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.orientation.ordinal()] = 72;
        } catch (NoSuchFieldError e) {
        }
        try {
            // r_id takes label 73 here and label 4 in the Attribute4Workbook table. The underscore
            // is part of the constant's name as written in the enum.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.r_id.ordinal()] = 73;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.alignWithMargins.ordinal()] = 74;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.differentFirst.ordinal()] = 75;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.differentOddEven.ordinal()] = 76;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.scaleWithDoc.ordinal()] = 77;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.count.ordinal()] = 78;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.manualBreakCount.ordinal()] = 79;
        } catch (NoSuchFieldError e) {
        }
        try {
            // id takes label 80. It is a different constant, in a different enum, from
            // Attribute4Relations.Id, which takes label 2 in its own table.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.id.ordinal()] = 80;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.tooltip.ordinal()] = 81;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.display.ordinal()] = 82;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.location.ordinal()] = 83;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.pivot.ordinal()] = 84;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.priority.ordinal()] = 85;
        } catch (NoSuchFieldError e) {
        }
        try {
            // type takes label 86 here, while Attribute4Style.type takes 3. The pattern is the
            // same as for name, val and left: labels are local to each table.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.type.ordinal()] = 86;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.dxfId.ordinal()] = 87;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.text.ordinal()] = 88;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.minLength.ordinal()] = 89;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.maxLength.ordinal()] = 90;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.showValue.ordinal()] = 91;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.iconSet.ordinal()] = 92;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.reverse.ordinal()] = 93;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.disablePrompts.ordinal()] = 94;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.xWindow.ordinal()] = 95;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.yWindow.ordinal()] = 96;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.allowBlank.ordinal()] = 97;
        } catch (NoSuchFieldError e) {
        }
        try {
            // error takes label 98, errorStyle 99 and errorTitle 100. This table passes 99 here
            // and goes on into three-digit labels. int slots hold them without any concern for
            // range.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.error.ordinal()] = 98;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.errorStyle.ordinal()] = 99;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.errorTitle.ordinal()] = 100;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.prompt.ordinal()] = 101;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.promptTitle.ordinal()] = 102;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.showDropDown.ordinal()] = 103;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.showErrorMessage.ordinal()] = 104;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.showInputMessage.ordinal()] = 105;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.autoFilter.ordinal()] = 106;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.deleteColumns.ordinal()] = 107;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.deleteRows.ordinal()] = 108;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.formatCells.ordinal()] = 109;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.formatColumns.ordinal()] = 110;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.formatRows.ordinal()] = 111;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.insertColumns.ordinal()] = 112;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.insertHyperlinks.ordinal()] = 113;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.insertRows.ordinal()] = 114;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.objects.ordinal()] = 115;
        } catch (NoSuchFieldError e) {
        }
        try {
            // password takes label 116. Like every other slot, it is only written here, during
            // class initialization. Code in the package that reads this table should treat its
            // contents as fixed, since the switches depend on them.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.password.ordinal()] = 116;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.pivotTables.ordinal()] = 117;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.scenarios.ordinal()] = 118;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.selectLockedCells.ordinal()] = 119;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.selectUnlockedCells.ordinal()] = 120;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.sheet.ordinal()] = 121;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.sort.ordinal()] = 122;
        } catch (NoSuchFieldError e) {
        }
        try {
            // name takes label 123 in this table, against 1 in the Attribute4DocProperties and
            // Attribute4Workbook tables and 40 in the Element4Sheet table.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.name.ordinal()] = 123;
        } catch (NoSuchFieldError e) {
        }
        try {
            // shapeId takes label 124, the last and highest in the largest table. The next
            // statement moves on to the Element4Sheet table. The order of tables in this block
            // matters only because each allocation must come before its own fills.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Sheet[XlsxReadDirectorSax.Attribute4Sheet.shapeId.ordinal()] = 124;
        } catch (NoSuchFieldError e) {
        }
        // The Element4Sheet table is allocated here, sized from Element4Sheet.values().length.
        // Calling values() also ensures that enum class is initialized before any of its constants
        // are read below.
        $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet = new int[XlsxReadDirectorSax.Element4Sheet.values().length];
        try {
            // dimension takes label 1. For example, if dimension's ordinal were 0 and a switch
            // received that constant, it would read slot 0, find 1 and run the case labelled 1.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.dimension.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.sheetViews.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.sheetPr.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.sheetFormatPr.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            // sheetData takes label 5. Each write is an independent array store. A missing
            // constant here leaves earlier and later labels in this table untouched.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.sheetData.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.mergeCells.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.cols.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.pageMargins.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.autoFilter.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.printOptions.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.pageSetup.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.headerFooter.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.rowBreaks.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.colBreaks.ordinal()] = 14;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.hyperlinks.ordinal()] = 15;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.conditionalFormatting.ordinal()] = 16;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.dataValidations.ordinal()] = 17;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.legacyDrawing.ordinal()] = 18;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.legacyDrawingHF.ordinal()] = 19;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.drawing.ordinal()] = 20;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.sheetProtection.ordinal()] = 21;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.controls.ordinal()] = 22;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.tableParts.ordinal()] = 23;
        } catch (NoSuchFieldError e) {
        }
        try {
            // The constant c takes label 24. Its slot is addressed by ordinal like every other
            // entry, and a missing c would leave just that slot at 0.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.c.ordinal()] = 24;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.sheetView.ordinal()] = 25;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.selection.ordinal()] = 26;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.pane.ordinal()] = 27;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.tabColor.ordinal()] = 28;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.outlinePr.ordinal()] = 29;
        } catch (NoSuchFieldError e) {
        }
        try {
            // The constant t takes label 30 here, distinct from the 10 that Attribute4Sheet.t
            // holds in its own table.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.t.ordinal()] = 30;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.r.ordinal()] = 31;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.rPr.ordinal()] = 32;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.b.ordinal()] = 33;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.i.ordinal()] = 34;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.u.ordinal()] = 35;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.strike.ordinal()] = 36;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.shadow.ordinal()] = 37;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.outline.ordinal()] = 38;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.sz.ordinal()] = 39;
        } catch (NoSuchFieldError e) {
        }
        try {
            // name takes label 40 in this element table. Element and attribute enums with the same
            // constant name keep separate tables and separate labels.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.name.ordinal()] = 40;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.rFont.ordinal()] = 41;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.charset.ordinal()] = 42;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.family.ordinal()] = 43;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.scheme.ordinal()] = 44;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.color.ordinal()] = 45;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.vertAlign.ordinal()] = 46;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.mergeCell.ordinal()] = 47;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.col.ordinal()] = 48;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.si.ordinal()] = 49;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.filterColumn.ordinal()] = 50;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.customFilters.ordinal()] = 51;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.filters.ordinal()] = 52;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.top10.ordinal()] = 53;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.customFilter.ordinal()] = 54;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.filter.ordinal()] = 55;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.oddHeader.ordinal()] = 56;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.oddFooter.ordinal()] = 57;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.evenHeader.ordinal()] = 58;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.evenFooter.ordinal()] = 59;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.firstHeader.ordinal()] = 60;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.firstFooter.ordinal()] = 61;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.brk.ordinal()] = 62;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.hyperlink.ordinal()] = 63;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.cfRule.ordinal()] = 64;
        } catch (NoSuchFieldError e) {
        }
        try {
            // formula takes label 65, and formula1 and formula2 later take 70 and 71. Each is a
            // separate constant with its own slot and label.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.formula.ordinal()] = 65;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.colorScale.ordinal()] = 66;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.dataBar.ordinal()] = 67;
        } catch (NoSuchFieldError e) {
        }
        try {
            // iconSet takes label 68 here and 92 in the Attribute4Sheet table. Identical names in
            // an element enum and an attribute enum are still looked up separately.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.iconSet.ordinal()] = 68;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.cfvo.ordinal()] = 69;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.formula1.ordinal()] = 70;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.formula2.ordinal()] = 71;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.dataValidation.ordinal()] = 72;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.mc_AlternateContent.ordinal()] = 73;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.control.ordinal()] = 74;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.tablePart.ordinal()] = 75;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.externalBook.ordinal()] = 76;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.sheetDataSet.ordinal()] = 77;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.sheetNames.ordinal()] = 78;
        } catch (NoSuchFieldError e) {
        }
        try {
            // definedNames takes label 79 here and label 6 in the Element4Workbook table, two
            // separate constants in two enums.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.definedNames.ordinal()] = 79;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.sheetName.ordinal()] = 80;
        } catch (NoSuchFieldError e) {
        }
        try {
            // definedName takes label 81, the last Element4Sheet entry. The table is complete from
            // this point, and the next statement begins the style tables.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Sheet[XlsxReadDirectorSax.Element4Sheet.definedName.ordinal()] = 81;
        } catch (NoSuchFieldError e) {
        }
        // The Attribute4Style table is allocated here. Like the other blank finals, it would not
        // compile if one of its entries were placed above this line.
        $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style = new int[XlsxReadDirectorSax.Attribute4Style.values().length];
        try {
            // numFmtId takes label 1, starting this table's own sequence, which runs to 31.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.numFmtId.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.formatCode.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.type.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            // top takes label 4 here. Attribute4Sheet.top holds 53 and Element4Style.top holds 14;
            // each switch must read the table that belongs to its enum.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.top.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.bottom.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.left.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.right.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.degree.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.diagonalUp.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.diagonalDown.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.fontId.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.fillId.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.borderId.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.xfId.ordinal()] = 14;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.quotePrefix.ordinal()] = 15;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.applyNumberFormat.ordinal()] = 16;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.applyFont.ordinal()] = 17;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.applyFill.ordinal()] = 18;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.applyBorder.ordinal()] = 19;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.applyAlignment.ordinal()] = 20;
        } catch (NoSuchFieldError e) {
        }
        try {
            // locked takes label 21 and hidden label 22 on the next entry. Attribute4Sheet.hidden
            // holds 5 and Attribute4Workbook.hidden holds 27 in their own tables.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.locked.ordinal()] = 21;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.hidden.ordinal()] = 22;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.vertical.ordinal()] = 23;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.horizontal.ordinal()] = 24;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.indent.ordinal()] = 25;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.wrapText.ordinal()] = 26;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.shrinkToFit.ordinal()] = 27;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.textRotation.ordinal()] = 28;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.readingOrder.ordinal()] = 29;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.style.ordinal()] = 30;
        } catch (NoSuchFieldError e) {
        }
        try {
            // val takes label 31, the last Attribute4Style entry, against 41 for
            // Attribute4Sheet.val.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Style[XlsxReadDirectorSax.Attribute4Style.val.ordinal()] = 31;
        } catch (NoSuchFieldError e) {
        }
        // The Element4Style table is allocated here and filled with labels 1 through 29 before the
        // workbook tables begin.
        $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style = new int[XlsxReadDirectorSax.Element4Style.values().length];
        try {
            // colors takes label 1. Any Element4Style constant that no line below names keeps slot
            // value 0.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.colors.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.numFmts.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.fonts.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.fills.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.borders.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.cellXfs.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.dxfs.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.fgColor.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.bgColor.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.patternFill.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.gradientFill.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            // left takes label 12 here, matching neither the 6 in the Attribute4Style table nor
            // the 51 in the Attribute4Sheet table.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.left.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.right.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.top.ordinal()] = 14;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.bottom.ordinal()] = 15;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.diagonal.ordinal()] = 16;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.alignment.ordinal()] = 17;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.protection.ordinal()] = 18;
        } catch (NoSuchFieldError e) {
        }
        try {
            // The constant b takes label 19 here. Element4Sheet.b holds 33 in its own table.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.b.ordinal()] = 19;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.i.ordinal()] = 20;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.u.ordinal()] = 21;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.strike.ordinal()] = 22;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.color.ordinal()] = 23;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.horizontal.ordinal()] = 24;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.vertical.ordinal()] = 25;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.font.ordinal()] = 26;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.fill.ordinal()] = 27;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.border.ordinal()] = 28;
        } catch (NoSuchFieldError e) {
        }
        try {
            // numFmt takes label 29, the last Element4Style entry, while Attribute4Style.numFmtId
            // holds 1. The two are different constants in different enums.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Style[XlsxReadDirectorSax.Element4Style.numFmt.ordinal()] = 29;
        } catch (NoSuchFieldError e) {
        }
        // The Element4Workbook table is allocated here. It is the second smallest, with nine
        // labels.
        $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Workbook = new int[XlsxReadDirectorSax.Element4Workbook.values().length];
        try {
            // fileVersion takes label 1. A switch through this table reaches a case only for the
            // nine constants named below. Every other ordinal reads 0.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Workbook[XlsxReadDirectorSax.Element4Workbook.fileVersion.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Workbook[XlsxReadDirectorSax.Element4Workbook.workbookPr.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Workbook[XlsxReadDirectorSax.Element4Workbook.bookViews.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Workbook[XlsxReadDirectorSax.Element4Workbook.sheets.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Workbook[XlsxReadDirectorSax.Element4Workbook.workbookProtection.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Workbook[XlsxReadDirectorSax.Element4Workbook.definedNames.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Workbook[XlsxReadDirectorSax.Element4Workbook.externalReferences.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Workbook[XlsxReadDirectorSax.Element4Workbook.pivotCaches.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            // calcPr takes label 9, closing the Element4Workbook table before the
            // Attribute4Workbook table is allocated.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Workbook[XlsxReadDirectorSax.Element4Workbook.calcPr.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        // The Attribute4Workbook table is allocated here, sized from
        // Attribute4Workbook.values().length, and filled with labels 1 through 31.
        $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook = new int[XlsxReadDirectorSax.Attribute4Workbook.values().length];
        try {
            // name takes label 1, as it does in the Attribute4DocProperties table. Equal labels in
            // different tables are harmless, because no switch reads two tables.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.name.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.sheetId.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.state.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            // r_id takes label 4 here and 73 in the Attribute4Sheet table.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.r_id.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.calcId.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.calcMode.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.refMode.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.calcOnSave.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.concurrentCalc.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.rupBuild.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.lowestEdited.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.lastEdited.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.codeName.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.activeTab.ordinal()] = 14;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.firstSheet.ordinal()] = 15;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.minimized.ordinal()] = 16;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.showSheetTabs.ordinal()] = 17;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.tabRatio.ordinal()] = 18;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.windowHeight.ordinal()] = 19;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.windowWidth.ordinal()] = 20;
        } catch (NoSuchFieldError e) {
        }
        try {
            // xWindow takes label 21 and yWindow label 22 here. The same names take 95 and 96 in
            // the Attribute4Sheet table.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.xWindow.ordinal()] = 21;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.yWindow.ordinal()] = 22;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.lockStructure.ordinal()] = 23;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.lockWindows.ordinal()] = 24;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.workbookPassword.ordinal()] = 25;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.localSheetId.ordinal()] = 26;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.hidden.ordinal()] = 27;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.function.ordinal()] = 28;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.functionGroupId.ordinal()] = 29;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.vbProcedure.ordinal()] = 30;
        } catch (NoSuchFieldError e) {
        }
        try {
            // cacheId takes label 31, the last Attribute4Workbook entry.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Workbook[XlsxReadDirectorSax.Attribute4Workbook.cacheId.ordinal()] = 31;
        } catch (NoSuchFieldError e) {
        }
        // The Element4Relations table is allocated here. Whatever its enum's size, only one slot
        // receives a nonzero label.
        $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Relations = new int[XlsxReadDirectorSax.Element4Relations.values().length];
        try {
            // Relationship takes label 1. If this constant were missing at run time, the table
            // would be all zeros and a switch through it would always take its default branch.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Element4Relations[XlsxReadDirectorSax.Element4Relations.Relationship.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        // The Attribute4Relations table is the last allocation. After this line all ten fields
        // refer to arrays, so once initialization finishes none of them is null.
        $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Relations = new int[XlsxReadDirectorSax.Attribute4Relations.values().length];
        try {
            // Type takes label 1 in this table. It is a different constant from the lower-case
            // type in the Attribute4Sheet and Attribute4Style enums.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Relations[XlsxReadDirectorSax.Attribute4Relations.Type.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Id takes label 2 here, unrelated to Attribute4Sheet.id at 80.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Relations[XlsxReadDirectorSax.Attribute4Relations.Id.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Target takes label 3. This is the last write in the static block. The JVM's class
            // initialization lock guarantees that any thread that later uses this class sees every
            // table fully filled, without further synchronization.
            $SwitchMap$com$selnotia$ss$XlsxReadDirectorSax$Attribute4Relations[XlsxReadDirectorSax.Attribute4Relations.Target.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
