/*
 * Static helpers that turn raw bytes into integers. The getInt methods read the first four or two
 * bytes as big-endian values, and convertByteToInt reads a whole array as little-endian. Every
 * byte is masked with 0xFF, so negative Java bytes count as 0x80 to 0xFF.
 */
package com.lanvazo.golfinunityplugin.shared;

public class MyMath {

    public static long getInt4(byte[] aa) {

        long bias = 0;
        long ret = 0;
        int[] bb = new int[4];

        for( int i = 0 ; i < 4 ; i++) {
            bb[i] = aa[i] & 0xFF;
            if(aa[i] < 0) bb[i] = aa[i] + 256;
            bias = ((long) bb[i] << ((3-i)*8));
            ret |= bias;
        }

        return ret;
    }

    public static long getInt4Test(byte[] aa)
    {
        long ret = ((long)(aa[0] & 0xFF)<<24) |
                (aa[1] & 0xFF)<<16 |
                (aa[2] & 0xFF)<<8  |
                (aa[3] & 0xFF);

        return ret;
    }


    /**
     * The mask keeps only the high byte, and the cast to short makes the result signed: {0xFF,
     * 0xFE} gives 0xFFFE, which is -2.
     */
    public static short getInt2(byte[] aa) {
        short ret = (short)(
                 (aa[0] << 8) & 0xFF00     // 8bit shift
                | (aa[1] & 0xFF));
        return ret;
    }

    public static int getInt2_Wrong(byte[] aa) {

        int bias = 0;
        int ret = 0;
        int[] bb = new int[2];

        // The bytes are combined into an int without a cast, so the result stays unsigned: {0xFF,
        // 0xFE} gives 65534.
        for( int i = 0 ; i < 2 ; i++) {
            bb[i] = aa[i] & 0xFF;
            if(aa[i] < 0) bb[i] = aa[i] + 256;
            bias = (bb[i] << ((1-i)*8));
            ret |= bias;
        }

        return ret;
    }

    public static int convertByteToInt(byte[] data) {

        int value = 0;

        // Byte i is shifted by 8*i, so the first byte is the lowest: {0x01, 0x02} gives 0x0201,
        // which is 513.
        for( int i = 0 ; i < data.length ; i++) {
            int subdata = data[i] & 0xFF;
            if(data[i] < 0) subdata = data[i] + 256;
            value += (subdata << (i*8));

        }

        return value ;

    }

}
