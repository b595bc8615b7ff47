/*
 * Gives readable names: an object's own element name when it is non-empty, else its class's simple
 * name (null for null), and strips the package prefix from a dotted class name.
 */
package app.common;

import android.text.TextUtils;

import agent.NamedElement;

public class ClassNames {

    public static String getObjectName(Object obj) {
        NamedElement ne = (obj instanceof NamedElement) ? (NamedElement) obj : null;
        if (ne != null && !TextUtils.isEmpty(ne.getName())){
            return ne.getName();
        }
        return  obj != null ? obj.getClass().getSimpleName() : null;
    }

    public static String stripPackage(String className) {
        if ( TextUtils.isEmpty(className)){
            return className;
        }
        int index = className.lastIndexOf(".");
        // The check is index > 0, so a name whose only dot is the first character is kept as is;
        // "a.b.Foo" gives "Foo".
        if(index > 0) {
            className = className.substring(index + 1);
        }
        return className;
    }
}
