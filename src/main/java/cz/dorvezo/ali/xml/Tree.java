/*
 * Java handle onto a native XML tree, filled through load or loadFromUrl and then read through the
 * native accessors and the child searches. mRoot is true only after this instance loaded a
 * document itself, and delete frees native memory only in that case. Trees built from a cPtr, such
 * as those the native getChildren may hand back, keep mRoot false, so calling delete on them does
 * nothing. The owner of a loaded root should call delete once it is done with it and its children.
 */
package cz.dorvezo.ali.xml;

import cz.dorvezo.jni.JNI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Tree {
    /**
     * Assigned only by the second constructor; Java code here never reads it.
     */
    private long cPtr;  
    private boolean mRoot;
    
    /**
     * Leaves cPtr at 0 and mRoot false until load succeeds.
     */
    public Tree() {
    }
    
    public Tree(long cPtr) {
        this.cPtr = cPtr;
        mRoot = false;
    }
    
    private native boolean nativeLoad(String xml);
    private native void nativeDelete();
    

    public boolean load(String xml) {       
        mRoot = nativeLoad(xml);
        return mRoot;
    }
    
    public boolean loadFromUrl(String url) {
        boolean result = false;
        InputStream inputStream = null;
        StringBuffer content = new StringBuffer();
        try {
            if(!url.startsWith("file://")) {
                URL xml_url = new URL(url);
                URLConnection connection = xml_url.openConnection();
                inputStream = connection.getInputStream();
            } else {
                String path = url.substring(7);
                inputStream = new FileInputStream(new File(path));
            }

            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(inputStream));
            
            String inputLine;
            while ((inputLine = in.readLine()) != null) 
                content.append(inputLine + '\n');
            in.close();

            String xml = content.toString();
            if(xml.length() != 0) {
                result = load(xml);
            } else {
                JNI.log2("XML tree, loadFromUrl(" + url +") empty string");
            }
        } catch (Exception e) {
            JNI.log2("XML tree, loadFromUrl(" + url +")" + e.toString());
        } finally {
            // A read that failed partway has not closed the stream yet.
            try { if (inputStream != null) inputStream.close(); } catch (IOException e) {}
        }
        
        return result;
    }
    
    /**
     * Only a root loaded by this instance is freed, so a second call after a successful load goes
     * to nativeDelete again.
     */
    public void delete() {
        if(mRoot) {
            nativeDelete();
        }
    }
    
    public native String getData();
    public native String getFullData();
    public native String getName();
    public native ArrayList<Tree> getChildren();
    public native Map<String, String> getAttributes();
    
    public native String toString();
    
    public native void setAttribute(String key, String value);
    
    /**
     * Scans children in the order getChildren returns them and picks the first whose name equals
     * name exactly; null if none does.
     */
    public Tree getFirstChild(String name) {
        Tree found = null;
        List<Tree> children = getChildren();
        Iterator<Tree> it = children.iterator();
        while(it.hasNext()) { 
            Tree node = it.next();
            if(node.getName().equals(name)) {
                found = node;
                break;
            }
        }
        return found;
    }
    
    /**
     * Both the child name and the attribute value must match; a child lacking the attribute is
     * skipped.
     */
    public Tree getFirstChildWithAttribute(String child, String key, String value) {
        Tree found = null;
        List<Tree> children = getChildren();
        Iterator<Tree> it = children.iterator();
        while(it.hasNext()) { 
            Tree node = it.next();
            if(node.getName().equals(child)) {
                String attribute = node.getAttributes().get(key);
                if(attribute != null && attribute.equals(value)) {
                    found = node;
                    break;
                }
            }
        }
        return found;
    }
}
