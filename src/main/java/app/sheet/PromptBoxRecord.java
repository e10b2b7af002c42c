/*
 * Holds one record and moves it to and from a record stream. ParseStructure reads an options
 * short, then two positions, a linked id and a number as ints. InfillInternalData writes the same
 * fields in the same order under record number 434. Option bits 0x1, 0x2 and 0x4 are mirrored into
 * boolean flags on reading and merged back in on writing.
 */
package app.sheet;

import java.io.IOException;

import app.collation.CorruptDataException;

public class PromptBoxRecord {
    // packs the flags of the type short appropriately
    public void InfillInternalData( DataOutput recordBytes) throws Exception {
        recordBytes.start( 434);
        // Bits are only ORed in, so a bit already present in options, for example from setOptions,
        // is still written when its flag is false.
        if( hasFlagBit1) options |= 0x01;
        if( hasFlagBit2) options |= 0x02;
        if( hasFlagBit4) options |= 0x04;
        recordBytes.putShort( options);
        recordBytes.putInt( promptBoxHPos);
        recordBytes.putInt( promptBoxVPos);
        recordBytes.putInt( linkedId);
        recordBytes.putInt( dvNumber);
        recordBytes.write();
    }
    
    public void ParseStructure( DataInputRecord arb) throws IOException, CorruptDataException {
        options = arb.getShort();
        hasFlagBit1 = ( options & 0x1) != 0;
        hasFlagBit2 = ( options & 0x2) != 0;
        hasFlagBit4 = ( options & 0x4) != 0;
        promptBoxHPos = arb.getInt();
        promptBoxVPos = arb.getInt();
        linkedId = arb.getInt();
        dvNumber = arb.getInt();
    }
    
    public void setPromtBoxVisible( boolean isVisible) {
        hasFlagBit1 = isVisible;
        options = (short) (isVisible ? options | 0x01 : options & ~0x01);
    }

    public void setPromtBoxHPos( int stripSvPos) {
        promptBoxHPos = stripSvPos;
    }
    
    public void setPromtBoxVPos( int svPosBits) {
        promptBoxVPos = svPosBits;
    }
    
    public void setDVNumber( int dvNumber) {
        this.dvNumber = dvNumber;
    }
    
    public void setOptions( short opt) {
        options = opt;
    }
    private short options;
    private int promptBoxHPos, promptBoxVPos;
    private int linkedId = -1;
    private int dvNumber;
    private boolean hasFlagBit4, hasFlagBit2, hasFlagBit1;
}
