/*
 * Converts between a list of strings and one comma-separated string.
 */
package com.zoho.zennonix.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.text.StringsKt;

public final class StringListConverter {

    public final String join(ArrayList list) {
        String finalString = "";
        int index = 0;
        Iterator iterator = list.iterator();
        while ((iterator.hasNext())){
            String string = (String) iterator.next();
            // Each element but the last gets a comma, so ["a","b"] gives "a,b".
            if((list.size()-1) != index){
                string = string+",";
            }
            finalString+=string;
            index++;
        }
        return finalString;
    }

    public final ArrayList split(String str) {
        ArrayList arrayList = new ArrayList();
        // Empty input yields an empty list; otherwise every comma splits, so "a,,b" gives three
        // items.
        if(str.length()>0){
            List split = StringsKt.split(str, new String[]{","}, false, 0);
            for (Object item : split) {
                arrayList.add(item);
            }
        }
        return arrayList;
    }

}
