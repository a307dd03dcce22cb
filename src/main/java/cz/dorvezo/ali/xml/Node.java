/*
 * Holds one serializable XML fragment, either as a basic element (key plus text value) or as a raw
 * XML string. getXmlValue builds markup from the basic form or returns the raw string as given.
 * getBasicValue returns the text of a basic node directly, and for raw XML it parses the string
 * with a native Tree and returns the root's data.
 */
package cz.dorvezo.ali.xml;

import java.io.Serializable;

public class Node implements Serializable {
    private static final long serialVersionUID = 6809526424078534136L;   
    
    private String mKey;
    private String mValue; 
    private boolean mBasic;
    
    public boolean isBasic() {
        return mBasic;
    }

    /**
     * A raw node is parsed into a temporary Tree, which is freed after reading; null comes back
     * when the value is null or fails to load.
     */
    public String getBasicValue() {      
        String result = null;
        if(mBasic) {
            result = mValue;
        } else {
            if(mValue != null) {
                Tree value = new Tree();
                if (value.load(mValue)) {
                    result = value.getData();
                    value.delete();
                } 
            }
        }
        return result;
    }
    
    public String toString() {
        return getXmlValue();
    }

    /**
     * For example Node("a", "") gives "<a/>" and Node("a", "x") gives "<a>x</a>"; the value is
     * inserted without escaping.
     */
    public String getXmlValue() {
        String result;
        if(mBasic) {
            if(mValue.length() == 0) {
                result = "<" + mKey + "/>";
            } else {
                result = "<" + mKey + ">" + mValue  + "</" + mKey + ">";
            }
        } else {
            result = mValue;
        }  
        return result;
    }

    public Node(String key, String value) {
        mKey = key;
        mValue = value;
        mBasic = true;
    }
    
    public Node(String value) {
        mValue = value;
        mBasic = false;
    }
}
