/*
 * Builds one binary record at a time. start() sets the type, the put methods append little-endian
 * values to a growable body buffer, and write() emits the type and body length in a
 * 7-bits-per-byte encoding, followed by the body, and then empties the buffer. init() must wrap an
 * OutputStream before the first write. prepareFormula and writeFormula stage formula bytes through
 * a FormulaWriter obtained once from the calculation engine.
 */
package app.sheet;

import app.io.OleStream;
import app.io.OutputStreamSink;

import app.drawing.TextRuns;
import app.drawing.TextProperties;

import app.collation.ApiBase;
import app.collation.BiffString;

import app.util.DoubleCodec;

import java.io.IOException;
import java.io.OutputStream;

public class RecordWriter
{
    OleStream output;
    private int recordType;
    /**
     * An 8-byte staging area reused by every put helper and by the header encoder.
     */
    private byte[] scratch;
    public byte[] m_buf_seeJavaDoc;
    public int m_nBuf_seeJavaDoc;
    private int bufferSize;
	public int m_nTotalLen;
    /**
     * The postfix bytes and their size are set by prepareFormula and consumed by writeFormula.
     */
    byte[] postfix;
    int postfixSize;
	public Workbook m_book;
	public XlsbWriter xlsbWriteDirector;
	CalcEngine calcEngine;
	FormulaWriter formulaWriter;

	public RecordWriter(Workbook workbook, XlsbWriter director)
	{
		m_book = workbook;
		// The buffer starts at this size and grows for a longer body.
		bufferSize = 8228;
		m_buf_seeJavaDoc = new byte[bufferSize];
		xlsbWriteDirector = director;
		scratch = new byte[8];
	}

	public void init(OutputStream out)
	{
    	output = new OutputStreamSink(out);		
	}

	public void start(int recordType)
	{
		this.recordType = recordType;
	}	

    public void put(byte b)
    {
        scratch[0] = b;
        put(scratch, 0, 1);
    }
 
    public void putByte(byte b)
    {
        scratch[0] = b;
        put(scratch, 0, 1);
    }
 	 
    /**
     * Copies the bytes into the body, growing the buffer when they don't fit. With nBytes 0
     * nothing is copied.
     */
    public void put(byte[] src, int offset, int nBytes)
    {
        // a record of the binary format has no continuation: the buffer grows to hold the body
        if (m_nBuf_seeJavaDoc + nBytes > bufferSize) {
            bufferSize = Math.max(bufferSize * 2, m_nBuf_seeJavaDoc + nBytes);
            m_buf_seeJavaDoc = java.util.Arrays.copyOf(m_buf_seeJavaDoc, bufferSize);
        }
        int i = 0;
        do
        {
            int nThisCopy = nBytes - i;
            if(nThisCopy > bufferSize - m_nBuf_seeJavaDoc)
                nThisCopy = bufferSize - m_nBuf_seeJavaDoc;
            System.arraycopy(src, offset, m_buf_seeJavaDoc, m_nBuf_seeJavaDoc, nThisCopy);
            offset += nThisCopy;
            m_nBuf_seeJavaDoc += nThisCopy;
            i += nThisCopy;
            if(i == nBytes)
                return;
            try {
				write();
			} catch (IOException e) {
				e.printStackTrace();
			}
        } while(true);
    }    	

    /**
     * Low byte first. Only the low 16 bits are kept.
     */
    public void putShort(short s)
    {
        scratch[0] = (byte)s;
        scratch[1] = (byte)(s >> 8);
        put(scratch, 0, 2);
    }

    public void putShort(int i)
    {
        scratch[0] = (byte)i;
        scratch[1] = (byte)(i >> 8);
        put(scratch, 0, 2);
    }
 	
    /**
     * Little-endian, so 0x01020304 is written as 04 03 02 01.
     */
    public void putInt(int i)
    {
        scratch[0] = (byte)i;
        scratch[1] = (byte)(i >> 8);
        scratch[2] = (byte)(i >> 16);
        scratch[3] = (byte)(i >> 24);
        put(scratch, 0, 4);
    } 

    public void putDouble(double number)
    {
    	DoubleCodec.doubleToBytes(number, scratch, 0);
        put(scratch, 0, 8);
    }
         
    /**
     * Both null and empty write a length of -1 and no characters. Otherwise the length is followed
     * by each UTF-16 unit as 2 bytes.
     */
    public void putNullableWideString(String string)
    {
        int i = string == null || string.length() <= 0 ? -1 : string.length();
        putInt(i);
        for(int j = 0; j < i; j++)
            putShort((short)string.charAt(j));
    }
           
    /**
     * Unlike the nullable form, an empty string writes 0, and a null string fails on length().
     */
    public void putXLWideString(String string)
    {
        int i = string.length();
        putInt(i);
        for(int j = 0; j < i; j++)
            putShort((short)string.charAt(j));
    }
        
    /**
     * Layout: a flag byte (1 when formatting runs exist), the character count, and the characters
     * as 16-bit units. When runs exist, the run count follows, then each run's position and legacy
     * font index as 16-bit values.
     */
    public void writeString(BiffString text)
    {
        int l = text.m_nLength;
        TextRuns textRuns = TextProperties.getTextRuns(text);
        put((byte)(textRuns != null ? 1 : 0));      
        putInt(l);
        int i = 0;

        for(int j = 0; j < l; j++)
            putShort((short)text.m_chars[j]);

        if(textRuns != null)
        {
            int k = textRuns.getNumFonts();
            putInt(k);
            for(int i1 = 0; i1 < k; i1++)
            {
                putShort((short)textRuns.getFontPos(i1));
                putShort((short)textRuns.getFont(i1).getLegacyNewIndex());
            }
        }
    }

    /**
     * The length written is the current body fill, so this must run only once the body is
     * complete.
     */
    public void putRecIdAndLen() throws IOException
    {
	    ApiBase.memzero(scratch, 0, 8);
	    
	   // writing the record type to the array
	    int writeIndex = 0;
	    int n = recordType;	   
        writeIndex = encodeLength(n, writeIndex);
                
        // writing the record length to the array
        n = m_nBuf_seeJavaDoc;	    
        writeIndex = encodeLength(n, writeIndex);
        	
        output.write(scratch, 0, writeIndex);
    }

	// 7 bits per byte, high bit set on every byte but the last
	int encodeLength(int n, int writeIndex)
	{
	    if(n > 127)
			{
		        scratch[writeIndex++] = (byte)(n & 127 | 128);
		        writeIndex = encodeLength(n >> 7, writeIndex);
			}
		else
		    {
		        scratch[writeIndex++] = (byte)(n & 127);
		    }

	    return writeIndex;
	}

    /**
     * Resets the body to empty for the next record. The record type stays until start() is called
     * again.
     */
    public final void write() throws IOException
    {
    	putRecIdAndLen();
    	output.write(m_buf_seeJavaDoc, 0, m_nBuf_seeJavaDoc);
        m_nBuf_seeJavaDoc = 0;
    }    	

	/**
	 * Copies m_nTotalLen bytes of the staged postfix. When the total equals the postfix size, an
	 * int 0 follows. After a null formula both are 0, so only four zero bytes are written.
	 */
	public void writeFormula() 
	{
        if(m_nTotalLen > 0)
            put(postfix, 0, m_nTotalLen);
        if(m_nTotalLen == postfixSize)
            putInt(0);
	}
	
    /**
     * Both lengths are reset first, so a null formula returns 0. The returned postfix size can be
     * smaller than the total size kept in m_nTotalLen.
     */
    public int prepareFormula(FormulaRef formularef, int row, int col, int options)
    {
    	m_nTotalLen = 0;
    	postfixSize = m_nTotalLen;
        if(formularef != null)
        {
            FormulaWriter formulawriter = getCalcWriter();
            if(formulawriter.prepareFormula(formularef, row, col, options, 2048) == 2)
                setLostData();
            
                postfix = formulawriter.getPostfix();
                postfixSize = formulawriter.getPostfixSize();
                m_nTotalLen = formulawriter.getTotalSize();
        }
        
        return postfixSize;
    }
	
    /**
     * A calculation engine set on this writer takes precedence over the workbook cache's engine.
     */
    final CalcEngine engine()
    {
    	return calcEngine == null ? m_book.m_cache.getCalcEngine() : calcEngine;
    }
	
	public final void setLostData() 
	{
	}
	
    /**
     * The writer is created on first use and reused for every later formula.
     */
    public final FormulaWriter getCalcWriter()
    {
        if(formulaWriter == null)
            formulaWriter = engine().getWriter(m_book, (short)3, false);
        return formulaWriter;
    }	
}
