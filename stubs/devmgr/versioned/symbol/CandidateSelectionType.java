/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.CandidateSelectionType with only the members the project calls (a candidate selection type code).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class CandidateSelectionType extends SYMbolEnum {

    public CandidateSelectionType(int value) {
        super(value);
    }
}
