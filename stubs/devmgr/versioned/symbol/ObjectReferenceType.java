/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.ObjectReferenceType with only the members the project calls (a object reference type, 0 = volume code).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class ObjectReferenceType extends SYMbolEnum {

    public ObjectReferenceType(int value) {
        super(value);
    }
}
