/*
 * Serializes a PivotArea in two forms from the same getters. writePivotArea emits a pivotArea XML
 * element whose attributes come first, followed by a nested references, reference and x tree.
 * writeBinaryPivotArea emits a sequence of records through RecordWriter, each built by start, then
 * the put calls, then write. It packs the boolean settings into one flag byte and the axis plus
 * field position into a short. The class keeps no state of its own, so calls need no set order.
 */
package app.pivot;

import app.collation.XmlWriter;
import app.sheet.RecordWriter;

import java.io.IOException;

/**
 * Writes pivot area definitions, either as XML elements or as binary records.
 */
public class DataBar  {

  /**
   * Attributes and the references child are written between startElement and finishElement, so
   * each pivotArea element closes its own subtree.
   */
  protected void writePivotArea( PivotArea ha, XmlWriter ub ) {
    ub.startElement( "pivotArea" );     // CT_PivotArea
    writeAttributes( ha, ub );
    writeReferences( ha, ub );
    ub.finishElement();
  }

  private void writeAttributes( PivotArea ref, XmlWriter ub ) {
    // CT_PivotArea:field
    int field = ref.getField();
    // Only positive field indexes are written, so a field of 0 or any negative value leaves the
    // attribute out.
    if( field > 0 ) ub.writeAttribute( "field", field, -1 );

    // CT_PivotArea:type (omitted for "normal")
    int type = ref.getType();
    // Type 1 is skipped here, and typeToString also turns unknown codes into "normal", so an
    // unknown type is still written as "normal".
    if( type != 1 ) {
      String typeText = typeToString( type );
      ub.writeAttribute( "type", typeText );
    }

    // CT_PivotArea:dataOnly
    ub.writeAttribute( "dataOnly", ref.isDataOnly(), true );

    // CT_PivotArea:labelOnly
    ub.writeAttribute( "labelOnly", ref.isLabelOnly(), false );

    // CT_PivotArea:grandRow
    ub.writeAttribute( "grandRow", ref.isRowGrandTotal(), false );

    // CT_PivotArea:grandCol
    ub.writeAttribute( "grandCol", ref.isColumnGrandTotal(), false );

    // CT_PivotArea:outline
    ub.writeAttribute( "outline", ref.isOutline(), true );

    // CT_PivotArea:collapsedLevelsAreSubtotals
    ub.writeAttribute( "collapsedLevelsAreSubtotals", ref.collapsedLevelsAreSubtotals(), false );

    // CT_PivotArea:fieldPosition
    ub.writeAttribute( "fieldPosition", ref.getFieldPosition() );
  }

  /**
   * CT_PivotArea:type
   * Returns the XML value of the area type; unknown values map to "normal".
   */
  private String typeToString( int type ) {
    String typeText;
    // For example, type 4 gives "origin" and type 7 falls to the default.
    switch( type ) {
      case 0:   typeText = "none"; break;
      case 1:   typeText = "normal"; break;
      case 2:   typeText = "data"; break;
      case 3:   typeText = "all"; break;
      case 4:   typeText = "origin"; break;
      case 5:   typeText = "button"; break;
      case 6:   typeText = "topRight"; break;
      default:  typeText = "normal";
    }
    return typeText;
  }

  private void writeReferences( PivotArea ha, XmlWriter ub ) {
    // CT_PivotArea:references
    int referenceCount = ha.getReferenceCount();
    // With no references, the references element is left out entirely rather than written empty.
    if( referenceCount > 0 ) {
      ub.startElement( "references" );    // CT_PivotAreaReferences
      ub.writeAttribute( "count", String.valueOf( referenceCount ) );

      for( int referenceIdx = 0; referenceIdx<referenceCount; referenceIdx++ )
      {
        ub.startElement( "reference" );

          // CT_PivotAreaReference:field (negative fields are written as 0xFFFFFFFE)
          PivotReference reference = ha.getReference( referenceIdx );
          int field = reference.getField();
          // 4294967294 is 2^32 − 2, the unsigned 32-bit form of the −2 that the binary path writes
          // for the same case.
          if( field < 0 )
            ub.writeAttribute( "field", "4294967294" );
          else
            ub.writeAttribute( "field", String.valueOf( field ) );

          // The count attribute equals the number of x children written by the loop below.
          int size = reference.getItemIndexCount();
          ub.writeAttribute( "count", String.valueOf( size ) );

          // CT_PivotAreaReference:selected
          ub.writeAttribute( "selected", reference.isSelected(), true );

          // CT_PivotAreaReference:x
          for( int referenceItemIdx = 0; referenceItemIdx<size; referenceItemIdx++ )
          {
            ub.startElement( "x" );
              // Each x holds the cache index of one referenced item, in reference order.
              ub.writeAttribute( "v", String.valueOf( reference.getCacheIndex( referenceItemIdx ) ) );
            ub.finishElement();
          }

        ub.finishElement(); // reference
      }

      ub.finishElement(); // references
    }
  }


  /**
   * Unlike the XML path, the binary area record always carries −1 as its field index, whatever
   * ha.getField() returns.
   */
  protected void writeBinaryPivotArea( PivotArea ha, RecordWriter cm ) throws IOException {
    // 4   Field Index
    int position2_CHARACT_part_of_i_VISIBILITY_BIT_LO = -1;
 // 1   Area Type
    byte areaType = (byte)ha.getType();
 // 1   Flags
    byte psStorageIndex2_CHARACT_type_BITS_LO = 0;
    int psCacheIndex_CHARACT_i_VISIBILITY_BASE = 0;
    // Each setting ORs one bit into the flag byte. For example, dataOnly plus outline gives 0x01 |
    // 0x20 = 0x21.
    if( ha.isDataOnly() )                   psStorageIndex2_CHARACT_type_BITS_LO=(byte)(psStorageIndex2_CHARACT_type_BITS_LO | 0x01);
    if( ha.isLabelOnly() )                  psStorageIndex2_CHARACT_type_BITS_LO=(byte)( psStorageIndex2_CHARACT_type_BITS_LO | 0x02);
    if( ha.isRowGrandTotal() )              psStorageIndex2_CHARACT_type_BITS_LO=(byte)(psStorageIndex2_CHARACT_type_BITS_LO | 0x04);
    if( ha.isColumnGrandTotal() )           psStorageIndex2_CHARACT_type_BITS_LO=(byte)(psStorageIndex2_CHARACT_type_BITS_LO | 0x08);
    if( ha.isCacheIndex() )                 psStorageIndex2_CHARACT_type_BITS_LO=(byte)(psStorageIndex2_CHARACT_type_BITS_LO | 0x10);
    if( ha.isOutline() )                    psStorageIndex2_CHARACT_type_BITS_LO=(byte)(psStorageIndex2_CHARACT_type_BITS_LO | 0x20);
    if( ((psStorageIndex2_CHARACT_type_BITS_LO)&0x40) != 0 )  psStorageIndex2_CHARACT_type_BITS_LO=(byte)(psStorageIndex2_CHARACT_type_BITS_LO | 0x40); // < "unused"
    if( ha.collapsedLevelsAreSubtotals() )  psStorageIndex2_CHARACT_type_BITS_LO=(byte)(psStorageIndex2_CHARACT_type_BITS_LO | 0x80);

    // 2   Axis in the low bits, field position from bit 4 on
    int psCacheIndex_CHARACT_i_VISIBILITY = psCacheIndex_CHARACT_i_VISIBILITY_BASE | (byte)ha.getAxis() | ha.getFieldPosition()<<4;

    // The field order must match the layout comments above: an int, two bytes and a short. The
    // axis and position value is shifted left by 4, so axis 2 with field position 3 gives 2 | 3 <<
    // 4 = 50, or 0x32.
    cm.start( 247 ); cm.putInt( position2_CHARACT_part_of_i_VISIBILITY_BIT_LO );
    cm.putByte( areaType );
    cm.putByte( psStorageIndex2_CHARACT_type_BITS_LO );
    cm.putShort( psCacheIndex_CHARACT_i_VISIBILITY );
    cm.write();

    // references
    writeBinaryReferences( ha, cm );

    // Record 248 has no payload and is written after every reference record, so the references sit
    // between it and record 247.
    cm.start( 248 );
    cm.write();
  }


  private void writeBinaryReferences( PivotArea ha, RecordWriter cm ) throws IOException {
    int referenceCount = ha.getReferenceCount();
    // Without references, neither record 249 nor its matching record 250 is written.
    if( referenceCount > 0 )
    { cm.start( 249 );
        // The count written here tells a reader how many reference groups follow.
        cm.putInt( referenceCount );
        cm.write();
      for( int referenceIdx = 0; referenceIdx<referenceCount; referenceIdx++ )
      {
        PivotReference ref = ha.getReference( referenceIdx );
        // 4   Field index of the referenced dimension (negative fields are written as -2)
        int position_CHARACT_field = ref.getField();
        // 4   Number of items that are referenced by this dimension.
        int member_CHARACT_field_SEQUENCE = ref.getItemIndexCount();
        // The reference flags are fixed at 1 for every reference. Only the separate flags byte
        // varies.
        int referenceFlags = 1;
        byte flags = 0;
        // A negative field becomes −2, which keeps it consistent with the XML value 4294967294.
        if( position_CHARACT_field < 0 ) { position_CHARACT_field =-2; };

        // the single bits are evaluated but not used
        int bit0 = (referenceFlags & 0x1) != 0 ? 1 : 0;
        int bit1 = (referenceFlags & 0x2) != 0 ? 1 : 0;
        int bit2 = (referenceFlags & 0x4) != 0 ? 1 : 0;
        int bit3 = (referenceFlags & 0x8) != 0 ? 1 : 0;
        int bit4 = (referenceFlags & 0x10) != 0 ? 1 : 0;
        int bit5 = (referenceFlags & 0x20) != 0 ? 1 : 0;
        int bit6 = (referenceFlags & 0x40) != 0 ? 1 : 0;
        int bit7 = (referenceFlags & 0x80) != 0 ? 1 : 0;
        int bit8 = (referenceFlags & 0x100) != 0 ? 1 : 0;
        int bit9 = (referenceFlags & 0x200) != 0 ? 1 : 0;
        int bit10 = (referenceFlags & 0x400) != 0 ? 1 : 0;
        int bit11 = (referenceFlags & 0x800) != 0 ? 1 : 0;

        // Selection is the only input that sets a bit in this byte.
        if( ref.isSelected() ) flags= (byte)(flags | 0x1);

        int flagBit1 = (flags & 0x2) != 0 ? 1 : 0;
        int flagBit2 = (flags & 0x4) != 0 ? 1 : 0;

        cm.start( 251 );
        cm.putInt( position_CHARACT_field );
        // The item count written here equals the number of 382/383 pairs that the loop below
        // writes.
        cm.putInt( member_CHARACT_field_SEQUENCE );
        cm.putShort( (short)referenceFlags );
        cm.putByte( flags );
        cm.write();

        for( int referenceItemIdx = 0; referenceItemIdx<member_CHARACT_field_SEQUENCE; referenceItemIdx++ )
        {
          // 4   Index of member
          cm.start( 382 );
            cm.putInt( ref.getCacheIndex( referenceItemIdx ) );
          cm.write();
          cm.start( 383 );
          cm.write();
        }

        // Record 252 follows the items of each reference, so every reference is written as 251,
        // then its item pairs, then 252.
        cm.start( 252 );
        cm.write();
      }

      cm.start( 250 );
      cm.write();
    }
  }
}
