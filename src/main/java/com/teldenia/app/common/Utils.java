/*
 * Swaps double quotes for tildes and back. Decoding also turns any tilde that was in the original
 * text into a quote.
 */
package com.teldenia.app.common;

public class Utils {
    /**
     * 替换json格式中的特殊字符
     */
    public static String jsonSpecialCharsDecode(String str){
        return str==null?null:str.replaceAll("~", "\"");
    }
    
    public static String jsonSpecialCharsCode(String str){
        return str==null?null:str.replaceAll("\"", "~");
    }
}
