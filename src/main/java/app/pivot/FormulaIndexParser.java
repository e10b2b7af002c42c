/*
 * Resolves the names in a pivot item formula into GroupItem references held against a PivotCache.
 * getNextIndexToken reads one token, quoted or bare, and passes it to resolveName, which decides
 * whether the token is a field, a field followed by a bracketed item, a special name, or a bare
 * item name matched across the fields. Each resolved reference is looked up in the items list or
 * appended to it. currentIndex and tokenId record the result for the caller. The append, advance,
 * read-only and restricted-field flags change how names are matched, and clear resets them along
 * with the list.
 */
package app.pivot;

import app.collation.BiffString;
import app.collation.ApiBase;
import app.collation.CellValue;
import app.collation.CharTable;
import app.collation.EngineContext;
import app.collation.StringParser;
import app.collation.WeightTable;
import app.sheet.IndexTokenSource;
import app.sheet.Workbook;

public class FormulaIndexParser extends ApiBase implements IndexTokenSource {
   /**
    * Source of the field and item names; every lookup hook in this class reads it.
    */
   private final PivotCache pivotCache;
   /**
    * When set, every name must be a cache field and is matched by matchField; a name that is not a
    * field throws instead of returning false.
    */
   private boolean fieldNamesOnly;
   /**
    * Lets parseName accept a name whose first character is a digit.
    */
   private boolean leadingDigitAllowed;
   /**
    * A read-only parser takes only the names it holds already: a name it would have to add fails.
    */
   private boolean readOnly;
   /**
    * When non-null, bare item names are matched only against this field, and a bare name that
    * resolves to another field is rejected.
    */
   private PivotField2 restrictedField;
   /**
    * Index into items of the reference resolved most recently, or -1 when the last lookup found
    * none; getCurrentField and getCurrentIndex read it.
    */
   private int currentIndex;
   /**
    * Set to 2176 on each successful resolution and reset to 0 at the start of getNextIndexToken,
    * so after a false result it reads 0.
    */
   private short tokenId;
   /**
    * Holds one entry per distinct reference: the match methods search it before adding, so a name
    * met twice reuses its first slot.
    */
   private final GroupItem.Array items = new GroupItem.Array();
   /**
    * Scratch buffer for the name being read; each token and each bracketed item overwrites it.
    */
   private final BiffString token = new BiffString();
   /**
    * Set by setValue: 0 after a value of type 1 or 3, the value's number for type 4, and 3.0 for
    * any other type.
    */
   private double valueError;
   private double numericValue;

   final Workbook getPivot() {
      return this.pivotCache.getWorkbook();
   }

   final GroupItem.Array cloneItems() {
      return (GroupItem.Array)this.items.clone(this.getPivot().getNullCopyInfo());
   }

   final GroupItem getItem(int iItem) {
      return this.items.getItem(iItem);
   }

   final void clearItems() {
      this.items.clearContents();
   }

   /**
    * Sizes the list to the name count, then copies each name into the existing GroupItem in its
    * slot and clones the name only where the slot is empty.
    */
   final void copyFrom(ItemNameList expr) {
      int iCount = expr.getNameCount();
      this.items.setSize(iCount, false);

      for(int i = 0; i < iCount; ++i) {
         if(this.getItem(i) == null) {
            this.items.setObject(i, expr.getName(i).clone(this.getPivot().getNullCopyInfo()));
         } else {
            this.getItem(i).copy(expr.getName(i), null);
         }
      }

   }

   final void copyItems(GroupItem.Array src) {
      this.items.copy(src, null);
   }

   final void addItem(GroupItem item) {
      this.items.add(item);
   }

   final int countItems() {
      return this.items.getSize();
   }

   final boolean isAppend() {
      return this.fieldNamesOnly;
   }

   final void setAppend(boolean fieldNamesOnly) {
      this.fieldNamesOnly = fieldNamesOnly;
   }

   final void setReadOnly(boolean readOnly) {
      this.readOnly = readOnly;
   }

   final boolean isAdvance() {
      return this.leadingDigitAllowed;
   }

   final void setAdvance(boolean leadingDigitAllowed) {
      this.leadingDigitAllowed = leadingDigitAllowed;
   }

   final PivotField2 getRestrictedField() {
      return this.restrictedField;
   }

   final void setRestrictedField(PivotField2 restrictedField) {
      this.restrictedField = restrictedField;
   }

   final double getClipWhiteSpace() {
      return this.valueError;
   }

   final void setClipWhiteSpace(double valueError) {
      this.valueError = valueError;
   }

   final double getClipInt() {
      return this.numericValue;
   }

   final void setClipInt(double numericValue) {
      this.numericValue = numericValue;
   }

   /**
    * With a restricted field only that field is tried, so the result is 0 or 1. Each match also
    * registers a GroupItem through matchFieldItem, unless a read-only parser holds no entry for it.
    */
   final int countMatchingItems(BiffString itemName) {
      int count = 0;
      if(this.getRestrictedField() != null) {
         if(this.matchFieldItem(this.getRestrictedField().getName(), itemName)) {
            ++count;
         }
      } else {
         int cCount = this.getFieldCount();

         // more than one match makes the name ambiguous, so stop counting there
         for(int c = 0; c < cCount; ++c) {
            if(this.matchFieldItem(this.getFieldName(c), itemName) || this.lookupItem(this.getFieldName(c), itemName) != null) {
               ++count;
               if(count > 1) {
                  break;
               }
            }
         }

         // A single match can come only from lookupItem when a read-only parser has no entry, in
         // which case matchFieldItem left currentIndex at -1; that case is reported as no match,
         // so callers are never handed a -1 index.
         if(count == 1 && this.currentIndex < 0) {
            count = 0;
         }
      }

      return count;
   }

   final EngineContext getGroup() {
      return this.getPivot().getGroup();
   }

   final boolean parseName(StringParser expr) throws PivotConstraintException {
      this.token.clear();
      // Peek only: nothing is consumed until resolveName accepts the name and skips it, so a false
      // result leaves the parser where it was.
      short c = expr.getNextWeightWithoutAdvance();
      CharTable wt = expr.m_wt;
      // a name starts with '_', '\\', a letter or, if allowed, a digit
      if(c != 95 && c != 92 && !wt.isLetter(c) && (!this.isAdvance() || !wt.isDigit(c))) {
         return false;
      } else {
         int n = 0;

         // Copies characters by offset while they can continue a name, stopping at the end of
         // input (weight 0) or after 255 characters; n ends as the length of the name.
         for(this.token.append(expr.getCharFromOffset(n)); (c = expr.getWeightFromOffset(++n)) != 0 && (wt.isLetterOrDigit(c) || c == 95 || c == 46 || c == 92 || c == 63 || wt.isCombiningChar(c)) && n < 255; this.token.append(expr.getCharFromOffset(n))) {
            ;
         }

         return this.resolveName(expr, n);
      }
   }

   /**
    * Points currentIndex at the first entry for this cache field, whatever item that entry names;
    * if there is none, it adds one unless the parser is read-only. It is only called in append
    * mode, so the items it adds are unqualified.
    */
   private boolean matchField(BiffString itemName) {
      this.currentIndex = -1;
      PivotField2 cache = this.lookupCache(itemName);
      if(cache != null) {
         int i;
         GroupItem item;
         for(i = 0; i < this.countItems(); ++i) {
            item = this.getItem(i);
            if(cache == item.getCacheField()) {
               this.currentIndex = i;
               break;
            }
         }

         if(this.currentIndex < 0 && this.readOnly) {
            return false;
         }

         if(this.currentIndex < 0) {
            item = new GroupItem();
            item.setCacheField(cache);
            item.setQualified(!this.isAppend());
            this.currentIndex = this.countItems();
            this.addItem(item);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * An entry matches only when it has the same cache field, is not positional and holds the same
    * Item object; a new entry is qualified and not relative. Returns false both when the item is
    * absent from the field and when a read-only parser has no matching entry; in the second case
    * currentIndex is left at -1.
    */
   private boolean matchFieldItem(BiffString fieldName, BiffString itemName) {
      Item item = this.lookupItem(fieldName, itemName);
      if(item == null) {
         return false;
      } else {
         PivotField2 cache = this.lookupCache(fieldName);
         this.currentIndex = -1;

         int i;
         GroupItem item2;
         for(i = 0; i < this.countItems(); ++i) {
            item2 = this.getItem(i);
            if(cache == item2.getCacheField() && !item2.isIndexed() && item2.getItem() == item) {
               this.currentIndex = i;
               break;
            }
         }

         if(this.currentIndex < 0 && this.readOnly) {
            return false;
         }

         if(this.currentIndex < 0) {
            item2 = new GroupItem();
            item2.setCacheField(cache);
            item2.setQualified(true);
            item2.setItem(item);
            item2.setIndexed(false);
            item2.setRelative(false);
            this.currentIndex = this.countItems();
            this.addItem(item2);
         }

         return true;
      }
   }

   /**
    * len is how many characters the name occupies at the parser's position. It is skipped only on
    * the paths that accept the name, and it is 0 for quoted names, which are consumed while they
    * are read.
    */
   private boolean resolveName(StringParser expr, int len) throws PivotConstraintException {
      if(this.isAppend()) {
         if(!this.matchField(this.token)) {
            throw new PivotConstraintException(PivotConstraintException.eBadFormula);
         } else {
            expr.skip(len);
            this.tokenId = 2176;
            return true;
         }
      } else {
         short c;
         int iInt;
         if(this.hasCache(this.token)) {
            // field name followed by an item reference in brackets: name, 'quoted name' or [+-]position
            BiffString fieldName = new BiffString(this.token);
            // Consumes the field name before the bracket is read, so from here on every error
            // throws instead of returning false.
            expr.skip(len);
            this.onName(fieldName);
            c = expr.getNextWeight();
            if(c != 91) {
               throw new PivotConstraintException(PivotConstraintException.eBadFormula);
            }

            expr.clipWhiteSpace();
            c = expr.getNextWeightWithoutAdvance();
            // Set for either sign, and later recorded as the entry's relative flag.
            boolean negative = false;
            if(c == 45 || c == 43) {
               negative = true;
            }

            // Neither a sign nor a digit: the item is given by name, either quoted or bare up to
            // the closing bracket.
            if(!negative && !expr.m_wt.isDigit(c)) {
               if(c == 39) {
                  expr.advance();
                  this.token.clear();

                  while((c = expr.getNextWeight()) != 0) {
                     if(c == 39) {
                        if(expr.getNextWeightWithoutAdvance() != 39) {
                           if(!this.matchFieldItem(fieldName, this.token)) {
                              throw new PivotConstraintException(PivotConstraintException.eBadFormula);
                           }

                           expr.clipWhiteSpace();
                           if(!expr.clipChar((short)93)) {
                              throw new PivotConstraintException(PivotConstraintException.eBadFormula);
                           }

                           this.tokenId = 2176;
                           return true;
                        }

                        expr.advance();
                     } else if(this.token.length() > 255) {
                        throw new PivotConstraintException(PivotConstraintException.eBadFormula);
                     }

                     this.token.append(expr.getCharFromOffset(-1));
                  }

                  // Input ended before the closing quote.
                  throw new PivotConstraintException(PivotConstraintException.eBadFormula);
               }

               this.token.clear();

               while(true) {
                  if((c = expr.getNextWeight()) != 0) {
                     if(c == 93) {
                        // Trailing spaces are dropped and leading ones were clipped before the
                        // name, so "[ North ]" looks up "North".
                        this.token.trimRight();
                        if(!this.matchFieldItem(fieldName, this.token)) {
                           throw new PivotConstraintException(PivotConstraintException.eBadFormula);
                        }
                        break;
                     }

                     if(this.token.length() <= 255) {
                        this.token.append(expr.getCharFromOffset(-1));
                        continue;
                     }

                     throw new PivotConstraintException(PivotConstraintException.eBadFormula);
                  }

                  throw new PivotConstraintException(PivotConstraintException.eBadFormula);
               }
            } else {
               // Kept so that a digit-led name which is not a whole bracketed integer can be
               // reread as a bare item name.
               int iOldNext = expr.m_nNext;
               boolean end = false;
               // Succeeds only for an integer in -32764..32764 followed, after optional
               // whitespace, by the closing bracket.
               if(expr.clipInt(-32764, 32764)) {
                  expr.clipWhiteSpace();
                  if(expr.clipChar((short)93)) {
                     end = true;
                  }
               }

               // A sign must begin a complete position; after a sign there is no fallback to
               // reading a name.
               if(negative && !end) {
                  throw new PivotConstraintException(PivotConstraintException.eBadFormula);
               }

               if(end) {
                  // Unsigned positions are 1-based in the text and stored 0-based: [3] is kept as
                  // 2 and not relative, while a signed [-1] stays -1 and is relative.
                  iInt = expr.m_nInt;
                  if(!negative) {
                     --iInt;
                  }

                  this.currentIndex = -1;
                  PivotField2 cache = this.lookupCache(fieldName);

                  for(int i = 0; i < this.countItems(); ++i) {
                     GroupItem item = this.getItem(i);
                     // Positional entries match on cache field, relative flag and stored position.
                     if(cache == item.getCacheField() && item.isIndexed() && negative == item.isRelative() && iInt == item.getPosition()) {
                        this.currentIndex = i;
                        break;
                     }
                  }

                  // In read-only mode an unknown position throws here rather than returning false.
                  if(this.currentIndex < 0 && this.readOnly) {
                     throw new PivotConstraintException(PivotConstraintException.eBadFormula);
                  }

                  if(this.currentIndex < 0) {
                     GroupItem item = new GroupItem();
                     item.setCacheField(cache);
                     item.setQualified(!this.isAppend());
                     item.setIndexed(true);
                     item.setRelative(negative);
                     item.setPosition(iInt);
                     this.currentIndex = this.countItems();
                     this.addItem(item);
                  }
               } else {
                  // Rewinds to just after the whitespace, so text such as "2020 Q1]" is read whole
                  // as an item name.
                  expr.m_nNext = iOldNext;
                  this.token.clear();

                  while(true) {
                     if((c = expr.getNextWeight()) != 0) {
                        if(c == 93) {
                           this.token.trimRight();
                           if(!this.matchFieldItem(fieldName, this.token)) {
                              throw new PivotConstraintException(PivotConstraintException.eBadFormula);
                           }
                           break;
                        }

                        if(this.token.length() <= 255) {
                           this.token.append(expr.getCharFromOffset(-1));
                           continue;
                        }

                        throw new PivotConstraintException(PivotConstraintException.eBadFormula);
                     }

                     throw new PivotConstraintException(PivotConstraintException.eBadFormula);
                  }
               }
            }

            this.tokenId = 2176;
            return true;
         } else if(this.isSpecialName(this.token)) {
            this.tokenId = 2176;
            expr.skip(len);
            return true;
         } else {
            // Not a field name: the name is looked for as an item in every field, or only in the
            // restricted field.
            iInt = this.countMatchingItems(this.token);
            if(iInt > 1) {
               throw new PivotConstraintException(PivotConstraintException.eBadFormula);
            } else if(iInt == 1) {
               // getCurrentField can be read here because a count of 1 guarantees that
               // currentIndex is not -1.
               if(this.getRestrictedField() != null && this.getRestrictedField() != this.getCurrentField()) {
                  throw new PivotConstraintException(PivotConstraintException.eBadFormula);
               } else {
                  this.tokenId = 2176;
                  expr.skip(len);
                  return true;
               }
            } else {
               // Nothing was consumed, so the caller may try another reading of the same text.
               return false;
            }
         }
      }
   }

   @Override
   public void clear() {
      super.clear();
      this.currentIndex = -1;
      this.fieldNamesOnly = false;
      this.leadingDigitAllowed = false;
      this.readOnly = false;
      this.restrictedField = null;
      this.token.clear();

      // Each GroupItem is reset before the list is emptied.
      for(int i = 0; i < this.countItems(); ++i) {
         this.getItem(i).reset();
      }

      this.items.setSize(0, false);
   }

   void setStrict(boolean b) {
      throw new UnsupportedOperationException();
   }

   int getFieldCount() {
      return this.pivotCache.getFieldCount();
   }

   BiffString getFieldName(int iCacheIndex) {
      return this.pivotCache.getField(iCacheIndex).getName();
   }

   BiffString getValueText(BiffString fieldName, int iItemIndex) {
      return this.pivotCache.findField(fieldName).itemAt(iItemIndex).getValueAsCharBuffer(this.getGroup());
   }

   boolean hasCache(BiffString fieldName) {
      return this.pivotCache.findField(fieldName) != null;
   }

   boolean containsItem(BiffString fieldName, BiffString itemName) {
      return this.pivotCache.findField(fieldName).indexOfName(itemName) != -1;
   }

   boolean acceptsItemNames() {
      return true;
   }

   PivotField2 lookupCache(BiffString fieldName) {
      return this.pivotCache.findField(fieldName);
   }

   /**
    * indexOfName gives -1 for an absent item, which becomes null; the field itself must exist.
    */
   Item lookupItem(BiffString fieldName, BiffString itemName) {
      PivotField2 f = this.lookupCache(fieldName);
      int i = f.indexOfName(itemName);
      return i >= 0?f.itemAt(i):null;
   }

   /**
    * Called after a field name is consumed and before its bracket is read; it does nothing here.
    */
   void onName(BiffString fieldName) throws PivotConstraintException {
   }

   /**
    * Requires currentIndex to point at an existing entry.
    */
   PivotField2 getCurrentField() {
      return this.getItem(this.currentIndex).getCacheField();
   }

   boolean isSpecialName(BiffString name) {
      return false;
   }

   FormulaIndexParser(PivotCache cache, boolean fieldNamesOnly) {
      this.pivotCache = cache;
      this.fieldNamesOnly = fieldNamesOnly;
   }

   public boolean getNextIndexToken(StringParser expr) throws PivotConstraintException {
      short c = 0;
      this.tokenId = 0;
      // The start position is saved so that both failure paths below can rewind before throwing.
      int iOldNext = expr.m_nNext;
      if(expr.getNextWeightWithoutAdvance() == 39) {
         // quoted name; a doubled quote stands for one quote character
         expr.advance();
         this.token.clear();

         while((c = expr.getNextWeight()) != 0) {
            if(c == 39) {
               if(expr.getNextWeightWithoutAdvance() != 39) {
                  // The quoted text is already consumed, so resolveName is told to skip 0
                  // characters.
                  return this.resolveName(expr, 0);
               }

               expr.advance();
            } else if(this.token.length() > 255) {
               expr.m_nNext = iOldNext;
               throw new PivotConstraintException(PivotConstraintException.eBadFormula);
            }

            this.token.append(expr.getCharFromOffset(-1));
         }

         // Input ended inside the quotes.
         expr.m_nNext = iOldNext;
         throw new PivotConstraintException(PivotConstraintException.eBadFormula);
      } else {
         return this.parseName(expr);
      }
   }

   public short getCurrentTokenID() {
      return this.tokenId;
   }

   public int getCurrentIndex() {
      return this.currentIndex;
   }

   public int getIndexCount() {
      return this.countItems();
   }

   public void getValue(int iIndex, CellValue v) {
      this.getItem(iIndex).getValue(v);
   }

   public void getUnparseText(int iIndex, WeightTable token, BiffString fieldName) {
      this.getItem(iIndex).getUnparseText(this, token, fieldName);
   }

   /**
    * Records the value for getClipInt and getClipWhiteSpace. Type 3 collapses any nonzero number
    * to 1.0, and type 4 changes only valueError, leaving numericValue as it was.
    */
   public void setValue(CellValue v) {
      switch(v.m_eType) {
      case 1:
         this.valueError = 0.0D;
         this.numericValue = v.m_nNumber;
         break;
      case 3:
         this.valueError = 0.0D;
         this.numericValue = v.m_nNumber == 0.0D?0.0D:1.0D;
         break;
      case 4:
         this.valueError = v.m_nNumber;
         break;
      default:
         this.valueError = 3.0D;
      }

   }
}
