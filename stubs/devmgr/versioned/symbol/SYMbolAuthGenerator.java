/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.SYMbolAuthGenerator with only the members the project calls (the password authentication of a client).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class SYMbolAuthGenerator {

    java.net.InetAddress localAddress;
    SAIdentifier saId;
    long configGeneration;
    String password;

    public SYMbolAuthGenerator(java.net.InetAddress localAddress, SAIdentifier saId) {
        this.localAddress = localAddress;
        this.saId = saId;
    }

    public void setConfigGeneration(long configGeneration) {
        this.configGeneration = configGeneration;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
