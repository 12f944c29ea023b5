package com.alvotec.amf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class AmfString extends AmfValue implements Comparable<Object> {
    private String text;
    /**
     * These encoders are shared by all instances. CharsetEncoder keeps state, so both are only
     * touched under the class lock and reset before reuse.
     */
    private static CharsetEncoder asciiEncoder;
    private static CharsetEncoder utf16Encoder;

    public AmfString(String text) { this.text = text; }

    public String getText()
    {
        return this.text;
    }

    @Override
    public void writeTo(AmfWriter writer)
            throws IOException
    {
        int type;
        CharBuffer chars = CharBuffer.wrap(this.text);
        ByteBuffer encoded;
        synchronized (AmfString.class)
        {
            if (asciiEncoder == null) {
                asciiEncoder = Charset.forName("ASCII").newEncoder();
            }
            else
                asciiEncoder.reset();
            // Pure ASCII text is written as type 5 with one byte per char; anything else is
            // written as type 6 in UTF-16BE.
            if (asciiEncoder.canEncode(chars)) {
                type = 5;
                encoded = asciiEncoder.encode(chars);
            }
            else {
                type = 6;
                if (utf16Encoder == null) {
                    utf16Encoder = Charset.forName("UTF-16BE").newEncoder();
                }
                else
                    utf16Encoder.reset();
                encoded = utf16Encoder.encode(chars);
            }
        }
        byte[] bytes = new byte[encoded.remaining()];
        encoded.get(bytes);
        // The header carries the char count, not the byte count. "é" is written with length 1 and
        // 2 bytes, and a surrogate pair counts as 2 chars and takes 4 bytes.
        writer.writeHeader(type, this.text.length());

        writer.writeRaw(bytes);
    }

    @Override
    public int compareTo(Object o) {
        String val1;
        String val2;
        if ((o instanceof AmfString)) {
            val1 = getText();
            val2 = ((AmfString)o).getText();
        }
        else if ((o instanceof String)) {
            val1 = getText();
            val2 = (String)o;
        }
        else {
            return -1;
        }

        return val1.compareTo(val2);
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj instanceof AmfString)) {
            AmfString value = (AmfString)obj;
            return this.text.equals(value.text);
        }
        return false;    }
    @Override
    public int hashCode() { return this.text.hashCode(); }

    @Override
    public String toString()
    {
        return this.text;
    }
}
