/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.ObjectReference with only the members the project calls (a typed reference).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class ObjectReference {

    ObjectReferenceType refType;
    SYMbolRef symbolRef;

    public SYMbolRef getSymbolRef() {
        return symbolRef;
    }

    public void setRefType(ObjectReferenceType refType) {
        this.refType = refType;
    }

    public void setSymbolRef(SYMbolRef symbolRef) {
        this.symbolRef = symbolRef;
    }
}
